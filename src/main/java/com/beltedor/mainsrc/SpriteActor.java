/*
 * Base for every scene actor. Its state sits in the attributes array (0 class id, 2 flag bits, 3
 * current action, 6 and 7 the animation and the action in it, 8 and 9 position, 15 move direction,
 * 16 facing) and in the counters array, and its animation is the shared ResourceTable in
 * Game.animations. setAttributes must come first, since it installs that array, registers the
 * actor with Game and calls onInit. runStateMachine dispatches on attributes[3] to overridable
 * hooks; action 100 is the walk started by setTarget and driven by onWalk through moveBy's tile,
 * conveyor and hit box tests. stepAnimation feeds step event codes to applyCheat, which toggles
 * static flags shared by all actors, and updateKeyframe plays scripted paths from
 * Game.keyframeTracks.
 */
package com.beltedor.mainsrc;

public abstract class SpriteActor {
    public short targetX;
    public short targetY;
    /**
     * Move direction applied when the walk started by setTarget ends.
     */
    public short nextState;
    /**
     * Number of actors whose walk still holds flag 2048: setTarget adds one, and onWalk takes it
     * off when the walk ends.
     */
    public static byte pendingCount;
    /**
     * Blocked moves during the current walk; setTarget resets it and onWalk gives up at 4.
     */
    public int stepCount;
    public byte[][] frameSetsA;
    public byte[][] frameSetsB;
    public static final short[] hitOffsets = new short[]{-10, -10, 4, 4};
    public static final byte[] validFrames = new byte[]{2, 3, 4, 7, 8, 9, 15};
    /**
     * Reused by getBoundsArray on each call.
     */
    public short[] boundsBuffer;
    public short spawnX;
    public short spawnY;
    /**
     * {step, tick} of the current action, advanced by updateAnimation.
     */
    public short[] animState;
    public byte[] flagBytes;
    public static boolean ignoreCollision;
    /**
     * Flags shared by all actors, set or toggled by applyCheat from event codes and cleared by
     * resetFlags, which leaves flag7 as is.
     */
    public static boolean reverseDirection;
    public static boolean flag7;
    public static boolean paused;
    public static boolean slowMotion;
    public static boolean stunned;
    public static boolean invisible;
    public static boolean shielded;
    public static boolean doubleDamage;
    public static boolean rapidFire;
    public static boolean extraLife;
    public boolean isLocked;
    public short aiDirection;
    /**
     * Direction that restoreDirection copies into attributes[15]; updateKeyframe sets it to 0 or
     * 1.
     */
    public short pendingFrame;
    public short savedState;
    /**
     * This actor's keyframe track in the current scene, or -1 once the track has ended.
     */
    int animIndex;
    /**
     * Current record in that track.
     */
    int keyframe;
    public boolean active;
    public int savedAction;
    public int prevState;
    public short[] attributes;
    public short[] counters;
    /**
     * Marker drawn above the actor; -1 for none.
     */
    public int targetId;
    /**
     * Box as {x0, y0, x1, y1}, moved by shiftHitBox and tested for overlap in moveAndCheckOverlap.
     */
    public short[] hitBox;
    public boolean finished;
    protected short lastX;
    protected short lastY;
    /**
     * Position proposed by the latest moveBy, which onWalk compares with the target.
     */
    public short cachedX;
    public short cachedY;
    public short previousAction;
    public abstract void onInit();

    public abstract void onStateChanged();

    public abstract boolean hasNextFrame();

    public boolean canInteract(SpriteActor other, int offset) {
        return true;
    }

    public abstract byte[][] getFrameMap();

    /**
     * attributes is not made here; setAttributes supplies it, and counters must be set before any
     * method that reads it.
     */
    public SpriteActor() {
        this.animState = new short[]{0, 0};
        this.boundsBuffer = new short[4];
        this.targetId = -1;
        this.hitBox = new short[4];
        this.finished = false;
    }

    /**
     * Restores the normal frame delay of 50 only when slow motion was on, then clears the flags;
     * flag7 and ignoreCollision are left as they are.
     */
    public static void resetFlags() {
        paused = false;
        if (slowMotion) {
            Game.frameDelay = 50L;
        }

        slowMotion = false;
        stunned = false;
        invisible = false;
        shielded = false;
        doubleDamage = false;
        rapidFire = false;
        extraLife = false;
        reverseDirection = false;
    }

    public void onStart() {
    }

    public boolean runStateMachine() {
        // Action 0 calls onStart and falls through to the default; unknown actions do nothing.
        // Every path returns false.
        switch(this.attributes[3]) {
            case 0:
                this.onStart();
            default:
                return false;
            case 1:
                this.onIdle();
                break;
            case 2:
                this.onAttack();
                break;
            case 6:
                this.onTimer();
                break;
            case 8:
                this.onHit();
                break;
            case 100:
                this.onWalk();
        }

        return false;
    }

    public void onTimer() {
    }

    public void onHit() {
    }

    public void onIdle() {
    }

    public void onAttack() {
    }

    public void onWalk() {
        // One tick of a walk toward (targetX, targetY): x is closed first, with direction 1 when x
        // is below targetX and 0 when above; only once x matches does y pick 3 (y below targetY)
        // or 2 (y above).
        short direction = 1;
        if (this.attributes[8] >= this.targetX) {
            if (this.attributes[8] > this.targetX) {
                direction = 0;
            } else if (this.attributes[9] < this.targetY) {
                direction = 3;
            } else if (this.attributes[9] > this.targetY) {
                direction = 2;
            }
        }

        // Sets the direction only on change, so onStateChanged does not run every tick.
        if (direction != this.attributes[15]) {
            this.setMoveDirection(direction);
        }

        this.aiDirection = isGroundType(direction);
        this.updateAiDirection();
        // moveBy returns false only when every attempted axis was blocked; such ticks count toward
        // giving up.
        if (!this.moveBy(this.attributes[15], 0, 0)) {
            ++this.stepCount;
        }

        // Snaps to the target when the proposed step would pass it: x = 20, target 18 and speed 4
        // give cachedX 16, which is below 18, so x becomes 18.
        switch(this.attributes[15]) {
            case 0:
                if (this.cachedX < this.targetX) {
                    this.attributes[8] = this.targetX;
                }
                break;
            case 1:
                if (this.cachedX > this.targetX) {
                    this.attributes[8] = this.targetX;
                }
                break;
            case 2:
                if (this.cachedY < this.targetY) {
                    this.attributes[9] = this.targetY;
                }
                break;
            case 3:
                if (this.cachedY > this.targetY) {
                    this.attributes[9] = this.targetY;
                }
        }

        // Ends the walk after 4 blocked ticks or on arrival: action 0, the stored nextState as
        // direction with its facing, and the pending count released once through flag 2048.
        if (this.stepCount >= 4 || this.attributes[8] == this.targetX && this.attributes[9] == this.targetY) {
            this.setAction((short)0);
            this.setMoveDirection(this.nextState);
            this.aiDirection = isGroundType(this.nextState);
            this.updateAiDirection();
            if (this.hasFlag(2048)) {
                this.clearFlag(2048);
                --pendingCount;
            }
        }
    }

    public static final boolean testBits(int value, int mask) {
        return (value & mask) != 0;
    }

    public static short greaterAsShort(int left, int right) {
        return (short)(left > right ? 1 : 0);
    }

    public static short isOne(short value) {
        return (short)(value == 1 ? 1 : 0);
    }

    /**
     * Gives 1 for 1, 5 and 7, the moveBy directions that increase x; onWalk stores the result as
     * the facing.
     */
    public static short isGroundType(short tile) {
        switch(tile) {
            case 1:
            case 5:
            case 7:
                return 1;
            default:
                return 0;
        }
    }

    public final void updateAnimation() {
        // Advances the current action by one tick unless class flag 1 or the hold flag 4096 from
        // initAnimTiming is on; a negative id or an unloaded animation means no advance.
        if (!this.hasClassFlag(1) && !this.hasFlag(4096)) {
            short animID = this.attributes[6];
            short actionID = this.attributes[7];
            if (animID >= 0 && actionID >= 0) {
                ResourceTable animation = Game.animations[animID];
                if (animation != null) {
                    animation.nextFrame(actionID, this.animState);
                }
            }
        }
    }

    public final short[] getHitBoxRotated() {
        // Group B box of the current step in world space. The flip runs unless both x edges are 0;
        // with facing 0 it mirrors {l, t, r, b} to {-r, t, -l, b}, e.g. {2, 0, 10, 6} to {-10, 0,
        // -2, 6}, and the actor's position is then passed to EngineUtils.translate.
        short[] rect = Game.animations[this.attributes[6]].getRect((byte)2, this.attributes[7], this.animState[0]);
        if ((rect[0] != 0 || rect[0] != rect[2]) && this.attributes[16] == 0) {
            short temp = rect[0];
            rect[0] = (short)(-rect[2]);
            rect[2] = (short)(-temp);
        }

        EngineUtils.translate(rect, this.attributes[8], this.attributes[9]);
        return rect;
    }

    public final short[] getHitBoxMirrored() {
        // Same for the group A box; it also mirrors when attributes has no facing slot.
        short[] rect = Game.animations[this.attributes[6]].getRect((byte)1, this.attributes[7], this.animState[0]);
        if (rect[0] != 0 || rect[0] != rect[2]) {
            if (this.attributes.length <= 16 || this.attributes[16] == 0) {
                short temp = rect[0];
                rect[0] = (short)(-rect[2]);
                rect[2] = (short)(-temp);
            }
        }

        EngineUtils.translate(rect, this.attributes[8], this.attributes[9]);
        return rect;
    }

    public final int getAnimDuration() {
        // These getters index Game.animations[attributes[6]] directly, so they need a loaded
        // animation and a non-negative id; getAnimation is the checked lookup.
        return Game.animations[this.attributes[6]].getDuration(this.attributes[7]);
    }

    public final boolean isAnimEnd() {
        // True only on the first tick of the last step.
        boolean ended = Game.animations[this.attributes[6]].isEndFrame(this.attributes[7], this.animState[0]);
        return this.animState[1] == 0 && ended;
    }

    public final int getFrameX() {
        return Game.animations[this.attributes[6]].getOffsetX(this.attributes[7], this.animState[0]);
    }

    public final int getFrameY() {
        return Game.animations[this.attributes[6]].getOffsetY(this.attributes[7], this.animState[0]);
    }

    public final int getFrameIndex() {
        // Total ticks of the whole current action.
        return Game.animations[this.attributes[6]].getIndex(this.attributes[7]);
    }

    public int getDelay() {
        return Game.animations[this.attributes[6]].getDelay(this.attributes[7], this.animState[0]);
    }

    public final int getFrameTiming() {
        return Game.animations[this.attributes[6]].getTiming(this.attributes[7], this.animState);
    }

    public final boolean stepAnimation() {
        // Applies the current step's event code and reports whether a code 1-7 starts on this
        // tick. A Player applies every code, other actors only codes below 10, so codes 10-15 come
        // only from player animations. The code is applied on every call while the step lasts, so
        // toggling codes flip once per tick of the step.
        int code = Game.animations[this.attributes[6]].getEvent(this.attributes[7], this.animState[0]);
        if (this instanceof Player) {
            applyCheat(code);
        } else if (code < 10) {
            applyCheat(code);
        }

        return this.animState[1] == 0 && code > 0 && code < 8;
    }

    public static void applyCheat(int cheat) {
        // Codes 0, 1 and 3-6 do nothing here; code 9 switches the frame delay between 150 and 50
        // along with slowMotion, and code 15 calls resetFlags.
        switch(cheat) {
            case 2:
                reverseDirection = !reverseDirection;
                break;
            case 7:
                flag7 = true;
                break;
            case 8:
                Game.shakeScreen(1, 400);
                break;
            case 9:
                slowMotion = !slowMotion;
                if (slowMotion) {
                    Game.frameDelay = 150L;
                } else {
                    Game.frameDelay = 50L;
                }
                break;
            case 10:
                stunned = !stunned;
                break;
            case 11:
                invisible = !invisible;
                break;
            case 12:
                shielded = !shielded;
                break;
            case 13:
                doubleDamage = !doubleDamage;
                break;
            case 14:
                rapidFire = !rapidFire;
                break;
            case 15:
                resetFlags();
        }

    }

    public final boolean isSolid() {
        return this.hasFlag(256) || this.hasFlag(512);
    }

    public void addHealth(int amount) {
        // counters[2] is then clamped to 0..counters[3]; the sum is narrowed to short first, so
        // 32000 plus 1000 wraps to -32536 and ends as 0.
        this.counters[2] += (short)amount;
        this.clampCounters();
    }

    public final void adjustRage(int amount) {
        // Same for counters[4], clamped to 0..counters[5].
        this.counters[4] += (short)amount;
        this.clampCounters();
    }

    public final void applyScrollOffset() {
        // Moves the actor once along attributes[15] by the step's y offset, negated when
        // reverseDirection is on, by putting it in the speed counters[1] for one moveBy and
        // restoring the speed after. A negative value moves against the direction: direction 1
        // with -3 takes x down by 3.
        short scrollY = (short)this.getFrameY();
        if (scrollY != 0) {
            short savedValue = this.counters[1];
            if (reverseDirection) {
                this.counters[1] = (short)(-scrollY);
            } else {
                this.counters[1] = scrollY;
            }

            this.moveBy(this.attributes[15], 0, 0);
            this.counters[1] = savedValue;
        }

    }

    public final ResourceTable getAnimation() {
        // Checked lookup: null for a negative id, and null plus a printed error with the actor and
        // class ids when the animation was not loaded.
        short animID = this.attributes[6];
        ResourceTable animation = null;
        if (animID >= 0) {
            animation = Game.animations[animID];
            if (animation == null) {
                System.out.println(">>ERROR：动画资源没有载入 =null!! getAnimation(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n\tactorID=" + this.attributes[1] + "\n\tclassID=" + this.attributes[0]);
            }
        }

        return animation;
    }

    public void render(Graphics g, int offsetX, int offsetY) {
        // Class flag 4 draws every part with its own sheet through drawDirect. The mirrored
        // argument is true when attributes has no facing slot or the facing is 0, and flag 8192
        // hides the marker drawn 50 above offsetY.
        ResourceTable animation = this.getAnimation();
        if (animation != null) {
            if (this.hasClassFlag(4)) {
                animation.drawDirect(g, this.attributes[7], this.animState[0], offsetX, offsetY, this.attributes.length <= 16 || this.attributes[16] == 0);
            } else {
                animation.draw(g, this.attributes[7], this.animState[0], offsetX, offsetY, this.attributes.length <= 16 || this.attributes[16] == 0);
            }

            if (!this.hasFlag(8192)) {
                this.paintSelection(g, offsetX, offsetY - 50);
            }
        }

    }

    public final short[] getBoundsArray() {
        // Copies attributes 10-13 into the shared buffer; the next call overwrites it, so callers
        // must copy what they keep.
        this.boundsBuffer[0] = this.attributes[10];
        this.boundsBuffer[1] = this.attributes[11];
        this.boundsBuffer[2] = this.attributes[12];
        this.boundsBuffer[3] = this.attributes[13];
        return this.boundsBuffer;
    }

    public final boolean isNear(SpriteActor other) {
        // Vertical closeness only, within 14: y 20 and 34 are near, 20 and 35 are not. For an
        // Enemy its groundY is used instead of its y.
        if (other instanceof Enemy) {
            return Math.abs(((Enemy)other).groundY - this.attributes[9]) > 14 ? false : true;
        } else {
            return Math.abs(other.attributes[9] - this.attributes[9]) > 14 ? false : true;
        }
    }

    public final boolean checkPickup() {
        // Needs attributes[5] of 0 or more, no lock and no dialog text loaded; true only when
        // Game.handleInteraction left this actor locked.
        if (this.attributes[5] >= 0 && !this.isLocked && !DialogBox.textLoaded) {
            Game.handleInteraction(this);
            if (this.isLocked) {
                return true;
            }
        }

        return false;
    }

    private void shiftHitBox(int offsetX, int offsetY) {
        this.hitBox[0] += offsetX;
        this.hitBox[1] += offsetY;
        this.hitBox[2] += offsetX;
        this.hitBox[3] += offsetY;
    }

    private boolean moveAndCheckOverlap(boolean horizontal, int delta) {
        // Only actors with class flag 2 take part. The hit box is moved along one axis by delta
        // and tested against the player, then the actors, each needing flag 16 and class flag 2;
        // on a hit the move is undone and true returned, otherwise the box keeps the move.
        boolean collided = false;
        if (this.hasClassFlag(2)) {
            this.shiftHitBox(horizontal ? delta : 0, horizontal ? 0 : delta);
            SpriteActor other = Game.player;
            boolean hit;
            if (other != null && other != this && other.hasFlag(16) && other.hasClassFlag(2) && EngineUtils.rectsOverlap(this.hitBox, other.hitBox)) {
                hit = true;
            } else {
                hit = false;
            }

            if (!hit) {
                // Walks from the last slot down to 1, so slot 0 is not tested here; with 5 slots i
                // takes 4, 3, 2, 1.
                for(int i = Game.actors.length; --i > 0; ) {
                    other = Game.actors[i];
                    if (other != null && other != this && other.hasFlag(16) && other.hasClassFlag(2)) {
                        hit = EngineUtils.rectsOverlap(this.hitBox, other.hitBox);
                        if (hit) {
                            break;
                        }
                    }
                }
            }

            if (hit) {
                this.shiftHitBox(horizontal ? -delta : 0, horizontal ? 0 : -delta);
                collided = true;
            }
        }

        return collided;
    }

    public final boolean moveBy(int direction, int offsetX, int offsetY) {
        // Tries one move and commits each free axis. Directions 0-3 step x or y by the speed
        // counters[1] and 4-7 step both, each only when the result stays inside the map edge; -1
        // adds offsetX and offsetY and puts a result at or past an edge 8 inside it. Returns false
        // only when both axes count as blocked, so a one-axis move returns false only for a Player
        // leaving viewRect.
        this.cachedX = this.attributes[8];
        this.cachedY = this.attributes[9];
        short savedX = this.cachedX;
        short savedY = this.cachedY;
        // Clear the actor's own cell while testing; restored before returning.
        int tileValue = Game.map.getCell((byte)1, savedX, savedY);
        Game.map.setCell((byte)1, savedX, savedY, (byte)-1);
        if (direction != -1) {
            short speed = this.counters[1];
            switch(direction) {
                case 0:
                    if (this.cachedX > speed) {
                        this.cachedX = (short)(this.cachedX - speed);
                    }
                    break;
                case 1:
                    if (this.cachedX < Game.map.getWidth() - speed) {
                        this.cachedX = (short)(this.cachedX + speed);
                    }
                    break;
                case 2:
                    if (this.cachedY > speed) {
                        this.cachedY = (short)(this.cachedY - speed);
                    }
                    break;
                case 3:
                    if (this.cachedY < Game.map.getHeight() - speed) {
                        this.cachedY = (short)(this.cachedY + speed);
                    }
                    break;
                case 4:
                    if (this.cachedY > speed) {
                        this.cachedY = (short)(this.cachedY - speed);
                    }

                    if (this.cachedX > speed) {
                        this.cachedX = (short)(this.cachedX - speed);
                    }
                    break;
                case 5:
                    if (this.cachedY > speed) {
                        this.cachedY = (short)(this.cachedY - speed);
                    }

                    if (this.cachedX < Game.map.getWidth() - speed) {
                        this.cachedX = (short)(this.cachedX + speed);
                    }
                    break;
                case 6:
                    if (this.cachedY < Game.map.getHeight() - speed) {
                        this.cachedY = (short)(this.cachedY + speed);
                    }

                    if (this.cachedX > speed) {
                        this.cachedX = (short)(this.cachedX - speed);
                    }
                    break;
                case 7:
                    if (this.cachedY < Game.map.getHeight() - speed) {
                        this.cachedY = (short)(this.cachedY + speed);
                    }

                    if (this.cachedX < Game.map.getWidth() - speed) {
                        this.cachedX = (short)(this.cachedX + speed);
                    }
            }
        } else {
            this.cachedX += (short)offsetX;
            this.cachedY += (short)offsetY;
            if (this.cachedX <= 0) {
                this.cachedX = 8;
            } else if (this.cachedX >= Game.map.getWidth()) {
                this.cachedX = (short)(Game.map.getWidth() - 8);
            }

            if (this.cachedY <= 0) {
                this.cachedY = 8;
            } else if (this.cachedY >= Game.map.getHeight()) {
                this.cachedY = (short)(Game.map.getHeight() - 8);
            }
        }

        boolean cellBlocked = false;
        boolean collided = false;
        // Tile and overlap tests are skipped when attributes[4] is 100 and for Brawler actors. The
        // cell comes from the old position: with 16 by 16 tiles and 20 columns, (40, 35) is cell 2
        // * 20 + 2 = 42.
        if (this.attributes[4] != 100 && !(this instanceof Brawler)) {
            int cellIdx = savedY / Game.map.tileHeight * Game.map.columns + savedX / Game.map.tileWidth;
            if (cellIdx < 0 || cellIdx >= Game.map.tiles.length) {
                // An old position outside the tile grid returns true without moving.
                return true;
            }

            byte cellType = Game.map.tileTypes[cellIdx];
            // Cell types 2 and 3 push x by +3 and -3 on top of the move.
            if (cellType == 2) {
                this.cachedX += 3;
            } else if (cellType == 3) {
                this.cachedX -= 3;
            }

            // Each axis is tested on its own, x at the old y and y at the old x, first against the
            // map and then against hit boxes.
            if (savedX != this.cachedX) {
                cellBlocked = Game.map.isBlocked(this.cachedX, savedY);
                if (!cellBlocked) {
                    cellBlocked = this.moveAndCheckOverlap(true, this.cachedX - savedX);
                }
            }

            if (savedY != this.cachedY) {
                collided = Game.map.isBlocked(savedX, this.cachedY);
                if (!collided) {
                    collided = this.moveAndCheckOverlap(false, this.cachedY - savedY);
                }
            }
        }

        // A Player may not leave viewRect: both axes count as blocked.
        if (this instanceof Player && !EngineUtils.inRect(this.cachedX, this.cachedY, Game.viewRect)) {
            cellBlocked = true;
            collided = true;
        }

        boolean canMoveVertically = true;
        // An Enemy whose y differs from its groundY is moved on neither axis.
        if (this instanceof Enemy) {
            Enemy enemy = (Enemy)this;
            if (enemy.attributes[9] != enemy.groundY) {
                canMoveVertically = false;
            }
        }

        // x is committed before y, each through setPosition, so overriding classes see both steps.
        if (!cellBlocked && canMoveVertically) {
            this.setPosition(this.cachedX, this.attributes[9]);
        }

        if (!collided && canMoveVertically) {
            this.setPosition(this.attributes[8], this.cachedY);
        }

        Game.map.setCell((byte)1, savedX, savedY, (byte)tileValue);
        return !cellBlocked || !collided;
    }

    public final void setTarget(int x, int y, int nextState) {
        // Starts a walk: action 100 makes runStateMachine call onWalk, flag 2048 marks the walk as
        // counted in pendingCount, and stepCount starts again from 0.
        this.targetX = (short)x;
        this.targetY = (short)y;
        this.nextState = (short)nextState;
        this.stepCount = 0;
        this.setAction((short)100);
        this.setFlag(2048);
        ++pendingCount;
    }

    public final void clearVisibleFlags() {
        // Flag 16 also makes the actor count in other actors' overlap tests.
        this.clearFlag(16);
        this.clearFlag(8);
    }

    public final void setVisibleFlags() {
        this.setFlag(16);
        this.setFlag(8);
    }

    public void setAction(short action) {
        // Records the old action in prevState and previousAction before switching, resets
        // savedState except for SpawnerUnit actors, then calls onStateChanged so the hook sees the
        // new action.
        this.savedAction = action;
        this.prevState = this.attributes[3];
        this.previousAction = this.attributes[3];
        this.attributes[3] = action;
        if (!(this instanceof SpawnerUnit)) {
            this.savedState = 0;
        }

        this.onStateChanged();
    }

    public final void setAnimFrame(short frameIndex) {
        // Selects an action in the animation and restarts it at {0, 0}; clearing the hold flag
        // 4096 lets updateAnimation advance it again.
        if (this.hasFlag(4096)) {
            this.clearFlag(4096);
        }

        this.attributes[7] = frameIndex;
        this.animState[1] = 0;
        this.animState[0] = 0;
    }

    // Each keyframe record is 9 bytes: time (2), frame, parameter, x (2), y (2), flags.
    final void updateKeyframe() {
        // Follows this actor's track on the script clock, where Game.scriptFrame counts frames and
        // Game.scriptTick counts three ticks per frame. The loop moves keyframe until its time
        // matches scriptFrame or lies just before it, applies a matching record when scriptTick is
        // a multiple of 3, and then interpolates toward the next record.
        byte[] keyframes = Game.keyframeTracks[Game.sceneIndex][this.animIndex];
        int numKeyframes = keyframes.length / 9;

        int keyOffset;
        byte flags;
        while(true) {
            boolean flag = false;
            keyOffset = this.keyframe * 9;
            flags = keyframes[keyOffset + 8];
            if (Game.scriptFrame == Game.toShort(keyframes[keyOffset + 0], keyframes[keyOffset + 0 + 1])) {
                if (Game.scriptTick % 3 == 0) {
                    if (!(this instanceof TriggerUnit)) {
                        // Bit 2 or 4 hides the actor by clearing flag 16, and bit 4 also clears
                        // flag 8; otherwise flag 16 is set. Bit 1 clear sets direction and facing
                        // to 1, bit 1 set sets both to 0; TriggerUnit actors skip this.
                        flag = (flags & 2) == 2 || (flags & 4) == 4;
                        if (flag) {
                            this.clearFlag(16);
                            if ((flags & 4) == 4) {
                                this.clearFlag(8);
                            }
                        } else {
                            this.setFlag(16);
                        }

                        flag = (flags & 1) != 1;
                        if (flag) {
                            this.pendingFrame = 1;
                            this.restoreDirection();
                            this.aiDirection = 1;
                            this.updateAiDirection();
                            this.onStateChanged();
                        } else {
                            this.pendingFrame = 0;
                            this.restoreDirection();
                            this.aiDirection = 0;
                            this.updateAiDirection();
                            this.onStateChanged();
                        }
                    }

                    // Bit 8 ends the track, marked by animIndex -1.
                    if ((flags & 8) == 8) {
                        this.animIndex = -1;
                        return;
                    }

                    int frameIndex = keyframes[keyOffset + 2] & 255;
                    this.attributes[8] = Game.toShort(keyframes[keyOffset + 4], keyframes[keyOffset + 4 + 1]);
                    this.attributes[9] = Game.toShort(keyframes[keyOffset + 6], keyframes[keyOffset + 6 + 1]);
                    byte secY = keyframes[keyOffset + 3];
                    // For class kind 1 a non-negative parameter byte is passed on in
                    // Game.keyframeParam, and a negative one becomes -1.
                    boolean eraseRect = secY >= 0;
                    if (Game.classKinds[this.attributes[0]] == 1) {
                        if (eraseRect) {
                            Game.keyframeParam = secY;
                        } else {
                            Game.keyframeParam = -1;
                        }
                    }

                    this.setAnimFrame((short)frameIndex);
                }
                break;
            }
            // Without an exact match, while scriptFrame is within the last record's time and
            // outside [current, next), keyframe steps forward when scriptFrame is past the current
            // time and back when before it; backing past record 0 hides the actor and stops.
            if (Game.scriptFrame <= Game.toShort(keyframes[keyframes.length - 9 + 0], keyframes[keyframes.length - 9 + 0 + 1]) && (Game.scriptFrame <= Game.toShort(keyframes[keyOffset + 0], keyframes[keyOffset + 0 + 1]) || Game.scriptFrame >= Game.toShort(keyframes[keyOffset + 9 + 0], keyframes[keyOffset + 9 + 0 + 1]))) {
                if (Game.scriptFrame >= Game.toShort(keyframes[keyOffset + 0], keyframes[keyOffset + 0 + 1])) {
                    keyframe++;
                } else {
                    --keyframe;
                    if (keyframe < 0) {
                        this.clearFlag(16);
                        keyframe = 0;
                        return;
                    }
                }
            } else {
                break;
            }
        }
        // Interpolate the position between this keyframe and the next one.
        if (this.keyframe < numKeyframes - 1) {
            int startX = Game.toShort(keyframes[keyOffset + 4], keyframes[keyOffset + 4 + 1]);
            int startY = Game.toShort(keyframes[keyOffset + 6], keyframes[keyOffset + 6 + 1]);
            int endX = Game.toShort(keyframes[keyOffset + 4 + 9], keyframes[keyOffset + 4 + 9 + 1]);
            int endY = Game.toShort(keyframes[keyOffset + 6 + 9], keyframes[keyOffset + 6 + 9 + 1]);
            // Times are in frames and scriptTick in thirds of one: x 100 at frame 10 and x 130 at
            // frame 20 give duration 30; scriptTick 45 gives progress 15 and x = 100 + 30 * 15 /
            // 30 = 115.
            int duration = (Game.toShort(keyframes[keyOffset + 9 + 0], keyframes[keyOffset + 9 + 0 + 1]) - Game.toShort(keyframes[keyOffset + 0], keyframes[keyOffset + 0 + 1])) * 3;
            int progress = Game.scriptTick - Game.toShort(keyframes[keyOffset + 0], keyframes[keyOffset + 0 + 1]) * 3;
            this.attributes[8] = (short)(startX + (endX - startX) * progress / duration);
            this.attributes[9] = (short)(startY + progress * (endY - startY) / duration);
        }
    }

    public final void paintSelection(Graphics g, int x, int y) {
        // Draws the target marker; when Game.drawMarker returns true the marker is cleared.
        if (this.targetId != -1 && Game.drawMarker(g, (byte)0, this.targetId, x, y, false)) {
            this.setTargetId(-1);
        }

    }

    public void setPosition(short worldX, short worldY) {
        this.attributes[8] = worldX;
        this.attributes[9] = worldY;
    }

    public final void clampCounters() {
        // Keeps counters[2] in 0..counters[3] and counters[4] in 0..counters[5].
        if (this.counters[2] < 0) {
            this.counters[2] = 0;
        } else if (this.counters[2] > this.counters[3]) {
            this.counters[2] = this.counters[3];
        }

        if (this.counters[4] < 0) {
            this.counters[4] = 0;
        } else if (this.counters[4] > this.counters[5]) {
            this.counters[4] = this.counters[5];
        }

    }

    public final void setFlag(int mask) {
        this.attributes[2] = (short)(this.attributes[2] | mask);
    }

    public void restoreDirection() {
        // Copies pendingFrame into the move direction without calling onStateChanged.
        this.attributes[15] = this.pendingFrame;
    }

    public void updateAiDirection() {
        // A 15-entry attributes array has no facing slot, so the write is skipped.
        if (this.attributes.length != 15) {
            this.attributes[16] = this.aiDirection;
        }

    }

    public void setMoveDirection(short direction) {
        // Also skipped for 15 entries; otherwise onStateChanged follows each write.
        if (this.attributes.length != 15) {
            this.attributes[15] = direction;
            this.onStateChanged();
        }

    }

    public final void clearFlag(int mask) {
        this.attributes[2] = (short)(this.attributes[2] & ~mask);
    }

    public final boolean hasFlag(int mask) {
        return (this.attributes[2] & mask) != 0;
    }

    public final boolean hasClassFlag(int mask) {
        // Flags shared by all actors of class attributes[0].
        return testBits(Game.classFlags[this.attributes[0]], mask);
    }

    public void addGold(int amount) {
    }

    public final boolean isAnimIdle() {
        // Same test as ResourceTable.isFinished on animState.
        return this.animState[0] == 0 && this.animState[1] == 0;
    }

    public final void setTargetId(int id) {
        if (this.targetId != id) {
            this.targetId = id;
        }

    }

    public final void initAnimTiming() {
        // Parks the animation on the last tick of its last step and sets hold flag 4096 so
        // updateAnimation leaves it there: 4 steps with a 3-tick last step give {3, 2}.
        // setAnimFrame releases the hold; a loaded animation is required.
        ResourceTable animation = this.getAnimation();
        int frameCount = animation.getFrameCount(this.attributes[7]);
        short endDelay = (short)(animation.getFrameTime(this.attributes[7], frameCount - 1) - 1);
        this.animState[0] = (short)(frameCount - 1);
        this.animState[1] = endDelay;
        this.setFlag(4096);
    }

    public void setAttributes(short[] attrs) {
        // The array is stored, not copied, so the caller shares it; it must be in place before
        // Game.registerActor and onInit run, and lastX and lastY keep the starting position.
        this.attributes = attrs;
        Game.registerActor(this);
        this.lastX = this.attributes[8];
        this.lastY = this.attributes[9];
        this.onInit();
    }
}
