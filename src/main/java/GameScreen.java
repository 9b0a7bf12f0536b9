/*
 * Runs every menu, splash and info screen of the game as a single Widget subclass, and the static
 * screen id decides how it behaves. The constructor passes the screen's entry from screenNames and
 * a resource file name to Widget, sets the soft-key labels and arms a timer. Timer ticks go to
 * updateScroll, which moves edge-anchored children in and out through the slides table. When a
 * slide-out finishes, updateScroll either builds the next GameScreen or hands control back to the
 * level viewport. handleEvent does per-screen setup on event 263, runs widget commands on 265, and
 * handles back and key presses, changing shared state in Railroad and the viewport before it calls
 * beginTransition. paint shifts the children by the slide offsets, and paintSelf draws the content
 * for each screen from the icon sheets. State that must outlive one screen instance, such as the
 * selected level, train, stop and targets, lives in static Railroad fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final class GameScreen extends Widget {

    /**
     * Vertical frame numbers for the logo bounce on screen 2. paintSelf indexes this array with
     * frame*80/120, so frames 0 to 5 use indices 0, 0, 1, 2, 2, 3 and draw logo strips 0, 0, 1, 2,
     * 2, 2.
     */
    private final int[] bounceOffsets = {
        0, 1, 2, 2, 1, 0
    };

    /**
     * Canvas size in pixels, used by every layout computation in this class. Nothing here assigns
     * these fields, so every layout assumes they already hold the canvas size.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    /**
     * Build flags that steer menu routing. Throughout the class, demo sends main-menu transitions
     * to screen 46, otherwise noMoreGames sends them to 7, and otherwise they go to 6. fullGame
     * also changes the help and buy screens.
     */
    public static boolean demo = true;
    public static boolean noMoreGames = false;
    public static boolean fullGame = false;

    /**
     * Soft-key bar pieces that paintSelf tiles along the bottom edge. loadImages loads all three
     * together with skBar, and the bar is skipped unless all three are non-null.
     */
    public static Image skBarLeft;
    public static Image skBarRight;
    public static Image skBarCenter;

    /* source rectangles in the icon sheet: {x, y, width, height} */
    private static final int[][] spriteRects = {
        {59, 0, 6, 6},
        {17, 0, 6, 6},
        {11, 0, 6, 6},
        {5, 0, 6, 6},
        {23, 0, 6, 6},
        {47, 0, 6, 6},
        {29, 0, 6, 6},
        {35, 0, 6, 6},
        {41, 0, 6, 6},
        {53, 0, 6, 6},
        {63, 7, 13, 9},
        {50, 6, 13, 9},
        {5, 6, 9, 13},
        {0, 19, 9, 13},
        {14, 6, 18, 11},
        {32, 6, 18, 11},
        {52, 15, 11, 18},
        {63, 16, 11, 18},
        {34, 17, 8, 18},
        {42, 17, 10, 18},
        {1, 0, 4, 4},
        {16, 17, 9, 17},
        {25, 17, 9, 17},
        {9, 19, 7, 17},
        {65, 0, 5, 7},
        {0, 0, 1, 1},};

    /**
     * Layout names indexed by screen id; the constructor passes screenNames[id] to Widget, except
     * id 51, which reuses entry 0. Ids 14 and 20 share one name, so both load the same layout.
     */
    static final String[] screenNames = {"SplashC2M", "LanguageSelect", "SplashOA", "SplashBH", "SplashSP",
        "SoundSelect", "Main", "MainNoMoreGames", "CampaignIntro", "SelectScenario", "Options", "OptionsConfirm",
        "HelpMenu", "HelpMenuNoGames", "About", "SaveGame", "Victory", "Pause", "ExitLevelOK", "ExitOK", "About",
        "AskLoad", "ResourceInfo", "IndustryInfo", "SaveOK", "IndustrySelect", "StationMenu", "StationSelect",
        "StationConnect", "StationBuild", "StationSupDmd", "TrainMenu", "TrainSelect", "TrainRoute",
        "TrainManifest", "TrainDest", "TrainPurchase", "CorpInfo", "CorpStatement", "CorpBondBuy",
        "CorpBondSell", "Error", "FileErr", "SplashC2MOutro", "FinalExit", "MoreGames", "MainDemo",
        "BuyFullVersion", "HelpMenuDemo", "HelpDemoInfo", "BuyFullVersionN"
    };

    /* soft key string ids per screen: {right, left} */
    static final int[][] buttonLabels = {
        {22, 22}, {22, 2431}, {22, 22}, {22, 22}, {22, 22}, {22, 24}, {23, 24}, {23, 24}, {25, 27},
        {25, 27}, {25, 24}, {28, 29}, {25, 24}, {25, 24}, {25, 22}, {22, 22}, {28, 29}, {25, 24}, {28, 29},
        {28, 29}, {25, 22}, {25, 24}, {25, 24}, {25, 24}, {28, 29}, {25, 24}, {25, 24}, {25, 24}, {25, 24},
        {25, 24}, {25, 22}, {25, 24}, {25, 24}, {25, 24}, {25, 24}, {25, 24}, {25, 24}, {25, 27}, {25, 27},
        {25, 24}, {25, 24}, {25, 22}, {22, 27}, {23, 38}, {23, 38}, {28, 29}, {23, 24}, {25, 2427}, {25, 24},
        {25, 22}, {25, 22}};

    /**
     * Per screen id: true makes each soft key half the screen width; false gives quarter-width
     * keys at the two edges and leaves the middle free.
     */
    static final boolean[] halfWidthButtons = {true, true, true, true, true, true, true, true, true, true, true,
        true, true, true, true, true, true, true, true, true, true, true, true, true, true, false, true, true,
        false, false, false, false, true, true, false, true, true, true, true, true, true, true, true, true,
        true, true, true, true, true, true, true};

    /* {name string id, price, description string id} */
    public static final int[][] upgradeInfo = {
        {720, 10, 730},
        {721, 50, 731},
        {722, 55, 732},
        {723, 15, 733},
        {724, 25, 734},
        {725, 30, 735},
        {726, 45, 736},
        {727, 95, 737},};

    /**
     * Shared sprite sheets that loadImages loads once per null field. They are static and never
     * cleared in this class, so every screen instance reuses them.
     */
    static Image iconSheet;
    static Image trainIcons;
    static Image gearImage;
    static Image skBar;
    static Image tileImage;

    /**
     * Current screen id. It indexes screenNames, buttonLabels and halfWidthButtons, so it must
     * stay in 0..50 once the constructor has mapped 51 to 0. updateLanguageLabels also increments
     * it directly.
     */
    public static int screen;

    /**
     * First visible row of the three-row lists on screens 32 and 33. Key handling keeps the
     * selected row between scrollTop and scrollTop+2.
     */
    int scrollTop;
    /**
     * Set on key press and cleared on key release or event 274. drawNavArrows and
     * drawVerticalArrows read these flags to draw the pressed variant of each arrow.
     */
    boolean leftHeld;
    boolean rightHeld;
    boolean upHeld;
    boolean downHeld;
    /**
     * Target of the running slide-out, or -1 while no exit is pending; updateScroll uses -1 to
     * tell a slide-in from a slide-out. Values from 60 up hand control to the level instead of
     * building a new screen.
     */
    int nextScreen;
    /* per edge: position (16.16), velocity, acceleration, pixel delta, initial acceleration */
    int[][] slides = new int[4][5];
    /**
     * False during slides. Key presses and widget commands are ignored until updateScroll finishes
     * the slide-in and sets this to true.
     */
    boolean interactive;
    /**
     * Slide state: 1 while children slide in, 2 while they slide out, 0 once settled. The splash
     * screen 2 reuses it for its logo stages: 0 bounce, 1 drop, 2 waiting for the advance.
     */
    int phase;
    /**
     * Milliseconds collected toward the next 120 ms logo step on screen 2, reset after each step.
     */
    int logoTimer;
    /**
     * Animation counter on screen 2: it counts 0 to 5 during the bounce, then grows by a fifth of
     * the logo image height per step.
     */
    int frame;
    /**
     * Filled by computeTopCargo: [0] and [1] hold the cargo indices with the best and second-best
     * supply, [2] and [3] the best and second-best demand.
     */
    int[] topIndices = new int[4];
    /**
     * First visible rows of the left (load) and right (unload) cargo columns, each of which shows
     * four rows.
     */
    int listTopA;
    int listTopB;
    /**
     * Column with focus on screens 30 and 34: 0 is the load list, 1 the train's cargo at the
     * selected stop, 2 the unload list. cargoIndex is a row in whichever column has focus.
     */
    int focusArea;
    /**
     * Town index browsed on screen 27, kept between 0 and viewport.townCount-1 by the up and down
     * keys.
     */
    int selectedStation;
    /**
     * One flag per upgradeInfo row, true while the matching bit is clear on the object under the
     * cursor. buyUpgrade clears the flag after a purchase.
     */
    boolean[] canBuy = new boolean[8];
    /**
     * Rows on the upgrade screen 29; computeItemAvailability always sets it to 8, the length of
     * upgradeInfo.
     */
    int itemCount;
    int selectedItem;
    /**
     * Cursor and length of the current list: engine entries in listIndices on screen 36, player
     * trains on screen 32. The constructor resets both to 0.
     */
    int selectedEntry;
    int entryCount;
    /**
     * Unit index shown on screen 23, or -1 when findIndustryRoute matched no unit.
     * paintIndustryInfo and command 600 do nothing for -1.
     */
    int selectedRoute;
    /**
     * Stop count of the current train, captured by resetStopSelection. Row routeStopCount is the
     * extra row for adding a stop.
     */
    int routeStopCount;
    /**
     * Each slot packs a cargo index in the high nibble and an amount in the low nibble. Fifteen
     * slots hold one entry for each cargo index 0..14.
     */
    int loadCount;
    byte[] loadSlots = new byte[15];
    int unloadCount;
    byte[] unloadSlots = new byte[15];
    /**
     * Engine indices that collectAvailableItems found available and affordable. Twenty slots match
     * its loop over engines 0..19.
     */
    int[] listIndices = new int[20];
    /**
     * Shared index: the focused row on screens 30 and 34, and the bond slot 0..3 chosen with
     * commands 770..773 on screen 39.
     */
    int cargoIndex;
    /**
     * Confirmation box made by showDialog and removed by closeDialog. While it is non-null, key
     * presses can only confirm, and back closes it.
     */
    Widget dialog;
    /**
     * Screen-specific images loaded on first paint; they are set to null before the screen is
     * left.
     */
    Image trainImage;
    Image mapImage;
    /**
     * Digits typed on screen 37. The key handler keeps a rolling value of at most four digits.
     */
    int numberEntry;
    /**
     * Time of the last accepted music toggle. Toggles that come within Railroad.musicDelay
     * milliseconds of it are ignored.
     */
    long lastToggleTime;
    /**
     * Soft-key widgets. Their text is replaced while a dialog is open and restored from
     * leftLabelId and rightLabelId afterwards.
     */
    Widget leftButton;
    Widget rightButton;
    int leftLabelId;
    int rightLabelId;
    /**
     * Static request set by event 275. The next updateScroll call serves it by stopping sound,
     * waiting 500 ms and starting sound 0 looped.
     */
    static boolean restartMusic = false;
    boolean dialogOpen = false;
    /**
     * While set, showDialog shows the save-failure text, and confirming or going back only closes
     * the dialog.
     */
    boolean saveFailedNotice = false;
    /**
     * When true, entering screens 6, 7 or 46 shows the save-failure dialog even if savePrefs
     * succeeds.
     */
    boolean forceExit = false;
    /**
     * Per instance. It is false only for a screen built with id 0, which makes that screen's timer
     * rebuild it once as id 51 before the splash moves on.
     */
    boolean introShown = false;
    boolean outroShown = false;
    /**
     * Whole-pixel offsets of slide rows 0, 1 and 2, recomputed at the start of each paint.
     * paintSelf reads offsetB to move the soft-key bar and the gear strip with the bottom slide.
     */
    int offsetA;
    int offsetB;
    int offsetC;

    /**
     * Writes value into count entries starting at start. Slide rows are cleared with count 4,
     * which keeps column 4, the stored starting acceleration.
     */
    private static void fillRange(int[] arr, int start, int count, int value) {
        int end = start + count;
        for (int i = start; i < end; i++) {
            arr[i] = value;
        }
    }

    /**
     * Builds the screen for screenId, which is 0..50, or 51 for the second showing of splash 0.
     * After construction it is the current root widget and its timer is running.
     */
    GameScreen(int screenId) {
        // Id 51 loads the layout of screen 0. It is marked introShown so its timer moves on to the
        // next splash instead of showing screen 0 again.
        super(null, "railroad_en.rsg", screenId == 51 ? screenNames[0] : screenNames[screenId], false);
        if (screenId == 51) {
            screenId = 0;
            introShown = true;
        }
        if (screenId == 43) {
            outroShown = true;
        }
        // Any id above 0 counts as past the intro, so only a screen built with id 0 triggers the
        // rebuild as id 51.
        if (screenId > 0) {
            introShown = true;
        }
        if (screenId > 44) {
            outroShown = true;
        }
        // The level viewport is taken out of rootWidgets before destroyAll and put back
        // afterwards, so a running level survives the menus opened on top of it and becomes
        // current again.
        if (null != Railroad.viewport) {
            Widget.rootWidgets.removeElement(Railroad.viewport);
        }
        Widget.destroyAll();
        if (null != Railroad.viewport) {
            Widget.rootWidgets.addElement(Railroad.viewport);
            Widget.setCurrent(Railroad.viewport);
        }
        backColor = 16777215;
        screen = screenId;
        // A new screen starts with no pending exit and ignores input until its slide-in settles.
        nextScreen = -1;
        interactive = false;
        numberEntry = 0;
        topIndices = new int[4];
        listTopA = 0;
        listTopB = 0;
        focusArea = 0;
        selectedStation = 0;
        selectedItem = 0;
        selectedEntry = 0;
        entryCount = 0;
        cargoIndex = 0;
        // buttonLabels stores {right, left}, so column 1 is the left key's string id.
        int leftId = buttonLabels[screen][1];
        int rightId = buttonLabels[screen][0];
        // Screens 43 and 44 set both keys to label 22 unless the buy-setup application property
        // contains exit. A missing property throws NullPointerException on indexOf, which is
        // caught and also gives label 22.
        try {
            if ((screen == 43 || screen == 44)
                    && ((MIDlet) Railroad.instance).getAppProperty("C2M-BuySetup").indexOf("exit") == -1) {
                leftId = 22;
                rightId = 22;
            }
        } catch (NullPointerException ex) {
            leftId = 22;
            rightId = 22;
        }
        // Train select with zero player trains shows label 22 on the left key instead of its usual
        // one.
        if (screen == 32 && Railroad.trainCount == 0) {
            leftId = 22;
        }
        // If the options screen is reached before preferences have been loaded, the right key
        // shows string 54.
        if (screen == 10 && false == Railroad.prefsLoaded) {
            rightId = 54;
        }
        // The victory screen gets an extra pair of soft-key widgets, ids 110 and 111, one pixel in
        // from the edges, besides the pair every screen gets below.
        if (screen == 16) {
            new Widget(this, 110, 1, 1 + screenHeight - 14, screenWidth / 2, 14, 536871426, 255, 16711935,
                    Railroad.stringTable.getString(leftId));
            new Widget(this, 111, 1 + screenWidth / 2, 1 + screenHeight - 14, screenWidth / 2 - 3, 14, 536871425,
                    255, 16711935, Railroad.stringTable.getString(rightId));
        }
        leftLabelId = leftId;
        String leftText = Railroad.stringTable.getString(leftId);
        rightLabelId = rightId;
        String rightText = Railroad.stringTable.getString(rightId);
        // On screen 43 the left key text comes from a per-language application property. An empty
        // value falls back to the language name strings 45..49, the same ids updateOptionLabels
        // uses. A NullPointerException anywhere in the lookup is caught and leaves the label
        // empty.
        if (screen == 43) {
            String label = "";
            try {
                String value;
                switch (Railroad.languageIndex) {
                    case 1:
                        label = (value = Widget.decodeUnicodeEscapes(Railroad.instance
                                .getAppProperty("C2M-Label-fr-FR"))).length() == 0
                                ? Railroad.stringTable.getString(46) : value;
                        break;
                    case 2:
                        label = (value = Widget.decodeUnicodeEscapes(Railroad.instance
                                .getAppProperty("C2M-Label-de-DE"))).length() == 0
                                ? Railroad.stringTable.getString(47) : value;
                        break;
                    case 3:
                        label = (value = Widget.decodeUnicodeEscapes(Railroad.instance
                                .getAppProperty("C2M-Label-es-ES"))).length() == 0
                                ? Railroad.stringTable.getString(48) : value;
                        break;
                    case 4:
                        label = (value = Widget.decodeUnicodeEscapes(Railroad.instance
                                .getAppProperty("C2M-Label-it-IT"))).length() == 0
                                ? Railroad.stringTable.getString(49) : value;
                        break;
                    default:
                        label = (value = Widget.decodeUnicodeEscapes(Railroad.instance
                                .getAppProperty("C2M-Label-en-GB"))).length() == 0
                                ? Railroad.stringTable.getString(45) : value;
                        break;
                }
            } catch (NullPointerException ex) {
            }
            // The property-based label replaces the left text only when fullGame is false.
            if (false == fullGame) {
                leftText = label;
            }
        }
        // Both keys sit in the bottom 14 pixels. Quarter-width keys start at x 0 and at three
        // quarters of the width, half-width keys at 0 and at half the width.
        if (!halfWidthButtons[screen]) {
            leftButton = new Widget(this, 110, 0, screenHeight - 14, screenWidth / 4, 14, 536871426, 16777215,
                    16711935, leftText);
            rightButton = new Widget(this, 111, screenWidth / 4 * 3, screenHeight - 14, screenWidth / 4, 14,
                    536871425, 16777215, 16711935, rightText);
        } else {
            leftButton = new Widget(this, 110, 0, screenHeight - 14, screenWidth / 2, 14, 536871426, 16777215,
                    16711935, leftText);
            rightButton = new Widget(this, 111, screenWidth / 2, screenHeight - 14, screenWidth / 2, 14,
                    536871425, 16777215, 16711935, rightText);
        }
        // Every screen except splash ids 0, 2, 3, 4, 43 and 44 slides its edge-anchored children
        // into place, starting in phase 1.
        if (screen != 0 && screen != 2 && screen != 3 && screen != 4 && screen != 43 && screen != 44) {
            phase = 1;
            for (int row = 0; row < 4; row++) {
                fillRange(slides[row], 0, 5, 0);
            }
            int size = children.size();
            for (int idx = 0; idx < size; idx++) {
                Widget child;
                // Bits 28..30 of a child's flags give the edge it slides from: 1 top, 2 bottom, 3
                // left. A value of 0 means the child stays where it is.
                int side = ((child = (Widget) children.elementAt(idx)).flags & 0x70000000) >>> 28;
                if (0 != side) {
                    side--;
                    // Extent is how far the child must travel to be fully off screen: its bottom
                    // edge for the top side, screenHeight-y for the bottom side, its right edge
                    // for the left side.
                    int extent = 0;
                    if (0 == side) {
                        extent = child.y + child.height;
                    } else if (1 == side) {
                        extent = screenHeight - child.y;
                    } else if (2 == side) {
                        extent = child.x + child.width;
                    }
                    int fixed;
                    // Each row keeps the largest extent of its children in 16.16 fixed point, so
                    // all children on one edge move by the same offset.
                    if ((fixed = extent << 16) > slides[side][0]) {
                        slides[side][0] = fixed;
                    }
                }
            }
            // Acceleration is 1/32 of the distance, and the start velocity is minus eight times
            // the acceleration, so a slide-in slows to rest. For a 32 px extent, accel is 1 px,
            // velocity is -8 px, and the position runs 24, 17, 11, 6, 2, then below 0, where
            // updateScroll clamps it to 0.
            for (int row = 0; row <= 2; row++) {
                slides[row][2] = 2 * slides[row][0] / 64;
                slides[row][1] = -(slides[row][2] * 8);
                slides[row][4] = slides[row][2];
            }
            // Row 3 gets no anchored children here; its only setup is a start velocity of an
            // eighth of the screen width.
            slides[3][1] = screenWidth / 8;
        } else {
            phase = 0;
        }
        // The screen is registered as a root widget and activated before pending repaints are
        // serviced, so the first frame already shows the new screen.
        Widget.rootWidgets.addElement(this);
        activate();
        Railroad.canvas.serviceRepaints();
        // Sliding screens tick every 80 ms. The splash screens use a single 2000 ms timer, except
        // logo screen 2, which starts at 80 ms and switches to 1000 ms when its animation ends.
        if (screen != 0 && screen != 2 && screen != 3 && screen != 4 && screen != 44 && screen != 43) {
            GameCanvas.addTimer(this, 80);
            return;
        }
        if (screen == 2) {
            frame = 0;
            GameCanvas.addTimer(this, 80);
        } else {
            GameCanvas.addTimer(this, 2000);
        }
        // Preloads images for the following screen: screen 0 loads group 1 (menu sheets) and
        // screen 3 loads group 4 (title and background). The other splash ids map to groups that
        // load nothing.
        loadImages(screen + 1);
    }

    /**
     * Returns 1 when this screen consumed the event, 0 for back on a screen with right label 22,
     * and otherwise whatever Widget.handleEvent returns. Event 263 runs per-screen setup, 265 runs
     * a command whose id arrives in source, 514 is a key release, 517 steps back, 274 and 275
     * handle sound, and 513 and 518 reach the key press handling below the switch.
     */
    public final int handleEvent(int eventId, int source, int keyCode) {
        // While a level dialog panel is up, or for source 42, key and soft-key events go to the
        // viewport, so the level's dialog gets them instead of this menu.
        if (Railroad.viewport != null && (Railroad.viewport.dialogPanel != null || source == 42)
                && (eventId == 513 || eventId == 273 || eventId == 518 || eventId == 517)) {
            return Railroad.viewport.handleEvent(eventId, source, keyCode);
        }
        dispatch: {
            switch (eventId) {
                // Per-screen setup: fills labels and selection state for the screen that was just
                // built.
                case 263:
                    // If the level does not allow this screen, the screen starts leaving for the
                    // level at once and string 2298 appears in the level's dialog; the per-screen
                    // setup below still runs.
                    if (Railroad.viewport != null && !Railroad.viewport.isScreenAllowed(screen)) {
                        beginTransition(60);
                        if (1 == Railroad.viewport.mode || 2 == Railroad.viewport.mode) {
                            Railroad.viewport.clearVisited();
                        }
                        Railroad.viewport.showDialogText(Railroad.stringTable.getString(2298));
                    }
                    switch (screen) {
                        case 1:
                            updateLanguageLabels();
                            break dispatch;
                        case 5:
                            updateSoundLabels();
                            break dispatch;
                        case 6:
                        case 7:
                        case 46:
                            // Entering a main menu saves preferences. If the save fails, or
                            // forceExit is set, the save-failure dialog opens.
                            if (forceExit || false == Railroad.savePrefs()) {
                                saveFailedNotice = true;
                                showDialog(0);
                            }
                            // With music on, sound stops, the calling thread sleeps 1.5 s, and
                            // sound 0 starts looped. Preferences are saved here only if they were
                            // never loaded, and prefsLoaded is then set.
                            if (0 != Railroad.musicOn) {
                                Railroad.stopSound();
                                try {
                                    Thread.sleep(1500L);
                                } catch (Exception ex) {
                                }
                                if (false == Railroad.prefsLoaded) {
                                    Railroad.savePrefs();
                                    Railroad.prefsLoaded = true;
                                }
                                Railroad.playSound(0, true);
                            }
                            break dispatch;
                        case 8:
                            // Demo builds always start the campaign at level 0. The selected level
                            // is clamped to 10, the last of the 11 levels scenario select allows.
                            // Cases 8 and 9 use a plain break so they reach updateScenarioLabels
                            // after the switch.
                            if (demo) {
                                Railroad.campaignLevel = 0;
                            }
                            Railroad.selectedLevel = Railroad.campaignLevel;
                            if (Railroad.selectedLevel >= 11) {
                                Railroad.selectedLevel = 10;
                            }
                            break;
                        case 9:
                            break;
                        case 10:
                        case 17:
                            updateOptionLabels();
                            break dispatch;
                        case 14:
                            // Label 413 shows the string six ids past the menu id: menu 1413 shows
                            // 1419, and 1428 shows 1434.
                            setButtonText(412, Railroad.menuIndex, null);
                            setButtonText(413, 1418 + Railroad.menuIndex - 1412, null);
                            break dispatch;
                        case 15:
                            // menuIndex also serves as the 0..256 progress value that paintSelf
                            // draws on screen 15. Setting it to 0 draws no bar.
                            Railroad.menuIndex = 0;
                            break dispatch;
                        case 16:
                            updateVictoryLabels();
                            break dispatch;
                        case 20:
                            // The about text joins the MIDlet-Name, MIDlet-Vendor and
                            // MIDlet-Version application properties with strings 1411, 1426 and
                            // 1427. Demo builds add string 2426 on a new line after the name.
                            setButtonText(412, 1411, Railroad.instance.getAppProperty("MIDlet-Name")
                                    + (demo ? "\n" + Railroad.stringTable.getString(2426) : "")
                                    + Railroad.stringTable.getString(1411)
                                    + Railroad.instance.getAppProperty("MIDlet-Vendor")
                                    + Railroad.stringTable.getString(1426)
                                    + Railroad.instance.getAppProperty("MIDlet-Vendor")
                                    + Railroad.stringTable.getString(1427)
                                    + Railroad.instance.getAppProperty("MIDlet-Version"));
                            break dispatch;
                        case 21:
                            // When a campaign already has a level in progress, the load prompt's
                            // two buttons get strings 34 and 37.
                            if (Railroad.campaignMode && 0 != Railroad.campaignLevel) {
                                setButtonText(611, 34, null);
                                setButtonText(612, 37, null);
                            }
                            break dispatch;
                        case 22:
                        case 26: {
                            // Stores the return screen, then flags buttons with 0xd000: 510 when
                            // no nearby targets exist, 514 when the spot has no cargo types, and
                            // 511 when engine 0 is unaffordable or the spot is unreachable.
                            Railroad.returnScreen = screen;
                            Railroad.targetCount = Railroad.viewport.findNearbyTargets(Railroad.cursorIndex, Railroad.targets);
                            if (0 == Railroad.targetCount) {
                                Widget button = findChildById(510);
                                if (null != button) {
                                    button.flags |= 0xd000;
                                }
                            }
                            Railroad.cargoTypeCount = Railroad.viewport.countCargoTypes(Railroad.cursorIndex);
                            if (0 == Railroad.cargoTypeCount) {
                                Widget button = findChildById(514);
                                if (null != button) {
                                    button.flags |= 0xd000;
                                }
                            }
                            if (Railroad.viewport.money < GameLevel.engineTable[0][1]
                                    || false == Railroad.viewport.isReachable(Railroad.cursorIndex)) {
                                Widget button = findChildById(511);
                                if (null != button) {
                                    button.flags |= 0xd000;
                                }
                            }
                            Widget nameLabel;
                            if ((nameLabel = findChildById(760)) != null) {
                                nameLabel.setText(Railroad.viewport.getObjName(Railroad.cursorIndex));
                            }
                            break dispatch;
                        }
                        case 23:
                            findIndustryRoute();
                            break dispatch;
                        case 25:
                            updateIndustryLabels();
                            break dispatch;
                        case 27:
                            computeTopCargo(selectedStation);
                            break dispatch;
                        case 28:
                            // Station connect starts on the first entry of the targets that the
                            // station menu collected.
                            Railroad.targetIndex = 0;
                            Railroad.targetObject = Railroad.targets[Railroad.targetIndex];
                            computeTopCargo(Railroad.targetObject);
                            break dispatch;
                        case 29:
                            computeItemAvailability();
                            break dispatch;
                        case 30:
                            buildStationLoadLists();
                            break dispatch;
                        case 31:
                            Railroad.returnScreen = screen;
                            updateTrainInfo();
                            break dispatch;
                        case 32:
                            // Counts the player's trains (owner 0) in the global train list. The
                            // list is then shown three rows at a time from scrollTop 0.
                            Railroad.trainListIndex = 0;
                            scrollTop = 0;
                            entryCount = 0;
                            for (Train train = Train.first; null != train; train = train.next) {
                                if (0 == train.owner) {
                                    entryCount++;
                                }
                            }
                            break dispatch;
                        case 33:
                            resetStopSelection();
                            break dispatch;
                        case 34:
                            buildLoadLists();
                            break dispatch;
                        case 35:
                            refreshCargoList();
                            break dispatch;
                        case 36:
                            collectAvailableItems();
                            break dispatch;
                        case 37:
                            updateCorpInfoLabels();
                            break dispatch;
                        case 38:
                            updateStatLabels();
                            break dispatch;
                        case 39:
                            updateBondLabels();
                            break dispatch;
                        case 47:
                            setButtonText(414, 2428, null);
                            break dispatch;
                        case 49:
                            if (fullGame && noMoreGames) {
                                setButtonText(212, 2434, null);
                                break dispatch;
                            }
                            setButtonText(212, 2433, null);
                            break dispatch;
                        case 50:
                            setButtonText(414, 2432, null);
                            break dispatch;
                        default:
                            break dispatch;
                    }
                    // Only cases 8 and 9 reach this call; every other case leaves through break
                    // dispatch.
                    updateScenarioLabels();
                    break dispatch;
                // Widget command. Source is the id of the widget that fired, or a screen id when
                // the key handling below forwards a select as handleEvent(265, screen, 0). That
                // forwarding is why cases 8..44 match screen ids.
                case 265:
                    // Commands are ignored while sliding, so a second command cannot start a
                    // second transition.
                    if (false == interactive) {
                        return 1;
                    }
                    switch (source) {
                        case 8:
                        case 9:
                            beginTransition(60);
                            return 1;
                        case 16:
                            beginTransition(60);
                            return 1;
                        case 18:
                            if (demo) {
                                beginTransition(46);
                            } else if (noMoreGames) {
                                beginTransition(7);
                            } else {
                                beginTransition(6);
                            }
                            return 1;
                        case 19:
                            Railroad.stopSound();
                            try {
                                String s;
                                // All three branches go to screen 43, including the one for a
                                // missing property.
                                if ((s = ((MIDlet) Railroad.instance).getAppProperty("C2M-BuySetup"))
                                        .indexOf("menu") != -1 && s.indexOf("exit") != -1) {
                                    beginTransition(43);
                                } else {
                                    beginTransition(43);
                                }
                            } catch (NullPointerException ex) {
                                beginTransition(43);
                            }
                            return 1;
                        case 24:
                            beginTransition(15);
                            return 1;
                        case 37:
                            beginTransition(38);
                            return 1;
                        case 38:
                            if (Railroad.viewport.yearEnded) {
                                beginTransition(24);
                            } else {
                                beginTransition(39);
                            }
                            return 1;
                        case 42:
                            if (Railroad.viewport.yearEnded) {
                                beginTransition(60);
                            } else {
                                beginTransition(17);
                            }
                            return 1;
                        case 43:
                            deactivate();
                            Railroad.activeScreen = null;
                            Railroad.canvas.stopGame();
                            return 1;
                        case 44:
                            beginTransition(43);
                            return 1;
                        case 101:
                            // Command 101 acts exactly like the back key.
                            handleEvent(517, 0, 0);
                            return 1;
                        case 170:
                            // Language buttons 170..174 set index 0..4, save preferences, reload
                            // the string table from that language's resource file and continue
                            // with splash screen 2.
                            Railroad.languageIndex = 0;
                            Railroad.languageChosen = 1;
                            Railroad.savePrefs();
                            Railroad.stringTable = new Widget("railroad_en.rsg", "StringTable");
                            beginTransition(2);
                            return 1;
                        case 171:
                            Railroad.languageIndex = 1;
                            Railroad.languageChosen = 1;
                            Railroad.savePrefs();
                            Railroad.stringTable = new Widget("railroad_fr.rsg", "StringTable");
                            beginTransition(2);
                            return 1;
                        case 172:
                            Railroad.languageIndex = 2;
                            Railroad.languageChosen = 1;
                            Railroad.savePrefs();
                            Railroad.stringTable = new Widget("railroad_de.rsg", "StringTable");
                            beginTransition(2);
                            return 1;
                        case 173:
                            Railroad.languageIndex = 3;
                            Railroad.languageChosen = 1;
                            Railroad.savePrefs();
                            Railroad.stringTable = new Widget("railroad_es.rsg", "StringTable");
                            beginTransition(2);
                            return 1;
                        case 174:
                            Railroad.languageIndex = 4;
                            Railroad.languageChosen = 1;
                            Railroad.savePrefs();
                            Railroad.stringTable = new Widget("railroad_it.rsg", "StringTable");
                            beginTransition(2);
                            return 1;
                        case 180:
                            // Sound buttons 180 and 181 set sound and music together, mark the
                            // choice as made, save, and continue to the main menu for this build.
                            Railroad.soundOn = 1;
                            Railroad.musicOn = 1;
                            Railroad.soundChosen = 1;
                            Railroad.savePrefs();
                            if (demo) {
                                beginTransition(46);
                            } else if (noMoreGames) {
                                beginTransition(7);
                            } else {
                                beginTransition(6);
                            }
                            return 1;
                        case 181:
                            Railroad.soundOn = 0;
                            Railroad.musicOn = 0;
                            Railroad.soundChosen = 1;
                            Railroad.savePrefs();
                            Railroad.stopSound();
                            if (demo) {
                                beginTransition(46);
                            } else if (noMoreGames) {
                                beginTransition(7);
                            } else {
                                beginTransition(6);
                            }
                            return 1;
                        case 201:
                            Railroad.campaignMode = true;
                            Railroad.loadFromSave = false;
                            // Campaign and scenario both offer to load first (screen 21) when the
                            // record store for their mode holds any records.
                            if (hasSavedGame()) {
                                beginTransition(21);
                            } else {
                                beginTransition(8);
                            }
                            return 1;
                        case 202:
                            Railroad.campaignMode = false;
                            Railroad.loadFromSave = false;
                            if (hasSavedGame()) {
                                beginTransition(21);
                            } else {
                                beginTransition(9);
                            }
                            return 1;
                        case 203: {
                            // Full help menus (48 in demo builds, 12 otherwise) need a non-empty
                            // buy-setup property that contains both menu and exit, and noMoreGames
                            // false; anything else opens screen 13.
                            boolean buyMenu = false;
                            try {
                                String s;
                                if ((s = ((MIDlet) Railroad.instance).getAppProperty("C2M-BuySetup")).length() > 0
                                        && s.indexOf("menu") != -1
                                        && s.indexOf("exit") != -1) {
                                    buyMenu = true;
                                }
                            } catch (NullPointerException ex) {
                            }
                            if (buyMenu && !noMoreGames) {
                                if (demo) {
                                    beginTransition(48);
                                } else {
                                    beginTransition(12);
                                }
                            } else {
                                beginTransition(13);
                            }
                            return 1;
                        }
                        case 204:
                            beginTransition(10);
                            return 1;
                        case 205:
                            beginTransition(20);
                            return 1;
                        case 206:
                            beginTransition(19);
                            return 1;
                        // Uses break instead of return, so after the transition starts the event
                        // still goes on to super.handleEvent.
                        case 207:
                            beginTransition(45);
                            break;
                        case 211:
                            if (noMoreGames && fullGame) {
                                beginTransition(50);
                            } else {
                                beginTransition(47);
                            }
                            return 1;
                        case 341:
                            // Subtracting from 1 toggles between 0 and 1.
                            Railroad.soundOn = 1 - Railroad.soundOn;
                            Railroad.savePrefs();
                            updateOptionLabels();
                            break;
                        case 342: {
                            long now;
                            // Toggles that arrive within musicDelay ms of the last one are
                            // dropped. Math.abs also rejects a clock that stepped backwards by
                            // less than the delay.
                            if (Math.abs((now = System.currentTimeMillis()) - lastToggleTime) < Railroad.musicDelay) {
                                break;
                            }
                            Railroad.musicOn = 1 - Railroad.musicOn;
                            lastToggleTime = now;
                            if (0 == Railroad.musicOn) {
                                Railroad.stopSound();
                            } else {
                                Railroad.prefsLoaded = true;
                                Railroad.playSound(0, true);
                            }
                            Railroad.savePrefs();
                            updateOptionLabels();
                            break;
                        }
                        case 343:
                            // Pre-increment writes the field before the modulo, so difficulty
                            // cycles 0, 1, 2, 0.
                            Railroad.difficulty = ++Railroad.difficulty % 3;
                            Railroad.savePrefs();
                            updateOptionLabels();
                            break;
                        case 344:
                            // Cycles the language through 0..4, loads strings from Railroad.rsg,
                            // and rebuilds the options screen so its labels use the new table.
                            Railroad.languageIndex = ++Railroad.languageIndex % 5;
                            Railroad.savePrefs();
                            Railroad.stringTable = new Widget("Railroad.rsg", "StringTable");
                            beginTransition(10);
                            break;
                        case 380:
                            beginTransition(-1);
                            return 1;
                        case 381:
                            beginTransition(24);
                            return 1;
                        case 382:
                            beginTransition(18);
                            return 1;
                        case 383:
                            beginTransition(32);
                            return 1;
                        case 384:
                            beginTransition(27);
                            return 1;
                        case 385:
                            beginTransition(37);
                            return 1;
                        case 501:
                            beginTransition(33);
                            return 1;
                        case 502:
                            beginTransition(36);
                            return 1;
                        case 503:
                            showDialog(0);
                            return 1;
                        case 510:
                            beginTransition(28);
                            return 1;
                        case 511:
                            beginTransition(36);
                            return 1;
                        case 512:
                            beginTransition(29);
                            return 1;
                        case 513:
                            beginTransition(30);
                            return 1;
                        case 514:
                            beginTransition(25);
                            return 1;
                        case 540:
                        case 541:
                        case 542:
                        case 543:
                            // Buttons 540..543 pass their row number as the cargo pick that
                            // findIndustryRoute counts along the object's slots.
                            Railroad.cargoPick = source - 540;
                            beginTransition(23);
                            return 1;
                        case 600: {
                            // Unit state 1 does nothing. State 2 buys the unit if money covers its
                            // price and resets its state. State 0 sells it for the price and marks
                            // it for sale. Both rebuild screen 23 so the labels refresh.
                            if (-1 == selectedRoute) {
                                break;
                            }
                            int state = Railroad.viewport.getUnitState(selectedRoute);
                            if (1 == state) {
                                break;
                            }
                            int cost = Railroad.viewport.getUnitPrice(selectedRoute);
                            if (2 == state) {
                                if (Railroad.viewport.money >= cost) {
                                    Railroad.viewport.addMoney(-cost);
                                    Railroad.viewport.addExportB(cost);
                                    Railroad.viewport.resetUnitState(selectedRoute);
                                    beginTransition(23);
                                }
                                break;
                            }
                            if (0 == state) {
                                Railroad.viewport.addMoney(cost);
                                Railroad.viewport.addExportB(Railroad.viewport.getUnitCost(selectedRoute));
                                Railroad.viewport.setUnitForSale(selectedRoute);
                                beginTransition(23);
                            }
                            break;
                        }
                        case 610:
                            // Loading a save goes to the level like a new game, with loadFromSave
                            // set for whatever starts it.
                            Railroad.loadFromSave = true;
                            beginTransition(60);
                            break;
                        case 611:
                            beginTransition(false == Railroad.campaignMode ? 9 : 8);
                            break;
                        case 770:
                        case 771:
                        case 772:
                        case 773: {
                            // For an active bond, money below 100 plus its payout shows message
                            // 785. Otherwise a non-zero stored bonus opens the confirmation:
                            // variant 1 for the negative rates that updateBondLabels stores as
                            // offers, variant 0 for positive ones.
                            cargoIndex = source - 770;
                            if (Railroad.viewport.isContractActive(cargoIndex)
                                    && Railroad.viewport.money < 100 + Railroad.viewport.getContractPayout(cargoIndex)) {
                                showMessage(785);
                                return 1;
                            }
                            int bonus = Railroad.viewport.getContractBonus(cargoIndex);
                            if (0 != bonus) {
                                showDialog(bonus < 0 ? 1 : 0);
                            }
                            return 1;
                        }
                        case 774:
                            beginTransition(17);
                            break;
                        case 1412:
                        case 1413:
                        case 1414:
                        case 1415:
                        case 1416:
                        case 1417:
                        case 1424:
                        case 1428:
                            // Help topic buttons store their own id in menuIndex, which screen 14
                            // then uses to pick its two strings.
                            Railroad.menuIndex = source;
                            beginTransition(14);
                            return 1;
                        case 2429:
                            beginTransition(49);
                            return 1;
                        default:
                            break;
                    }
                    break dispatch;
                // Stops sound and clears every held key, so no arrow stays drawn pressed.
                case 274:
                    Railroad.stopSound();
                    leftHeld = false;
                    rightHeld = false;
                    upHeld = false;
                    downHeld = false;
                    break dispatch;
                case 275:
                    // Music is queued for restart only when it is on, preferences are loaded, the
                    // screen is past the sound choice, no level exists and noResumeMusic is false.
                    if (0 != Railroad.musicOn && true == Railroad.prefsLoaded && screen >= 5
                            && null == Railroad.viewport && !Railroad.noResumeMusic) {
                        restartMusic = true;
                    }
                    break dispatch;
                // 513 leaves the switch with a plain break and is handled as a key press below.
                case 513:
                    break;
                case 514:
                    // MIDP key codes 52, 54, 50 and 56 are the 4, 6, 2 and 8 keys; together with
                    // sources 2, 5, 1 and 6 they mean left, right, up and down.
                    if (keyCode == 52 || source == 2) {
                        leftHeld = false;
                    }
                    if (keyCode == 54 || source == 5) {
                        rightHeld = false;
                    }
                    if (keyCode == 50 || source == 1) {
                        upHeld = false;
                    }
                    if (keyCode == 56 || source == 6) {
                        downHeld = false;
                    }
                    // Releases reach super only on a settled, interactive screen; during slides
                    // they are swallowed.
                    if (phase == 0 && false != interactive) {
                        break dispatch;
                    }
                    return 1;
                case 517:
                    // Back is ignored on splash screens 0, 2, 3 and 4.
                    if (screen != 0 && screen != 2 && screen != 3 && screen != 4) {
                        // Back on the error screen 41 drops its images, deactivates the screen and
                        // ends the game.
                        if (screen == 41) {
                            trainImage = null;
                            mapImage = null;
                            deactivate();
                            Railroad.activeScreen = null;
                            Railroad.stopSound();
                            Railroad.canvas.stopGame();
                            return 1;
                        }
                        // Screens whose right label id is 22 return 0 for back, reporting the
                        // event as not consumed.
                        if (22 == buttonLabels[screen][0]) {
                            return 0;
                        }
                        // Back works only once interactive and never on the save screen 15, except
                        // on 43 and 44, which always accept it. An open dialog is closed first
                        // instead of leaving the screen.
                        if (false != interactive && 15 != screen || 43 == screen || 44 == screen) {
                            if (dialog != null) {
                                dialogOpen = false;
                                saveFailedNotice = false;
                                closeDialog();
                                return 1;
                            }
                            // Back map: each case names the screen that back returns to. Screens
                            // reachable from both the level and the menus choose by
                            // Railroad.fromGameMenu or returnScreen.
                            switch (screen) {
                                case 1:
                                    beginTransition(2);
                                    break;
                                case 2:
                                    beginTransition(3);
                                    break;
                                case 3:
                                    beginTransition(4);
                                    break;
                                case 4:
                                    beginTransition(5);
                                    break;
                                case 5:
                                    if (demo) {
                                        beginTransition(46);
                                    } else if (noMoreGames) {
                                        beginTransition(7);
                                    } else {
                                        beginTransition(6);
                                    }
                                    break;
                                case 6:
                                case 7:
                                case 46:
                                    beginTransition(19);
                                    break;
                                case 8:
                                case 9:
                                    if (hasSavedGame()) {
                                        beginTransition(21);
                                    } else if (demo) {
                                        beginTransition(46);
                                    } else if (noMoreGames) {
                                        beginTransition(7);
                                    } else {
                                        beginTransition(6);
                                    }
                                    break;
                                case 11:
                                    beginTransition(10);
                                    break;
                                case 12:
                                case 13:
                                case 48:
                                    if (Railroad.viewport != null) {
                                        beginTransition(17);
                                    } else if (demo) {
                                        beginTransition(46);
                                    } else if (!noMoreGames && !fullGame) {
                                        beginTransition(6);
                                    } else {
                                        beginTransition(7);
                                    }
                                    break;
                                case 14:
                                    if (demo) {
                                        beginTransition(48);
                                    } else {
                                        beginTransition(12);
                                    }
                                    break;
                                case 17:
                                case 22:
                                    beginTransition(60);
                                    break;
                                case 18:
                                case 27:
                                case 32:
                                case 37:
                                    beginTransition(17);
                                    break;
                                case 23:
                                    beginTransition(25);
                                    break;
                                case 24:
                                case 42:
                                    if (Railroad.viewport.yearEnded) {
                                        beginTransition(60);
                                    } else {
                                        beginTransition(17);
                                    }
                                    break;
                                case 25:
                                    beginTransition(26);
                                    break;
                                case 26:
                                    if (Railroad.fromGameMenu) {
                                        beginTransition(27);
                                    } else {
                                        beginTransition(60);
                                    }
                                    break;
                                case 28:
                                    if (Railroad.returnScreen == 22) {
                                        beginTransition(22);
                                    } else {
                                        beginTransition(26);
                                    }
                                    break;
                                case 29:
                                case 30:
                                    if (Railroad.returnScreen == 22) {
                                        beginTransition(22);
                                    } else {
                                        beginTransition(26);
                                    }
                                    break;
                                case 31:
                                    if (Railroad.fromGameMenu) {
                                        beginTransition(32);
                                    } else {
                                        beginTransition(60);
                                    }
                                    break;
                                case 33:
                                    // Before returning to the train menu, syncStopIndex is called
                                    // on the current train so its stop index follows the edited
                                    // route.
                                    Railroad.currentTrain.syncStopIndex();
                                    beginTransition(31);
                                    break;
                                case 34:
                                case 35:
                                    beginTransition(33);
                                    break;
                                case 36:
                                    if (dialog == null) {
                                        if (Railroad.returnScreen == 26) {
                                            beginTransition(26);
                                        } else {
                                            beginTransition(31);
                                        }
                                    }
                                    break;
                                case 38:
                                    beginTransition(37);
                                    break;
                                case 39:
                                    beginTransition(38);
                                    break;
                                // Back on 43 and 44 stops the game without deactivating this
                                // screen.
                                case 43:
                                case 44:
                                    Railroad.canvas.stopGame();
                                    return 1;
                                case 45:
                                    if (demo) {
                                        beginTransition(46);
                                    } else if (noMoreGames) {
                                        beginTransition(7);
                                    } else {
                                        beginTransition(6);
                                    }
                                    return 1;
                                case 47:
                                case 50:
                                    if (demo) {
                                        beginTransition(46);
                                    } else if (noMoreGames) {
                                        beginTransition(7);
                                    } else {
                                        beginTransition(6);
                                    }
                                    return 1;
                                case 49:
                                    beginTransition(48);
                                    return 1;
                                default:
                                    if (demo) {
                                        beginTransition(46);
                                    } else if (noMoreGames) {
                                        beginTransition(7);
                                    } else {
                                        beginTransition(6);
                                    }
                                    break;
                            }
                            return 1;
                        }
                        return 1;
                    }
                    return 1;
                // On screens other than 43, 44 and 47 this soft key acts as select: source becomes
                // 8 and the break drops into the key press handling below.
                case 518: {
                    if (screen != 43 && screen != 44 && screen != 47) {
                        source = 8;
                        break;
                    }
                    // On 43, 44 and 47 the screen closes and the game stops with upgradeUrl set
                    // from the language's URL property. The URL is cleared when the buy-setup
                    // property is missing or lacks exit.
                    deactivate();
                    Railroad.activeScreen = null;
                    switch (Railroad.languageIndex) {
                        case 1:
                            Railroad.upgradeUrl = ((MIDlet) Railroad.instance).getAppProperty("C2M-URL-fr-FR");
                            break;
                        case 2:
                            Railroad.upgradeUrl = ((MIDlet) Railroad.instance).getAppProperty("C2M-URL-de-DE");
                            break;
                        case 3:
                            Railroad.upgradeUrl = ((MIDlet) Railroad.instance).getAppProperty("C2M-URL-es-ES");
                            break;
                        case 4:
                            Railroad.upgradeUrl = ((MIDlet) Railroad.instance).getAppProperty("C2M-URL-it-IT");
                            break;
                        default:
                            Railroad.upgradeUrl = ((MIDlet) Railroad.instance).getAppProperty("C2M-URL-en-GB");
                            break;
                    }
                    String setup;
                    if ((setup = ((MIDlet) Railroad.instance).getAppProperty("C2M-BuySetup")) != null) {
                        if (setup.indexOf("exit") == -1) {
                            Railroad.upgradeUrl = null;
                        }
                    } else {
                        Railroad.upgradeUrl = null;
                    }
                    Railroad.canvas.stopGame();
                    return 1;
                }
                default:
                    break dispatch;
            }
            // key press handling (events 513 and 518)
            if (phase != 0 || false == interactive) {
                // Keys are ignored during any slide and before the screen becomes interactive.
                return 1;
            }
            // Source 999 and key code -8 act as back on screens whose right label is not 22.
            if (source == 999 && 22 != buttonLabels[screen][0]) {
                return handleEvent(517, 0, 0);
            }
            if (-8 == keyCode && 22 != buttonLabels[screen][0]) {
                return handleEvent(517, 0, 0);
            }
            // Any key on splash screens 0, 3 and 4 skips ahead, because updateScroll with a timer
            // id other than 80 runs the splash advance at once.
            if (screen == 0 || screen == 3 || screen == 4) {
                updateScroll(0, 1000);
                return 1;
            }
            // With a dialog up, only confirm acts (source 8, MIDP key code 53 for the 5 key, or
            // source 998); other keys are swallowed.
            if (dialog != null) {
                if (source == 8 || keyCode == 53 || source == 998) {
                    if (saveFailedNotice) {
                        closeDialog();
                        saveFailedNotice = false;
                    } else if (screen == 36) {
                        // Confirming a purchase pays and creates or re-engines the train through
                        // buyTrain, then opens the route editor.
                        buyTrain();
                        closeDialog();
                        beginTransition(33);
                    } else if (screen == 39) {
                        // Confirming on the bond screen repays an active bond, or takes the
                        // offered one at the stored negative bonus negated back into a positive
                        // rate.
                        if (Railroad.viewport.isContractActive(cargoIndex)) {
                            Railroad.viewport.cancelContract(cargoIndex);
                        } else {
                            Railroad.viewport.startContract(cargoIndex,
                                    -Railroad.viewport.getContractBonus(cargoIndex));
                        }
                        closeDialog();
                        beginTransition(39);
                    } else if (screen == 31) {
                        // Confirming on the train menu removes the current train and returns to
                        // the train list or to the level.
                        Railroad.currentTrain.remove();
                        Railroad.currentTrain = null;
                        if (Railroad.fromGameMenu) {
                            beginTransition(32);
                        } else {
                            beginTransition(60);
                        }
                    }
                }
                return 1;
            }
            // Held flags are set only here, after the dialog check, so keys swallowed by a dialog
            // never show a pressed arrow.
            if (keyCode == 52 || source == 2) {
                leftHeld = true;
            }
            if (keyCode == 54 || source == 5) {
                rightHeld = true;
            }
            if (keyCode == 50 || source == 1) {
                upHeld = true;
            }
            if (keyCode == 56 || source == 6) {
                downHeld = true;
            }
            // On screens 29, 39 and 33 a key first dismisses a showing message and restores the 80
            // ms tick, and does nothing else.
            if (screen == 29 || screen == 39 || screen == 33) {
                Widget message = findChildById(2399);
                if (null != message) {
                    message.destroy();
                    GameCanvas.removeTimer(this);
                    GameCanvas.addTimer(this, 80);
                    return 1;
                }
            }
            if (screen == 9) {
                // Scenario select: left steps down to level 0, and updateScenarioLabels refreshes
                // the title and description.
                if ((keyCode == 52 || source == 2) && Railroad.selectedLevel > 0) {
                    Railroad.selectedLevel--;
                    updateScenarioLabels();
                }
                // Right needs a next level below 11 and within maxCampaignLevel. Demo builds
                // refresh the labels without moving.
                if ((keyCode == 54 || source == 5) && Railroad.selectedLevel + 1 < 11
                        && Railroad.selectedLevel < Railroad.maxCampaignLevel) {
                    if (!demo) {
                        Railroad.selectedLevel++;
                    }
                    updateScenarioLabels();
                }
            } else if (screen == 36) {
                // Purchase screen: left and right step through the entryCount engines, and select
                // opens the buy confirmation.
                if ((keyCode == 52 || source == 2) && selectedEntry > 0) {
                    selectedEntry--;
                }
                if ((keyCode == 54 || source == 5) && selectedEntry < entryCount - 1) {
                    selectedEntry++;
                }
                if (source == 8 || keyCode == 53 || source == 998) {
                    showDialog(0);
                }
            } else if (screen == 27) {
                // Station select: up and down step through towns; select plays sound 1 (if sound
                // is on), makes the town the target and cursor, and opens the station menu.
                if ((keyCode == 50 || source == 1) && selectedStation > 0) {
                    selectedStation--;
                }
                if ((keyCode == 56 || source == 6) && selectedStation < Railroad.viewport.townCount - 1) {
                    selectedStation++;
                }
                if (source == 8 || keyCode == 53 || source == 998) {
                    if (0 != Railroad.soundOn) {
                        Railroad.playSound(1, false);
                    }
                    Railroad.targetObject = selectedStation;
                    Railroad.cursorIndex = selectedStation;
                    beginTransition(26);
                }
                // The top-cargo summary is recomputed after every key, so paintStationSelect
                // always matches selectedStation.
                computeTopCargo(selectedStation);
            } else if (screen == 32) {
                if ((keyCode == 50 || source == 1) && Railroad.trainListIndex > 0) {
                    Railroad.trainListIndex--;
                }
                if ((keyCode == 56 || source == 6) && Railroad.trainListIndex + 1 < entryCount) {
                    Railroad.trainListIndex++;
                }
                // Keeps the selection inside the three visible rows: with scrollTop 0, moving to
                // index 3 sets scrollTop to 1.
                if (Railroad.trainListIndex < scrollTop) {
                    scrollTop = Railroad.trainListIndex;
                }
                if (Railroad.trainListIndex > scrollTop + 2) {
                    scrollTop = Railroad.trainListIndex - 2;
                }
                // Select resolves the list position to the n-th player train, plays sound 3 if
                // sound is on, and opens the train menu.
                if ((source == 8 || keyCode == 53 || source == 998) && Railroad.trainListIndex < entryCount) {
                    Railroad.currentTrain = Train.getPlayerTrain(Railroad.trainListIndex);
                    if (0 != Railroad.soundOn) {
                        Railroad.playSound(3, false);
                    }
                    beginTransition(31);
                }
            } else if (screen == 33) {
                // Route editor: the cursor runs from 0 to routeStopCount, the add-stop row, but
                // never past index 7, so an eight-stop route shows no add row.
                if ((keyCode == 50 || source == 1) && Railroad.selectedStop > 0) {
                    Railroad.selectedStop--;
                }
                if ((keyCode == 56 || source == 6) && Railroad.selectedStop < routeStopCount
                        && Railroad.selectedStop + 1 < 8) {
                    Railroad.selectedStop++;
                }
                if (Railroad.selectedStop < scrollTop) {
                    scrollTop = Railroad.selectedStop;
                }
                if (Railroad.selectedStop > scrollTop + 2) {
                    scrollTop = Railroad.selectedStop - 2;
                }
                if (source == 8 || keyCode == 53 || source == 998) {
                    // An existing stop opens its cargo screen 34. The add row first collects
                    // targets connected to the last stop and shows message 750 when there are
                    // none.
                    if (Railroad.selectedStop < routeStopCount) {
                        beginTransition(34);
                    } else {
                        refreshCargoList();
                        if (0 == Railroad.targetCount) {
                            showMessage(750);
                        } else {
                            beginTransition(35);
                        }
                    }
                }
                // The # key (MIDP code 35) deletes the selected stop, recomputes the leg lengths
                // and moves the cursor back to the top.
                if (keyCode == 35) {
                    Railroad.currentTrain.removeStop(Railroad.selectedStop);
                    Railroad.currentTrain.computeLegLengths();
                    resetStopSelection();
                }
            } else if (screen == 29) {
                if ((keyCode == 50 || source == 1) && selectedItem > 0) {
                    selectedItem--;
                }
                if ((keyCode == 56 || source == 6) && selectedItem < itemCount - 1) {
                    selectedItem++;
                }
                if (source == 8 || keyCode == 53 || source == 998) {
                    // An owned upgrade is ignored and an unaffordable one shows message 785. A
                    // purchase goes back to the station menu.
                    if (false == canBuy[selectedItem]) {
                        return 1;
                    }
                    if (upgradeInfo[selectedItem][1] > Railroad.viewport.money) {
                        showMessage(785);
                        return 1;
                    }
                    buyUpgrade();
                    beginTransition(26);
                }
            } else {
                // Station connect (28) and train destination (35) share the target cycling below.
                if (screen == 28 || screen == 35) {
                    if (keyCode == 35) {
                        // The # key leaves to the level: from 28 with 61, which resumes it, and
                        // from 35 with 63, which enters viewport mode 4.
                        beginTransition(screen == 28 ? 61 : 63);
                        return 1;
                    }
                    if (source != 8 && keyCode != 53 && source != 998) {
                        if (0 != Railroad.targetCount) {
                            int count = Railroad.targetCount;
                            if (keyCode == 52 || source == 2) {
                                // Left steps back with wraparound by adding count-1: with three
                                // targets, index 0 becomes 2. Right wraps index 2 forward to 0.
                                Railroad.targetIndex = (Railroad.targetIndex + (count - 1)) % count;
                            }
                            if (keyCode == 54 || source == 5) {
                                Railroad.targetIndex = ++Railroad.targetIndex % count;
                            }
                            Railroad.targetObject = Railroad.targets[Railroad.targetIndex];
                            computeTopCargo(Railroad.targetObject);
                        }
                        return 1;
                    }
                    // Selecting on station connect hands over to the level's build menu with 62.
                    // On the destination screen it appends the target as a new stop.
                    if (screen == 28) {
                        beginTransition(62);
                    } else {
                        // A route holds at most eight stops. When it is full the target is not
                        // added, and the cargo screen opens on stop 0.
                        if (Railroad.currentTrain.stopCount < 8) {
                            Railroad.selectedStop = Railroad.currentTrain.stopCount;
                            Railroad.currentTrain.addStop(Railroad.targets[Railroad.targetIndex]);
                            Railroad.currentTrain.computeLegLengths();
                        } else {
                            Railroad.selectedStop = 0;
                        }
                        beginTransition(34);
                    }
                    return 1;
                }
                if (screen != 34 && screen != 30) {
                    if (37 == screen) {
                        // Digits form a rolling number: %1000 keeps three digits before the new
                        // one is appended, so typing 1, 2, 3, 4, 5 leaves 2345. Two specific
                        // values add money and show a message, then reset the number to 0.
                        if (keyCode >= 48 && keyCode <= 57) {
                            numberEntry %= 1000;
                            numberEntry = 10 * numberEntry + (keyCode - 48);
                            switch (numberEntry) {
                                case 1119:
                                    if (null != Railroad.viewport) {
                                        Railroad.viewport.addMoney(100);
                                        showMessage(800);
                                    }
                                    numberEntry = 0;
                                    break;
                                case 1739:
                                    if (null != Railroad.viewport) {
                                        Railroad.viewport.addMoney(500);
                                        showMessage(801);
                                    }
                                    numberEntry = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        if (screen == 44) {
                            beginTransition(43);
                            return 1;
                        }
                        // Any key on screen 45 closes the screen, asks the platform to open the
                        // language's URL property and stops the game. Exceptions from the request
                        // are ignored.
                        if (screen == 45) {
                            deactivate();
                            Railroad.activeScreen = null;
                            try {
                                switch (Railroad.languageIndex) {
                                    case 1:
                                        ((MIDlet) Railroad.instance).platformRequest(
                                                ((MIDlet) Railroad.instance).getAppProperty("C2M-URL-fr-FR"));
                                        break;
                                    case 2:
                                        ((MIDlet) Railroad.instance).platformRequest(
                                                ((MIDlet) Railroad.instance).getAppProperty("C2M-URL-de-DE"));
                                        break;
                                    case 3:
                                        ((MIDlet) Railroad.instance).platformRequest(
                                                ((MIDlet) Railroad.instance).getAppProperty("C2M-URL-es-ES"));
                                        break;
                                    case 4:
                                        ((MIDlet) Railroad.instance).platformRequest(
                                                ((MIDlet) Railroad.instance).getAppProperty("C2M-URL-it-IT"));
                                        break;
                                    default:
                                        ((MIDlet) Railroad.instance).platformRequest(
                                                ((MIDlet) Railroad.instance).getAppProperty("C2M-URL-en-GB"));
                                        break;
                                }
                            } catch (Exception ex) {
                            }
                            Railroad.canvas.stopGame();
                            return 1;
                        }
                        if (screen == 43) {
                            deactivate();
                            Railroad.activeScreen = null;
                            GameCanvas.removeTimer(this);
                            Railroad.canvas.stopGame();
                            return 1;
                        }
                    }
                } else {
                    // Screens 30 and 34 share the three-column cursor. Screen 30 counts no train
                    // cargo, so focus skips column 1 there.
                    int manifestCount;
                    if (screen == 34) {
                        manifestCount = Railroad.currentTrain.countCargo(Railroad.selectedStop);
                    } else {
                        manifestCount = 0;
                    }
                    // The nested tests try left, right, up and down in that order, so only one
                    // direction acts per event.
                    if (keyCode != 52 && source != 2) {
                        if (keyCode != 54 && source != 5) {
                            if (keyCode != 50 && source != 1) {
                                if (keyCode == 56 || source == 6) {
                                    // Down in the left list: once the cursor reaches a fifth
                                    // visible row, the window moves so the cursor is its bottom
                                    // row. Index 4 with top 0 gives top 1.
                                    if (focusArea == 0) {
                                        if (cargoIndex < loadCount - 1) {
                                            cargoIndex++;
                                        }
                                        if (listTopA + 4 <= cargoIndex) {
                                            listTopA = cargoIndex - 3;
                                        }
                                    } else if (focusArea == 2) {
                                        if (cargoIndex < unloadCount - 1) {
                                            cargoIndex++;
                                        }
                                        if (listTopB + 4 <= cargoIndex) {
                                            listTopB = cargoIndex - 3;
                                        }
                                    } else if (focusArea == 1
                                            && cargoIndex < Railroad.currentTrain.countCargo(Railroad.selectedStop) - 1) {
                                        cargoIndex++;
                                    }
                                }
                            } else {
                                // Up: the cursor stops at 0, and a list window moves up when the
                                // cursor goes above its first row.
                                if (cargoIndex > 0) {
                                    cargoIndex--;
                                }
                                if (focusArea == 0 && listTopA > cargoIndex) {
                                    listTopA = cargoIndex;
                                }
                                if (focusArea == 2 && listTopB > cargoIndex) {
                                    listTopB = cargoIndex;
                                }
                            }
                        } else {
                            // lastArea is the rightmost column with entries: 2 if the unload list
                            // is non-empty, else 1 if the train carries cargo here, else 0. Moving
                            // right skips an empty column 1. Entering column 1 starts at its row
                            // 0; entering column 2 starts at its first visible row.
                            int lastArea = 2;
                            if (0 == unloadCount) {
                                lastArea = 1;
                                if (0 == manifestCount) {
                                    lastArea = 0;
                                }
                            }
                            if (focusArea < lastArea) {
                                if (focusArea == 0 && 0 == manifestCount) {
                                    focusArea = 2;
                                } else {
                                    focusArea++;
                                }
                                if (focusArea == 1) {
                                    cargoIndex = 0;
                                } else if (focusArea == 2) {
                                    cargoIndex = listTopB;
                                }
                            }
                        }
                    } else if (focusArea > 0) {
                        // Moving left mirrors moving right: from column 2 it skips an empty column
                        // 1, and entering column 0 puts the cursor on its first visible row.
                        if (focusArea == 2 && 0 == manifestCount) {
                            focusArea = 0;
                        } else {
                            focusArea--;
                        }
                        if (focusArea == 1) {
                            cargoIndex = 0;
                        } else if (focusArea == 0) {
                            cargoIndex = listTopA;
                        }
                    }
                    // Select on screen 34 edits the train's cargo at the selected stop; screen 30
                    // only browses.
                    if (screen == 34 && (source == 8 || keyCode == 53 || source == 998)) {
                        if (focusArea == 0) {
                            // A stop takes at most four cargo entries. The cargo added is the high
                            // nibble of the focused packed slot.
                            if (Railroad.currentTrain.countCargo(Railroad.selectedStop) < 4) {
                                Railroad.currentTrain.addCargo(Railroad.selectedStop, loadSlots[cargoIndex] >> 4 & 0xf);
                            }
                        } else if (focusArea == 2) {
                            if (Railroad.currentTrain.countCargo(Railroad.selectedStop) < 4) {
                                Railroad.currentTrain.addCargo(Railroad.selectedStop, unloadSlots[cargoIndex] >> 4 & 0xf);
                            }
                        } else if (focusArea == 1) {
                            // After removing an entry the cursor moves back if it is now past the
                            // end. If nothing is left, focus returns to the load list's first
                            // visible row.
                            Railroad.currentTrain.removeCargo(Railroad.selectedStop, cargoIndex);
                            if (cargoIndex >= Railroad.currentTrain.countCargo(Railroad.selectedStop)) {
                                cargoIndex--;
                                if (0 > cargoIndex) {
                                    focusArea = 0;
                                    cargoIndex = listTopA;
                                }
                            }
                        }
                    }
                }
            }
            // Screens with right label 27 turn select (source 8 or 999) into command 265 with the
            // screen id as source. Screens with left label 27, 29, 30 or 31 do the same for
            // select, so their cases in the 265 switch run.
            if (buttonLabels[screen][0] == 27) {
                if (source == 8 || source == 999) {
                    return handleEvent(265, screen, 0);
                }
            } else if ((buttonLabels[screen][1] == 27 || buttonLabels[screen][1] == 29
                    || buttonLabels[screen][1] == 30 || buttonLabels[screen][1] == 31)
                    && (source == 8 || keyCode == 53 || source == 998)) {
                return handleEvent(265, screen, 0);
            }
        }
        // Events that no case consumed go to the base Widget handling.
        return super.handleEvent(eventId, source, keyCode);
    }

    /**
     * Starts the slide-out toward target. During an earlier slide-out (phase 2), every row's
     * velocity is set to the screen size, so the next tick throws children off screen and the exit
     * ends at once. During a slide-in, position and velocity are cleared so the exit starts from
     * rest. Rows 0..2 then get their stored acceleration back and accelerate away.
     */
    final void beginTransition(int target) {
        if (2 == phase) {
            slides[0][1] = screenHeight << 16;
            slides[1][1] = screenHeight << 16;
            slides[2][1] = screenWidth << 16;
            slides[3][1] = screenWidth << 16;
        } else if (1 == phase) {
            for (int row = 0; row < 4; row++) {
                slides[row][3] = -(slides[row][0] >> 16);
            }
            for (int row = 0; row < 4; row++) {
                fillRange(slides[row], 0, 4, 0);
            }
        }
        nextScreen = target;
        interactive = false;
        phase = 2;
        for (int row = 0; row < 3; row++) {
            slides[row][2] = slides[row][4];
        }
        slides[3][4] = slides[3][0];
    }

    /**
     * Opens game.dat or camp.dat by mode without creating it. A missing store throws
     * RecordStoreNotFoundException, and any exception gives false.
     */
    private static boolean hasSavedGame() {
        boolean found = false;
        try {
            RecordStore store = RecordStore.openRecordStore(false == Railroad.campaignMode ? "game.dat" : "camp.dat", false);
            if (0 != store.getNumRecords()) {
                found = true;
            }
            store.closeRecordStore();
            return found;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Sets a child's text from the string table by stringId, or to text when text is non-null. A
     * missing child is ignored.
     */
    private void setButtonText(int id, int stringId, String text) {
        Widget w;
        if ((w = findChildById(id)) != null) {
            if (text == null) {
                w.setText(Railroad.stringTable.getString(stringId));
                return;
            }
            w.setText(text);
        }
    }

    /**
     * Counts how many of the five language codes occur anywhere in the MIDlet-Jar-URL property. A
     * missing property throws NullPointerException on length, which is caught and returns 0.
     */
    private static int countJarLanguages() {
        int count = 0;
        try {
            String s;
            if ((s = Railroad.instance.getAppProperty("MIDlet-Jar-URL")).length() == 0) {
                return 0;
            }
            // Codes are matched as plain substrings at any position in the URL.
            if (s.indexOf("en") != -1) {
                count++;
            }
            if (s.indexOf("fr") != -1) {
                count++;
            }
            if (s.indexOf("de") != -1) {
                count++;
            }
            if (s.indexOf("es") != -1) {
                count++;
            }
            if (s.indexOf("it") != -1) {
                count++;
            }
        } catch (NullPointerException ex) {
        }
        return count;
    }

    /**
     * Same count as countJarLanguages, but over the language-list application property, falling
     * back to Widget.defaultLangList when it is missing or empty. Splash advance shows the
     * language screen only when both counts exceed 1.
     */
    private static int countLanguageList() {
        int count = 0;
        try {
            String s;
            if ((s = Railroad.instance.getAppProperty("C2M-LangList")) == null) {
                s = Widget.defaultLangList();
            } else if (s.length() == 0) {
                s = Widget.defaultLangList();
            }
            if (s.length() == 0) {
                return 0;
            }
            if (s.indexOf("en") != -1) {
                count++;
            }
            if (s.indexOf("fr") != -1) {
                count++;
            }
            if (s.indexOf("de") != -1) {
                count++;
            }
            if (s.indexOf("es") != -1) {
                count++;
            }
            if (s.indexOf("it") != -1) {
                count++;
            }
        } catch (NullPointerException ex) {
        }
        return count;
    }

    /**
     * Each label id is a base plus the current value: 45+language, 10+sound, 20+music,
     * 40+difficulty. For example, difficulty 2 shows string 42.
     */
    private void updateOptionLabels() {
        Widget v = findChildById(344);
        if (null != v) {
            v.setText(Railroad.stringTable.getString(45 + Railroad.languageIndex));
        }
        v = findChildById(341);
        if (null != v) {
            v.setText(Railroad.stringTable.getString(10 + Railroad.soundOn));
        }
        v = findChildById(342);
        if (null != v) {
            v.setText(Railroad.stringTable.getString(20 + Railroad.musicOn));
        }
        v = findChildById(343);
        if (null != v) {
            v.setText(Railroad.stringTable.getString(40 + Railroad.difficulty));
        }
    }

    /**
     * Names only the language buttons whose code appears in the language list.
     */
    private void updateLanguageLabels() {
        try {
            String s;
            if ((s = Railroad.instance.getAppProperty("C2M-LangList")) == null) {
                s = Widget.defaultLangList();
            } else if (s.length() == 0) {
                s = Widget.defaultLangList();
            }
            Widget v = findChildById(170);
            if (null != v && s.indexOf("en") != -1) {
                v.setText(Railroad.stringTable.getString(45));
            }
            v = findChildById(171);
            if (null != v && s.indexOf("fr") != -1) {
                v.setText(Railroad.stringTable.getString(46));
            }
            v = findChildById(172);
            if (null != v && s.indexOf("de") != -1) {
                v.setText(Railroad.stringTable.getString(47));
            }
            v = findChildById(173);
            if (null != v && s.indexOf("es") != -1) {
                v.setText(Railroad.stringTable.getString(48));
            }
            v = findChildById(174);
            if (null != v && s.indexOf("it") != -1) {
                v.setText(Railroad.stringTable.getString(49));
            }
        } catch (NullPointerException ex) {
            // If application properties cannot be read, the language screen is skipped: screen is
            // advanced to the next id and a transition to it starts.
            beginTransition(++screen);
        }
    }

    /**
     * The on button (180) shows string 11 and the off button (181) string 10, the same ids as
     * 10+soundOn in updateOptionLabels.
     */
    private void updateSoundLabels() {
        Widget v = findChildById(180);
        if (null != v) {
            v.setText(Railroad.stringTable.getString(11));
        }
        v = findChildById(181);
        if (null != v) {
            v.setText(Railroad.stringTable.getString(10));
        }
    }

    /**
     * Title and description come from columns 1 and 2 of the level's row in levelParams, so
     * selectedLevel must be a valid row index.
     */
    private void updateScenarioLabels() {
        Widget v;
        if ((v = findChildById(400)) != null) {
            v.setText(Railroad.stringTable.getString(GameLevel.levelParams[Railroad.selectedLevel][1]));
        }
        if ((v = findChildById(401)) != null) {
            v.setText(Railroad.stringTable.getString(GameLevel.levelParams[Railroad.selectedLevel][2]));
        }
    }

    /**
     * Adds each engine 0..19 whose year has arrived, whose region matches the viewport's and whose
     * price the player can pay.
     */
    private void collectAvailableItems() {
        int year = Railroad.viewport.getYear();
        for (int idx = 0; idx < 20; idx++) {
            if (GameLevel.getEngineYear(idx) <= year
                    && GameLevel.getEngineRegion(idx) == Railroad.viewport.getRegion()
                    && Railroad.viewport.money >= GameLevel.engineTable[idx][1]) {
                // Appends after entryCount, so it relies on the constructor having reset
                // entryCount to 0.
                listIndices[entryCount] = idx;
                entryCount++;
            }
        }
    }

    /**
     * Takes a snapshot of the stop count and puts the cursor and scroll back on the first stop.
     */
    private void resetStopSelection() {
        routeStopCount = Railroad.currentTrain.stopCount;
        scrollTop = 0;
        Railroad.selectedStop = 0;
    }

    /**
     * Looks up objects connected to the train's last stop. With no stops, stop stays -1 and is
     * passed on as it is. Target 0 is selected even when none were found.
     */
    private void refreshCargoList() {
        int stop;
        if ((stop = Railroad.currentTrain.stopCount - 1) >= 0) {
            stop = Railroad.currentTrain.getStop(stop);
        }
        Railroad.targetCount = Railroad.viewport.findConnectedObjects(stop, Railroad.targets);
        Railroad.targetIndex = 0;
        Railroad.targetObject = Railroad.targets[0];
        computeTopCargo(Railroad.targetObject);
    }

    /**
     * Upgrade idx can be bought while bit idx of the object's flag word is clear; buyUpgrade sets
     * that bit.
     */
    private void computeItemAvailability() {
        int idx;
        for (idx = 0; idx < 8; idx++) {
            canBuy[idx] = !Railroad.viewport.getFlagBit(Railroad.cursorIndex, 1 << idx);
        }
        itemCount = idx;
    }

    /**
     * Checks again that the upgrade is unowned and affordable, then pays, adds the price to track
     * value (which computeStats reports) and records the ownership bit.
     */
    private void buyUpgrade() {
        int cost;
        if (true == canBuy[selectedItem] && (cost = upgradeInfo[selectedItem][1]) <= Railroad.viewport.money) {
            Railroad.viewport.addTrackValue(cost);
            Railroad.viewport.addMoney(-cost);
            Railroad.viewport.setFlagBit(Railroad.cursorIndex, 1 << selectedItem);
            canBuy[selectedItem] = false;
        }
    }

    /**
     * Finds the two largest positive supply and demand values of station in one pass over cargo
     * 0..14. A value of 0 never qualifies, so with nothing stocked the indices stay 0.
     */
    private void computeTopCargo(int station) {
        int bestSupply = 0;
        int secondSupply = 0;
        int bestDemand = 0;
        int secondDemand = 0;
        fillRange(topIndices, 0, 4, 0);
        for (int idx = 0; idx < 15; idx++) {
            int supply;
            if ((supply = Railroad.viewport.getStockAt(station, idx)) > bestSupply) {
                // A new best pushes the old best down to second. A value equal to the best takes
                // second place only if it beats the current second: supplies 0, 5, 3, 5 give best
                // index 1 and second index 3.
                secondSupply = bestSupply;
                topIndices[1] = topIndices[0];
                bestSupply = supply;
                topIndices[0] = idx;
            } else if (supply > secondSupply) {
                secondSupply = supply;
                topIndices[1] = idx;
            }
            int demand;
            if ((demand = Railroad.viewport.getDemandAt(station, idx)) > bestDemand) {
                secondDemand = bestDemand;
                topIndices[3] = topIndices[2];
                bestDemand = demand;
                topIndices[2] = idx;
            } else if (demand > secondDemand) {
                secondDemand = demand;
                topIndices[3] = idx;
            }
        }
    }

    /* sorts packed (cargo << 4 | amount) entries by amount, largest first */
    private static void sortByNibble(byte[] slots, int count) {
        // Bubble passes that swap only on a strictly larger amount, so equal amounts keep their
        // order, repeated until a pass makes no swap. Amounts 2, 5, 5 become 5, 2, 5 and then 5,
        // 5, 2 in the first pass; the second pass confirms the order.
        boolean swapped;
        do {
            int prev = 0;
            swapped = false;
            for (int idx = 1; idx < count; idx++) {
                // Only the low nibble is compared, so the cargo index in the high nibble never
                // affects the order.
                if ((slots[idx] & 0xf) - (slots[prev] & 0xf) > 0) {
                    byte tmp = slots[idx];
                    slots[idx] = slots[prev];
                    slots[prev] = tmp;
                    swapped = true;
                }
                prev = idx;
            }
        } while (swapped);
    }

    /**
     * Left list: all fifteen cargo types at the selected stop, zero amounts included, sorted by
     * amount. Right list: only the cargo demanded at the next stop, which wraps to stop 0 after
     * the last.
     */
    private void buildLoadLists() {
        listTopA = 0;
        listTopB = 0;
        setButtonText(515, 0, Railroad.viewport.getObjName(Railroad.currentTrain.getStop(Railroad.selectedStop)) + " "
                + Railroad.stringTable.getString(52));
        String nextName;
        // The header for the next stop names the stop itself on routes under two stops, and stop 0
        // after the last stop.
        if (Railroad.currentTrain.stopCount < 2) {
            nextName = Railroad.viewport.getObjName(Railroad.currentTrain.getStop(Railroad.selectedStop));
        } else if (Railroad.currentTrain.stopCount <= Railroad.selectedStop + 1) {
            nextName = Railroad.viewport.getObjName(Railroad.currentTrain.getStop(0));
        } else {
            nextName = Railroad.viewport.getObjName(Railroad.currentTrain.getStop(Railroad.selectedStop + 1));
        }
        setButtonText(516, 0, nextName + " " + Railroad.stringTable.getString(53));
        loadCount = 0;
        for (int idx = 0; idx < 15; idx++) {
            int amount = Railroad.viewport.getStockAt(Railroad.currentTrain.getStop(Railroad.selectedStop), idx);
            // Packs cargo<<4 | amount, so amounts must fit in four bits. Cargo 8 and up gives a
            // negative byte, which is why readers mask after shifting: cargo 9 with amount 3 is
            // 0x93, byte -109, and (-109 >> 4) & 0xf gives 9.
            loadSlots[loadCount++] = (byte) (idx << 4 | amount);
        }
        sortByNibble(loadSlots, loadCount);
        int nextStop;
        // The next stop wraps to stop 0 once the selected stop is the last one.
        if (Railroad.selectedStop + 1 >= Railroad.currentTrain.stopCount) {
            nextStop = 0;
        } else {
            nextStop = Railroad.selectedStop + 1;
        }
        unloadCount = 0;
        for (int idx = 0; idx < 15; idx++) {
            int amount;
            if ((amount = Railroad.viewport.getDemandAt(Railroad.currentTrain.getStop(nextStop), idx)) > 0) {
                unloadSlots[unloadCount++] = (byte) (idx << 4 | amount);
            }
        }
        sortByNibble(unloadSlots, unloadCount);
    }

    /**
     * Screen 30 lists stock and demand at the cursor object itself, both limited to amounts above
     * 0, with the same packing and sort as buildLoadLists.
     */
    private void buildStationLoadLists() {
        listTopA = 0;
        listTopB = 0;
        setButtonText(515, 0, Railroad.viewport.getObjName(Railroad.cursorIndex) + " " + Railroad.stringTable.getString(52));
        setButtonText(516, 0, Railroad.viewport.getObjName(Railroad.cursorIndex) + " " + Railroad.stringTable.getString(53));
        loadCount = 0;
        for (int idx = 0; idx < 15; idx++) {
            int amount;
            if ((amount = Railroad.viewport.getStockAt(Railroad.cursorIndex, idx)) > 0) {
                loadSlots[loadCount++] = (byte) (idx << 4 | amount);
            }
        }
        sortByNibble(loadSlots, loadCount);
        unloadCount = 0;
        for (int idx = 0; idx < 15; idx++) {
            int amount;
            if ((amount = Railroad.viewport.getDemandAt(Railroad.cursorIndex, idx)) > 0) {
                unloadSlots[unloadCount++] = (byte) (idx << 4 | amount);
            }
        }
        sortByNibble(unloadSlots, unloadCount);
    }

    /**
     * A negative group loads everything. Group 4 loads the title and background fill; group 1
     * loads the menu bar, gear strip, icon sheets, soft-key bar pieces and tile. Each image loads
     * only while its field is null, so repeated calls load nothing new.
     */
    private static void loadImages(int group) {
        if (4 == group || group < 0) {
            if (null == Railroad.titleImage) {
                Railroad.titleImage = Railroad.loadImage("bg_head.png");
            }
            if (null == Railroad.bgFillImage) {
                Railroad.bgFillImage = Railroad.loadImage("bg_fill.png");
            }
        }
        if (1 == group || group < 0) {
            if (null == Railroad.menuBarImage) {
                Railroad.menuBarImage = Railroad.loadImage("m_bar.png");
            }
            if (null == gearImage) {
                gearImage = Railroad.loadImage("m_gear.png");
            }
        }
        if (1 == group || group < 0) {
            if (null == iconSheet) {
                iconSheet = Railroad.loadImage("m_icon.png");
            }
            if (null == trainIcons) {
                trainIcons = Railroad.loadImage("t_icon.png");
            }
            // The three skBar piece images are guarded by skBar alone and load together with it.
            if (null == skBar) {
                skBar = Railroad.loadImage("sk_bar.png");
                skBarLeft = Railroad.loadImage("skbar_left.png");
                skBarRight = Railroad.loadImage("skbar_right.png");
                skBarCenter = Railroad.loadImage("skbar_center.png");
            }
            if (null == tileImage) {
                tileImage = Railroad.loadImage("m_tile.png");
            }
        }
    }

    /**
     * Timer callback. timerId is the value the timer was registered with: 80 for slides, 1000 or
     * 2000 for the splash advance, 2399 for a message. Apart from the early returns, each call
     * ends by updating the level's mission (when a level exists), fixing soft-key labels and
     * repainting.
     */
    public final void updateScroll(int elapsed, int timerId) {
        // Serves the music restart that event 275 queued; the 500 ms sleep blocks the calling
        // thread.
        if (restartMusic) {
            Railroad.stopSound();
            try {
                Thread.sleep(500L);
            } catch (Exception ex) {
            }
            Railroad.playSound(0, true);
            restartMusic = false;
        }
        // A gap of more than twice the period counts as one period: a 500 ms stall on the 80 ms
        // timer advances by 80.
        if (elapsed > 2 * timerId) {
            elapsed = timerId;
        }
        // The message timer expires: the message widget goes and the usual 80 ms tick is restored.
        if (2399 == timerId) {
            Widget message = findChildById(2399);
            if (null != message) {
                message.destroy();
                GameCanvas.removeTimer(this);
                GameCanvas.addTimer(this, 80);
            }
        } else if (timerId == 80) {
            // Logo screen 2 animates here instead of sliding.
            if (screen == 2) {
                int height = Railroad.logoImage.getHeight();
                int step = height / 5;
                // Bounce: frame advances each 80 ms tick until 6, then jumps to 3 and the drop
                // stage begins.
                if (phase == 0) {
                    frame++;
                    if (frame >= 6) {
                        frame = 3;
                        phase++;
                    }
                } else if (phase == 1) {
                    // Drop: every 120 ms of elapsed time, frame grows by a fifth of the logo
                    // height. At the full height, phase 2 starts and a 1000 ms timer replaces the
                    // 80 ms one; its tick advances the splash.
                    logoTimer += elapsed;
                    if (logoTimer >= 120) {
                        logoTimer = 0;
                        frame += step;
                        if (frame >= height) {
                            frame = 0;
                            phase++;
                            GameCanvas.removeTimer(this);
                            GameCanvas.addTimer(this, 1000);
                        }
                    }
                }
            } else {
                // Each tick adds velocity to position and acceleration to velocity, all in 16.16
                // fixed point, and keeps the whole-pixel change in column 3.
                boolean done = true;
                for (int row = 0; row < 4; row++) {
                    int before = slides[row][0] >> 16;
                    int velocity = slides[row][1];
                    slides[row][0] += slides[row][1];
                    slides[row][1] += slides[row][2];
                    // A row is cleared once it passes below 0 or its velocity turns from negative
                    // to non-negative, which ends a slide-in exactly at rest. Exits start at
                    // velocity 0, so this test never stops them.
                    if (slides[row][0] < 0 || velocity < 0 && slides[row][1] >= 0) {
                        fillRange(slides[row], 0, 4, 0);
                    }
                    int after = slides[row][0] >> 16;
                    slides[row][3] = after - before;
                    // During a slide-in, the screen has settled when no row moved a whole pixel
                    // this tick. During a slide-out, a row holds completion while it has
                    // acceleration and its position is below the larger screen dimension.
                    if (-1 == nextScreen) {
                        if (slides[row][3] != 0) {
                            done = false;
                        }
                    } else {
                        int pos;
                        if (0 != slides[row][2] && ((pos = slides[row][0] >> 16) < screenWidth || pos < screenHeight)) {
                            done = false;
                        }
                    }
                }
                if (-1 != nextScreen) {
                    if (done) {
                        // A finished exit drops the screen images and deactivates this screen.
                        // Targets 0..59 build the next GameScreen.
                        int target = nextScreen;
                        trainImage = null;
                        mapImage = null;
                        deactivate();
                        if (60 > target && target >= 0) {
                            // Entering a main menu also drops the splash images. If a level is
                            // running, the level is shut down and music restarts.
                            if (6 == target || 46 == target || 7 == target) {
                                Railroad.logoImage = null;
                                Railroad.webImage = null;
                                if (null != Railroad.viewport) {
                                    GameLevel.shutdown();
                                    Railroad.stopSound();
                                    if (0 != Railroad.musicOn) {
                                        Railroad.playSound(0, true);
                                    }
                                }
                            }
                            Railroad.activeScreen = new GameScreen(target);
                            return;
                        }
                        // Targets 60 and up leave the menus. With a level, 63 enters viewport mode
                        // 4, 61 resumes, 62 opens the build menu and any other enters mode -1.
                        Railroad.activeScreen = null;
                        Railroad.stopSound();
                        if (null != Railroad.viewport) {
                            if (63 == target) {
                                Railroad.viewport.enterMode(4);
                                return;
                            }
                            if (61 == target) {
                                Railroad.viewport.resume();
                                return;
                            }
                            if (62 == target) {
                                Railroad.viewport.openBuildMenu();
                                return;
                            }
                            Railroad.viewport.enterMode(-1);
                            return;
                        }
                        // With no level, a new GameLevel starts at selectedLevel.
                        new GameLevel(null, Railroad.selectedLevel);
                        return;
                    }
                } else if (done) {
                    // The save screen saves once its slide-in settles, to the file for the current
                    // mode: failure goes to 42, success to the level after a year end or to the
                    // pause menu otherwise.
                    if (screen == 15 && false == interactive) {
                        if (false == Railroad.viewport.saveGame(false == Railroad.campaignMode ? "game.dat" : "camp.dat")) {
                            beginTransition(42);
                        } else if (Railroad.viewport.yearEnded) {
                            beginTransition(60);
                        } else {
                            beginTransition(17);
                        }
                    }
                    phase = 0;
                    interactive = true;
                }
            }
        }
        // Any timer other than 80 on splash screens advances the splash sequence; screen 43 ends
        // the game instead.
        if (80 != timerId) {
            switch (screen) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 43:
                case 44: {
                    if (43 == screen) {
                        deactivate();
                        Railroad.activeScreen = null;
                        Railroad.canvas.stopGame();
                        return;
                    }
                    // The next splash is the following id. Language select 1 is kept only when the
                    // jar URL and the language list each name more than one language; otherwise it
                    // is skipped for 2. Screen 44 always goes to 43.
                    int next = screen + 1;
                    if (1 == next && countJarLanguages() > 1 && countLanguageList() > 1) {
                        next = 1;
                    } else if (1 == next) {
                        next++;
                    }
                    if (44 == screen) {
                        next = 43;
                    }
                    // The buy-menu test treats a missing property, which throws
                    // NullPointerException, as no buy menu.
                    boolean buyMenu = false;
                    try {
                        String s;
                        if ((s = ((MIDlet) Railroad.instance).getAppProperty("C2M-BuySetup")).length() > 0
                                && s.indexOf("menu") != -1 && s.indexOf("exit") != -1) {
                            buyMenu = true;
                        }
                    } catch (NullPointerException ex) {
                    }
                    // Applies only when heading to main menu 6 (or 46 in demo builds): without
                    // loaded preferences it goes to options 10; with them and no buy menu it goes
                    // to 7; with a buy menu the target is kept.
                    if (6 != next && (46 != next || !demo) || false != Railroad.prefsLoaded) {
                        if (6 != next && (46 != next || !demo) || true != Railroad.prefsLoaded || buyMenu) {
                            if ((6 == next || 46 == next && demo) && !buyMenu) {
                                next = 7;
                            }
                        } else {
                            next = 7;
                        }
                    } else {
                        next = 10;
                    }
                    deactivate();
                    // The first advance from a screen built with id 0 rebuilds it as 51, so splash
                    // 0 is shown twice before the sequence moves on.
                    if (!introShown) {
                        introShown = true;
                        next = 51;
                    }
                    if (!outroShown && screen == 43) {
                        outroShown = true;
                        next = 43;
                    }
                    Railroad.activeScreen = new GameScreen(next);
                    return;
                }
                default:
                    break;
            }
        }
        // While a level dialog panel is open, the soft keys show its labels: 29 and 28 on page -4,
        // 27 and 43 on any other page. Otherwise they show this screen's own labels again.
        boolean levelDialog = false;
        if (Railroad.viewport != null) {
            Railroad.viewport.updateMission();
            if (Railroad.viewport.dialogPanel != null) {
                levelDialog = true;
                leftButton.setText(Railroad.stringTable.getString(Railroad.viewport.dialogPage == -4 ? 29 : 27));
                rightButton.setText(Railroad.stringTable.getString(Railroad.viewport.dialogPage == -4 ? 28 : 43));
            } else {
                leftButton.setText(Railroad.stringTable.getString(leftLabelId));
                rightButton.setText(Railroad.stringTable.getString(rightLabelId));
            }
        }
        // The screen's own dialog relabels the keys: 25 and 22 for the save-failure notice, 29 and
        // 28 for a confirmation.
        if (dialogOpen && !levelDialog) {
            if (saveFailedNotice) {
                leftButton.setText(Railroad.stringTable.getString(25));
                rightButton.setText(Railroad.stringTable.getString(22));
            } else {
                leftButton.setText(Railroad.stringTable.getString(29));
                rightButton.setText(Railroad.stringTable.getString(28));
            }
        }
        // Industry info shows label 22 on the left key while the unit is for sale (state 2) but
        // costs more than the player has.
        if (screen == 23 && 2 == Railroad.viewport.getUnitState(selectedRoute)
                && Railroad.viewport.money < Railroad.viewport.getUnitPrice(selectedRoute)) {
            leftButton.setText(Railroad.stringTable.getString(22));
        }
        // Repaints on every tick, since slides and held-key arrows change without any other
        // repaint.
        repaintSelf();
    }

    /**
     * Nothing is drawn while flag bit 0x1000 is set or the screen is inactive. The level dialog is
     * drawn over the screen only once it is interactive.
     */
    public final void paint(Graphics g) {
        if (0 == (flags & 0x1000) && null != g && null != children && active) {
            // Offsets are taken from the slide positions now, so children and paintSelf use the
            // same values during this frame.
            offsetA = slides[0][0] >> 16;
            offsetB = slides[1][0] >> 16;
            offsetC = slides[2][0] >> 16;
            if (null == children) {
                g.setClip(x, y, width, height);
                paintSelf(g);
                return;
            }
            try {
                int size = children.size();
                for (int idx = 0; idx < size; idx++) {
                    Widget child;
                    // Top children move up by offsetA, bottom ones down by offsetB and left ones
                    // left by offsetC. As the offsets fall to 0 during a slide-in, the children
                    // reach their resting layout.
                    int side = ((child = (Widget) children.elementAt(idx)).flags & 0x70000000) >>> 28;
                    if (0 != side) {
                        if (0 == --side) {
                            child.y -= offsetA;
                        } else if (1 == side) {
                            child.y += offsetB;
                        } else if (2 == side) {
                            child.x -= offsetC;
                        }
                    }
                }
                // Each child is painted and then shifted back at once, so its stored position
                // always stays the resting layout.
                g.setClip(x, y, width, height);
                paintSelf(g);
                int count = children.size();
                for (int idx = 0; idx < count; idx++) {
                    Widget child = (Widget) children.elementAt(idx);
                    child.paint(g);
                    int side = (child.flags & 0x70000000) >>> 28;
                    if (0 != side) {
                        if (0 == --side) {
                            child.y += offsetA;
                        } else if (1 == side) {
                            child.y -= offsetB;
                        } else if (2 == side) {
                            child.x += offsetC;
                        }
                    }
                }
            } catch (RuntimeException ex) {
            }
            // The screen's dialog is drawn last, over the children, with its framed background and
            // clipped to its own rectangle.
            if (dialog != null) {
                drawWidgetBackground(g, dialog);
                g.setClip(x, y, width, height);
                g.clipRect(dialog.x, dialog.y, dialog.width, dialog.height);
                dialog.paintSelf(g);
            }
            if (Railroad.viewport != null && Railroad.viewport.dialogPanel != null && interactive) {
                Railroad.viewport.drawDialog(g);
            }
        }
    }

    private static void drawLabelRule(Graphics g, Widget label) {
        int textWidth = label.getFont().measurePrefix(label.text, -1);
        int lineY = label.y + label.height;
        int lineX = label.x + label.width / 2 - (textWidth >> 1);
        g.drawLine(lineX, lineY, lineX + textWidth, lineY);
        g.drawLine(lineX, lineY + 2, lineX + textWidth, lineY + 2);
    }

    /**
     * Draws the screen-specific content under the children: splash fills, the logo animation, the
     * menu background and gear strip, and one painter per info screen.
     */
    public final void paintSelf(Graphics g) {
        // The logo image holds four strips stacked vertically. The logo is clipped to one strip,
        // and the image is shifted up by logoFrame strips to show that frame.
        if (2 == screen) {
            g.setColor(2702402);
            g.fillRect(0, 0, width, height);
            int logoWidth = Railroad.logoImage.getWidth();
            int logoHeight = Railroad.logoImage.getHeight() / 4;
            int logoX = (screenWidth - logoWidth) / 2;
            int logoY = (screenHeight - logoHeight) / 2;
            int logoFrame;
            // After the bounce, strip 3 stays showing.
            if (0 != phase) {
                logoFrame = 3;
            } else {
                logoFrame = bounceOffsets[frame * 80 / 120];
            }
            resetClip(g);
            g.clipRect(logoX, logoY, logoWidth, logoHeight);
            g.drawImage(Railroad.logoImage, logoX, logoY - logoFrame * logoHeight, 0);
            resetClip(g);
            // The second image sits 10 px below the logo. During the bounce it slides in from the
            // right edge: frame 0 draws it at screenWidth and frame 3 halfway to its centred x.
            int webY = (screenHeight + logoHeight) / 2 + 10;
            int webX;
            if (phase != 0) {
                webX = (screenWidth - Railroad.webImage.getWidth()) / 2;
            } else {
                int finalX = (screenWidth - Railroad.webImage.getWidth()) / 2;
                webX = screenWidth - (screenWidth - finalX) * frame / 6;
            }
            g.drawImage(Railroad.webImage, webX, webY, 0);
            return;
        }
        if (screen != 0 && screen != 2 && screen != 3 && screen != 4 && screen != 43 && screen != 44) {
            // The victory screen loads its train picture on first paint and draws nothing more
            // until it loads. It underlines labels 530..532 and draws the soft-key bar.
            if (16 == screen) {
                g.setColor(13480826);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (null == trainImage) {
                    trainImage = Railroad.loadImage("victrain.png");
                    if (null == trainImage) {
                        return;
                    }
                }
                g.drawImage(trainImage, 0, screenHeight - trainImage.getHeight(), 0);
                g.setColor(0);
                for (int id = 530; id <= 532; id++) {
                    Widget label = findChildById(id);
                    if (null != label) {
                        drawLabelRule(g, label);
                    }
                }
                // Soft-key bar: centre pieces are tiled across the full width, then the caps are
                // drawn with anchors 20 (TOP|LEFT) at x 0 and 24 (TOP|RIGHT) at screenWidth.
                // offsetB moves the bar with the bottom slide.
                if (skBarLeft != null && skBarRight != null && skBarCenter != null) {
                    int remaining = screenWidth;
                    int barX = 0;
                    while (remaining > 0) {
                        g.drawImage(skBarCenter, barX, screenHeight - skBar.getHeight() + 3 + offsetB, 0);
                        remaining -= skBarCenter.getWidth();
                        barX += skBarCenter.getWidth();
                    }
                    g.drawImage(skBarLeft, 0, screenHeight - skBar.getHeight() + 3 + offsetB, 20);
                    g.drawImage(skBarRight, screenWidth, screenHeight - skBar.getHeight() + 3 + offsetB, 24);
                }
                return;
            }
            // Menu background: black fill, then fill tiles stacked under the title image, with the
            // title centred at the top (anchor 17 is HCENTER|TOP).
            if (screen >= 1 && screen != 2 && screen != 4 && screen != 3 && screen != 43 && screen != 44) {
                loadImages(-1);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // With screen height 320, title height 80 and fill height 60, fill tiles land at y
                // 80, 140, 200 and 260.
                for (int fillY = screenHeight - Railroad.titleImage.getHeight(); fillY > 0;
                        fillY -= Railroad.bgFillImage.getHeight()) {
                    g.drawImage(Railroad.bgFillImage, screenWidth >> 1, screenHeight - fillY, 17);
                }
                g.drawImage(Railroad.titleImage, screenWidth >> 1, 0, 17);
                if (skBarLeft != null && skBarRight != null && skBarCenter != null) {
                    int remaining = screenWidth;
                    int barX = 0;
                    while (remaining > 0) {
                        g.drawImage(skBarCenter, barX, screenHeight - skBar.getHeight() + 3 + offsetB, 0);
                        remaining -= skBarCenter.getWidth();
                        barX += skBarCenter.getWidth();
                    }
                    g.drawImage(skBarLeft, 0, screenHeight - skBar.getHeight() + 3 + offsetB, 20);
                    g.drawImage(skBarRight, screenWidth, screenHeight - skBar.getHeight() + 3 + offsetB, 24);
                }
                // Gear strip height for each screen: the number of menu rows and whether the first
                // row slot is left empty.
                if (screen == 17) {
                    drawStripRows(g, 7, false);
                } else if (screen == 1) {
                    drawStripRows(g, 5, true);
                } else if (screen == 5) {
                    drawStripRows(g, 2, true);
                } else if (screen == 46 && demo) {
                    drawStripRows(g, 5, true);
                } else if (screen == 7) {
                    drawStripRows(g, 5, true);
                } else if (screen == 6) {
                    drawStripRows(g, 5, true);
                } else if (screen == 26) {
                    drawStripRows(g, 5, false);
                } else if (screen == 10) {
                    drawStripRows(g, 4, true);
                } else if (screen == 12 || screen == 48 || screen == 13) {
                    drawStripRows(g, 6, false);
                } else if (screen == 31) {
                    drawStripRows(g, 3, true);
                } else if (screen == 23) {
                    drawStripRows(g, 1, true);
                } else if (screen == 39) {
                    drawStripRows(g, 6, false);
                } else if (screen == 22 || screen == 21) {
                    drawStripRows(g, 2, true);
                } else if (screen == 25) {
                    drawStripRows(g, 4, true);
                }
                // Children with the top flag bit (0x80000000) get a tiled, framed background drawn
                // under them.
                int size = children.size();
                for (int idx = 0; idx < size; idx++) {
                    Widget child;
                    if (((child = (Widget) children.elementAt(idx)).flags & 0x80000000) == Integer.MIN_VALUE) {
                        drawWidgetBackground(g, child);
                    }
                }
            }
            // Picks the painter for the screen. Scenario screens 8 and 9 draw the map preview
            // instead.
            if (screen != 9 && screen != 8) {
                if (screen == 28) {
                    paintStationConnect(g);
                    return;
                }
                if (screen == 30) {
                    paintTransferLists(g);
                    return;
                }
                if (screen == 26) {
                    paintStationRating(g);
                    return;
                }
                if (screen == 27) {
                    paintStationSelect(g);
                    return;
                }
                if (screen == 29) {
                    paintUpgradeList(g);
                    return;
                }
                if (screen == 32) {
                    paintTrainList(g);
                    return;
                }
                if (screen == 31) {
                    if (null != Railroad.currentTrain) {
                        paintTrainPanel(g);
                        return;
                    }
                } else {
                    if (screen == 36) {
                        paintTrainPurchase(g);
                        return;
                    }
                    if (screen == 33) {
                        paintTrainRoute(g);
                        return;
                    }
                    if (screen == 35) {
                        paintTrainDest(g);
                        return;
                    }
                    if (screen == 34) {
                        paintLoadScreen(g);
                        return;
                    }
                    if (screen == 22) {
                        paintResourceInfo(g);
                        return;
                    }
                    if (screen == 23) {
                        paintIndustryInfo(g);
                        return;
                    }
                    if (screen == 37) {
                        paintBackdrop(g);
                        return;
                    }
                    if (screen == 38) {
                        paintPlain(g);
                        return;
                    }
                    if (screen == 15) {
                        Widget bar = findChildById(360);
                        if (null != bar && 0 != Railroad.menuIndex) {
                            g.setColor(255);
                            g.setClip(x, y, width, height);
                            g.clipRect(bar.x, bar.y, bar.width, bar.height);
                            // menuIndex is a 0..256 progress value: 128 fills half the bar.
                            int filled = Railroad.menuIndex * bar.width >> 8;
                            g.fillRect(bar.x, bar.y, filled, bar.height);
                        }
                    }
                }
                return;
            }
            drawMapPanel(g);
            return;
        }
        // Splash screens without a painter are a plain fill of the whole widget.
        if (3 == screen) {
            g.setColor(16777215);
        } else {
            g.setColor(0);
        }
        g.fillRect(0, 0, width, height);
    }

    /**
     * Draws the gear strip that backs a menu column. The gear image holds three equal columns: the
     * middle band shows column 2, the left cap column 0 and the right cap column 1.
     */
    private void drawStripRows(Graphics g, int rows, boolean skipFirst) {
        int tileWidth = gearImage.getWidth() / 3;
        int stripHeight = gearImage.getHeight();
        int leftX = screenWidth / 2 - 78 - tileWidth;
        int stripY = 45 + offsetB;
        int skipped = 0;
        if (skipFirst) {
            skipped = 1;
        }
        // Each row below seven removes 26 px, and skipFirst moves the top down one 26 px row: 5
        // rows with skipFirst start 26 px lower and are 52 px shorter, while 7 rows without it use
        // the full image height.
        if (skipFirst && 7 - rows >= skipped) {
            stripY += 26;
            stripHeight -= 26;
        }
        if (7 - rows > skipped) {
            stripHeight -= 26 * (7 - rows - skipped);
        }
        resetClip(g);
        g.setClip(leftX, stripY, tileWidth, stripHeight);
        g.drawImage(gearImage, leftX, stripY, 0);
        // The band is 156 px wide and centred on the screen, with the caps just outside it.
        for (int tileX = screenWidth / 2 - 78; tileX < screenWidth / 2 - 78 + 156; tileX += tileWidth) {
            g.setClip(tileX, stripY, tileWidth, stripHeight);
            g.drawImage(gearImage, tileX - (tileWidth << 1), stripY, 0);
        }
        int rightX = screenWidth / 2 - 78 + 156;
        g.setClip(rightX, stripY, tileWidth, stripHeight);
        g.drawImage(gearImage, rightX - tileWidth, stripY, 0);
    }

    /**
     * Shows the selected level's preview from a sheet of 102 by 66 pixel cells, four per row.
     */
    private void drawMapPanel(Graphics g) {
        if (null == mapImage) {
            mapImage = Railroad.loadImage("m_maps.png");
        }
        Widget panel = findChildById(742);
        int top = panel.y;
        int left = screenWidth / 2 - 51;
        if (null != mapImage) {
            g.setClip(left, top, 102, 66);
            // Level & 3 picks the column and level >> 2 the row: level 6 uses the cell at (204,
            // 66).
            g.drawImage(mapImage, left - 102 * (Railroad.selectedLevel & 3), top - 66 * (Railroad.selectedLevel >> 2), 0);
        }
        if (screen != 8) {
            // The left and right arrows appear only on scenario select, where drawNavArrows hides
            // them at the ends of the range.
            drawNavArrows(g, left - spriteRects[16][2] - 4, left + 102 + 4, top + 33);
        }
    }

    /**
     * Icons come from trainIcons, a grid four icons wide of 20 by 20 cells: icon i is at (i%4*20,
     * i/4*20), so icon 6 is at (40, 20).
     */
    private void paintResourceInfo(Graphics g) {
        Widget.getFontFor(255, 2);
        Widget label;
        if ((label = findChildById(754)) == null) {
            return;
        }
        resetClip(g);
        int iconX = screenWidth / 2 - 40;
        int iconY = label.y + (label.height >> 1) - 10;
        int cargo;
        // Only cargo 0..7 at the selected object has icons here.
        if ((cargo = Railroad.viewport.getCargoAt(Railroad.viewport.selectIndex, 0)) >= 0 && cargo <= 7) {
            byte secondary;
            // A secondary icon, when present, goes on the left; the primary icon then moves right
            // and the label switches to string 739. Without a secondary, the primary is centred.
            if ((secondary = GameLevel.secondarySlots[cargo]) > -1) {
                int srcX = secondary % 4 * 20;
                int srcY = secondary / 4 * 20;
                resetClip(g);
                g.setClip(iconX, iconY, 20, 20);
                g.drawImage(trainIcons, iconX - srcX, iconY - srcY, 0);
            }
            byte primary;
            if ((primary = GameLevel.cargoSlots[cargo]) > -1) {
                int srcX = primary % 4 * 20;
                int srcY = primary / 4 * 20;
                int primaryX;
                // The primary icon is centred when there is no secondary, and moved right of it
                // otherwise.
                if (GameLevel.secondarySlots[cargo] < 0) {
                    primaryX = screenWidth / 2 - 10;
                } else {
                    primaryX = screenWidth / 2 + 20;
                    label.setText(Railroad.stringTable.getString(739));
                }
                resetClip(g);
                g.setClip(primaryX, iconY, 20, 20);
                g.drawImage(trainIcons, primaryX - srcX, iconY - srcY, 0);
            }
            Widget nameLabel;
            if ((nameLabel = findChildById(753)) != null) {
                nameLabel.setText(Railroad.stringTable.getString(351 + primary));
            }
        }
    }

    /**
     * Fills the four bond slots. Active bonds show their rate and due date. At most one free slot
     * per refresh gets an offer, stored as a negative bonus; the others get string 766 and a bonus
     * of 0.
     */
    private void updateBondLabels() {
        computeStats();
        boolean offered = false;
        for (int idx = 0; idx < 4; idx++) {
            Widget v = findChildById(770 + idx);
            if (null != v) {
                if (Railroad.viewport.isContractActive(idx)) {
                    int bonus = Railroad.viewport.getContractBonus(idx);
                    String text;
                    // Bonds younger than 108 show a due year, older ones a month name.
                    if (Railroad.viewport.getContractAge(idx) < 108) {
                        text = Railroad.stringTable.getString(763) + ": " + bonus + "% due "
                                + Railroad.viewport.getContractYear(idx);
                    } else {
                        text = Railroad.stringTable.getString(763) + ": " + bonus + "% due "
                                + Railroad.viewport.getContractMonthName(idx);
                    }
                    v.setText(text);
                } else if (0 == idx && 0 == Railroad.balanceSheet[6]
                        || !offered && 2 * Railroad.balanceSheet[6] < Railroad.balanceSheet[7]) {
                    // An offer needs slot 0 with no bonds yet, or debt (row 6) under half of net
                    // worth (row 7). Since offered flips after the first offer, later slots cannot
                    // get another one.
                    int rate;
                    if (100 > Railroad.balanceSheet[7]) {
                        rate = 15;
                    } else {
                        // Net worth below 100 gives 15%. Otherwise, with debt under 50% of worth,
                        // worth above 200 and no debt gives 6%; any other case takes the larger of
                        // 6+(200-worth)/11 and 6+ratio/5. Worth 150 and ratio 20 give 10%; worth
                        // 300 and ratio 10 give 8%.
                        int debtRatio = 100 * (Railroad.balanceSheet[5] + Railroad.balanceSheet[6]) / Railroad.balanceSheet[7];
                        int netWorth = Railroad.balanceSheet[7];
                        if (debtRatio < 50 && netWorth >= 100) {
                            if (netWorth > 200 && debtRatio <= 0) {
                                rate = 6;
                            } else {
                                // Above a worth of 200, byWorth drops below 6 (300 gives -3), so
                                // byDebt decides.
                                int byWorth = 6 + (200 - netWorth) / 11;
                                int byDebt = 6 + debtRatio / 5;
                                if (byWorth > byDebt) {
                                    rate = byWorth;
                                } else {
                                    rate = byDebt;
                                }
                            }
                        } else {
                            rate = 15;
                        }
                    }
                    v.setText(Railroad.stringTable.getString(765) + " @ " + rate + "%");
                    // The negative value marks an offer; command 770..773 opens the confirmation
                    // variant for it, and accepting negates it back into the rate.
                    Railroad.viewport.setContractBonus(idx, -rate);
                    offered = true;
                } else {
                    v.setText(Railroad.stringTable.getString(766));
                    Railroad.viewport.setContractBonus(idx, 0);
                }
            }
        }
    }

    /**
     * Fills the year, revenue, expenses, profit and industry income labels, with amounts through
     * formatMoney.
     */
    private void updateCorpInfoLabels() {
        Widget v = findChildById(505);
        if (null != v) {
            String text;
            // After a year end, the label shows the previous year with string 752 appended.
            if (Railroad.viewport.yearEnded) {
                text = "" + (Railroad.viewport.getYear() - 1) + Railroad.stringTable.getString(752);
            } else {
                text = "" + Railroad.viewport.getYear();
            }
            v.setText(text);
        }
        int revenue = Railroad.viewport.revenue;
        v = findChildById(506);
        if (null != v) {
            v.setText(formatMoney(revenue));
        }
        int expenses = Railroad.viewport.computeExpenses();
        v = findChildById(507);
        if (null != v) {
            v.setText(formatMoney(expenses));
        }
        int profit = revenue - expenses;
        v = findChildById(508);
        if (null != v) {
            v.setText(formatMoney(profit));
        }
        v = findChildById(504);
        if (null != v) {
            v.setText(formatMoney(Railroad.viewport.industryIncome));
        }
    }

    private void paintBackdrop(Graphics g) {
        Widget.getFontFor(255, 2);
        resetClip(g);
        g.setColor(0);
    }

    /**
     * Builds the balance sheet: 0 cash, 1 trains, 2 track, 3 owned units, 4 total assets, 5
     * overdraft, 6 bonds, 7 net worth. Amounts are in thousands, as formatMoney expects.
     */
    public static void computeStats() {
        Railroad.balanceSheet[0] = Railroad.viewport.money;
        if (Railroad.balanceSheet[0] < 0) {
            Railroad.balanceSheet[5] = -Railroad.balanceSheet[0];
            Railroad.balanceSheet[0] = 0;
        } else {
            Railroad.balanceSheet[5] = 0;
        }
        Railroad.balanceSheet[1] = 0;
        for (Train train = Train.first; null != train; train = train.next) {
            // Player trains depreciate over 119 ages: the value is (119-age)*price/120, so a
            // price-100 engine at age 59 is worth 50, and one at age 119 or over is worth nothing.
            if (0 == train.owner && train.age < 119) {
                int left = 119 - train.age;
                int value = left * GameLevel.engineTable[train.engineType][1] / 120;
                Railroad.balanceSheet[1] += value;
            }
        }
        Railroad.balanceSheet[2] = Railroad.viewport.trackValue;
        Railroad.balanceSheet[3] = 0;
        // Counts the costs of units in state 0, the state that command 600 sells from.
        for (int i = 0; i < Railroad.viewport.unitCount; i++) {
            if (0 == Railroad.viewport.getUnitState(i)) {
                Railroad.balanceSheet[3] += Railroad.viewport.getUnitCost(i);
            }
        }
        Railroad.balanceSheet[4] = Railroad.balanceSheet[0] + Railroad.balanceSheet[1] + Railroad.balanceSheet[2]
                + Railroad.balanceSheet[3];
        // Each active bond counts 100 of debt.
        Railroad.balanceSheet[6] = 0;
        for (int i = 0; i < 4; i++) {
            if (Railroad.viewport.isContractActive(i)) {
                Railroad.balanceSheet[6] += 100;
            }
        }
        // Net worth is assets minus overdraft and bonds: cash 0, overdraft 50, assets 400 and two
        // bonds give 400 - 250 = 150.
        Railroad.balanceSheet[7] = Railroad.balanceSheet[4] - (Railroad.balanceSheet[5] + Railroad.balanceSheet[6]);
    }

    /**
     * Widgets 550..557 show balance-sheet rows 0..7 in order.
     */
    private void updateStatLabels() {
        computeStats();
        for (int idx = 0; idx < 8; idx++) {
            Widget v = findChildById(550 + idx);
            if (null != v) {
                v.setText(formatMoney(Railroad.balanceSheet[idx]));
            }
        }
    }

    /**
     * Victory labels: net worth, player train count and years played as tick/12.
     */
    private void updateVictoryLabels() {
        computeStats();
        Widget v = findChildById(557);
        if (null != v) {
            v.setText(formatMoney(Railroad.balanceSheet[7]));
        }
        v = findChildById(551);
        if (null != v) {
            int count = 0;
            for (Train train = Train.first; null != train; train = train.next) {
                if (0 == train.owner) {
                    count++;
                }
            }
            v.setText("" + count);
        }
        v = findChildById(505);
        if (null != v) {
            // The years label appends the English text " year(s)", not a string from the table.
            v.setText("" + Railroad.viewport.tick / 12 + " year(s)");
        }
        // In campaign mode, clearing flag 0x1000 reveals one pair of widgets: 620 and 621 while
        // campaign levels remain below 11, 622 and 623 otherwise.
        if (true == Railroad.campaignMode) {
            int firstId;
            if (Railroad.maxCampaignLevel < 11) {
                firstId = 620;
            } else {
                firstId = 622;
            }
            v = findChildById(firstId);
            if (null != v) {
                v.flags &= ~0x1000;
            }
            v = findChildById(firstId + 1);
            if (null != v) {
                v.flags &= ~0x1000;
            }
        }
        // Shows the save-failure dialog if that notice is still pending.
        if (saveFailedNotice) {
            showDialog(0);
        }
    }

    private void paintPlain(Graphics g) {
        resetClip(g);
        g.setColor(0);
    }

    /**
     * Finds the unit behind industry button cargoPick: the cargoPick-th slot (counting from 0)
     * among those holding cargo 8..13 at the cursor, then the unit with that type, object and
     * slot. selectedRoute ends as that unit, or -1.
     */
    private void findIndustryRoute() {
        int remaining = Railroad.cargoPick;
        int cargo = -1;
        int slot;
        // With cargoPick 1 and slot cargo 3, 9, 5, 11, slot 1 counts 1 down to 0 and slot 3
        // matches, so the search stops at slot 3.
        for (slot = 0; slot < 9; slot++) {
            if ((cargo = Railroad.viewport.getCargoAt(Railroad.cursorIndex, slot)) >= 8 && cargo <= 13) {
                if (0 == remaining--) {
                    break;
                }
            }
        }
        // slot reaches 9 when fewer matching slots exist than cargoPick+1.
        if (slot < 9) {
            int unit;
            // The loop body is empty; the condition itself moves the index to the first unit that
            // matches on all three fields.
            for (unit = 0; unit < Railroad.viewport.unitCount
                    && (cargo != Railroad.viewport.getUnitType(unit)
                    || Railroad.cursorIndex != Railroad.viewport.getUnitObj(unit)
                    || slot != Railroad.viewport.getUnitSlot(unit)); unit++) {
            }
            if (unit < Railroad.viewport.unitCount) {
                selectedRoute = unit;
                Widget v = findChildById(600);
                // Button 600 reads string 764 (buyable) or 767 (unaffordable) for a unit for sale,
                // and string 765 in every other state.
                if (2 == Railroad.viewport.getUnitState(selectedRoute)) {
                    if (Railroad.viewport.money >= Railroad.viewport.getUnitPrice(selectedRoute)) {
                        v.setText(Railroad.stringTable.getString(764));
                    } else {
                        v.setText(Railroad.stringTable.getString(767));
                    }
                } else if (0 == Railroad.viewport.getUnitState(selectedRoute)) {
                    v.setText(Railroad.stringTable.getString(765));
                } else {
                    v.setText(Railroad.stringTable.getString(765));
                }
                v = findChildById(508);
                if (null != v) {
                    v.setText(formatMoney(Railroad.viewport.getUnitCargo(selectedRoute, 1)));
                }
                v = findChildById(507);
                if (null != v) {
                    v.setText(formatMoney(Railroad.viewport.getUnitPrice(selectedRoute)));
                }
                return;
            }
        }
        selectedRoute = -1;
    }

    /**
     * Draws the input and output icons for the selected unit's building type, with the same layout
     * as paintResourceInfo.
     */
    private void paintIndustryInfo(Graphics g) {
        if (-1 == selectedRoute) {
            return;
        }
        Widget label;
        if ((label = findChildById(755)) == null) {
            return;
        }
        resetClip(g);
        int iconX = screenWidth / 2 - 40;
        int iconY = label.y + (label.height >> 1) - 10;
        int type = Railroad.viewport.getUnitType(selectedRoute);
        int secondary;
        // A negative input or output index means the building has none, and that icon is skipped.
        if ((secondary = Railroad.viewport.getBuildingInput(type)) > -1) {
            int srcX = secondary % 4 * 20;
            int srcY = secondary / 4 * 20;
            resetClip(g);
            g.setClip(iconX, iconY, 20, 20);
            g.drawImage(trainIcons, iconX - srcX, iconY - srcY, 0);
        }
        int primary;
        if ((primary = Railroad.viewport.getBuildingOutput(type)) > -1) {
            int srcX = primary % 4 * 20;
            int srcY = primary / 4 * 20;
            int primaryX;
            if (secondary < 0) {
                primaryX = screenWidth / 2 - 10;
            } else {
                primaryX = screenWidth / 2 + 20;
                label.setText(Railroad.stringTable.getString(739));
            }
            resetClip(g);
            g.setClip(primaryX, iconY, 20, 20);
            g.drawImage(trainIcons, primaryX - srcX, iconY - srcY, 0);
        }
        Widget nameLabel;
        if ((nameLabel = findChildById(753)) != null) {
            nameLabel.setText(Railroad.stringTable.getString(351 + primary));
        }
    }

    /**
     * Draws seven rating icons, filled (sprite 22) while (idx+1)*100/7 is below the rating: rating
     * 50 fills three, since 14, 28 and 42 are below 50 and 57 is not.
     */
    private void paintStationRating(Graphics g) {
        BitmapFont font = Widget.getFontFor(255, 2);
        Widget panel = findChildById(513);
        int top = panel.y;
        resetClip(g);
        font.drawText(g, screenWidth / 2, top + 104 + 48, Railroad.stringTable.getString(751), 65536);
        top += 13;
        int rating = Railroad.viewport.getStationRating(Railroad.cursorIndex);
        for (int idx = 0; idx < 7; idx++) {
            int sprite;
            // The rating is compared on a 0..100 scale.
            if ((idx + 1) * 100 / 7 < rating) {
                sprite = 22;
            } else {
                sprite = 23;
            }
            int srcX = spriteRects[sprite][0];
            int srcY = spriteRects[sprite][1];
            int w = spriteRects[sprite][2];
            int h = spriteRects[sprite][3];
            // Icons are spread 21 px apart (6 times the width of sprite 23, halved) across a
            // centred run.
            int px = (screenWidth - (19 - 6 * idx) * spriteRects[23][2]) / 2;
            resetClip(g);
            g.setClip(px, top + 104 + 48, w, h);
            g.drawImage(iconSheet, px - srcX, top + 104 + 48 - srcY, 0);
        }
    }

    /**
     * Shows the town name, its two best supplied cargos and two most demanded cargos with amounts,
     * and up and down arrows around the panel.
     */
    private void paintStationSelect(Graphics g) {
        BitmapFont font = Widget.getFontFor(16777215, 0);
        String name = Railroad.viewport.getObjName(selectedStation);
        int nameWidth = font.measurePrefix(name, -1);
        int nameX = (screenWidth >> 1) - (nameWidth >> 1);
        // iconOffset lifts each 20 px icon so it is centred on the text line.
        int iconOffset = (20 - font.lineHeight) / 2;
        Widget panel;
        int top = (panel = findChildById(405)).y;
        font.drawText(g, nameX, top + 2, name, 262144);
        font.measurePrefix(Railroad.stringTable.getString(50), -1);
        top += 26;
        font.drawText(g, screenWidth >> 1, top, Railroad.stringTable.getString(50), 65536);
        // The two icon columns sit at the centre-26 and centre+10.
        int leftX = screenWidth / 2 - 72 + 36 - 10;
        top += 26;
        int cargo = topIndices[0];
        int srcX = cargo % 4 * 20;
        int srcY = cargo / 4 * 20;
        g.setClip(leftX, top - iconOffset, 20, 20);
        g.drawImage(trainIcons, leftX - srcX, top - iconOffset - srcY, 0);
        resetClip(g);
        int amount = Railroad.viewport.getStockAt(selectedStation, cargo);
        font.drawText(g, leftX + 5 + 20, top, "x" + amount, 262144);
        int rightX = screenWidth / 2 - 72 + 72 + 10;
        cargo = topIndices[1];
        srcX = cargo % 4 * 20;
        srcY = cargo / 4 * 20;
        g.setClip(rightX, top - iconOffset, 20, 20);
        g.drawImage(trainIcons, rightX - srcX, top - iconOffset - srcY, 0);
        resetClip(g);
        amount = Railroad.viewport.getStockAt(selectedStation, cargo);
        font.drawText(g, rightX + 5 + 20, top, "x" + amount, 262144);
        top += 26;
        font.drawText(g, screenWidth >> 1, top, Railroad.stringTable.getString(51), 65536);
        leftX = screenWidth / 2 - 72 + 36 - 10;
        top += 26;
        cargo = topIndices[2];
        srcX = cargo % 4 * 20;
        srcY = cargo / 4 * 20;
        g.setClip(leftX, top - iconOffset, 20, 20);
        g.drawImage(trainIcons, leftX - srcX, top - iconOffset - srcY, 0);
        resetClip(g);
        amount = Railroad.viewport.getDemandAt(selectedStation, cargo);
        font.drawText(g, leftX + 5 + 20, top, "x" + amount, 262144);
        rightX = screenWidth / 2 - 72 + 72 + 10;
        cargo = topIndices[3];
        srcX = cargo % 4 * 20;
        srcY = cargo / 4 * 20;
        g.setClip(rightX, top - iconOffset, 20, 20);
        g.drawImage(trainIcons, rightX - srcX, top - iconOffset - srcY, 0);
        resetClip(g);
        amount = Railroad.viewport.getDemandAt(selectedStation, cargo);
        font.drawText(g, rightX + 5 + 20, top, "x" + amount, 262144);
        drawVerticalArrows(g, screenWidth / 2 - spriteRects[14][2] / 2, panel.y - 5 - spriteRects[14][3],
                panel.y + panel.height + 5);
    }

    /**
     * Same layout as the station screens, for the current target. The second supply and demand
     * entries are drawn only when their amount is above 0.
     */
    private void paintTrainDest(Graphics g) {
        BitmapFont font = Widget.getFontFor(16777215, 0);
        String name = Railroad.viewport.getObjName(Railroad.targetObject);
        int nameWidth = font.measurePrefix(name, -1);
        int nameX = (screenWidth >> 1) - (nameWidth >> 1);
        int iconOffset = (20 - font.lineHeight) / 2;
        int top = findChildById(692).y;
        font.drawText(g, nameX, top, name, 262144);
        font.measurePrefix(Railroad.stringTable.getString(50), -1);
        top += 26;
        font.drawText(g, screenWidth >> 1, top, Railroad.stringTable.getString(50), 65536);
        int leftX = screenWidth / 2 - 72 + 36 - 10;
        top += 26;
        int cargo = topIndices[0];
        int amount = Railroad.viewport.getStockAt(Railroad.targetObject, cargo);
        int srcX = cargo % 4 * 20;
        int srcY = cargo / 4 * 20;
        g.setClip(leftX, top - iconOffset, 20, 20);
        g.drawImage(trainIcons, leftX - srcX, top - srcY - iconOffset, 0);
        resetClip(g);
        font.drawText(g, leftX + 5 + 20, top, "x" + amount, 262144);
        int rightX = screenWidth / 2 - 72 + 72 + 10;
        cargo = topIndices[1];
        // The second supply entry is shown only when its amount is positive.
        if ((amount = Railroad.viewport.getStockAt(Railroad.targetObject, cargo)) > 0) {
            srcX = cargo % 4 * 20;
            srcY = cargo / 4 * 20;
            g.setClip(rightX, top - iconOffset, 20, 20);
            g.drawImage(trainIcons, rightX - srcX, top - srcY - iconOffset, 0);
            resetClip(g);
            font.drawText(g, rightX + 5 + 20, top, "x" + amount, 262144);
        }
        top += 26;
        font.drawText(g, screenWidth >> 1, top, Railroad.stringTable.getString(51), 65536);
        leftX = screenWidth / 2 - 72 + 36 - 10;
        top += 26;
        cargo = topIndices[2];
        amount = Railroad.viewport.getDemandAt(Railroad.targetObject, cargo);
        srcX = cargo % 4 * 20;
        srcY = cargo / 4 * 20;
        g.setClip(leftX, top - iconOffset, 20, 20);
        g.drawImage(trainIcons, leftX - srcX, top - srcY - iconOffset, 0);
        resetClip(g);
        font.drawText(g, leftX + 5 + 20, top, "x" + amount, 262144);
        rightX = screenWidth / 2 - 72 + 72 + 10;
        cargo = topIndices[3];
        if ((amount = Railroad.viewport.getDemandAt(Railroad.targetObject, cargo)) > 0) {
            srcX = cargo % 4 * 20;
            srcY = cargo / 4 * 20;
            g.setClip(rightX, top - iconOffset, 20, 20);
            g.drawImage(trainIcons, rightX - srcX, top - srcY - iconOffset, 0);
            resetClip(g);
            font.drawText(g, rightX + 5 + 20, top, "x" + amount, 262144);
        }
        // Left and right arrows appear only when there is another target to cycle to.
        if (Railroad.targetCount > 1) {
            drawNavArrows(g, screenWidth / 2 - 72 - spriteRects[16][2] - 4, screenWidth / 2 - 72 + 144 + 4, top - 45);
        }
    }

    /**
     * Draws up to four rows of a packed cargo list from row first. Rows are 26 px apart, and the
     * top is advanced before each row, so the first row sits 26 px below the top passed in. Also
     * names the focused cargo in label 410.
     */
    private void drawCargoColumn(Graphics g, byte[] slots, int count, int left, int top, int first, int highlight) {
        BitmapFont font = Widget.getFontFor(16777215, 0);
        int textOffset = (20 - font.lineHeight) / 2;
        int entry;
        // Stops at four rows or at the end of the list, whichever comes first.
        for (int row = 0; row < 4 && (entry = row + first) < count; row++) {
            int amount = slots[entry] & 0xf;
            int cargo = slots[entry] >> 4 & 0xf;
            top += 26;
            int srcX = cargo % 4 * 20;
            int srcY = cargo / 4 * 20;
            g.setClip(left, top, 20, 20);
            g.drawImage(trainIcons, left - srcX, top - srcY, 0);
            resetClip(g);
            if (entry == highlight) {
                g.setColor(16711680);
                g.drawRect(left, top, 20, 20);
            }
            font.drawText(g, left + 5 + 20, top + textOffset, "x" + amount, 262144);
        }
        Widget label;
        // The name comes from the focused column: the high nibble of a load or unload slot, or the
        // train's cargo at the selected stop.
        if ((label = findChildById(410)) != null) {
            int cargo = 0;
            if (focusArea == 0) {
                cargo = loadSlots[cargoIndex] >> 4 & 0xf;
            } else if (focusArea == 2) {
                cargo = unloadSlots[cargoIndex] >> 4 & 0xf;
            } else if (focusArea == 1) {
                cargo = Railroad.currentTrain.getCargo(Railroad.selectedStop, cargoIndex);
            }
            label.setText(Railroad.stringTable.getString(351 + cargo));
        }
    }

    /**
     * The middle column shows the engine icon (15, or 16 when broken down) and four cargo slots 21
     * px apart. The side columns are the load and unload lists.
     */
    private void paintLoadScreen(Graphics g) {
        int leftX = (screenWidth - 20 - 8) / 2 - 96 + 48 - 20;
        Widget panel;
        int leftY = (panel = findChildById(515)).y + 26;
        drawCargoColumn(g, loadSlots, loadCount, leftX, leftY, listTopA, focusArea == 0 ? cargoIndex : -1);
        int top = panel.y;
        int iconX = (screenWidth - 20) / 2;
        int slot = 0;
        int engineIcon = 15;
        // Engine icon 15 sits at (60, 60) in trainIcons; broken down uses 16 at (0, 80).
        if (Railroad.currentTrain.isBrokenDown()) {
            engineIcon++;
        }
        int srcX = engineIcon % 4 * 20;
        int srcY = engineIcon / 4 * 20;
        g.setClip(iconX, top, 20, 20);
        g.drawImage(trainIcons, iconX - srcX, top - srcY, 0);
        resetClip(g);
        // All four slots are drawn, including empty ones.
        for (; slot < 4; slot++) {
            byte cargo = Railroad.currentTrain.getCargo(Railroad.selectedStop, slot);
            top += 21;
            int cargoX = cargo % 4 * 20;
            int cargoY = cargo / 4 * 20;
            g.setClip(iconX, top, 20, 20);
            g.drawImage(trainIcons, iconX - cargoX, top - cargoY, 0);
            resetClip(g);
            if (slot == cargoIndex && focusArea == 1) {
                g.setColor(16711680);
                g.drawRect(iconX, top, 20, 20);
            }
        }
        int rightY = panel.y + 26;
        int rightX = (screenWidth + 20 + 8) / 2 + 48 - 20;
        drawCargoColumn(g, unloadSlots, unloadCount, rightX, rightY, listTopB, focusArea == 2 ? cargoIndex : -1);
        int panelTop = panel.y;
        // The up and down arrows follow whichever side list has focus; the right one is placed by
        // mirroring the panel across the screen.
        if (focusArea == 0) {
            drawVerticalArrows(g, panel.x + panel.width / 2 - spriteRects[14][2] / 2, panelTop - spriteRects[14][2],
                    panelTop + 180 + 5);
            return;
        }
        if (focusArea == 2) {
            drawVerticalArrows(g, screenWidth - panel.x - panel.width / 2 - spriteRects[14][2] / 2,
                    panelTop - spriteRects[14][2], panelTop + 180 + 5);
        }
    }

    /**
     * Train menu labels: name, age, income, cost and score. It also flags button 502 with 0xd000
     * when engine 0 is unaffordable or a change is pending.
     */
    private void updateTrainInfo() {
        Widget v = findChildById(504);
        if (null != v) {
            v.setText(Railroad.stringTable.getString(GameLevel.getTrainNameId(Railroad.currentTrain.engineType)));
        }
        v = findChildById(505);
        if (null != v) {
            short age = Railroad.currentTrain.age;
            String text;
            // Age 1 uses string 2413 and ages below 24 use 2414. From 24 up the age is divided by
            // 12 and uses 2415, so age 30 shows 2.
            if (1 == age) {
                text = "" + age + " " + Railroad.stringTable.getString(2413);
            } else if (age < 24) {
                text = "" + age + " " + Railroad.stringTable.getString(2414);
            } else {
                text = "" + age / 12 + " " + Railroad.stringTable.getString(2415);
            }
            v.setText(text);
        }
        v = findChildById(506);
        if (null != v) {
            v.setText(formatMoney(Railroad.currentTrain.totalIncome));
        }
        v = findChildById(507);
        if (null != v) {
            v.setText(formatMoney(Railroad.currentTrain.totalCost));
        }
        v = findChildById(508);
        if (null != v) {
            Railroad.currentTrain.computeCargoSlots();
            v.setText(formatMoney(Railroad.currentTrain.getScore()));
        }
        // Button 502 is flagged when engine 0 costs more than the player has or the train already
        // has a pending change.
        if (Railroad.viewport.money < GameLevel.engineTable[0][1] || Railroad.currentTrain.hasPendingChange()) {
            v = findChildById(502);
            if (null != v) {
                v.flags |= 0xd000;
            }
        }
    }

    /**
     * Draws the engine and its four cargo icons in a column left of the gear strip, plus a marker
     * at the top right when the train was not recently serviced.
     */
    private void paintTrainPanel(Graphics g) {
        Widget panel = findChildById(501);
        int iconY = panel.y + 20;
        // The column is centred in the space left of the gear strip's left cap.
        int iconX = (screenWidth / 2 - 78 - gearImage.getWidth() / 3 - 20) / 2;
        int slot = 0;
        int engineIcon = 15;
        if (Railroad.currentTrain.isBrokenDown()) {
            engineIcon++;
        }
        int srcX = engineIcon % 4 * 20;
        int srcY = engineIcon / 4 * 20;
        g.setClip(iconX, iconY, 20, 20);
        g.drawImage(trainIcons, iconX - srcX, iconY - srcY, 0);
        resetClip(g);
        while (slot < 4) {
            byte cargo = Railroad.currentTrain.getCargoIcon(slot);
            slot++;
            iconY += 26;
            int cargoX = cargo % 4 * 20;
            int cargoY = cargo / 4 * 20;
            g.setClip(iconX, iconY, 20, 20);
            g.drawImage(trainIcons, iconX - cargoX, iconY - cargoY, 0);
            resetClip(g);
        }
        // The marker is the icon at (20, 80), icon 17 in the four-wide grid.
        if (false == Railroad.currentTrain.isRecentlyServiced()) {
            int top = panel.y;
            int markX = screenWidth - 60;
            g.setClip(markX, top, 20, 20);
            g.drawImage(trainIcons, markX - 20, top - 80, 0);
        }
    }

    /**
     * Purchase details for the selected engine: name, price, upkeep, description, sprite, and a
     * two-row table of engineTable columns 7..11 under headers 0..4.
     */
    private void paintTrainPurchase(Graphics g) {
        BitmapFont titleFont = Widget.getFontFor(16777215, 1);
        BitmapFont font = Widget.getFontFor(16777215, 2);
        Widget panel;
        int top = (panel = findChildById(740)).y;
        int engine = listIndices[selectedEntry];
        titleFont.drawText(g, screenWidth / 2, top + 2,
                Railroad.stringTable.getString(GameLevel.getTrainNameId(engine)), 65536);
        String price = Railroad.stringTable.getString(2416) + ": " + formatMoney(GameLevel.engineTable[engine][1]);
        font.drawText(g, panel.x, top + 22, price, 262144);
        String upkeep = Railroad.stringTable.getString(2417) + ": " + formatMoney(GameLevel.engineTable[engine][5]);
        font.drawText(g, panel.x, top + 40, upkeep, 262144);
        String description = Railroad.stringTable.getString(GameLevel.engineTable[engine][6]);
        font.drawText(g, panel.x, top + 58, description, 262144);
        // The engine sprite is clipped out of Railroad.engineImage using the rectangle that
        // Train.typeIndex selects.
        int sprite = Train.typeIndex[engine][0];
        int spriteY = 54 + top - Train.spriteBounds[sprite][1];
        int spriteX = screenWidth / 2 + panel.width / 4;
        resetClip(g);
        g.clipRect(spriteX, spriteY, Train.engineRects[sprite][2], Train.engineRects[sprite][3]);
        g.drawImage(Railroad.engineImage, spriteX - Train.engineRects[sprite][0], spriteY - Train.engineRects[sprite][1], 0);
        resetClip(g);
        // The table is 80 px wide with five 16 px columns; each value is centred 8 px into its
        // column.
        int tableX = screenWidth / 2 - panel.width / 4 + 8;
        int textY = top + 83 + (14 - font.lineHeight) / 2 + 1;
        font.drawText(g, tableX, textY, Railroad.stringTable.getString(2418) + ":", 524288);
        font.drawText(g, tableX, textY + 14, Railroad.stringTable.getString(2419) + ":", 524288);
        tableX += 5;
        g.setColor(5392384);
        g.fillRect(tableX, top + 83, 80, 28);
        g.setColor(16777215);
        g.drawLine(tableX, top + 83, tableX + 80, top + 83);
        g.drawLine(tableX, top + 83 + 14, tableX + 80, top + 83 + 14);
        g.drawLine(tableX, top + 83 + 28, tableX + 80, top + 83 + 28);
        g.drawLine(tableX + 80, top + 83, tableX + 80, top + 83 + 28 - 1);
        // Column lines are drawn at each column's left edge, and the right border was drawn above.
        for (int col = 0; col < 5; col++) {
            int colX = tableX + col * 16;
            g.drawLine(colX, top + 83, colX, top + 83 + 28 - 1);
            colX += 8;
            font.drawText(g, colX, textY, "" + col, 65536);
            font.drawText(g, colX, textY + 14, "" + GameLevel.engineTable[engine][7 + col], 65536);
        }
        // Left and right arrows hide at the ends of the engine list.
        drawNavArrows(g, screenWidth / 8 - spriteRects[16][2] - 4, screenWidth / 8 + 3 * screenWidth / 4 + 4, top + 90);
    }

    /**
     * Names buttons 540 and up, in slot order, for the slots holding cargo 8..13 (string
     * 399+cargo-8), the same order findIndustryRoute counts in.
     */
    private void updateIndustryLabels() {
        int row = 0;
        for (int slot = 0; slot < 9; slot++) {
            int cargo;
            if ((cargo = Railroad.viewport.getCargoAt(Railroad.cursorIndex, slot)) >= 8 && cargo <= 13) {
                Widget button = findChildById(540 + row);
                if (null != button) {
                    button.setText(Railroad.stringTable.getString(399 + cargo - 8));
                }
                row++;
            }
        }
        // Buttons left without a cargo, up to 543, are flagged with 0xc000.
        for (; row < 4; row++) {
            Widget button = findChildById(540 + row);
            if (null != button) {
                button.flags |= 0xc000;
            }
        }
    }

    /**
     * Draws three visible player trains from scrollTop: name, next stop, engine and cargo icons, a
     * leg progress bar and a box round the selected train.
     */
    private void paintTrainList(Graphics g) {
        BitmapFont nameFont = Widget.getFontFor(16777215, 1);
        BitmapFont font = Widget.getFontFor(16777215, 2);
        for (int row = 0; row < 3; row++) {
            Widget item = findChildById(520 + row);
            if (null != item) {
                int top = item.y;
                if (0 == row) {
                    drawVerticalArrows(g, screenWidth / 2 - spriteRects[14][2] / 2, top - spriteRects[14][2], top + 213);
                    resetClip(g);
                }
                int index;
                // Rows past the number of trains stay empty, but the selection box is still
                // checked.
                if ((index = scrollTop + row) < entryCount) {
                    Train train;
                    byte stop = (train = Train.getPlayerTrain(index)).currentStop;
                    font.drawText(g, item.x + 2, top + 2,
                            Railroad.stringTable.getString(GameLevel.getTrainNameId(train.engineType)), 262144);
                    int nameY = top + item.height - 2 - nameFont.lineHeight;
                    nameFont.drawText(g, item.x + 2, nameY, Railroad.viewport.getObjName(train.getStop(stop)), 262144);
                    int slot = -1;
                    // Slot -1 stands for the engine icon. Cargo icons below 0 are skipped, and
                    // each icon goes 22 px right of the one before.
                    while (slot < 4) {
                        int icon;
                        if (-1 == slot) {
                            icon = 15;
                            if (train.isBrokenDown()) {
                                icon++;
                            }
                        } else {
                            icon = train.getCargoIcon(slot);
                        }
                        slot++;
                        if (icon >= 0) {
                            int iconY = top + 16;
                            int iconX = item.x + 2 + 22 * slot;
                            int srcX = icon % 4 * 20;
                            int srcY = icon / 4 * 20;
                            g.setClip(iconX, iconY, 20, 20);
                            g.drawImage(trainIcons, iconX - srcX, iconY - srcY, 0);
                        }
                    }
                    resetClip(g);
                    int barX = item.x + item.width - 36 - 4;
                    int barY = item.y + 16;
                    g.setColor(16777215);
                    g.drawRect(barX, barY, 36, 18);
                    g.setColor(255);
                    // Leg progress is on a 0..256 scale: 128 fills 17 of the 34 inner pixels.
                    g.fillRect(barX + 1, barY + 1, 34 * train.getLegProgress() >> 8, 16);
                }
                // The selected row gets a triple outline; with no trains at all, string 2420 is
                // drawn inside it.
                if (index == Railroad.trainListIndex) {
                    int boxX = screenWidth / 8;
                    int boxY = top;
                    g.setColor(15073280);
                    g.drawRect(boxX, boxY, 3 * screenWidth / 4, 62);
                    g.drawRect(boxX - 2, boxY - 2, 3 * screenWidth / 4 + 4, 66);
                    g.drawRect(boxX - 1, boxY - 1, 3 * screenWidth / 4 + 2, 64);
                    if (Railroad.trainCount == 0) {
                        g.drawString(Railroad.stringTable.getString(2420), screenWidth / 2, boxY + 18, 17);
                    }
                }
            }
        }
    }

    /**
     * Lists three route rows from scrollTop, each with the stop name and its engine and cargo
     * icons. Row routeStopCount shows the add-stop text 749, and the selected row gets a triple
     * outline.
     */
    private void paintTrainRoute(Graphics g) {
        BitmapFont font = Widget.getFontFor(16777215, 0);
        for (int row = 0; row < 3; row++) {
            Widget item = findChildById(520 + row);
            if (null == item) {
                return;
            }
            int top = item.y;
            if (0 == row) {
                drawVerticalArrows(g, screenWidth / 2 - spriteRects[14][2] / 2, top - spriteRects[14][2], top + 141);
                resetClip(g);
            }
            int index;
            // Rows past the add row stay empty.
            if ((index = scrollTop + row) < routeStopCount) {
                font.drawText(g, screenWidth / 2, top + 2,
                        Railroad.viewport.getObjName(Railroad.currentTrain.getStop(index)), 65536);
                int slot = -1;
                while (slot < 4) {
                    byte icon;
                    if (-1 == slot) {
                        icon = 15;
                    } else {
                        icon = Railroad.currentTrain.getCargo(index, slot);
                    }
                    slot++;
                    if (icon >= 0) {
                        int iconY = item.y + item.height - 20 - 1;
                        int iconX = item.x - 20 - 2;
                        int srcX = icon % 4 * 20;
                        int srcY = icon / 4 * 20;
                        g.setClip(iconX, iconY, 20, 20);
                        g.drawImage(trainIcons, iconX - srcX, iconY - srcY, 0);
                    }
                }
                resetClip(g);
            } else if (index == routeStopCount) {
                font.drawText(g, screenWidth / 2, top + 18, Railroad.stringTable.getString(749), 65536);
            }
            // The outline follows Railroad.selectedStop, which can be the add row.
            if (index == Railroad.selectedStop) {
                int boxX = screenWidth / 2 - 3 * screenWidth / 4 / 2;
                int boxY = top;
                g.setColor(15073280);
                g.drawRect(boxX, boxY, 3 * screenWidth / 4, 40);
                g.drawRect(boxX - 2, boxY - 2, 3 * screenWidth / 4 + 4, 44);
                g.drawRect(boxX - 1, boxY - 1, 3 * screenWidth / 4 + 2, 42);
            }
        }
    }

    /**
     * Shows two upgrade rows with name, price or owned text, and description, plus up and down
     * arrows.
     */
    private void paintUpgradeList(Graphics g) {
        BitmapFont font = Widget.getFontFor(16777215, 0);
        BitmapFont smallFont = Widget.getFontFor(16777215, 2);
        for (int row = 0; row < 2; row++) {
            Widget item;
            int top = (item = findChildById(407 + row)).y;
            int index;
            // The window keeps the selection on top unless it is the last item: with 8 items,
            // selection 7 shows rows 6 and 7.
            if (selectedItem < itemCount - 1) {
                index = selectedItem + row;
            } else {
                index = selectedItem - 1 + row;
            }
            // Spreads the three text lines evenly over the item's height.
            int lineStep = (item.height - 4 - 2 * font.lineHeight - smallFont.lineHeight) / 2 + font.lineHeight;
            resetClip(g);
            font.drawText(g, screenWidth / 2, top + 2, Railroad.stringTable.getString(upgradeInfo[index][0]), 65536);
            if (canBuy[index]) {
                font.drawText(g, screenWidth / 2, top + 2 + lineStep, formatMoney(upgradeInfo[index][1]), 65536);
            } else {
                font.drawText(g, screenWidth / 2, top + 2 + lineStep, Railroad.stringTable.getString(729), 65536);
            }
            smallFont.drawText(g, screenWidth / 2, top + 2 + lineStep * 2,
                    Railroad.stringTable.getString(upgradeInfo[index][2]), 65536);
            if (index == selectedItem) {
                g.setColor(15073280);
                g.drawRect(screenWidth / 8, top, 3 * screenWidth / 4, 72);
                g.drawRect(screenWidth / 8 - 1, top - 1, 3 * screenWidth / 4 + 2, 74);
                g.drawRect(screenWidth / 8 + 1, top + 1, 3 * screenWidth / 4 - 2, 70);
            }
        }
        int top = findChildById(407).y;
        drawVerticalArrows(g, screenWidth / 2 - spriteRects[14][2] / 2, top - spriteRects[14][2], top + 148 + 3);
    }

    /**
     * Same layout as paintStationSelect, for the target being connected, with left and right
     * arrows when there is more than one target.
     */
    private void paintStationConnect(Graphics g) {
        BitmapFont font = Widget.getFontFor(16777215, 0);
        String name = Railroad.viewport.getObjName(Railroad.targetObject);
        int nameWidth = font.measurePrefix(name, -1);
        int nameX = (screenWidth >> 1) - (nameWidth >> 1);
        int iconOffset = (20 - font.lineHeight) / 2;
        int top = findChildById(741).y;
        font.drawText(g, nameX, top, name, 262144);
        font.measurePrefix(Railroad.stringTable.getString(50), -1);
        top += 26;
        font.drawText(g, screenWidth >> 1, top, Railroad.stringTable.getString(50), 65536);
        int leftX = screenWidth / 2 - 72 + 36 - 10;
        top += 26;
        int cargo = topIndices[0];
        int srcX = cargo % 4 * 20;
        int srcY = cargo / 4 * 20;
        g.setClip(leftX, top - iconOffset, 20, 20);
        g.drawImage(trainIcons, leftX - srcX, top - srcY - iconOffset, 0);
        resetClip(g);
        int amount = Railroad.viewport.getStockAt(Railroad.targetObject, cargo);
        font.drawText(g, leftX + 5 + 20, top, "x" + amount, 262144);
        int rightX = screenWidth / 2 - 72 + 72 + 10;
        cargo = topIndices[1];
        srcX = cargo % 4 * 20;
        srcY = cargo / 4 * 20;
        g.setClip(rightX, top - iconOffset, 20, 20);
        g.drawImage(trainIcons, rightX - srcX, top - srcY - iconOffset, 0);
        resetClip(g);
        amount = Railroad.viewport.getStockAt(Railroad.targetObject, cargo);
        font.drawText(g, rightX + 5 + 20, top, "x" + amount, 262144);
        top += 26;
        font.drawText(g, screenWidth >> 1, top, Railroad.stringTable.getString(51), 65536);
        leftX = screenWidth / 2 - 72 + 36 - 10;
        top += 26;
        cargo = topIndices[2];
        srcX = cargo % 4 * 20;
        srcY = cargo / 4 * 20;
        g.setClip(leftX, top - iconOffset, 20, 20);
        g.drawImage(trainIcons, leftX - srcX, top - srcY - iconOffset, 0);
        resetClip(g);
        amount = Railroad.viewport.getDemandAt(Railroad.targetObject, cargo);
        font.drawText(g, leftX + 5 + 20, top, "x" + amount, 262144);
        rightX = screenWidth / 2 - 72 + 72 + 10;
        cargo = topIndices[3];
        srcX = cargo % 4 * 20;
        srcY = cargo / 4 * 20;
        g.setClip(rightX, top - iconOffset, 20, 20);
        g.drawImage(trainIcons, rightX - srcX, top - srcY - iconOffset, 0);
        resetClip(g);
        amount = Railroad.viewport.getDemandAt(Railroad.targetObject, cargo);
        font.drawText(g, rightX + 5 + 20, top, "x" + amount, 262144);
        // Left and right arrows appear only when there is more than one target to cycle through.
        if (Railroad.targetCount > 1) {
            drawNavArrows(g, screenWidth / 2 - 72 - spriteRects[16][2] - 4, screenWidth / 2 - 72 + 144 + 4, top - 45);
        }
    }

    /**
     * Screen 30 draws only the two side lists and the arrows for the focused list.
     */
    private void paintTransferLists(Graphics g) {
        int leftX = (screenWidth - 20 - 8) / 2 - 96 + 48 - 20;
        Widget panel;
        int leftY = (panel = findChildById(515)).y + 26;
        drawCargoColumn(g, loadSlots, loadCount, leftX, leftY, listTopA, focusArea == 0 ? cargoIndex : -1);
        int rightY = panel.y + 26;
        int rightX = (screenWidth + 20 + 8) / 2 + 48 - 20;
        drawCargoColumn(g, unloadSlots, unloadCount, rightX, rightY, listTopB, focusArea == 2 ? cargoIndex : -1);
        int top = panel.y;
        if (focusArea == 0) {
            drawVerticalArrows(g, panel.x + panel.width / 2 - spriteRects[14][2] / 2, top - spriteRects[14][2],
                    top + 180 + 5);
            return;
        }
        if (focusArea == 2) {
            drawVerticalArrows(g, screenWidth - panel.x - panel.width / 2 - spriteRects[14][2] / 2,
                    top - spriteRects[14][2], top + 180 + 5);
        }
    }

    /**
     * Arrows hide at the ends of the range on screens 36 and 9 and always show elsewhere; a
     * negative x also hides one. While a key is held, the pressed sprite (12 or 13) replaces the
     * normal one (16 or 17).
     */
    private void drawNavArrows(Graphics g, int leftX, int rightX, int centerY) {
        boolean showLeft = true;
        boolean showRight = true;
        // On screen 9, right hides once the next level would be 11 or beyond maxCampaignLevel,
        // matching the key handler's limit.
        if (screen == 36) {
            if (selectedEntry <= 0) {
                showLeft = false;
            }
            if (selectedEntry >= entryCount - 1) {
                showRight = false;
            }
        } else if (screen == 9) {
            if (Railroad.selectedLevel <= 0) {
                showLeft = false;
            }
            if (Railroad.selectedLevel + 1 >= 11 || Railroad.selectedLevel >= Railroad.maxCampaignLevel) {
                showRight = false;
            }
        }
        if (leftX >= 0 && showLeft) {
            int sprite;
            if (leftHeld) {
                sprite = 12;
            } else {
                sprite = 16;
            }
            int srcX = spriteRects[sprite][0];
            int srcY = spriteRects[sprite][1];
            int w = spriteRects[sprite][2];
            int h = spriteRects[sprite][3];
            // The left arrow is right-aligned to the normal sprite's width. Both are moved
            // vertically by (normal width - height) >> 1: -4 for the 11 by 18 normal sprite, -1
            // for the 9 by 13 pressed one.
            int px = leftX + (spriteRects[16][2] - w);
            int py = centerY + (spriteRects[16][2] - h >> 1);
            g.setClip(px, py, w, h);
            g.drawImage(iconSheet, px - srcX, py - srcY, 0);
        }
        if (rightX >= 0 && showRight) {
            int sprite;
            if (rightHeld) {
                sprite = 13;
            } else {
                sprite = 17;
            }
            int srcX = spriteRects[sprite][0];
            int srcY = spriteRects[sprite][1];
            int w = spriteRects[sprite][2];
            int h = spriteRects[sprite][3];
            int py = centerY + (spriteRects[17][2] - h >> 1);
            g.setClip(rightX, py, w, h);
            g.drawImage(iconSheet, rightX - srcX, py - srcY, 0);
        }
    }

    /**
     * Up and down arrows for vertical lists. They hide at the list ends on screens 27, 32, 33 and
     * 29, and the pressed sprites (10, 11) replace the normal ones (14, 15) while a key is held.
     */
    private void drawVerticalArrows(Graphics g, int left, int topY, int bottomY) {
        boolean showUp = true;
        boolean showDown = true;
        if (screen == 27) {
            if (selectedStation <= 0) {
                showUp = false;
            }
            if (selectedStation >= Railroad.viewport.townCount - 1) {
                showDown = false;
            }
        } else if (screen == 32) {
            if (Railroad.trainListIndex <= 0) {
                showUp = false;
            }
            if (Railroad.trainListIndex + 1 >= entryCount) {
                showDown = false;
            }
        } else if (screen == 33) {
            if (Railroad.selectedStop <= 0) {
                showUp = false;
            }
            if (Railroad.selectedStop >= routeStopCount || Railroad.selectedStop + 1 >= 8) {
                showDown = false;
            }
        } else if (screen == 29) {
            if (selectedItem <= 0) {
                showUp = false;
            }
            if (selectedItem >= itemCount - 1) {
                showDown = false;
            }
        }
        if (showUp) {
            int sprite;
            if (upHeld) {
                sprite = 10;
            } else {
                sprite = 14;
            }
            int srcX = spriteRects[sprite][0];
            int srcY = spriteRects[sprite][1];
            int w = spriteRects[sprite][2];
            int h = spriteRects[sprite][3];
            // The pressed sprite is narrower and is centred on the normal sprite's width: 13 px
            // inside 18 px moves it right by 2.
            int px = left + (spriteRects[14][2] - w >> 1);
            g.setClip(px, topY, w, h);
            g.drawImage(iconSheet, px - srcX, topY - srcY, 0);
        }
        if (showDown) {
            int sprite;
            if (downHeld) {
                sprite = 11;
            } else {
                sprite = 15;
            }
            int srcX = spriteRects[sprite][0];
            int srcY = spriteRects[sprite][1];
            int w = spriteRects[sprite][2];
            int h = spriteRects[sprite][3];
            int px = left + (spriteRects[15][2] - w >> 1);
            g.setClip(px, bottomY, w, h);
            g.drawImage(iconSheet, px - srcX, bottomY - srcY, 0);
        }
    }

    /**
     * Replaces any earlier dialog with a 144 by 130 box 60 px from the top. The text is the
     * save-failure notice if pending, else the engine purchase question, the bond text (2423 for
     * variant 1, 2424 otherwise) or a general question.
     */
    private void showDialog(int variant) {
        dialogOpen = true;
        if (dialog != null) {
            dialog.destroy();
        }
        String text;
        // The save-failure notice takes priority over the screen's own question.
        if (saveFailedNotice) {
            text = Railroad.stringTable.getString(2421);
        } else if (screen == 36) {
            text = Railroad.stringTable.getString(2422) + Railroad.stringTable.getString(601 + listIndices[selectedEntry]) + "?";
        } else if (screen == 39) {
            if (0 != variant) {
                text = Railroad.stringTable.getString(2423);
            } else {
                text = Railroad.stringTable.getString(2424);
            }
        } else {
            text = Railroad.stringTable.getString(2425);
        }
        // Widget id 99 is the dialog; paint draws it last and the key handler checks it before any
        // other key handling.
        dialog = new Widget(this, 99, screenWidth / 2 - 72, 60, 144, 130, 536871424, 16777215, 16711935, text);
    }

    /**
     * Restores the soft-key labels that a dialog replaced and removes the dialog widget.
     */
    private void closeDialog() {
        dialogOpen = false;
        leftButton.setText(Railroad.stringTable.getString(leftLabelId));
        rightButton.setText(Railroad.stringTable.getString(rightLabelId));
        if (dialog != null) {
            dialog.destroy();
            dialog = null;
        }
    }

    /**
     * From the station menu, a new player train is created at the cursor with the chosen engine.
     * From the train menu, the engine is set as pending on the current train. The price is paid in
     * both cases.
     */
    private void buyTrain() {
        if (Railroad.returnScreen == 26) {
            Railroad.currentTrain = new Train(0, listIndices[selectedEntry], Railroad.cursorIndex);
        } else if (Railroad.returnScreen == 31) {
            Railroad.currentTrain.setPendingEngine(listIndices[selectedEntry]);
        }
        Railroad.viewport.addMoney(-GameLevel.engineTable[listIndices[selectedEntry]][1]);
    }

    /* amounts are in thousands of dollars */
    public static String formatMoney(int value) {
        // Negative amounts keep their sign inside the text: -1500 gives "$-1,500,000", while -5
        // takes the short path and gives "$-5,000".
        String prefix;
        // Only amounts of -1000 or below are made positive for the comma split; smaller negatives
        // go through the short path.
        if (value <= -1000) {
            value = -value;
            prefix = "$-";
        } else {
            if (value < 1000) {
                return "$" + value + ",000";
            }
            prefix = "$";
        }
        int rest;
        String tail;
        // The last three digits are zero-padded: 1005 gives "$1,005,000". Only one comma is
        // inserted inside the number, so 1234567 gives "$1234,567,000".
        if ((rest = value % 1000) < 10) {
            tail = ",00" + rest;
        } else if (rest < 100) {
            tail = ",0" + rest;
        } else {
            tail = "," + rest;
        }
        return prefix + value / 1000 + tail + ",000";
    }

    /**
     * Draws a framed, tiled background 2 px outside panel, plus a scroll bar when the panel has
     * flag 4 and more content than fits.
     */
    private void drawWidgetBackground(Graphics g, Widget panel) {
        int color = 2105408;
        int left;
        int top;
        int w;
        int h;
        if (panel == null) {
            left = screenWidth / 2 - 72 - 2;
            top = 58;
            w = 148;
            h = 184;
        } else {
            left = panel.x - 2;
            top = panel.y - 2;
            w = panel.width + 4;
            h = panel.height + 4;
        }
        // With clipPanels, a box that reaches the screen bottom is cut to end one pixel above it.
        if (Railroad.clipPanels && top + h >= screenHeight) {
            h = screenHeight - top - 1;
        }
        g.setColor(color);
        resetClip(g);
        g.clipRect(left, top, w, h);
        // Tiles are laid from the panel's own corner, inside the clip set just above.
        for (int ty = 0; ty < panel.height; ty += tileImage.getHeight()) {
            for (int tx = 0; tx < panel.width; tx += tileImage.getWidth()) {
                g.drawImage(tileImage, panel.x + tx, panel.y + ty, 0);
            }
        }
        drawFrame(g, left, top, w, h);
        // The scroll bar goes 7 px right of the panel and shows the panel's scroll offset against
        // its content height.
        if (panel != null && (panel.flags & 4) == 4 && panel.getContentHeight() > panel.height) {
            drawScrollBar(g, panel.x + panel.width + 7, panel.y, panel.height, panel.getScrollOffset(),
                    panel.getContentHeight());
        }
    }

    /**
     * Draws a border from icon-sheet pieces: sprites 1 and 8 tiled for top and bottom, 5 and 6 for
     * the sides, 0, 2, 7 and 9 for the corners, and 3 and 4 for short pieces next to the corners.
     * Every piece is clipped within the clip saved on entry, which is restored at the end.
     */
    private static void drawFrame(Graphics g, int left, int top, int w, int h) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int edgeWidth = spriteRects[1][2];
        int edgeHeight = spriteRects[1][3];
        int sideHalf = spriteRects[5][2] >> 1;
        int edgeHalf = edgeWidth >> 1;
        int topY = top - edgeHalf;
        int bottomY = top + h - edgeHalf;
        int startX = left + 1 + sideHalf;
        int endX = left + w - sideHalf;
        // The last tile in a run is shortened to the space that is left, so the border ends
        // exactly at its corner.
        for (int px = startX; px < endX; px += edgeWidth) {
            if (endX - px < edgeWidth) {
                edgeWidth = endX - px;
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(px, topY, edgeWidth, edgeHeight);
            g.drawImage(iconSheet, px - spriteRects[1][0], topY - spriteRects[1][1], 0);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(px, bottomY, edgeWidth, edgeHeight);
            g.drawImage(iconSheet, px - spriteRects[8][0], bottomY - spriteRects[8][1], 0);
        }
        int sideWidth = spriteRects[5][2];
        int sideHeight = spriteRects[5][3];
        int startY = top + 1 + edgeHalf;
        // The sides are tiled in two halves split at the middle; the upper half runs one tile
        // height past the centre line.
        int midY = top + (h >> 1) + sideHeight - edgeHalf;
        int leftX = left - sideHalf;
        int rightX = left + w - sideHalf;
        for (int py = startY; py < midY; py += sideHeight) {
            if (midY - py < sideHeight) {
                sideHeight = midY - py;
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(leftX, py, sideWidth, sideHeight);
            g.drawImage(iconSheet, leftX - spriteRects[5][0], py - spriteRects[5][1], 0);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(rightX, py, sideWidth, sideHeight);
            g.drawImage(iconSheet, rightX - spriteRects[6][0], py - spriteRects[6][1], 0);
        }
        int lowerStartY = top + (h >> 1) + 1 + edgeHalf;
        int endY = top + h - edgeHalf;
        for (int py = lowerStartY; py < endY; py += sideHeight) {
            if (endY - py < sideHeight) {
                sideHeight = endY - py;
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(leftX, py, sideWidth, sideHeight);
            g.drawImage(iconSheet, leftX - spriteRects[5][0], py - spriteRects[5][1], 0);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(rightX, py, sideWidth, sideHeight);
            g.drawImage(iconSheet, rightX - spriteRects[6][0], py - spriteRects[6][1], 0);
        }
        // Corners sit half a piece outside the box. Each is followed by a short straight piece the
        // height of sprite 3 or 4.
        int cornerLeft = left - sideHalf;
        int cornerRight = left + w - sideHalf;
        int cornerTop = top - edgeHalf;
        int cornerBottom = top + h - edgeHalf;
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(cornerLeft, cornerTop, spriteRects[0][2], spriteRects[0][3]);
        g.drawImage(iconSheet, cornerLeft - spriteRects[0][0], cornerTop - spriteRects[0][1], 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(cornerLeft, cornerTop + spriteRects[3][3], spriteRects[3][2], spriteRects[3][3]);
        g.drawImage(iconSheet, cornerLeft - spriteRects[3][0], cornerTop - spriteRects[3][1] + spriteRects[3][3], 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(cornerLeft, cornerBottom, spriteRects[7][2], spriteRects[7][3]);
        g.drawImage(iconSheet, cornerLeft - spriteRects[7][0], cornerBottom - spriteRects[7][1], 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(cornerLeft, cornerBottom - spriteRects[3][3], spriteRects[3][2], spriteRects[3][3]);
        g.drawImage(iconSheet, cornerLeft - spriteRects[3][0], cornerBottom - spriteRects[3][1] - spriteRects[3][3], 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(cornerRight, cornerTop, spriteRects[2][2], spriteRects[2][3]);
        g.drawImage(iconSheet, cornerRight - spriteRects[2][0], cornerTop - spriteRects[2][1], 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(cornerRight, cornerTop + spriteRects[4][3], spriteRects[4][2], spriteRects[4][3]);
        g.drawImage(iconSheet, cornerRight - spriteRects[4][0], cornerTop - spriteRects[4][1] + spriteRects[4][3], 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(cornerRight, cornerBottom, spriteRects[9][2], spriteRects[9][3]);
        g.drawImage(iconSheet, cornerRight - spriteRects[9][0], cornerBottom - spriteRects[9][1], 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(cornerRight, cornerBottom - spriteRects[4][3], spriteRects[4][2], spriteRects[4][3]);
        g.drawImage(iconSheet, cornerRight - spriteRects[4][0], cornerBottom - spriteRects[4][1] - spriteRects[4][3], 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Tiles the track from sprite 20 over height h, places the thumb (sprite 21) by the scroll
     * position, and adds end caps (sprites 18 and 19) at the top and bottom. With clipPanels, a
     * bar reaching the screen bottom stops 10 px above it.
     */
    public static void drawScrollBar(Graphics g, int left, int top, int h, int scroll, int contentHeight) {
        if (Railroad.clipPanels && top + h >= screenHeight) {
            h = screenHeight - top - 10;
        }
        int trackX = spriteRects[20][0];
        int trackY = spriteRects[20][1];
        int trackWidth = spriteRects[20][2];
        int trackHeight = spriteRects[20][3];
        for (int ty = top; ty < top + h; ty += trackHeight) {
            g.setClip(left, ty, trackWidth, trackHeight);
            g.drawImage(iconSheet, left - trackX, ty - trackY, 0);
        }
        int thumbSrcX = spriteRects[21][0];
        int thumbSrcY = spriteRects[21][1];
        int thumbWidth = spriteRects[21][2];
        int thumbHeight = spriteRects[21][3];
        // Callers pass content taller than h, so h/contentHeight is 0 and travel is h minus 5/4 of
        // the thumb height. With h 100 and a 17 px thumb, travel is 79; scroll 50 of a 200-high
        // content then puts the thumb at 50*79/100 = 39.
        int travel = h - h / contentHeight - 5 * thumbHeight / 4;
        int thumbY;
        if (contentHeight - h > 0 && scroll > 0) {
            thumbY = scroll * travel / (contentHeight - h);
        } else {
            thumbY = 0;
        }
        g.setClip(left, top + thumbY, thumbWidth, thumbHeight);
        g.drawImage(iconSheet, left - thumbSrcX, top + thumbY - thumbSrcY, 0);
        int capSrcX = spriteRects[18][0];
        int capSrcY = spriteRects[18][1];
        int capWidth = spriteRects[18][2];
        int capHeight = spriteRects[18][3];
        // Caps are pulled left by a quarter of their width and centred vertically on the track's
        // ends.
        g.setClip(left - (capWidth >> 2), top - (capHeight >> 1), capWidth, capHeight);
        g.drawImage(iconSheet, left - (capWidth >> 2) - capSrcX, top - (capHeight >> 1) - capSrcY, 0);
        int endSrcX = spriteRects[19][0];
        int endSrcY = spriteRects[19][1];
        int endWidth = spriteRects[19][2];
        int endHeight = spriteRects[19][3];
        g.setClip(left - (endWidth >> 2), top + h - (endHeight >> 1), endWidth, endHeight);
        g.drawImage(iconSheet, left - (endWidth >> 2) - endSrcX, top + h - (endHeight >> 1) - endSrcY, 0);
    }

    /**
     * Shows string stringId in a box in the middle of the screen, replacing any earlier message.
     * The timer registered with 2399 removes it in updateScroll, and a key press on screens 29, 39
     * and 33 removes it sooner.
     */
    private void showMessage(int stringId) {
        Widget message = findChildById(2399);
        if (null != message) {
            message.destroy();
        }
        // Id 2399 is how updateScroll and the key handler find the message again.
        new Widget(this, 2399, screenWidth / 8, (screenHeight - 30) / 2, screenWidth - screenWidth / 4, 30, 512,
                16777215, 0, Railroad.stringTable.getString(stringId));
        GameCanvas.addTimer(this, 2399);
    }

    /**
     * Clips to the whole canvas, undoing any clip set earlier while drawing.
     */
    private static void resetClip(Graphics g) {
        g.setClip(0, 0, Railroad.canvas.getWidth(), Railroad.canvas.getHeight());
    }
}
