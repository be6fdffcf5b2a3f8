/*
 * Holds the startup sequence and an exit-confirmation overlay, all in static state. loadImages
 * must run before render, because render draws those images and its last mode-2 step sets every
 * one of them to null. render alone moves the mode from 0 to 1 and advances frameIndex. updateFade
 * moves mode 1 to 2 when it sees a key. renderDialog and handleInput drive the overlay from
 * Game.exitDialogShown.
 */
package com.beltedor.mainsrc;

import android.graphics.Bitmap;

/**
 * Intro sequence. Mode 0 shows the logo for 10 frames. Mode 1 waits for a key that sets
 * Game.musicOn. Mode 2 plays one row of layouts per render call, then switches to game state
 * 2.
 */
public final class StageScreen {
    public static boolean flag = false;
    static int frameIndex = 0;
    public static int pendingAction = 0;
    private static int defaultDuration = 40;
    /**
     * Screen x of the three columns that each layouts row fills.
     */
    static int[] xPositions = {35, 88, 140};
    static int[] sequence = {16, 14, 5, 1, -3, -2, 2};
    static int[] yDeltas = {16, 12, 2, -8, -12};
    private static Bitmap logoImage;
    private static Bitmap pressStartImage;
    private static Bitmap iconImageA;
    private static Bitmap iconImageB;
    private static Bitmap stageImage;
    private static Bitmap[] frameImages;
    private static int offsetY;
    private static int offsetY2;
    static int[] spriteIds = {18, 15, -2, 0};
    /**
     * Each row gives three (kind, value) pairs, one per column. Kinds 0 to 4 draw
     * frameImages[kind] with the value added to y 100 plus offsetY, and kinds 3 and 4 use the left
     * and right columns. Kind -1 leaves the column empty, and kind 5 picks an icon by matching the
     * value against spriteIds. Example, first row: frameImages[2], [0] and [1] at x 35, 88 and
     * 140, each at y 102 + offsetY.
     */
    static int[][] layouts = new int[][]{{2, sequence[6], 0, sequence[6], 1, sequence[6], 500}, {2, sequence[2], 0, sequence[2], 1, sequence[2], defaultDuration}, {2, sequence[1], 0, sequence[1], 1, sequence[1], defaultDuration}, {2, sequence[0], 0, sequence[0], 1, sequence[0], defaultDuration, 2}, {-1, spriteIds[0], -1, spriteIds[0], -1, spriteIds[0], defaultDuration}, {-1, spriteIds[0], 5, spriteIds[0], -1, spriteIds[0], defaultDuration}, {-1, spriteIds[0], 5, spriteIds[1], -1, spriteIds[0], defaultDuration}, {-1, spriteIds[0], 5, spriteIds[2], -1, spriteIds[0], defaultDuration}, {-1, spriteIds[0], 5, spriteIds[3], -1, spriteIds[0], defaultDuration}, {-1, spriteIds[0], 5, spriteIds[0], -1, spriteIds[0], defaultDuration}, {-1, spriteIds[0], 5, spriteIds[1], 5, spriteIds[0], defaultDuration, 1}, {-1, spriteIds[0], 5, spriteIds[2], 5, spriteIds[1], defaultDuration}, {5, spriteIds[0], 5, spriteIds[3], 5, spriteIds[2], defaultDuration}, {5, spriteIds[1], 5, spriteIds[0], 5, spriteIds[3], defaultDuration}, {5, spriteIds[2], 5, spriteIds[1], 5, spriteIds[0], defaultDuration}, {5, spriteIds[3], 5, spriteIds[2], 5, spriteIds[1], defaultDuration}, {5, spriteIds[0], 5, spriteIds[3], 5, spriteIds[2], defaultDuration}, {5, spriteIds[1], 5, spriteIds[0], 5, spriteIds[3], defaultDuration}, {5, spriteIds[2], 2, sequence[0], 5, spriteIds[0], defaultDuration}, {5, spriteIds[3], 2, sequence[1], 5, spriteIds[1], defaultDuration}, {5, spriteIds[0], 2, sequence[2], 5, spriteIds[2], defaultDuration}, {5, spriteIds[1], 2, sequence[3], 5, spriteIds[3], defaultDuration}, {5, spriteIds[2], 2, sequence[4], 5, spriteIds[0], defaultDuration}, {5, spriteIds[3], 2, sequence[5], 5, spriteIds[1], defaultDuration}, {3, sequence[0], 2, sequence[6], 5, spriteIds[2], defaultDuration}, {3, sequence[1], 2, sequence[6], 5, spriteIds[3], defaultDuration}, {3, sequence[2], 2, sequence[6], 5, spriteIds[0], defaultDuration}, {3, sequence[3], 2, sequence[6], 5, spriteIds[1], defaultDuration}, {3, sequence[4], 2, sequence[6], 5, spriteIds[2], defaultDuration}, {3, sequence[5], 2, sequence[6], 5, spriteIds[3], defaultDuration}, {4, sequence[0], 2, sequence[6], 3, sequence[6], defaultDuration}, {4, sequence[1], 2, sequence[6], 3, sequence[6], defaultDuration}, {4, sequence[2], 2, sequence[6], 3, sequence[6], defaultDuration}, {4, sequence[6], 2, sequence[6], 3, sequence[6], 1000}};
    /**
     * Counts mode-0 render calls.
     */
    private static int tickCounter = 0;
    static boolean paused = false;
    static final int screenWidth = GameConstants.screenWidth;
    static final int screenHeight = GameConstants.screenHeight;
    static Bitmap dialogBackground;
    public static int mode = 0;

    public static void updateFade() {
        if (mode == 1) {
            // One code turns music on and the other turns it off, and each moves to mode 2. If
            // both are seen in the same call, the second wins and music stays off.
            if (Input.isPressed(65536)) {
                Game.musicOn = true;
                mode = 2;
            }
            if (Input.isPressed(131072)) {
                Game.musicOn = false;
                mode = 2;
            }
        }
    }

    protected static void render(Graphics g) {
        switch (mode) {
            case 0:
                g.setColor(0x000000);
                g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                // The logo is centred across the screen and within its top half: (width -
                // logoWidth) >> 1, so 240 and 100 give x 70. Anchor 20 has none of the offset
                // bits, so that point is the top-left.
                g.drawImageAligned(logoImage, GameConstants.screenWidth - logoImage.getWidth() >> 1, GameConstants.screenHeight / 2 - logoImage.getHeight() >> 1, 20);
                // frameImages[2] is centred by bit 1 and hangs below the logo, a fifth of the
                // screen height lower.
                g.drawImageAligned(frameImages[2], GameConstants.centerX, logoImage.getHeight() + (GameConstants.screenHeight / 2 - logoImage.getHeight() >> 1) + GameConstants.screenHeight / 5, 17);
                if (++tickCounter >= 10) {
                    mode = 1;
                    return;
                }
                return;
            case 1:
                g.setColor(0x000000);
                g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                g.drawImageAligned(logoImage, GameConstants.screenWidth - logoImage.getWidth() >> 1, GameConstants.screenHeight / 2 - logoImage.getHeight() >> 1, 20);
                g.drawImageAligned(frameImages[2], GameConstants.centerX, logoImage.getHeight() + (GameConstants.screenHeight / 2 - logoImage.getHeight() >> 1) + GameConstants.screenHeight / 5, 17);
                // Anchor 36 includes bit 32, so the image's bottom edge sits on the screen bottom
                // at the left.
                g.drawImageAligned(pressStartImage, 0, GameConstants.screenHeight, 36);
                return;
            case 2:
                g.setColor(0x000000);
                g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                g.drawImageAligned(stageImage, GameConstants.centerX, GameConstants.centerY, 3);
                for (int i = 0; i < 3; ++i) {
                    try {
                        // A column of kind 0 or 1 whose value equals sequence[2] blocks the
                        // calling thread for 500 ms. The second layouts row has two such columns,
                        // so that frame holds for about a second.
                        if ((StageScreen.layouts[frameIndex][i * 2] == 0 || StageScreen.layouts[frameIndex][i * 2] == 1) && StageScreen.layouts[frameIndex][i * 2 + 1] == sequence[2]) {
                            Thread.sleep(500L);
                        }
                    }
                    catch (Exception exception) {
                    }
                    if (StageScreen.layouts[frameIndex][i * 2] == -1) continue;
                    int x = xPositions[i];
                    if (StageScreen.layouts[frameIndex][i * 2] == 3) {
                        x = xPositions[0];
                    } else if (StageScreen.layouts[frameIndex][i * 2] == 4) {
                        x = xPositions[2];
                    }
                    if (StageScreen.layouts[frameIndex][i * 2] == 5) {
                        // iconImageA and iconImageB move one pixel left in columns 1 and 2.
                        int[] xNudge = new int[3];
                        xNudge[1] = -1;
                        xNudge[2] = -1;
                        // For kind 5, spriteIds[0] draws iconImageA, spriteIds[1] draws
                        // frameImages[5], spriteIds[2] draws iconImageB, and any other value draws
                        // nothing.
                        if (StageScreen.layouts[frameIndex][i * 2 + 1] == spriteIds[0]) {
                            g.drawImageAligned(iconImageA, x + xNudge[i], offsetY2 + 73, 17);
                            continue;
                        }
                        if (StageScreen.layouts[frameIndex][i * 2 + 1] == spriteIds[1]) {
                            g.drawImageAligned(frameImages[layouts[frameIndex][i * 2]], x, offsetY + 100, 3);
                            continue;
                        }
                        if (StageScreen.layouts[frameIndex][i * 2 + 1] != spriteIds[2]) continue;
                        g.drawImageAligned(iconImageB, x + xNudge[i], offsetY2 + 72, 17);
                        continue;
                    }
                    g.drawImageAligned(frameImages[layouts[frameIndex][i * 2]], x, 100 + layouts[frameIndex][i * 2 + 1] + offsetY, 3);
                }
                // After the last row the images are released and frameIndex rewinds. The music
                // chosen in mode 1 starts before the game state changes, and mode stays 2.
                if (++frameIndex >= layouts.length) {
                    logoImage = null;
                    pressStartImage = null;
                    stageImage = null;
                    int n2 = 0;
                    while (n2 < frameImages.length) {
                        StageScreen.frameImages[n2] = null;
                        ++n2;
                    }
                    frameImages = null;
                    iconImageA = null;
                    iconImageB = null;
                    frameIndex = 0;
                    if (Game.musicOn) {
                        Game.soundManager.setMusicPlayer(Game.soundManager.musicPlayers[0]);
                        Game.soundManager.playMusic();
                    }
                    Game.setState((byte) 2);
                    try {
                        Thread.sleep(1000L);
                    }
                    catch (InterruptedException interruptedException) {
                    }
                }
                return;
        }
    }

    /** Loads the intro's images and starts it at the logo. */
    public static void loadImages() {
        // Each load passes the current bitmap as its second argument. frameImages is rebuilt with
        // six entries loaded as frame0 to frame5.
        logoImage = EngineUtils.loadImage("logo", logoImage);
        pressStartImage = EngineUtils.loadImage("press", pressStartImage);
        stageImage = EngineUtils.loadImage("stage", stageImage);
        iconImageA = EngineUtils.loadImage("iconA", iconImageA);
        iconImageB = EngineUtils.loadImage("iconB", iconImageB);
        frameImages = new Bitmap[6];
        for (int i = 0; i < frameImages.length; ++i) {
            frameImages[i] = EngineUtils.loadImage("frame" + i, null);
        }
        mode = 0;
    }

    /**
     * This and clearDialogImage both drop dialogBackground.
     */
    public static void clearDialog() {
        if (dialogBackground != null) {
            dialogBackground = null;
        }
    }

    public static void renderDialog(Graphics g) {
        int i;
        // Draws only while Game.exitDialogShown is set. Three question lines are bottom-centred
        // (anchor 33) 21 pixels apart, and two labels sit at the bottom-left (36) and bottom-right
        // (40).
        if (Game.exitDialogShown) {
            Game.drawBackdrop(g, 0);
            String[] lines = new String[3];
            g.setColor(0xFFFFFF);
            int centerY = StageScreen.screenHeight / 2;
            g.drawImageAligned(dialogBackground, screenWidth / 2, centerY, 3);
            lines[0] = "\u4f60\u786e\u5b9a\u8bbf\u95ee";
            lines[1] = "\u6e38\u620f\u9891\u9053";
            lines[2] = " \u5e76\u9000\u51fa\u6e38\u620f\uff1f";
            for (i = 0; i < lines.length; ++i) {
                g.drawString(lines[i], screenWidth / 2, centerY + i * 21, 33);
            }
            g.drawString("\u786e\u5b9a", 5, StageScreen.screenHeight - 5, 36);
            g.drawString("\u8fd4\u56de", screenWidth - 5, screenHeight - 5, 40);
        }
    }

    public static void clearDialogImage() {
        dialogBackground = null;
    }

    public static void handleInput() {
        // The 65536 code closes the dialog only while it is shown. Otherwise the 131072 code is
        // checked, and it sends the game to state 2 whether or not the dialog is up.
        if (Input.isPressed(65536) && Game.exitDialogShown) {
            Game.exitDialogShown = false;
        } else if (Input.isPressed(131072)) {
            Game.setState((byte) 2);
        }
    }
}
