/*
 * An enemy fighter driven by the state number in attributes[3]. setAction is the one path for
 * changing state: it refreshes facing and animation and reloads the speed in counters[1].
 * runStateMachine then runs the current state each tick. Idle (2) drifts and randomly attacks (3),
 * and an attack may grab the player. Hits arrive through canInteract, which picks a flinch (1, 4,
 * 5), a counterattack (8) or death (6, then 7, walking off screen), while state 100 walks toward
 * targetX/targetY.
 */
package com.beltedor.mainsrc;

public final class Brawler extends SpriteActor {

    // attributes[3]  = state
    // attributes[16] = facing, copied from aiDirection
    //   counters[1] = movement speed (animation duration)
    //   counters[2] = health (-1 = cannot be hit)
    //   counters[6] = attack power
    //   counters[13] = odds of counterattacking (state 8) when hit
    // savedState  = ticks spent in the current state

    public static final short[][] frameTable = {
        new short[1], {1}, {2}, {3}, {4}, {5}, {1}, {6}, {7}
    };

    @Override
    public void onStateChanged() {
        // State 100 lies outside frameTable and borrows frame 2; every other state must be 0 to 8.
        if (attributes[3] == 100) super.setAnimFrame((short) 2);
        else super.setAnimFrame(frameTable[attributes[3]][0]);
    }

    @Override
    public void onInit() {
        counters = new short[15];
        pendingFrame = attributes[15];
        aiDirection = attributes[16];
        counters[6] = attributes[22];
        counters[2] = attributes[21];
        counters[3] = counters[2];
        counters[13] = attributes[23];
        counters[14] = attributes[24];

        // counters[14] of 0 starts the brawler idle; otherwise it starts in 0, where its first hit
        // sends it through 1 into 2.
        if (counters[14] == 0) {
            setAction((short) 2);
        } else {
            setAction((short) 0);
        }
    }

    @Override
    public boolean canInteract(SpriteActor other, int extra) {
        if (hasFlag(8192)) return false;
        // A negative health skips the damage, but true is still returned. Example: health 10,
        // attacker power 4, extra 2 leaves 4 and picks a reaction, while power 12 leaves -2 and
        // starts state 6.
        if (counters[2] >= 0) {
            counters[2] -= other.counters[6] + extra;
            if (counters[2] <= 0) {
                setAction((short) 6);
            } else if (attributes[3] == 0) {
                setAction((short) 1);
            } else {
                // Turn toward the attacker, then roll counters[13] percent for a counterattack, or
                // else choose a flinch by the attacker's delay.
                pendingFrame = greaterAsShort(attributes[8], other.attributes[8]);
                restoreDirection();
                if (EngineUtils.rollPercent(counters[13])) {
                    setAction((short) 8);
                } else {
                    if (other.getDelay() < 2) setAction((short) 4);
                    else setAction((short) 5);
                }
            }
        }
        return true;
    }

    @Override
    public void setAction(short action) {
        previousAction = attributes[3];
        attributes[3] = action;
        savedState = 0;
        updateAiDirection();
        restoreDirection();
        // onStateChanged runs first so that counters[1] is read from the frame just chosen for the
        // new state.
        onStateChanged();
        counters[1] = (short) getAnimDuration();
    }

    @Override
    public byte[][] getFrameMap() {
        return null;
    }

    @Override
    public boolean hasNextFrame() {
        // Tells attackers whether a hit can land. It fails for -1 health, for a missing flag 16 or
        // 8, for flag 8192, and in states 1, 6 and 7. In states 4 and 5 a hit lands only within
        // three frames of the frame timing.
        return (counters == null || counters[2] != -1)
                && hasFlag(16) && hasFlag(8)
                && !hasFlag(8192)
                && attributes[3] != 1
                && attributes[3] != 6
                && attributes[3] != 7
                && (attributes[3] != 4 || getFrameIndex() - getFrameTiming() < 3)
                && (attributes[3] != 5 || getFrameIndex() - getFrameTiming() < 3);
    }

    @Override
    public boolean runStateMachine() {
        if (checkPickup()) return false;
        savedState++;
        if (isAnimEnd()) applyScrollOffset();

        switch (attributes[3]) {
            case 1:
                if (isAnimIdle()) setAction((short) 2);
                break;
            case 6:
                if (isAnimIdle()) setAction((short) 7);
                break;
            // The defeated brawler walks in direction 0 at its speed, and once it is more than 40
            // pixels past either view edge it is retired with flag 8192.
            case 7:
                aiDirection = 0;
                pendingFrame = 0;
                updateAiDirection();
                restoreDirection();
                moveBy(attributes[15], counters[1], counters[1]);
                if (attributes[8] < Game.viewRect[0] - 40
                        || attributes[8] > Game.viewRect[2] + 40) {
                    setFlag(8192);
                    clearFlag(16);
                    clearFlag(8);
                }
                break;
            case 4:
                stepMovement();
                break;
            case 5:
                stepMovement();
                break;
            case 100:
                onWalk();
                break;
            case 8:
                if (isAnimIdle()) setAction((short) 2);
                break;
            case 3:
                // On an animation event the strike shakes the screen when the frame's delay
                // exceeds 1, then tests for a grab.
                if (isAnimEnd() && stepAnimation()) {
                    if (Game.animations[attributes[6]].getDelay(attributes[7], animState[0]) > 1) {
                        Game.shakeScreen(2, 1200);
                    }
                    tryGrabTarget();
                }
                if (isAnimIdle()) setAction((short) 2);
                moveBy(attributes[15], counters[1], counters[1]);
                break;
            case 2:
                onIdle();
                break;
        }

        if (isAnimEnd() && !targetLocked) {
            animState[1] += getFrameX();
        }
        return false;
    }

    @Override
    public void onWalk() {
        // x is closed first, so 1 raises x, 0 lowers it, 3 raises y and 2 lowers it; a brawler
        // already at the target keeps 1.
        int needed = 1;
        if (attributes[8] < targetX) needed = 1;
        else if (attributes[8] > targetX) needed = 0;
        else if (attributes[9] < targetY) needed = 3;
        else if (attributes[9] > targetY) needed = 2;

        // Face the new move direction
        if (needed != attributes[15]) {
            setMoveDirection((short) needed);
            aiDirection = isGroundType((short) needed);
            updateAiDirection();
        }

        // Each move refused by moveBy counts as blocked, and four blocked moves end the walk
        // early.
        if (!moveBy(attributes[15], 0, 0)) stepCount++;

        switch (attributes[15]) {
            case 0:
                // Once cachedX is past targetX in the direction of travel, x snaps to the target
                // so it cannot overshoot.
                if (cachedX < targetX) attributes[8] = targetX;
                break;
            case 1:
                if (cachedX > targetX) attributes[8] = targetX;
                break;
            case 2:
                if (cachedY < targetY) attributes[9] = targetY;
                break;
            case 3:
                if (cachedY > targetY) attributes[9] = targetY;
                break;
        }

        if (stepCount >= 4 || (attributes[8] == targetX && attributes[9] == targetY)) {
            setAction((short) 0);
            setMoveDirection(nextState);
            aiDirection = isGroundType(nextState);
            updateAiDirection();
            // Flag 2048 is cleared here, so pendingCount drops only once per flagged walk.
            if (hasFlag(2048)) {
                clearFlag(2048);
                pendingCount--;
            }
        }
    }

    private void stepMovement() {
        if (isAnimIdle()) setAction((short) 2);
        moveBy(attributes[15], counters[1], counters[1]);
    }

    @Override
    public void onIdle() {
        if (isAnimEnd() && stepAnimation()) {
            tryGrabTarget();
        }

        if (savedState > 3) moveBy(attributes[15], counters[1], counters[1]);

        // The player box runs 5 pixels either side of the player's x and 20 pixels up from its y,
        // and this box spans 30 by 20 centred on the brawler. An overlap gives a 10 percent chance
        // to attack, and any tick adds a 1 percent chance.
        short[] heroBox = {
            (short) (Game.player.attributes[8] - 5), (short) (Game.player.attributes[9] - 20),
            (short) (Game.player.attributes[8] + 5), Game.player.attributes[9]
        };
        short[] selfBox = {
            (short) (attributes[8] - 15), (short) (attributes[9] - 10),
            (short) (attributes[8] + 15), (short) (attributes[9] + 10)
        };

        if ((EngineUtils.rectsOverlap(heroBox, selfBox) && EngineUtils.rollPercent(10))
                || EngineUtils.rollPercent(1)) {
            setAction((short) 3);
        }

        // Past 20 pixels beyond a view edge, the brawler turns back inward and takes the player's
        // y.
        if (counters[1] > 0) {
            if (attributes[8] < Game.viewRect[0] - 20) {
                aiDirection = 1;
                pendingFrame = 1;
                updateAiDirection();
                restoreDirection();
                attributes[9] = Game.player.attributes[9];
            } else if (attributes[8] > Game.viewRect[2] + 20) {
                aiDirection = 0;
                pendingFrame = 0;
                updateAiDirection();
                restoreDirection();
                attributes[9] = Game.player.attributes[9];
            }
        }
    }

    private boolean tryGrabTarget() {
        targetLocked = false;
        short[] hb = getHitBoxRotated();
        if (Game.player != null
                && !Game.player.hasFlag(8192)
                && Game.player.hasNextFrame()
                && EngineUtils.rectsOverlap(hb, Game.player.getHitBoxMirrored())) {
            // A landed grab turns the player by x comparison and sets its action 25, then passes
            // this brawler as the attacker; targetLocked stops the animState[1] advance in
            // runStateMachine.
            Game.player.aiDirection = greaterAsShort(Game.player.attributes[8], attributes[8]);
            Game.player.setAction((short) 25);
            Game.player.canInteract(this, 0);
            targetLocked = true;
        }
        return targetLocked;
    }

    boolean targetLocked = false;

    @Override
    public void render(Graphics g, int cx, int cy) {
        boolean mirror = false;
        ResourceTable anim = getAnimation();
        if (anim != null) {
            anim.draw(g, attributes[7], animState[0],
                    cx, cy, attributes[16] == 0 ? true : mirror);
            if (!hasFlag(8192)) {
                paintSelection(g, cx, cy - 50);
            }
        }
    }

    @Override
    public void setAttributes(short[] values) {
        super.setAttributes(values);
    }
}
