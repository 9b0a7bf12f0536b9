/*
 * Runs the railroad game's MIDlet lifecycle and keeps its global state in static fields that the
 * other game classes read and write. The first startApp reads a comma-separated config resource
 * into settings, sizes the screen, reads application properties for demo and buy options, picks a
 * sound file set, loads preferences from a record store and builds the first GameScreen; later
 * startApp calls only resume the canvas timers. Sound goes through one shared Player, and
 * playerUpdate moves that player's events onto the display thread, where handlePlayerEvent closes
 * finished one-shot sounds and can start a pending one. Preferences are eight ints kept in record
 * 1 of prefs.dat.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class Railroad extends MIDlet implements PlayerListener {

    //Sound
    public static byte soundEnabled = 1;
    /**
     * The one active Player. stopSound and stopPlayer close it and set it to null, and the closed
     * handler clears it only when the event comes from this same instance.
     */
    static Player player;
    /**
     * soundFileNames and soundMimeTypes are parallel tables chosen by setSoundTables, and
     * soundData caches each sound's bytes at the same index, filled on first use.
     */
    private static String[] soundFileNames;
    private static String[] soundMimeTypes;
    private static byte[][] soundData;
    /**
     * soundPlaying is true from a successful player.start until the player is released or reports
     * closed; soundLooping records whether the current sound repeats.
     */
    private static boolean soundPlaying = false;
    private static boolean soundLooping = false;
    /**
     * Set while startSound is stopping the previous sound, and cleared when a closed event
     * arrives.
     */
    private static boolean soundStopping = false;
    /**
     * Together with pendingSoundIndex and pendingSoundLoop, holds a sound request that the next
     * closed event starts.
     */
    private static boolean soundPending = false;
    private static int pendingSoundIndex = 0;
    private static boolean pendingSoundLoop = false;
    public static Display display;
    public static GameCanvas canvas;
    public static Railroad instance;
    public static Random random;
    public static String upgradeUrl;
    public static int screenWidth;
    public static int screenHeight;
    static {
        screenWidth = 240;
        screenHeight = 320;
    }
    /**
     * Caches the last infoTable line that was looked up, so reading several fields of one key does
     * only one hashtable lookup; -1 means nothing is cached.
     */
    static int cachedKey = -1;
    static String cachedLine;
    /**
     * Maps the integer before the first comma of each config line to the whole line. The table
     * exists only inside loadInfoFile and is set to null after loadConfig, so later getInfo calls
     * return their defaults.
     */
    static Hashtable infoTable;
    /**
     * The settings below are filled by loadConfig from config keys; for example, key 21 gives
     * isWide through field 0, and fields 1 and 2 give the wide width and height.
     */
    static boolean resumeAfterPaintGap;
    static int paintGapMs;
    static boolean isWide;
    static int wideWidth;
    static int wideHeight;
    static boolean customKeys;
    static int leftSoftKey;
    static int rightSoftKey;
    static int fireKey;
    static int upKey;
    static int downKey;
    static int leftKey;
    static int rightKey;
    static int soundFormat;
    static boolean volumeEnabled;
    static int volumeLevel;
    static boolean prefetchEnabled;
    static String optionFlags;
    static boolean checkOrientation;
    static boolean portraitOnly;
    static boolean landscapeOnly;
    static int musicDelay;
    static boolean scrollByLine;
    static boolean noResumeMusic;
    static boolean clipPanels;
    public static int returnScreen;
    public static GameLevel viewport;
    public static int trainCount;
    public static int cargoTypeCount;
    public static int targetCount;
    public static int[] targets;
    public static int trainListIndex;
    public static int cursorY;
    public static int cargoPick;
    public static int cursorIndex;
    public static int targetIndex;
    public static int menuIndex;
    public static int targetObject;
    public static int balanceSheet[] = new int[8];
    public static int[] trainSprites;
    public static int trainSpriteCapacity;
    public static int trainSpriteCount;
    public static Image logoImage;
    public static Image titleImage;
    public static Image bgFillImage;
    public static Image webImage;
    public static Image backgroundImage;
    public static Image menuBarImage;
    public static Image engineImage;
    public static Image trainImage;
    public static Image smokeImage;
    public static int moveTick;
    public static Image engineFlipImage;
    public static Image smokeFlipImage;
    public static int selectedStop;
    public static int soundChosen;
    public static int languageChosen;
    public static int soundOn;
    public static int musicOn;
    public static int difficulty;
    public static int languageIndex;
    public static int campaignLevel;
    public static int maxCampaignLevel;
    public static boolean prefsLoaded;
    public static Train currentTrain;
    public static boolean fromGameMenu;
    public static boolean campaignMode;
    public static boolean loadFromSave;
    public static int selectedLevel;
    public static Widget stringTable;
    public static GameScreen activeScreen;
    /**
     * Three parallel sound sets, chosen by soundFormat in initGame. Index 0 is always menu.mid as
     * audio/midi, and indexes 1 to 5 use the chosen format's files, with each MIME type at the
     * same index as its file.
     */
    private static final String[] amrSoundFiles = {
            "menu.mid", "bell.amr", "chug.amr",
            "whistle.amr", "break.amr", "build.amr"
    };
    private static final String[] wavSoundFiles = {
            "menu.mid", "bell.wav", "chug.wav",
            "whistle.wav", "break.wav", "build.wav"
    };
    private static final String[] midiSoundFiles = {
            "menu.mid", "bell.mid", "chug.mid",
            "whistle.mid", "break.mid", "build.mid"
    };
    private static final String[] amrMimeTypes = {
            "audio/midi", "audio/amr", "audio/amr",
            "audio/amr", "audio/amr", "audio/amr"
    };
    private static final String[] wavMimeTypes = {
            "audio/midi", "audio/x-wav", "audio/x-wav",
            "audio/x-wav", "audio/x-wav", "audio/x-wav"
    };
    private static final String[] midiMimeTypes = {
            "audio/midi", "audio/midi", "audio/midi",
            "audio/midi", "audio/midi", "audio/midi"
    };
    /**
     * Handed to Widget.initResources: fontIndexes maps its four entries to the three font files
     * (0, 1, 2, 2), and fontColors and fontActFiles give each of those four entries a colour and
     * an optional extra file.
     */
    private static final String[] fontFiles = {
            "font1.lf", "font1.lf", "font1.lf"
    };
    private static final int[] fontSizes = {90, 90, 90};
    private static final int[] fontStyles = {0, 2, 1};
    private static final int[] fontIndexes = {0, 1, 2, 2};
    private static final int[] fontColors = {0xffffff, 0xff, 0xffffff, 0xff};
    private static final String[] fontActFiles = {null, null, null, "font3.act"};
    /**
     * Three slots each, passed to Widget.initResources to fill.
     */
    private static int[][][] spriteFrames = new int[3][][];
    private static int[][][] spriteBuffers = new int[3][][];

    /**
     * Installs a file and MIME set and allocates an empty cache of count slots, so every sound
     * loads lazily from the new files; count has to match the table length, which is 6 here.
     */
    private static void setSoundTables(int count, String[] fileNames, String[] mimeTypes) {
        soundFileNames = fileNames;
        soundMimeTypes = mimeTypes;
        soundData = new byte[count][];
    }

    /**
     * Stop failures are ignored so that close still runs and the reference is dropped.
     */
    public static void stopSound() {
        soundLooping = false;
        if (null != player) {
            try {
                player.stop();
            } catch (Exception exception) {
            }
            player.close();
            player = null;
        }
        // player is null by this point, so soundPlaying is cleared here.
        if (null == player || Player.CLOSED == player.getState()) {
            soundPlaying = false;
        }
    }

    /**
     * The same release as stopSound, but it always clears both flags; used before a new player is
     * built and when playback setup fails.
     */
    private static void stopPlayer() {
        if (null != player) {
            try {
                player.stop();
            } catch (Exception exception) {
            }
            player.close();
            player = null;
        }
        soundPlaying = false;
        soundLooping = false;
    }

    /**
     * Reads each resource once and keeps its bytes, so repeated plays build players from memory.
     */
    private static void loadSound(int index) {
        if (soundData[index] == null) {
            soundData[index] = Widget.readResource(soundFileNames[index]);
        }
    }

    public static void playSound(int index, boolean loop) {
        if (soundEnabled != 0) {
            startSound(index, loop);
        }
    }

    /**
     * Replaces any current sound with the sound at index: it builds a player from the cached bytes
     * and that index's MIME type, realizes it, optionally prefetches it and sets its volume from
     * config, loops it forever (-1) or plays it once, and starts it. Any exception releases the
     * player, so soundPlaying stays false.
     */
    private static void startSound(int index, boolean loop) {
        // A sound that is playing is stopped first; if it still counts as playing after that, the
        // request is stored as pending and returns, to be started by the closed event.
        if (soundPlaying) {
            if (!soundStopping) {
                soundStopping = true;
                stopSound();
            }
            if (soundPlaying) {
                soundPending = true;
                pendingSoundIndex = index;
                pendingSoundLoop = loop;
                return;
            }
        }
        stopPlayer();
        try {
            loadSound(index);
            ByteArrayInputStream inputStream =
                    new ByteArrayInputStream(soundData[index]);
            player = Manager.createPlayer(
                    new DataInputStream(inputStream),
                    soundMimeTypes[index]);
            // Events go to instance, which startApp sets, so endOfMedia and closed reach
            // handlePlayerEvent.
            player.addPlayerListener(instance);
            player.realize();
            if (prefetchEnabled) {
                player.prefetch();
            }
            if (volumeEnabled) {
                try {
                    // A missing or failing volume control only skips setting the level.
                    VolumeControl vc = (VolumeControl) player.getControl(
                            "javax.microedition.media.control.VolumeControl");
                    vc.setLevel(volumeLevel);
                } catch (Exception exception) {
                }
            }
            // loopCount -1 repeats without end; soundLooping also stops the endOfMedia handler
            // from closing the player.
            if (loop) {
                soundLooping = true;
                player.setLoopCount(-1);
            } else {
                soundLooping = false;
                player.setLoopCount(1);
            }
            player.start();
            soundPlaying = true;
        } catch (Exception e) {
            stopPlayer();
        }
    }

    /**
     * Player events arrive outside the UI thread, so callSerially runs the handling later on the
     * display's event thread, with the player, event name and data captured for the Runnable.
     */
    public final void playerUpdate(final Player player, final String event, final Object data) {
        Display dd = Display.getDisplay(this);
        dd.callSerially(new Runnable() {
            public final void run() {
                Railroad.forwardPlayerEvent(player, event, data);
            }
        });
    }

    /**
     * Reacts to two events only: endOfMedia for a one-shot sound closes the player, which then
     * fires closed, and closed clears the shared state and starts any pending sound.
     */
    private static void handlePlayerEvent(Player player, String eventName) {
        if (eventName == "endOfMedia" && !soundLooping) {
            player.close();
        } else if (eventName == "closed") {
            // a player stopped for the next sound closes later: the next one stays
            if (player == Railroad.player) {
                Railroad.player = null;
                soundPlaying = false;
            }
            // The closed event ends any stop that startSound began and launches the queued
            // request, if there is one.
            if (soundStopping) {
                soundStopping = false;
            }
            if (soundPending) {
                soundPending = false;
                startSound(pendingSoundIndex, pendingSoundLoop);
            }
        }
    }

    /**
     * A non-null display marks a resume, so full setup runs only once and later calls just restart
     * the canvas timers.
     */
    public void startApp() throws MIDletStateChangeException {
        if (null != display) {
            GameCanvas.resumeTimers();
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
        // The config has to load before sizing, because isWide, wideWidth and wideHeight come from
        // it.
        loadInfoFile();
        // Wide mode forces the configured size everywhere. Otherwise the canvas size is used and
        // also copied into wideWidth and wideHeight; a 176x208 canvas, for example, sets all the
        // width fields to 176.
        if (isWide) {
            GameLevel.screenWidth = GameScreen.screenWidth = screenWidth = wideWidth;
            GameLevel.screenHeight = GameScreen.screenHeight = screenHeight = wideHeight;
        } else {
            GameLevel.screenWidth = GameScreen.screenWidth = screenWidth = wideWidth = canvas.getWidth();
            GameLevel.screenHeight = GameScreen.screenHeight = screenHeight = wideHeight = canvas.getHeight();
        }
        try {
            // Demo mode is on unless C2M-Demo equals the expected code; a missing property throws
            // NullPointerException, and that also gives demo mode.
            GameScreen.demo = !getAppProperty("C2M-Demo").equals("RRT_QBA7D9");
        } catch (Exception e) {
            GameScreen.demo = true;
        }
        try {
            // A missing C2M-BuySetup throws and sets both flags. Otherwise a setup without "menu"
            // sets noMoreGames and one without "exit" sets fullGame; "menu" alone, for example,
            // sets only fullGame.
            String buySetup = instance.getAppProperty("C2M-BuySetup");
            if (-1 == buySetup.indexOf("menu")) {
                GameScreen.noMoreGames = true;
            }
            if (-1 == buySetup.indexOf("exit")) {
                GameScreen.fullGame = true;
            }
            // No label in any of the five locales, or no URL in any of them in the check below,
            // also sets both flags.
            if (null == instance.getAppProperty("C2M-Label-en-GB") &&
                    null == instance.getAppProperty("C2M-Label-fr-FR") &&
                    null == instance.getAppProperty("C2M-Label-de-DE") &&
                    null == instance.getAppProperty("C2M-Label-it-IT") &&
                    null == instance.getAppProperty("C2M-Label-es-ES")) {
                GameScreen.noMoreGames = true;
                GameScreen.fullGame = true;
            }
            if (null == instance.getAppProperty("C2M-URL-en-GB") &&
                    null == instance.getAppProperty("C2M-URL-fr-FR") &&
                    null == instance.getAppProperty("C2M-URL-de-DE") &&
                    null == instance.getAppProperty("C2M-URL-es-ES") &&
                    null == instance.getAppProperty("C2M-URL-it-IT")) {
                GameScreen.noMoreGames = true;
                GameScreen.fullGame = true;
            }
        } catch (Exception e) {
            GameScreen.noMoreGames = true;
            GameScreen.fullGame = true;
        }
        if (GameScreen.demo) {
            GameLevel.resetLevelData();
        }
        random = new Random();
        // The canvas is made current before initGame, so the canvas.refresh calls made there act
        // on the visible screen.
        display.setCurrent(canvas);
        Widget.defaultTextColor = 0xc6ffff;
        initGame();
    }

    /**
     * Acts only when upgradeUrl is set: it asks the platform to open that URL and ignores any
     * failure.
     */
    public void destroyApp(boolean unconditional) {
        if (null != upgradeUrl) {
            try {
                platformRequest(upgradeUrl);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    public void pauseApp() {
        GameCanvas.pauseTimers();
    }

    /**
     * destroyApp runs before notifyDestroyed, so a set upgradeUrl is requested before the MIDlet
     * ends.
     */
    public final void quit() {
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * Loads from the jar root; any failure, such as a missing file, returns null, which
     * drawBackground checks for before drawing.
     */
    public static Image loadImage(String filename) {
        try {
            return Image.createImage("/" + filename);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Masking the sign bit keeps the modulo non-negative, so the result runs from min to max
     * inclusive; min 2 and max 5 give (value % 4) + 2, which is 2 to 5.
     */
    public static int randomInt(int min, int max) {
        return (random.nextInt() & 0x7fffffff) % (1 + (max - min)) + min;
    }

    /**
     * True only when the field exists and is non-empty after trimming. Field 0 is the key text
     * itself, so hasInfo(k, 0) tests whether line k exists.
     */
    static boolean hasInfo(int key, int field) {
        if (infoTable == null) {
            return false;
        }
        String value = getInfoString(key, field);
        if (value != null) {
            if (value.equals("")) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns -999 for a missing table, line or field or an empty value; a non-numeric value
     * throws NumberFormatException.
     */
    static int getInfoInt(int key, int field) {
        if (infoTable == null) {
            return -999;
        }
        String value = getInfoString(key, field);
        if (value != null) {
            if (value.equals("")) {
                return -999;
            } else {
                return Integer.valueOf(value).intValue();
            }
        } else {
            return -999;
        }
    }

    /**
     * Returns the trimmed text of a comma-separated field, or null if the table, the line or that
     * many commas is missing.
     */
    static String getInfoString(int key, int field) {
        String line;
        if (infoTable == null) {
            return null;
        }
        // A missed key resets cachedKey to -1, so a stale line is never reused.
        if (cachedKey != key) {
            line = (String) infoTable.get(new Integer(key));
            if (line == null) {
                cachedKey = -1;
                return null;
            }
            cachedLine = line;
            cachedKey = key;
        } else {
            line = cachedLine;
        }
        // Worked example: in the line "21,240,400" with field 2, the loop stops at the commas at 2
        // and 6, no comma follows, and substring(7) gives "400".
        int last = -1;
        int idx;
        int i;
        for (i = 0; i < field; ++i) {
            idx = line.indexOf(',', last + 1);
            if (idx == -1) {
                return null;
            }
            last = idx;
        }
        idx = line.indexOf(',', last + 1);
        if (idx == -1) {
            return line.substring(last + 1).trim();
        } else {
            return line.substring(last + 1, idx).trim();
        }
    }

    /**
     * Each setting pairs a presence test on field 0 with numeric fields of the same line; numeric
     * fields that are absent come back as -999.
     */
    static void loadConfig() {
        hasInfo(1, 0);
        hasInfo(2, 0);
        getInfoInt(2, 1);
        hasInfo(3, 0);
        resumeAfterPaintGap = hasInfo(11, 0);
        paintGapMs = getInfoInt(11, 1);
        hasInfo(12, 0);
        hasInfo(13, 0);
        isWide = hasInfo(21, 0);
        wideWidth = getInfoInt(21, 1);
        wideHeight = getInfoInt(21, 2);
        hasInfo(22, 0);
        hasInfo(23, 0);
        getInfoInt(23, 1);
        customKeys = hasInfo(41, 0);
        leftSoftKey = getInfoInt(41, 1);
        rightSoftKey = getInfoInt(41, 2);
        fireKey = getInfoInt(41, 3);
        upKey = getInfoInt(41, 4);
        downKey = getInfoInt(41, 5);
        leftKey = getInfoInt(41, 6);
        rightKey = getInfoInt(41, 7);
        hasInfo(42, 0);
        hasInfo(43, 0);
        hasInfo(60, 0);
        hasInfo(61, 0);
        getInfoInt(61, 1);
        hasInfo(63, 0);
        soundFormat = getInfoInt(63, 1);
        hasInfo(65, 0);
        getInfoInt(65, 1);
        getInfoInt(65, 2);
        hasInfo(68, 0);
        getInfoInt(68, 1);
        getInfoInt(68, 2);
        getInfoInt(68, 3);
        getInfoInt(68, 4);
        hasInfo(73, 0);
        volumeEnabled = hasInfo(74, 0);
        volumeLevel = getInfoInt(74, 1);
        hasInfo(76, 0);
        prefetchEnabled = hasInfo(77, 0);
        hasInfo(78, 0);
        hasInfo(79, 0);
        hasInfo(80, 0);
        hasInfo(81, 0);
        hasInfo(82, 0);
        hasInfo(83, 0);
        getInfoInt(101, 1);
        hasInfo(102, 0);
        hasInfo(103, 0);
        getInfoInt(103, 1);
        checkOrientation = hasInfo(131, 0);
        // Field 1 of key 131 gives 1 for portrait only and 2 for landscape only.
        portraitOnly = getInfoInt(131, 1) == 1;
        landscapeOnly = getInfoInt(131, 1) == 2;
        getInfoInt(131, 1);
        optionFlags = getInfoString(200, 1);
        // musicDelay and scrollByLine are set only when key 200 has a field 1; option names are
        // matched as substrings of that one string.
        if (optionFlags != null) {
            optionFlags.indexOf("STOP_SOUND_IN_PAUSEAPP");
            if (optionFlags.indexOf("MUSIC_UPDATE_DELAY_4000") != -1) {
                musicDelay = 4000;
            } else {
                musicDelay = 500;
            }
            scrollByLine = optionFlags.indexOf("SCROLL_BY_1_LINE") != -1;
        }
        noResumeMusic = hasInfo(211, 0);
    }

    /**
     * Parses the boxal.inf resource line by line into infoTable, runs loadConfig on it and then
     * drops the table. Returns false, printing the reason, when the stream is missing or reading
     * or parsing throws.
     */
    static boolean loadInfoFile() {
        String filename = "/boxal.inf";
        try {
            // The leading slash makes the name absolute, so the lookup through String's class
            // resolves from the jar root.
            InputStream is = filename.getClass().getResourceAsStream(filename);
            if (is == null) {
                System.out.println("no stream");
                return false;
            }
            try {
                StringBuffer buffer = new StringBuffer();
                infoTable = new Hashtable();
                int c;
                while ((c = is.read()) != -1) {
                    char ch = (char) c;
                    // Only '\n' ends a line, so text after the last newline is not stored.
                    if (ch == '\n') {
                        String line = buffer.toString();
                        int comma = line.indexOf(',');
                        // A line without a comma takes all but its last character as the key;
                        // "5\r", for example, gives key 5.
                        if (comma == -1) {
                            comma = line.length() - 1;
                        }
                        // A non-numeric key throws, and the catch below reports it and returns
                        // false.
                        Integer key = new Integer(Integer.parseInt(line.substring(0, comma)));
                        infoTable.put(key, line);
                        buffer.delete(0, buffer.length());
                    } else {
                        buffer.append(ch);
                    }
                }
                is.close();
                loadConfig();
                // Clearing the table here means that later getInfo calls return their defaults.
                infoTable = null;
                return true;
            } catch (Exception ex) {
                System.out.println(ex.toString());
                return false;
            }
        } catch (Exception exception) {
            System.out.println(exception.toString());
            return false;
        }
    }

    /**
     * Chooses the sound set from soundFormat, with AMR for 0 and for unknown values, then loads
     * prefs, fonts, the string table and the logo images, and creates the first GameScreen.
     */
    private static void initGame() {
        switch (soundFormat) {
            case 0:
            default:
                //AMR
                setSoundTables(6, amrSoundFiles, amrMimeTypes);
                break;
            case 1:
                //MIDI
                setSoundTables(6, midiSoundFiles, midiMimeTypes);
                break;
            case 2:
                //WAV
                setSoundTables(6, wavSoundFiles, wavMimeTypes);
                break;
        }
        languageChosen = 0;
        soundChosen = 0;
        loadPrefs();
        Widget.defaultTextColor = 0xffffff;
        Widget.initResources(3, fontFiles, fontSizes, fontStyles,
                spriteFrames, spriteBuffers, 4, fontColors, fontIndexes, fontActFiles);
        // Three refresh calls follow, matching progressTotal 3, before progress is reset to 0.
        canvas.progressTotal = 3;
        loadPrefs();
        canvas.refresh();
        stringTable = new Widget("railroad.rsg", "StringTable");
        // Each image loads only if it is not already set, and stays null if the file is missing.
        if (null == logoImage) {
            logoImage = loadImage("ologo.png");
        }
        canvas.refresh();
        if (null == webImage) {
            webImage = loadImage("oweb.png");
        }
        canvas.refresh();
        canvas.progress = 0;
        activeScreen = new GameScreen(0);
    }

    /**
     * Writes the eight preference ints (32 bytes) in the fixed order that loadPrefs reads them
     * back; any failure returns false.
     */
    public static boolean savePrefs() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(20);
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeInt(soundChosen);
            dataStream.writeInt(languageChosen);
            dataStream.writeInt(soundOn);
            dataStream.writeInt(musicOn);
            dataStream.writeInt(difficulty);
            dataStream.writeInt(languageIndex);
            dataStream.writeInt(campaignLevel);
            dataStream.writeInt(maxCampaignLevel);
            RecordStore recordStore = RecordStore.openRecordStore("prefs.dat", true);
            // An empty store gets its first record, which has id 1; later saves overwrite record
            // 1.
            if (0 == recordStore.getNumRecords()) {
                recordStore.addRecord(byteStream.toByteArray(), 0, byteStream.size());
            } else {
                recordStore.setRecord(1, byteStream.toByteArray(), 0, byteStream.size());
            }
            recordStore.closeRecordStore();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Sets defaults, applies the Sound property, then overrides everything from record 1 if it
     * exists. Because the store opens without create, a missing store throws, and savePrefs then
     * writes the defaults and creates it.
     */
    public static boolean loadPrefs() {
        soundChosen = 0;
        languageChosen = 0;
        soundOn = 1;
        musicOn = 1;
        difficulty = 1;
        languageIndex = 0;
        campaignLevel = 0;
        maxCampaignLevel = 0;
        prefsLoaded = false;
        String soundSetting = instance.getAppProperty("Sound");
        if (null != soundSetting) {
            // soundOn comes from the property, while musicOn copies the static soundEnabled flag.
            soundOn = (byte) Integer.parseInt(soundSetting);
            musicOn = soundEnabled;
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore("prefs.dat", false);
            if (0 != recordStore.getNumRecords()) {
                byte[] prefData = recordStore.getRecord(1);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(prefData);
                DataInputStream dataStream = new DataInputStream(byteStream);
                soundChosen = dataStream.readInt();
                languageChosen = dataStream.readInt();
                soundOn = dataStream.readInt();
                musicOn = dataStream.readInt();
                difficulty = dataStream.readInt();
                languageIndex = dataStream.readInt();
                campaignLevel = dataStream.readInt();
                maxCampaignLevel = dataStream.readInt();
                prefsLoaded = true;
                // A stored languageIndex below 1 is taken from the jar URL instead. Values above 4
                // reset to 0.
                if (languageIndex < 1) {
                    String jarUrl = " ";
                    try {
                        jarUrl = instance.getAppProperty("MIDlet-Jar-URL");
                    } catch (NullPointerException e) {
                    }
                    // Matches must start after position 0: a URL with "_de_", for example, gives
                    // 2; if nothing matches, the stored value is kept.
                    if (jarUrl.length() < 1) languageIndex = 0;
                    else if (0 < jarUrl.indexOf("_en_")) languageIndex = 0;
                    else if (0 < jarUrl.indexOf("_fr_")) languageIndex = 1;
                    else if (0 < jarUrl.indexOf("_de_")) languageIndex = 2;
                    else if (0 < jarUrl.indexOf("_es_")) languageIndex = 3;
                    else if (0 < jarUrl.indexOf("_it_")) languageIndex = 4;
                } else if (languageIndex > 4)
                    languageIndex = 0;
                dataStream.close();
            }
            recordStore.closeRecordStore();
            return true;
        } catch (Exception exception) {
            return savePrefs();
        }
    }

    /**
     * Draws copies of backgroundImage side by side at y 0 until screenWidth is covered; a
     * 64-pixel-wide image on a 240 screen, for example, lands at x 0, 64, 128 and 192. Always
     * returns false.
     */
    public static boolean drawBackground(Graphics g) {
        //tile the background image across the top of the screen
        if (null != backgroundImage) {
            for (int x = 0; x < screenWidth; x += backgroundImage.getWidth()) {
                g.drawImage(backgroundImage, x, 0, 0);
            }
        }
        return false;
    }

    /**
     * The clip is half the menu bar image tall, so only one half shows: flag 0x2000 raises the
     * image by that half, which shows its lower half, and without it the upper half shows. In wide
     * mode the bar is centred on wideWidth instead of placed at sprite.x.
     */
    public static boolean drawMenuBar(Graphics g, Widget sprite) {
        //return that sprite should be treated as purged if 0x4000 is set
        if (0x4000 == (sprite.flags & 0x4000) || sprite.y >= screenHeight) {
            return true;
        } else {
            int yoffset = menuBarImage.getHeight() >> 1;
            // Resets the clip to the full screen before narrowing it, so a clip left over from
            // earlier drawing does not cut the bar.
            g.setClip(0, 0, screenWidth, screenHeight);
            {
                // With wideWidth 320 and sprite.width 200, for example, the wide clip starts at x
                // 60.
                if (0x2000 == (sprite.flags & 0x2000)) {
                    if (isWide) {
                        g.clipRect(((wideWidth - sprite.width) >> 1), sprite.y, sprite.width, yoffset);
                    } else {
                        g.clipRect(sprite.x, sprite.y, sprite.width, yoffset);
                    }
                } else if (isWide) {
                    g.clipRect(((wideWidth - sprite.width) >> 1), sprite.y, sprite.width, yoffset);
                } else {
                    g.clipRect(sprite.x, sprite.y, sprite.width, yoffset);
                }
            }
            // Wide mode anchors the image with TOP|HCENTER at wideWidth/2; otherwise its top-left
            // corner sits at sprite.x.
            if (0x2000 == (sprite.flags & 0x2000)) {
                if (isWide) {
                    g.drawImage(menuBarImage, (wideWidth >> 1), sprite.y - yoffset, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawImage(menuBarImage, sprite.x, sprite.y - yoffset, 0);
                }
            } else {
                if (isWide) {
                    g.drawImage(menuBarImage, (wideWidth >> 1), sprite.y, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawImage(menuBarImage, sprite.x, sprite.y, 0);
                }
            }
            return false;// return that sprite should not be treated as purged after drawing
        }
    }

    // Invoked from the Runnable that playerUpdate queues through Display.callSerially.
    static void forwardPlayerEvent(Player player, String str, Object obj) {
        handlePlayerEvent(player, str);
    }
}
