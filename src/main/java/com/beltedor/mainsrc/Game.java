/*
 * Runs the whole game on static state. A loop thread calls tick every frameDelay ms under
 * frameLock, and tick dispatches on state to the loading bar, the intro, the menus, the story,
 * play or the menu frames. onDraw scales the 400x240 buffer to the view under the same lock. Play
 * loads a stage file into actors, spawnData, scene tracks and texts, then updateWorld steps
 * scenes, actors and the camera and render draws them ordered by y. Actors sit at their id in
 * actors, and spawned copies reuse retired slots past the stage's own records. States change
 * through setState, which sets each one up.
 */
package com.beltedor.mainsrc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * The game view. A loop thread updates and draws the current state onto the 400x240 logical
 * screen (Graphics.screenBuffer) every frameDelay ms, and onDraw scales it to the view. States: 0
 * loading, 1 intro, 2 main menu, 3 story, 4 play, 17 a menu frame opened by an event, 19 the
 * in-game menu, 20 the game channel dialog. Everything but the view itself is static.
 */
public final class Game extends View implements Runnable {
    // view and loop
    public static boolean running;
    public static boolean paused;
    /**
     * Target milliseconds per tick. shakeScreen divides durations by it, so at 50 a 500 ms shake
     * lasts 10 ticks.
     */
    public static long frameDelay = 50L;
    /** Ticks per second at the normal frame delay. */
    public static long frameTimeUnit = 20L;
    public static int baseWidth;
    /**
     * Device size over logical size, computed once in the constructor from the activity's screen
     * size.
     */
    public static float wideScale = 1f;
    public static float narrowScale = 1f;
    public static Graphics graphics;
    public Thread loadingThread;
    /** The newest view's loop; a recreated activity's old loop ends when it sees another. */
    private static Thread loopThread;
    /** Loading percent, 0..100. */
    public static int progress;
    /**
     * Held while tick draws, while onDraw copies the buffer and while a touch is stored, so the
     * view never shows a half-drawn frame and a touch is never read half-written.
     */
    private static final Object frameLock = new Object();
    private static final Rect viewBounds = new Rect();
    /**
     * -1 means no touch is pending; tick consumes a touch and sets this back to -1.
     */
    private static int touchX = -1;
    private static int touchY;
    /**
     * A magnitude in pixels and a duration in ticks; render shakes only while shakeTicks is above
     * 0.
     */
    private static int shakeMagnitude;
    private static int shakeTicks;

    // state
    public static byte state;
    /** The state the slot screens were entered from: 2 for the main menu. */
    public static int entryMode;
    public static boolean dialogOpen;
    public static boolean exitRequested;
    public static boolean exitDialogShown;
    public static boolean menuOpen;
    public static boolean compactMenu;
    public static boolean shopFromField;
    public static boolean trainingMode;
    public static boolean waitingForInput;
    /** Set while a scene plays: hits on the hero are held back and lieutenants stay hidden. */
    public static boolean interactionLocked;
    public static boolean transformMode;
    public static boolean hudDirty;
    public static boolean modeSelectShown;
    public static byte modeChoice;
    public static int phase;

    // sound
    public static SoundManager soundManager;
    public static boolean musicOn;

    // progress and save data
    public static int stageIndex;
    public static int currentChapter;
    public static int chapterType;
    public static int chapterCode;
    public static byte difficulty;
    public static boolean giftFlag;
    public static boolean autoPotion;
    public static byte heroClass;
    /** Script variables, saved with the game. */
    public static short[] bgShorts = new short[100];

    // world
    public static Player player;
    /**
     * Indexed by actor id. loadStage sizes it to the stage's records plus 64, and registerActor
     * grows it when an id lies past the end.
     */
    public static SpriteActor[] actors = new SpriteActor[0];
    /**
     * Each list is filled by registerActor and emptied only by releaseResources, so every stage
     * starts with empty lists.
     */
    public static short[] enemyIndices = new short[128];
    public static int enemyCount;
    public static short[] objectIndices = new short[128];
    public static int objectCount;
    /** Lieutenants in the stage, the third group a SpawnTrigger counts. */
    public static short[] lieutenantIndices = new short[128];
    public static int lieutenantCount;
    public static GameMap map;
    public static short[][] spawnData;
    /** Per class id: bit 1 freezes the animation, 2 collides with actors, 4 draws plain parts. */
    public static byte[] classFlags = new byte[28];
    /** Per class id: 18 boss, 103 trap; 0 otherwise. */
    public static byte[] classKinds = new byte[28];
    public static TriggerUnit activeTrigger;
    public static SpawnerUnit activeSpawner;
    /** The scene a trigger started, as an Integer, until the loop plays it. */
    public static Object activeEvent;
    /** Ticks since the stage began. */
    public static int timeValue;
    public static int dropCounter;
    public static int levelUpTicks;
    public static Vector floatingTexts = new Vector();
    public static String[] texts = new String[0];
    public static int cameraX;
    public static int cameraY;
    /** What the camera shows, {x0, y0, x1, y1} in world pixels; the hero may not leave it. */
    public static short[] viewRect = new short[4];
    /**
     * The box setCamera clamps to instead of the map; null means the whole map.
     */
    private static short[] activeArea;
    /**
     * sceneOwners[s] is the id whose trigger starts scene s, and sceneActors[s][t] is the actor
     * that track t of scene s moves.
     */
    private static int[] sceneOwners = new int[0];
    private static short[][] sceneActors = new short[0][];

    // scenes
    public static byte[][][] keyframeTracks = new byte[0][][];
    public static int sceneIndex;
    public static int scriptFrame;
    public static int scriptTick;
    public static int keyframeParam;
    public static final Scene scene = new Scene();
    private static boolean scenePlaying;
    private static boolean activationAsked;

    // animations
    public static ResourceTable[] animations = new ResourceTable[128];
    public static SpriteSheet[] context = new SpriteSheet[128];
    public static boolean splitSheets;
    public static short spriteSet = 14;
    public static int animIndex = 15;
    public static int selectedFrame;
    public static short uiTag;
    public static int[] companionAnimIds = {9, 9, 9, 9, 9};
    public static boolean[] companionLoaded = new boolean[5];
    /**
     * Playback state shared by every drawMarker call, so one marker plays at a time.
     */
    private static short[] markerState = new short[2];

    // images
    public static Bitmap dialogCover;
    public static Bitmap musicImage;
    public static Bitmap yesImage;
    public static Bitmap noImage;
    public static Bitmap digitSheet;
    public static Bitmap equippedMark;
    public static Bitmap lockIcon;
    public static Bitmap loadBarFrame;
    public static Bitmap loadBarFill;
    public static Bitmap cursorImage;
    public static String cursorText;
    public static int cursorColor = 16777215;
    private static Bitmap hpIcon;
    private static Bitmap rageIcon;

    static {
        // Only classes 2 and 6 get a kind; every other entry stays 0.
        classKinds[2] = 18;
        classKinds[6] = 103;
    }

    /** {x, y, width, height} as {x0, y0, x1, y1}. */
    private static short[] corners(short[] bounds) {
        // For example, {10, 20, 30, 40} becomes {10, 20, 40, 60}.
        return new short[]{bounds[0], bounds[1], (short) (bounds[0] + bounds[2]), (short) (bounds[1] + bounds[3])};
    }

    /** Pack transform codes as the sprite data gives them, as Graphics.drawImageTransformed codes. */
    private static final int[] transforms = {0, 5, 3, 6, 2, 1, 4, 7};

    public Game(MotorEngineActivityMidlet activity) {
        super(activity);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        baseWidth = MotorEngineActivityMidlet.screenWidth;
        wideScale = MotorEngineActivityMidlet.screenWidth / (float) GameConstants.screenWidth;
        narrowScale = MotorEngineActivityMidlet.screenHeight / (float) GameConstants.screenHeight;
        // Everything is drawn at GameConstants size into this buffer, and the device size only
        // enters at onDraw.
        Graphics.screenBuffer = Bitmap.createBitmap(GameConstants.screenWidth, GameConstants.screenHeight, Bitmap.Config.ARGB_8888);
        graphics = new Graphics(new Canvas(Graphics.screenBuffer));
        state = 0;
        progress = 0;
        running = true;
        paused = false;
        loadingThread = new LoadingThread();
        // progress starts at 0, so the loop shows the loading bar until it reaches 100.
        loadingThread.start();
        loopThread = new Thread(this);
        loopThread.start();
    }

    /** The loop: one update and draw per frameDelay ms until running goes false or a newer loop starts. */
    public void run() {
        // Checking loopThread lets a newer view take over: the old loop ends at its next check
        // even while running stays true.
        while (running && Thread.currentThread() == loopThread) {
            long start = System.currentTimeMillis();
            if (!paused) {
                synchronized (frameLock) {
                    tick(graphics);
                }
                postInvalidate();
            }
            // Sleeps for whatever is left of frameDelay, but at least 1 ms. A 30 ms tick at 50
            // sleeps 20, and a tick longer than frameDelay is never caught up.
            long wait = frameDelay - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The buffer is stretched to the view's full size, so the aspect ratio follows the view.
        viewBounds.set(0, 0, getWidth(), getHeight());
        synchronized (frameLock) {
            canvas.drawBitmap(Graphics.screenBuffer, null, viewBounds, null);
        }
    }

    /** Keys become Input masks; BACK and unknown keys go on to the activity. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false passes unmapped keys, BACK included, on to the system.
        int mask = keyMask(keyCode);
        if (mask == 0) {
            return false;
        }
        Input.press(mask);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int mask = keyMask(keyCode);
        if (mask == 0) {
            return false;
        }
        Input.release(mask);
        return true;
    }

    private static int keyMask(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return 1;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return 2;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return 4;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return 8;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Fire and the two soft keys share the bits above the digits (262144, 65536 and
                // 131072).
                return 262144;
            case KeyEvent.KEYCODE_SOFT_LEFT:
            case KeyEvent.KEYCODE_MENU:
                return 65536;
            case KeyEvent.KEYCODE_SOFT_RIGHT:
                return 131072;
            default:
                if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                    // The digits take consecutive bits from 16: key 0 is 16, key 1 is 32, and key
                    // 9 is 16 << 9 = 8192.
                    return 16 << (keyCode - KeyEvent.KEYCODE_0);
                }
                return 0;
        }
    }

    /** A touch in device pixels; the loop hands it, scaled to 400x240, to the screen on show. */
    public void onTouchDown(int x, int y) {
        synchronized (frameLock) {
            // Only the last touch before a tick is kept; a second tap inside one frame replaces
            // the first.
            touchX = EngineUtils.scaleCoord(x, true);
            touchY = EngineUtils.scaleCoord(y, false);
        }
    }

    public void onTouchUp() {
        Input.releaseTouch();
    }

    /**
     * A code 1..7 (up, down, left, right, fire, left soft key, right soft key) or a key mask,
     * pressed by a touch until the finger lifts.
     */
    public static void pressKey(int code) {
        int[] masks = {1, 2, 4, 8, 262144, 65536, 131072};
        // For example, code 5 presses 262144 (fire). Any value outside 1..7 is taken as a mask as
        // it stands.
        Input.pressTouch(code >= 1 && code <= 7 ? masks[code - 1] : code);
    }

    public static void pause() {
        SoundManager.pauseMusic();
    }

    public static void shutdown() {
        releaseResources();
        MainMenuScreen.releaseResources();
    }

    public static void exitGame() {
        // The loop leaves at its next check, and finish is posted to the UI thread because the
        // activity must be finished there.
        running = false;
        MotorEngineActivityMidlet.instance.runOnUiThread(new Runnable() {
            public void run() {
                MotorEngineActivityMidlet.instance.finish();
            }
        });
    }

    /**
     * Entering a state sets it up; entering the state already shown sets it up again, but for 17,
     * which goes back to play.
     */
    public static void setState(byte newState) {
        // Reopening 17 while 17 is shown resets the frame and carries on as state 4, which has no
        // setup case below.
        if (newState == 17 && state == 17) {
            // A frame an event opened closes back to play.
            SlotScreen.resetFrame();
            newState = 4;
        }
        state = newState;
        switch (newState) {
            case 2:
                StageScreen.clearDialogImage();
                if (MainMenuScreen.menu == null) {
                    MainMenuScreen.initMenu();
                }
                break;
            case 3:
                MainMenuScreen.loadStoryImages();
                break;
            case 19:
                SlotScreen.setFrame(0);
                break;
            case 20:
                // The channel image is passed in as well, presumably so it can be reused if it is
                // already loaded.
                StageScreen.dialogBackground = EngineUtils.loadImage("channel", StageScreen.dialogBackground);
                exitDialogShown = true;
                break;
            default:
                break;
        }
    }

    private static void tick(Graphics g) {
        Input.nextFrame();
        // A pending touch goes to the screen on show before that screen updates, and is then
        // dropped in every state; states other than 2, 17 and 19 ignore it.
        if (touchX >= 0) {
            if (state == 2) {
                MainMenuScreen.handleTouch(touchX, touchY);
            } else if (state == 17 || state == 19) {
                // Over play, only the stage list (frame 16) reads taps; the paid shop's icons buy,
                // its shop icon opens the portable shop as the system tab's shop entry does.
                if (SlotScreen.classVal == 16) {
                    SlotScreen.handleTouch(touchX, touchY);
                }
                if (SlotScreen.classVal == 25) {
                    for (int i = 0; i < SlotScreen.iconIds.length; ++i) {
                        // The touch is shifted by the renderer's origin into frame coordinates;
                        // icon i's area is part i + 13 of frame 25.
                        if (EngineUtils.inRect(touchX + AnimationRenderer.originX, touchY + AnimationRenderer.originY, corners(AnimationRenderer.getBounds(25, i + 13)))) {
                            ItemPurchase.purchaseItem(SlotScreen.iconIds[i]);
                        }
                    }
                    if (EngineUtils.inRect(touchX + AnimationRenderer.originX, touchY + AnimationRenderer.originY, corners(AnimationRenderer.getBounds(25, 23)))) {
                        SlotScreen.setFrame(6);
                        SlotScreen.systemState = 1;
                        SlotScreen.systemCursor = 0;
                        SlotScreen.openStore();
                    }
                }
            }
            touchX = -1;
        }
        switch (state) {
            case 0:
                // State 1 is set as soon as loading reaches 100, but this tick still draws the
                // bar. The fill is 196 px at 100, so 50 draws 98.
                if (progress >= 100) {
                    setState((byte) 1);
                }
                drawBackdrop(g, 0);
                g.setColor(16777215);
                g.drawRectOutline(100, 150, 200, 10);
                g.fillRect(102, 152, 196 * Math.min(progress, 100) / 100, 6);
                break;
            case 1:
                StageScreen.updateFade();
                StageScreen.render(g);
                break;
            case 2:
                MainMenuScreen.updateScreen();
                // The update may already have moved to another state (the story or a stage), and
                // then this screen is not drawn.
                if (state == 2) {
                    MainMenuScreen.renderScreen(g);
                }
                break;
            case 3:
                MainMenuScreen.advanceStory();
                if (state == 3) {
                    MainMenuScreen.drawStory(g);
                }
                break;
            case 4:
                updateWorld();
                render(g);
                break;
            case 17:
            case 19:
                // 327680 is the left soft key and fire masks together; in frame 20 either one buys
                // item 1.
                if (SlotScreen.classVal == 20 && Input.isPressed(327680)) {
                    ItemPurchase.purchaseItem(1);
                }
                SlotScreen.updateFrame();
                // Leaving for the main menu drops the stage the frame draws.
                if (state == 17 || state == 19) {
                    SlotScreen.renderFrame(g);
                }
                break;
            case 20:
                StageScreen.handleInput();
                StageScreen.renderDialog(g);
                break;
            default:
                break;
        }
    }

    /**
     * One loading step: each call runs the next loader and moves progress on, also when the loader
     * throws.
     */
    public static void loadStep() {
        // The tens of progress pick the loader. At 0 step 0 runs, at 80 step 8 runs, and at 90 the
        // default builds the main menu and brings progress to 100.
        int step = progress / 10;
        progress += 10;
        switch (step) {
            case 0:
                TextMetrics.init();
                break;
            case 1:
                GameData.load();
                break;
            case 2:
                DataLoader.load();
                break;
            case 3:
                TaskInfo.loadTasks(new DataInputStream(EngineUtils.openResource("task.bin")));
                break;
            case 4:
                new AnimationRenderer();
                break;
            case 5:
                soundManager = new SoundManager(MotorEngineActivityMidlet.instance);
                // Music starts at the stream's maximum volume.
                SoundManager.setVolume(SoundManager.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                break;
            case 6:
                // releaseResources keeps these two animations when stages change.
                loadAnimation(spriteSet);
                loadAnimation(animIndex);
                break;
            case 7:
                StageScreen.loadImages();
                digitSheet = EngineUtils.loadImage("digits", digitSheet);
                equippedMark = EngineUtils.loadImage("equipped", equippedMark);
                lockIcon = EngineUtils.loadImage("lock", lockIcon);
                cursorImage = EngineUtils.loadImage("cursor", cursorImage);
                loadBarFrame = EngineUtils.loadImage("loadbar", loadBarFrame);
                loadBarFill = EngineUtils.loadImage("loadfill", loadBarFill);
                hpIcon = EngineUtils.loadImage("hud_hp", hpIcon);
                rageIcon = EngineUtils.loadImage("hud_rage", rageIcon);
                break;
            case 8:
                SaveManager.init();
                SaveManager.loadGame();
                // An activated game does not ask again.
                SavePoint.autoSave = !SaveManager.saved;
                break;
            default:
                MainMenuScreen.initMenu();
                break;
        }
    }

    // ---- menus ----

    public static void drawBackdrop(Graphics g, int rgb) {
        g.setColor(rgb);
        g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
    }

    /** The panel behind a menu sub-screen. */
    public static void drawHud(Graphics g) {
        // 327683 names the panel button drawn behind sub-screens.
        MainMenuScreen.drawButton(g, 327683);
    }

    /** The two soft-key labels, left and right, on their cursor buttons. */
    public static void drawSoftKeys(Graphics g, String left, String right) {
        // drawCursor reads cursorText, so each label must be set just before its own button is
        // drawn.
        cursorText = left;
        MainMenuScreen.drawCursor(g, 327680);
        cursorText = right;
        MainMenuScreen.drawCursor(g, 327681);
    }

    public static void clearImages() {
        musicImage = null;
        yesImage = null;
        noImage = null;
        MainMenuScreen.helpImage = null;
        MainMenuScreen.shoufeiBackground = null;
        MainMenuScreen.backImage = null;
    }

    /** The main menu opens the slot screens. */
    public static void prepareSlots() {
        entryMode = 2;
    }

    /**
     * The slot screens start over from the current state; the world underneath, if any, stays.
     * Over a stage they keep the message the stage-end menu has just set.
     */
    public static void prepareMenu() {
        // Over a stage entryMode is 4, which tells the slot screens to keep the stage's message.
        entryMode = state;
        if (state == 2) {
            SlotScreen.hasMessage = false;
            SlotScreen.messageText = "";
        }
    }

    // ---- stages ----

    /** A new run: the story first, then stage 0; a continued run goes straight to the stage. */
    public static void startGame() {
        MainMenuScreen.releaseResources();
        // A continued game skips the story and resets neither the timers nor the script variables.
        if (MainMenuScreen.continueGame) {
            startStage(stageIndex);
        } else {
            GameTimers.reset();
            // A new run starts with every script variable at 0, the tutorial step (31) included.
            bgShorts = new short[100];
            setState((byte) 3);
        }
    }

    public static void finishStory() {
        MainMenuScreen.clearStoryImages();
        startStage(stageIndex);
    }

    /** Enters global stage index with the saved hero, or a new one when there is no save. */
    public static void startStage(int stage) {
        MainMenuScreen.releaseResources();
        // SaveManager.mode is the chosen slot, counted from 1.
        Player saved = SaveManager.heroes[SaveManager.mode - 1];
        // A save cut short before the hero's attributes holds no hero to go on with: a new one starts.
        loadStage(stage, Player.takeHeroClass(saved != null && saved.attributes != null ? saved : null));
        setState((byte) 4);
    }

    /** Moves the hero on to stage, standing at x, y. */
    public static void enterStage(int stage, short x, short y, int direction, boolean flag) {
        Player hero = player;
        // loadStage puts the hero at the stage's record-0 point, and the given x and y then
        // override it.
        loadStage(stage, hero);
        hero.setPosition(x, y);
        hero.setMoveDirection((short) direction);
        setState((byte) 4);
    }

    /** Loads stage again from its start, keeping the hero. */
    public static void reloadStage(int stage) {
        // Unlike enterStage, the hero stays at record 0's point and the state is not changed.
        loadStage(stage, player);
    }

    /** Leaves the stage: its world, its animations and the hero go. */
    public static void releaseResources() {
        clearWorld();
        // Dropping the arrays and counts here is what lets the next stage start from empty lists.
        actors = new SpriteActor[0];
        enemyCount = 0;
        objectCount = 0;
        lieutenantCount = 0;
        activeTrigger = null;
        activeSpawner = null;
        activeArea = null;
        scene.reset();
        DialogBox.textLoaded = false;
        map = null;
        player = null;
        for (int i = 0; i < animations.length; ++i) {
            // Only the startup sets spriteSet and animIndex survive; the next loadStage loads the
            // stage's animations again.
            if (i != spriteSet && i != animIndex) {
                animations[i] = null;
            }
        }
    }

    /** Drops what the fight left lying about: effects, floating texts and drops. */
    public static void clearWorld() {
        // A stage end runs this without releasing the actors, so the stage can still be drawn
        // underneath the next screen.
        floatingTexts.removeAllElements();
        General.interactables.removeAllElements();
        for (int i = 0; i < SpecialEffect.activeEffects.length; ++i) {
            SpecialEffect.activeEffects[i] = null;
        }
        for (int i = 0; i < SpecialEffect.slotEffects.length; ++i) {
            SpecialEffect.slotEffects[i] = null;
        }
    }

    /**
     * Reads stage{n}.bin: the map, the animations, the actors (record 0 is the hero, replaced by
     * hero when one is given), the scenes and the texts.
     */
    private static void loadStage(int stage, Player hero) {
        // Everything is released first, so a hero passed in is only held by the caller; player
        // stays null until record 0 is registered.
        releaseResources();
        stageIndex = stage;
        // The stage's save point saves and unlocks once per visit.
        SlotScreen.useFlag = false;
        // Script variable 31 is the tutorial's step: up to 5 the hero cannot die and his maxima are
        // pinned at 999 (Player.recalcStats, canInteract). The tutorial is stage 0; any other ends it.
        if (stage > 0 && bgShorts[31] <= 5) {
            bgShorts[31] = 6;
        }
        timeValue = 0;
        // Flag state and the wave counters are reset before any record is read, so the stage's
        // actors start fresh.
        SpriteActor.resetFlags();
        // The stage's wave enemies form a new wave: Enemy.onInit picks its size while it is 0.
        Enemy.waveSize = 0;
        Enemy.spawnedInWave = 0;
        Enemy.missedSpawns = 0;
        try {
            // The file holds, in order: the map, the animation ids, the actor records, the scenes
            // and the texts.
            DataInputStream in = new DataInputStream(EngineUtils.openResource("stage" + stage + ".bin"));
            map = GameMap.read(in);
            // A count followed by that many animation ids; the hero class's animation is always
            // loaded after them.
            for (int i = in.readShort(); i > 0; --i) {
                loadAnimation(in.readShort());
            }
            loadAnimation(heroClass);
            spawnData = new short[in.readShort()][];
            // 64 spare slots past the records hold copies and projectiles. findFreeSlot gives out
            // null slots anywhere, but retired slots only at or past the records.
            actors = new SpriteActor[spawnData.length + 64];
            for (int i = 0; i < spawnData.length; ++i) {
                spawnData[i] = EngineUtils.readArray(in);
            }
            keyframeTracks = new byte[in.readShort()][][];
            sceneOwners = new int[keyframeTracks.length];
            sceneActors = new short[keyframeTracks.length][];
            for (int s = 0; s < keyframeTracks.length; ++s) {
                // Each scene holds its owner id and a track count, then per track the actor id, a
                // byte length and the bytes.
                sceneOwners[s] = in.readShort();
                keyframeTracks[s] = new byte[in.readShort()][];
                sceneActors[s] = new short[keyframeTracks[s].length];
                for (int t = 0; t < keyframeTracks[s].length; ++t) {
                    sceneActors[s][t] = in.readShort();
                    keyframeTracks[s][t] = new byte[in.readShort()];
                    in.readFully(keyframeTracks[s][t]);
                }
            }
            texts = new String[in.readShort()];
            for (int i = 0; i < texts.length; ++i) {
                texts[i] = in.readUTF();
            }
            in.close();
        } catch (Exception e) {
            // The error is printed and the actors are built from whatever records were read.
            e.printStackTrace();
        }
        for (int i = 0; i < spawnData.length; ++i) {
            // Each actor gets its own copy of its record, so the data in spawnData stays as it was
            // read.
            short[] record = spawnData[i].clone();
            // A hero carried in takes only its position from record 0 and keeps its own
            // attributes.
            if (i == 0 && hero != null) {
                hero.attributes[8] = record[8];
                hero.attributes[9] = record[9];
                registerActor(hero);
                hero.recalcStats((byte) 2);
                continue;
            }
            SpriteActor actor = newActor(record[0]);
            if (actor != null) {
                actor.setAttributes(record);
                if (actor instanceof General && actor.hasFlag(8192)) {
                    // A hidden General is filed under "6" plus counters[17], so 0 gives "6", the
                    // key checked below.
                    General.roster.put(String.valueOf(6 + actor.counters[17]), actor);
                }
            }
        }
        for (int i = 0; i < actors.length; ++i) {
            if (actors[i] instanceof SpawnerUnit) {
                SpawnerUnit spawner = (SpawnerUnit) actors[i];
                // Counters 24..35 hold up to twelve child ids. This runs after every record is
                // built, so a child listed after its spawner is still found; ids with no actor are
                // skipped.
                for (int c = 24; c < 36; ++c) {
                    SpriteActor child = findActor(spawner.counters[c]);
                    if (child != null) {
                        spawner.addChild(child);
                    }
                }
            }
        }
        for (int i = 0; i < companionLoaded.length; ++i) {
            // Marks each companion whose animation this stage loaded.
            companionLoaded[i] = animations[companionAnimIds[i]] != null;
        }
        if (player.companionCount == 0 && General.roster.get("6") != null) {
            // A hero without companions gets one when the stage filed a General under "6".
            player.addGeneral(General.copyByElement(0));
        }
        // A deployed lieutenant follows the hero into the stage.
        if (player.activeMount != null) {
            player.summonMount();
        }
        setActiveArea(null);
        // The camera starts centred on the hero, clamped by setCamera.
        setCamera(player.attributes[8] - GameConstants.centerX, player.attributes[9] - GameConstants.centerY);
    }

    private static SpriteActor newActor(int classId) {
        // Class ids with no case here, 18 among them, give null, so their records build nothing
        // and spawnCopy of them returns null.
        switch (classId) {
            case 0:
                return new Player();
            case 1:
            case 2:
                return new Enemy();
            case 3:
                return new Brawler();
            case 4:
                return new PlayerUnit();
            case 5:
            case 6:
                return new ShooterUnit(false);
            case 17:
                return new ShooterUnit(true);
            case 7:
                return new Chaser();
            case 8:
                return new General();
            case 9:
                return new Wanderer();
            case 10:
                return new IdleUnit();
            case 11:
                return new SavePoint(true);
            case 12:
                return new SpawnerUnit();
            case 13:
                return new SpawnTrigger();
            case 14:
                return new TriggerUnit();
            case 15:
                return new DialogBox();
            case 16:
                return new AnimFrameSet();
            case 26:
                return new EnemySprite();
            case 27:
                return new Bouncer();
            default:
                return null;
        }
    }

    // ---- world ----

    /**
     * Puts actor at its id in actors and in the list its class belongs to; a Player becomes the
     * hero.
     */
    public static void registerActor(SpriteActor actor) {
        short id = actor.attributes[1];
        if (id >= actors.length) {
            // An id past the end grows the array to id + 64 slots.
            SpriteActor[] grown = new SpriteActor[id + 64];
            System.arraycopy(actors, 0, grown, 0, actors.length);
            actors = grown;
        }
        // A filled slot is not added to the lists again, so re-registering an id does not repeat
        // it there.
        boolean listed = actors[id] != null;
        actors[id] = actor;
        // No scene track moves it until a scene names it.
        actor.animIndex = -1;
        if (actor instanceof Player) {
            player = (Player) actor;
        } else if (!listed) {
            // Classes 1, 2 and 4 count as enemies, 3 and 7 as objects, and 8 as lieutenants.
            switch (actor.attributes[0]) {
                case 1:
                case 2:
                case 4:
                    enemyIndices[enemyCount++] = id;
                    break;
                case 3:
                case 7:
                    objectIndices[objectCount++] = id;
                    break;
                case 8:
                    lieutenantIndices[lieutenantCount++] = id;
                    break;
                default:
                    break;
            }
        }
    }

    public static SpriteActor findActor(int id) {
        return id >= 0 && id < actors.length ? actors[id] : null;
    }

    /** An empty slot, or one past the stage's own actors whose copy has retired (hidden, not alive). */
    public static int findFreeSlot() {
        // Slot 0 is never handed out. A retired stage actor keeps its slot, because only slots at
        // or past spawnData.length are reused.
        for (int i = 1; i < actors.length; ++i) {
            if (actors[i] == null || i >= spawnData.length && actors[i].hasFlag(8192) && !actors[i].hasFlag(8)) {
                return i;
            }
        }
        return -1;
    }

    /** The first actor of class classId, a template for copies. */
    public static SpriteActor findSprite(int classId) {
        for (int i = 0; i < actors.length; ++i) {
            if (actors[i] != null && actors[i].attributes[0] == classId) {
                return actors[i];
            }
        }
        return null;
    }

    /** A new actor of template's class and attributes under a free id, or null when none is free. */
    public static SpriteActor spawnCopy(SpriteActor template) {
        int id = findFreeSlot();
        // The copy's class comes from the template's class id, so classes that newActor lacks give
        // null.
        SpriteActor copy = newActor(template.attributes[0]);
        if (id < 0 || copy == null) {
            return null;
        }
        short[] record = template.attributes.clone();
        record[1] = (short) id;
        // For example, record[2] = 8192 | 4 becomes 4 | 8 | 16 = 28: the retired mark is cleared
        // and the copy is live and drawn.
        record[2] = (short) (record[2] & ~8192 | 8 | 16);
        copy.setAttributes(record);
        return copy;
    }

    /**
     * The actor's interaction attributes[5] names a prompt (a DialogBox) or a scene. The actor
     * waits, locked, until it is done.
     */
    public static void handleInteraction(SpriteActor actor) {
        // An id that is neither a DialogBox nor a scene starts nothing, but the actor still locks;
        // updateWorld frees it on the next tick, when no text or scene is running.
        SpriteActor target = findActor(actor.attributes[5]);
        if (target instanceof DialogBox) {
            ((DialogBox) target).attachTo(target);
        } else if (actor.attributes[5] < keyframeTracks.length) {
            startScene(actor.attributes[5]);
        }
        actor.isLocked = true;
    }

    /** The scene a trigger starts, or null. */
    public static Object getEvent(int id) {
        // The first matching scene wins, so a later scene with the same owner is never returned.
        for (int s = 0; s < sceneOwners.length; ++s) {
            if (sceneOwners[s] == id) {
                return Integer.valueOf(s);
            }
        }
        return null;
    }

    private static void startScene(int index) {
        sceneIndex = index;
        scriptFrame = 0;
        scriptTick = 0;
        // Only the actors the scene has tracks for play it.
        for (int i = 0; i < actors.length; ++i) {
            if (actors[i] != null) {
                actors[i].animIndex = -1;
            }
        }
        for (int t = 0; t < sceneActors[index].length; ++t) {
            SpriteActor actor = findActor(sceneActors[index][t]);
            if (actor != null) {
                actor.animIndex = t;
                // Each named actor plays its track from keyframe 0.
                actor.keyframe = 0;
            }
        }
        scenePlaying = true;
        interactionLocked = true;
    }

    /** Locks the view to area {x0, y0, x1, y1}; null opens the whole map again. */
    public static void setActiveArea(short[] area) {
        // Kept as a copy, so later changes to the caller's array leave the camera's box unchanged.
        activeArea = area == null ? null : area.clone();
    }

    /** Puts the camera's top-left at x, y, kept inside the map and the active area. */
    public static void setCamera(int x, int y) {
        int left = 0;
        int top = 0;
        int right = map.getWidth();
        int bottom = map.getHeight();
        if (activeArea != null) {
            left = activeArea[0];
            top = activeArea[1];
            right = activeArea[2];
            bottom = activeArea[3];
        }
        // The min is taken before the max, so an area narrower than the screen pins the camera to
        // its left edge. With a map 1000 wide and x at 700, right - 400 = 600, so cameraX is 600.
        cameraX = Math.max(left, Math.min(x, right - GameConstants.screenWidth));
        cameraY = Math.max(top, Math.min(y, bottom - GameConstants.screenHeight));
        viewRect[0] = (short) cameraX;
        viewRect[1] = (short) cameraY;
        viewRect[2] = (short) (cameraX + GameConstants.screenWidth);
        viewRect[3] = (short) (cameraY + GameConstants.screenHeight);
        // An area shorter than the screen holds the hero; the view still shows the screen's full height.
        cameraY = Math.max(0, Math.min(cameraY, map.getHeight() - GameConstants.screenHeight));
    }

    public static boolean inRange(int value, int min, int max) {
        return value >= min && value <= max;
    }

    public static short toShort(byte high, byte low) {
        // The low byte is masked to stay unsigned, so high 1 and low -1 give 0x01FF = 511.
        return (short) ((high << 8) | (low & 255));
    }

    /** Loads animation id from anim.bin unless it is loaded. */
    public static void loadAnimation(int id) {
        if (animations[id] == null) {
            ResourceTable.loadFromResource("anim.bin", new int[]{id}, animations, context);
        }
    }

    public static void shakeScreen(int magnitude, int duration) {
        shakeMagnitude = magnitude;
        // The duration is in ms and is whole-divided into ticks: 120 ms at 50 gives 2 ticks.
        shakeTicks = (int) (duration / frameDelay);
    }

    /** Draws a sprite sheet region; transform is the sprite data's code. */
    public static void drawRegion(Graphics g, Bitmap bitmap, int srcX, int srcY, short width, short height, int x, int y, int transform) {
        g.drawImageTransformed(bitmap, srcX, srcY, width, height, transforms[transform], x, y, 20);
    }

    /** Plays marker action id of the effects at x, y; true once it has played through. */
    public static boolean drawMarker(Graphics g, byte set, int id, int x, int y, boolean mirrored) {
        ResourceTable effects = animations[spriteSet];
        // Draws from the effects animation spriteSet; the set argument does not choose it.
        effects.draw(g, id, markerState, x, y, mirrored);
        return effects.isFinished(markerState);
    }

    /** One tick of play: every live actor, the camera, a started scene and the stage's events. */
    private static void updateWorld() {
        if (exitRequested) {
            // The last trial stage asks for the activation; a tap buys it. Unpaid, the stage ends.
            if (!activationAsked) {
                activationAsked = true;
                dialogOpen = true;
            } else if (!dialogOpen) {
                exitRequested = false;
                activationAsked = false;
                if (!SaveManager.saved) {
                    SlotScreen.setFrame(23);
                    setState((byte) 17);
                }
            }
            return;
        }
        if (DialogBox.textLoaded) {
            // The first ten codes are the character codes of '0'..'9', and they pair by index with
            // DialogBox.bitMasks.
            int[] codes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 6, 7};
            for (int i = 0; i < codes.length; ++i) {
                if (Input.isPressed(DialogBox.bitMasks[i])) {
                    DialogBox.current.advance(codes[i]);
                }
            }
        } else if (Input.isPressed(65536 | 16 | 131072)) {
            // The left soft key opens the menu, 0 the world map, the right soft key the exchange.
            int frame = Input.isPressed(65536) ? 0 : Input.isPressed(16) ? -24 : -16;
            setState((byte) 19);
            SlotScreen.setFrame(frame);
            return;
        }
        // timeValue counts only ticks of real play; ticks spent in the exit dialog or on opening a
        // menu do not count.
        ++timeValue;
        ++player.elapsedFrames;
        boolean failed = false;
        if (activeEvent != null) {
            // A scene set by a trigger starts at the beginning of the next tick.
            startScene(((Integer) activeEvent).intValue());
            activeEvent = null;
        }
        if (scenePlaying) {
            // Scene time runs at a third of the tick rate, so tick 7 gives frame 2.
            scriptFrame = ++scriptTick / 3;
            boolean playing = false;
            for (int i = 0; i < actors.length; ++i) {
                if (actors[i] != null && actors[i].animIndex >= 0) {
                    actors[i].updateKeyframe();
                    playing = true;
                }
            }
            // The scene and the lock on hits both end once no actor still has a track index.
            scenePlaying = playing;
            interactionLocked = playing;
        }
        for (int i = 0; i < actors.length; ++i) {
            SpriteActor actor = actors[i];
            if (actor == null) {
                continue;
            }
            // A lock is lifted only when no text is shown and no scene is playing, and the
            // interaction is then cleared.
            if (actor.isLocked && !DialogBox.textLoaded && !scenePlaying) {
                actor.isLocked = false;
                actor.attributes[5] = -1;
            }
            // A waiting spawner launches when the hero's ground point lies inside its bounds; a
            // live (8) or retired (8192) spawner does not launch again.
            if (actor instanceof SpawnerUnit && !actor.hasFlag(8) && !actor.hasFlag(8192)
                    && EngineUtils.inRect(player.attributes[8], player.attributes[9], actor.getBoundsArray())) {
                ((SpawnerUnit) actor).launch();
            }
            if (actor.hasFlag(8)) {
                // The animation advances for every live actor, even a locked one; the state
                // machine runs only for live actors that are not locked.
                actor.updateAnimation();
            }
            if (actor.hasFlag(8) && !actor.isLocked && actor.runStateMachine()) {
                // Only a spawner or a trigger that has decided ends the stage; a true result from
                // any other actor is ignored here.
                if (actor instanceof SpawnerUnit) {
                    setActiveArea(null);
                    SpawnerUnit.updateStats();
                    StageResult.pending = true;
                } else if (actor instanceof SpawnTrigger && SpawnTrigger.triggerState != 0) {
                    SpawnerUnit.updateStats();
                    StageResult.pending = true;
                    // A negative trigger state marks the stage failed.
                    failed = SpawnTrigger.triggerState < 0;
                }
            }
        }
        if (shakeTicks > 0) {
            --shakeTicks;
        }
        // The camera follows the hero every tick, centred and clamped.
        setCamera(player.attributes[8] - GameConstants.centerX, player.attributes[9] - GameConstants.centerY);
        // The state == 4 check skips the result when this tick already moved to another state.
        if (StageResult.pending && state == 4) {
            // The reward comes from giftFrames: 4 gives 400 gold and item 8, while 3 gives 300 and
            // item 0.
            SlotScreen.rewardGold = (short) (SlotScreen.giftFrames * 100);
            SlotScreen.rewardItemId = (short) (SlotScreen.giftFrames > 3 ? 8 : 0);
            SlotScreen.rewardEquipId = -1;
            SlotScreen.setFrame(24);
            // A failed scene asks for a retry first; declined, it offers the reward pick.
            if (failed) {
                SlotScreen.resultState = 2;
            }
            setState((byte) 17);
        }
    }

    /** Draws the stage underneath everything else: map, actors by depth, effects, texts, HUD. */
    public static void render(Graphics g) {
        drawBackdrop(g, 0);
        if (map == null) {
            return;
        }
        // The shake alternates sign each tick and moves only the x offset, e.g. +3, -3, +3 for a
        // magnitude of 3.
        int shakeX = shakeTicks > 0 ? (shakeTicks % 2 == 0 ? shakeMagnitude : -shakeMagnitude) : 0;
        int camX = cameraX + shakeX;
        map.draw(g, camX, cameraY);
        // Actors draw with this stage's sheets.
        ResourceTable.scripts = context;
        SpriteActor[] order = new SpriteActor[actors.length];
        int count = 0;
        for (int i = 0; i < actors.length; ++i) {
            // Only drawn (16), unretired actors are collected.
            if (actors[i] != null && actors[i].hasFlag(16) && !actors[i].hasFlag(8192)) {
                order[count++] = actors[i];
            }
        }
        // The insertion sort by ground y is stable, so actors with equal y draw in id order and
        // lower actors draw over higher ones.
        for (int i = 1; i < count; ++i) {
            SpriteActor actor = order[i];
            int j = i;
            for (; j > 0 && order[j - 1].attributes[9] > actor.attributes[9]; --j) {
                order[j] = order[j - 1];
            }
            order[j] = actor;
        }
        for (int i = 0; i < count; ++i) {
            order[i].render(g, order[i].attributes[8] - camX, order[i].attributes[9] - cameraY);
        }
        SpecialEffect.updateAll(g);
        // The list is walked backwards so removing a finished text does not skip the next one.
        for (int i = floatingTexts.size(); --i >= 0; ) {
            if (((FloatingText) floatingTexts.elementAt(i)).draw(g)) {
                floatingTexts.removeElementAt(i);
            }
        }
        if (DialogBox.textLoaded) {
            DialogBox.current.draw(g);
        }
        drawStatus(g);
        if (dialogOpen) {
            UiRenderer.drawConfirmDialog(g, ItemPurchase.itemNames[0], false);
        }
    }

    /** HP and rage bars with the level at the top left, the refill icons at the top right. */
    private static void drawStatus(Graphics g) {
        Player hero = player;
        g.setColor(0);
        g.fillRect(4, 4, 104, 18);
        g.setColor(13382451);
        // The bars are 100 px at full: 50 of 200 HP fills 25. A maximum of 0 is taken as 1.
        g.fillRect(6, 6, 100 * hero.counters[2] / Math.max(1, hero.counters[3]), 6);
        g.setColor(3381759);
        g.fillRect(6, 14, 100 * hero.counters[4] / Math.max(1, hero.counters[5]), 6);
        TextRenderer.drawText(g, "Lv" + hero.counters[0], 112, 5, 20, 16777215);
        g.drawImageAligned(hpIcon, 298, 6, 20);
        g.drawImageAligned(rageIcon, 348, 6, 20);
        hero.drawLoadBar(g);
    }

    /** The scene a retry replays from its start. */
    public static final class Scene {
        /**
         * Clears the scene state and the trigger's result, so the next stage or retry starts with
         * no scene running and no result decided.
         */
        public void reset() {
            sceneIndex = 0;
            scriptFrame = 0;
            scriptTick = 0;
            scenePlaying = false;
            interactionLocked = false;
            activeEvent = null;
            SpawnTrigger.triggerState = 0;
        }
    }
}
