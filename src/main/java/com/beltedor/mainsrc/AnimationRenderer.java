/*
 * Loads a UI layout table and a sprite bank once, then draws effect animations, layered sprites
 * and text at positions taken from that table. Each layout entry is addressed by a group and an
 * item and holds 18 shorts. readFrames fills frames, and the getters read field 2 (priority), 3
 * (effect sprite), 9 to 12 (x, y, width, height), 14 (text layout mode), 15 (a UI tag) and 16
 * (layer sprite). Every coordinate is shifted by originX/originY so that a 240×320 layout sits
 * centered on the real screen. loadData and then initCursors must run, through the constructor or
 * reload, before any draw, because draws dereference frames and both cursors; all state is static
 * and shared by every caller.
 */
package com.beltedor.mainsrc;

import java.io.DataInputStream;
import java.util.Hashtable;

public final class AnimationRenderer {
    /**
     * Subtracted from every layout x; it is (240 - screenWidth) / 2, so on a 360-wide screen it is
     * -60 and everything moves 60 pixels right.
     */
    public static int originX;
    public static int originY;
    /**
     * Indexed [group][item][field], with each entry exactly 18 shorts as read by readFrames.
     */
    public static short[][][] frames;
    /**
     * Parallel to names: one variable-length short list per named entry, read by readNames.
     */
    public static short[][] indices;
    /**
     * Both arrays get 20 slots in loadData and are filled by ResourceTable.loadFromResource in
     * initCursors; images being null means loadData has not run yet.
     */
    public static ResourceTable[] images;
    public static SpriteSheet[] textures;
    public static short currentFrame;
    public static short spriteId;
    /**
     * Plays effects for drawEffect and drawEffectAt and is restarted on every such call.
     */
    private static OffsetSprite cursor;
    /**
     * Shared by drawPartAt and drawSprite, which restart it only when the requested sprite
     * changes, so a running animation keeps its place across frames.
     */
    public static OffsetSprite secondaryCursor;
    private static ResourceTable bank;
    /**
     * Vertical scroll of a layout-mode-1 text box; it drops one pixel per draw once scrolling
     * starts and jumps back to the box height after the text has left the box.
     */
    public static int scrollPos = 0;
    /**
     * Only the drawText call whose tag equals this value advances the scroll.
     */
    public static int scrollTag = 0;
    public static int scrollDelay = 1500;
    /**
     * Text last shown in scroll mode; a different text restarts the scroll and its delay timer.
     */
    public static String lastText = "";
    /**
     * Maps a sprite id to its last sequence index, both stored as strings, so drawSprite can
     * resume an animation where it stopped.
     */
    public static Hashtable valueCache;
    public static long lastTime;
    private static String[] names;
    static long defaultDelay = 1500L;

    /**
     * Both steps skip repeat work: loadData returns at once when images is already set, and
     * initCursors when images[0] is set, so calling this again rereads neither file.
     */
    public static void reload() {
        loadData("dk.bin");
        initCursors();
    }

    /**
     * Each call is one animation tick: the cursor is advanced and then drawn.
     */
    private static void renderCursor(Graphics g) {
        cursor.update();
        cursor.draw(g);
    }

    /**
     * Draws a layout entry's effect animation centered in its bounds. An item of -1 marks a
     * deleted entry and only logs a message, and a negative priority draws nothing. Group 21 items
     * 2–5, and group 22 items 3–5 and 25, read their sprite from an item index shifted by
     * SlotScreen state: for example, pageIndex 1 with item 3 reads item 7.
     */
    public static void drawEffect(Graphics g, int group, int item) {
        if(item == -1) {
            System.out.println("ui数据已经被逻辑删除");
        } else {
            if(getPriority(group, item) >= 0) {
                positioning: {
                    if(group == 21 && item >= 2 && item <= 5) {
                        spriteId = getSpriteId(group, SlotScreen.pageIndex * 4 + item);
                        if(SlotScreen.pageIndex == 2 && item >= 4 && item <= 5) {
                            // On page 2, items 4 and 5 skip repositioning and only tick the cursor
                            // with whatever it last played.
                            break positioning;
                        }
                    } else if(group == 22 && item >= 3 && item <= 5) {
                        spriteId = getSpriteId(group, SlotScreen.stageOffset + item);
                    } else if(group == 22 && item == 25) {
                        spriteId = getSpriteId(group, SlotScreen.chapterIndex + item);
                    } else {
                        spriteId = getSpriteId(group, item);
                    }

                    if(currentFrame >= 0) {
                        if(spriteId >= 0) {
                            short[] bounds = getBounds(group, item);
                            // Center of the bounds: x 20, width 40 and originX 0 give 40.
                            int x = bounds[0] + bounds[2] / 2 - originX;
                            int y = bounds[1] + bounds[3] / 2 - originY;
                            cursor.setOffsetX(x);
                            cursor.setOffsetY(y);
                            cursor.start(spriteId);
                            // Points the shared script table at this renderer's textures before
                            // the cursor draws.
                            ResourceTable.scripts = textures;
                        } else {
                            System.out.println("动画ID不存在");
                        }
                    } else {
                        System.out.println("动画ID不存在");
                    }
                }

                // This also runs when the sprite id is invalid, so the cursor then ticks and draws
                // its previous animation.
                renderCursor(g);
            }

        }
    }

    /**
     * Works like drawEffect without the slot-screen remapping, with the center moved by
     * offsetX/offsetY; an invalid sprite id still ticks and draws the cursor's previous animation.
     */
    public static void drawEffectAt(Graphics g, int group, int item, int offsetX, int offsetY) {
        if(item == -1) {
            System.out.println("ui数据已经被逻辑删除");
        } else {
            if(getPriority(group, item) >= 0) {
                spriteId = getSpriteId(group, item);
                if(spriteId < 0) {
                    System.out.println("动画ID不存在");
                } else {
                    short[] bounds = getBounds(group, item);
                    int x = bounds[0] + offsetX + bounds[2] / 2 - originX;
                    int y = bounds[1] + offsetY + bounds[3] / 2 - originY;
                    cursor.setOffsetX(x);
                    cursor.setOffsetY(y);
                    cursor.start(spriteId);
                    ResourceTable.scripts = textures;
                }

                renderCursor(g);
            }

        }
    }

    /**
     * Places an entry's layer sprite relative to an anchor entry. x is the anchor x, plus the
     * entry's right edge (x + width), plus offsetX; y is the anchor y plus the entry's vertical
     * center.
     */
    public static void drawPartAt(Graphics g, int group, int item, int anchorGroup, int anchorItem, int offsetX) {
        spriteId = getLayer(group, item);
        if(spriteId >= 0) {
            short[] bounds = getBounds(group, item);
            short[] anchorBounds = getBounds(anchorGroup, anchorItem);
            int x = anchorBounds[0] + bounds[0] + bounds[2] - originX + offsetX;
            int y = anchorBounds[1] + bounds[1] + bounds[3] / 2 - originY + 0;
            if(group == 12) {
                // Group 12 is lifted by three and a half heights plus 7: a height of 20 gives 60 +
                // 10 + 7 = 77 pixels.
                y -= bounds[3] * 3 + bounds[3] / 2 + 7;
            }

            secondaryCursor.setOffsetX(x);
            secondaryCursor.setOffsetY(y);
            // Restarting only when the sprite changes keeps the animation running between frames
            // instead of resetting it on every draw.
            if(secondaryCursor.actionId != spriteId) {
                secondaryCursor.start(spriteId);
            }

            ResourceTable.scripts = textures;
            secondaryCursor.update();
            secondaryCursor.draw(g);
        }
    }

    /**
     * Anchor 17 centers the text horizontally on the bounds; any other anchor uses the top-left
     * corner. The outline is the text drawn four times in outlineColor, one pixel left, right, up
     * and down, with the text then drawn on top in color.
     */
    public static void drawOutlinedText(Graphics graphics, String text, int group, int item, int anchor, int color, int outlineColor) {
        short[] bounds = getBounds(group, item);
        int x;
        int y;
        if(anchor == 17) {
            x = bounds[0] + bounds[2] / 2 - originX;
            y = bounds[1] - originY;
        } else {
            x = bounds[0] - originX;
            y = bounds[1] - originY;
        }

        // a negative outline color draws the text without an outline
        if(outlineColor >= 0) {
            TextRenderer.drawText(graphics, text, x + 1, y, anchor, outlineColor);
            TextRenderer.drawText(graphics, text, x - 1, y, anchor, outlineColor);
            TextRenderer.drawText(graphics, text, x, y + 1, anchor, outlineColor);
            TextRenderer.drawText(graphics, text, x, y - 1, anchor, outlineColor);
        }

        TextRenderer.drawText(graphics, text, x, y, anchor, color);
    }

    /**
     * Reads a count, then for each entry a length-prefixed short list followed by a UTF name. Any
     * failure is rethrown unchecked through sneakyThrow; an Exception is then caught and printed
     * by loadData.
     */
    private static void readNames(DataInputStream dis) {
        try {
            short count = dis.readShort();
            names = new String[count];
            indices = new short[count][];

            for(int i = 0; i < count; ++i) {
                short length = dis.readShort();
                indices[i] = new short[length];

                for(int j = 0; j < length; ++j) {
                    indices[i][j] = dis.readShort();
                }

                String name = dis.readUTF();
                names[i] = name;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Runs only once, because images doubles as the loaded marker. Names must be read before
     * frames because both come from one stream in that order. A read failure is printed, which can
     * leave frames null or only partly filled, and since images is already set no later call reads
     * the file again.
     */
    private static void loadData(String fileName) {
        if(images == null) {
            images = new ResourceTable[20];
            textures = new SpriteSheet[20];

            try {
                DataInputStream stream = new DataInputStream(EngineUtils.openResource(fileName));
                readNames(stream);
                readFrames(stream);
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Copies fields 9 to 12 (x, y, width, height) into a new array, so callers can change the
     * result without touching frames.
     */
    public static short[] getBounds(int frameIdx, int layerIdx) {
        short[] data = new short[4];
        System.arraycopy(frames[frameIdx][layerIdx], 9, data, 0, 4);
        return data;
    }

    private static short getPriority(int group, int item) {
        return frames[group][item][2];
    }

    /**
     * Loads the sprite bank into images and textures, then builds both cursors from images[0].
     * loadData must run first, because it allocates images.
     */
    private static void initCursors() {
        if(images[0] == null) {
            bank = new ResourceTable();
            ResourceTable.loadFromResource("cmm.bin", new int[1], images, textures);
            cursor = new OffsetSprite(images[0], (byte)0);
            secondaryCursor = new OffsetSprite(images[0], (byte)0);
        }
    }

    /**
     * Unlike reload, this also creates valueCache and computes the screen origin; a 240×320 screen
     * gives an origin of 0,0.
     */
    public AnimationRenderer() {
        loadData("dk.bin");
        initCursors();
        valueCache = new Hashtable();
        originX = (240 - GameConstants.screenWidth) / 2;
        originY = (320 - GameConstants.screenHeight) / 2;
    }

    /**
     * Draws nothing for empty or null text. Field 14 picks the layout: 0 wraps, 1 scrolls, 2
     * centers and 3 clips, each inside the entry's bounds. Tag 10 in modes 0 and 2, and any other
     * mode value, fall through to a single unoutlined drawOutlinedText at the entry's anchor
     * point.
     */
    public static final void drawText(Graphics graphics, String text, int group, int item, int anchor, int color, int tag) {
        if(!"".equals(text) && text != null) {
            short[] bounds = getBounds(group, item);
            // layout mode stored in the frame data
            switch(frames[group][item][14]) {
                case 0:
                    if(tag != 10) {
                        TextBoxRenderer.drawWrapped(graphics, text, new Rect2(bounds[0] - originX, bounds[1] - originY, bounds[2], bounds[3]), color);
                        return;
                    }
                    break;
                case 1:
                    if(!lastText.equals(text)) {
                        scrollPos = 0;
                        lastText = text;
                        lastTime = System.currentTimeMillis();
                    }

                    int textHeight = TextBoxRenderer.drawTextBox(graphics, text, scrollPos, bounds[0] - originX, bounds[1] - originY, bounds[2], bounds[3], anchor, color);
                    // Scrolls only after scrollDelay ms have passed since the text changed, only
                    // when the text is taller than the box, and only for the caller whose tag is
                    // scrollTag.
                    if(System.currentTimeMillis() - lastTime >= scrollDelay && textHeight > bounds[3] && scrollTag == tag) {
                        --scrollPos;
                    }

                    // After scrolling up past its full height the text restarts from the bottom
                    // edge: with text height 100 and box height 40, scrollPos runs 0 down to -101
                    // and then jumps to 40.
                    if(-scrollPos > textHeight) {
                        scrollPos = bounds[3];
                    }
                    return;
                case 2:
                    if(tag != 10) {
                        TextBoxRenderer.drawCentered(graphics, text, new Rect2(bounds[0] - originX, bounds[1] - originY, bounds[2], bounds[3]), color);
                        return;
                    }
                    break;
                case 3:
                    TextBoxRenderer.drawClipped(graphics, text, new Rect2(bounds[0] - originX, bounds[1] - originY, bounds[2], bounds[3]), color);
                    return;
            }

            drawOutlinedText(graphics, text, group, item, anchor, color, -1);
        }

    }

    /**
     * Publishes field 15 as Game.uiTag, then plays the entry's layer sprite on secondaryCursor,
     * centered in its bounds.
     */
    public static void drawSprite(Graphics graphics, int group, int item) {
        Game.uiTag = frames[group][item][15];
        spriteId = getLayer(group, item);
        if(spriteId >= 0) {
            short[] bounds = getBounds(group, item);
            int x = bounds[0] + bounds[2] / 2 - originX;
            int y = bounds[1] + bounds[3] / 2 - originY;
            secondaryCursor.setOffsetX(x);
            secondaryCursor.setOffsetY(y);
            String key = spriteId + "";
            // restore the frame this animation was at when it was last shown
            if(secondaryCursor.actionId != spriteId) {
                secondaryCursor.start(spriteId);
                if(valueCache.get(key) != null) {
                    secondaryCursor.sequenceIndex = Integer.parseInt((String)valueCache.get(key));
                }
            }

            ResourceTable.scripts = textures;
            secondaryCursor.update();
            secondaryCursor.draw(graphics);
            // Saves the sequence index after every draw, so switching to another sprite and back
            // resumes at this frame.
            valueCache.put(key, secondaryCursor.sequenceIndex + "");
        }
    }

    /**
     * Reads a group count, then for each group an item count followed by 18 shorts per item. The
     * record width is fixed, so a file with any other width misaligns every later read.
     */
    private static void readFrames(DataInputStream dis) {
        try {
            short groupCount = dis.readShort();
            frames = new short[groupCount][][];

            for(int i = 0; i < groupCount; ++i) {
                short itemCount = dis.readShort();
                frames[i] = new short[itemCount][];

                for(int j = 0; j < itemCount; ++j) {
                    frames[i][j] = new short[18];

                    for(int k = 0; k < 18; ++k) {
                        frames[i][j][k] = dis.readShort();
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Field 3 is the effect sprite used by drawEffect and drawEffectAt.
     */
    private static short getSpriteId(int group, int item) {
        return frames[group][item][3];
    }

    /**
     * Field 16 is the sprite played by drawPartAt and drawSprite; a negative value means there is
     * none to draw.
     */
    private static short getLayer(int group, int item) {
        return frames[group][item][16];
    }

    /**
     * Rethrows any Throwable without declaring it: T is inferred as an unchecked type at the call
     * site and the cast is erased, so the original exception propagates unchanged. The return type
     * lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T)thrown;
    }
}
