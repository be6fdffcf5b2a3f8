/*
 * Draws the HUD and dialog pieces of the game screens: item icons, digit strings, gauges, a title
 * strip, a confirm box, a trailing cursor and sliding screen layouts. Almost every method asks
 * AnimationRenderer.getBounds for a grid/slot rectangle, reads it as x, y, width, height, and
 * subtracts AnimationRenderer.originX/originY to get screen coordinates. The static initializer
 * loads the digit and cursor images once and slices the cursor sheet into four frames. The cursor
 * methods and slideScreen keep their motion in static fields between calls, so each call advances
 * them by one step.
 */
package com.beltedor.mainsrc;

import android.graphics.Bitmap;

public final class UiRenderer {
    /**
     * Animation set picked once, at class initialization, from Game.animIndex; drawIcon draws item
     * icons as frames of it, so a later change of Game.animIndex does not reach this field.
     */
    static ResourceTable itemFrames = Game.animations[Game.animIndex];
    /**
     * Rectangle from the latest getBounds lookup made by the methods that assign it; the four
     * starting zeros are replaced by the first such call.
     */
    static short[] lastRect = new short[4];
    /**
     * Four cursor frames cut from the mouse sheet; the array length also sets how many trailing
     * icons drawFocus and drawFocusAt animate.
     */
    static Bitmap[] slotIcons = new Bitmap[4];
    /**
     * Red and green digit sheets used by drawSignedNumber: 7-pixel cells for the digits 0 to 9,
     * with the sign glyph in the cell starting at x 70.
     */
    static Bitmap redDigits = EngineUtils.loadImage(
            "UI_shuzired", UiRenderer.redDigits);
    static Bitmap greenDigits = EngineUtils.loadImage(
            "UI_shuzigreen", UiRenderer.greenDigits);
    static Bitmap mouseSprite;
    static Bitmap wuxingIcon1;
    static Bitmap wuxingIcon2;
    static Bitmap foldIcon2;
    static Bitmap foldIcon1;
    /**
     * Current screen positions of the four cursor icons, index 0 leading; they start at 0 and are
     * moved here by drawFocus and drawFocusAt.
     */
    public static int[] slotX;
    public static int[] slotY;
    /**
     * Slide state for slideScreen: current offsets, targets, per-frame velocities and per-frame
     * accelerations, all reset when a slide starts.
     */
    private static int scrollX;
    private static int scrollY;
    private static int targetX;
    private static int targetY;
    private static int scrollVelX;
    private static int scrollVelY;
    private static int speedX;
    private static int speedY;
    /**
     * True when no slide is running; the next slideScreen call then reinitializes the slide state.
     */
    static boolean scrollDone;
    private static short lastValue;
    private static String lastText;

    static {
        mouseSprite = EngineUtils.loadImage(
                "mouse", mouseSprite);
        wuxingIcon1 = EngineUtils.loadImage(
                "wuxing1", wuxingIcon1);
        wuxingIcon2 = EngineUtils.loadImage(
                "wuxing2", wuxingIcon2);
        foldIcon2 = EngineUtils.loadImage("zhedang2",
                foldIcon2);
        foldIcon1 = EngineUtils.loadImage("zhedang1",
                foldIcon1);
        // The mouse sprite sheet is split horizontally into one frame per icon
        int tileWidth = mouseSprite.getWidth()
                / slotIcons.length;
        int tileHeight = mouseSprite.getHeight();
        // Frame i is cut at x = i * tileWidth; a 102-pixel sheet gives tileWidth 25, frames at 0,
        // 25, 50 and 75, and the 2 leftover columns from the integer division are dropped.
        int frameIdx = 0;
        while (frameIdx < slotIcons.length) {
            slotIcons[frameIdx] = EngineUtils.copyBitmap(
                    Bitmap.createBitmap(mouseSprite,
                            frameIdx * tileWidth, 0, tileWidth,
                            tileHeight));
            frameIdx++;
        }

        // The full sheet is no longer referenced once the four frames have been copied out of it.
        mouseSprite = null;
        slotX = new int[4];
        slotY = new int[4];
        scrollX = 0;
        scrollY = 0;
        targetX = 0;
        targetY = 0;
        scrollVelX = 0;
        scrollVelY = 0;
        // Default accelerations; slideScreen replaces them with its arguments when a slide starts.
        speedX = 10;
        speedY = 10;
        scrollDone = true;
        lastValue = 0;
        lastText = "";
    }

    /**
     * Draws an equipped item's icon into slot activeSlot of grid 3, first filling the slot with a
     * highlight colour when the item's attribute 7 is non-zero. An itemId of -1 means an empty
     * slot and draws nothing; otherwise the item is looked up in Game.player.equipped under the
     * decimal string of its id, for example key "15" for id 15.
     */
    public static void drawEquipped(Graphics g,
            int activeSlot, int itemId) {
        if (itemId == -1) {
            return;
        }
        Item item = (Item) Game.player.equipped
                .get(String.valueOf(itemId));
        if (item.attributes[7] != 0) {
            short[] rect = AnimationRenderer
                    .getBounds(3, activeSlot);
            g.setColor(16764536);
            g.fillRect(rect[0] - AnimationRenderer.originX,
                    rect[1] - AnimationRenderer.originY,
                    rect[2], rect[3]);
        }
        drawIcon(g, 3, activeSlot,
                item.getIcon());
    }

    /**
     * Draws frame 0 of animation itemType centred in the slot's rectangle; a rectangle at 40,60
     * sized 20x30 with origin 0,0 gives the centre 50,75. An itemType of -1 draws nothing, and the
     * rectangle is left in lastRect.
     */
    public static void drawIcon(Graphics g,
            int gridId, int slotId, int itemType) {
        if (itemType == -1) {
            return;
        }
        lastRect = AnimationRenderer.getBounds(gridId,
                slotId);
        int centerX = lastRect[0]
                + (lastRect[2] / 2)
                - AnimationRenderer.originX;
        int centerY = lastRect[1]
                + (lastRect[3] / 2)
                - AnimationRenderer.originY;
        itemFrames.draw(g, itemType, 0, centerX,
                centerY, false);
    }

    /**
     * Marks stage progress out of stages on a vertical track. The fill starts at top + (height -
     * 2) * progress / stages and is height / stages tall; a 102-pixel slot at stage 2 of 5 gives
     * 40 pixels down and 20 tall. stages must be non-zero.
     */
    public static void drawProgressBar(Graphics g,
            int gridId, int slotId, int progress,
            int stages) {
        short[] rect = AnimationRenderer.getBounds(
                gridId, slotId);
        int fillY = rect[1]
                - AnimationRenderer.originY
                + ((rect[3] - 2) * progress / stages);
        // Grid 21 instead moves the bar image over a fixed 148-pixel track, so stage 2 of 5 sits
        // 59 pixels down, and the final stage is pushed 11 pixels further.
        if (gridId == 21) {
            fillY = rect[1]
                    - AnimationRenderer.originY
                    + (148 * progress / stages);
            if (progress == stages - 1) {
                fillY += 11;
            }
            g.drawImageAligned(
                    MainMenuScreen.barImage,
                    rect[0] - AnimationRenderer.originX + 2,
                    fillY + 8, 20);
            return;
        }

        g.setColor(16777215);
        g.fillRect(rect[0] - AnimationRenderer.originX,
                fillY, rect[2], rect[3] / stages);
    }

    /**
     * Draws a horizontal gauge 3 pixels right of the slot's left edge: a white frame totalWidth by
     * height, then a fill valueWidth wide and an empty remainder, both inside a 1-pixel border;
     * offsetDown moves it 6 pixels lower.
     */
    public static void drawBar(Graphics g, int gridId,
            int slotId, int totalWidth, int valueWidth,
            int fillColor, int emptyColor, int height,
            boolean offsetDown) {
        lastRect = AnimationRenderer.getBounds(gridId,
                slotId);
        int drawX = (lastRect[0] + 3)
                - AnimationRenderer.originX;
        int drawY = (offsetDown ? 6 : 0)
                + lastRect[1]
                - AnimationRenderer.originY;
        // A value wider than 2 gives up 2 pixels to the border; with totalWidth 50 and valueWidth
        // 30 the fill covers x+1 to x+28 and the empty part x+29 to x+48, leaving the last column
        // white.
        if (valueWidth > 2) {
            valueWidth -= 2;
        }
        g.setColor(16777215);
        g.fillRect(drawX, drawY, totalWidth, height);
        g.setColor(fillColor);
        g.fillRect(drawX + 1, drawY + 1, valueWidth,
                height - 2);
        g.setColor(emptyColor);
        g.fillRect(drawX + 1 + valueWidth, drawY + 1,
                totalWidth - valueWidth - 2,
                height - 2);
    }

    /**
     * Writes number with 7-pixel digits from Game.digitSheet, one cell every 7 pixels; the labeled
     * form starts 3 right and 4 down from the slot corner, the same offset drawSignedNumber uses.
     */
    public static void drawNumber(Graphics g,
            int number, int gridId, int slotId,
            boolean labeled) {
        lastRect = AnimationRenderer.getBounds(gridId,
                slotId);
        int drawX = (labeled ? lastRect[0] + 3
                : lastRect[0])
                - AnimationRenderer.originX;
        int drawY = (labeled ? lastRect[1] + 4
                : lastRect[1])
                - AnimationRenderer.originY;
        // Negative values are shown as 0, so only the characters 0 to 9 reach the glyph lookup.
        String digits = String.valueOf(
                number < 0 ? 0 : number);
        int charIdx = 0;
        while (charIdx < digits.length()) {
            // The cell is the character minus '0' (48) times 7, so '7' reads the cell at x 49.
            g.drawImageTransformed(
                    Game.digitSheet,
                    (digits.charAt(charIdx) - 48) * 7,
                    0, 7, 7, 0,
                    drawX + (charIdx * 7), drawY, 20);
            charIdx++;
        }
    }

    /**
     * Draws number from a ten-cell digit sheet, shifting x left so two- and three-digit values sit
     * roughly centred on x, with one pixel between glyphs. For an 80-pixel sheet each glyph is 8
     * wide; 42 shifts x left by 4 and puts its digits at x-4 and x+5.
     */
    public static void drawDigits(Graphics g,
            Bitmap sheet, int number, int x, int y) {
        String digits = String.valueOf(number);
        int glyphWidth = sheet.getWidth() / 10;
        if (number >= 100) {
            x -= glyphWidth;
        } else if (number >= 10) {
            x -= glyphWidth / 2;
        }
        int charIdx = 0;
        while (charIdx < digits.length()) {
            g.drawImageTransformed(sheet,
                    (digits.charAt(charIdx) - 48)
                            * glyphWidth,
                    0, glyphWidth, sheet.getHeight(), 0,
                    x + ((glyphWidth + 1) * charIdx), y,
                    20);
            charIdx++;
        }
    }

    /**
     * Fills the stat panel on grid 3: current player counters in the odd slots 41 to 51, then, for
     * a non-null item when showActual is false, each non-zero stat difference from getItemStats in
     * the even slots. Stats 1, 3, 4, 5, 7 and 6 go to slots 42, 44, 46, 48, 50 and 52.
     */
    public static void drawItemDetail(Graphics g,
            Item item, boolean showActual) {
        // The first two counters go through drawSlotAt, which prints at the slot corner; the rest
        // use the labeled offset.
        drawSlotAt(g, Game.player.counters[3], 3,
                41);
        drawSlotAt(g, Game.player.counters[5], 3,
                43);
        drawNumber(g, Game.player.counters[6], 3,
                45, true);
        drawNumber(g, Game.player.counters[7], 3,
                47, true);
        drawNumber(g, Game.player.counters[7], 3, 49,
                true);
        drawNumber(g, Game.player.counters[8], 3,
                51, true);
        if (item != null && !showActual) {
            short[] stats = Game.player
                    .getItemStats(item);
            if (stats[1] != 0) {
                // Positive values get an explicit "+" and negative ones already start with "-", so
                // drawSignedNumber always finds a sign at index 0; zero, which would carry no
                // sign, is not drawn.
                drawSignedNumber(g, (stats[1] < 0 ? ""
                        : "+") + stats[1], 42);
            }
            if (stats[3] != 0) {
                drawSignedNumber(g, (stats[3] < 0 ? ""
                        : "+") + stats[3], 44);
            }
            if (stats[4] != 0) {
                drawSignedNumber(g, (stats[4] < 0 ? ""
                        : "+") + stats[4], 46);
            }
            if (stats[5] != 0) {
                drawSignedNumber(g, (stats[5] < 0 ? ""
                        : "+") + stats[5], 48);
            }
            if (stats[7] != 0) {
                drawSignedNumber(g, (stats[7] < 0 ? ""
                        : "+") + stats[7], 50);
            }
            if (stats[6] != 0) {
                drawSignedNumber(g, (stats[6] < 0 ? ""
                        : "+") + stats[6], 52);
            }
        }
    }

    /**
     * Draws a 40-pixel strip across the full screen width, centred vertically, with double lines
     * on its top and bottom edges and the title centred in it.
     */
    public static void drawTitleBar(Graphics g,
            String title) {
        EngineUtils.drawPanel(g, 0,
                GameConstants.centerY - 20,
                GameConstants.screenWidth, 40, 208,
                2696233);
        g.setColor(8709891);
        g.drawLine(0, GameConstants.centerY - 20,
                GameConstants.screenWidth,
                GameConstants.centerY - 20);
        g.drawLine(0, GameConstants.centerY - 19,
                GameConstants.screenWidth,
                GameConstants.centerY - 19);
        g.drawLine(0, GameConstants.centerY + 19,
                GameConstants.screenWidth,
                GameConstants.centerY + 19);
        g.drawLine(0, GameConstants.centerY + 20,
                GameConstants.screenWidth,
                GameConstants.centerY + 20);
        TextRenderer.drawText(g, title,
                GameConstants.centerX,
                GameConstants.centerY, 3, 16764023);
    }

    // Draws the sign glyph in red or green, followed by the digits in the same colour
    private static void drawSignedNumber(Graphics g,
            String label, int gridId) {
        // Always reads grid 3, and insets the rectangle like the labeled form of drawNumber.
        lastRect = AnimationRenderer.getBounds(3,
                gridId);
        int drawX = lastRect[0] + 3
                - AnimationRenderer.originX;
        int drawY = lastRect[1] + 4
                - AnimationRenderer.originY;
        Bitmap sheet;
        if (label.charAt(0) == '-') {
            sheet = redDigits;
            g.drawImageTransformed(redDigits, 70, 0, 7,
                    7, 0, drawX, drawY, 20);
        } else {
            sheet = greenDigits;
            g.drawImageTransformed(greenDigits, 70, 0,
                    7, 7, 0, drawX, drawY, 20);
        }
        // Character i of the label goes at drawX + i * 7, so the first digit sits one cell right
        // of the sign; "-12" puts the sign at drawX, '1' at drawX+7 and '2' at drawX+14.
        int charIdx = 1;
        while (charIdx < label.length()) {
            g.drawImageTransformed(sheet,
                    (label.charAt(charIdx) - 48) * 7,
                    0, 7, 7, 0, drawX + (charIdx * 7),
                    drawY, 20);
            charIdx++;
        }
    }

    /**
     * Prints text with drawDigitString at the slot's top-left corner, without drawNumber's
     * 3/4-pixel inset; lastRect keeps the slot.
     */
    public static void drawLabel(Graphics g,
            String text, int gridId, int slotId) {
        lastRect = AnimationRenderer.getBounds(gridId,
                slotId);
        drawDigitString(g, text,
                lastRect[0] - AnimationRenderer.originX,
                lastRect[1] - AnimationRenderer.originY);
    }

    /**
     * Draws a 200x100 panel centred on screen with a one-pixel border, the message near the top
     * centre and button labels in the bottom corners. When isInfo is true only the bottom-left
     * label is drawn, giving a single-choice box.
     */
    public static void drawConfirmDialog(Graphics g,
            String message, boolean isInfo) {
        EngineUtils.drawPanel(g,
                GameConstants.centerX - 100,
                GameConstants.centerY - 50, 200, 100,
                208, 2696233);
        g.setColor(8709891);
        g.drawLine(GameConstants.centerX - 100,
                GameConstants.centerY - 50,
                GameConstants.centerX + 100,
                GameConstants.centerY - 50);
        g.drawLine(GameConstants.centerX - 100,
                GameConstants.centerY - 50,
                GameConstants.centerX - 100,
                GameConstants.centerY + 50);
        g.drawLine(GameConstants.centerX - 100,
                GameConstants.centerY + 50,
                GameConstants.centerX + 100,
                GameConstants.centerY + 50);
        g.drawLine(GameConstants.centerX + 100,
                GameConstants.centerY - 50,
                GameConstants.centerX + 100,
                GameConstants.centerY + 50);
        TextRenderer.drawText(g, "确定",
                (GameConstants.centerX - 100) + 5,
                (GameConstants.centerY - 50) + 95,
                36, 16764023);
        if (!isInfo) {
            TextRenderer.drawText(g, "取消",
                    (GameConstants.centerX + 100) - 5,
                    (GameConstants.centerY - 50) + 95,
                    40, 16764023);
        }
        TextRenderer.drawText(g, message,
                GameConstants.centerX,
                GameConstants.centerY - 20, 3,
                16764023);
    }

    // The first icon eases toward the slot corner; each following icon eases toward the one before it
    public static void drawFocus(Graphics g,
            int targetSlot, int sourceSlot) {
        int destX;
        int destY;
        short[] rect = AnimationRenderer.getBounds(
                targetSlot, sourceSlot);
        // Icons are updated from last to first, so each trailing icon chases where the one ahead
        // stood after the previous frame, not its new position, which keeps them strung out behind
        // the lead.
        int layerIdx = slotIcons.length - 1;
        while (layerIdx >= 0) {
            g.drawImageAligned(slotIcons[layerIdx],
                    slotX[layerIdx], slotY[layerIdx], 0);
            // The lead icon aims at the slot's bottom-right corner.
            destX = (rect[0] + rect[2])
                    - AnimationRenderer.originX;
            destY = (rect[1] + rect[3])
                    - AnimationRenderer.originY;
            // For grids 10 to 13 the target is further shifted by the x+width and y+height of
            // SlotScreen.actionBounds, then 5 right and 15 up.
            if (targetSlot >= 10 && targetSlot <= 13) {
                destX = ((destX + SlotScreen.actionBounds[0]) + SlotScreen.actionBounds[2]) + 5;
                destY = ((destY + SlotScreen.actionBounds[1]) + SlotScreen.actionBounds[3]) - 15;
            }
            if (layerIdx != 0) {
                destX = slotX[layerIdx - 1];
                destY = slotY[layerIdx - 1];
            }
            // Each frame covers half the remaining gap, rounded toward zero, and snaps once the
            // next half step would be 0; from 10 toward 15 the x goes 12, 13, 14, then 15.
            if (slotX[layerIdx] != destX) {
                int[] xs = slotX;
                xs[layerIdx] = xs[layerIdx]
                        + ((destX - slotX[layerIdx]) / 2);
                if ((destX - slotX[layerIdx])
                        / 2 == 0) {
                    slotX[layerIdx] = destX;
                }
            }
            if (slotY[layerIdx] != destY) {
                int[] ys = slotY;
                ys[layerIdx] = ys[layerIdx]
                        + ((destY - slotY[layerIdx]) / 2);
                if ((destY - slotY[layerIdx])
                        / 2 == 0) {
                    slotY[layerIdx] = destY;
                }
            }
            layerIdx--;
        }
    }

    public static void drawSlotAt(Graphics g,
            int value, int gridId, int slotId) {
        drawNumber(g, value, gridId, slotId, false);
    }

    /**
     * Same trailing cursor as drawFocus, but the lead aims at a point built from two slots: x =
     * B.x + B.width + A.x + A.width and y = B.y + B.height + A.y, minus the origin.
     */
    public static void drawFocusAt(Graphics g,
            int gridIdA, int slotIdA, int gridIdB,
            int slotIdB) {
        int destX;
        int destY;
        short[] rectA = AnimationRenderer.getBounds(
                gridIdA, slotIdA);
        short[] rectB = AnimationRenderer.getBounds(
                gridIdB, slotIdB);
        // For grid 12 each height becomes h - 3h - 5, so a height of 10 turns into -25, and a B
        // slot at y 100 puts the target at 75 + A.y.
        if (gridIdA == 12) {
            rectB[3] -= rectB[3] * 3;
            rectB[3] -= 5;
            rectA[3] -= rectA[3] * 3;
            rectA[3] -= 5;
        }
        int layerIdx = slotIcons.length - 1;
        while (layerIdx >= 0) {
            g.drawImageAligned(slotIcons[layerIdx],
                    slotX[layerIdx], slotY[layerIdx], 0);
            destX = ((rectB[0] + rectB[2]) + rectA[0])
                    + rectA[2];
            destY = (rectB[1] + rectB[3]) + rectA[1];
            destX -= AnimationRenderer.originX;
            destY -= AnimationRenderer.originY;
            if (layerIdx != 0) {
                destX = slotX[layerIdx - 1];
                destY = slotY[layerIdx - 1];
            }
            if (slotX[layerIdx] != destX) {
                int[] xs = slotX;
                xs[layerIdx] = xs[layerIdx]
                        + ((destX - slotX[layerIdx]) / 2);
                if ((destX - slotX[layerIdx])
                        / 2 == 0) {
                    slotX[layerIdx] = destX;
                }
            }
            if (slotY[layerIdx] != destY) {
                int[] ys = slotY;
                ys[layerIdx] = ys[layerIdx]
                        + ((destY - slotY[layerIdx]) / 2);
                if ((destY - slotY[layerIdx])
                        / 2 == 0) {
                    slotY[layerIdx] = destY;
                }
            }
            layerIdx--;
        }
    }

    /**
     * Draws a string of digits, '/' and spaces from Game.digitSheet at a fixed 7-pixel advance per
     * character. A space draws nothing but keeps its cell, and '/' uses the 5-pixel-wide cell at x
     * 70; "12/30" puts the slash at x+14 and the 3 at x+21.
     */
    public static void drawDigitString(Graphics g,
            String text, int x, int y) {
        int charIdx = 0;
        while (charIdx < text.length()) {
            if (text.charAt(charIdx) != ' ') {
                g.drawImageTransformed(
                        Game.digitSheet,
                        text.charAt(charIdx) == '/' ? 70
                                : (text.charAt(charIdx) - 48) * 7,
                        0,
                        (text.charAt(charIdx) == '/' ? 5
                                : 7),
                        7, 0, x + (charIdx * 7), y, 20);
            }
            charIdx++;
        }
    }

    // Returns true once the slide has reached its target position
    public static boolean slideScreen(Graphics g,
            int screenId, int horizontal, int vertical) {
        // done stays true; true is returned only from the two arrival branches, and false
        // otherwise, including when horizontal and vertical are both 0.
        boolean done = true;
        short[] rect = AnimationRenderer.getBounds(
                screenId, 0);
        // A finished slide leaves scrollDone true, so this call starts a new one: offsets come
        // from the screen size and half the layout rectangle, targets and velocities go to 0, and
        // the arguments become per-frame accelerations.
        if (scrollDone) {
            scrollX = GameConstants.screenHeight
                    - (rect[2] / 2);
            scrollY = (rect[3] / 2)
                    - GameConstants.screenWidth;
            targetX = 0;
            targetY = 0;
            scrollDone = false;
            scrollVelX = 0;
            speedX = horizontal;
            scrollVelY = 0;
            speedY = vertical;
        }
        // vertical wins when both are non-zero. The layout is drawn at the current offset before
        // the check, so the frame on which it equals the target is still drawn before the slide
        // ends.
        if (vertical != 0) {
            SlotScreen.drawLayoutAt(g, screenId, 0,
                    scrollY);
            if (scrollY == targetY) {
                scrollDone = true;
                return done;
            }
            // Position moves by the old velocity, then velocity grows by speedY; from -300 with
            // speed 10, y after each update goes -300, -290, -270, -240. A shake is requested once
            // the next step would reach the target, and overshoot is clamped to it, so the
            // following call draws at the target and returns true.
            scrollY += scrollVelY;
            scrollVelY += speedY;
            if (scrollY + scrollVelY >= targetY) {
                Game.shakeScreen(3, 400);
            }
            if (scrollY > targetY) {
                Game.shakeScreen(3, 400);
                scrollY = targetY;
                scrollVelY = 12;
            }
        } else if (horizontal != 0) {
            SlotScreen.drawLayoutAt(g, screenId, scrollX,
                    0);
            if (scrollX == targetX) {
                scrollDone = true;
                return done;
            }
            // Horizontal motion uses the same velocity rule but counts the target as reached from
            // above: at or below targetX, a gap under 4 pixels snaps to it, otherwise velocity is
            // set to 12 and stepping continues.
            scrollX += scrollVelX;
            scrollVelX += speedX;
            if (scrollX + scrollVelX <= targetX) {
                Game.shakeScreen(3, 400);
            }
            if (scrollX <= targetX) {
                if (targetX - scrollX < 4) {
                    scrollX = targetX;
                }
                scrollVelX = 12;
            }
        }
        return false;
    }
}
