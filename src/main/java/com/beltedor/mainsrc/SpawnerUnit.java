/*
 * Owns up to 127 child actors by id and controls when they appear and when the encounter ends.
 * While flag 8 is set, runStateMachine counts frames in savedState and activates children through
 * expireChildren. It picks a launch type when no child is active or a repeat timer has run out,
 * then runs a countdown in counters[23]. When that countdown ends it can send enemy children
 * action 12, and the spawner hides itself. launch resets the timers, makes this area active and
 * shows children that have no condition; updateStats turns the hero's time, hits taken and combo
 * into per-stage scores and averages.
 */
package com.beltedor.mainsrc;

public final class SpawnerUnit extends SpriteActor {
    private short childCount;
    private short[] childIds = new short[127];
    public byte launchType;

    /**
     * Adds points to giftFrames: 1 for a max combo of 50 or more, 3 for a clear within 120 seconds
     * and 1 otherwise, and 1 for 50 hits taken or fewer. Seconds are frames times frame delay:
     * 2400 frames at 50 ms is 120 s.
     */
    public static void updateStats() {
        int sum = 0;
        int seconds = (int)(Game.player.elapsedFrames * Game.frameDelay / 1000L);
        int hits = Game.player.damageTaken;
        if(Game.player.maxCombo >= 50) {
            ++SlotScreen.giftFrames;
        }

        if(seconds <= 120) {
            SlotScreen.giftFrames += 3;
        } else if(seconds <= 120) {
            SlotScreen.giftFrames += 2;
        } else {
            ++SlotScreen.giftFrames;
        }

        if(hits <= 50) {
            ++SlotScreen.giftFrames;
        }

        SlotScreen.stageCounts[Game.stageIndex] = SlotScreen.giftFrames;
        // Stage 2 averages stages 0 to 2 into slot 0. Stages 8, 14, 20 and so on average their
        // last six stages into slot (stage - 3) / 6 + 1, so stage 8 averages stages 3 to 8 into
        // slot 1.
        if(Game.stageIndex == 2) {
            SlotScreen.slotIconIndex[0] = (SlotScreen.stageCounts[0] + SlotScreen.stageCounts[1] + SlotScreen.stageCounts[2]) / 3;
        } else if((Game.stageIndex - 3) % 6 == 5) {
            for(int stage = Game.stageIndex - 5; stage <= Game.stageIndex; ++stage) {
                sum += SlotScreen.stageCounts[stage];
            }

            SlotScreen.slotIconIndex[(Game.stageIndex - 3) / 6 + 1] = sum / 6;
        }

        // The stars of every cleared stage go into the hero's running average.
        Game.player.totalValue += SlotScreen.giftFrames;
        ++Game.player.sampleCount;
        // Integer division: a total of 25 over 3 samples gives 8.
        if(Game.player.totalValue / Game.player.sampleCount > Game.player.bestAverage) {
            Game.player.bestAverage = Game.player.totalValue / Game.player.sampleCount;
        }

    }

    @Override
    public final void onStateChanged() {
    }

    /**
     * Records only the child's id (attributes[1]); children beyond 127 are dropped.
     */
    public final void addChild(SpriteActor child) {
        short id = child.attributes[1];
        if(childCount < 127) {
            childIds[childCount++] = id;
        }

    }

    @Override
    public final void render(Graphics g, int x, int y) {
    }

    /**
     * Shows each living child, meaning one with none of flags 8192, 8 and 16, once the condition
     * in its attributes[17] holds. Condition 1: its bounds overlap the view. Condition 2: actor
     * attributes[19] has flag 8192, and enemies whose counters[21] is not -1 then take frame 26.
     * Condition 3: savedState reaches attributes[18] × 1000 / 50 frames, so 2 gives 40. Condition
     * 4: actor attributes[19] has health below attributes[18]. With onlyProximity set, only
     * condition 1 is checked.
     */
    public final void expireChildren(boolean onlyProximity) {
        for(int index = 0; index < childCount; ++index) {
            SpriteActor child = Game.findActor(childIds[index]);
            if(child != null) {
                if(!child.hasFlag(8192) && !child.hasFlag(8) && !child.hasFlag(16)) {
                    if(onlyProximity) {
                        if(child.attributes[17] != 1) {
                            continue;
                        }
                    }

                    // activation condition of the child
                    switch(child.attributes[17]) {
                        case 1:
                            short[] bounds = child.getBoundsArray();
                            if(EngineUtils.rectsOverlap(Game.viewRect, bounds)) {
                                child.setVisibleFlags();
                            }
                            break;
                        case 2:
                            SpriteActor trigger = Game.findActor(child.attributes[19]);
                            if(trigger != null && trigger.hasFlag(8192)) {
                                child.setVisibleFlags();
                                if(child instanceof Enemy && child.counters[21] != -1) {
                                    child.setAnimFrame((short)26);
                                }
                            }
                            break;
                        case 3:
                            if(savedState >= child.attributes[18] * 1000 / 50) {
                                child.setVisibleFlags();
                            }
                            break;
                        case 4:
                            SpriteActor target = Game.findActor(child.attributes[19]);
                            if(target != null && target.counters[2] < child.attributes[18]) {
                                child.setVisibleFlags();
                            }
                    }
                }
            }
        }

    }

    @Override
    public final void onInit() {
        counters = new short[36];
        counters[14] = attributes[15];
        counters[15] = attributes[16];
        counters[16] = attributes[17];
        // Seconds become frames: 3 s with frameDelay 50 gives 60; counters[18] and counters[22]
        // are converted the same way.
        counters[17] = (short)(attributes[18] * 1000 / Game.frameDelay);
        counters[18] = (short)(attributes[19] * 1000 / Game.frameDelay);
        counters[19] = attributes[20];
        counters[22] = (short)(attributes[21] * 1000 / Game.frameDelay);

        for(int i = 0; i < 12; ++i) {
            counters[i + 24] = attributes[i + 22];
        }

    }

    @Override
    public final byte[][] getFrameMap() {
        return null;
    }

    @Override
    public final boolean hasNextFrame() {
        return false;
    }

    /**
     * Does nothing unless flag 8 is set. Returns true only on the frame the finishing countdown
     * reaches 0.
     */
    @Override
    public final boolean runStateMachine() {
        boolean finished = false;
        if(hasFlag(8)) {
            ++savedState;
            if(!checkPickup()) {
                expireChildren(false);
                // A running countdown blocks new launches. When it reaches 0 the spawner finishes,
                // and with counters[16] equal to 1 every remaining enemy child receives action 12.
                if(counters[23] > 0) {
                    --counters[23];
                    if(counters[23] == 0) {
                        finished = true;
                        if(counters[16] == 1) {
                            for(int i = 0; i < childCount; ++i) {
                                SpriteActor child = Game.findActor(childIds[i]);
                                if(child != null && !child.hasFlag(8192) && child instanceof Enemy) {
                                    child.setAction((short)12);
                                }
                            }
                        }

                        clearVisibleFlags();
                        setFlag(8192);
                    }
                } else {
                    if(counters[20] > 0) {
                        --counters[20];
                    }

                    if(counters[21] > 0) {
                        --counters[21];
                    }

                    // launchType 0 means at least one child exists and none is alive with flag
                    // 512. Otherwise it is 1 when the counters[17] repeat timer has run down, 2
                    // when the counters[18] timer has, and -1 when nothing is due.
                    launchType = -1;
                    boolean noneActive = false;
                    int i;
                    SpriteActor child;
                    if(childCount == 0) {
                        noneActive = false;
                    } else {
                        for(i = 0; i < childCount; ++i) {
                            child = Game.findActor(childIds[i]);
                            if(child != null && !child.hasFlag(8192) && child.hasFlag(512)) {
                                noneActive = false;
                                break;
                            }

                            noneActive = true;
                        }
                    }

                    if(noneActive) {
                        launchType = 0;
                    } else if(counters[17] > 0 && counters[20] == 0) {
                        launchType = 1;
                    } else if(counters[18] > 0 && counters[21] == 0) {
                        launchType = 2;
                    }

                    if(launchType != -1) {
                        // A zero or negative counters[22] still counts down one frame, so
                        // finishing takes at least one more frame.
                        if(counters[22] <= 0) {
                            counters[23] = 1;
                        } else {
                            counters[23] = counters[22];
                        }

                        setFlag(16384);
                    }
                }
            }
        }

        return finished;
    }

    /**
     * Restarts savedState and reloads both repeat timers from their periods, then shows every
     * living child with condition 0 and the spawner itself. applyCheat receives 15 when
     * counters[15] is 1, and 14 otherwise.
     */
    public final void launch() {
        savedState = 0;
        counters[20] = counters[17];
        counters[21] = counters[18];
        Game.setActiveArea(getBoundsArray());
        SpriteActor.applyCheat(counters[15] == 1 ? 15 : 14);

        int i;
        SpriteActor child;
        for(i = 0; i < childCount; ++i) {
            child = Game.findActor(childIds[i]);
            if(child != null && !child.hasFlag(8192) && child.attributes[17] == 0) {
                child.setVisibleFlags();
            }
        }

        setVisibleFlags();
        // entering a different spawner resets the stage record
        if(Game.activeSpawner != null && this.attributes[1] != Game.activeSpawner.counters[19]) {
            Game.player.elapsedFrames = 0;
            Game.player.damageTaken = 0;
            Game.player.maxCombo = 0;
            Game.player.loadProgress = 49;
        }

        Game.activeSpawner = this;
    }
}
