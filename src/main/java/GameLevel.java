import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameLevel extends Widget
{
    /**
     * Screen size in pixels, set by other code before a level is built; the constructor sizes the
     * widget to it, and scrolling, panel layout and the HUD use it, with 19 pixels at the bottom
     * kept out of the map view.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    /**
     * Source rectangles {x, y, width, height} in tileImage, indexed by the type byte of a
     * trackData entry; paintSelf draws types 43 and up flat under the trains and lower types
     * upright, interleaved with train sprites.
     */
    private static final int spriteRects[][] =
    {
        {  73,  55,  21,  20},
        {  17,  36,  20,  18},
        {  97,  97,  18,  26},
        {  21,  97,  19,  24},
        {  30,  74,  21,  22},
        {  33, 121,  21,  28},
        {  27,  55,  21,  19},
        { 110,  75,  18,  22},
        {  91,  75,  19,  22},
        {  51,  74,  21,  22},
        {  73, 122,  16,  28},
        { 115,  97,  21,  26},
        {   0,  97,  21,  23},
        {  40,  96,  21,  24},
        {  57,  37,  20,  17},
        {  54, 122,  19,  28},
        {  78,  97,  19,  25},
        {  72,  75,  19,  22},
        { 106, 123,  17,  27},
        {  17, 121,  16,  34},
        {   0, 120,  17,  37},
        {  61,  97,  17,  25},
        {  89, 123,  17,  27},
        { 117,  54,  19,  21},
        { 128,  75,  16,  22},
        { 105,   0,  10,  11},
        {   9,  74,  21,  23},
        { 123, 123,  21,  26},
        {  44,   0,   9,   9},
        {   6,   0,   5,   7},
        {  27,   7,  15,  14},
        { 104,  11,  10,  13},
        { 101,  39,  15,  16},
        { 129,  11,  15,  11},
        {  48,  55,  25,  19},
        { 129,   0,  15,  11},
        {  37,  37,  20,  18},
        {  67,   0,  16,   9},
        { 115,   0,  14,  11},
        {  11,   0,   9,   7},
        { 114,  11,  15,  12},
        {  32,   0,  12,   7},
        {   0,   0,   6,   4},
        {  86,  10,  18,  13},
        {  77,  39,  24,  16},
        {  83,   0,  22,  10},
        {  42,   9,  25,  13},
        {  20,   0,  12,   7},
        {   0,  54,  27,  18},
        { 108,  24,  27,  15},
        {   6,   7,  21,  14},
        {  53,   0,  14,   9},
        {  95,  24,  13,  15},
        {  67,  10,  19,  13},
        { 116,  39,  28,  15},
        {   0,  21,  22,  14},
        {  69,  23,  26,  14},
        {  22,  22,  23,  14},
        {  45,  23,  24,  14},
        {  94,  55,  23,  20}
    };
    /**
     * Per-type offsets {dx, dy} subtracted from an entry's pixel position to find the sprite's
     * top-left corner, so an entry's position marks a point inside its sprite rather than its
     * corner; indexed like spriteRects.
     */
    private static final int spriteAnchors[][] =
    {
        {  9,  14},
        {  9,  14},
        {  6,  21},
        {  8,  22},
        {  9,  14},
        {  9,  20},
        {  9,  16},
        {  8,  17},
        {  9,  17},
        {  9,  19},
        {  7,  24},
        {  9,  22},
        {  9,  15},
        {  9,  16},
        {  8,  12},
        {  7,  18},
        {  8,  18},
        {  8,  16},
        {  7,  18},
        {  7,  25},
        {  7,  27},
        {  7,  20},
        {  7,  19},
        {  9,  15},
        {  7,  14},
        {  5,  10},
        { 11,  13},
        { 10,  14},
        {  4,   8},
        {  2,   6},
        {  7,   6},
        {  3,  11},
        {  7,  13},
        { 12,   1},
        { 12,   9},
        {  3,   2},
        { 10,   9},
        {  0,   8},
        {  0,  10},
        {  0,   6},
        {  0,  11},
        {  0,   6},
        {  0,   3},
        {  0,  12},
        {  0,  15},
        {  0,   9},
        {  0,  12},
        {  0,   6},
        {  0,  17},
        {  0,  14},
        {  0,  13},
        {  0,   8},
        {  0,  14},
        {  0,  12},
        {  0,  14},
        {  0,  13},
        {  0,  13},
        {  0,  13},
        {  0,  13},
        {  0,  19}
    };
    /**
     * Source rectangles in bridgeImage: row 0 is drawn on overlay tiles whose track value is 6,
     * row 1 for other track values on overlay tiles, and row 2 as a railing drawn after the
     * upright sprites on overlay tiles with track value 11.
     */
    private static final int bridgeRects[][] = { { 0, 26, 14, 32 }, { 0, 7, 32, 19 }, { 0, 0, 22, 7 } };
    /**
     * Offsets from a tile's centre to the top-left corner of the matching bridgeRects piece.
     */
    private static final int bridgeAnchors[][] = { {7, 16}, {16, 13}, {11, 1}};

    /**
     * Level resources at the root of the application's resources, indexed by levelIndex; each row
     * of levelParams belongs to the file at the same index.
     */
    static String levelFiles[] =
    {
        "tutorial1.rrt",
        "stockton.rrt",
        "liverpool.rrt",
        "london.rrt",
        "terminus.rrt",
        "sacramento.rrt",
        "chicago.rrt",
        "riogrande.rrt",
        "newjersey.rrt",
        "oahu.rrt",
        "fanmap3.rrt",
    };
    /**
     * Per-level settings as the code reads them: [0] starting money, [3] starting year, [4] region
     * matched against engineTable column 0, [5] home town, [6] and [7] output and input slot of
     * building type 14, [8] and [9] the computer player's first target and cash, [11] object to
     * connect, [12] required value of balanceSheet[7], [13] and [14] object and size to reach,
     * [15] years allowed, and from [16] string ids naming the towns in order. A goal or computer
     * player set to -1 is skipped.
     */
    static int levelParams[][] =
    {
        {  100, 300, 320, 1825, 0,    0,   2,  14,   -1,  -1,  -1,  -1,  -1,  -1,  -1, -1, 2400, 2401, 0, 0,           0,                   0,  0, 0, 0, 0 },    //   tutorial
        {  100, 301, 321, 1825, 0,    1,   2,  14,   -1,  -1,  -1,   0, 300,  -1,  -1, 10,  502,  500, 501, 0,           0,                   0,  0, 0, 0, 0 },    //   stockton
        {  200, 302, 322, 1830, 0,    3,   0,   9,   -1,  -1,  -1,   1, 500,  -1,  -1, 10,  510,  514, 511, 515,       512, 513,                  0, 0, 0, 0 },    //   liverpool
        {  250, 303, 323, 1838, 0,    7,   0,   9,    1, 200,   1,  -1, 1000,   7,   6, 12,  520,  521, 522, 523,       524, 525, 526,       527, 528, 0 },    //   london
        {  150, 304, 324, 1837, 1,    1,   0,  14,    3, 150,   1,  -1, 1000,   1,   7, 13,  531,  530, 532, 533,       534, 535,                  0, 0, 0, 0 },    //   terminus
        {  200, 305, 325, 1854, 1,    5,  11,  12,    6, 200,   1,   4, 1000,  -1,  -1, 16,  540,  541, 542, 543,       544, 545, 546,       547, 0, 0 },    //   sacramento
        {  200, 306, 326, 1855, 1,    3,  14,   6,    7, 200,   1,   4, 1000,  -1,  -1, 15,  550,  551, 552, 553,       554, 555, 556,       557, 0, 0 },    //   chicago
        {  200, 307, 327, 1887, 1,    0,  14,   6,    7, 140,   1,   5, 1500,  -1,  -1, 15,  560,  561, 562, 563,       564, 565, 566,       567, 0, 0 },    //   rio_grande
        {  200, 308, 328, 1887, 1,    0,  11,  14,    4, 200,   1,   6, 2000,  -1,  -1, 15,  570,  571, 572, 573,       574, 575, 576,       577, 0, 0 },    //   new_jersey
        {  200, 309, 329, 1881, 1,    2,   8,   6,    6, 180,   1,   4, 2000,  -1,  -1, 19,  580,  581, 583, 582,       584, 586, 585,       587, 0, 0 },    //   oahu
        {  200, 310, 330, 1889, 0,    5,   8,   6,    4, 180,   1,   0, 1500,  -1,  -1, 21,  590,  591, 592, 593,       594, 595,                  0, 0, 0, 0 },    //   fanmap3
    };
    /**
     * Engines, one row each: [0] region, [1] price, which the computer player pays and
     * computeExpenses spreads over 120 units of age, [2] name string, [4] year it becomes
     * available, [5] a figure weighed against a rival train's revenue, and [7] to [11] factors for
     * 0 to 4 loaded cars that placeTrainSlots compares; in every row these factors fall as cars
     * are added.
     */
    public static final int engineTable[][] =
    {
        {  1,  10, 601, 690, 1832,  1, 640,  20,  16,  12,   8,   4 },
        {  1,  20, 602, 690, 1836,  2, 640,  30,  25,  20,  15,  10 },
        {  1,  30, 603, 690, 1840,  3, 641,  40,  36,  32,  28,  24 },
        {  1,  40, 604, 690, 1852,  4, 642,  45,  40,  35,  30,  25 },
        {  1,  40, 605, 690, 1866,  3, 643,  40,  36,  33,  30,  27 },
        {  1,  50, 606, 690, 1893,  3, 643,  45,  40,  37,  34,  31 },
        {  1,  60, 607, 690, 1902,  4, 642,  60,  54,  48,  42,  36 },
        {  1,  60, 608, 690, 1927,  4, 643,  60,  55,  50,  45,  40 },
        {  1,  70, 609, 690, 1936,  5, 642,  62,  58,  54,  50,  46 },
        {  1,  70, 610, 690, 1945,  4, 643,  70,  65,  60,  55,  50 },
        {  0,  10, 611, 690, 1825,  1, 640,  20,  16,  12,   8,   4 },
        {  0,  20, 612, 690, 1835,  2, 640,  30,  25,  20,  15,  10 },
        {  0,  30, 613, 690, 1846,  3, 641,  40,  36,  32,  28,  24 },
        {  0,  30, 614, 690, 1858,  3, 643,  30,  27,  25,  23,  21 },
        {  0,  40, 615, 690, 1870,  4, 642,  45,  40,  35,  30,  25 },
        {  0,  50, 616, 690, 1884,  4, 643,  40,  36,  33,  30,  27 },
        {  0,  50, 617, 690, 1896,  3, 642,  50,  45,  40,  35,  30 },
        {  0,  60, 618, 690, 1902,  3, 643,  50,  47,  44,  40,  36 },
        {  0,  60, 619, 690, 1922,  3, 643,  60,  55,  50,  45,  40 },
        {  0,  70, 620, 690, 1935,  4, 643,  70,  64,  58,  52,  46 },
    };

    /**
     * Build-cost factor per terrain type, with [7] used for overlay (river) tiles: getTileTypeCost
     * charges 5 times it (a negative result becomes 0) and findPath's mode 2 adds 1 to it as a
     * step cost. Example: type 4 costs 5 × 7 = 35.
     */
    public final int buildCostScale[] = {1, 1, 2, 3, 7, -2, 1, 5, 0};
    /**
     * First ground-sprite index for each terrain type; [7] offsets overlay sprites and [8] track
     * sprites in overlayImage.
     */
    final int tileBase[] = {38, 0, 40, 72, 56, 16, 36, 0, 16};
    /**
     * How each terrain type picks its variant in computeTileVariant: 0 one of two by a position
     * hash, 2 one of four, 1 by which neighbours have a different type.
     */
    final int tileMode[] = {0, 1, 1, 2, 1, 1, 0, 1, 1};

    /**
     * Step per direction index: 0 up, 1 right, 2 down, 3 left, with y growing downward; the same
     * indices serve edge bits (1 << dir), path steps and cursor keys.
     */
    public static final int dirX[] = { 0, 1, 0, -1 };
    public static final int dirY[] = { -1, 0, 1, 0 };

    /**
     * Sheets loaded by the first constructor that finds them null and kept in statics, so later
     * levels reuse them; ground and overlay sheets hold four 32-pixel tiles per row.
     */
    public static Image groundImage;
    static Image overlayImage;
    static Image tileImage;   // tilesprt.png
    static Image bridgeImage; // bridge.png
    static Image hudImage;    // hud.png
    static Image cityImage;   // city.png
    static Image fillImage;   // fill.png

    /**
     * Map size in tiles, below 256 as read; a failed load sets mapWidth to 0, which the
     * constructor takes as the signal to show the error screen.
     */
    int mapWidth;
    int mapHeight;
    /**
     * Map size in pixels at 32 per tile, used to clamp the view.
     */
    int worldWidth;
    int worldHeight;
    /**
     * Current scroll position in pixels; updateScroll moves it toward the target each step and
     * paintSelf copies it to cameraX and cameraY so one frame uses one position.
     */
    int viewX;
    int viewY;
    int cameraX;
    int cameraY;
    int cursorCol;
    int cursorRow;
    /**
     * When set, updateScroll centres on this train's drawn position and puts the cursor on its
     * first path tile; cursor keys and town hotkeys clear it.
     */
    Train selectedTrain;
    /**
     * Input and display state: 0 map, 1 pick a target for a new line, 2 route preview with its
     * cost, 3 lay single track tiles, 4 pick a stop for Railroad.currentTrain, 5 goals or tutorial
     * hint, 6 and 7 prompts whose Back leaves the level, 8 tutorial dialog. Any non-zero mode set
     * through enterMode pauses the clock.
     */
    int mode;
    /**
     * Indexed [column][row], bit layout below. Overlay and track fields hold a 4-bit neighbour
     * mask plus 1, so 0 means none and 1 to 16 say which of the four neighbours connect.
     */
    int[][] tiles;
    int trackLength;
    /**
     * Entry count as the level file gave it, kept through saves; trySpawnObject stops adding
     * houses once trackLength equals this plus 80, the spare room trackData was given.
     */
    int trackLengthSaved;
    /**
     * Placed sprites, one int each: bits 0-7 type, 8-19 x and 20-31 y in pixels. Kept sorted by y
     * then x so paintSelf can merge them with train sprites; types 0-7 are industry entries, 8-14
     * buildings, 21 town centres, and 15-20 and 22-24 houses.
     */
    int[] trackData;
    int levelIndex;
    /**
     * Set when the level has an entry of type 4; getBuildingInput then turns input slot 4 into 5,
     * and the yearly growth code weighs slot 5 instead of 4.
     */
    boolean hasSteelMill;
    int money;
    /**
     * Months since the level began: the HUD shows month string 370 + tick % 12 and year
     * levelParams[3] + tick / 12.
     */
    int tick;
    /**
     * Game milliseconds toward the next month, 80 per running timer step; 10000 make a month, so a
     * month takes 125 steps.
     */
    int elapsedMs;
    /**
     * This year's totals; after a year end the next enterMode clears both.
     */
    int revenue;
    int expenses;
    /**
     * Set by advanceTime when a month completes a year and cleared by the next enterMode; while
     * set, computeExpenses counts a full 12 months.
     */
    boolean yearEnded;
    int industryIncome;
    int exportB;
    int trackValue;
    /**
     * Tick each of the four contracts began, or -1 when inactive; contractBonus is the yearly
     * payment advanceTime deducts.
     */
    int contractStart[] = new int[4];
    int contractBonus[] = new int[4];
    /**
     * Objects 0 to townCount - 1 are towns and the rest industries; objectCount is their sum and
     * sizes every obj array.
     */
    int townCount;
    int industryCount;
    int objectCount;
    /**
     * Object position in pixels, always a multiple of 32; getTileColumn and getTileRow turn it
     * into the tile used for paths and the cursor.
     */
    short objX[];
    short objY[];
    String objNames[];
    byte objKind[];
    /**
     * Bits: 0x02 is set on the home town at start and paid for by the computer player on towns it
     * serves; 0x04 to 0x80 raise the price of certain slots in getPriceAt; the tutorial tests
     * 0x01.
     */
    byte objFlags[];
    /**
     * For towns, the number of houses in range, with upgraded houses counting 2; it drives
     * consumption, growth and the size goal.
     */
    byte objSize[];
    /**
     * Consumption and delivery events since the last growth check, capped at 32767; compared with
     * a random threshold each year and used by getStationRating.
     */
    short objDeliveries[];
    /**
     * Per town, three counters in sellSlots order: demand that went unmet plus stock left over at
     * the year end; the largest picks the kind of building that may be added, then all three
     * reset.
     */
    byte objTraffic[][];
    /**
     * Per object, 15 cargo slots: objStock is goods on hand (produced goods stop at 9), objDemand
     * what nearby entries want, objPrice the local price.
     */
    byte objStock[][];
    byte objDemand[][];
    byte objPrice[][];
    /**
     * Types of up to nine entries in range of the object, in trackData order, which unitSlot
     * points into; allocateObjects fills it with -1, which loops over it treat as the end.
     */
    byte objCargo[][];
    /**
     * Units are the production entries (types 0-14) found in range of objects, numbered in object
     * then trackData order; capacity is 4 per town plus 1 per industry.
     */
    int unitCount;
    byte unitType[];
    byte unitObj[];
    byte unitSlot[];
    /**
     * Goods this unit has put into stock that are still there; addUnitCargo moves one into
     * unitCargo[u][0] when a matching stock unit is used.
     */
    byte unitInStock[];
    /**
     * Four periods of sales, [0] the current one; every third month advanceTime pays [0] to the
     * owner and shifts the history down.
     */
    byte unitCargo[][];
    /**
     * unitPrice follows 4 × weighted sales with a floor of 40; resetUnitState copies it into
     * unitCost.
     */
    short unitPrice[];
    short unitCost[];
    /**
     * 0 pays its sales to money, 1 to rivalCash, 2 to nobody; new units start at 2.
     */
    byte unitState[];
    int trackClaims[][];
    /**
     * What the cursor is on: 0 nothing, 1 town, 2 industry, 3 a player train (index among player
     * trains). In build mode getTileTypeCost stores a terrain kind here and a label string id in
     * selectIndex.
     */
    int selectType;
    int selectIndex;
    int costValue;
    boolean targetConnected;
    boolean gameOver;
    boolean deadlinePassed;
    /**
     * Strings 120 to 124: the left soft key shows [selectType] when selectType is 4 or less, the
     * right one [4].
     */
    String[] statusLabels = new String[5];
    /**
     * True while the timer is stopped for another screen; showPopup sets it, and enterMode or
     * openBuildMenu restart the timer and clear it. paintSelf draws nothing while it is set.
     */
    boolean needsInit;
    boolean clockPaused;
    BitmapFont fontNormal;
    BitmapFont fontBold;
    /**
     * Queue of up to ten timed messages; slot 0 is the one on screen and messageTimes holds each
     * one's display time in ms.
     */
    String messages[] = new String[10];
    int messageTimes[] = new int[10];
    int messageTimer;
    int messageOffset;
    Widget messageBox;
    /**
     * Per-tile search state for findPath: -1 unvisited, otherwise cost in the low 16 bits and 1 +
     * the direction of the step toward the search origin in bits 16-23.
     */
    int distMap[][];
    int pathLength;
    /**
     * Steps from findPath's start tile to its goal, pathLength of them, at most 128.
     */
    byte pathDirs[] = new byte[128];
    /**
     * One-based min-heap of packed search nodes; slot 0 stays 0 so sift-up stops at the root,
     * leaving room for 64 nodes.
     */
    int heap[] = new int[65];
    int heapSize;
    /**
     * Money of the computer player; updateTrains only starts new building when it holds at least
     * 125.
     */
    int rivalCash;
    /**
     * Objects the computer player means to serve, with the tick each was last served; a time of -4
     * makes a new entry eligible at once, as the age test needs 4 months. At most 25.
     */
    int pendingCount;
    int pendingObj[] = new int[25];
    int pendingTime[] = new int[25];
    /**
     * Scratch per-slot demand in 256ths of a unit, built by updateTrains.
     */
    int demandTable[] = new int[15];

    private boolean dialogOpen;
    public int stage;
    /**
     * Highest numbered tutorial page reached; its text is string 2000 + dialogId.
     */
    public int dialogId;
    /**
     * Page on display: 0 to dialogId for numbered pages, -1 a one-off text, -4 the confirmation
     * whose acceptance jumps to the last stage, -2 before any dialog in a normal level.
     */
    public int dialogPage;
    /**
     * Frames since the dialog text was set; drawDialog grows the band until 3 and handleEvent
     * ignores keys until 6.
     */
    public int dialogPhase;
    public boolean yearHintShown;
    public String dialogText;
    public Widget dialogPanel;
    /**
     * Tutorial hint id and text, shown by drawHint in mode 5; the id is saved with the game.
     */
    public int nextDialogId;
    public String nextDialogText;
    public Widget hintPanel;
    /**
     * Page and text restored when the confirmation page is dismissed.
     */
    public int savedPage;
    public String savedText;
    // screens that stay available at each tutorial stage
    public static final int[][] stageAllowedScreens = {
            {}, {}, {}, {}, {}, {28}, {},
            {}, {}, {}, {}, {}, {}, {36}, {36, 31, 32, 33, 34, 35},
            {31, 32, 33, 34, 35}, {31, 32, 33, 34, 35}, {31, 32, 33, 34, 35}, {31, 32, 33, 34, 35},
            {31, 32, 33, 34, 35}, {31, 32, 33, 34, 35}, {31, 32, 33, 34, 35}, {31, 32, 33, 34, 35},
            {31, 32, 33, 34, 35}, {31, 32, 33, 34, 35}, {}, {}, {23, 25}, {23, 25}, {23, 25, 36},
            {36, 31, 32, 33, 34, 35}, {31, 32, 33, 34, 35}, {31, 32, 33, 34, 35}, {29, 31, 32, 33, 34, 35}, {29}, {29},
            {29}, {29}, {29}, {29}, {29}
    };
    /**
     * Route type queued by a key in route preview (2 or 3) and applied by the next updateScroll
     * through markRoute; -1 when none.
     */
    public int pendingAction;

    /**
     * Cargo slot produced by each entry type 0-7; secondarySlots holds the slot each consumes, -1
     * for none.
     */
    public static final byte cargoSlots[] = { 12, 11, 3, 4, 5, 10, 13, 7 };
    public static final byte secondarySlots[] = { -1, -1, 2, 2, 3, 3, 3, -1 };

    /**
     * Output and input slots of building types 8-14, indexed by type - 8; type 14 is replaced by
     * levelParams columns 6 and 7, and -1 means none.
     */
    static final byte buildingOutputs[] = { 8, 9, 14, 6, 6, 14, -1 };
    static final byte buildingInputs[] = { 7, 12, 4, 3, 10, 9, -1 };

    /**
     * The three slots a town uses each month; index j also indexes objTraffic, and recordTraffic
     * uses the same order.
     */
    final int sellSlots[] = { 14, 8, 6 };
    /**
     * Entry types used for new houses; trySpawnObject upgrades these to 18-20.
     */
    final int houseTypes[] = { 15, 16, 17, 22, 23, 24 };

    /**
     * Reverse of each direction index: 0 and 2 swap, as do 1 and 3.
     */
    static final int[] oppositeDir = new int[] { 2, 3, 0, 1 };

    private static void fillBytes(byte[] data, int offset, int length, byte value) {
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            data[i] = value;
        }
    }

    /**
     * Cuts the static level tables down to the tutorial alone; being static, the change lasts for
     * every later level.
     */
    public static void resetLevelData() {
        levelFiles = new String[]{"tutorial1.rrt"};
        levelParams = new int[][]{{100, 300, 320, 1825, 0, 0, 2, 14, -1, -1, -1, -1, -1, -1, -1, -1, 2400, 2401, 0, 0, 0, 0, 0, 0,
                0, 0}};
    }

    /**
     * Returns to target picking: enterMode(1) pauses the clock and restarts the timer if a popup
     * had stopped it.
     */
    final void resume()
    {
        enterMode(1);
    }

	/* tile bits:
	
	    0-2:    terrain type
	    3-9:    ground sprite
	    10-14:  overlay edges (see getTileRiver)
	    15-19:  track edges
	    20-22:  level, set on track built by the computer player
	    23:     marked for a planned route
	    */

    private static int getTileType(int tile) {
        return tile & 0x07;
    }

    private static int getTileSprite(int tile) {
        // Ground sprite index; paintSelf takes it from groundImage at column index & 3 and row
        // index >> 2.
        return (tile & 0x03f8) >>> 3;
    }

    private static int getTileRiver(int tile) {
        return (tile & 0x7c00) >>> 10;
    }

    private static int getTileTrack(int tile) {
        return (tile & 0xf8000) >>> 15;
    }

    private static int getTileLevel(int tile) {
        return (tile & 0x700000) >>> 20;
    }

    final int getTileTypeAt(int x, int y) {
        return getTileType(tiles[x][y]);
    }

    private int getTileRiverAt(int x, int y) {
        return getTileRiver(tiles[x][y]);
    }

    private int getTileTrackAt(int x, int y) {
        return getTileTrack(tiles[x][y]);
    }

    final int getStockAt(int obj, int slot) {
        return objStock[obj][slot];
    }

    final int getCargoAt(int obj, int slot) {
        return objCargo[obj][slot];
    }

    final String getObjName(int idx) {
        return objNames[idx];
    }

    final boolean getFlagBit(int idx, int flag) {
        if (0 != (objFlags[idx] & flag)) {
            return true;
        }
        return false;
    }

    final void setFlagBit(int idx, int flag) {
        objFlags[idx] |= flag;
    }

    final void addMoney(int amount) {
        money += amount;
    }

    final void addRivalCash(int amount) {
        rivalCash += amount;
    }

    final void addRevenue(int amount) {
        revenue += amount;
    }

    final void addExpenses(int amount) {
        expenses += amount;
    }

    private void addIndustryIncome(int amount) {
        industryIncome += amount;
    }

    final void addExportB(int amount) {
        exportB += amount;
    }

    final void addTrackValue(int amount) {
        trackValue += amount;
    }

    /**
     * Inactive contracts store -1.
     */
    final boolean isContractActive(int idx) {
        if (0 > contractStart[idx]) {
            return false;
        }
        return true;
    }

    /**
     * Months since the contract began.
     */
    final int getContractAge(int idx) {
        return tick - contractStart[idx];
    }

    final int getContractBonus(int idx) {
        return contractBonus[idx];
    }

    final void setContractBonus(int idx, int bonus) {
        contractBonus[idx] = bonus;
    }

    final int getUnitType(int idx) {
        return unitType[idx];
    }

    final int getUnitObj(int idx) {
        return unitObj[idx];
    }

    final int getUnitSlot(int idx) {
        return unitSlot[idx];
    }

    final int getUnitCargo(int idx, int slot) {
        return unitCargo[idx][slot];
    }

    final int getUnitPrice(int idx) {
        return unitPrice[idx];
    }

    final int getUnitCost(int idx) {
        return unitCost[idx];
    }

    final int getUnitState(int idx) {
    	return unitState[idx];
    }

    /**
     * Gives the unit state 0, whose sales advanceTime pays into money, and fixes its cost at the
     * current price.
     */
    final void resetUnitState(int idx) {
    	unitState[idx] = 0;
    	unitCost[idx] = unitPrice[idx];
    }

    /**
     * State 2 earns nothing in advanceTime.
     */
    final void setUnitForSale(int idx) {
    	unitState[idx] = 2;
    }

    /**
     * An object's column is one less than objX / 32: objX 128 gives column 3. Rows have no such
     * offset.
     */
    final int getTileColumn(int idx) {
        return objX[idx] / 32 - 1;
    }

    final int getTileRow(int idx) {
        return objY[idx] / 32;
    }

    final void deselectTrain(Train train) {
        if (train == selectedTrain) {
            selectedTrain = null;
        }
    }

    private boolean isHeapFull() {
        // 64 is the heap array length minus the unused slot 0.
        if (64 == heapSize) {
            return true;
        }
        return false;
    }

    private boolean isHeapEmpty() {
        if (0 == heapSize) {
            return true;
        }
        return false;
    }

    /**
     * Builds a level: idx below 1 runs the tutorial, anything else plays without tutorial steps.
     * It loads shared images, then the level resource or a saved game; any read failure shows the
     * error screen and returns before the timer starts. Otherwise it selects the home town and
     * starts the timer through enterMode(-1).
     */
    GameLevel(Widget parent, int idx) {
        pendingAction = -1;

        // stage -1 turns updateMission off, and yearHintShown true keeps the year-end hint from
        // showing.
        if (idx < 1) {
            stage = 0;
            dialogId = 0;
            dialogPage = 0;
            yearHintShown = false;
            dialogPhase = 2;
        } else {
            stage = -1;
            dialogId = -2;
            dialogPage = -2;
            yearHintShown = true;
            dialogPhase = 2;
        }
        dialogPanel = null;
        hintPanel = null;
        dialogOpen = false;

        // Set before loading, so code reached while loading sees this level as Railroad.viewport;
        // advanceTime reads it at a year end.
        Railroad.viewport = this;
        selectedTrain = null;
        needsInit = true;
        attach(parent, 1, 0, 0, screenWidth, screenHeight, 0);
        clockPaused = false;
        mode = 0;

        mapWidth = 0;
        mapHeight = 0;
        trackLength = 0;
        hasSteelMill = false;
        levelIndex = idx;
        money = levelParams[levelIndex][0];
        tick = 0;
        elapsedMs = 0;
        targetConnected = false;
        gameOver = false;
        deadlinePassed = false;

        for (int i = 0; i <= 4; i++) {
            statusLabels[i] = Railroad.stringTable.getString(120 + i);
        }

        DataInputStream fileStream = null;
        ByteArrayInputStream memStream = null;
        InputStream inputStream = null;

        Railroad.canvas.progress = 1;
        Railroad.canvas.progressTotal = 11;

        // Each sheet is loaded only while its static is still null, so a second level reuses it;
        // canvas.refresh is called after each group.
        if (null == groundImage) {
            groundImage = Railroad.loadImage("tilegrnd.png");
        }
        Railroad.canvas.refresh();

        if (null == overlayImage) {
            overlayImage = Railroad.loadImage("tileovrl.png");
        }
        Railroad.canvas.refresh();

        if (null == Railroad.engineImage) {
            Railroad.engineImage = Railroad.loadImage("engines.png");
            // Transform 2 is Sprite.TRANS_MIRROR, so engineFlipImage is the sheet flipped left to
            // right.
            Railroad.engineFlipImage = Image.createImage(Railroad.engineImage, 0, 0, Railroad.engineImage.getWidth(), Railroad.engineImage.getHeight(), 2);
        }
        Railroad.canvas.refresh();

        if (null == tileImage) {
            tileImage = Railroad.loadImage("tilesprt.png");
        }
        Railroad.canvas.refresh();

        if (null == Railroad.trainImage) {
            Railroad.trainImage = Railroad.loadImage("cars.png");
        }
        Railroad.canvas.refresh();

        if (null == bridgeImage) {
            bridgeImage = Railroad.loadImage("bridge.png");
        }
        Railroad.canvas.refresh();

        if (null == hudImage) hudImage = Railroad.loadImage("hud.png");
        if (null == cityImage) cityImage = Railroad.loadImage("city.png");
        if (null == fillImage) fillImage = Railroad.loadImage("fill.png");
        Railroad.canvas.refresh();

        if (null == Railroad.smokeImage) {
            Railroad.smokeImage = Railroad.loadImage("smoke.png");
            Railroad.smokeFlipImage = Image.createImage(Railroad.smokeImage, 0, 0, Railroad.smokeImage.getWidth(), Railroad.smokeImage.getHeight(), 2);
        }
        Railroad.canvas.refresh();

        try {
            // A save comes from record store game.dat, or camp.dat in campaign mode. When none
            // exists the buffer is null and fileStream stays null; the later loadGame call then
            // throws into the catch that sets mapWidth to 0.
            if (Railroad.loadFromSave) {
                byte[] buffer = loadRecords(false == Railroad.campaignMode ? "game.dat" : "camp.dat");
                if (null != buffer) {
                    memStream = new ByteArrayInputStream(buffer);
                    fileStream = new DataInputStream(memStream);
                }
            } else {
                String path = "/" + levelFiles[levelIndex];
                // Looks the resource up through String's class with an absolute path, so it comes
                // from the root of the application's resources.
                inputStream = path.getClass().getResourceAsStream(path);
                fileStream = new DataInputStream(inputStream);
            }
            Railroad.canvas.refresh();

            if ((null != fileStream) && ((null != inputStream) || (null != memStream))) {
                // The first int is not used; saveGame writes 17 in its place.
                fileStream.readInt();
                int tileWidth = fileStream.readInt();
                int tileHeight = fileStream.readInt();
                // Larger sizes leave mapWidth at 0, which ends in the error screen.
                if ((tileWidth < 256) && (tileHeight < 256)) {
                    mapWidth = tileWidth;
                    mapHeight = tileHeight;

                    if (allocateTiles()) {
                        // Five bits per tile, rounded up to whole bytes: a 40 × 30 map needs (6000
                        // + 7) >>> 3 = 750 bytes.
                        int size = 5 * mapWidth * mapHeight + 7 >>> 3;
                        byte buffer[] = new byte[size];
                        if (null != buffer) {
                            // tiles are packed as 5-bit values
                            fileStream.readFully(buffer, 0, size);
                            int bitOffset = 0;
                            int byteOffset = 0;
                            for (int x = 0; x < mapWidth; x++) {
                                for (int y = 0; y < mapHeight; y++) {
                                    // Tiles are read column by column, low bits first. When a
                                    // value crosses a byte the rest comes from the low bits of the
                                    // next byte: starting at bit 6, two bits come from this byte,
                                    // bitOffset becomes 3 and shift 2, and three bits of the next
                                    // byte go above them.
                                    int bits = (buffer[byteOffset] & 0xff) >>> bitOffset & 0x1f;
                                    bitOffset += 5;
                                    if (bitOffset >= 8) {
                                        byteOffset++;
                                        bitOffset -= 8;
                                        if (bitOffset > 0) {
                                            int shift = 5 - bitOffset;
                                            bits |= (buffer[byteOffset] & 0x1f >> shift) << shift;
                                        }
                                    }
                                    // Bits 0-2 are terrain; bit 3 sets an overlay and bit 4 a
                                    // track, each to value 1 as a placeholder, and
                                    // updateTileRegion then works out real edges and ground
                                    // sprites.
                                    int tile = bits & 0x07;
                                    if (0 != (bits & 0x08)) tile |= 0x0400;
                                    if (0 != (bits & 0x10)) tile |= 0x08000;
                                    tiles[x][y] = tile;
                                }
                            }

                            // Runs only after every tile is read, because sprites and edges depend
                            // on neighbours.
                            updateTileRegion(0, 0, mapWidth, mapHeight);

                            trackLength = fileStream.readInt();

                            // A save stores the original entry count after the current one; a
                            // fresh level starts with both equal.
                            if (Railroad.loadFromSave) {
                                trackLengthSaved = fileStream.readInt();
                            } else {
                                trackLengthSaved = trackLength;
                            }

                            // 80 spare slots for houses and buildings added during play.
                            trackData = new int[trackLength + 80];
                            if (null != trackData) {
                                for (int i = 0; i < trackLength; i++) {
                                    trackData[i] = fileStream.readInt();
                                    if (false == Railroad.loadFromSave) {
                                        // convert positions from 24- to 32-pixel tile units
                                        int px = (trackData[i] & 0xfff00) >>> 8;
                                        int py = (trackData[i] & 0xfff00000) >>> 20;
                                        // Example: a stored x of 36 becomes 36 × 32 / 24 = 48;
                                        // saves already hold 32-pixel positions and are not scaled
                                        // again.
                                        int scaledX = px * 32 / 24;
                                        int scaledY = py * 32 / 24;
                                        // Keeps the type byte and replaces both position fields;
                                        // results wider than 12 bits are cut by the masks.
                                        trackData[i] &= 0xff;
                                        trackData[i] |= (scaledX << 8) & 0xfff00;
                                        trackData[i] |= (scaledY << 20) & 0xfff00000;
                                    }
                                }
                            } else {
                                trackLength = 0;
                            }
                        }
                    } else {
                        mapWidth = 0;
                        mapHeight = 0;
                    }
                }
            }

            Railroad.canvas.refresh();

            if (Railroad.loadFromSave) {
                // loadGame goes on reading the same stream, taking the fields saveGame wrote after
                // the entries; false leads to the error screen.
                if (false == loadGame(fileStream)) {
                    mapWidth = 0;
                }
                fileStream.close();
            } else {
                fileStream.close();
                // A fresh level derives towns and industries from its entries; rebuildObjects(-1)
                // then sets demand, prices, starting stock and units from scratch.
                loadObjectsFromTrack();
                rebuildObjects(-1);

                for (int i = 0; i < 4; i++) {
                    contractStart[i] = -1;
                }

                // Three warm-up months fill stocks before play. Contracts are inactive, units
                // start in state 2 and month 3 is no year end, so this changes no money and opens
                // no popup. The tick then returns to 0 so the date starts at the level's year.
                for (int i = 0; i < 3; i++) {
                    advanceTime();
                }
                tick = 0;
                // With a computer player, its first target is queued at time -4, so updateTrains
                // may act on it in month 0 (0 - (-4) = 4 is not under 4).
                if (-1 != levelParams[levelIndex][8]) {
                    pendingCount = 1;
                    pendingTime[0] = -4;
                    pendingObj[0] = levelParams[levelIndex][8];
                    rivalCash = levelParams[levelIndex][9];
                } else {
                    pendingCount = 0;
                    rivalCash = 0;
                }
            }
        }
        catch (IOException e) {
            mapWidth = 0;
        }
        catch (Exception e) {
            mapWidth = 0;
        }

        if (0 == mapWidth) {
            // the level or its saved game cannot be read: the error screen, whose Back quits
            shutdown();
            Railroad.canvas.progress = 0;
            Railroad.activeScreen = new GameScreen(41);
            return;
        }

        // Sized to objectCount, the most findNearbyTargets or findConnectedObjects can report.
        Railroad.targets = new int[objectCount];
        Railroad.targetCount = 0;

        Railroad.trainSprites = new int[160];
        if (null != Railroad.trainSprites) {
            Railroad.trainSpriteCapacity = 160;
        }

        // Play opens with the cursor on the home town, which gets flag 0x02.
        selectType = 1;
        selectIndex = levelParams[levelIndex][5];
        cursorCol = getTileColumn(selectIndex);
        cursorRow = getTileRow(selectIndex);
        objFlags[selectIndex] |= 2;

        fontNormal = Widget.getFontFor(0xffffff, 0);
        fontBold = Widget.getFontFor(0xffffff, 2);

        // Message box 90% of the screen wide for wrapping; it starts with flag 0x1000, the bit
        // drawMessage sets while no message shows.
        messageBox = new Widget(this, 99, 0, 0, 9 * screenWidth / 10, screenHeight, 4096, 0xffffff, 0xff00ff, null);
        messageBox.setFont(fontNormal);

        Railroad.canvas.refresh();
        Railroad.canvas.progress = 0;
        active = true;
        Widget.setCurrent(this);
        // -1 keeps mode 0; since needsInit is still true this starts the 80 ms timer, paints and
        // checks the goals.
        enterMode(-1);
    }

    /**
     * Clears the level's global state: removes every train (the loop ends only once remove() has
     * taken the head off Train.first) and drops the train sprite buffer, the viewport and the
     * targets array.
     */
    static void shutdown() {
        while (null != Train.first) {
            Train.first.remove();
        }

        Railroad.trainSprites = null;
        Railroad.trainSpriteCapacity = 0;

        Railroad.viewport = null;
        Railroad.targets = null;
    }

    /**
     * Leaves the map for another screen, only while the timer runs: it stops the timer and sets
     * needsInit so the next enterMode restarts it. -1 means screen 17, and Railroad.fromGameMenu
     * records whether 17 was the screen opened.
     */
    private void showPopup(int popupId) {
        if (false == needsInit) {
            needsInit = true;
            GameCanvas.removeTimer(this);
            if (-1 == popupId) popupId = 17;
            Railroad.fromGameMenu = (17 == popupId);
            Railroad.activeScreen = new GameScreen(popupId);
        }
    }

    /**
     * Called when returning to the map: -1 keeps the mode, and any non-zero mode pauses the clock,
     * while mode 0 leaves the pause as it was. After a year end it clears the yearly totals; if
     * the timer was stopped it restarts it, repaints and checks the goals.
     */
    final void enterMode(int newMode) {
        if (-1 != newMode) {
            if (0 != newMode) {
                clockPaused = true;
            }
            mode = newMode;
        }

        if (yearEnded) {
            revenue = 0;
            expenses = 0;
            yearEnded = false;
        }
        if (needsInit) {
            GameCanvas.addTimer(this, 80);
            needsInit = false;
            repaintSelf();
            checkVictory();
        }
    }

    /**
     * Outside tutorial stages 0-39 every screen is allowed. During them, ids up to 22 and 24, 26,
     * 27, 30, 32, 41 and 42 stay open, 37 to 40 open after stage 7, and any other id must be
     * listed for the stage. Example: at stage 14 screen 33 is allowed and 29 is not.
     */
    final boolean isScreenAllowed(int screenId) {
        if (stage >= 0 && stage <= 39) {
            // only some screens are restricted during the tutorial
            if (screenId > 22 && screenId != 41 && screenId != 42 &&
                    screenId != 26 && screenId != 30 && screenId != 24 && screenId != 32 && screenId != 27) {
                if (stage > 7 && (
                        screenId == 37 || screenId == 38 || screenId == 39 || screenId == 40)) {
                    return true;
                }
                for (int i = 0; i < stageAllowedScreens[stage].length; i++) {
                    if (stageAllowedScreens[stage][i] == screenId) return true;
                }
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Drives the tutorial, once per timer step. Nothing runs in a normal level or while mode 8 is
     * up, and a dialog still flagged open forces mode 8 back. Each stage either shows its next
     * page at once or waits for a condition; startDialog moves to the next stage, so each stage's
     * page shows once.
     */
    final void updateMission() {
        if (mode == 8 || stage < 0) return;

        if (dialogOpen) {
            mode = 8;
            return;
        }
        // Screen 37 is the one advanceTime opens at a year end; the hint shows once per level run.
        if (Railroad.activeScreen != null && GameScreen.screen == 37 && yearEnded && !yearHintShown) {
            yearHintShown = true;
            showDialogText(Railroad.stringTable.getString(2100));
            return;
        }

        // Stages that find the tutorial's first train missing send the tutorial back to stage 12
        // with 10 added money, so the steps from there repeat.
        switch (stage) {
            case 0:
                startDialog(2000);
                setNextDialog(2300);
                return;
            case 1:
                startDialog(2001);
                return;
            case 2:
                startDialog(2002);
                return;
            case 3:
                startDialog(2003);
                return;
            case 4:
                startDialog(2004);
                return;
            case 5:
                // Waits until object 1 is joined to the home town by track.
                if (isReachable(1)) {
                    setNextDialog(2301);
                    startDialog(2005);
                    return;
                }
                break;
            case 6:
                startDialog(2006);
                return;
            case 7:
                startDialog(2007);
                return;
            case 8:
                // Waits for at least 100 money; a screen still open is sent toward screen 60.
                if (money >= 100) {
                    startDialog(2008);
                    setNextDialog(2302);
                    if (Railroad.activeScreen != null) {
                        Railroad.activeScreen.beginTransition(60);
                        return;
                    }
                }
                break;
            case 9:
                startDialog(2009);
                return;
            case 10:
                startDialog(2010);
                return;
            case 11:
                if (isReachable(2) && isReachable(3)) {
                    startDialog(2011);
                    setNextDialog(2303);
                    return;
                }
                break;
            case 12:
                selectObject(0);
                startDialog(2012);
                return;
            case 13:
                // Waits for screen 36. If it was opened for an object other than 0, a correction
                // shows, the screen moves toward 60 and object 0 is selected; otherwise the next
                // page shows.
                if (Railroad.activeScreen != null && GameScreen.screen == 36) {
                    if (Railroad.cursorIndex != 0) {
                        showDialogText(Railroad.stringTable.getString(2200));
                        Railroad.activeScreen.beginTransition(60);
                        selectObject(0);
                        return;
                    }
                    startDialog(2013);
                    return;
                }
                break;
            case 14:
                selectObject(0);
                // Keeps the cursor on town 0; the page shows on screen 33, while screen 26 is
                // redirected to 36 with a correction.
                if (Railroad.activeScreen != null && GameScreen.screen == 33) {
                    startDialog(2014);
                    setNextDialog(2304);
                }
                if (Railroad.activeScreen != null && GameScreen.screen == 26) {
                    showDialogText(Railroad.stringTable.getString(2297));
                    Railroad.activeScreen.beginTransition(36);
                    return;
                }
                break;
            case 15:
                startDialog(2015);
                return;
            case 16:
            {
                Train caravan;
                // Train.getNth(0) is the first train; without one the tutorial goes back to stage
                // 12.
                if ((caravan = Train.getNth(0)) == null) {
                    showDialogText(Railroad.stringTable.getString(2202));
                    money += 10;
                    stage = 12;
                    if (Railroad.activeScreen != null) {
                        enterMode(8);
                        return;
                    }
                    break;
                }
                // From the map, train screen 33 is opened for that train, since the checks below
                // need it.
                if (Railroad.activeScreen == null) {
                    showDialogText(Railroad.stringTable.getString(2201));
                    Railroad.currentTrain = caravan;
                    showPopup(33);
                    return;
                }
                byte stop;
                // A stop at object 2 completes the stage; stops at objects other than 0 and 2 are
                // removed with a correction.
                for (stop = 0; stop < caravan.stopCount; stop++) {
                    byte dest;
                    if ((dest = caravan.getStop(stop)) == 2) {
                        startDialog(2016);
                        setNextDialog(2305);
                    } else if (dest != 0) {
                        showDialogText(Railroad.stringTable.getString(2203));
                        caravan.removeStop(stop);
                        if (Railroad.activeScreen != null) {
                            Railroad.activeScreen.beginTransition(33);
                        }
                    }
                }
                // stop equals stopCount after the loop, so 0 here means the train has no stops;
                // object 0 is added for it.
                if (stop == 0) {
                    showDialogText(Railroad.stringTable.getString(2204));
                    caravan.addStop(0);
                    if (Railroad.activeScreen != null) {
                        Railroad.activeScreen.beginTransition(33);
                    }
                }
                return;
            }
            case 17:
                startDialog(2017);
                return;
            case 18:
            {
                Train caravan;
                if ((caravan = Train.getNth(0)) == null) {
                    showDialogText(Railroad.stringTable.getString(2202));
                    money += 10;
                    stage = 12;
                    return;
                }
                if (Railroad.activeScreen == null) {
                    showDialogText(Railroad.stringTable.getString(2201));
                    Railroad.currentTrain = caravan;
                    showPopup(33);
                    return;
                }
                // Done when a stop at object 2 has cargo 3 in one of its first three cars.
                if (Railroad.activeScreen != null && GameScreen.screen == 33) {
                    for (int stop = 0; stop < 8; stop++) {
                        if (caravan.getStop(stop) == 2 &&
                                (caravan.getCargo(stop, 0) == 3 ||
                                        caravan.getCargo(stop, 1) == 3 ||
                                        caravan.getCargo(stop, 2) == 3)) {
                            startDialog(2018);
                            setNextDialog(2306);
                            return;
                        }
                    }
                    return;
                }
                return;
            }
            case 19:
            {
                Train caravan;
                if ((caravan = Train.getNth(0)) == null) {
                    showDialogText(Railroad.stringTable.getString(2202));
                    money += 10;
                    stage = 12;
                    return;
                }
                if (Railroad.activeScreen == null) {
                    showDialogText(Railroad.stringTable.getString(2201));
                    Railroad.currentTrain = caravan;
                    showPopup(33);
                    return;
                }
                // Done when screen 34 shows a stop at object 0.
                if (Railroad.activeScreen != null && GameScreen.screen == 34
                        && Railroad.currentTrain.getStop(Railroad.selectedStop) == 0) {
                    startDialog(2019);
                }
                return;
            }
            case 20:
            {
                Train caravan;
                if ((caravan = Train.getNth(0)) == null) {
                    showDialogText(Railroad.stringTable.getString(2202));
                    money += 10;
                    stage = 12;
                    return;
                }
                // Done back on the map with at least two stops.
                if (Railroad.activeScreen == null && caravan.stopCount >= 2) {
                    startDialog(2020);
                    setNextDialog(2307);
                }
                return;
            }
            case 21:
                startDialog(2021);
                return;
            case 22:
            {
                Train caravan;
                if ((caravan = Train.getNth(0)) == null) {
                    showDialogText(Railroad.stringTable.getString(2202));
                    money += 10;
                    stage = 12;
                    return;
                }
                // Waits for the train's currentStop to become 1.
                if (caravan.currentStop == 1) {
                    startDialog(2022);
                }
                return;
            }
            case 23:
            {
                Train caravan;
                if ((caravan = Train.getNth(0)) == null) {
                    showDialogText(Railroad.stringTable.getString(2202));
                    money += 10;
                    stage = 12;
                    return;
                }
                // Moves on without a page when the train is back at stop 0, or when the screen for
                // object 0 is open.
                if (caravan.currentStop == 0 || Railroad.activeScreen != null && GameScreen.screen == 26 && Railroad.cursorIndex == 0) {
                    stage++;
                }
                return;
            }
            case 24:
            {
                Train caravan;
                if ((caravan = Train.getNth(0)) == null) {
                    showDialogText(Railroad.stringTable.getString(2202));
                    money += 10;
                    stage = 12;
                    return;
                }
                if (caravan.currentStop == 1 || Railroad.activeScreen != null && GameScreen.screen == 26 && Railroad.cursorIndex == 0) {
                    selectObject(0);
                    startDialog(2023);
                }
                return;
            }
            // The 150 bonus is paid once, since startDialog moves past this stage.
            case 25:
                startDialog(2024);
                money += 150;
                return;
            case 26:
                startDialog(2025);
                return;
            case 27:
            {
                int i = 0;
                // Finds the first unit of type 11 at object 0 and shows the page only once that
                // unit's state is 0; the search ends at the first match either way.
                while (i < unitCount) {
                    if (getUnitObj(i) != 0 || getUnitType(i) != 11) {
                        i++;
                        continue;
                    }
                    if (0 == getUnitState(i)) {
                        startDialog(2026);
                        setNextDialog(2308);
                    }
                    break;
                }
                return;
            }
            case 28:
            {
                int i = 0;
                // Same test for a unit of type 12 at object 1.
                while (i < unitCount) {
                    if (getUnitObj(i) != 1 || getUnitType(i) != 12) {
                        i++;
                        continue;
                    }
                    if (0 == getUnitState(i)) {
                        startDialog(2027);
                        setNextDialog(2309);
                    }
                    break;
                }
                return;
            }
            case 29:
            {
                Train train;
                // Needs a train whose first stop is object 1. train is null after the loop only
                // when none was found, so 10 money is added only then and only when money is under
                // 10.
                for (int i = 0; (train = Train.getNth(i)) != null; i++) {
                    if (train.getStop(0) == 1) {
                        startDialog(2028);
                        setNextDialog(2310);
                        break;
                    }
                }
                if (train == null && money < 10) {
                    showDialogText(Railroad.stringTable.getString(2205));
                    money += 10;
                }
                return;
            }
            case 30:
            {
                Train train;
                // Stages 30 and 31 wait for a train whose stops begin 1, 2 and then 1, 2, 3.
                for (int i = 0; (train = Train.getNth(i)) != null; i++) {
                    if (train.getStop(0) == 1 && train.getStop(1) == 2) {
                        startDialog(2029);
                        break;
                    }
                }
                return;
            }
            case 31:
            {
                Train train;
                for (int i = 0; (train = Train.getNth(i)) != null; i++) {
                    if (train.getStop(0) == 1 && train.getStop(1) == 2 && train.getStop(2) == 3) {
                        startDialog(2030);
                        break;
                    }
                }
                return;
            }
            case 32:
                if (Railroad.activeScreen == null) {
                    int i;
                    Train train;
                    // On the map, looks for a train with stops 1, 2, 3. Without one, fewer than
                    // two trains sends the tutorial back to stage 29; otherwise train screen 31
                    // opens for the second train.
                    for (i = 0; (train = Train.getNth(i)) != null; i++) {
                        if (train.getStop(0) == 1 && train.getStop(1) == 2 && train.getStop(2) == 3) {
                            startDialog(2031);
                            setNextDialog(2311);
                            break;
                        }
                    }
                    if (train == null) {
                        if (i < 2) {
                            showDialogText(Railroad.stringTable.getString(2206));
                            stage = 29;
                        } else {
                            showDialogText(Railroad.stringTable.getString(2207));
                            Railroad.currentTrain = Train.getNth(1);
                            showPopup(31);
                        }
                    }
                    return;
                }
                break;
            case 33:
                if (Railroad.activeScreen == null) {
                    startDialog(2032);
                    return;
                }
                break;
            case 34:
                // Waits for flag 0x01 on object 1.
                if ((objFlags[1] & 1) != 0) {
                    startDialog(2033);
                    setNextDialog(2312);
                    return;
                }
                break;
            case 35:
                startDialog(2034);
                return;
            case 36:
                startDialog(2035);
                return;
            case 37:
            {
                Train train;
                // Stages 37 to 39 follow a train whose first stop is object 1: 37 waits for it to
                // be at stop 1, 38 silently for it to move on, 39 for it to come back.
                for (int i = 0; (train = Train.getNth(i)) != null; i++) {
                    if (train.getStop(0) == 1 && train.currentStop == 1) {
                        startDialog(2036);
                        break;
                    }
                }
                return;
            }
            case 38:
            {
                Train train;
                for (int i = 0; (train = Train.getNth(i)) != null; i++) {
                    if (train.getStop(0) == 1 && train.currentStop != 1) {
                        stage++;
                        break;
                    }
                }
                return;
            }
            case 39:
            {
                Train train;
                for (int i = 0; (train = Train.getNth(i)) != null; i++) {
                    if (train.getStop(0) == 1 && train.currentStop == 1) {
                        startDialog(2037);
                        setNextDialog(2313);
                        break;
                    }
                }
                return;
            }
            case 40:
                // Last stage: any open screen moves toward 60; otherwise checkVictory may end the
                // level, which it does only from stage 40 on.
                if (!gameOver) {
                    if (Railroad.activeScreen != null) {
                        Railroad.activeScreen.beginTransition(60);
                        return;
                    }
                    checkVictory();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens a numbered page: text 2016 gives dialogId and page 16. It also moves the tutorial to
     * its next stage.
     */
    private void startDialog(int textId) {
        dialogOpen = true;
        dialogId = textId - 2000;
        dialogPage = dialogId;
        dialogText = Railroad.stringTable.getString(textId);
        dialogPhase = 2;
        refreshDialog();
        stage++;
    }

    /**
     * Shows text outside the numbered sequence (page -1) without changing the stage.
     */
    final void showDialogText(String text) {
        dialogPage = -1;
        dialogText = text;
        dialogPhase = 2;
        refreshDialog();
    }

    /**
     * From a one-off text it goes back to the latest numbered page; otherwise one page back,
     * stopping at 0.
     */
    private void dialogPrevious() {
        if (dialogPage == -1) {
            dialogPage = dialogId;
        } else if (dialogPage > 0) {
            dialogPage--;
        }
        dialogText = Railroad.stringTable.getString(2000 + dialogPage);
        refreshDialog();
    }

    /**
     * Pages forward up to dialogId; on page -1 or -4 it only refreshes the current text.
     */
    private void dialogNext() {
        if (dialogPage > dialogId) {
            return;
        }
        if (dialogPage >= 0 && dialogPage < dialogId) {
            dialogPage++;
            dialogText = Railroad.stringTable.getString(2000 + dialogPage);
        } else if (dialogPage == dialogId) {
            dialogText = Railroad.stringTable.getString(2000 + dialogPage);
        }
        refreshDialog();
    }

    /**
     * Swaps in the confirmation text, saving page and text so handleEvent can restore them.
     */
    private void showConfirm() {
        savedPage = dialogPage;
        savedText = dialogText;
        dialogPage = -4;
        dialogText = Railroad.stringTable.getString(2299);
        dialogPhase = 2;
        refreshDialog();
    }

    /**
     * Enters mode 8 and shows dialogText. The panel is made once and then taken out of the child
     * list, so that only drawDialog paints it; later calls only replace its text.
     */
    private void refreshDialog() {
        mode = 8;

        if (dialogPanel == null) {
            // screenWidth / 48 is the margin unit: at 240 pixels it is 5, so the panel starts 15
            // pixels in and is 210 wide, below a header of 2.5 lines and above the HUD.
            int top = 5 * fontNormal.lineHeight >> 1;
            int y = top + screenWidth / 48 * 2;
            int h = height - hudImage.getHeight() - screenWidth / 48 * 2 - y;
            int x = screenWidth / 48 * 3;
            int w = screenWidth - screenWidth / 48 * 3 * 2;
            dialogPanel = new Widget(this, 99, x, y, w, h, 0xA0000204, 0xffffff, 0xff00ff, dialogText);
            removeChild(dialogPanel);
            return;
        }
        dialogPanel.setText(dialogText);
    }

    /**
     * Removes the panel and returns to mode 0; the clock's pause flag is left as it was.
     */
    private void closeDialog() {
        if (dialogPanel != null) {
            dialogPanel.destroy();
            dialogPanel = null;
        }
        mode = 0;
        dialogOpen = false;
    }

    /**
     * Paints the dialog band around the panel: black fill, a gold line, a page label and the panel
     * text. The label shows arrows only where dialogPrevious or dialogNext can move.
     */
    final void drawDialog(Graphics graphics) {
        if (dialogPanel != null) {
            int centerX = screenWidth / 2;
            int labelY = dialogPanel.y - fontNormal.lineHeight - screenWidth / 48;
            int y = labelY - screenWidth / 48;
            int h = dialogPanel.height + fontNormal.lineHeight + screenWidth / 48 * 2;
            int w = Railroad.wideWidth;
            // the panel opens over the first frames
            if (dialogPhase < 3) {
                // While dialogPhase is below 3 the band is scaled about its middle: at phase 2 it
                // is two thirds of its full height.
                int middle = y + (h >> 1);
                h = h * dialogPhase / 3;
                y = middle - (h >> 1);
            }
            int lineY = dialogPanel.y - screenWidth / 48 / 2;

            // setColor uses only the low 24 bits, so this is black.
            graphics.setColor(0xff000000);
            graphics.setClip(0, y, w, h);
            graphics.fillRect(0, y, w, h);
            if (dialogPhase >= 3) {
                String label;
                if (dialogPage == -1) {
                    label = "<  " + Railroad.stringTable.getString(2402);
                } else if (dialogPage == -4) {
                    label = Railroad.stringTable.getString(2403);
                } else if (dialogId == 0) {
                    label = Railroad.stringTable.getString(2404);
                } else if (dialogPage == 0) {
                    label = Railroad.stringTable.getString(2404) + "  >";
                } else if (dialogPage == dialogId) {
                    // Page numbers are shown from 1: page 16 is labelled #17.
                    label = "<  " + Railroad.stringTable.getString(2405) + " #" + (dialogPage + 1);
                } else {
                    label = "<  " + Railroad.stringTable.getString(2406) + " #" + (dialogPage + 1) + "  >";
                }

                graphics.setColor(0xffc6ae39);
                graphics.drawLine(0, lineY, w, lineY);
                fontNormal.drawText(graphics, centerX, labelY, label, 0x00010000);
                dialogPanel.paintSelf(graphics);
            }

            // Counts painted frames; startDialog, showDialogText, showConfirm and the '*' key
            // reset it to 2.
            dialogPhase++;
        }
    }

    /**
     * Keeps the id as well as the text, so saveGame can write the id.
     */
    private void setNextDialog(int textId) {
        nextDialogId = textId;
        nextDialogText = Railroad.stringTable.getString(nextDialogId);
    }

    /**
     * Paints the tutorial hint across the top; the panel is created once and detached like the
     * dialog panel.
     */
    private void drawHint(Graphics graphics) {
        int h = 9 * fontNormal.lineHeight >> 1;
        if (hintPanel == null) {
            hintPanel = new Widget(this, 99, 5, fontNormal.lineHeight, width - 10, h - fontNormal.lineHeight, 0xA0000204, 0xffffff, 0xff00ff, nextDialogText);
            hintPanel.setFont(fontNormal);
            removeChild(hintPanel);
        }
        hintPanel.setText(nextDialogText);
        hintPanel.paintSelf(graphics);
    }

    /**
     * Starts the route preview from Railroad.cursorIndex to Railroad.targetObject: pauses the
     * clock, marks the route and keeps its cost, and restarts the timer if a popup had stopped it.
     */
    final void openBuildMenu() {
        clockPaused = true;
        mode = 2;
        costValue = markRoute(Railroad.cursorIndex, Railroad.targetObject, 2);
        if (needsInit) {
            GameCanvas.addTimer(this, 80);
            needsInit = false;
            repaintSelf();
        }
    }

    /**
     * Allocates the tile, distance and claim grids for mapWidth × mapHeight and sets the pixel
     * size; the map size must be set first.
     */
    private boolean allocateTiles() {
        tiles = new int[mapWidth][mapHeight];
        distMap = new int[mapWidth][mapHeight];
        trackClaims = new int[mapWidth][mapHeight];

        if ((null != tiles) && (null != distMap) && (null != trackClaims)) {
            worldWidth = 32 * mapWidth;
            worldHeight = 32 * mapHeight;
            viewX = 0;
            viewY = 0;
            return true;
        }
        return false;
    }

    /**
     * Sets Railroad.menuIndex to the fraction done in 256ths (step 3 of 12 is 64) and has the
     * canvas service the repaint at once, so progress shows while saving blocks.
     */
    private void showProgress(int step, int totalSteps) {
        Railroad.menuIndex = 256 * step / totalSteps;
        repaintSelf();
        Railroad.canvas.serviceRepaints();
    }

    /**
     * Writes the whole level into memory, then stores it with saveRecords under filename. Field
     * order must match the constructor's read of header, tiles and entries and then loadGame; any
     * exception gives false.
     */
    final boolean saveGame(String filename) {
        ByteArrayOutputStream memStream = new ByteArrayOutputStream(8192);
        DataOutputStream fileStream = new DataOutputStream(memStream);

        try {
            int rivalTrackTiles = 0;
            if (null != fileStream) {
                // Header: an int the reader skips, then width and height.
                fileStream.writeInt(17);
                fileStream.writeInt(mapWidth);
                fileStream.writeInt(mapHeight);
                // Same size rule as the reader: five bits per tile in whole bytes.
                int size = 5 * mapWidth * mapHeight + 7 >> 3;
                byte buffer[] = new byte[size];

                if (null != buffer) {
                    int bitOffset = 0;
                    int byteOffset = 0;
                    fillBytes(buffer, 0, size, (byte) 0);

                    // pack tiles as 5-bit values
                    for (int x = 0; x < mapWidth; x++) {
                        for (int y = 0; y < mapHeight; y++) {
                            int tile = tiles[x][y];
                            int bits = getTileType(tile);
                            // Only whether an overlay or track exists is stored, since
                            // updateTileRegion rebuilds their values on load; track tiles with a
                            // non-zero level are counted for the list written later.
                            if (0 != getTileRiver(tile)) bits |= 0x08;
                            if (0 != getTileTrack(tile)) {
                                bits |= 0x10;
                                if (getTileLevel(tile) > 0) rivalTrackTiles++;
                            }

                            // Bits go in at bitOffset; those that do not fit go to the next byte
                            // as bits >> (5 - bitOffset), the reverse of the reader.
                            buffer[byteOffset] |= 0xff & bits << bitOffset;
                            bitOffset += 5;
                            if (bitOffset >= 8) {
                                bitOffset -= 8;
                                byteOffset++;
                                if (bitOffset > 0) {
                                    buffer[byteOffset] |= bits >> 5 - bitOffset;
                                }
                            }
                        }
                    }

                    // Step count for the progress bar: 25 computer-built tiles, 3 trains, 12
                    // objects and 20 units give 2 + 3 + 4 + 12 + 20 = 41.
                    int totalProgress = rivalTrackTiles / 10 + Railroad.trainCount + 4 + objectCount + unitCount;

                    fileStream.write(buffer, 0, size);
                    showProgress(1, totalProgress);

                    fileStream.writeInt(trackLength);
                    fileStream.writeInt(trackLengthSaved);
                    for (int i = 0; i < trackLength; i++) {
                        fileStream.writeInt(trackData[i]);
                    }
                    showProgress(2, totalProgress);

                    // Level bits are not in the 5-bit packing, so tiles built by the computer
                    // player are listed as x and y bytes; loadGame marks them with level 1.
                    fileStream.writeInt(rivalTrackTiles);
                    for (int x = 0; x < mapWidth; x++) {
                        for (int y = 0; y < mapHeight; y++) {
                            int tile = tiles[x][y];
                            if (0 != getTileTrack(tile) && getTileLevel(tile) > 0) {
                                fileStream.writeByte(x);
                                fileStream.writeByte(y);
                            }
                        }
                    }
                    int progress = 2 + rivalTrackTiles / 10;
                    showProgress(progress, totalProgress);

                    // The dialog ids follow only in the tutorial (stage 0 or more); loadGame reads
                    // them under the same test.
                    fileStream.writeInt(stage);
                    if (stage >= 0) {
                        fileStream.writeInt(nextDialogId);
                        fileStream.writeInt(dialogId);
                    }
                    fileStream.writeInt(levelIndex);
                    fileStream.writeInt(money);
                    fileStream.writeInt(tick);
                    fileStream.writeInt(elapsedMs);
                    fileStream.writeBoolean(hasSteelMill);
                    fileStream.writeInt(revenue);
                    fileStream.writeInt(expenses);
                    fileStream.writeInt(industryIncome);
                    fileStream.writeInt(exportB);
                    fileStream.writeInt(trackValue);
                    progress++;
                    showProgress(progress, totalProgress);

                    for (int i = 0; i < 4; i++) {
                        fileStream.writeInt(contractStart[i]);
                        fileStream.writeInt(contractBonus[i]);
                    }

                    fileStream.writeInt(townCount);
                    fileStream.writeInt(industryCount);
                    fileStream.writeInt(objectCount);

                    for (int i = 0; i < objectCount; i++) {
                        progress++;
                        showProgress(progress, totalProgress);

                        fileStream.writeShort(objX[i]);
                        fileStream.writeShort(objY[i]);
                        fileStream.writeByte(objKind[i]);
                        fileStream.writeByte(objFlags[i]);
                        fileStream.writeByte(objSize[i]);
                        fileStream.writeShort(objDeliveries[i]);
                        // Fixed widths: 3 traffic counters, 15 stock, demand and price slots and 9
                        // cargo types, as allocateObjects sizes them.
                        fileStream.write(objTraffic[i], 0, 3);
                        fileStream.write(objStock[i], 0, 15);
                        fileStream.write(objDemand[i], 0, 15);
                        fileStream.write(objPrice[i], 0, 15);
                        fileStream.write(objCargo[i], 0, 9);
                        fileStream.writeUTF(objNames[i]);
                    }

                    fileStream.writeInt(unitCount);

                    for (int i = 0; i < unitCount; i++) {
                        progress++;
                        showProgress(progress, totalProgress);

                        fileStream.writeByte(unitType[i]);
                        fileStream.writeByte(unitObj[i]);
                        fileStream.writeByte(unitSlot[i]);
                        fileStream.writeByte(unitInStock[i]);
                        fileStream.writeByte(unitState[i]);
                        fileStream.write(unitCargo[i], 0, 4);
                        fileStream.writeShort(unitPrice[i]);
                        fileStream.writeShort(unitCost[i]);
                    }

                    fileStream.writeInt(rivalCash);
                    fileStream.writeInt(pendingCount);

                    for (int i = 0; i < pendingCount; i++) {
                        fileStream.writeInt(pendingObj[i]);
                        fileStream.writeInt(pendingTime[i]);
                    }

                    progress++;
                    showProgress(progress, totalProgress);

                    fileStream.writeInt(Railroad.trainCount);
                    // The count comes first, then each train in list order; Train.loadAll reads
                    // them back.
                    for (Train train = Train.first; null != train; train = train.next) {
                        progress++;
                        showProgress(progress, totalProgress);

                        train.save(fileStream);
                    }

                    fileStream.writeBoolean(yearEnded);
                    fileStream.writeBoolean(gameOver);
                    fileStream.writeBoolean(deadlinePassed);
                }
            }

            fileStream.close();
        }
        catch (IOException iOException) {
            return false;
        }
        catch (Exception exception) {
            return false;
        }

        // An exception while building the buffer returns before this, so the stored save stays as
        // it was.
        return saveRecords(memStream.toByteArray(), filename);
    }

    /**
     * Reads the part of a save after the entries, in saveGame's order. It checks counts against
     * the map and the array capacities and returns false on a mismatch, which the constructor
     * turns into the error screen.
     */
    private boolean loadGame(DataInputStream fileStream)
    throws IOException {
        // tiles built by the computer player
        int count;
        // More listed tiles than the map has means the data cannot belong to this map.
        if ((count = fileStream.readInt()) > mapWidth * mapHeight) return false;

        for (int i = 0; i < count; i++) {
            byte x = fileStream.readByte();
            byte y = fileStream.readByte();

            if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
                return false;
            }
            // Sets level 1; saving only tests whether the level is non-zero.
            tiles[x][y] |= 0x100000;
        }

        stage = fileStream.readInt();
        if (stage >= 0) {
            setNextDialog(fileStream.readInt());
            dialogId = fileStream.readInt();
            dialogPage = dialogId;
        }
        levelIndex = fileStream.readInt();
        money = fileStream.readInt();
        tick = fileStream.readInt();
        elapsedMs = fileStream.readInt();
        hasSteelMill = fileStream.readBoolean();
        revenue = fileStream.readInt();
        expenses = fileStream.readInt();
        industryIncome = fileStream.readInt();
        exportB = fileStream.readInt();
        trackValue = fileStream.readInt();

        for (int i = 0; i < 4; i++) {
            contractStart[i] = fileStream.readInt();
            contractBonus[i] = fileStream.readInt();
        }

        townCount = fileStream.readInt();
        industryCount = fileStream.readInt();
        objectCount = fileStream.readInt();

        // Object arrays are allocated here from the stored counts, so towns and industries must
        // add up to objectCount.
        if (objectCount <= mapWidth * mapHeight && townCount + industryCount == objectCount) {
            if (false == allocateObjects()) {
                return false;
            }

            for (int i = 0; i < objectCount; i++) {
                objX[i] = fileStream.readShort();
                objY[i] = fileStream.readShort();
                objKind[i] = fileStream.readByte();
                objFlags[i] = fileStream.readByte();
                objSize[i] = fileStream.readByte();
                objDeliveries[i] = fileStream.readShort();
                fileStream.read(objTraffic[i], 0, 3);
                fileStream.read(objStock[i], 0, 15);
                fileStream.read(objDemand[i], 0, 15);
                fileStream.read(objPrice[i], 0, 15);
                fileStream.read(objCargo[i], 0, 9);
                objNames[i] = fileStream.readUTF();
            }

            unitCount = fileStream.readInt();

            // The unit count may not exceed the capacity allocateObjects gave the unit arrays.
            if (unitCount > 4 * townCount + industryCount) return false;

            for (int i = 0; i < unitCount; i++) {
                unitType[i] = fileStream.readByte();
                unitObj[i] = fileStream.readByte();
                unitSlot[i] = fileStream.readByte();
                unitInStock[i] = fileStream.readByte();
                unitState[i] = fileStream.readByte();
                fileStream.read(unitCargo[i], 0, 4);
                unitPrice[i] = fileStream.readShort();
                unitCost[i] = fileStream.readShort();
            }

            rivalCash = fileStream.readInt();
            pendingCount = fileStream.readInt();

            for (int i = 0; i < pendingCount; i++) {
                pendingObj[i] = fileStream.readInt();
                pendingTime[i] = fileStream.readInt();
            }

            Train.loadAll(fileStream);

            yearEnded = fileStream.readBoolean();
            gameOver = fileStream.readBoolean();
            deadlinePassed = fileStream.readBoolean();
            return true;
        }
        return false;
    }

    /**
     * Recomputes ground sprites and overlay and track values in a rectangle clipped to the map. A
     * tile's edges depend only on whether its neighbours have an overlay or track at all, not on
     * their values.
     */
    private void updateTileRegion(int x, int y, int width, int height) {
        // Negative corners shrink the rectangle: x -1 with width 3 becomes x 0 with width 2.
        if (x < 0) {
            width += x;
            x = 0;
        }
        if (y < 0) {
            height += y;
            y = 0;
        }
        if ((x + width) > mapWidth) {
            width = mapWidth - x;
        }
        if ((y + height) > mapHeight) {
            height = mapHeight - y;
        }

        for (int col = 0; col < width; col++) {
            int[] column = tiles[x + col];

            for (int row = 0; row < height; row++) {
                // Ground sprite bits are cleared and refilled from terrain and neighbours.
                int base = column[y + row] & ~0x3f8;
                int tile = base | computeTileVariant(base & 0x07, x + col, y + row);

                // The overlay is written back first, because the track computation below reads
                // this tile's overlay to decide on a bridge.
                if (0 != (tile & 0x7c00)) {
                    tile = (tile & ~0x7c00) | computeTileEdges(x + col, y + row, false);
                }
                column[y + row] = tile;

                if (0 != (tile & 0xf8000)) {
                    tile = (tile & ~0xf8000) | computeTileEdges(x + col, y + row, true);
                }
                column[y + row] = tile;
            }
        }
    }

    /**
     * Maps a tile position to a pseudo-random number; updateTileRegion seeds it with y << 23 | x
     * << 15, so each tile always gets the same variant. 127773 and 2836 are the quotient and
     * remainder of 2^31 - 1 divided by 16807.
     */
    private static int lcgStep(int seed) {
        // Park-Miller step, computed with Schrage's method
        int generator = seed ^ 0x75bd924;
        int hi = generator / 127773;
        int result = 16807 * (generator - hi * 127773) - 2836 * hi;
        if (result < 0) {
            result += Integer.MAX_VALUE;
        }
        return result;
    }

    /**
     * Ground sprite for a terrain type, already shifted into bits 3-9; types 7 and up get 0. Mode
     * 0 and 2 types pick 2 or 4 variants from lcgStep; mode 1 types add a 4-bit mask of sides
     * whose neighbour has another type, side d giving bit 1 << d.
     */
    private int computeTileVariant(int type, int x, int y) {
        if (type >= 7) return 0;

        if (0 == tileMode[type]) {
            // + binds tighter than <<, so this is (tileBase + variant) << 3: type 0 with variant 1
            // gives 39 << 3 = 312.
            return tileBase[type] + (lcgStep(y << 23 | x << 15) & 1) << 3;
        }
        if (2 == tileMode[type]) {
            return tileBase[type] + (lcgStep(y << 23 | x << 15) & 3) << 3;
        }

        // one bit per side whose neighbour has another terrain type
        int edges = 0;
        int bit = 1;
        for (int dir = 0; dir < 4; dir++) {
            int nx = x + dirX[dir];
            int ny = y + dirY[dir];
            int neighbour;
            // Sides off the map count as the same type and add no bit.
            if (nx >= 0 && nx < mapWidth && ny >= 0 && ny < mapHeight) {
                neighbour = getTileTypeAt(nx, ny);
            } else {
                neighbour = type;
            }
            if (neighbour != type) {
                edges |= bit;
            }
            bit <<= 1;
        }

        // For type 5 with exactly one differing side, an overlay on that neighbour replaces the
        // mask with 16 + direction, one of four further sprites: a single differing side to the
        // south next to an overlay gives 18.
        if (5 == type) {
            for (int dir = 0; dir < 4; dir++) {
                if (1 << dir == edges) {
                    int nx = x + dirX[dir];
                    int ny = y + dirY[dir];
                    if (nx >= 0 && nx < mapWidth && ny >= 0 && ny < mapHeight && 0 != getTileRiverAt(nx, ny)) {
                        edges = dir + 16;
                    }
                    break;
                }
            }
        }
        // Example: type 1 (base 0) with other types to the north and east gives mask 3, returned
        // as 3 << 3 = 24.
        return tileBase[type] + edges << 3;
    }

    /**
     * Works out an overlay value (route false) or track value (route true) as 1 + a 4-bit mask of
     * connected sides. A side connects when the neighbour's field is non-zero, when it is off the
     * map, or, for overlays only, when the neighbour's terrain is type 5.
     */
    private int computeTileEdges(int x, int y, boolean route) {
        int edges = 0;
        int bit = 1;
        int mask;
        int shift;

        if (route) {
            mask = 0xf8000;
            shift = 15;

            // Track can cross an overlay only straight: overlay 11 (mask 10, left and right) gives
            // track 6 (mask 5, up and down), overlay 6 gives 11, and any other overlay clears the
            // track field.
            int cargo = getTileRiverAt(x, y);
            if (0 != cargo) {
                if (11 == cargo) {
                    return 6 << 15;
                }
                if (6 == cargo) {
                    return 11 << 15;
                }
                return 0;
            }
        } else {
            mask = 0x7c00;
            shift = 10;
        }

        for (int dir = 0; dir < 4; dir++) {
            int nx = x + dirX[dir];
            int ny = y + dirY[dir];
            int value;

            if (nx >= 0 && nx < mapWidth && ny >= 0 && ny < mapHeight) {
                int tile = tiles[nx][ny];
                if ((value = (tile & mask) >> shift) == 0 && false == route && 5 == getTileType(tile)) {
                    value = 1;
                }
            } else {
                value = 1;
            }

            if (value != 0) {
                edges |= bit;
            }
            bit <<= 1;
        }

        // Example: sides up and left connected give mask 1 | 8 = 9, stored as 10.
        return edges + 1 << shift;
    }

    /**
     * Allocates every per-object and per-unit array from objectCount, townCount and industryCount
     * and clears them, with cargo lists set to -1 meaning empty; the counts must be set first.
     */
    private boolean allocateObjects() {
        objX = new short[objectCount];
        objY = new short[objectCount];
        objNames = new String[objectCount];
        objKind = new byte[objectCount];
        objFlags = new byte[objectCount];
        objSize = new byte[objectCount];
        objDeliveries = new short[objectCount];
        objTraffic = new byte[objectCount][3];
        objStock = new byte[objectCount][15];
        objDemand = new byte[objectCount][15];
        objPrice = new byte[objectCount][15];
        objCargo = new byte[objectCount][9];

        // Unit capacity is 4 per town plus 1 per industry; loadGame rejects more.
        int maxUnits = 4 * townCount + industryCount;
        unitType = new byte[maxUnits];
        unitObj = new byte[maxUnits];
        unitSlot = new byte[maxUnits];
        unitInStock = new byte[maxUnits];
        unitCargo = new byte[maxUnits][4];
        unitPrice = new short[maxUnits];
        unitCost = new short[maxUnits];
        unitState = new byte[maxUnits];

        if ((null != objX)
        && (null != objY)
        && (null != objKind)
        && (null != objFlags)
        && (null != objSize)
        && (null != objDeliveries)
        && (null != objStock)
        && (null != objDemand)
        && (null != objPrice)
        && (null != objCargo) && (null != objNames)
        && (null != unitType) && (null != unitObj) && (null != unitSlot) && (null != unitInStock)
        && (null != unitCargo) && (null != unitPrice) && (null != unitCost) && (null != unitState)) {
            fillBytes(objKind, 0, objectCount, (byte) 0);
            fillBytes(objFlags, 0, objectCount, (byte) 0);

            for (int i = 0; i < objectCount; i++) {
                fillBytes(objTraffic[i], 0, 3, (byte) 0);
                fillBytes(objStock[i], 0, 15, (byte) 0);
                fillBytes(objDemand[i], 0, 15, (byte) 0);
                fillBytes(objPrice[i], 0, 15, (byte) 0);
                fillBytes(objCargo[i], 0, 9, (byte) -1);
            }

            return true;
        }
        unitCount = 0;
        objectCount = 0;
        townCount = 0;
        industryCount = 0;
        return false;
    }

    /**
     * Builds the objects of a fresh level from its entries: type 21 entries become towns and types
     * 0-7 industries. Towns take the first indices in entry order and are named from levelParams
     * column 16 on; industries follow, named by type string plus a running number.
     */
    private void loadObjectsFromTrack() {
        townCount = 0;
        industryCount = 0;

        for (int i = 0; i < trackLength; i++) {
            int type = trackData[i] & 0xff;
            if (21 == type) {
                townCount++;
            } else if ((type >= 0) && (type <= 7)) {
                industryCount++;
            }
        }

        objectCount = townCount + industryCount;

        int townIndex = 0;
        int industryIndex = townCount;
        unitCount = 0;

        if (false == allocateObjects()) return;

        // Industry numbers start at Railroad.randomInt(11, 31) and count up across the level.
        int number = Railroad.randomInt(11, 31);

        for (int i = 0; i < trackLength; i++) {
            int entry = trackData[i];
            int type = entry & 0xff;
            int px = (entry & 0xfff00) >>> 8;
            int py = (entry & 0xfff00000) >>> 20;
            // Snaps to the nearest multiple of 32: px 100 gives (100 + 15) / 32 = 3, so objX 96.
            int col = (px + 16 - 1) / 32;
            int row = (py + 16 - 1) / 32;

            if ((type >= 0) && (type <= 7) || (type == 21)) {
                int obj;
                if (21 == type) {
                    obj = townIndex++;
                    objNames[obj] = Railroad.stringTable.getString(levelParams[levelIndex][16 + obj]);
                } else {
                    obj = industryIndex++;
                    if (4 == type) {
                        hasSteelMill = true;
                    }
                    objNames[obj] = Railroad.stringTable.getString(390 + type) + " " + number++;
                }
                objX[obj] = (short) (col * 32);
                objY[obj] = (short) (row * 32);
            }
        }
    }

    /**
     * Slot a building type produces: type 10 gives buildingOutputs[2] = 14; type 14 uses the
     * level's setting.
     */
    final int getBuildingOutput(int type) {
        int cargo = buildingOutputs[type - 8];

        if (14 == type) {
            cargo = levelParams[levelIndex][6];
        }
        return cargo;
    }

    /**
     * Slot a building type consumes, from the table or, for type 14, the level; slot 4 becomes 5
     * when hasSteelMill is set.
     */
    final int getBuildingInput(int type) {
        int cargo = buildingInputs[type - 8];

        if (14 == type) {
            cargo = levelParams[levelIndex][7];
        }
        if ((4 == cargo) && (hasSteelMill)) {
            cargo = 5;
        }
        return cargo;
    }

    /**
     * Slots 0 and 1 report raw demand; others report what is still wanted after stock, never below
     * 0: demand 6 with stock 4 gives 2.
     */
    final int getDemandAt(int obj, int slot) {
        byte demand = objDemand[obj][slot];

        if (slot != 0 && slot != 1) {
            byte stock = objStock[obj][slot];
            if (demand > stock) {
                return demand - stock;
            }
            return 0;
        }
        return demand;
    }

    /**
     * Local price raised by object flags, with truncating shifts: slot 0 under both 0x40 and 0x80
     * turns 20 into 25 and then 37. Slots other than 0, 1, 2, 3, 10 and 13 rise by 10% under 0x10.
     */
    final int getPriceAt(int obj, int slot) {
        int price = objPrice[obj][slot];

        if (0 == slot) {
            if (getFlagBit(obj, 0x40)) {
                price = price * 5 >> 2;
            }
            if (getFlagBit(obj, 0x80)) {
                price = price * 6 >> 2;
            }
        } else if (1 == slot) {
            if (getFlagBit(obj, 0x20)) {
                price = price * 5 >> 2;
            }
        } else if (13 == slot) {
            if (getFlagBit(obj, 0x04)) {
                price = price * 5 >> 2;
            }
        } else if (10 == slot) {
            if (getFlagBit(obj, 0x08)) {
                price = price * 5 >> 2;
            }
        } else if ((3 != slot) && (2 != slot) && getFlagBit(obj, 0x10)) {
            price = price * 11 / 10;
        }

        return price;
    }

    /**
     * This year's expenses plus wear on player engines so far this year. Each train's share is a
     * straight line over 120 units of age, and the gap between the figures at age - month and at
     * age adds about price / 120 per month. Example: price 40, age 30, month 6 gives 95 × 40 / 120
     * - 89 × 40 / 120 = 31 - 29 = 2.
     */
    final int computeExpenses() {
        int total = expenses;
        int month = tick % 12;
        if (yearEnded) {
            month = 12;
        }

        for (Train train = Train.first; null != train; train = train.next) {
            // Trains whose line was already complete before this year (age - month of 119 or more)
            // add nothing; one younger than month takes its whole price as the new figure.
            if (0 == train.owner && train.age - month < 119) {
                short age = train.age;
                int oldShare;
                if (age < 119) {
                    oldShare = (119 - age) * engineTable[train.engineType][1] / 120;
                } else {
                    oldShare = 0;
                }
                int remaining;
                int newShare;
                if ((remaining = age - month) > 0) {
                    newShare = (119 - remaining) * engineTable[train.engineType][1] / 120;
                } else {
                    newShare = engineTable[train.engineType][1];
                }
                total += newShare - oldShare;
            }
        }

        return total;
    }

    /**
     * Deliveries per month scaled by size: 1200 × deliveries / (divisor × month × size), divisor
     * 16 from size 2 and 20 below. Example: 30 deliveries in month 6 at size 3 gives 36000 / 288 =
     * 125; month 0 returns 0.
     */
    final int getStationRating(int idx) {
        int month;
        if ((month = tick % 12) > 0) {
            int divisor = 20;
            if (objSize[idx] >= 2) divisor = 16;
            return 1200 * objDeliveries[idx] / (divisor * month * objSize[idx]);
        }
        return 0;
    }

    /**
     * Counts building entries (types 8-13) among the object's nearby types.
     */
    final int countCargoTypes(int idx) {
        int value = 0;

        for (int i = 0; i < 9; i++) {
            byte cargo = objCargo[idx][i];
            if (cargo >= 8 && cargo <= 13) value++;
        }
        return value;
    }

    // recomputes demand, prices and units; -1 resets all stock, otherwise the unit of
    // trackData[changedEntry] is inserted fresh and existing units are kept
    private void rebuildObjects(int changedEntry) {
        for (int obj = 0; obj < objectCount; obj++) {
            if (-1 == changedEntry) {
                fillBytes(objStock[obj], 0, 15, (byte) 0);
            }
            fillBytes(objDemand[obj], 0, 15, (byte) 0);
            fillBytes(objPrice[obj], 0, 15, (byte) 0);
            fillBytes(objCargo[obj], 0, 9, (byte) 0);
        }

        unitCount = 0;
        int unit = 0;
        int insertedUnit = -1;
        int insertedObj = 0;

        for (int obj = 0; obj < objectCount; obj++) {
            short objTileX = objX[obj];
            short objTileY = objY[obj];
            int slot = 0;
            int size = 0;
            int rangeX;
            int rangeY;
            if (obj < townCount) {
                rangeX = 48;
                rangeY = 48;
            } else {
                rangeX = 16;
                rangeY = 16;
            }
            for (int ti = 0; ti < trackLength && slot < 9; ti++) {
                int entry = trackData[ti];
                int type = entry & 0xff;
                int px = (entry & 0xfff00) >>> 8;
                int py = (entry & 0xfff00000) >>> 20;
                int dx = Math.abs(objTileX - px);
                int dy = Math.abs(objTileY - py);

                if (dx <= rangeX && dy <= rangeY) {
                    if (type >= 0 && type <= 7) {
                        if (-1 != secondarySlots[type]) {
                            objDemand[obj][secondarySlots[type]] += 3;
                        }
                        unitSlot[unit] = (byte) slot;
                        if (-1 == changedEntry) {
                            unitType[unit] = (byte) type;
                            unitObj[unit] = (byte) obj;
                            unitInStock[unit] = 0;
                            unitPrice[unit] = 40;
                            unitCost[unit] = 0;
                            unitState[unit] = 2;
                            for (int c = 0; c < 4; c++) {
                                unitCargo[unit][c] = 1;
                            }
                        } else if (ti == changedEntry) {
                            insertedUnit = unit;
                            insertedObj = obj;
                        }
                        unit++;
                        objCargo[obj][slot++] = (byte) type;
                    } else if (type >= 8 && type <= 13 || type == 14) {
                        int demandSlot = getBuildingInput(type);
                        if (-1 != demandSlot) {
                            objDemand[obj][demandSlot] += 3;
                        }
                        if (9 == type) {
                            objDemand[obj][11] += 3;
                        }
                        unitSlot[unit] = (byte) slot;
                        if (-1 == changedEntry) {
                            unitType[unit] = (byte) type;
                            unitObj[unit] = (byte) obj;
                            unitInStock[unit] = 0;
                            unitPrice[unit] = 40;
                            unitCost[unit] = 0;
                            unitState[unit] = 2;
                            for (int c = 0; c < 4; c++) {
                                unitCargo[unit][c] = 1;
                            }
                        } else if (ti == changedEntry) {
                            insertedUnit = unit;
                            insertedObj = obj;
                        }
                        unit++;
                        objCargo[obj][slot++] = (byte) type;
                    } else if (type != 15 && type != 16 && type != 17 && type != 22 && type != 23 && type != 24 && type != 21) {
                        if (type == 18 || type == 19 || type == 20) {
                            objDemand[obj][0] += 2;
                            objDemand[obj][14] += 2;
                            objDemand[obj][8] += 2;
                            objDemand[obj][6]++;
                            objDemand[obj][13]++;
                            objCargo[obj][slot++] = (byte) type;
                            size += 2;
                        }
                    } else {
                        if (type == 21) {
                            objDemand[obj][1]++;
                        }
                        objDemand[obj][0]++;
                        objDemand[obj][6]++;
                        objDemand[obj][14]++;
                        objDemand[obj][8]++;
                        objCargo[obj][slot++] = (byte) type;
                        size++;
                    }
                }
            }

            // price falls with the distance to the nearest supplier
            int minPrice = 5 - 2 * Railroad.difficulty;
            for (int cargo = 0; cargo < 15; cargo++) {
                if (0 != cargo && 1 != cargo) {
                    objPrice[obj][cargo] = 40;
                    for (int ti = 0; ti < trackLength; ti++) {
                        int entry = trackData[ti];
                        int type = entry & 0xff;
                        int supplied = -1;

                        if (type >= 0 && type <= 7) {
                            supplied = cargoSlots[type];
                        } else if (type >= 8 && type <= 13 || type == 14) {
                            supplied = getBuildingOutput(type);
                        } else if (type == 21) {
                            supplied = 2;
                        }

                        if (cargo == supplied) {
                            int px = (entry & 0xfff00) >>> 8;
                            int py = (entry & 0xfff00000) >>> 20;
                            int dx = Math.abs(objTileX - px);
                            int dy = Math.abs(objTileY - py);
                            int price;
                            if ((price = 4 - Railroad.difficulty + dx / 32 + dy / 32) < minPrice) {
                                price = minPrice;
                            }
                            if (price < objPrice[obj][cargo]) {
                                objPrice[obj][cargo] = (byte) price;
                            }
                        }
                    }
                } else {
                    objPrice[obj][cargo] = 5;
                }
            }

            objSize[obj] = (byte) size;

            if (obj >= townCount) {
                objDemand[obj][1] = 1;
            }

            if (-1 == changedEntry) {
                if (obj < townCount) {
                    objStock[obj][0] = (byte) size;
                    objStock[obj][1] = 1;
                }
                objDeliveries[obj] = 0;
            }
        }

        unitCount = unit;

        if (-1 != insertedUnit) {
            for (int i = unitCount - 1; i > insertedUnit; i--) {
                unitType[i] = unitType[i - 1];
                unitObj[i] = unitObj[i - 1];
                unitInStock[i] = unitInStock[i - 1];
                unitPrice[i] = unitPrice[i - 1];
                unitCost[i] = unitCost[i - 1];
                unitState[i] = unitState[i - 1];
                for (int j = 0; j < 4; j++) {
                    unitCargo[i][j] = unitCargo[i - 1][j];
                }
            }

            int type = trackData[changedEntry] & 0xff;
            unitType[insertedUnit] = (byte) type;
            unitObj[insertedUnit] = (byte) insertedObj;
            unitInStock[insertedUnit] = 0;
            unitPrice[insertedUnit] = 40;
            unitCost[insertedUnit] = 0;
            unitState[insertedUnit] = 2;
            for (int c = 0; c < 4; c++) {
                unitCargo[insertedUnit][c] = 1;
            }
        }
    }

    final void addUnitCargo(int obj, int slot) {
        if (objStock[obj][slot] > 0) {
            objStock[obj][slot]--;
        }

        if (objDeliveries[obj] < 32767) {
            objDeliveries[obj]++;
        }

        // credit the first producing unit at this object
        for (int i = 0; i < unitCount; i++) {
            if (unitObj[i] == obj) {
                byte type = unitType[i];
                int produced = -1;
                if ((type >= 0) && (type <= 7)) {
                    produced = cargoSlots[type];
                } else if ((type >= 8) && (type <= 13)) {
                    produced = getBuildingOutput(type);
                }

                if ((produced == slot) && (unitInStock[i] > 0)) {
                    unitInStock[i]--;
                    unitCargo[i][0]++;
                    return;
                }
            }
        }
    }

    final void restockAt(int obj, int slot) {
        if (slot != 0 && slot != 1 && objStock[obj][slot] < 9) {
            objStock[obj][slot]++;
        }

        if (objDeliveries[obj] < 32767) {
            objDeliveries[obj]++;
        }
    }

    final void recordTraffic(int obj, int cargo) {
        if (obj >= townCount) {
            return;
        }
        int trafficIndex = -1;
        if (13 == cargo || 6 == cargo) {
            trafficIndex = 2;
        } else if (8 == cargo) {
            trafficIndex = 1;
        } else if (14 == cargo) {
            trafficIndex = 0;
        }
        if (trafficIndex >= 0) {
            objTraffic[obj][trafficIndex]++;
        }
    }

    // keeps trackData sorted by y, then x
    private int insertTrackSorted(int newTile) {
        int row = (newTile & 0xfff00000) >>> 20;
        int col = (newTile & 0xfff00) >>> 8;
        int i;
        for (i = 0; i < trackLength; i++) {
            int oldTile = trackData[i];
            int oldRow = (oldTile & 0xfff00000) >>> 20;
            if (oldRow > row) break;
            if (oldRow == row && (oldTile & 0xfff00) >>> 8 > col) break;
        }
        if (i < trackLength) {
            for (int j = trackLength; j > i; j--) {
                trackData[j] = trackData[j - 1];
            }
        }
        trackData[i] = newTile;
        trackLength++;
        return i;
    }

    private void trySpawnObject(int town) {
        int houses = 0;
        for (int i = 0; i < 9; i++) {
            byte cargo = objCargo[town][i];
            if (-1 == cargo) break;
            if (cargo == 15 || cargo == 16 || cargo == 17 || cargo == 22 || cargo == 23 || cargo == 24
                    || cargo == 18 || cargo == 19 || cargo == 20) {
                houses++;
            }
        }

        if (houses < 4 && trackLengthSaved + 80 == trackLength) return;

        int attempt = 0;
        do {
            int direction = Railroad.randomInt(0, 3);
            int px = objX[town] + 32 * dirX[direction];
            int py = objY[town] + 32 * dirY[direction];

            int ti;
            for (ti = 0; ti < trackLength; ti++) {
                int entry = trackData[ti];
                int type = entry & 0xff;
                int ex = (entry & 0xfff00) >>> 8;
                int ey = (entry & 0xfff00000) >>> 20;
                int dx = Math.abs(px - ex);
                int dy = Math.abs(py - ey);
                if (type < 25 && dx < 32 && dy < 32) {
                    break;
                }
            }

            if (houses < 4) {
                // add a house on a free square
                if (ti == trackLength) {
                    int type = houseTypes[Railroad.randomInt(0, 5)];
                    rebuildObjects(insertTrackSorted(type | px << 8 | py << 20));
                    return;
                }
            } else {
                // upgrade a neighbouring house
                int type;
                if (ti < trackLength && ((type = trackData[ti] & 0xff) == 15 || type == 16 || type == 17
                        || type == 22 || type == 23 || type == 24)) {
                    trackData[ti] &= ~0xff;
                    trackData[ti] |= 18 + Railroad.randomInt(0, 2);
                    rebuildObjects(trackLength);
                    return;
                }
            }
        } while (attempt++ < 50);
    }

    private void placeRandomObject(int obj, int type) {
        int attempt = 0;
        do {
            int px = objX[obj] + 64 * Railroad.randomInt(0, 1) - 32;
            int py = objY[obj] + 64 * Railroad.randomInt(0, 1) - 32;

            int ti;
            for (ti = 0; ti < trackLength; ti++) {
                int entry = trackData[ti];
                int ex = (entry & 0xfff00) >>> 8;
                int ey = (entry & 0xfff00000) >>> 20;
                int dx = Math.abs(px - ex);
                int dy = Math.abs(py - ey);
                if (dx < 32 && dy < 32) {
                    break;
                }
            }

            if (ti == trackLength) {
                rebuildObjects(insertTrackSorted(type | px << 8 | py << 20));
                return;
            }
        } while (attempt++ < 50);
    }

    private void advanceTime() {
        tick++;

        // contract payments
        for (int i = 0; i < 4; i++) {
            if (-1 != contractStart[i]) {
                int age = tick - contractStart[i];
                if (120 == age) {
                    money -= 100 + contractBonus[i];
                    addExpenses(contractBonus[i]);
                    contractStart[i] = -1;
                } else if (0 == age % 12) {
                    money -= contractBonus[i];
                    addExpenses(contractBonus[i]);
                }
            }
        }

        int phase = tick % 3;

        if (0 == phase) {
            for (int u = 0; u < unitCount; u++) {
                byte obj = unitObj[u];
                if ((-1 == obj) || (objectCount <= obj)) {
                    break;
                }
                int weighted = 0;
                for (int i = 0; i < 4; i++) {
                    weighted += (4 - i) * unitCargo[u][i];
                }
                unitPrice[u] = (short) (4 * weighted);

                byte sold = unitCargo[u][0];

                if (unitPrice[u] < 40) {
                    unitPrice[u] = 40;
                }

                if (0 == unitState[u]) {
                    money += sold;
                    addIndustryIncome(sold);
                } else if (1 == unitState[u]) {
                    rivalCash += sold;
                }

                for (int i = 3; i > 0; i--) {
                    unitCargo[u][i] = unitCargo[u][i - 1];
                }

                unitCargo[u][0] = 0;
            }
        }

        // production
        for (int u = 0; u < unitCount; u++) {
            byte obj = unitObj[u];
            if ((-1 == obj) || (objectCount <= obj)) break;

            byte type = unitType[u];
            int produced = -1;
            int consumed = 0;
            if ((type >= 0) && (type <= 7)) {
                produced = cargoSlots[type];
                consumed = secondarySlots[type];
            } else if ((type >= 8) && (type <= 13) || (type == 14)) {
                produced = getBuildingOutput(type);
                consumed = getBuildingInput(type);
            }

            if (-1 != produced && objStock[obj][produced] < 9) {
                int amount;
                if (14 != type && -1 != consumed) {
                    amount = 1;
                    if (objStock[obj][consumed] > 0) {
                        addUnitCargo(obj, consumed);
                        amount = 3;
                    }
                    if (9 == type) {
                        if (objStock[obj][11] > 0) {
                            addUnitCargo(obj, 11);
                        } else {
                            amount = 1;
                        }
                    }
                    if (13 == type) {
                        amount *= 2;
                    }
                } else {
                    amount = 2;
                    if (-1 != consumed) {
                        for (int i = 0; i < 2; i++) {
                            if (objStock[obj][consumed] > 0) {
                                addUnitCargo(obj, consumed);
                            }
                        }
                    }
                }
                int limit;
                if ((limit = 3 * amount) > 9) {
                    limit = 9;
                }
                while (amount > 0 && objStock[obj][produced] < limit) {
                    objStock[obj][produced]++;
                    amount--;
                    unitInStock[u]++;
                }
            }
        }

        // town consumption
        for (int town = 0; town < townCount; town++) {
            byte size = objSize[town];
            int share = size / 3;
            if (size - 3 * share > phase) {
                share++;
            }

            for (int j = 0; j < 3; j++) {
                int served = 0;
                int slot = sellSlots[j];
                if (objStock[town][slot] > 0) {
                    if (objStock[town][slot] < share) {
                        served = objStock[town][slot];
                    } else {
                        served = share;
                    }
                    for (int i = 0; i < served; i++) {
                        addUnitCargo(town, slot);
                    }
                }

                if (6 == slot && served < share && objStock[town][13] > 0) {
                    int extra;
                    if (objStock[town][13] < share - served) {
                        extra = objStock[town][13];
                    } else {
                        extra = share - served;
                    }
                    for (int i = 0; i < extra; i++) {
                        addUnitCargo(town, 13);
                    }
                    served += extra;
                }

                if (served < share) {
                    objTraffic[town][j] += share - served;
                }
            }

            if (objStock[town][0] < size) {
                objStock[town][0] += share;
                if (objStock[town][0] > size) {
                    objStock[town][0] = size;
                }
            }

            if (objStock[town][2] < size) {
                objStock[town][2] += share;
                if (objStock[town][2] > size) {
                    objStock[town][2] = size;
                }
            }

            if (objStock[town][1] <= 0) {
                objStock[town][1] = 1;
            }
        }

        if (0 == tick % 12) {
            yearEnded = true;
            showPopup(37);

            for (int town = 0; town < townCount; town++) {
                byte size = objSize[town];
                if (size < 9) {
                    int threshold;
                    if (size < 2) {
                        threshold = Railroad.randomInt(4 * size, 16 * size);
                    } else {
                        threshold = Railroad.randomInt(10 * size, 20 * size);
                    }

                    if (threshold <= objDeliveries[town]) {
                        trySpawnObject(town);
                        objDeliveries[town] = 0;
                    } else {
                        objDeliveries[town] >>= 1;
                    }
                }

                int industries = 0;
                boolean hasLargeBuilding = false;
                for (int j = 0; j < 9; j++) {
                    byte cargo = objCargo[town][j];
                    if (-1 == cargo) {
                        break;
                    }
                    if ((cargo >= 8) && (cargo <= 13) || (cargo == 14)) {
                        industries++;
                        if (9 == cargo) {
                            hasLargeBuilding = true;
                        }
                    }
                }

                if (hasLargeBuilding) {
                    objTraffic[town][0] += 2 * size;
                }
                objTraffic[town][0] += 2 * (objStock[town][5] + objStock[town][4]);
                objTraffic[town][0] += 2 * (objStock[town][12] + objStock[town][11]);
                objTraffic[town][1] += 2 * objStock[town][7];
                objTraffic[town][2] += 2 * (objStock[town][3] + objStock[town][10]);

                int busiest = -1;
                byte mostTraffic = 0;
                for (int j = 2; j >= 0; j--) {
                    if (objTraffic[town][j] > mostTraffic) {
                        busiest = j;
                        mostTraffic = objTraffic[town][j];
                    }
                }

                // maybe add an industry matching the busiest traffic kind
                int needs;
                if (industries < 4
                && (needs = (size >> 1) - (industries - 1)) > 0
                && Railroad.randomInt(0, 1) < needs) {
                    int newType = -1;
                    if (2 == busiest) {
                        if (objStock[town][10] > 0 && objStock[town][10] > objStock[town][3]
                                || 0 == objStock[town][3] && objPrice[town][10] < 16 && objPrice[town][10] < objPrice[town][3]) {
                            newType = 12;
                        } else if (objStock[town][3] > 0 || objPrice[town][3] < 16) {
                            newType = 11;
                        }
                    }
                    if ((1 == busiest || 2 == busiest && -1 == newType && objTraffic[town][1] > 4)
                            && (objStock[town][7] > 0 || objPrice[town][7] < 16)) {
                        newType = 8;
                    }
                    if (0 == busiest || -1 == newType && objTraffic[town][0] > 4) {
                        if (hasLargeBuilding) {
                            newType = 13;
                        } else {
                            int slot;
                            if (hasSteelMill) {
                                slot = 5;
                            } else {
                                slot = 4;
                            }
                            byte stock = objStock[town][slot];
                            int pairStock = objStock[town][12] + objStock[town][11] >> 1;
                            byte price = objPrice[town][slot];
                            int pairPrice = objPrice[town][12] + objPrice[town][11] >> 1;
                            if (pairStock <= stock && (stock != 0 || pairPrice >= price)) {
                                newType = 10;
                            } else {
                                newType = 9;
                            }
                        }
                    }
                    if (-1 != newType) {
                        placeRandomObject(town, newType);
                    }
                }
                objTraffic[town][0] = 0;
                objTraffic[town][1] = 0;
                objTraffic[town][2] = 0;
            }

            // announce engines that become available this year
            int year = Railroad.viewport.getYear();
            for (int i = 0; i < 20; i++) {
                if (getEngineYear(i) == year && getEngineRegion(i) == Railroad.viewport.getRegion()) {
                    String text = Railroad.stringTable.getString(2407) + "\n" + Railroad.stringTable.getString(engineTable[i][2]);
                    Railroad.viewport.addMessage(text, 3500);
                }
            }
        }
    }

    private void checkVictory() {
        if ((true == gameOver) || (true == deadlinePassed)) return;

        boolean unmet = false;
        int target = levelParams[levelIndex][11];
        if (-1 != target && false == targetConnected) {
            if (isReachable(target)) {
                targetConnected = true;
            } else {
                unmet = true;
            }
        }

        if (false == unmet) {
            int required = levelParams[levelIndex][12];
            if (-1 != required) {
                GameScreen.computeStats();
                if (Railroad.balanceSheet[7] < required) {
                    unmet = true;
                }
            }

            if (false == unmet) {
                int obj = levelParams[levelIndex][13];
                int size = levelParams[levelIndex][14];
                if ((-1 != obj)
                && (-1 != size)
                && (objSize[obj] < size)) {
                    unmet = true;
                }

                if (false == unmet) {
                    if (stage >= 0 && stage <= 39) {
                        return;
                    }
                    if (Railroad.campaignMode && levelIndex == Railroad.campaignLevel) {
                        Railroad.campaignLevel = levelIndex + 1;
                        if (Railroad.campaignLevel > Railroad.maxCampaignLevel) Railroad.maxCampaignLevel = Railroad.campaignLevel;
                        Railroad.savePrefs();
                    }
                    gameOver = true;
                    showPopup(16);
                    return;
                }
            }
        }

        int years = levelParams[levelIndex][15];
        if ((-1 != years)
        && ((tick / 12) >= years)) {
            deadlinePassed = true;
            clockPaused = true;
            mode = 7;
        }
    }

    final boolean isReachable(int objectIndex) {
        int home = levelParams[levelIndex][5];

        if (objectIndex == home) {
            return true;
        }

        if (0 == findPath(getTileColumn(home), getTileRow(home), getTileColumn(objectIndex), getTileRow(objectIndex), 1)) {
            return false;
        }
        return true;
    }

    final int findNearbyTargets(int originObject, int candidates[]) {
        boolean originConnected = isReachable(originObject);

        int nearest = worldWidth + worldHeight;
        for (int i = 0; i < townCount; i++) {
            int distance;
            if (originObject != i
            && (distance = Math.abs(objX[originObject] - objX[i]) + Math.abs(objY[originObject] - objY[i])) < nearest) {
                nearest = distance;
            }
        }

        // search radius: 7/4 of the nearest distance
        int radius;
        if ((radius = 7 * nearest >> 2) < 224) {
            radius = 224;
        }

        int candidatesFound = 0;
        for (int i = 0; i < townCount; i++) {
            int distance;
            if (originObject != i
            && (distance = Math.abs(objX[originObject] - objX[i]) + Math.abs(objY[originObject] - objY[i])) <= radius
            && 0 == findPath(getTileColumn(originObject), getTileRow(originObject), getTileColumn(i), getTileRow(i), 1)
            && (false != originConnected || false != isReachable(i))) {
                candidates[candidatesFound] = i;
                candidatesFound++;
            }
        }

        return candidatesFound;
    }

    final int findConnectedObjects(int originObject, int candidates[]) {
        int candidatesFound = 0;

        for (int i = 0; i < objectCount; i++) {
            if (originObject != i && isReachable(i)) {
                candidates[candidatesFound] = i;
                candidatesFound++;
            }
        }

        return candidatesFound;
    }

    private int getTileTypeCost(int tile) {
        if (0 != getTileTrack(tile)) {
            selectType = 8;
            selectIndex = 294;
        } else {
            int cargo = getTileRiver(tile);
            if (0 != cargo) {
                if ((6 != cargo) && (11 != cargo)) {
                    selectType = 7;
                    selectIndex = 294;
                } else {
                    selectType = 7;
                    selectIndex = 292;
                }
            } else {
                selectType = getTileType(tile);
                if (7 == selectType) {
                    selectIndex = 292;
                } else if (4 == selectType) {
                    selectIndex = 293;
                } else if (3 == selectType) {
                    selectIndex = 291;
                } else if (5 == selectType) {
                    selectIndex = 294;
                } else {
                    selectIndex = 290;
                }
            }
        }

        if (294 == selectIndex) {
            costValue = 0;
        } else {
            costValue = 5 * buildCostScale[selectType];
            if (costValue < 0) costValue = 0;
        }

        return costValue;
    }

    private void updateCursorTarget() {
        if (3 == mode) {
            getTileTypeCost(tiles[cursorCol][cursorRow]);
            return;
        }
        if (0 == mode) {
            int index = 0;
            for (Train train = Train.first; null != train; train = train.next) {
                if (0 == train.owner) {
                    for (int end = 0; end < 2; end++) {
                        if ((cursorCol == train.getPathX(end))
                        && (cursorRow == train.getPathY(end))) {
                            selectType = 3;
                            selectIndex = index;
                            return;
                        }
                    }
                    index++;
                }
            }
        }

        int px = cursorCol * 32 + 16;
        int py = cursorRow * 32 + 16;

        for (int i = 0; i < objectCount; i++) {
            int dx = Math.abs(objX[i] - px);
            int dy = Math.abs(objY[i] - py);

            if (i < townCount) {
                if (dx <= 64 && dy <= 64) {
                    selectType = 1;
                    selectIndex = i;
                    return;
                }
            } else if (dx <= 32 && dy <= 32) {
                selectType = 2;
                selectIndex = i;
                return;
            }
        }

        selectType = 0;
        selectIndex = 0;
    }

    public final void updateScroll(int elapsed, int timerId) {
        updateMission();

        if (pendingAction != -1) {
            costValue = markRoute(Railroad.cursorIndex, Railroad.targetObject, pendingAction);
            pendingAction = -1;
        }

        int scrollX;
        int scrollY;

        if (selectedTrain != null) {
            selectedTrain.refreshDrawPosition();

            scrollX = Train.drawX - (screenWidth >> 1);
            scrollY = Train.drawY - (screenHeight >> 1);

            cursorCol = selectedTrain.getPathX(0);
            cursorRow = selectedTrain.getPathY(0);
        } else {
            scrollX = cursorCol * 32 + 16 - (screenWidth >> 1);
            scrollY = cursorRow * 32 + 16 - (screenHeight >> 1);
        }

        if (scrollX < 0) scrollX = 0;
        if ((scrollX + screenWidth) > worldWidth)
            scrollX = worldWidth - screenWidth;
        if (scrollY < 0) scrollY = 0;
        if ((scrollY + (screenHeight - 19)) > worldHeight)
            scrollY = worldHeight - (screenHeight - 19);

        if (viewX != scrollX) {
            int dist;

            if (Math.abs(scrollX - viewX) > 8) {
                dist = (scrollX - viewX) / 4;
            } else {
                dist = (scrollX - viewX) < 0 ? -1 : 1;
            }
            viewX += dist;
        }

        if (viewY != scrollY) {
            int dist;

            if (Math.abs(scrollY - viewY) > 4) {
                dist = (scrollY - viewY) / 4;
            } else {
                dist = (scrollY - viewY) < 0 ? -1 : 1;
            }
            viewY += dist;
        }

        if (false == needsInit && false == clockPaused && mode != 8
                && ((tick != 0) || (elapsedMs != 0) || (Railroad.trainCount != 0))) {
            elapsedMs += 80;

            if (elapsedMs >= 10000) {
                elapsedMs -= 10000;

                if (0 != pendingCount) {
                    updateTrains();
                }

                Train.updateAll();

                advanceTime();
                if (false == needsInit) {
                    checkVictory();
                }
            }

            Train.moveAll();
            updateMessages(80);
        }

        updateCursorTarget();

        repaintSelf();
    }

    private void drawTile(Graphics graphics, int x, int y, int tileData) {
        int cargo = getTileRiver(tileData);
        int route = getTileTrack(tileData);

        graphics.setClip(this.x, this.y, width, height);
        graphics.clipRect(x, y, 32, 32);

        if ((graphics.getClipHeight() > 0)
        && (graphics.getClipWidth() > 0)) {
            if (0 != cargo) {
                int col = (cargo += tileBase[7] - 1) & 3;
                graphics.drawImage(overlayImage, x - 32 * col, y - 32 * (cargo >> 2), 0);
            }

            if (0 != route) {
                if (0 != cargo) {
                    int centerX = x + 16;
                    int centerY = y + 16;
                    if (6 == route) {
                        int bx = centerX - bridgeAnchors[0][0];
                        int by = centerY - bridgeAnchors[0][1];
                        graphics.clipRect(bx, by, bridgeRects[0][2], bridgeRects[0][3]);
                        graphics.drawImage(bridgeImage, bx - bridgeRects[0][0], by - bridgeRects[0][1], 0);
                    } else {
                        int bx = centerX - bridgeAnchors[1][0];
                        int by = centerY - bridgeAnchors[1][1];
                        graphics.clipRect(bx, by, bridgeRects[1][2], bridgeRects[1][3]);
                        graphics.drawImage(bridgeImage, bx - bridgeRects[1][0], by - bridgeRects[1][1], 0);
                    }
                    return;
                }
                int sprite = route + (tileBase[8] - 1);
                if (4 == getTileType(tileData)) {
                    sprite += 16;
                }
                graphics.drawImage(overlayImage, x - 32 * (sprite & 3), y - 32 * (sprite >> 2), 0);
            }
        }
    }

    private void drawCursor(Graphics graphics, int x, int y) {
        graphics.setClip(this.x, this.y, width, height);
        graphics.drawRect(x, y, 32, 32);
        graphics.drawRect(x + 1, y + 1, 30, 30);
    }

    private void drawCursorCross(Graphics graphics, int x, int y) {
        graphics.setClip(this.x, this.y, width, height);
        graphics.fillRect(x + 12, y + 15, 8, 2);
        graphics.fillRect(x + 15, y + 12, 2, 8);
    }

    private void drawShade(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(this.x, this.y, width, height);
        graphics.clipRect(x, y, w, h);

        int rgb[] = new int[width];
        for (int i = 0; i < width; i++) rgb[i] = 0x7f000000;
        if ((graphics.getClipHeight() > 0)
        && (graphics.getClipWidth() > 0)) {
            graphics.drawRGB(rgb, 0, 0, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight(), true);
        }
    }

    public final void paintSelf(Graphics graphics) {
        if (needsInit) return;

        cameraX = viewX;
        cameraY = viewY;

        int startCol = cameraX / 32;
        int startRow = cameraY / 32;
        int offsetX = cameraX - 32 * startCol;
        int offsetY = cameraY - 32 * startRow;
        int cols = (offsetX + screenWidth + 32 - 1) / 32;
        int rows = (offsetY + (screenHeight - 19) + 32 - 1) / 32;

        // ground
        for (int c = 0; c < cols; c++) {
            int px = (startCol + c) * 32 - cameraX;
            int py = startRow * 32 - cameraY;
            int[] column = tiles[startCol + c];

            for (int r = 0; r < rows; r++) {
                int sprite = getTileSprite(column[startRow + r]);

                graphics.setClip(this.x, this.y, width, height);
                graphics.clipRect(px, py, 32, 32);
                graphics.drawImage(groundImage, px - 32 * (sprite & 3), py - 32 * (sprite >> 2), 0);

                py += 32;
            }
        }

        // flat sprites
        for (int i = 0; i < trackLength; i++) {
            int entry = trackData[i];
            int type = entry & 0xff;
            if (type >= 43) {
                int ex = (entry & 0xfff00) >>> 8;
                int ey = (entry & 0xfff00000) >>> 20;
                int w = spriteRects[type][2];
                int h = spriteRects[type][3];
                int sx = ex - (spriteAnchors[type][0] + cameraX);
                int sy = ey - (spriteAnchors[type][1] + cameraY);

                graphics.setClip(this.x, this.y, width, height);
                graphics.clipRect(sx, sy, w, h);
                graphics.drawImage(tileImage, sx - spriteRects[type][0], sy - spriteRects[type][1], 0);
            }
        }

        // overlays, track and route marks
        graphics.setColor(0x00c2c14f);
        for (int c = 0; c < cols; c++) {
            int px = (startCol + c) * 32 - cameraX;
            int py = startRow * 32 - cameraY;
            int[] column = tiles[startCol + c];

            for (int r = 0; r < rows; r++) {
                int tile = column[startRow + r];

                drawTile(graphics, px, py, tile);

                if (0 != (tile & 0x00800000)) {
                    drawCursorCross(graphics, px, py);
                }

                py += 32;
            }
        }

        int cursorX = cursorCol * 32 - cameraX;
        int cursorY = cursorRow * 32 - cameraY;
        graphics.setColor(0x00c2c14f);
        drawCursor(graphics, cursorX, cursorY);

        Train.drawAll(graphics);

        // upright sprites, interleaved with train sprites by y
        int trainSprite = 0;
        graphics.setColor(0);

        for (int i = 0; i < trackLength; i++) {
            int entry = trackData[i];
            int type = entry & 0xff;
            if (type < 43) {
                int ex = (entry & 0xfff00) >>> 8;
                int ey = (entry & 0xfff00000) >>> 20;

                while ((trainSprite < Railroad.trainSpriteCount) && ((Railroad.trainSprites[trainSprite] & 0x00000fff) <= ey)) {
                    Train.drawSprite(graphics, Railroad.trainSprites[trainSprite++]);
                }

                int w = spriteRects[type][2];
                int h = spriteRects[type][3];
                int sx = ex - (spriteAnchors[type][0] + cameraX);
                int sy = ey - (spriteAnchors[type][1] + cameraY);

                graphics.setClip(this.x, this.y, width, height);
                graphics.clipRect(sx, sy, w, h);
                graphics.drawImage(tileImage, sx - spriteRects[type][0], sy - spriteRects[type][1], 0);
            }
        }

        // bridge railings
        for (int c = 0; c < cols; c++) {
            int[] column = tiles[startCol + c];
            for (int r = 0; r < rows; r++) {
                int tile = column[startRow + r];
                int cargo = getTileRiver(tile);
                int route = getTileTrack(tile);

                if ((0 != cargo)
                && (11 == route)) {
                    int centerX = (startCol + c) * 32 - cameraX + 16;
                    int centerY = (startRow + r) * 32 - cameraY + 16;
                    int bx = centerX - bridgeAnchors[2][0];
                    int by = centerY - bridgeAnchors[2][1];

                    graphics.setClip(this.x, this.y, width, height);
                    graphics.clipRect(bx, by, bridgeRects[2][2], bridgeRects[2][3]);
                    graphics.drawImage(bridgeImage, bx - bridgeRects[2][0], by - bridgeRects[2][1], 0);
                }
            }
        }

        // town names
        graphics.setClip(this.x, this.y, width, height);
        for (int i = 0; i < townCount; i++) {
            short ox = objX[i];
            int labelY = objY[i] - 56;
            int labelW = fontNormal.measurePrefix(objNames[i], -1) + 8;
            int labelH = fontNormal.lineHeight + 4;
            int labelX;

            if ((labelX = ox - (labelW >> 1)) < 0) labelX = 0;
            if (labelY < 0) labelY = 0;

            int x = labelX - cameraX;
            int y = labelY - cameraY;

            if (0 == mode) {
                drawShade(graphics, x - 1, y - 2, labelW, labelH);
                fontNormal.drawText(graphics, x + 4, y, objNames[i], 0x00040000);
            }

            if (i == levelParams[levelIndex][5]) {
                graphics.setClip(this.x, this.y, width, height);
                int pinY = y - (cityImage.getHeight() + 2);
                int pinX = x + (labelW - cityImage.getHeight() >> 1);
                graphics.drawImage(cityImage, pinX, pinY, 0);
            }
        }

        // dashboard
        int leftW = hudImage.getWidth() >> 1;
        int hudH = hudImage.getHeight();
        int hudY = screenHeight - hudH;

        graphics.setClip(0, hudY, leftW, hudH);
        graphics.drawImage(hudImage, 0, hudY, 0);

        int rightW = hudImage.getWidth() - leftW;
        int rightX = screenWidth - rightW;

        graphics.setClip(rightX, hudY, rightW, hudH);
        graphics.drawImage(hudImage, rightX - rightW, hudY, 0);

        graphics.setClip(this.x, hudY, width, hudH);
        graphics.setColor(0x002b1508);

        String dateText = Railroad.stringTable.getString(370 + tick % 12)
                + " " + (levelParams[levelIndex][3] + tick / 12);

        int lineH = fontBold.lineHeight;

        resetClip(graphics);
        graphics.fillRect(hudImage.getWidth() >> 1, screenHeight - 2 * lineH, screenWidth - hudImage.getWidth(), 2 * lineH);

        fontBold.drawText(graphics, screenWidth / 2, screenHeight - 2 * lineH, dateText, 0x00010000);
        fontBold.drawText(graphics, screenWidth / 2, screenHeight - lineH, GameScreen.formatMoney(money), 0x00010000);

        int softKeyX = rightW / 2;

        String textLeft = "";
        String textRight = statusLabels[4];

        if (selectType <= 4) {
            textLeft = statusLabels[selectType];
        }

        if (8 == mode) {
            drawDialog(graphics);
            if (dialogPage == -4) {
                textLeft = Railroad.stringTable.getString(29);
                textRight = Railroad.stringTable.getString(28);
            } else {
                textLeft = Railroad.stringTable.getString(27);
                textRight = Railroad.stringTable.getString(43);
            }
        } else if (0 != mode) {
            // title bar
            int barY = 9 * fontNormal.lineHeight >> 1;

            resetClip(graphics);

            graphics.setColor(0x00b99c28);
            graphics.drawLine(this.x, barY, this.x + width - 1, barY);

            graphics.setColor(0x00e5c030);
            graphics.drawLine(this.x, barY + 1, this.x + width - 1, barY + 1);

            graphics.setColor(0x00685612);
            graphics.drawLine(this.x, barY + 2, this.x + width - 1, barY + 2);

            drawShade(graphics, this.x, this.y, width, barY);

            int x = this.x + (width >> 1);
            int y = fontNormal.lineHeight >> 2;

            textRight = Railroad.stringTable.getString(25);

            fontNormal.drawText(graphics, x, y, Railroad.stringTable.getString(141 + 10 * (mode - 1)), 0x00010000);

            y += fontNormal.lineHeight;

            if (1 != mode && 4 != mode) {
                if (2 == mode) {
                    textLeft = " ";
                    fontNormal.drawText(graphics, x, y, Railroad.stringTable.getString(778), 0x00010000);
                    y += fontNormal.lineHeight;
                    fontNormal.drawText(graphics, x, y, Railroad.stringTable.getString(779), 0x00010000);
                    y += fontNormal.lineHeight;
                    String textField = "$" + costValue + ",000";
                    if (costValue > money) {
                        textField = textField + " - " + Railroad.stringTable.getString(767);
                    } else {
                        textLeft = Railroad.stringTable.getString(32);
                    }
                    fontNormal.drawText(graphics, x, y, textField, 0x00010000);
                } else if (3 == mode) {
                    textLeft = " ";
                    String textField = Railroad.stringTable.getString(280 + selectType) + " - " + Railroad.stringTable.getString(selectIndex);
                    fontNormal.drawText(graphics, x, y, textField, 0x00010000);
                    y += fontNormal.lineHeight;
                    if (294 != selectIndex) {
                        String costText = "$" + costValue + ",000";
                        if (costValue > money) {
                            costText = costText + " - " + Railroad.stringTable.getString(767);
                        } else {
                            textLeft = Railroad.stringTable.getString(32);
                        }
                        fontNormal.drawText(graphics, x, y, costText, 0x00010000);
                    }
                } else if (5 == mode) {
                    if (stage >= 0) {
                        drawHint(graphics);
                        textLeft = " ";
                    } else {
                        textLeft = " ";
                        int target = levelParams[levelIndex][11];
                        if (-1 != target) {
                            String textRequired = Railroad.stringTable.getString(182) + objNames[target] + ".";
                            fontNormal.drawText(graphics, x, y, textRequired, 0x00010000);
                            y += fontNormal.lineHeight;
                        }

                        int required = levelParams[levelIndex][12];
                        if (-1 != required) {
                            String textRequired = Railroad.stringTable.getString(183) + GameScreen.formatMoney(required) + ".";
                            fontNormal.drawText(graphics, x, y, textRequired, 0x00010000);
                            y += fontNormal.lineHeight;
                        }

                        int obj = levelParams[levelIndex][13];
                        int size = levelParams[levelIndex][14];
                        if ((-1 != obj) && (-1 != size)) {
                            String textRequired = Railroad.stringTable.getString(2408) + " " + objNames[obj] + " " + Railroad.stringTable.getString(2409) + " " + size + Railroad.stringTable.getString(184);
                            fontNormal.drawText(graphics, x, y, textRequired, 0x00010000);
                            y += fontNormal.lineHeight;
                        }

                        int years = levelParams[levelIndex][15];
                        if (-1 != years) {
                            String textRequired = Railroad.stringTable.getString(185) + (years + levelParams[levelIndex][3]) + ".";
                            fontNormal.drawText(graphics, x, y, textRequired, 0x00010000);
                        }
                    }
                } else if (6 == mode) {
                    textLeft = Railroad.stringTable.getString(29);
                    textRight = Railroad.stringTable.getString(28);
                    fontNormal.drawText(graphics, x, y, Railroad.stringTable.getString(192), 0x00010000);
                } else if (7 == mode) {
                    textLeft = Railroad.stringTable.getString(29);
                    textRight = Railroad.stringTable.getString(28);
                    fontNormal.drawText(graphics, x, y, Railroad.stringTable.getString(203), 0x00010000);
                }
            } else {
                textLeft = Railroad.stringTable.getString(24);
                if ((1 == selectType) || (2 == selectType)) {
                    fontNormal.drawText(graphics, x, y, objNames[selectIndex], 0x00010000);
                }
            }
        }

        drawMessage(graphics);

        graphics.setClip(this.x, this.y, width, height);
        fontBold.drawText(graphics, softKeyX, screenHeight - 10, textLeft, 0x00010010);
        fontBold.drawText(graphics, screenWidth - softKeyX, screenHeight - 10, textRight, 0x00010010);
    }

    private void selectObject(int objIdx) {
        if (objIdx < townCount) {
            selectedTrain = null;
            cursorCol = getTileColumn(objIdx);
            cursorRow = getTileRow(objIdx);
            selectType = 1;
            selectIndex = objIdx;
        }
    }

    public final int handleEvent(int event, int key, int data) {
        if (8 == mode && (event == 513 || event == 273 || event == 518 || event == 517)) {
            if (dialogPhase < 6) {
                return 1;
            }
            if (event != 273 && (event != 513 || key != 999) && event != 517) {
                if (dialogPage == -4) {
                    if (key == 8 || key == 53 || key == 998 || event == 518) {
                        stage = 40;
                        setNextDialog(2313);
                        closeDialog();
                        if (Railroad.activeScreen != null) {
                            Railroad.activeScreen.beginTransition(60);
                        } else {
                            checkVictory();
                        }
                    }
                } else if (key != 8 && key != 53 && key != 998 && event != 518) {
                    if (key != 2 && key != 52) {
                        if (key == 5 || key == 54) {
                            dialogNext();
                        }
                    } else {
                        dialogPrevious();
                    }
                } else {
                    closeDialog();
                }
            } else {
                if (data == -204) {
                    return 0;
                }
                if (dialogPage == -4) {
                    dialogPage = savedPage;
                    dialogText = savedText;
                    refreshDialog();
                } else if (event == 273) {
                    showConfirm();
                } else if (event == 517) {
                    showConfirm();
                }
            }
            return 1;
        }

        switch (event) {
            case 274:
                if (mode != 8) {
                    showPopup(17);
                }
                return 1;
            case 275:
                return 1;
            case 513:
            {
                int dir = -1;

                if (-8 == data) {
                    return handleEvent(517, 0, 0);
                }

                if ((data >= 49) && (data <= 57)) {
                    int obj;
                    if ((obj = data - 49) < townCount) {
                        selectedTrain = null;
                        cursorCol = getTileColumn(obj);
                        cursorRow = getTileRow(obj);
                        selectType = 1;
                        selectIndex = obj;
                        return 1;
                    }
                    break;
                }

                switch (data) {
                    case 35:
                        if (0 == mode) {
                            mode = 3;
                            updateCursorTarget();
                            return 1;
                        }
                        if (3 == mode) {
                            clockPaused = false;
                            mode = 0;
                            updateCursorTarget();
                            return 1;
                        }
                        if (2 == mode) {
                            pendingAction = 3;
                            return 1;
                        }
                        break;
                    case 42:
                        if (2 == mode) {
                            pendingAction = 2;
                            return 1;
                        }
                        if (0 == mode && stage >= 0 && !gameOver) {
                            dialogPhase = 2;
                            if (dialogPage != -1) {
                                dialogPage = dialogId;
                            }
                            dialogNext();
                        }
                        break;
                    case 48:
                    {
                        // cycle through the player's trains
                        Train start = selectedTrain;
                        do {
                            if (null == selectedTrain) {
                                selectedTrain = Train.first;
                            } else {
                                selectedTrain = selectedTrain.next;
                            }
                            if (selectedTrain == start) {
                                return 0;
                            }
                        } while (null == selectedTrain || 0 != selectedTrain.owner);
                        return 1;
                    }
                    default:
                        break;
                }

                switch (key) {
                    case 1:
                        dir = 0;
                        break;
                    case 2:
                        dir = 3;
                        break;
                    case 5:
                        dir = 1;
                        break;
                    case 6:
                        dir = 2;
                        break;
                    case 8:
                        if (4 == mode) {
                            if (((1 == selectType) || (2 == selectType))
                            && (isReachable(selectIndex))) {
                                if (Railroad.currentTrain.stopCount < 8) {
                                    Railroad.selectedStop = Railroad.currentTrain.stopCount;
                                    Railroad.currentTrain.addStop(selectIndex);
                                    Railroad.currentTrain.computeLegLengths();
                                } else {
                                    Railroad.selectedStop = 0;
                                }
                                showPopup(34);
                                clockPaused = false;
                                mode = 0;
                            }
                            return 1;
                        }
                        if (1 == mode) {
                            if (1 == selectType || 2 == selectType) {
                                Railroad.targetObject = selectIndex;
                                costValue = markRoute(Railroad.cursorIndex, Railroad.targetObject, 2);
                                mode = 2;
                            }
                            return 1;
                        }
                        if (2 == mode) {
                            if (costValue <= money) {
                                if (0 != Railroad.soundOn) {
                                    Railroad.playSound(5, false);
                                }
                                money -= costValue;
                                addTrackValue(costValue);
                                buildMarkedRoute();
                                clockPaused = false;
                                mode = 0;
                            }
                            return 1;
                        }
                        if (3 == mode) {
                            if ((294 != selectIndex)
                            && (costValue > 0)
                            && (money >= costValue)) {
                                money -= costValue;
                                addTrackValue(costValue);
                                tiles[cursorCol][cursorRow] |= 0x00008000;
                                updateTileRegion(cursorCol - 1, cursorRow - 1, 3, 3);
                                selectType = 8;
                                selectIndex = 294;
                            }
                            return 1;
                        }
                        if (6 != mode && 7 != mode) {
                            if (5 == mode) {
                                return 1;
                            }
                            switch (selectType) {
                                case 0:
                                    mode = 5;
                                    updateCursorTarget();
                                    return 1;
                                case 1:
                                    if (0 != Railroad.soundOn) {
                                        Railroad.playSound(1, false);
                                    }
                                    Railroad.cursorIndex = selectIndex;
                                    showPopup(26);
                                    return 1;
                                case 2:
                                    if (0 != Railroad.soundOn) {
                                        Railroad.playSound(1, false);
                                    }
                                    Railroad.cursorIndex = selectIndex;
                                    showPopup(22);
                                    return 1;
                                case 3:
                                {
                                    Railroad.trainListIndex = selectIndex;
                                    Train train = Train.getPlayerTrain(selectIndex);
                                    if (null != train) {
                                        Railroad.currentTrain = train;
                                        if (0 != Railroad.soundOn) {
                                            Railroad.playSound(3, false);
                                        }
                                        showPopup(31);
                                    }
                                    return 1;
                                }
                                default:
                                    return 1;
                            }
                        }
                        clockPaused = false;
                        mode = 0;
                        return 1;
                    case 998:
                        handleEvent(513, 8, 0);
                        break;
                    case 999:
                        handleEvent(517, 0, 0);
                        break;
                    default:
                        break;
                }

                if (-1 != dir) {
                    selectedTrain = null;

                    int nextCol = cursorCol + dirX[dir];
                    int nextRow = cursorRow + dirY[dir];
                    if (nextCol < 0) return 1;
                    if (nextRow < 0) return 1;
                    if (nextCol >= mapWidth) return 1;
                    if (nextRow >= mapHeight) return 1;
                    cursorCol = nextCol;
                    cursorRow = nextRow;
                    updateCursorTarget();
                    return 1;
                }
                break;
            }
            case 517:
                if (8 == mode) {
                    closeDialog();
                }

                if (6 != mode && 7 != mode) {
                    if (3 != mode && 5 != mode) {
                        if (1 != mode && 2 != mode) {
                            if (4 == mode) {
                                showPopup(35);
                                clockPaused = false;
                                mode = 0;
                            } else {
                                showPopup(-1);
                            }
                        } else {
                            clearVisited();
                            showPopup(28);
                            clockPaused = false;
                            mode = 0;
                        }
                    } else {
                        clockPaused = false;
                        mode = 0;
                    }
                } else {
                    shutdown();
                    if (GameScreen.demo) {
                        Railroad.activeScreen = new GameScreen(46);
                    } else {
                        Railroad.activeScreen = new GameScreen(6);
                    }
                }
                return 1;
            case 518:
                return handleEvent(513, 8, 8);
            default:
                break;
        }

        return super.handleEvent(event, key, data);
    }

    final void addMessage(String newMessage, int duration) {
        int index = 0;

        while (null != messages[index]) {
            if (++index >= 10) return;
        }

        messages[index] = newMessage;
        messageTimes[index] = duration;

        if (0 == index) {
            layoutMessage();
            messageTimer = 350;
        }
    }

    public final int getYear() {
        return levelParams[levelIndex][3] + (tick / 12);
    }

    final int getContractPayout(int contractIndex) {
        int payout = 0;
        int months;

        if ((months = (tick - contractStart[contractIndex]) % 12) > 0) {
            payout = months * contractBonus[contractIndex] / 12;
        }
        return payout;
    }

    final void cancelContract(int contractIndex) {
        int payout = getContractPayout(contractIndex);
        int totalCost;
        if ((totalCost = 100 + payout) <= money) {
            money -= totalCost;
            addExpenses(payout);
            contractStart[contractIndex] = -1;
        }
    }

    final void startContract(int contractIndex, int bonus) {
        contractStart[contractIndex] = tick;
        contractBonus[contractIndex] = bonus;
        money += 100;
    }

    final int getContractYear(int i) {
        return levelParams[levelIndex][3] + 10 + (contractStart[i] / 12);
    }

    final String getContractMonthName(int i) {
        int month = contractStart[i] % 12;
        return Railroad.stringTable.getString(370 + month);
    }

    public static int getEngineYear(int index) {
        return engineTable[index][4];
    }

    public final int getRegion() {
        return levelParams[levelIndex][4];
    }

    public static int getEngineRegion(int index) {
        return engineTable[index][0];
    }

    public static int getTrainNameId(int index) {
        return engineTable[index][2];
    }

    private void updateMessages(int elapsed) {
        if (null == messages[0]) return;

        messageTimer += elapsed;
        if (messageOffset > 3) {
            messageOffset -= 3;
        } else {
            messageOffset = 0;
        }

        if (messageTimer >= messageTimes[0] + 350) {
            for (int i = 1; i < 10; i++) {
                messages[i - 1] = messages[i];
                messageTimes[i - 1] = messageTimes[i];
            }

            messages[9] = null;
            messageTimer = 0;
            messageOffset = (screenHeight + 27) / 6;

            if (null != messages[0]) {
                layoutMessage();
            }
        }
    }

    // sizes the message box to its text and centres it
    private void layoutMessage() {
        BitmapFont font = messageBox.getFont();
        messageBox.width = 9 * screenWidth / 10;
        messageBox.height = font.lineHeight;
        messageBox.setText(messages[0]);

        int lineCount = messageBox.lineCount;
        String text = messageBox.text;
        int offsets[] = messageBox.lineOffsets;
        int boxWidth = 10;
        int boxHeight = font.lineHeight * lineCount + 6;

        for (int line = 0; line < lineCount; line++) {
            int lineWidth;
            if ((lineWidth = font.measurePrefix(text.substring(offsets[line * 2], offsets[line * 2 + 1]), -1) + 10) > boxWidth) {
                boxWidth = lineWidth;
            }
        }

        messageBox.x = screenWidth - boxWidth >> 1;
        messageBox.y = screenHeight - boxHeight >> 1;
        messageBox.width = boxWidth;
        messageBox.height = boxHeight;
        messageTimer = 1;
    }

    private void drawMessage(Graphics graphics) {
        if ((null != messages[0]) && (messageTimer >= 350)) {
            if (0 == messageBox.text.length()) {
                messageBox.flags |= 0x00001000;
                return;
            }
            messageBox.flags &= ~(0x00001000);
            messageBox.setFont(fontNormal);

            resetClip(graphics);
            graphics.clipRect(messageBox.x, messageBox.y, messageBox.width, messageBox.height);
            graphics.setColor(0x00000000);
            drawShade(graphics, messageBox.x, messageBox.y, messageBox.width, messageBox.height);

            graphics.setColor(0x00424242);
            graphics.drawRect(messageBox.x, messageBox.y, messageBox.width, messageBox.height);

            return;
        }
        messageBox.flags |= 0x00001000;
    }

    // A* search from (toX, toY) back to (fromX, fromY); mode 0/1 follow existing track,
    // 1 returns only the cost, 2 and 3 plan new track; the path is left in pathDirs
    final int findPath(int fromX, int fromY, int toX, int toY, int searchMode) {
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                distMap[x][y] = -1;
            }
        }

        if (0 != searchMode && 1 != searchMode || 0 != getTileTrackAt(toX, toY)) {
            resetHeap();
            distMap[toX][toY] = 0;
            heapPush(manhattan(fromX, fromY, toX, toY), 0, toX, toY);

            while (true) {
                int node = heapPop();
                int estimate = node & 0x3ff;
                int cost = node >>> 10 & 0x3ff;
                int best;

                if ((best = distMap[fromX][fromY] & 0xffff) >= 0 && (0 == estimate || cost > best)) {
                    if (65535 == best) {
                        return 0;
                    }
                    if (1 == searchMode) {
                        return best;
                    }
                    int x = fromX;
                    int y = fromY;
                    pathLength = 0;
                    if (x == toX && y == toY) {
                        return best;
                    }
                    while (pathLength < 128) {
                        byte back = (byte) (distMap[x][y] >>> 16 & 0xff);
                        byte step;
                        pathDirs[pathLength] = step = (byte) (back - 1);
                        if (step >= 4) {
                            break;
                        }
                        y += dirY[step];
                        x += dirX[step];
                        pathLength++;
                        if (x == toX && y == toY) {
                            return best;
                        }
                    }
                    return 0;
                }
                if (0 == estimate) {
                    return 0;
                }

                int x = node >>> 20 & 0x3f;
                int y = node >>> 26 & 0x3f;
                int cargoHere = getTileRiverAt(x, y);

                for (int dir = 0; dir < 4; dir++) {
                    int nx = x + dirX[dir];
                    int ny = y + dirY[dir];

                    if (nx >= 0 && nx < mapWidth && ny >= 0 && ny < mapHeight) {
                        int tile = tiles[nx][ny];
                        int cargo = getTileRiver(tile);
                        int stepCost;

                        if (cargoHere > 0 && cargo > 0) {
                            stepCost = -1;
                        } else if (0 != searchMode && 1 != searchMode) {
                            if (0 != cargoHere && 6 != cargoHere && 11 != cargoHere
                                    || 0 != cargo && 6 != cargo && 11 != cargo
                                    || 5 == getTileType(tile)) {
                                stepCost = -1;
                            } else if (2 == searchMode) {
                                if (getTileTrack(tile) > 0) {
                                    stepCost = 1;
                                } else if (getTileRiver(tile) > 0) {
                                    stepCost = 1 + buildCostScale[7];
                                } else {
                                    stepCost = 1 + buildCostScale[getTileType(tile)];
                                }
                            } else if (0 != getTileTrackAt(nx, ny)) {
                                stepCost = 2;
                            } else {
                                stepCost = 3;
                            }
                        } else if (0 != getTileTrack(tile)) {
                            int type = getTileType(tile);
                            if (3 != type && 4 != type) {
                                stepCost = 2;
                            } else {
                                stepCost = 3;
                            }
                        } else {
                            stepCost = -1;
                        }

                        if (stepCost >= 0) {
                            int newCost = stepCost + cost;
                            int known;
                            if ((known = distMap[nx][ny] & 0xffff) < 0 || known > newCost) {
                                heapPush(newCost + manhattan(fromX, fromY, nx, ny), cost + stepCost, nx, ny);
                                // low half: cost, high half: 1 + direction back towards the start
                                distMap[nx][ny] = newCost | 1 + oppositeDir[dir] << 16;
                            }
                        }
                    }
                }
            }
        }
        return 0;
    }

    private static int manhattan(int x1, int y1, int x2, int y2) {
        return (Math.abs(x1 - x2) + Math.abs(y1 - y2));
    }

    public final void clearVisited() {
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                tiles[x][y] &= ~0x00800000;
            }
        }
    }

    // marks the planned route between two objects and returns its build cost
    private int markRoute(int fromObj, int toObj, int routeType) {
        clearVisited();

        int fromX = getTileColumn(fromObj);
        int fromY = getTileRow(fromObj);

        tiles[fromX][fromY] |= 0x00800000;
        int routeCost = getTileTypeCost(tiles[fromX][fromY]);

        int toX = getTileColumn(toObj);
        int toY = getTileRow(toObj);

        if (0 != findPath(fromX, fromY, toX, toY, routeType)) {
            int x = fromX;
            int y = fromY;

            for (int i = 0; i < pathLength; i++) {
                y += dirY[pathDirs[i]];
                x += dirX[pathDirs[i]];

                tiles[x][y] |= 0x00800000;
                routeCost += getTileTypeCost(tiles[x][y]);
            }
        }

        if (0 == (tiles[toX][toY] & 0x00800000)) {
            tiles[toX][toY] |= 0x00800000;
            routeCost += getTileTypeCost(tiles[toX][toY]);
        }

        return routeCost;
    }

    // turns the marked route into track
    private int buildMarkedRoute() {
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                if (0 != (tiles[x][y] & 0x00800000)) {
                    tiles[x][y] &= ~0x00800000;

                    if (0 == getTileTrackAt(x, y)) {
                        tiles[x][y] |= 0x00008000;
                    }
                }
            }
        }

        updateTileRegion(0, 0, mapWidth, mapHeight);

        return 1;
    }

    private void resetHeap() {
        heapSize = 0;
        heap[0] = 0;
    }

    private int heapPush(int priority, int cost, int x, int y) {
        if (isHeapFull()) return 0;

        int pos = ++heapSize;

        for (int parent = pos >> 1; (heap[parent] & 0x3ff) > priority; parent >>= 1) {
            heap[pos] = heap[parent];
            pos = parent;
        }

        heap[pos] = priority | cost << 10 | x << 20 | y << 26;

        return 1;
    }

    private int heapPop() {
        if (isHeapEmpty()) {
            return heap[0];
        }
        int top = heap[1];
        int last = heap[heapSize--];
        int lastKey = last & 0x3ff;

        int pos;
        int child;
        for (pos = 1; (child = pos << 1) <= heapSize; pos = child) {
            if (child != heapSize && (heap[child + 1] & 0x3ff) < (heap[child] & 0x3ff)) {
                child++;
            }
            if (lastKey <= (heap[child] & 0x3ff)) {
                break;
            }
            heap[pos] = heap[child];
        }

        heap[pos] = last;
        return top;
    }

    private int findBestEngine() {
        int index = -1;

        int year = getYear();
        int region = getRegion();
        for (int i = 0; i < 20; i++) {
            if (getEngineYear(i) <= year
            && getEngineRegion(i) == region
            && (-1 == index || 0 != Railroad.randomInt(0, 2))) {
                index = i;
            }
        }

        return index;
    }

    // computer player: maintains its trains and builds new connections
    private void updateTrains() {
        Train next;
        for (Train train = Train.first; null != train; train = next) {
            next = train.next;
            if (0 != train.owner) {
                if (false == train.isRecentlyServiced() && rivalCash > GameScreen.upgradeInfo[1][1]) {
                    for (int s = 0; s < train.stopCount; s++) {
                        byte stop;
                        if ((stop = train.getStop(s)) < townCount && false == getFlagBit(stop, 0x02)) {
                            setFlagBit(stop, 0x02);
                            rivalCash -= GameScreen.upgradeInfo[1][1];
                        }
                    }
                }

                train.computeCargoSlots();

                if (train.roundTripTime > 0
                        && 12 * train.roundTripRevenue / train.roundTripTime - 6 * engineTable[train.engineType][5] < -5) {
                    train.remove();
                    train = null;
                }
                if (null != train && 12 * train.getWear() >= engineTable[train.engineType][1]) {
                    rivalCash -= train.setPendingEngine(findBestEngine());
                }
            }
        }

        if (rivalCash < 125) return;

        for (int p = 0; p < pendingCount; p++) {
            int obj = pendingObj[p];

            if (tick - pendingTime[p] < 4) {
                continue;
            }

            for (int c = 0; c < 15; c++) {
                demandTable[c] = getDemandAt(obj, c) << 8;
            }

            demandTable[6] += demandTable[13];
            int stock = getStockAt(obj, 13) << 8;
            if (demandTable[6] > stock) {
                demandTable[6] -= stock;
            } else {
                demandTable[6] = 0;
            }

            // subtract what computer trains already bring here
            for (Train train = Train.first; null != train; train = train.next) {
                if (0 != train.owner) {
                    int stopIndex = -1;
                    for (int s = 0; s < train.stopCount; s++) {
                        if (obj == train.getStop(s)) {
                            stopIndex = s;
                            break;
                        }
                    }
                    if (-1 != stopIndex) {
                        int load = train.roundTripTime;
                        if (0 == load) {
                            load = 1;
                        }
                        int share = 768 / load;
                        int prevStop;
                        if ((prevStop = stopIndex - 1) < 0) {
                            prevStop = train.stopCount - 1;
                        }
                        for (int c = 0; c < 15; c++) {
                            if (demandTable[c] > 0) {
                                int carried = 0;
                                for (int k = 0; k < 4; k++) {
                                    if (c == train.getCargo(prevStop, k)) {
                                        carried++;
                                    }
                                    if (c != 1 && c != 0 && c == train.getCargo(stopIndex, k)) {
                                        carried--;
                                    }
                                }
                                if (13 == c) {
                                    demandTable[6] -= carried * share;
                                } else {
                                    demandTable[c] -= carried * share;
                                }
                            }
                        }
                    }
                }
            }

            demandTable[13] = demandTable[6];

            // nearest object supplying a demanded cargo
            byte supplier = -1;
            int supplyCargo = -1;
            int nearest = Integer.MAX_VALUE;
            short ox = objX[obj];
            short oy = objY[obj];
            for (int c = 14; c >= 0; c--) {
                if (demandTable[c] > 512) {
                    for (int u = 0; u < unitCount; u++) {
                        byte type = unitType[u];
                        int produced = -1;
                        byte source = unitObj[u];
                        if (type >= 0 && type <= 7) {
                            produced = cargoSlots[type];
                        } else if (type >= 8 && type <= 13) {
                            produced = getBuildingOutput(type);
                            int available = getStockAt(source, produced);
                            int demand;
                            if ((demand = getDemandAt(source, produced)) > 0) {
                                available -= demand;
                            }
                            if (available < 3) {
                                produced = -1;
                            }
                        }
                        if (produced == c || 6 == c && 13 == produced) {
                            int dx = Math.abs(ox - objX[source]);
                            int dy = Math.abs(oy - objY[source]);
                            int dist;
                            if ((dist = dx / 32 + dy / 32) < nearest) {
                                supplier = source;
                                supplyCargo = c;
                                nearest = dist;
                            }
                        }
                    }
                }
            }

            if (-1 != supplier) {
                int objCol = getTileColumn(obj);
                int objRow = getTileRow(obj);
                int supCol = getTileColumn(supplier);
                int supRow = getTileRow(supplier);

                if (0 == findPath(objCol, objRow, supCol, supRow, 1)) {
                    // not connected yet: build track first
                    if (0 == getTileTrackAt(objCol, objRow)) {
                        tiles[objCol][objRow] |= 0x00108000;
                        rivalCash -= getTileTypeCost(tiles[objCol][objRow]);
                    }
                    if (0 != findPath(objCol, objRow, supCol, supRow, 3)) {
                        int x = objCol;
                        int y = objRow;
                        for (int s = 0; s < pathLength; s++) {
                            if (0 == getTileTrackAt(x, y)) {
                                int cost;
                                if ((cost = getTileTypeCost(tiles[x][y])) > rivalCash) {
                                    return;
                                }
                                tiles[x][y] |= 0x00108000;
                                rivalCash -= cost;
                            }
                            y += dirY[pathDirs[s]];
                            x += dirX[pathDirs[s]];
                        }
                    }
                    if (0 == getTileTrackAt(supCol, supRow)) {
                        int cost;
                        if ((cost = getTileTypeCost(tiles[supCol][supRow])) > rivalCash) {
                            return;
                        }
                        tiles[supCol][supRow] |= 0x00108000;
                        rivalCash -= cost;
                    }
                    updateTileRegion(0, 0, mapWidth, mapHeight);
                    if (pendingCount < 25) {
                        pendingObj[pendingCount] = supplier;
                        pendingTime[pendingCount] = -4;
                        pendingCount++;
                    }
                    return;
                }

                int engine = findBestEngine();
                Train train = new Train(1, engine, obj);
                rivalCash -= engineTable[engine][1];
                while (train.stopCount > 0) {
                    train.removeStop(0);
                }
                train.addStop(obj);
                train.addStop(supplier);
                placeTrainSlots(train, 0, obj, supplier, -1);
                placeTrainSlots(train, 1, supplier, obj, supplyCargo);
                train.computeLegLengths();
                pendingTime[p] = tick;
                return;
            }
        }
    }

    // loads the cars of one leg, preferring the requested cargo
    private void placeTrainSlots(Train train, int leg, int from, int to, int cargo) {
        int loaded = 0;
        int weight = 0;
        byte engine = train.engineType;

        while (train.countCargo(leg) > 0) {
            train.removeCargo(leg, 0);
        }

        if (-1 != cargo) {
            int amount = getDemandAt(to, cargo);
            int available = getStockAt(from, cargo);
            int demandHere;
            if (cargo != 1 && cargo != 0 && (demandHere = getDemandAt(from, cargo)) > 0) {
                available -= demandHere;
            }
            if (available < amount) {
                amount = available;
            }
            int price = getPriceAt(to, cargo);
            while (amount > 0 && loaded < 4 && (weight + price) * engineTable[engine][7 + loaded + 1] > weight * engineTable[engine][7 + loaded]) {
                train.addCargo(leg, cargo);
                loaded++;
                amount--;
                weight += price;
            }
        }

        if (4 == loaded) {
            return;
        }

        for (int pass = 0; pass < 2; pass++) {
            for (int c = 14; c >= 0; c--) {
                if (cargo != c) {
                    int amount = getDemandAt(to, c);
                    if (0 < pass || 0 != amount) {
                        int available = getStockAt(from, c);
                        int demandHere;
                        if (c != 1 && c != 0 && (demandHere = getDemandAt(from, c)) > 0) {
                            available -= demandHere;
                        }
                        if (0 < available) {
                            if (available < amount) {
                                amount = available;
                            }
                            int price = getPriceAt(to, c);
                            while (amount > 0 && loaded < 4 && (weight + price) * engineTable[engine][7 + loaded + 1] > weight * engineTable[engine][7 + loaded]) {
                                train.addCargo(leg, c);
                                loaded++;
                                amount--;
                                weight += price;
                            }
                        }
                    }
                }
            }
        }
    }

    private static void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, Railroad.canvas.getWidth(), Railroad.canvas.getHeight());
    }

    // stores data in 2048-byte records
    private static boolean saveRecords(byte[] data, String name) {
        RecordStore store = null;
        try {
            try {
                try {
                    store = RecordStore.openRecordStore(name, false);
                } catch (RecordStoreException e) {
                    store = RecordStore.openRecordStore(name, true);
                }
            } catch (RecordStoreException e) {
                return false;
            }
            int remaining = data.length;
            int offset = 0;
            int record = 0;
            int numRecords;
            try {
                numRecords = store.getNumRecords();
                int size;
                if ((size = store.getSize()) < remaining && remaining - size > store.getSizeAvailable()) {
                    throw new Exception("Insufficient space remaining");
                }
            } catch (Exception e) {
                return false;
            }
            int chunk;
            for (; remaining > 0; remaining -= chunk) {
                chunk = remaining;
                if (remaining > 2048) {
                    chunk = 2048;
                }
                if (record >= numRecords) {
                    try {
                        store.addRecord(data, offset, chunk);
                        numRecords++;
                    } catch (Exception e) {
                        try {
                            store.closeRecordStore();
                            RecordStore.deleteRecordStore(name);
                            return false;
                        } catch (Exception e2) {
                            return false;
                        }
                    }
                } else {
                    try {
                        store.setRecord(record + 1, data, offset, chunk);
                    } catch (Exception e) {
                        try {
                            store.closeRecordStore();
                            RecordStore.deleteRecordStore(name);
                            return false;
                        } catch (Exception e2) {
                            return false;
                        }
                    }
                }
                record++;
                offset += chunk;
            }
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        return true;
    }

    private static byte[] loadRecords(String name) {
        RecordStore store = null;
        try {
            try {
                store = RecordStore.openRecordStore(name, false);
            } catch (RecordStoreException e) {
                return null;
            }
            int numRecords;
            int lastSize;
            try {
                numRecords = store.getNumRecords();
                lastSize = store.getRecordSize(numRecords);
            } catch (Exception e) {
                return null;
            }
            int size = (numRecords - 1) * 2048 + lastSize;
            byte[] data = new byte[size];
            if (null == data) {
                return null;
            }
            int offset = 0;
            int remaining = size;
            int record = 0;
            while (remaining > 0) {
                try {
                    int read = store.getRecord(record + 1, data, offset);
                    record++;
                    offset += read;
                    remaining -= read;
                    continue;
                } catch (Exception e) {
                }
                break;
            }
            return data;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }
}
