/*
 * A walking actor that never accepts or reports hits. runStateMachine acts only in state 100,
 * where onWalk steps it toward targetX/targetY. The walk ends in state 0 at the target or after
 * four blocked moves, and pendingCount drops if flag 2048 was set. render takes facing from
 * attributes[16] when the array has it, otherwise from flag 1.
 */
package com.beltedor.mainsrc;

public final class Wanderer extends SpriteActor {

    public static final short[][] frameTable = {
        new short[1], {1}, new short[1], {3}, {4}, {5}, {6}, {7}, {8},
        {10}, {11}, {12}, {13}, {14}, {15}
    };

    byte facing = 0;

    @Override
    public void onStateChanged() {
        // Walking (100) reuses frameTable[1]; every other state must be below 15.
        if (attributes[3] == 100) super.setAnimFrame(frameTable[1][0]);
        else super.setAnimFrame(frameTable[attributes[3]][0]);
    }

    @Override
    public void onInit() {
        counters = new short[14];
        counters[1] = (short) getAnimDuration();
        // Flag 1 maps to facing 0, which render draws mirrored; shorter attribute arrays read flag
        // 1 directly in render.
        if (attributes.length > 16) {
            if (hasFlag(1)) attributes[16] = 0;
            else attributes[16] = 1;
        }
    }

    @Override
    public boolean canInteract(SpriteActor other, int extra) {
        return false;
    }

    @Override
    public void onStart() {
    }

    @Override
    public byte[][] getFrameMap() {
        return null;
    }

    @Override
    public boolean hasNextFrame() {
        return false;
    }

    @Override
    public void render(Graphics g, int cx, int cy) {
        boolean mirror = true;
        ResourceTable anim = getAnimation();
        if (anim != null) {
            if (attributes.length > 16) {
                mirror = attributes[16] == 0;
            } else {
                mirror = hasFlag(1);
            }
            anim.draw(g, attributes[7], animState[0], cx, cy, mirror);
            if (!hasFlag(8192)) {
                paintSelection(g, cx, cy - 50);
            }
        }
    }

    @Override
    public boolean runStateMachine() {
        // An animation end with a nonzero frame y sets the speed counters[1], and this happens
        // before checkPickup can skip the tick.
        if (isAnimEnd() && getFrameY() != 0) {
            counters[1] = (short) getFrameY();
        }
        if (checkPickup()) return false;
        switch (attributes[3]) {
            case 100:
                onWalk();
                break;
        }
        return false;
    }

    @Override
    public void onWalk() {
        facing = 1;
        if (attributes[8] < targetX) facing = 1;
        else if (attributes[8] > targetX) facing = 0;
        else if (attributes[9] < targetY) facing = 3;
        else if (attributes[9] > targetY) facing = 2;

        if (facing != attributes[15]) setMoveDirection(facing);
        aiDirection = isGroundType(facing);
        updateAiDirection();
        // Walking always uses speed 8, replacing any value taken from the animation.
        counters[1] = 8;

        // The walk uses the same x-before-y choice, blocked-move count and snap to target as the
        // brawler's walk.
        if (!moveBy(attributes[15], 0, 0)) stepCount++;
        switch (attributes[15]) {
            case 0:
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
            if (hasFlag(2048)) {
                clearFlag(2048);
                pendingCount--;
            }
        }
    }
}
