/*
 * Plays keyed frame sequences from a shared ResourceTable and draws the current frame's parts.
 * start picks an action and resets the cursor. update is called once per tick to advance a timer
 * and move sequenceIndex forward or backward through the action's steps. Each step change
 * refreshes poseParts from two 4-value boxes. Bits in flags control the playback: 1 freezes the
 * timer, 2 plays in reverse, 4 marks a finished pass, and 8 holds on the end step instead of
 * wrapping. The scratch arrays are static, so every instance shares them.
 */
package com.beltedor.mainsrc;

public abstract class ActionPlayer {
    public static boolean fastMode;
    /**
     * Shared by all instances; a second loadSource call for the same group overwrites what the
     * first call returned.
     */
    private static short[] scratchB = new short[4];
    private static short[] scratchA = new short[4];
    public short[] poseParts = new short[12];
    public ResourceTable owner;
    public int actionId;
    public int sequenceIndex;
    public int timer;
    public int holdTimer;
    public int repeatCount;
    public int flags;
    public int direction;

    public ActionPlayer(ResourceTable source) {
        this.owner = source;
    }

    private void setPoseValue(int slot, int value) {
        this.poseParts[slot] = (short) value;
    }

    // Copies the 4-value box of a frame from group A (which == 1) or group B (which == 2).
    private short[] loadSource(byte which, int action, int sequence) {
        int key = this.owner.keyData[this.owner.tokenOffsets[action] + (sequence << 1)];
        int frame = key >> 0 & 0x3FF;
        short[] result = null;
        switch (which) {
            case 1: {
                int start = (this.owner.edgeData[(frame << 1)] & 0xFF) << 2;
                System.arraycopy(this.owner.groupDataA, start, scratchA, 0, 4);
                result = scratchA;
                break;
            }
            case 2: {
                int start = (this.owner.edgeData[(frame << 1) + 1] & 0xFF) << 2;
                System.arraycopy(this.owner.groupDataB, start, scratchB, 0, 4);
                result = scratchB;
                break;
            }
        }
        return result;
    }

    private void markFinished() {
        this.flags |= 4;
    }

    private void updatePose() {
        // Both boxes are read before any further loadSource call, so the shared scratch arrays
        // still hold these values.
        short[] primary = this.loadSource((byte) 1, this.actionId, this.sequenceIndex);
        short[] secondary = this.loadSource((byte) 2, this.actionId, this.sequenceIndex);
        this.setPoseValue(1, primary[1]);
        this.setPoseValue(3, primary[3]);
        this.setPoseValue(5, secondary[1]);
        this.setPoseValue(7, secondary[3]);
        // Addition binds tighter than the shift, so this is the midpoint: a box of 10,20,30,40
        // gives (20+40)>>1 = 30.
        this.setPoseValue(11, primary[1] + primary[3] >> 1);
        if (this.direction == -1) {
            // mirrored horizontally
            this.setPoseValue(0, -primary[2]);
            // The values are negated and swapped so that slot 0 stays the smaller side. With the
            // box 10,20,30,40, slot 0 becomes -30, slot 2 becomes -10 and slot 10 becomes -20.
            this.setPoseValue(2, -primary[0]);
            this.setPoseValue(4, -secondary[2]);
            this.setPoseValue(6, -secondary[0]);
            this.setPoseValue(8, -primary[2]);
            this.setPoseValue(9, -primary[0]);
            this.setPoseValue(10, -(primary[2] + primary[0] >> 1));
        } else {
            this.setPoseValue(0, primary[0]);
            this.setPoseValue(2, primary[2]);
            this.setPoseValue(4, secondary[0]);
            this.setPoseValue(6, secondary[2]);
            this.setPoseValue(8, primary[2]);
            this.setPoseValue(9, primary[0]);
            this.setPoseValue(10, primary[2] + primary[0] >> 1);
        }
    }

    /**
     * Timer increment per update: 1 in fast mode, otherwise 3.
     */
    private static int frameStep(){
        return fastMode ? 1 : 3;
    }

    /**
     * Does nothing until start has set a non-negative actionId.
     */
    public final void update() {
        if (this.actionId < 0) {
            return;
        }
        if (!this.hasFlag(2)) {
            // play forward
            if (!this.hasFlag(1)) {
                // The next step comes once timer reaches (duration bits 10–14 + holdTimer) * 3. A
                // duration of 2 gives 6, which takes 2 updates normally or 6 in fastMode.
                timer += frameStep();
            } else {
                this.markFinished();
            }
            short count = this.owner.tokenOffsets[this.actionId];
            try {
                if (this.timer < ((this.owner.keyData[(this.sequenceIndex << 1) + count] >> 10 & 0x1F)
                        + this.holdTimer) * 3) {
                    return;
                }
                // holdTimer adds extra time to one step only and is cleared once that step's time
                // is reached.
                this.holdTimer = 0;
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("***m_actionID=" + this.actionId);
                System.out.println("m_actionSequenceID =" + this.sequenceIndex);
                System.out.println("offset =" + count);
                System.out.println("count=" + this.owner.tokenFlags[this.actionId]);
            }
            this.timer = 0;
            ++this.sequenceIndex;
            if (this.sequenceIndex < this.owner.tokenFlags[this.actionId]) {
                this.updatePose();
            } else {
                this.markFinished();
                // Flag 8 steps back to the last index and leaves the pose unchanged. Without it,
                // playback wraps to step 0 and repeats.
                if (this.hasFlag(8)) {
                    --this.sequenceIndex;
                } else {
                    this.sequenceIndex = 0;
                    this.updatePose();
                }
            }
        } else {
            // play backward
            if (!this.hasFlag(1)) {
                timer += frameStep();
            } else {
                this.markFinished();
            }
            int count = this.owner.tokenOffsets[this.actionId];
            try {
                if (this.timer < ((this.owner.keyData[(this.sequenceIndex << 1) + count] >> 10 & 0x1F)
                        + this.holdTimer) * 3) {
                    return;
                }
                this.holdTimer = 0;
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("***m_actionID=" + this.actionId + "$$$m_actorID==");
                System.out.println("m_actionSequenceID =" + this.sequenceIndex);
                System.out.println("offset =" + count);
                System.out.println("count=" + this.owner.tokenFlags[this.actionId]);
            }
            this.timer = 0;
            --this.sequenceIndex;
            if (this.sequenceIndex < 0) {
                this.markFinished();
                if (this.hasFlag(8)) {
                    // This mirrors the forward case: it holds on step 0 or wraps to the last step.
                    ++this.sequenceIndex;
                } else {
                    this.sequenceIndex = this.owner.tokenFlags[this.actionId] - 1;
                    this.updatePose();
                }
            } else {
                this.updatePose();
            }
        }
    }

    /**
     * Draws the step given by actionID and actionSequenceID, not the playback cursor. flipped is
     * used here, not direction.
     */
    public final void draw(Graphics g, int actionID, int actionSequenceID, int posX, int posY, boolean flipped) {
        short[] savedMap = this.owner.savedIndexMap;
        // Rebuilds indexMap from savedIndexMap. The high byte picks the id: 0 means ids[index], n
        // means variantIds[index][n-1]. The low byte is the mode passed when copying the palette
        // from the base script.
        for (int index = 0; index < this.owner.count; ++index) {
            int variant = savedMap[index] >> 8 & 0xFF;
            int mode = savedMap[index] & 0xFF;
            short[] indexMap = this.owner.indexMap;
            short id = variant == 0 ? this.owner.ids[index] : this.owner.variantIds[index][variant - 1];
            indexMap[index] = id;
            ResourceTable.scripts[this.owner.indexMap[index]].copyPalette(
                    ResourceTable.scripts[this.owner.ids[index]], mode);
        }
        int frame = this.owner.keyData[this.owner.tokenOffsets[actionID] + (actionSequenceID << 1)] >> 0 & 0x3FF;
        for (int part = 0; part < this.owner.edgeFlags[frame]; ++part) {
            int entry = this.owner.edgeOffsets[frame] + part;
            // Each part packs the image index in bits 18–27, x in bits 9–17, y in bits 0–8 and the
            // transform in bits 28–30.
            int imageIndex = this.owner.pointOffsets[entry] >> 18 & 0x3FF;
            int offsetX = this.owner.pointOffsets[entry] >> 9 & 0x1FF;
            int offsetY = this.owner.pointOffsets[entry] & 0x1FF;
            int transform = this.owner.pointOffsets[entry] >> 28 & 7;
            // sign-extend the 9-bit offsets
            if ((offsetX & 256) != 0) {
                // 0x1FF becomes -1 and 0x100 becomes -256.
                offsetX |= 0xFFFFFE00;
            }
            if ((offsetY & 256) != 0) {
                offsetY |= 0xFFFFFE00;
            }
            // The high 16 bits pick the sheet and the low 16 bits pick the cell. Parts whose sheet
            // is missing are skipped.
            int sheetId = this.owner.offsets[imageIndex] >> 16 & 0xFFFF;
            int cell = this.owner.offsets[imageIndex] & 0xFFFF;
            SpriteSheet sheet = this.owner.getObject(sheetId);
            if (sheet == null) continue;
            if (flipped) {
                // 0 and 4 swap, and so do 2 and 5. 1 becomes 6 and 3 becomes 7, while 6 and 7 are
                // left unchanged.
                if (transform == 0) {
                    transform = 4;
                } else if (transform == 4) {
                    transform = 0;
                } else if (transform == 2) {
                    transform = 5;
                } else if (transform == 5) {
                    transform = 2;
                } else if (transform == 1) {
                    transform = 6;
                } else if (transform == 3) {
                    transform = 7;
                }
                // offsetX is mirrored around posX. Transforms 6 and 7 subtract getSourceY of the
                // cell instead of getSourceX.
                if (transform != 6 && transform != 7) {
                    offsetX = -offsetX - sheet.getSourceX(cell);
                } else {
                    offsetX = -offsetX - sheet.getSourceY(cell);
                }
            }
            sheet.draw(g, cell, posX + offsetX, posY + offsetY, transform);
        }
    }

    public final boolean hasFlag(int flag) {
        // All bits of flag must be set, not just one.
        return (this.flags & flag) == flag;
    }

    /**
     * A negative id returns false and changes nothing. Otherwise playback starts at the first
     * step, or at the last step when flag 2 is set.
     */
    public final boolean start(int actionId) {
        if (actionId < 0) {
            return false;
        }
        this.repeatCount = 0;
        this.actionId = actionId;
        if (this.hasFlag(2)) {
            this.sequenceIndex = this.owner.tokenFlags[this.actionId] - 1;
        } else {
            this.sequenceIndex = 0;
        }
        if (this.hasFlag(1)) {
            // With flag 1 set, timer starts at -1.
            this.timer = -1;
        } else {
            this.timer = 0;
        }
        // -5 clears only bit 4, the finished mark, so the other playback flags carry over.
        this.flags &= -5;
        this.updatePose();
        return true;
    }
}
