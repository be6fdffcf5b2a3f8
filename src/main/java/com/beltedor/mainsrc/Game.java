package com.beltedor.mainsrc;

import android.graphics.Bitmap;
import android.view.View;

import java.util.Vector;

/**
 * The game view: the loop thread, the state machine, input, loading and the world of a stage.
 */
public final class Game extends View {
    // view and loop
    public static boolean running;
    public static boolean paused;
    public static long frameDelay = 50L;
    public static long frameTimeUnit = 20L;
    public static int baseWidth;
    public static float wideScale = 1f;
    public static float narrowScale = 1f;
    public static Graphics graphics;
    public Thread loadingThread;
    public static int progress;

    // state
    public static byte state;
    public static int entryMode;
    public static boolean dialogOpen;
    public static boolean exitRequested;
    public static boolean exitDialogShown;
    public static boolean menuOpen;
    public static boolean compactMenu;
    public static boolean shopFromField;
    public static boolean trainingMode;
    public static boolean waitingForInput;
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
    public static short[] bgShorts = new short[100];

    // world
    public static Player player;
    public static SpriteActor[] actors;
    public static short[] enemyIndices;
    public static int enemyCount;
    public static short[] objectIndices;
    public static int objectCount;
    public static short[] indexA;
    public static short[] indexB;
    public static short[] indexC;
    public static int countA;
    public static int countB;
    public static int countC;
    public static GameMap map;
    public static short[][] spawnData;
    public static byte[] classFlags;
    public static byte[] classKinds;
    public static TriggerUnit activeTrigger;
    public static SpawnerUnit activeSpawner;
    public static Object activeEvent;
    public static int timeValue;
    public static int dropCounter;
    public static int levelUpTicks;
    public static Vector floatingTexts = new Vector();
    public static String[] texts;
    public static int cameraX;
    public static int cameraY;
    public static short[] viewRect = new short[4];

    // scenes
    public static byte[][][] keyframeTracks;
    public static int sceneIndex;
    public static int scriptFrame;
    public static int scriptTick;
    public static int keyframeParam;
    public static Game scene;

    // animations
    public static ResourceTable[] animations = new ResourceTable[128];
    public static SpriteSheet[] context = new SpriteSheet[128];
    public static boolean splitSheets;
    public static short spriteSet;
    public static int animIndex;
    public static int selectedFrame;
    public static short uiTag;
    public static int[] companionAnimIds;
    public static boolean[] companionLoaded;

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
    public static int cursorColor;

    public Game(MotorEngineActivityMidlet activity) {
        super(activity);
    }

    public void onTouchDown(int x, int y) {
    }

    public void onTouchUp() {
    }

    public static void pause() {
    }

    public static void shutdown() {
    }

    public static void exitGame() {
    }

    public static void resetGame() {
    }

    public static void setState(byte newState) {
        state = newState;
    }

    public static void pressKey(int code) {
    }

    public static void loadStep() {
    }

    public static void startGame() {
    }

    public static void startStage(int stage) {
    }

    public static void enterStage(int stage, short x, short y, int direction, boolean flag) {
    }

    public static void reloadStage(int stage) {
    }

    public static void releaseResources() {
    }

    public static void finishStory() {
    }

    public static void prepareSlots() {
    }

    public static void prepareMenu() {
    }

    public static void clearImages() {
    }

    public static void clearWorld() {
    }

    public void reset() {
    }

    public static void render(Graphics g) {
    }

    public static void drawBackdrop(Graphics g, int rgb) {
    }

    public static void drawHud(Graphics g) {
    }

    public static void drawSoftKeys(Graphics g, String left, String right) {
    }

    public static void drawRegion(Graphics g, Bitmap bitmap, int srcX, int srcY, short width, short height, int x, int y, int transform) {
    }

    public static boolean drawMarker(Graphics g, byte set, int id, int x, int y, boolean mirrored) {
        return true;
    }

    public static void shakeScreen(int magnitude, int duration) {
    }

    public static void registerActor(SpriteActor actor) {
    }

    public static void registerActor(SpriteActor actor, int layer) {
    }

    public static SpriteActor findActor(int id) {
        return null;
    }

    public static int findFreeSlot() {
        return -1;
    }

    public static SpriteActor findSprite(int classId) {
        return null;
    }

    public static SpriteActor spawnCopy(SpriteActor template) {
        return null;
    }

    public static void handleInteraction(SpriteActor actor) {
    }

    public static Object getEvent(int id) {
        return null;
    }

    public static void triggerEvent(int event) {
    }

    public static void setActiveArea(short[] area) {
    }

    public static void setCamera(int x, int y) {
    }

    public static boolean inRange(int value, int min, int max) {
        return value >= min && value <= max;
    }

    public static short toShort(byte high, byte low) {
        return (short) ((high << 8) | (low & 255));
    }

    public static void loadAnimation(int id) {
    }
}
