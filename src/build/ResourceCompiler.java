import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the game's binary resources from the text sources in the data directory.
 *
 *   java src/build/ResourceCompiler.java <dataDir> <outDir>
 *
 * Writes railroad_XX.rsg (strings_XX.txt + labels_XX.txt + screens.txt), font1.lf (font1.txt)
 * and tutorial1.rrt (tutorial1.txt). All integers are big-endian (DataOutputStream), as the game
 * reads them with DataInputStream. The formats are those read by Widget.openResource, the
 * Widget(Widget,String,String,boolean) constructor, BitmapFont.loadFont and the GameLevel constructor.
 */
public class ResourceCompiler {

    static final String[] LANGUAGES = {"en", "fr", "de", "es", "it"};

    static Path dataDir;
    static Path outDir;

    public static void main(String[] args) throws IOException {
        // Exit code 2 means wrong usage and 1 means a SourceError. Other IOExceptions, such as a
        // missing font1.txt or tutorial1.txt, propagate out of main.
        if (args.length != 2) {
            System.err.println("usage: java ResourceCompiler.java <dataDir> <outDir>");
            System.exit(2);
        }
        dataDir = Path.of(args[0]);
        outDir = Path.of(args[1]);
        Files.createDirectories(outDir);
        try {
            int languages = 0;
            for (String lang : LANGUAGES) {
                // A language is built only if its strings_XX.txt exists; a labels_XX.txt on its
                // own is ignored.
                if (Files.exists(dataDir.resolve("strings_" + lang + ".txt"))) {
                    writeLanguageFile(lang);
                    languages++;
                }
            }
            // Having no language is only a warning; the font and the level are still written.
            if (languages == 0) {
                System.err.println("ResourceCompiler: warning: no strings_XX.txt, no railroad_XX.rsg written");
            }
            writeFont("font1.txt", "font1.lf");
            writeLevel("tutorial1.txt", "tutorial1.rrt");
        } catch (SourceError e) {
            System.err.println("ResourceCompiler: " + e.getMessage());
            System.exit(1);
        }
    }

    // ---------------------------------------------------------------- railroad_XX.rsg

    /** Container: 32 zero bytes, int 0x15000000, directory {UTF name, int offset} + ("", 0), sections. */
    static void writeLanguageFile(String lang) throws IOException {
        // Strings are read first because screen children with TEXT "@KEY" are resolved against
        // this language's table.
        Map<Integer, String> strings = readStringTable(lang);
        Map<String, byte[]> sections = new LinkedHashMap<>();
        // LinkedHashMap keeps StringTable first and the screens in file order. The directory
        // offsets and the bodies below are written in this same order.
        sections.put("StringTable", stringTableSection(strings));
        sections.putAll(screenSections(strings, lang));

        // Offsets are absolute file positions. 42 bytes are fixed: 32 header, 4 magic, and the
        // terminator (writeUTF("") is 2 bytes, then int 0). Each entry adds 2 + name length + 4.
        // name.length() equals the UTF byte count because names are ASCII. With StringTable alone,
        // its body starts at 42 + 17 = 59.
        int offset = 32 + 4 + 2 + 4;    // header, magic, directory terminator
        for (String name : sections.keySet()) {
            offset += 2 + name.length() + 4;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[32]);
        out.writeInt(0x15000000);
        for (Map.Entry<String, byte[]> section : sections.entrySet()) {
            out.writeUTF(section.getKey());
            // Each offset is the end of the previous body, so the sections follow the terminator
            // back to back.
            out.writeInt(offset);
            offset += section.getValue().length;
        }
        out.writeUTF("");
        out.writeInt(0);
        for (byte[] body : sections.values()) {
            out.write(body);
        }
        writeOutput("railroad_" + lang + ".rsg", bytes.toByteArray());
    }

    /**
     * strings_XX.txt + labels_XX.txt: lines "KEY<TAB>TEXT"; "\n" in TEXT becomes a newline.
     * The game's getString decodes "\\uXXXX" escapes (XXXX <= 7FFF) and throws on any other "\\u".
     */
    static Map<Integer, String> readStringTable(String lang) throws IOException {
        // TreeMap keeps the keys ascending, which is the order stringTableSection must write.
        Map<Integer, String> strings = new TreeMap<>();
        // labels_XX.txt is optional. A key present in both files counts as a duplicate.
        for (String file : new String[] {"strings_" + lang + ".txt", "labels_" + lang + ".txt"}) {
            if (!Files.exists(dataDir.resolve(file))) {
                continue;
            }
            for (Line line : readLines(file)) {
                int tab = line.text.indexOf('\t');
                if (tab < 0) {
                    throw line.error("expected KEY<TAB>TEXT");
                }
                int key = line.number(line.text.substring(0, tab).trim());
                String text = line.text.substring(tab + 1).replace("\\n", "\n");
                if (text.replaceAll("\\\\u[0-7][0-9A-Fa-f]{3}", "").contains("\\u")) {
                    throw line.error("\\u must be followed by 4 hex digits <= 7FFF (the game decodes it)");
                }
                if (strings.containsKey(key)) {
                    throw line.error("duplicate key " + key);
                }
                strings.put(key, text);
            }
        }
        // Both files together may hold at most 999 strings.
        if (strings.size() >= 1000) {
            throw new SourceError("language " + lang + ": " + strings.size() + " strings, the game reads fewer than 1000");
        }
        return strings;
    }

    /** int count, then count x {int key, UTF text}, keys ascending (the game does a binary search). */
    static byte[] stringTableSection(Map<Integer, String> strings) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(strings.size());
        for (Map.Entry<Integer, String> entry : strings.entrySet()) {
            out.writeInt(entry.getKey());
            // writeUTF throws UTFDataFormatException if the modified UTF-8 form of a text exceeds
            // 65535 bytes.
            out.writeUTF(entry.getValue());
        }
        return bytes.toByteArray();
    }

    /**
     * screens.txt: "screen NAME FLAGS X Y W H" starts a section; each following line
     * "TYPE ID X Y W H FLAGS COLOR BACKCOLOR [TEXT]" is one child of it. TEXT "@KEY" is replaced
     * by that string of the language being written.
     * Section body: int flags, int childCount, u16 x, y, w, h, then per child
     * int id, int flags, int color, int backColor, byte type, u16 x, y, w, h, UTF text (types 0-2 only).
     */
    static Map<String, byte[]> screenSections(Map<Integer, String> strings, String lang) throws IOException {
        Map<String, byte[]> sections = new LinkedHashMap<>();
        if (!Files.exists(dataDir.resolve("screens.txt"))) {
            System.err.println("ResourceCompiler: warning: no screens.txt, railroad_" + lang + ".rsg has no screens");
            return sections;
        }
        String name = null;
        int[] header = null;    // flags, x, y, w, h
        int childCount = 0;
        // One buffer is reused for every screen. It is reset when the next screen line starts.
        ByteArrayOutputStream children = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(children);
        List<Line> lines = readLines("screens.txt");
        // Real lines are numbered from 1, so line number 0 identifies the sentinel. The sentinel
        // flushes the last screen and ends the loop.
        lines.add(new Line("screens.txt", 0, "screen"));    // sentinel: closes the last screen
        for (Line line : lines) {
            // The limit of 10 keeps everything after BACKCOLOR in f[9] as TEXT, spaces included.
            String[] f = line.text.trim().split("\\s+", 10);
            if (f[0].equals("screen")) {
                if (name != null) {
                    sections.put(name, screenSection(header, childCount, children.toByteArray()));
                }
                if (line.lineNo == 0) {
                    break;
                }
                if (f.length != 7) {
                    throw line.error("expected: screen NAME FLAGS X Y W H");
                }
                name = f[1];
                // A repeated name would overwrite the earlier section in the map, and
                // "StringTable" is already the string section's name.
                if (!name.matches("[A-Za-z0-9_]+") || sections.containsKey(name) || name.equals("StringTable")) {
                    throw line.error("bad or duplicate screen name " + name);
                }
                // Flags take a full 32-bit value. Position and size must fit an unsigned 16-bit
                // field.
                header = new int[] {line.number(f[2]), line.u16(f[3]), line.u16(f[4]), line.u16(f[5]), line.u16(f[6])};
                childCount = 0;
                children.reset();
                continue;
            }
            if (name == null) {
                throw line.error("child before the first screen line");
            }
            if (f.length < 9) {
                throw line.error("expected: TYPE ID X Y W H FLAGS COLOR BACKCOLOR [TEXT]");
            }
            // Named types are 0-2; any other type is given as a number.
            int type = switch (f[0]) {
                case "button" -> 0;
                case "text" -> 1;
                case "image" -> 2;
                default -> line.number(f[0]);
            };
            // writeByte keeps only the low 8 bits, so a type must fit a signed byte.
            if (type < -128 || type > 127) {
                throw line.error("type out of range: " + f[0]);
            }
            String text = f.length > 9 ? f[9] : "";
            // Only "@" followed by digits is a reference; "@abc" is written as it stands. For
            // example, "@12" becomes string 12 of this language.
            if (text.matches("@\\d+")) {
                int key = Integer.parseInt(text.substring(1));
                text = strings.get(key);
                if (text == null) {
                    throw line.error("string " + key + " missing in language " + lang);
                }
            }
            // The output field order differs from the source line: id, flags, color, backColor,
            // type, then x, y, w, h.
            out.writeInt(line.number(f[1]));    // id
            out.writeInt(line.number(f[6]));    // flags
            out.writeInt(line.number(f[7]));    // color
            out.writeInt(line.number(f[8]));    // backColor
            out.writeByte(type);
            out.writeShort(line.u16(f[2]));
            out.writeShort(line.u16(f[3]));
            out.writeShort(line.u16(f[4]));
            out.writeShort(line.u16(f[5]));
            // Only types 0-2 carry a UTF text in the format, so a TEXT on any other type is
            // rejected.
            if (type >= 0 && type <= 2) {
                out.writeUTF(text);
            } else if (!text.isEmpty()) {
                throw line.error("only button, text and image children have a text");
            }
            childCount++;
        }
        return sections;
    }

    static byte[] screenSection(int[] header, int childCount, byte[] children) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: flags, child count, then x, y, w, h from header[1..4] as 16-bit values, then the
        // children bytes.
        out.writeInt(header[0]);
        out.writeInt(childCount);
        for (int i = 1; i < 5; i++) {
            out.writeShort(header[i]);
        }
        out.write(children);
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- font1.lf

    static final List<String> FONT_PROPERTIES = List.of("lineHeight", "baseline", "spaceWidth", "markerOffset", "yOffset");

    /**
     * font1.txt: property lines "NAME VALUE" (lineHeight, baseline, spaceWidth, markerOffset, yOffset),
     * then glyphs: "char C" (C is the character itself, U+XXXX, or "missing") followed by exactly
     * lineHeight rows of '.' and '#'. Other lines starting with '#' are comments. Glyph n of the
     * output is character 33 + n, up to the highest character defined; characters without a glyph
     * of their own get the "missing" glyph.
     * Output: 9 header bytes, int dataLength, int charCount, one byte, then per glyph its strokes
     * (x1, y1, x2, y2 as signed bytes) ended by 0x7F. The leftmost pixel of a glyph is at x = 0.
     */
    static void writeFont(String source, String target) throws IOException {
        Map<String, Integer> props = new LinkedHashMap<>();
        TreeMap<Integer, List<String>> glyphs = new TreeMap<>();
        List<String> rows = null;
        // '#' lines are kept because pixel rows use '#'; comments are told apart below.
        for (Line line : readLines(source, false)) {
            String[] f = line.text.trim().split("\\s+");
            // Pixel rows are matched first, and only while a glyph is open. So a line like "##"
            // after a char line is a row. Before the first char line, or when the line holds any
            // other character such as a space, a '#' line is a comment.
            if (rows != null && line.text.matches("[.#]+")) {
                rows.add(line.text);    // a pixel row of the current glyph
            } else if (line.text.startsWith("#")) {
                continue;    // comment
            } else if (f[0].equals("char") && f.length == 2) {
                // -1 marks the missing glyph and -2 a bad spelling. U+XXXX is parsed as hex, so
                // "U+41" is 65.
                int c = f[1].equals("missing") ? -1
                        : f[1].startsWith("U+") ? line.number("0x" + f[1].substring(2))
                        : f[1].length() == 1 ? f[1].charAt(0) : -2;
                // Glyph n is character 33 + n, so codes below 33 cannot be stored.
                if (c == -2 || (c < 33 && c != -1) || c > 255 || glyphs.containsKey(c)) {
                    throw line.error("expected a character 33..255, U+XXXX or 'missing', defined once: " + f[1]);
                }
                rows = new ArrayList<>();
                glyphs.put(c, rows);
            } else if (f.length == 2 && rows == null && FONT_PROPERTIES.contains(f[0])) {
                props.put(f[0], line.number(f[1]));
            } else {
                throw line.error("unexpected line");
            }
        }
        int lineHeight = props.getOrDefault("lineHeight", 0);
        // The missing glyph is required because gaps in the range fall back to it.
        if (lineHeight <= 0 || lineHeight > 14 || !glyphs.containsKey(-1)) {
            throw new SourceError(source + ": needs lineHeight 1..14 and a 'char missing' glyph");
        }
        // The highest defined character fixes the glyph count. -1 sorts first, so it is never the
        // last key while a real glyph exists.
        int last = glyphs.lastKey();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int c = 33; c <= last; c++) {
            // Each gap reuses the missing glyph's rows, so its stroke bytes are repeated in data.
            List<String> grid = glyphs.getOrDefault(c, glyphs.get(-1));
            if (grid.size() != lineHeight) {
                throw new SourceError(source + ": glyph U+" + Integer.toHexString(c) + " has " + grid.size()
                        + " rows, expected " + lineHeight);
            }
            byte[] strokes = glyphStrokes(grid);
            // Every glyph needs at least one '#'.
            if (strokes.length == 0) {
                throw new SourceError(source + ": glyph U+" + Integer.toHexString(c) + " is empty");
            }
            data.write(strokes);
            data.write(0x7F);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeByte(lineHeight);
        out.writeByte(0);
        // writeByte keeps only the low 8 bits of each property. Defaults are baseline 0,
        // spaceWidth 3, markerOffset lineHeight / 2 (7 for lineHeight 14) and yOffset 0.
        out.writeByte(props.getOrDefault("baseline", 0));
        out.writeByte(props.getOrDefault("spaceWidth", 3));
        out.writeByte(props.getOrDefault("markerOffset", lineHeight / 2));
        out.writeByte(0);
        out.writeByte(props.getOrDefault("yOffset", 0));
        out.writeByte(0);
        // dataLength counts the stroke bytes plus one 0x7F per glyph.
        out.writeInt(data.size());
        // This covers characters 33..last. For example, last = 'z' (122) gives 90 glyphs.
        out.writeInt(last - 32);
        out.writeByte(0);
        out.write(data.toByteArray());
        writeOutput(target, bytes.toByteArray());
    }

    /**
     * Pixel grid to line strokes: first every vertical run of 2 or more pixels, then the remaining
     * pixels as horizontal runs (a single pixel is a zero-length stroke, drawLine draws it as a dot).
     */
    static byte[] glyphStrokes(List<String> grid) {
        int height = grid.size();
        int width = 0;
        // left is the first '#' column across all rows; subtracting it puts the leftmost pixel at
        // x = 0. A grid without any '#' leaves left at MAX_VALUE but produces no strokes.
        int left = Integer.MAX_VALUE;
        for (String row : grid) {
            width = Math.max(width, row.length());
            if (row.indexOf('#') >= 0) {
                left = Math.min(left, row.indexOf('#'));
            }
        }
        // Rows may differ in length. The grid is as wide as the longest row, and shorter rows are
        // padded with unset pixels.
        boolean[][] pixel = new boolean[width][height];
        boolean[][] done = new boolean[width][height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < grid.get(y).length(); x++) {
                pixel[x][y] = grid.get(y).charAt(x) == '#';
            }
        }
        ByteArrayOutputStream strokes = new ByteArrayOutputStream();
        // Example: rows "#.#", "#.#", "###". Columns 0 and 2 give (0,0,0,2) and (2,0,2,2); the
        // leftover pixel gives the dot (1,2,1,2).
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int end = y;
                // end is the last set pixel of the unbroken run below y. It matters only when
                // pixel[x][y] is set.
                while (end + 1 < height && pixel[x][end + 1]) {
                    end++;
                }
                if (pixel[x][y] && end > y) {
                    // Coordinates are cast to signed bytes, so x - left must stay below 128.
                    strokes.write(new byte[] {(byte) (x - left), (byte) y, (byte) (x - left), (byte) end}, 0, 4);
                    for (int i = y; i <= end; i++) {
                        done[x][i] = true;
                    }
                    // This skips the rest of the run; the loop's y++ then moves past its end.
                    y = end;
                }
            }
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (pixel[x][y] && !done[x][y]) {
                    int end = x;
                    // A horizontal run stops at a pixel already used by a vertical stroke, so no
                    // pixel is drawn twice. The rest of the row continues as a new stroke after
                    // it.
                    while (end + 1 < width && pixel[end + 1][y] && !done[end + 1][y]) {
                        end++;
                    }
                    strokes.write(new byte[] {(byte) (x - left), (byte) y, (byte) (end - left), (byte) y}, 0, 4);
                    x = end;
                }
            }
        }
        return strokes.toByteArray();
    }

    // ---------------------------------------------------------------- tutorial1.rrt

    /**
     * Level source: "header N", "size W H", then H map rows of W tiles each, and "entry KIND X Y" lines
     * (24 px world coordinates, sorted by y then x). A tile is a terrain digit 0-7, optionally followed
     * by '~' (water overlay, bit 3) and/or '+' (pre-built track, bit 4). '#' starts a comment.
     * Output: int header, int W, int H, the 5-bit tiles packed LSB first (tile k = x*H + y),
     * int n, n x int (kind | x << 8 | y << 20).
     */
    static void writeLevel(String source, String target) throws IOException {
        int header = 0;
        int width = 0;
        int height = 0;
        List<int[]> rows = new ArrayList<>();
        List<Integer> entries = new ArrayList<>();
        for (Line line : readLines(source)) {
            // readLines drops only lines that start with '#'. This also strips a comment that
            // follows content.
            String text = line.text.replaceAll("#.*", "").trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] f = text.split("\\s+");
            if (f[0].equals("header") && f.length == 2) {
                header = line.number(f[1]);
            } else if (f[0].equals("size") && f.length == 3) {
                width = line.number(f[1]);
                height = line.number(f[2]);
                if (width <= 0 || height <= 0 || width > 255 || height > 255) {
                    throw line.error("map size must be 1..255");
                }
            } else if (f[0].equals("entry") && f.length == 4) {
                int kind = line.number(f[1]);
                int x = line.number(f[2]);
                int y = line.number(f[3]);
                if (kind < 0 || kind > 255 || x < 0 || x > 0xFFF || y < 0 || y > 0xFFF) {
                    throw line.error("kind must be 0..255, x and y 0..4095");
                }
                // The value packs kind into bits 0-7, x into bits 8-19 and y into bits 20-31. For
                // example, kind 3, x 48, y 72 gives 0x04803003. A y of 2048 or more sets the sign
                // bit, hence the unsigned compare.
                int value = kind | x << 8 | y << 20;
                // Masking out kind compares by y, then x. Equal positions with different kinds are
                // allowed.
                if (!entries.isEmpty() && Integer.compareUnsigned(value & ~0xFF, entries.get(entries.size() - 1) & ~0xFF) < 0) {
                    throw line.error("entries must be sorted by y, then x");
                }
                entries.add(value);
            } else {
                // Map rows are accepted only after the size line, with exactly width tiles, and no
                // more than height of them.
                if (width == 0 || f.length != width || rows.size() == height) {
                    throw line.error("expected a map row of " + width + " tiles after the size line (or a keyword)");
                }
                int[] row = new int[width];
                for (int x = 0; x < width; x++) {
                    // '~' must come before '+', so "3~+" is valid and "3+~" is not.
                    if (!f[x].matches("[0-7]~?\\+?")) {
                        throw line.error("bad tile " + f[x] + " (terrain 0-7, then optional ~ water, + track)");
                    }
                    // Example: "3~+" is 3 | 8 | 16 = 27, which fits the 5 bits packed below.
                    row[x] = (f[x].charAt(0) - '0') | (f[x].contains("~") ? 8 : 0) | (f[x].contains("+") ? 16 : 0);
                }
                rows.add(row);
            }
        }
        // height stays 0 when there is no size line.
        if (rows.size() != height || height == 0) {
            throw new SourceError(source + ": needs a size line and " + height + " map rows, found " + rows.size());
        }
        // This rounds up to whole bytes. A 16 x 12 map is 960 bits, so 120 bytes; a 3 x 3 map is
        // 45 bits, so 6 bytes.
        byte[] tiles = new byte[(5 * width * height + 7) / 8];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Tiles are column-major: tile k = x * height + y occupies bits 5k..5k+4, LSB
                // first. A tile may straddle two bytes: tile 1 uses bits 5-7 of byte 0 and bits
                // 0-1 of byte 1.
                int bit = 5 * (x * height + y);
                for (int b = 0; b < 5; b++, bit++) {
                    if ((rows.get(y)[x] >> b & 1) != 0) {
                        tiles[bit >> 3] |= (byte) (1 << (bit & 7));
                    }
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(header);
        out.writeInt(width);
        out.writeInt(height);
        out.write(tiles);
        out.writeInt(entries.size());
        for (int entry : entries) {
            out.writeInt(entry);
        }
        writeOutput(target, bytes.toByteArray());
    }

    // ---------------------------------------------------------------- helpers

    static void writeOutput(String name, byte[] data) throws IOException {
        Files.write(outDir.resolve(name), data);
        System.out.println("ResourceCompiler: " + outDir.resolve(name) + " (" + data.length + " bytes)");
    }

    /** The lines of a UTF-8 source file, without blank lines and lines starting with '#'. */
    static List<Line> readLines(String file) throws IOException {
        return readLines(file, true);
    }

    /** As readLines(file), but keeps '#' lines if hashComments is false (font pixel rows start with '#'). */
    static List<Line> readLines(String file, boolean hashComments) throws IOException {
        List<String> all = Files.readAllLines(dataDir.resolve(file), StandardCharsets.UTF_8);
        List<Line> lines = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            // Stripping CR makes CRLF files parse like LF files.
            String text = all.get(i).replace("\r", "");
            // A UTF-8 byte order mark can only lead the first line.
            if (i == 0 && text.startsWith("\uFEFF")) {
                text = text.substring(1);
            }
            if (!text.isBlank() && !(hashComments && text.startsWith("#"))) {
                // Line numbers are 1-based, which keeps 0 free for the screens.txt sentinel.
                lines.add(new Line(file, i + 1, text));
            }
        }
        return lines;
    }

    /** One source line, for parsing numbers and reporting errors with file:line. */
    record Line(String file, int lineNo, String text) {
        SourceError error(String message) {
            return new SourceError(file + ":" + lineNo + ": " + message);
        }

        /** Decimal or 0x-hex, signed or unsigned 32-bit (0x80000000 is written as that bit pattern). */
        int number(String s) {
            try {
                // Long.decode handles the sign and the 0x prefix. Decimals go through parseLong,
                // so a leading 0 is still decimal.
                long value = s.matches("[-+]?0[xX].*") ? Long.decode(s) : Long.parseLong(s);
                // This accepts -2147483648..4294967295. Values above Integer.MAX_VALUE wrap to
                // their bit pattern, so 0xFFFFFFFF returns -1.
                if (value < Integer.MIN_VALUE || value > 0xFFFFFFFFL) {
                    throw error("number out of 32-bit range: " + s);
                }
                return (int) value;
            } catch (NumberFormatException e) {
                throw error("not a number: " + s);
            }
        }

        /**
         * The range check runs after number(), so "0xFFFFFFFF" fails here as -1.
         */
        int u16(String s) {
            int value = number(s);
            if (value < 0 || value > 0xFFFF) {
                throw error("value out of range 0..65535: " + s);
            }
            return value;
        }
    }

    /**
     * SourceError is unchecked, so the parsing helpers throw it without declaring it. main prints
     * the message and exits with 1.
     */
    static class SourceError extends RuntimeException {
        SourceError(String message) {
            super(message);
        }
    }
}
