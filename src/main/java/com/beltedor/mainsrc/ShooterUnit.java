/*
 * Actor for spawned hazards with two behaviours chosen by fromPlayer. runStateMachine sends state
 * 0 to onStart, which activates the unit once it overlaps Game.viewRect. State 1 goes to onIdle,
 * which tests each finished animation step against the first actor's hit box and, on overlap,
 * gives the player action 25 and calls canInteract. When a unit's animation goes idle it may spawn
 * the next batch through Game.spawnCopy, using static counters shared by every instance:
 * spawnCounter for non-player units, and waveCounter with lanePositions for lane waves.
 */
package com.beltedor.mainsrc;

public final class ShooterUnit extends SpriteActor
{
    private static int spawnCounter = 0;
    private static int waveCounter = 0;
    private static int fireCooldownDone = 0;
    /**
     * Up to four lane values recorded by fromPlayer units in onInit; 0 marks a free slot.
     */
    private static int[] lanePositions = new int[4];
    /**
     * Indexed by the state in attributes[3]; only the first element of a row is read, so state 0
     * maps to frame 0, states 1 and 6 to 1, and state 8 to 2.
     */
    public static final short[][] actionTable = {
        new short[1], {1}, new short[0], new short[0], new short[0], new short[0], {1}, new short[0], {2}
    };
    /**
     * Set when this unit hit the player in the current animation step; it blocks the frame-x
     * advance in runStateMachine.
     */
    boolean hitTriggered;
    boolean fromPlayer = false;
    /**
     * Makes the fromPlayer branch of onStart run only once per unit.
     */
    boolean busy = false;
    int cooldown = 0;
    
    public ShooterUnit(boolean fromPlayer)
    {
        this.fromPlayer = fromPlayer;
    }
    
    @Override
    public final void onStateChanged() {
        if (attributes[3] < actionTable.length) {
            super.setAnimFrame(actionTable[attributes[3]][0]);
        }
    }
    
    @Override
    public final void onInit() {
        counters = new short[9];
        counters[6] = attributes[15];
        setAction(attributes[7]);
        busy = false;
        if (fromPlayer) {
            // remember this unit's lane in the first free slot
            for (int i = 0; i < 4; ++i) {
                // If all four slots are non-zero the value is not recorded, and a lane value of 0
                // looks the same as a free slot.
                if (ShooterUnit.lanePositions[i] == 0) {
                    ShooterUnit.lanePositions[i] = attributes[9];
                    break;
                }
            }
        }
    }
    
    @Override
    public final byte[][] getFrameMap() {
        return null;
    }
    
    @Override
    public final void onStart() {
        // Nothing happens until the unit's bounds overlap the view rectangle.
        if (EngineUtils.rectsOverlap(Game.viewRect, getBoundsArray())) {
            if (!busy) {
                if (!this.fromPlayer) {
                    // Kind 103 units stay in place and hit-test the full mirrored box of
                    // actors[0].
                    if (Game.classKinds[attributes[0]] == 103) {
                        if (isAnimEnd() && stepAnimation()) {
                            final short[] tempHitBox = Game.actors[0].getHitBoxMirrored();
                            if (Game.player != null && Game.player.hasNextFrame() && EngineUtils.rectsOverlap(getHitBoxRotated(), tempHitBox)) {
                                hitTriggered = true;
                                Game.player.setAction((short)25);
                                Game.player.canInteract(this, 0);
                            }
                        }
                        if (isAnimIdle()) {
                            setAction((short)1);
                        }
                    }
                    else {
                        // Counts this unit plus rnd copies, so rnd 3 raises spawnCounter by 4;
                        // onIdle takes one off as each unit goes idle.
                        ShooterUnit.spawnCounter++;
                        setVisibleFlags();
                        setAction((short)1);
                        final int rnd = EngineUtils.randomRange(1, 4);
                        ShooterUnit.spawnCounter += rnd;
                        // spawn copies around the first actor
                        for (int i = 0; i < rnd; ++i) {
                            final ShooterUnit shooterUnit = (ShooterUnit)Game.spawnCopy(this);
                            // x lies within 80 of the first actor's x, and y between 140 and
                            // 240-50 = 190.
                            shooterUnit.setPosition((short)EngineUtils.randomRange(Game.actors[0].attributes[8] - 80, Game.actors[0].attributes[8] + 80), (short)EngineUtils.randomRange(140, GameConstants.screenHeight - 50));
                            shooterUnit.setAction((short)1);
                        }
                    }
                }
                else {
                    busy = true;
                    // Coin flip: on 0 the unit is removed once waveCounter has reached 3; on 1
                    // only the first unit to get here is removed, since nothing in this class
                    // resets fireCooldownDone. Otherwise it falls through and joins the wave.
                    if (EngineUtils.randomRange(0, 1) == 0) {
                        if (ShooterUnit.waveCounter >= 3) {
                            clearFlag(16);
                            clearFlag(8);
                            setFlag(8192);
                            return;
                        }
                    }
                    else if (ShooterUnit.fireCooldownDone == 0) {
                        clearFlag(16);
                        clearFlag(8);
                        setFlag(8192);
                        ShooterUnit.fireCooldownDone++;
                        return;
                    }
                    // Joins the wave: counted in waveCounter, made visible and switched to action
                    // 1.
                    ShooterUnit.waveCounter++;
                    setVisibleFlags();
                    setAction((short)1);
                }
            }
        }
    }
    
    @Override
    public final boolean hasNextFrame() {
        return false;
    }
    
    @Override
    public final boolean runStateMachine() {
        switch (attributes[3]) {
            case 0: {
                onStart();
                break;
            }
            case 1: {
                onIdle();
                break;
            }
        }
        // Moves animState[1] by the frame's x step at each animation end, unless the unit hit the
        // player.
        if (isAnimEnd() && !hitTriggered) {
            animState[1] += getFrameX();
        }
        return false;
    }
    
    @Override
    public final void onIdle() {
        if (fromPlayer) {
            if (isAnimEnd() && stepAnimation()) {
                this.hitTriggered = false;
                if (this.cooldown > 0) {
                    --this.cooldown;
                }
                // Stores the animation duration and moves by it; counters[1] is also the x limit
                // checked when the unit goes idle.
                this.counters[1] = (short)getAnimDuration();
                attributes[16] = 1;
                moveBy(0, this.counters[1], this.counters[1]);
                final short[] tempHitBox = Game.actors[0].getHitBoxMirrored();
                // shrink the box to its bottom edge
                tempHitBox[1] = (short)(tempHitBox[3] - 1);
                // A hit needs the strip and this unit's box to overlap, cooldown at 0 and
                // interaction not locked.
                if (Game.player != null && Game.player.hasNextFrame() && EngineUtils.rectsOverlap(tempHitBox, getHitBoxRotated()) && this.cooldown == 0 && !Game.interactionLocked) {
                    this.hitTriggered = true;
                    Game.player.aiDirection = greaterAsShort(Game.player.attributes[8], attributes[8]);
                    Game.player.pendingFrame = (short)((attributes[16] == 0) ? 1 : 0);
                    SoundManager.playSound(SoundManager.sfxJump);
                    Game.player.setAction((short)25);
                    Game.player.canInteract(this, 0);
                }
            }
        }
        else if (isAnimEnd() && stepAnimation() && !Game.interactionLocked) {
            this.hitTriggered = false;
            attributes[16] = 1;
            final short[] tempHitBox = Game.actors[0].getHitBoxMirrored();
            // Non-103 units only count hits on the bottom strip of the box; kind 103 uses the
            // whole box.
            if (Game.classKinds[attributes[0]] != 103) {
                tempHitBox[1] = (short)(tempHitBox[3] - 1);
            }
            if (Game.player != null && Game.player.hasNextFrame() && EngineUtils.rectsOverlap(getHitBoxRotated(), tempHitBox)) {
                this.hitTriggered = true;
                SoundManager.playSound(SoundManager.sfxJump);
                Game.player.setAction((short)25);
                Game.player.canInteract(this, 0);
            }
        }
        if (isAnimIdle()) {
            if (!fromPlayer) {
                // Kind 103 goes back to state 0 and waits for its next animation end in onStart.
                if (Game.classKinds[attributes[0]] == 103) {
                    setAction((short)0);
                }
                else {
                    // The unit that brings the counter to 0 spawns 2 to 5 new ones and adds them
                    // to the count.
                    --ShooterUnit.spawnCounter;
                    if (ShooterUnit.spawnCounter == 0) {
                        final int rnd = EngineUtils.randomRange(2, 5);
                        ShooterUnit.spawnCounter += rnd;
                        for (int i = 0; i < rnd; ++i) {
                            final ShooterUnit shooterUnit = (ShooterUnit)Game.spawnCopy(this);
                            shooterUnit.setPosition((short)EngineUtils.randomRange(Game.actors[0].attributes[8] - 80, Game.actors[0].attributes[8] + 80), (short)EngineUtils.randomRange(140, GameConstants.screenHeight - 50));
                            shooterUnit.setAction((short)1);
                        }
                    }
                }
            }
            else {
                // While its x is still no more than 10 left of cameraX and beyond counters[1], the
                // unit keeps going and is not counted down.
                if (attributes[8] >= Game.cameraX - 10 && attributes[8] > this.counters[1]) {
                    this.onStateChanged();
                    return;
                }
                --ShooterUnit.waveCounter;
                if (ShooterUnit.waveCounter == 0) {
                    // refill every lane except one chosen at random
                    final int skippedLane = EngineUtils.randomRange(0, 3);
                    for (int j = 0; j < 4; ++j) {
                        if (j != skippedLane) {
                            final ShooterUnit unit = (ShooterUnit)Game.spawnCopy(this);
                            unit.setPosition((short)(GameConstants.screenWidth + Game.cameraX + 10), (short)ShooterUnit.lanePositions[j]);
                            unit.setAction((short)1);
                            ShooterUnit.waveCounter = 3;
                        }
                    }
                }
            }
            // Every idle unit not of kind 103 gets the same flag changes as in onStart, after any
            // new batch has spawned.
            if (Game.classKinds[attributes[0]] != 103) {
                clearFlag(16);
                clearFlag(8);
                setFlag(8192);
            }
        }
    }
}
