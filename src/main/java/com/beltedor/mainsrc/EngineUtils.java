/*
 * Gathers the engine's shared static helpers: wrapped, scrolling and outlined text drawing, point
 * and rectangle tests on short[] corner arrays, length-prefixed array streaming, percent and range
 * dice over one shared Random, and fixed-point trigonometry in which a full turn is 256 steps and
 * 4096 stands for 1. angleOf turns a vector into such an angle, and sinScaled and cosScaled turn
 * an angle and a length back into x and y parts. The scrolling text keeps its offset and last
 * string in static fields, so two different strings drawn alternately keep restarting each other.
 */
package com.beltedor.mainsrc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

public final class EngineUtils {
    /**
     * Horizontal offset in pixels that drawScrollingText subtracts from x; it grows by 3 per call
     * and is zeroed whenever lastText changes.
     */
    private static int scrollPos; // 记录文本上一次的滚动位置
    public static final String[] elementNames = {"(金)", "(木)", "(水)", "(火)", "(土)"};
    private static final byte[][] cycleTable = {{1, 3, 2, 4}, {4, 0, 3, 2}, {3, 4, 1, 0}, {0, 2, 4, 1}, {2, 1, 0, 3}};
    /**
     * Shared by chance, rollPercent, random and randomRange, so all of them draw from one
     * sequence.
     */
    public static final Random random = new Random();
    private static String lastText = "";
    private static final short[] angleTable = {0, 100, 201, 302, 403, 505, 607, 710, 814, 919, 1025, 1133, 1242, 1353, 1465, 1580, 1696, 1815, 1937, 2061, 2189, 2320, 2455, 2593, 2736, 2884, 3037, 3196, 3361, 3533, 3712, 3899, 4095};
    private static final short[] cosTable = {0, 100, 200, 301, 401, 501, 601, 700, 799, 897, 995, 1092, 1189, 1284, 1379, 1474, 1567, 1659, 1751, 1841, 1930, 2018, 2105, 2191, 2275, 2358, 2439, 2519, 2598, 2675, 2750, 2824, 2896, 2966, 3034, 3101, 3166, 3229, 3289, 3348, 3405, 3460, 3513, 3563, 3612, 3658, 3702, 3744, 3784, 3821, 3856, 3889, 3919, 3947, 3973, 3996, 4017, 4035, 4051, 4065, 4076, 4084, 4091, 4094, 4096};
    private static final short[] sinTable = {4096, 4094, 4091, 4084, 4076, 4065, 4051, 4035, 4017, 3996, 3973, 3947, 3919, 3889, 3856, 3821, 3784, 3744, 3702, 3658, 3612, 3563, 3513, 3460, 3405, 3348, 3289, 3229, 3166, 3101, 3034, 2966, 2896, 2824, 2750, 2675, 2598, 2519, 2439, 2358, 2275, 2191, 2105, 2018, 1930, 1841, 1751, 1659, 1567, 1474, 1379, 1284, 1189, 1092, 995, 897, 799, 700, 601, 501, 401, 301, 200, 100, 0};

    /**
     * Horizontal values are divided by 0.8 when the base width is 320, and by the wide scale
     * otherwise; vertical values are divided by the narrow scale. For example, 100 with horizontal
     * true at base width 320 becomes round(125.0) = 125.
     */
    public static int scaleCoord(int i, boolean horizontal) {
        return Math.round(i / (horizontal ? Game.baseWidth == 320 ? 0.8f : Game.wideScale : Game.narrowScale));
    }

    public static final int drawWrappedText(Graphics graphics, String string, int angle, short[] rect, int anchor, int color) {
        graphics.setClip(rect[1], rect[2], rect[3], rect[4]);// 剪裁
        String linetext = null;// 表示哪一行文本被画了出来
        int textpart = 0;// 表示当前行文本的累计宽度
        short i = rect[1];// 行首x坐标
        short j = rect[2];// 当前行y坐标
        short k = rect[3];// 剪裁宽度
        short nextLineY = 0;// 最后一行的下边缘
        int start = 0;// 一行中文本起始位置
        for (int len = 0; len < string.length(); len++) {// len表示已经读取的字符数
            textpart += 14;// 一个字符14半角
            if (string.charAt(len) == '&') {// 判定是否手动换行（&为手动换行标记）
                // The '&' itself is left out: this line ends before index len and the next one
                // starts after it.
                linetext = string.substring(start, len - 1 + 1);
                textpart = 0;
                start = len + 1;// 下一行起始位置
            } else if (textpart > k) {
                // 超过剪裁宽度，自动换行
                len--;
                // len was stepped back, so this line stops before the character that overflowed,
                // and the loop's len++ makes that character the first of the next line. With width
                // 30 the running widths go 14, 28, 42, so two characters fit per line.
                linetext = string.substring(start, len + 1);
                textpart = 0;
                start = len + 1;// 下一行起始位置
            } else if (len == string.length() - 1) {
                // 记录最后一行结尾
                linetext = string.substring(start, len + 1);
                textpart = 0;
            }
            if (linetext != null) {
                // Anchor bit 1 centres the line across rect[3], bit 8 right-aligns it, and bit 32
                // moves it to the bottom of its 22 px row.
                short[] point = TextBoxRenderer.anchorPoint(new short[]{i, j, rect[3], 22}, anchor);
                TextRenderer.drawText(graphics, linetext, point[0], point[1] + angle, anchor, color);
                nextLineY = (short) (j + 22); // 换行
                linetext = null;
                j = nextLineY;
            }
        }
        // The clip is left as the full screen, not as it was before the call.
        graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);// 取消剪裁
        return nextLineY;
    }

    /**
     * Reads byteNum bytes big-endian from start, then sign-extends 1- and 2-byte values. For
     * example, {0x01, 0x02} gives 0x0102 = 258, and {0xFF, 0xFE} gives 0xFFFE, which the short
     * cast turns into -2. Three-byte values are not sign-extended.
     */
    public static final int readBytesAsInt(byte[] bs, int start, int byteNum) {
        int result = 0;
        for (int n = byteNum - 1; n >= 0; n--) {
            int shift = (byteNum - n - 1) << 3;
            // The mask keeps only the byte's own 8 bits at their shift, dropping the sign bits
            // that widening a byte to int adds.
            result |= bs[start + n] << shift & 0xff << shift;
        }
        switch (byteNum) {
            case 1:
                result = (byte) result;
                break;
            case 2:
                result = (short) result;
                break;
        }
        return result;
    }

    public static Bitmap copyBitmap(Bitmap bitmap) {
        return bitmap;
    }

    public static final Bitmap loadImage(String name, Bitmap bitmap) {
        try {
            DataInputStream is = new DataInputStream(openResource(name + ".png"));
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static InputStream openResource(String assetName) {
        InputStream inputStream = null;
        try {
            inputStream = MotorEngineActivityMidlet.instance.getAssets().open(assetName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    public static final void drawPanel(Graphics graphics, int x, int y, int width, int height, int alpha, int color) {
        int savedColor = graphics.getColor();
        graphics.setColor(color);
        graphics.paint.setAlpha(alpha);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(savedColor);
    }

    /**
     * Moves the text 3 px left per call inside a 20 px high clip. Once the offset passes length*14
     * it jumps to -scrollwidth, so the text re-enters from the right edge.
     */
    public static final void drawScrollingText(Graphics graphics, String string, int x, int y, int scrollwidth) {
        /* 文本重叠滚动 */
        if (string == null || string == "") {
            return;
        }
        // Strings are compared by content, so an equal string in a new object keeps scrolling.
        if (!lastText.equals(string)) {
            scrollPos = 0;// 字串改变时，归零
            lastText = string;// 记录新文本
        }
        // 滚动文本：每次向左偏移3
        graphics.setClip(x, y, scrollwidth - 3, 20);
        TextRenderer.drawText(graphics, string, x - scrollPos, y, 20, graphics.getColor());
        scrollPos += 3;
        if (scrollPos > string.length() * 14) {
            scrollPos = -scrollwidth;
        }
        graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
    }

    /**
     * Draws the text four times at one-pixel offsets in borderColor, then once on top in color,
     * which gives an outline. A negative borderColor skips the outline, and x = -1 centres the
     * text on the assumption of 14 px per character.
     */
    public static void drawShadowedText(Graphics graphics, String string, int locationX, int locationY, int anchor, int color, int borderColor) {
        if (locationX == -1) {
            locationX = (GameConstants.screenWidth - string.length() * 14) / 2;  // 文字列が中央揃えになるように
        }
        if (borderColor >= 0) {
            TextRenderer.drawText(graphics, string, locationX + 1, locationY, anchor, borderColor);
            TextRenderer.drawText(graphics, string, locationX - 1, locationY, anchor, borderColor);
            TextRenderer.drawText(graphics, string, locationX, locationY + 1, anchor, borderColor);
            TextRenderer.drawText(graphics, string, locationX, locationY - 1, anchor, borderColor);
        }
        TextRenderer.drawText(graphics, string, locationX, locationY, anchor, color);
    }

    /**
     * Writes a 16-bit length, then each value as a 4-byte int; readIntArray reads this layout
     * back. The length is stored as a short, so it must fit in one.
     */
    public static final void writeArray(int[] array, DataOutputStream os) throws IOException {
        int len = array.length;
        os.writeShort(len);
        for (int i = 0; i < len; i++) {
            os.writeInt(array[i]);
        }
    }

    public static void drawLines(String[] string, int x) {
        // 游戏里 菜单的绘制
        for (int tt = 0; tt < string.length; tt++) {
            drawShadowedText(Game.graphics, string[tt], x, 20 * tt + 20, 33, 0xffff, 0);
        }
    }

    /**
     * rect is {x0, y0, x1, y1}, and both corners move by (x, y); a null rect is ignored.
     */
    public static void translate(short[] rect, int x, int y) {
        // 绘制与剪裁区域的修改函数
        if (rect != null) {
            rect[0] += x;
            rect[1] += y;
            rect[2] += x;
            rect[3] += y;
        }
    }

    /**
     * Same layout as the int version but with 2-byte values; readArray reads it back.
     */
    public static final void writeArray(short[] array, DataOutputStream os) throws IOException {
        int len = array.length;
        os.writeShort(len);
        for (int i = 0; i < len; i++) {
            os.writeShort(array[i]);
        }
    }

    public static final boolean chance(int percent) {
        return rollPercent(percent);
    }

    /**
     * The corners may come in either order, and every edge counts as inside.
     */
    public static final boolean isWithinBounds(int x, int y, int x0, int y0, int x1, int y1) {
        return ((x0 > x1) ? (x <= x0 && x >= x1) : (x >= x0 && x <= x1))
                &&
                ((y0 > y1) ? (y <= y0 && y >= y1) : (y >= y0 && y <= y1));
    }

    /**
     * True when the point (maxX, maxY) lies in rect {x0, y0, x1, y1}, with the left and top edges
     * inclusive and the right and bottom edges exclusive. A negative or zero width or height gives
     * false. The paired comparisons on w and h keep the answer right even if x + width overflows.
     */
    public static final boolean inRect(int maxX, int maxY, short[] rect) {
        boolean result = false;
        int w = rect[2] - rect[0];
        int h = rect[3] - rect[1];
        if ((w | h) >= 0) {
            short x = rect[0];
            short y = rect[1];
            if (maxX >= x && maxY >= y) {
                w += x;
                h += y;
                if ((w < x || w > maxX) && (h < y || h > maxY)) {
                    result = true;
                }
            }
        }
        return result;
    }

    public static final boolean isEmptyRect(short[] rect) {
        return rect[0] == rect[2] && rect[1] == rect[3];
    }

    /**
     * Edges are inclusive, so rects that only touch count as overlapping; a null rect gives false.
     */
    public static final boolean rectsOverlap(short[] rect1, short[] rect2) {
        return !(rect1 == null || rect2 == null || rect1[0] > rect2[2] || rect2[0] > rect1[2] || rect1[1] > rect2[3] || rect2[1] > rect1[3]);
    }

    /**
     * Before each character is appended, the buffer's width plus 12 is checked, and if that
     * exceeds width the buffer is emitted as a line first. With the 14 px estimate and width 40
     * the checks go 12, 26, 40, 54, so three characters fit per line. '|' forces a break without
     * being kept, so two '|' in a row give an empty line. Returns null when no line was produced.
     */
    public static String[] loadLines(String string, int width) {
        Vector vector = new Vector(10, 5);
        StringBuffer textbuffer = new StringBuffer();
        int strlength = string.length();
        int n;
        for (n = 0; n < strlength; ++n) {
            char stringchar = string.charAt(n);
            if (stringchar == '|') {
                vector.addElement(textbuffer.toString());
                textbuffer.delete(0, textbuffer.length());
                continue;
            }
            int textLength = TextRenderer.useSystemFont ? TextMetrics.measureText(textbuffer.toString()) + 12 : textbuffer.length() * 14 + 12;
            if (textLength > width) {
                vector.addElement(textbuffer.toString());
                textbuffer.delete(0, textbuffer.length());
            }
            textbuffer.append(stringchar);
        }
        // Emits the last partial line; text that ends in '|' gets no empty line after it.
        if (n == strlength && textbuffer.length() > 0) {
            vector.addElement(textbuffer.toString());
        }
        n = vector.size();
        if (n > 0) {
            String[] resultArray = new String[n];
            for (int i = 0; i < n; ++i) {
                resultArray[i] = (String) vector.elementAt(i);
            }
            return resultArray;
        }
        return null;
    }

    /**
     * Reads what writeArray(short[], ...) wrote: a 16-bit length, then that many shorts.
     */
    public static final short[] readArray(DataInputStream is) throws IOException {
        int len = is.readShort();
        short[] array = new short[len];
        for (int i = 0; i < len; i++) {
            array[i] = is.readShort();
        }
        return array;
    }

    /**
     * The angle is in 256 steps per turn, with 64 as a quarter turn; it is folded into 0..64 for
     * the table lookup, and the sign is flipped when 64 < angle < 192. Traced values: (100, 0)
     * gives 100, (100, 64) gives 0 and (100, 128) gives -100. The angle must lie in 0..256,
     * because other values index outside the table.
     */
    public static final int sinScaled(int arg, int angle) {
        int index = angle;
        if (index >= 128) {
            index = 256 - index;
        }
        if (index > 64) {
            index = 128 - index;
        }
        // The shift by 12 removes the table's 4096 scale.
        int value = sinTable[index] * arg >> 12;
        if (angle > 64 && angle < 192) {
            value = -value;
        }
        return value;
    }

    /**
     * A chance of 0 or less never hits and 100 or more always hits. In between, a roll of 0..99
     * below chance hits, so 30 succeeds about 30 times in 100.
     */
    public static final boolean rollPercent(int chance) {
        boolean result = false;
        if (chance > 0) {
            if (chance >= 100) {
                result = true;
            } else if (Math.abs(random.nextInt()) % 100 < chance) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True only when rect2 lies wholly inside rect1, with both as {x0, y0, x1, y1}: rect2's left
     * and top may not be left of or above rect1's, and its right and bottom may not pass rect1's.
     * Any negative width or height gives false, and the paired checks keep the answer right when x
     * + width overflows.
     */
    public static final boolean rectsOverlapWrapped(short[] rect1, short[] rect2) {
        short x = rect1[0];
        short y = rect1[1];
        int w1 = rect1[2] - rect1[0];
        int h1 = rect1[3] - rect1[1];
        int x2 = rect2[0];
        int y2 = rect2[1];
        int w2 = rect2[2] - rect2[0];
        int h2 = rect2[3] - rect2[1];
        boolean result = false;
        if ((w1 | h1 | w2 | h2) >= 0 && x2 >= x && y2 >= y) {
            w1 += x;
            w2 += x2;
            if ((w2 <= x2) ? (w1 < x && w2 <= w1) : (w1 < x || w2 <= w1)) {
                h1 += y;
                h2 += y2;
                if ((h2 <= y2) ? (h1 < y && h2 <= h1) : (h1 < y || h2 <= h1)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Reads what writeArray(int[], ...) wrote.
     */
    public static final int[] readIntArray(DataInputStream is) throws IOException {
        int len = is.readShort();
        int[] array = new int[len];
        for (int i = 0; i < len; i++) {
            array[i] = is.readInt();
        }
        return array;
    }

    /**
     * Returns a value in 0..arg-1, or 0 when arg is 0.
     */
    public static final int random(int arg) {
        return arg == 0 ? 0 : Math.abs(random.nextInt()) % arg;
    }

    /**
     * Uses the same 256-step angle as sinScaled, negated above 128: (100, 0) gives 0, (100, 64)
     * gives 100 and (100, 192) gives -100. For a vector (x, y), sinScaled(r, angleOf(x, y)) takes
     * x's sign and this method takes y's. For example, angleOf(-1, -1) = 160, and with r = 100
     * both methods return -70.
     */
    public static final int cosScaled(int arg, int angle) {
        int index = angle;
        if (index >= 128) {
            index = 256 - index;
        }
        if (index > 64) {
            index = 128 - index;
        }
        int value = cosTable[index] * arg >> 12;
        if (angle > 128) {
            value = -value;
        }
        return value;
    }

    /**
     * Grows rect1 in place to the smallest box that holds both rects; rect2 is not written.
     */
    public static final void unionRect(short[] rect1, short[] rect2) {
        int x = Math.min(rect1[0], rect2[0]);
        int x2 = Math.max(rect1[2], rect2[2]);
        int y = Math.min(rect1[1], rect2[1]);
        int y2 = Math.max(rect1[3], rect2[3]);
        rect1[0] = (short) x;
        rect1[1] = (short) y;
        rect1[2] = (short) x2;
        rect1[3] = (short) y2;
    }

    /**
     * Returns the direction of (x, y) in 0..256 steps, or 0 for the zero vector. The smaller
     * coordinate divided by the larger, scaled by 4096, is looked up in the table. A steep vector
     * is mirrored as 64 minus that result, and the signs then place the angle in its quadrant: (1,
     * 1) gives 32, (0, 5) gives 64, (-1, 1) gives 96 and (1, -1) gives 224.
     */
    public static final int angleOf(int x, int y) {
        int angle;
        if (x == 0 && y == 0) {
            return 0;
        }
        if (x >= 0) {
            angle = x;
        } else {
            angle = -x;
        }
        int angle2;
        if (y >= 0) {
            angle2 = y;
        } else {
            angle2 = -y;
        }
        angle = angle >= angle2 ? findAngleIndex((angle2 << 12) / angle) : 64 - findAngleIndex((angle << 12) / angle2);
        if (x >= 0) {
            if (y < 0) {
                angle = 256 - angle;
            }
        } else if (y >= 0) {
            angle = 128 - angle;
        } else {
            angle += 128;
        }
        return angle;
    }

    /**
     * Binary search over the 33 table entries, then a choice of the nearer of the two bracketing
     * entries. For example, 4096 falls between entry 31 (3899) and entry 32 (4095) and returns 32.
     */
    private static final int findAngleIndex(int arg) {
        int bsStart = 0;
        int bsMid = 16;
        int bsEnd = 32;
        int bsHalf = 16;
        while (bsHalf > 0) {
            bsHalf >>= 1;
            if (angleTable[bsMid] > arg) {
                bsEnd = bsMid;
                bsMid -= bsHalf;
            } else {
                bsStart = bsMid;
                bsMid += bsHalf;
            }
        }
        return (angleTable[bsEnd] - arg < arg - angleTable[bsStart]) ? bsEnd : bsStart;
    }

    /**
     * Integer square root by Newton steps that stop when the guess no longer shrinks; sqrt(10)
     * goes 10, 5, 3 and returns 3. Zero and negative inputs return 0.
     */
    public static final int sqrt(int x) {
        if (x > 0) {
            int i = x;
            do {
                int j = (x / i + i) >> 1;
                if (j >= i) {
                    return i;
                }
                if (j <= 0) {
                    return j;
                }
                i = j;
            } while (true);
        }
        return 0;
    }

    /**
     * Both min and max are included, so (3, 5) gives 3, 4 or 5.
     */
    public static int randomRange(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Shrinks rect1 in place to its overlap with rect2, summing corners in long. For example,
     * {0,0,10,10} with {5,5,20,20} becomes {5,5,10,10}. Disjoint rects leave rect1 with its right
     * edge below its left: {0,0,4,4} with {6,6,9,9} becomes {6,6,4,4}.
     */
    public static final void intersectRectsInto(short[] rect1, short[] rect2) {
        // 求两个Rect矩形框的交集
        int x1 = rect1[0];
        int y1 = rect1[1];
        int x2 = rect2[0];
        int y2 = rect2[1];
        int result_width = rect1[2] - rect1[0];
        int result_height = rect1[3] - rect1[1];
        long result_x = (long) x1 + result_width;
        long result_y = (long) y1 + result_height;
        long x = x2;
        long y = y2;
        long other_x = (long) (rect2[2] - rect2[0]) + x;
        long other_y = (long) (rect2[3] - rect2[1]) + y;
        long result_left = (x1 >= x2) ? x1 : x2;
        long result_top = (y1 >= y2) ? y1 : y2;
        long result_right = (result_x <= other_x) ? result_x : other_x;
        long result_bottom = (result_y <= other_y) ? result_y : other_y;
        result_right -= result_left;
        result_bottom -= result_top;
        if (result_right < Integer.MIN_VALUE) {
            result_right = Integer.MIN_VALUE;
        }
        if (result_bottom < Integer.MIN_VALUE) {
            result_bottom = Integer.MIN_VALUE;
        }
        rect1[0] = (short) result_left;
        rect1[1] = (short) result_top;
        rect1[2] = (short) (result_right + rect1[0]);
        rect1[3] = (short) (result_bottom + rect1[1]);
    }
}
