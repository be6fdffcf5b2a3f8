/*
 * Runs a key-entry dialog actor. onInit unpacks the entries, three attribute values each. attachTo
 * makes an instance current and loads the first entry's text. advance then matches each input code
 * against that text's characters until every entry is done. draw renders either a text panel in
 * typing mode or the entry and end animations, and calls close once finished. close clears the
 * shared textLoaded latch so the next dialog loads its own text, and the static current, blink and
 * latch fields are shared by all instances.
 */
package com.beltedor.mainsrc;

public final class DialogBox extends SpriteActor
{
    /**
     * Latch that stops attachTo from reloading text; only close resets it.
     */
    public static boolean textLoaded;
    public static DialogBox current;
    public static int blinkState;
    public static int blinkTimer;
    /**
     * Twelve single-bit masks; 16384 and 32768 are not among them.
     */
    public static int[] bitMasks;
    public boolean finished;
    public boolean repeat;
    public boolean typing;
    /**
     * Flat triples per entry: [0] text id drawn in typing mode, [1] text id whose characters form
     * the expected code sequence, [2] animation frame offset, where 0 or less means no animation.
     */
    public short[] entries;
    public short entryCount;
    public short endTextId;
    /**
     * Counts the entry animations added in onInit, so it equals the slot the final animation lands
     * in.
     */
    public byte endAnimIndex;
    public FrameAnimation[] animations;
    int[] charCodes;
    int charPos;
    /**
     * Stores the animation in the first empty slot and returns that index, or -1 when every slot
     * is filled; callers here ignore the result.
     */
    private int addLine(final short spriteSet, final short frameOffset, final int startX, final int startY, final byte repeatCount) {
        for (int i = 0; i < this.animations.length; ++i) {
            if (this.animations[i] == null) {
                this.animations[i] = new FrameAnimation(spriteSet, frameOffset, startX, startY, repeatCount);
                return i;
            }
        }
        return -1;
    }
    
    @Override
    public final void onStateChanged() {
    }
    
    @Override
    public final byte[][] getFrameMap() {
        return null;
    }
    
    @Override
    public final boolean hasNextFrame() {
        return false;
    }
    
    private void loadText() {
        // Reads the key text of the current entry (second value of its triple) and turns every
        // character into an expected input code.
        final String mfText = Game.texts[this.entries[this.entryIndex * 3 + 1]];
        final int[] charCodes = new int[mfText.length()];
        for (int i = 0; i < charCodes.length; ++i) {
            charCodes[i] = mfText.charAt(i);
            // 'a' and 'b' stand for key codes 6 and 7
            if (charCodes[i] == 97) {
                charCodes[i] = 6;
            }
            if (charCodes[i] == 98) {
                charCodes[i] = 7;
            }
        }
        this.charCodes = charCodes;
    }
    
    /**
     * The cast throws ClassCastException unless the argument is a DialogBox; text is loaded only
     * on the first call since the latest close.
     */
    public final void attachTo(final SpriteActor spriteActor) {
        DialogBox.current = (DialogBox)spriteActor;
        if (!DialogBox.textLoaded) {
            DialogBox.textLoaded = true;
            this.loadText();
        }
    }
    
    @Override
    public final void onInit() {
        this.repeat = (attributes[16] == 1);
        this.typing = (attributes[15] == 1);
        this.entryCount = attributes[17];
        // One slot per entry plus one for the final animation added at the end of this method.
        this.animations = new FrameAnimation[this.entryCount + 1];
        this.endTextId = attributes[18];
        this.entries = new short[this.entryCount * 3];
        for (int i = 0; i < this.entryCount; ++i) {
            this.entries[i * 3 + 0] = attributes[i * 3 + 19];
            this.entries[i * 3 + 1] = attributes[i * 3 + 20];
            this.entries[i * 3 + 2] = attributes[i * 3 + 21];
            if (this.entries[i * 3 + 2] > 0) {
                // Only entries with a positive offset get a looping (-1 repeat) animation, so with
                // offsets {5, 0} only slot 0 is filled, endAnimIndex becomes 1 and the final
                // animation goes to slot 1.
                this.addLine(Game.spriteSet, this.entries[i * 3 + 2], 0, 0, (byte)(-1));
                ++this.endAnimIndex;
            }
        }
        // Final animation, played once at screen centre (200, 120) after all entries are done.
        this.addLine(Game.spriteSet, (short)94, GameConstants.centerX, GameConstants.centerY, (byte)1);
    }
    
    private void close() {
        DialogBox.textLoaded = false;
        super.setFlag(8192);
        super.clearFlag(8);
        // Counts down from length-1 and stops before index 0.
        for (int i = this.animations.length; --i > 0;) {
            if (this.animations[i] != null) {
                this.animations[i] = null;
            }
        }
        this.animations = null;
    }
    
    public final void draw(final Graphics g) {
        if (this.typing) {
            // Panel sits at y 15 when Game.state is 17, otherwise at y 230.
            final int top = (Game.state == 17) ? 15 : 230;
            // Post-increment compares the old value, so blinkState flips once every 7 draws (old
            // values 0 to 6).
            if (DialogBox.blinkTimer++ > 5) {
                DialogBox.blinkTimer = 0;
                DialogBox.blinkState = ((DialogBox.blinkState == 3143407) ? -1 : 3143407);
            }
            EngineUtils.drawPanel(g, 0, top, GameConstants.screenWidth, 22, 172, -16777216);
            final StringBuffer sb = new StringBuffer();
            // With frameCounter starting at 0, the end text is drawn for 10 draws and the 11th
            // draw closes the dialog and draws nothing.
            if (this.finished && ++this.frameCounter > 10) {
                this.close();
                return;
            }
            if (this.finished) {
                TextRenderer.drawText(g, sb.append(Game.texts[this.endTextId]).toString(), GameConstants.centerX, top + 5, 17, DialogBox.blinkState);
            }
            else {
                TextRenderer.drawText(g, sb.append(Game.texts[this.entries[this.entryIndex * 3 + 0]]).toString(), GameConstants.centerX, top + 5, 17, DialogBox.blinkState);
            }
        }
        else if (this.finished) {
            // Plays the end animation until it reports finished; an empty slot closes at once.
            if (this.animations[this.endAnimIndex] != null) {
                this.animations[this.endAnimIndex].drawAndAdvance(g, GameConstants.centerX, GameConstants.centerY);
                if (this.animations[this.endAnimIndex].isFinished()) {
                    this.close();
                }
            }
            else {
                this.close();
            }
        }
        else if (this.animations[this.entryIndex] != null) {
            // Draws the current entry's animation higher up, at y = 120/2 + 10 = 70.
            this.animations[this.entryIndex].drawAndAdvance(g, GameConstants.centerX, (GameConstants.centerY >> 1) + 10);
        }
    }
    
    /**
     * Returns true when the code was accepted or the dialog is already over; needs charCodes
     * filled by loadText through attachTo first.
     */
    final boolean advance(final int code) {
        if (this.finished) {
            return true;
        }
        // Outside typing mode progress is time-boxed: every 6th call resets frameCounter and
        // charPos, so a sequence must be matched before the window restarts.
        if (!this.typing) {
            ++this.frameCounter;
            if (this.frameCounter >= 6) {
                this.frameCounter = 0;
                this.charPos = 0;
            }
        }
        if (code == this.charCodes[this.charPos]) {
            // Completing the last character moves to the next entry; with entryCount 2, finishing
            // entry 1 sets entryIndex to 2 and finished to true instead of loading text.
            if (++this.charPos == this.charCodes.length) {
                this.charPos = 0;
                ++this.entryIndex;
                if (this.entryIndex >= this.entryCount) {
                    this.finished = true;
                }
                else {
                    this.loadText();
                }
            }
            return true;
        }
        // a wrong key is rejected only in repeat mode
        return !this.repeat;
    }
    
    static {
        // Default instance so current is non-null before any attachTo call.
        DialogBox.current = new DialogBox();
        DialogBox.blinkState = 3143407;
        DialogBox.blinkTimer = 0;
        DialogBox.bitMasks = new int[] { 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 65536, 131072 };
    }
    
    /**
     * Index of the entry being entered; draw, loadText and advance all read it.
     */
    int entryIndex;
    /**
     * Serves as the timing window in advance outside typing mode, and as the end-text delay in
     * draw.
     */
    int frameCounter;
}
