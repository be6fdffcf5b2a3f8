/*
 * Wraps an Android Canvas in a drawing API that uses anchor bits and numbered flip and rotate
 * codes. The anchor bits are 1 for horizontal centre, 8 for the right edge, 2 for vertical centre,
 * 32 for the bottom and 0x40 for the text baseline. All drawing goes to the one Canvas. setClip
 * keeps a single saved clip level, and drawImageTransformed, drawString, fillRect and
 * drawRectOutline reset the clip to the full screen, so a region clip lasts for only one call. One
 * static Matrix is shared by every transformed draw.
 */
package com.beltedor.mainsrc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

public final class Graphics {
    public Canvas canvas;
    public Paint paint;
    private int color;
    private int offsetX;
    private int offsetY;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private Rect clipBounds;
    private Font font;
    /**
     * Shared by all instances and rebuilt from scratch by each drawImageTransformed call.
     */
    static Matrix transform = new Matrix();
    public static Bitmap screenBuffer;
    public static Bitmap bufferB;
    public static Bitmap overlay = null;

    public Graphics(Canvas canvas) {
        this.canvas = canvas;
        this.canvas.clipRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        // This save gives setClip's first restore a level to pop.
        this.canvas.save(2);
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.font = Font.getDefault();
        this.clipBounds = this.canvas.getClipBounds();
    }

    private Paint configurePaint(int style) {
        Paint painter = this.paint;
        // Only style 2, used for text, is antialiased; style 1 strokes and the others fill.
        painter.setAntiAlias(style == 2);
        painter.setStyle(style != 1 ? Paint.Style.FILL : Paint.Style.STROKE);
        return painter;
    }

    public final int getColor() {
        return this.color;
    }

    public final void setColor(int newColor) {
        // Alpha is dropped and the paint is made opaque: 0x80123456 is stored as 0x123456 and
        // painted as 0xFF123456.
        this.color = newColor & 0xFFFFFF;
        this.paint.setColor(0xFF000000 | this.color);
    }

    public final void setClip(int clipX, int clipY, int clipWidth, int clipHeight) {
        // A negative width or height sets the sign bit of the OR and gives an empty clip.
        if ((clipWidth | clipHeight) < 0) {
            clipHeight = 0;
            clipWidth = 0;
        }
        try {
            // The previous clip is popped before the new save, so clips replace each other instead
            // of nesting.
            if (this.canvas.getSaveCount() > 0) {
                this.canvas.restore();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        this.canvas.save();
        this.canvas.clipRect(clipX, clipY, clipX + clipWidth, clipY + clipHeight);
        this.canvas.translate(this.offsetX, this.offsetY);
        this.clipX = clipX;
        this.clipY = clipY;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
    }

    public final void drawImage(Bitmap image, int x, int y) {
        image.getWidth();
        image.getHeight();
        this.canvas.drawBitmap(image, x, y, this.paint);
    }

    public final void drawImageAligned(Bitmap image, int x, int y, int anchor) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Right (8) wins over horizontal centre (1), and vertical centre (2) wins over bottom
        // (32). With none of these bits set, x and y are the top-left. Example: width 40 at x 100
        // with bit 1 is drawn from x 80.
        if ((anchor & 8) != 0) {
            x -= width;
        } else if ((anchor & 1) != 0) {
            x -= width >> 1;
        }
        if ((anchor & 2) != 0) {
            y -= height >> 1;
        } else if ((anchor & 32) != 0) {
            y -= height;
        }
        this.canvas.drawBitmap(image, x, y, this.paint);
    }

    public final void drawImageTransformed(Bitmap image, int regionX, int regionY, int regionWidth, int regionHeight, int transform_type, int destX, int destY, int anchor) {
        // Each case sets the matrix for one flip or rotation and moves regionX and regionY to
        // where the region ends up after it. Example, case 2 (mirror): in a 100-wide image,
        // columns 10 to 30 land at 70 to 90, so regionX becomes 100 - (10 + 20) = 70.
        switch (transform_type) {
            case 0: {
                transform.reset();
                break;
            }
            case 1: {
                transform.setScale(-1.0f, 1.0f);
                transform.postRotate(180.0f);
                transform.postTranslate(0.0f, image.getHeight());
                regionY = image.getHeight() - (regionY + regionHeight);
                break;
            }
            case 2: {
                regionX = image.getWidth() - (regionX + regionWidth);
                transform.setScale(-1.0f, 1.0f);
                transform.postTranslate(image.getWidth(), 0.0f);
                break;
            }
            case 3: {
                transform.setRotate(180.0f);
                transform.postTranslate(image.getWidth(), image.getHeight());
                regionX = image.getWidth() - (regionX + regionWidth);
                regionY = image.getHeight() - (regionY + regionHeight);
                break;
            }
            case 4: {
                transform.setScale(-1.0f, 1.0f);
                transform.postRotate(270.0f);
                // XOR swap of regionX and regionY. Cases 4 to 7 also swap width and height because
                // the region turns a quarter.
                int tmp = regionX ^ regionY;
                regionY ^= tmp;
                regionX = tmp ^ regionY;
                int swap = regionWidth;
                regionWidth = regionHeight;
                regionHeight = swap;
                break;
            }
            case 5: {
                transform.setRotate(90.0f);
                transform.postTranslate(image.getHeight(), 0.0f);
                int tmp = regionX ^ regionY;
                regionY ^= tmp;
                regionX = image.getHeight() - ((tmp ^ regionY) + regionHeight);
                int swap = regionWidth;
                regionWidth = regionHeight;
                regionHeight = swap;
                break;
            }
            case 6: {
                transform.setRotate(270.0f);
                transform.postTranslate(0.0f, image.getWidth());
                int tmp = regionY ^ regionX;
                regionX ^= tmp;
                regionY = image.getWidth() - ((tmp ^ regionX) + regionWidth);
                int swap = regionWidth;
                regionWidth = regionHeight;
                regionHeight = swap;
                break;
            }
            case 7: {
                transform.setScale(-1.0f, 1.0f);
                transform.postRotate(90.0f);
                transform.postTranslate(image.getHeight(), image.getWidth());
                int tmp = image.getWidth() - (regionX + regionWidth);
                regionX = image.getHeight() - (regionY + regionHeight);
                regionY = tmp;
                int swap = regionHeight;
                regionHeight = regionWidth;
                regionWidth = swap;
            }
        }
        // Anchors apply to the size as drawn, after any width and height swap.
        if ((anchor & 1) > 0) {
            destX -= regionWidth >> 1;
        }
        if ((anchor & 8) > 0) {
            destX -= regionWidth;
        }
        if ((anchor & 2) > 0) {
            destY -= regionHeight >> 1;
        }
        if ((anchor & 32) > 0) {
            destY -= regionHeight;
        }
        // The transformed region is moved onto the anchored destination and clipped to, so the
        // rest of the image stays hidden.
        transform.postTranslate(destX - regionX, destY - regionY);
        this.setClip(destX, destY, regionWidth, regionHeight);
        this.canvas.drawBitmap(image, transform, this.paint);
        this.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
    }

    public final void setFont(Font font) {
        if (font == null) {
            font = Font.getDefault();
        }
        this.font = font;
        font.applyStyle(this.paint);
    }

    public final void drawString(String str, int x, int y, int anchor) {
        this.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        int length = str.length();
        // Bits 1 and 8 need the text width: bit 1 centres the text, otherwise it is right-aligned.
        if ((anchor & 9) != 0) {
            int width = this.font.measureWidth(str, length);
            if ((anchor & 1) != 0) {
                x -= width >> 1;
            } else {
                x -= width;
            }
        }
        Font font2 = this.font;
        // Canvas draws text at the baseline. Without bit 0x40 the y is shifted by the font
        // metrics: bit 32 adds descent minus ascent, and other anchors subtract ascent.
        if ((anchor & 0x40) == 0) {
            y = (anchor & 0x20) != 0 ? (y += font2.getDescent() - font2.getAscent()) : (y -= font2.getAscent());
        }
        this.canvas.drawText(str, 0, length, x, y, this.configurePaint(2));
    }

    public final void drawRgb(int[] rgbData, int scanlength, int x, int y, int width, int height) {
        // A new bitmap is built on each call. Nothing is drawn when the width or height is 0 or
        // less.
        if (width > 0 && height > 0) {
            Bitmap lib = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            lib.setPixels(rgbData, 0, scanlength, 0, 0, width, height);
            this.canvas.drawBitmap(lib, x, y, this.paint);
        }
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        Paint paint = this.configurePaint(1);
        // The endpoints are ordered so the line runs from the smaller y to the larger one. The 0.5
        // offsets aim at pixel centres.
        if (y1 <= y2) {
            int swap = y2;
            y2 = y1;
            y1 = swap;
            swap = x1;
            x1 = x2;
            x2 = swap;
        }
        this.canvas.drawLine((float) x2 + 0.5f, (float) y2 + 0.5f, (float) x1 + 0.5f, (float) y1 + 0.5f, paint);
    }

    public final void drawRectOutline(int x, int y, int width, int height) {
        this.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        if ((width | height) < 0) {
            return;
        }
        // A negative size draws nothing. A zero size falls back to a single pixel, and a zero
        // width or height to a line.
        if ((width | height) == 0) {
            this.fillRect(x, y, 1, 1);
        } else if (width == 0) {
            this.drawLine(x, y, x, y + height);
        } else if (height == 0) {
            this.drawLine(x, y, x + width, y);
        } else {
            this.canvas.drawRect((float) x + 0.5f, (float) y + 0.5f, (float) x + (float) width + 0.5f, (float) y + (float) height + 0.5f, this.configurePaint(1));
        }
    }

    public final void fillRect(int x1, int y1, int x2, int y2) {
        this.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        // Here x2 and y2 are a width and a height added to the corner.
        this.canvas.drawRect(x1, y1, x1 + x2, y1 + y2, this.configurePaint(0));
    }
}
