/*
 * Draws text inside boxes. drawTextBox wraps a string at 12 px per character into 15 px lines and
 * returns the height used. Three marquee methods each scroll one string 3 px per call, each
 * through its own offset, last-text and reset fields, so up to three can run side by side. Setting
 * a public reset flag makes its method start over on the next call, and every drawing method ends
 * by setting the clip to the saved values.
 */
package com.beltedor.mainsrc;

public final class TextBoxRenderer {
    // The clip a box leaves behind: the full screen, as EngineUtils' text boxes leave it.
    private static int savedClipX = 0;
    private static int savedClipY = 0;
    private static int savedClipWidth = GameConstants.screenWidth;
    private static int savedClipHeight = GameConstants.screenHeight;
    /**
     * Slot A's offset and last string, used only by drawWrapped; slots B and C play the same role
     * for drawCentered and drawClipped.
     */
    private static short scrollA = 0;
    private static String textA = "";
    public static boolean resetA = true;
    private static short scrollB = 0;
    private static String textB = "";
    public static boolean resetB = true;
    private static short scrollC = 0;
    private static String textC = "";
    public static boolean resetC = true;

    /**
     * A line breaks at '&' or when the next 12 px would pass width. Align 17 centres each line at
     * x + width/2, align 20 draws from x, and any other align draws nothing but still advances 15
     * px per line. anchorY is added to each drawn y. Returns the total height: 7 characters at
     * width 36 give 3 lines and a result of 45. Empty text returns -y, because resultY stays 0.
     */
    public static int drawTextBox(Graphics graphics, String text, int anchorY, int x, int y, int width, int height, int align, int color) {
        int savedY = y;
        int baseX = x;
        String lineText = null;
        int currentWidth = 0;
        int lineStart = 0;
        int resultY = 0;
        for (int charIndex = 0; charIndex < text.length(); charIndex++) {
            // 判断是否手动换行
            currentWidth += 12;
            if (text.charAt(charIndex) == '&') {
                lineText = text.substring(lineStart, charIndex - 1 + 1);
                currentWidth = 0;
                lineStart = charIndex + 1;
            } else if (currentWidth > width) {
                charIndex--;
                lineText = text.substring(lineStart, charIndex + 1);
                currentWidth = 0;
                lineStart = charIndex + 1;
            } else if (charIndex == text.length() - 1) {
                lineText = text.substring(lineStart, charIndex + 1);
                currentWidth = 0;
            }
            if (lineText != null) {
                // The clip covers the whole box from the first line's top, so lines that fall
                // below height are cut off.
                graphics.setClip(x, savedY, width, height);
                switch (align) {
                    case 17:
                        baseX = x + (width >> 1);
                        /* fall through */
                    case 20:
                        TextRenderer.drawTextAligned(graphics, lineText, baseX, y + anchorY, align, color);
                        break;
                }
                resultY = y + 15;
                y = resultY;
                lineText = null;
            }
        }
        restoreClip(graphics);
        return resultY - savedY;
    }

    private static void restoreClip(Graphics graphics) {
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * A new string starts at offset -(width/2), so it first appears half a box in from the left.
     * Each call then moves it 3 px left, and once the offset passes the measured text width it
     * restarts at -width, entering from the right edge.
     */
    public static final void drawWrapped(Graphics graphics, String text, Rect2 rect, int color) {
        if (text == null || text == "") {
            return;
        }
        // Clearing the last string here makes even unchanged text restart from the half-box
        // offset.
        if (resetA) {
            scrollA = 0;
            TextBoxRenderer.textA = "";
            resetA = false;
        }
        if (!TextBoxRenderer.textA.equals(text)) {
            scrollA = (short) -(rect.width / 2);
            TextBoxRenderer.textA = text;
        }
        graphics.setClip(rect.x, rect.y, rect.width - 3, rect.height);
        TextRenderer.drawTextAligned(graphics, text, rect.x - scrollA + 1, rect.y, 20, color);
        scrollA += 3;
        int textLength = TextMetrics.measureText(text);
        if (scrollA > textLength) {
            scrollA = (short) -rect.width;
        }
        restoreClip(graphics);
    }

    /**
     * arg is {x, y, width, height}. Anchor bit 32 moves y to the bottom, and bit 1 moves x to the
     * centre, or else bit 8 moves it to the right edge. For example, {10, 20, 100, 22} with anchor
     * 33 gives {60, 42}.
     */
    public static short[] anchorPoint(short[] arg, int anchor) {
        short[] result = new short[]{arg[0], arg[1]};
        if ((anchor & 32) != 0) {
            result[1] += arg[3];
        }
        if ((anchor & 1) != 0) {
            result[0] += arg[2] >> 1;
        } else if ((anchor & 8) != 0) {
            result[0] += arg[2];
        }
        return result;
    }

    /**
     * Takes the same steps as drawWrapped, but through slot B's state.
     */
    public static final void drawCentered(Graphics graphics, String text, Rect2 rect, int color) {
        if (text == null || text == "") {
            return;
        }
        if (resetB) {
            scrollB = 0;
            TextBoxRenderer.textB = "";
            resetB = false;
        }
        if (!TextBoxRenderer.textB.equals(text)) {
            scrollB = (short) -(rect.width / 2);
            TextBoxRenderer.textB = text;
        }
        graphics.setClip(rect.x, rect.y, rect.width - 3, rect.height);
        TextRenderer.drawTextAligned(graphics, text, rect.x - scrollB + 1, rect.y, 20, color);
        scrollB += 3;
        int textLength = TextMetrics.measureText(text);
        if (scrollB > textLength) {
            scrollB = (short) -rect.width;
        }
        restoreClip(graphics);
    }

    /**
     * Takes the same steps as drawWrapped, but through slot C's state.
     */
    public static final void drawClipped(Graphics graphics, String text, Rect2 rect, int color) {
        if (text == null || text == "") {
            return;
        }
        if (resetC) {
            scrollC = 0;
            TextBoxRenderer.textC = "";
            resetC = false;
        }
        if (!TextBoxRenderer.textC.equals(text)) {
            scrollC = (short) -(rect.width / 2);
            TextBoxRenderer.textC = text;
        }
        graphics.setClip(rect.x, rect.y, rect.width - 3, rect.height);
        TextRenderer.drawTextAligned(graphics, text, rect.x - scrollC + 1, rect.y, 20, color);
        scrollC += 3;
        int textLength = TextMetrics.measureText(text);
        if (scrollC > textLength) {
            scrollC = (short) -rect.width;
        }
        restoreClip(graphics);
    }
}
