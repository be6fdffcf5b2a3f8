/*
 * Runs an enemy-style unit through a state machine. runStateMachine dispatches on attributes[3].
 * chooseAction tests the player's hit box against a near area and a far area centered on the unit,
 * choosing a near lunge, a far chase or leap, or state 0. render draws separate animations for
 * those attacks (actions 5, 6 and 7) at their own positions and checks each one for a hit on the
 * player through attemptStrike. Every state change goes through setActionState. onInit derives
 * stats from level growth tables, and canInteract applies damage, shows the damage digits and
 * enters state 8 when health is gone.
 */
package com.beltedor.mainsrc;

public final class PlayerUnit extends SpriteActor {
    /**
     * True while the action-6 animation plays at leapX/leapY; it is cleared once leapCoords is
     * back at 0,0.
     */
    private boolean leaping;
    /**
     * Set by attemptStrike when its latest strike overlapped the player.
     */
    private boolean hit = false;
    /**
     * Player position captured when a chase starts; the chase path runs toward it.
     */
    private short targetX2 = 0;
    private short targetY2 = 0;
    private short leapX = 0;
    private short leapY = 0;
    private short lungeX = 0;
    private short lungeY = 0;
    /**
     * Distance to the chase target, used as the divisor for the chase path steps.
     */
    private int travelFrames = 0;
    /**
     * Frame index and sub-step of the action-6 animation, advanced by nextFrame; isAtOrigin treats
     * 0,0 as finished.
     */
    private short[] leapCoords = new short[2];
    private short[] lungeCoords = new short[2];
    /**
     * Twelve per-level stats computed in onInit; rows 1 and 3 to 7 seed the counters.
     */
    public final short[] stats = new short[12];

    /**
     * Maps each action state n from 0 to 8 to animation frame n; onStateChanged overrides states 5
     * to 7 with frame 1.
     */
    public static final short[][] STATE_FRAMES = {
        new short[1],
        {1},
        {2},
        {3},
        {4},
        {5},
        {6},
        {7},
        {8}
    };
    /**
     * Result of chooseAction: 2 or 3 for far range, 4 for near range, 0 otherwise.
     */
    private int actionState;

    /**
     * Like leaping, these two flags belong to each unit. A unit's own chase blocks its far-range
     * choice until the chase ends.
     */
    private boolean chasing = false;
    private boolean attacking = false;
    /**
     * Twelve animation cursors, one per chase step, each a frame index and sub-step pair.
     */
    private short[][] pathCoords = new short[12][2];
    /**
     * First chase step still playing; the chase ends when it reaches 12.
     */
    int pathIndex = 0;
    /**
     * Grows by one per render up to 48. pathLength / 4 is the number of chase steps shown, so a
     * new step appears every fourth frame, up to 12.
     */
    int pathLength = 1;


    /**
     * Order matters: the previous action must be saved before attributes[3] changes, and
     * onStateChanged runs last so the animation frame matches the new state.
     */
    private void setActionState(byte action) {
        previousAction = attributes[3];
        attributes[3] = action;
        updateAiDirection();
        restoreDirection();
        onStateChanged();
    }

    /**
     * Strikes only on a frame where isEndFrame holds, the sub-step is 0 and the frame event is
     * between 1 and 7; the event is passed to applyCheat first. The player must still be animating
     * and within 14 pixels vertically. The action's type-2 rect is mirrored when attributes[16] is
     * 0 and moved to x,y. On overlap with the player's hit box, the player is turned, set to
     * action frame-delay + 23, and damaged by counters[6].
     */
    private void attemptStrike(short action, short[] coords, short x, short y) {
        boolean frameActive = Game.animations[attributes[6]].isEndFrame(action, coords[0]);
        if(coords[1] == 0 && frameActive) {
            int frameEvent = Game.animations[attributes[6]].getEvent(action, coords[0]);
            applyCheat(frameEvent);
            if(coords[1] == 0 && frameEvent > 0 && frameEvent < 8) {
                hit = false;
                if(Game.player != null) {
                    if(Game.player.hasNextFrame()) {
                        if (Math.abs(Game.player.attributes[9] - y) <= 14) {
                            short[] box = Game.animations[(attributes[6])].getRect((byte) 2, action, coords[0]);
                            // mirror the box horizontally when facing the other way
                            if ((box[0] != 0 || box[0] != box[2]) && attributes[16] == 0) {
                                short left = box[0];
                                // Mirroring swaps and negates the edges: left -10 and right 30
                                // become left -30 and right 10.
                                box[0] = (short) (-box[2]);
                                box[2] = (short) (-left);
                            }

                            EngineUtils.translate(box, x, y);
                            boolean overlaps = EngineUtils.rectsOverlap(box, Game.player.getHitBoxMirrored());
                            if (overlaps) {
                                Game.player.aiDirection = greaterAsShort(Game.player.attributes[8], attributes[8]);
                                Game.player.pendingFrame = (short) (attributes[16] == 0 ? 1 : 0);
                                Game.player.setAction((short) (Game.animations[(attributes[6])].getDelay(action, coords[0]) + 23));
                                Game.player.canInteract(this, counters[6]);
                                hit = true;
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Used as the finished test for every attack animation and for animState.
     */
    private static boolean isAtOrigin(short[] coords) {
        return coords[0] == 0 && coords[1] == 0;
    }

    /**
     * Far area is counters[16]×counters[17] and near area is counters[18]×counters[19], both
     * centered on the unit: at x 100 with a far width of 80, the far area spans 60 to 140. Near
     * overlap wins with 4. Otherwise far overlap, when no chase is running, gives 2 if
     * EngineUtils.chance(counters[20]) holds and 3 if not. No overlap gives 0.
     */
    private void chooseAction() {
        actionState = 0;
        short farLeft = (short)(attributes[8] - counters[16] / 2);
        short farTop = (short)(attributes[9] - counters[17] / 2);
        short farRight = (short)(attributes[8] + counters[16] / 2);
        short farBottom = (short)(attributes[9] + counters[17] / 2);
        short nearLeft = (short)(attributes[8] - counters[18] / 2);
        short nearTop = (short)(attributes[9] - counters[19] / 2);
        short nearRight = (short)(attributes[8] + counters[18] / 2);
        short nearBottom = (short)(attributes[9] + counters[19] / 2);
        short[] farArea = new short[]{farLeft, farTop, farRight, farBottom};
        short[] nearArea = new short[]{nearLeft, nearTop, nearRight, nearBottom};
        if(EngineUtils.rectsOverlap(Game.player.getHitBoxMirrored(), nearArea)) {
            actionState = 4;
        } else if(EngineUtils.rectsOverlap(Game.player.getHitBoxMirrored(), farArea) && !chasing) {
            if(EngineUtils.chance(counters[20])) {
                actionState = 2;
            } else {
                actionState = 3;
            }
        }

        switch(actionState) {
            case 2:
                setActionState((byte)2);
                break;
            case 3:
                setActionState((byte)3);
                break;
            case 4:
                setActionState((byte)4);
                break;
            default:
                setActionState((byte)0);
        }

    }

    /**
     * States 5, 6 and 7 all show frame 1. Other states below 9 show their STATE_FRAMES entry, and
     * larger values leave the frame unchanged.
     */
    @Override
    public final void onStateChanged() {
        if(attributes[3] != 5 && attributes[3] != 6 && attributes[3] != 7) {
            if(attributes[3] < STATE_FRAMES.length) {
                super.setAnimFrame(STATE_FRAMES[attributes[3]][0]);
            }
        } else {
            super.setAnimFrame((short)1);
        }

    }

    /**
     * Draws the unit, then each active attack animation. Each attack is advanced and tested for a
     * hit once per render, so attack timing follows the render rate.
     */
    @Override
    public final void render(Graphics g, int x, int y) {
        getAnimation().draw(g, attributes[7], animState[0], x, y, attributes[16] == 0);
        if(chasing) {
            ResourceTable animation = getAnimation();
            if(pathLength < 48) {
                ++pathLength;
            }

            // With all 12 steps finished the chase ends, and the loop below draws no more steps.
            if(pathIndex == 12) {
                chasing = false;
            }

            for(int step = pathIndex; step < pathLength / 4; ++step) {
                // Step s sits 20·s/travelFrames of the way to the target, offset by -60 in x and
                // +20 in y: with travelFrames 200, step 5 is halfway.
                int pathX = attributes[8] + 20 * (targetX2 - attributes[8]) * step / travelFrames - 60;
                int pathY = attributes[9] + 20 * (targetY2 - attributes[9]) * step / travelFrames + 20;
                attemptStrike((short)5, pathCoords[step], (short)pathX, (short)pathY);
                animation.draw(g, 5, pathCoords[step][0], pathX - Game.cameraX, pathY - Game.cameraY, attributes[16] == 0);
                animation.nextFrame(5, pathCoords[step]);
                if(isAtOrigin(pathCoords[step])) {
                    ++pathIndex;
                }
            }
        }

        if(leaping) {
            attemptStrike((short)6, leapCoords, leapX, leapY);
            ResourceTable animation = getAnimation();
            animation.draw(g, 6, leapCoords[0], leapX - Game.cameraX, leapY - Game.cameraY, attributes[16] == 0);
            animation.nextFrame(6, leapCoords);
            if(isAtOrigin(leapCoords)) {
                leaping = false;
            }
        }

        if(attacking) {
            attemptStrike((short)7, lungeCoords, lungeX, lungeY);
            ResourceTable animation = getAnimation();
            animation.draw(g, 7, lungeCoords[0], lungeX - Game.cameraX, lungeY - Game.cameraY, attributes[16] == 0);
            animation.nextFrame(7, lungeCoords);
            if(isAtOrigin(lungeCoords)) {
                attacking = false;
            }
        }

        // Units with flag 8192, which onHit sets, draw no selection marker.
        if(!hasFlag(8192)) {
            paintSelection(g, x, y - 50);
        }

    }

    /**
     * Subtracts damage from health (counters[2]) and draws its absolute value as digit effects 15
     * pixels apart above the unit. Each character code minus 48 gives the digit and plus 41 the
     * effect id, so the digit 7 uses effect 48. Returns false and enters state 8 when health
     * reaches 0 or below.
     */
    @Override
    public final boolean canInteract(SpriteActor source, int damage) {
        boolean alive = false;
        counters[2] -= damage;
        String digits = Math.abs(damage) + "";

        for(int index = 0; index < digits.length(); ++index) {
            SpecialEffect.drawEffect(Game.spriteSet, (short)(digits.charAt(index) + 41 - 48), attributes[8] + index * 15 - Game.cameraX, attributes[9] - 52 - Game.cameraY);
        }

        if(counters[2] <= 0) {
            setActionState((byte)8);
        } else {
            alive = true;
        }

        return alive;
    }

    @Override
    public final void onInit() {
        counters = new short[34];

        int i;
        for(i = 0; i < 20; ++i) {
            // Copies attributes 22 to 41 into counters 14 to 33, so counters[22] selects the
            // growth table and counters[23] is the level.
            counters[i + 14] = attributes[i + 22];
        }

        i = counters[23];

        // each stat is a cubic polynomial of the level
        for(int row = 0; row < 12; ++row) {
            short cubic = GameData.unitGrowth[counters[22]][row][0];
            short quadratic = GameData.unitGrowth[counters[22]][row][1];
            short linear = GameData.unitGrowth[counters[22]][row][2];
            short constant = GameData.unitGrowth[counters[22]][row][3];
            // Each term is divided by 100 separately before summing: level 10 with coefficients 0,
            // 0, 500, 1000 gives 50 + 10 = 60.
            int value = cubic * (i * i * i) / 100 + quadratic * (i * i) / 100 + linear * i / 100 + constant / 100;
            stats[row] = (short)value;
        }

        // Health and its maximum both start at stats[1], counters 4 and 5 at stats[3], and the
        // unit starts in state 1.
        counters[2] = counters[3] = stats[1];
        counters[4] = counters[5] = stats[3];
        counters[6] = stats[4];
        counters[7] = stats[5];
        counters[8] = stats[6];
        counters[1] = stats[7];
        attributes[3] = 1;
    }

    @Override
    public final byte[][] getFrameMap() {
        return null;
    }

    @Override
    public final boolean hasNextFrame() {
        // State 8 is entered from canInteract when health runs out.
        return attributes[3] != 8;
    }

    /**
     * Nothing advances while checkPickup returns true. States 2, 3 and 4 wait for the animation to
     * go idle, capture the player's position, raise the matching attack flag and move to state 5,
     * 6 or 7. State 5 waits for idle; 6 and 7 wait for animState to return to 0,0; then each
     * chooses again. Always returns false.
     */
    @Override
    public final boolean runStateMachine() {
        if(!checkPickup()) {
            stepAnimation();
            switch(attributes[3]) {
                case 0:
                    if(isAnimIdle()) {
                        chooseAction();
                    }
                    break;
                case 1:
                    onAttack();
                    break;
                case 2:
                    if(isAnimIdle()) {
                        chasing = true;
                        targetX2 = Game.player.attributes[8];
                        targetY2 = Game.player.attributes[9];
                        int dx = Math.abs(attributes[8] - Game.player.attributes[8]);
                        int dy = Math.abs(attributes[9] - Game.player.attributes[9]);
                        // travelFrames is the straight-line distance: dx 120 and dy 160 give 200.
                        travelFrames = EngineUtils.sqrt(dx * dx + dy * dy);
                        pathIndex = 0;
                        pathLength = 1;
                        setActionState((byte)5);
                    }
                    break;
                case 3:
                    if(isAnimIdle()) {
                        leaping = true;
                        leapX = Game.player.attributes[8];
                        leapY = Game.player.attributes[9];
                        setActionState((byte)6);
                    }
                    break;
                case 4:
                    if(isAnimIdle()) {
                        attacking = true;
                        lungeX = Game.player.attributes[8];
                        lungeY = Game.player.attributes[9];
                        setActionState((byte)7);
                    }
                    break;
                case 5:
                    if(isAnimIdle()) {
                        chooseAction();
                    }
                    break;
                case 6:
                    if(isAtOrigin(animState)) {
                        chooseAction();
                    }
                    break;
                case 7:
                    if(isAtOrigin(animState)) {
                        chooseAction();
                    }
                    break;
                case 8:
                    onHit();
            }

            if(isAnimEnd()) {
                applyScrollOffset();
            }
        }

        return false;
    }

    /**
     * Runs in state 8. Once that animation goes idle, the unit gets flag 8192 and loses flags 16
     * and 8.
     */
    @Override
    public final void onHit() {
        if(isAnimIdle()) {
            setFlag(8192);
            clearFlag(16);
            clearFlag(8);
        }

    }

    /**
     * State 1, set by onInit, waits for its animation to go idle before making the first choice.
     */
    @Override
    public final void onAttack() {
        if(isAnimIdle()) {
            chooseAction();
        }

    }
}
