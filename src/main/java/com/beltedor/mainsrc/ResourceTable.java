/*
 * Holds one animation's binary tables, loads a chosen subset of them and the sprite sheets they
 * reference from a packed resource, and answers per-step animation queries. loadFromResource reads
 * a header of record offsets, builds a ResourceTable through readFrom for each active index and
 * skips the rest, then loads only the sheets whose bit markUsed set. Step queries go through
 * keyIndex into keyData, using tokenOffsets and tokenFlags per action and edgeData, groupDataA/B
 * and rectData for boxes and per-action bytes. Drawing sets the shared static scripts to
 * Game.context and hands this table to a lazily made OffsetSprite; drawDirect and drawAlt swap
 * savedIndexMap around that call. refreshMarked later drops the bulk arrays and releases the
 * referenced sheets.
 */
package com.beltedor.mainsrc;

import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceTable {
    /**
     * Number of parts; sizes ids, indexMap, savedIndexMap, subIdsA and variantIds.
     */
    public short count;
    /**
     * Sheets shared by every table; getObject indexes it and draw overwrites it with Game.context
     * before each paint.
     */
    public static SpriteSheet[] scripts;
    protected short[] ids;
    /**
     * Starts as a copy of ids, so getObject resolves a found id to the entry of scripts at that
     * same id.
     */
    protected short[] indexMap;
    /**
     * Per part: the high byte is the variant chosen by setPart and the low byte is kept as set;
     * readFrom allocates it zeroed when still null.
     */
    protected short[] savedIndexMap;
    protected short[][] subIdsA;
    /**
     * Per part, the sheet ids of its variants; markUsed marks them so their sheets load too.
     */
    protected short[][] variantIds;
    protected short intCount;
    protected int[] offsets;
    protected short edgeCount;
    /**
     * Two bytes per frame: the box index into groupDataA, then the box index into groupDataB, as
     * getRect reads them.
     */
    protected byte[] edgeData;
    protected byte[] edgeFlags;
    protected short[] edgeOffsets;
    protected short pointCount;
    protected int[] pointOffsets;
    protected short tokenCount;
    protected byte[] tokenData;
    /**
     * Number of steps of each action.
     */
    protected byte[] tokenFlags;
    /**
     * Index in keyData of each action's first step.
     */
    protected short[] tokenOffsets;
    protected short keyCount;
    /**
     * Two shorts per step: the first holds the frame index (bits 0-9) and the ticks (bits 10-14),
     * the second the event word.
     */
    protected short[] keyData;
    protected short groupCount;
    protected short groupSize;
    /**
     * Four shorts per box in both group arrays.
     */
    protected short[] groupDataA;
    protected short[] groupDataB;
    protected short rectCount;
    /**
     * Five bytes per action; the first three are read by getDuration, getDamage and getSpeed.
     */
    protected byte[] rectData;

    /**
     * Reads one table record field by field in exactly this order; loadFromResource skips unwanted
     * records by their header offsets, so a record must take as many bytes as those offsets say.
     * Array lengths come straight from the signed short counts: edges take two bytes each, keys
     * two shorts, groups four shorts, rects five bytes, and the edge and token offset arrays have
     * one more entry than their counts.
     */
    private void readFrom(DataInputStream data) throws IOException {
        this.count = data.readShort();
        this.ids = new short[this.count];
        this.indexMap = new short[this.count];
        this.subIdsA = new short[this.count][];
        this.variantIds = new short[this.count][];

        int i;
        for(i = 0; i < this.count; ++i) {
            this.ids[i] = data.readShort();
            this.indexMap[i] = this.ids[i];
        }

        // Each part's sub-id list is prefixed by a short length, whereas the variant lists below
        // use a one-byte length.
        for(i = 0; i < this.count; ++i) {
            int length = data.readShort();
            this.subIdsA[i] = new short[length];

            for(int j = 0; j < length; ++j) {
                this.subIdsA[i][j] = data.readShort();
            }
        }

        byte len;
        int k;
        for(i = 0; i < this.count; ++i) {
            len = data.readByte();
            this.variantIds[i] = new short[len];

            for(k = 0; k < len; ++k) {
                this.variantIds[i][k] = data.readShort();
            }
        }

        this.intCount = data.readShort();
        this.offsets = new int[this.intCount];

        for(i = 0; i < this.intCount; ++i) {
            this.offsets[i] = data.readInt();
        }

        this.edgeCount = data.readShort();
        this.edgeData = new byte[this.edgeCount << 1];
        data.readFully(this.edgeData);
        this.edgeFlags = new byte[this.edgeCount];
        data.readFully(this.edgeFlags);
        this.edgeOffsets = new short[this.edgeCount + 1];

        for(i = 0; i < this.edgeOffsets.length; ++i) {
            this.edgeOffsets[i] = data.readShort();
        }

        this.pointCount = data.readShort();
        this.pointOffsets = new int[this.pointCount];

        for(i = 0; i < this.pointCount; ++i) {
            this.pointOffsets[i] = data.readInt();
        }

        this.tokenCount = data.readShort();
        this.tokenData = new byte[this.tokenCount];
        data.readFully(this.tokenData);
        this.tokenFlags = new byte[this.tokenCount];
        data.readFully(this.tokenFlags);
        this.tokenOffsets = new short[this.tokenCount + 1];

        for(i = 0; i < this.tokenOffsets.length; ++i) {
            this.tokenOffsets[i] = data.readShort();
        }

        this.keyCount = data.readShort();
        this.keyData = new short[this.keyCount << 1];

        for(i = 0; i < this.keyData.length; ++i) {
            this.keyData[i] = data.readShort();
        }

        this.groupCount = data.readShort();
        this.groupSize = data.readShort();
        this.groupDataA = new short[this.groupCount << 2];
        this.groupDataB = new short[this.groupSize << 2];

        for(i = 0; i < this.groupDataA.length; ++i) {
            this.groupDataA[i] = data.readShort();
        }

        for(i = 0; i < this.groupDataB.length; ++i) {
            this.groupDataB[i] = data.readShort();
        }

        this.rectCount = data.readShort();
        this.rectData = new byte[this.rectCount * 5];
        data.readFully(this.rectData);
        // Allocated only once, so setPart choices survive a second readFrom on the same table; a
        // new table starts all zero, every part on its own sheet.
        if (this.savedIndexMap == null) {
            this.savedIndexMap = new short[this.count];
        }

        short[] temp = new short[this.count];
        System.arraycopy(this.savedIndexMap, 0, temp, 0, this.count);
    }

    /**
     * Bubble sort in place: each pass carries the smallest remaining value down to index i. For
     * {3, 1, 2} the first pass gives {1, 3, 2} and the second {1, 2, 3}.
     */
    private static void sortAscending(int[] arr) {
        for(int i = 1; i < arr.length; ++i) {
            for(int j = arr.length - 1; j >= i; --j) {
                if (arr[j] < arr[j - 1]) {
                    int temp = arr[j - 1];
                    arr[j - 1] = arr[j];
                    arr[j] = temp;
                }
            }
        }

    }

    /**
     * Frees the step data of the listed tables and releases every sheet they reference; null slots
     * are skipped. The mask has one bit per sheet, so 100 sheets give 100 / 64 + 1 = 2 longs.
     */
    public static void refreshMarked(int[] indices, ResourceTable[] tables, SpriteSheet[] sheets) {
        long[] usedMask = new long[sheets.length / 64 + 1];

        int j;
        for(j = 0; j < indices.length; ++j) {
            if (tables[indices[j]] != null) {
                // Marking comes before the arrays are dropped; ids and variantIds are kept, so
                // marking still works on a table refreshed before. The animation queries read
                // keyData, edgeData, groupDataA/B and rectData, so they cannot be used on these
                // tables afterwards.
                tables[indices[j]].markUsed(usedMask);
                tables[indices[j]].offsets = null;
                tables[indices[j]].edgeData = null;
                tables[indices[j]].edgeFlags = null;
                tables[indices[j]].pointOffsets = null;
                tables[indices[j]].tokenData = null;
                tables[indices[j]].tokenFlags = null;
                tables[indices[j]].keyData = null;
                tables[indices[j]].groupDataA = null;
                tables[indices[j]].groupDataB = null;
                tables[indices[j]].rectData = null;
            }
        }

        for(j = 0; j < sheets.length; ++j) {
            // Sheet j is released when bit j % 64 of word j / 64 is set.
            if ((usedMask[j / 64] & 1L << j % 64) != 0L) {
                sheets[j].release();
            }
        }

    }

    // Sets one bit per sprite sheet referenced by this table.
    private void markUsed(long[] usedMask) {
        // Marks ids and variantIds only; subIdsA is not marked. Every id must be 0 or more and below
        // the mask size.
        for(int i = 0; i < this.ids.length; ++i) {
            // Id 70 sets bit 70 % 64 = 6 of word 70 / 64 = 1.
            usedMask[this.ids[i] / 64] |= 1L << this.ids[i] % 64;

            for(int k = 0; k < this.variantIds[i].length; ++k) {
                usedMask[this.variantIds[i][k] / 64] |= 1L << this.variantIds[i][k] % 64;
            }
        }

    }

    /**
     * Loads the tables whose indices are in activeIds, and every sheet those tables reference,
     * into the given arrays, which are also returned. The stream holds a table count, a sheet
     * count, tableCount + 1 table offsets, the table records, sheetCount + 1 sheet offsets and the
     * sheet records; a record's size is the difference of neighbouring offsets. On any exception
     * the trace is printed and tables is returned as far as it was filled; the stream is closed
     * either way.
     */
    public static ResourceTable[] loadFromResource(String name, int[] activeIds, ResourceTable[] tables, SpriteSheet[] sheets) {
        ResourceTable[] result;
        try (DataInputStream data = new DataInputStream(EngineUtils.openResource(name))) {
            long[] usedMask = new long[sheets.length / 64 + 1];
            short tableCount = data.readShort();
            short sheetCount = data.readShort();
            int[] offsets = new int[tableCount + 1];

            int k;
            for(k = 0; k < offsets.length; ++k) {
                offsets[k] = data.readInt();
            }

            // Sorts the caller's array in place; the single pass over j below needs the ids
            // ascending so k can advance with j.
            sortAscending(activeIds);
            k = 0;

            int j;
            for(j = 0; j < tables.length; ++j) {
                if (activeIds.length > 0 && j == activeIds[k]) {
                    tables[j] = new ResourceTable();
                    tables[j].readFrom(data);
                    ++k;
                    // After the last active id k stays on it; since j only grows past it, no later
                    // index matches. With activeIds {1, 4}: j = 1 loads and k becomes 1, j = 4
                    // loads and k stays 1.
                    if (k >= activeIds.length - 1) {
                        k = activeIds.length - 1;
                    }
                } else if (j < tableCount) {
                    // Indices at or beyond tableCount have no record and are neither read nor
                    // skipped.
                    data.skipBytes(offsets[j + 1] - offsets[j]);
                }
            }

            offsets = new int[sheetCount + 1];

            for(j = 0; j < offsets.length; ++j) {
                offsets[j] = data.readInt();
            }

            // Each active table was loaded above, so each has ids to mark.
            for(j = 0; j < activeIds.length; ++j) {
                tables[activeIds[j]].markUsed(usedMask);
            }

            // Sheets are walked in stream order, bounded by both the array size and sheetCount.
            for(j = 0; j < sheets.length && j < offsets.length - 1; ++j) {
                if ((usedMask[j / 64] & 1L << j % 64) != 0L) {
                    sheets[j] = SpriteSheet.readFrom(data);
                    if (Game.splitSheets) {
                        sheets[j].splitFrames();
                    }
                } else {
                    data.skipBytes(offsets[j + 1] - offsets[j]);
                }
            }

            return tables;
        } catch (Exception e) {
            e.printStackTrace();
            result = tables;
        }

        return result;
    }

    /**
     * Scans ids for resourceId and returns that part's sheet from the static scripts through
     * indexMap; resourceId must be among ids.
     */
    protected final SpriteSheet getObject(int resourceId) {
        int i;
        for(i = 0; i < this.count && this.ids[i] != resourceId; ++i) {
        }

        return scripts[this.indexMap[i]];
    }

    /*
     * Animation queries for actors, which keep their own {step, tick} state. Per step the second
     * key short holds the event code (bits 0-3), the hit level (bits 4-7) and a signed x and y
     * step (bits 8-11 and 12-15). Per action one 5-byte rect record holds the move speed, the fall
     * speed and the fall acceleration. These tables are Game.animations, with sheets in Game.context.
     */
    private OffsetSprite painter;
    /**
     * All-zero part map for drawDirect, made once.
     */
    private short[] plainParts;

    /**
     * Position in keyData of the step's first short; each step takes two. With
     * tokenOffsets[action] = 10 and step 3 this is 16, and stepData reads index 17.
     */
    private int keyIndex(int action, int step) {
        return this.tokenOffsets[action] + (step << 1);
    }

    private int stepData(int action, int step) {
        return this.keyData[this.keyIndex(action, step) + 1];
    }

    public final int getFrameCount(int action) {
        return this.tokenFlags[action];
    }

    /** Ticks the step lasts. */
    public final int getFrameTime(int action, int step) {
        // A first key short 0x1C05 gives 0x1C05 >> 10 = 7 ticks here, while getRect takes 0x1C05 &
        // 0x3FF = 5 as the frame index.
        return this.keyData[this.keyIndex(action, step)] >> 10 & 0x1F;
    }

    public final boolean isEndFrame(int action, int step) {
        // True only for the last step index, tokenFlags[action] - 1.
        return step == this.tokenFlags[action] - 1;
    }

    /** Advances {step, tick} by one tick and wraps to step 0 after the last step. */
    public final void nextFrame(int action, short[] state) {
        // The tick is incremented before the compare, so a 2-tick step goes {0,0}, {0,1}, {1,0}; a
        // step stored with 0 ticks still lasts one.
        if (++state[1] >= this.getFrameTime(action, state[0])) {
            state[1] = 0;
            if (++state[0] >= this.tokenFlags[action]) {
                state[0] = 0;
            }
        }
    }

    public final boolean isFinished(short[] state) {
        // True at {0, 0}, which is both the start and where nextFrame leaves state after the last
        // step wraps.
        return state[0] == 0 && state[1] == 0;
    }

    /** Ticks the whole action lasts. */
    public final int getIndex(int action) {
        // Passing the step count as the step, with tick 0, makes getTiming add up every step:
        // times 2, 3 and 1 give 6.
        return this.getTiming(action, new short[]{this.tokenFlags[action], 0});
    }

    /** Ticks played before state. */
    public final int getTiming(int action, short[] state) {
        // With step times 2 and 3 and state {2, 1}, this gives 1 + 2 + 3 = 6.
        int ticks = state[1];
        for (int step = 0; step < state[0]; ++step) {
            ticks += this.getFrameTime(action, step);
        }
        return ticks;
    }

    /** A fresh copy of the step's box: which 1 is group A, 2 is group B. */
    public final short[] getRect(byte which, int action, int step) {
        // Frame 5 with which 2 reads edgeData[11]; if that byte is 3, four shorts are copied from
        // groupDataB starting at 12. The byte is masked with 0xFF, so box indices run from 0 to
        // 255.
        int frame = this.keyData[this.keyIndex(action, step)] & 0x3FF;
        short[] rect = new short[4];
        System.arraycopy(which == 1 ? this.groupDataA : this.groupDataB, (this.edgeData[(frame << 1) + which - 1] & 0xFF) << 2, rect, 0, 4);
        return rect;
    }

    public final int getEvent(int action, int step) {
        return this.stepData(action, step) & 15;
    }

    public final int getDelay(int action, int step) {
        // Bits 4-7, never negative: an event word 0x0035 gives 3 here and 5 from getEvent.
        return this.stepData(action, step) >> 4 & 15;
    }

    public final int getOffsetX(int action, int step) {
        // Shifting left by 20 moves bits 8-11 to the top, and the arithmetic shift right by 28
        // sign-extends them: 0x0F00 gives -1 and 0x0300 gives 3.
        return this.stepData(action, step) << 20 >> 28;
    }

    public final int getOffsetY(int action, int step) {
        // Same with bits 12-15: 0x2000 gives 2 and 0xE000 gives -2.
        return this.stepData(action, step) << 16 >> 28;
    }

    public final int getDuration(int action) {
        // Action 3 reads byte 15 here and bytes 16 and 17 in the two methods below; the bytes are
        // signed, so values run from -128 to 127.
        return this.rectData[action * 5];
    }

    public final int getDamage(int action) {
        return this.rectData[action * 5 + 1];
    }

    public final int getSpeed(int action) {
        return this.rectData[action * 5 + 2];
    }

    /** Draws part with sheet variant (1 up), or its own sheet for 0. */
    public final void setPart(int part, int variant) {
        // Writes the variant into the high byte and keeps the low byte: variant 2 over 0x0005
        // gives 0x0205. savedIndexMap exists only after readFrom.
        this.savedIndexMap[part] = (short) (variant << 8 | this.savedIndexMap[part] & 0xFF);
    }

    /**
     * Paints one step without advancing any state.
     */
    public final void draw(Graphics g, int action, int step, int x, int y, boolean mirrored) {
        // Game.animations keep their sheets in Game.context.
        scripts = Game.context;
        if (this.painter == null) {
            this.painter = new OffsetSprite(this);
        }
        this.painter.draw(g, action, step, x, y, mirrored);
    }

    /** Draws the step, then advances state by one tick. */
    public final void draw(Graphics g, int action, short[] state, int x, int y, boolean mirrored) {
        // Drawing comes before nextFrame, so the step shown is the one current before the tick.
        this.draw(g, action, state[0], x, y, mirrored);
        this.nextFrame(action, state);
    }

    /** Draws every part with its own sheet, whatever setPart chose. */
    public final void drawDirect(Graphics g, int action, int step, int x, int y, boolean mirrored) {
        if (this.plainParts == null) {
            // A high byte of 0 on every part selects each part's own sheet, as setPart describes.
            this.plainParts = new short[this.count];
        }
        this.drawWith(this.plainParts, g, action, step, x, y, mirrored);
    }

    /** Draws every part that has one with its first variant sheet. */
    public final void drawAlt(Graphics g, int action, int step, int x, int y, boolean mirrored) {
        short[] parts = new short[this.count];
        for (int i = 0; i < this.count; ++i) {
            // Variant 1 for parts that have any variant and 0 for the others, with the low byte
            // taken from the current map; a new array is built on each call, so setPart choices
            // are untouched.
            parts[i] = (short) ((this.variantIds[i].length > 0 ? 1 << 8 : 0) | this.savedIndexMap[i] & 0xFF);
        }
        this.drawWith(parts, g, action, step, x, y, mirrored);
    }

    /**
     * Puts parts into savedIndexMap for one draw call, then puts the previous map back, so setPart
     * choices hold for later plain draws.
     */
    private void drawWith(short[] parts, Graphics g, int action, int step, int x, int y, boolean mirrored) {
        short[] chosen = this.savedIndexMap;
        this.savedIndexMap = parts;
        this.draw(g, action, step, x, y, mirrored);
        this.savedIndexMap = chosen;
    }
}
