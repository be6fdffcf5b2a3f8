/*
 * An unhittable actor that judges a success or failure rule. onInit copies its configuration from
 * attributes into counters. Each runStateMachine call evaluates a group of success checks, then a
 * group of failure checks, and publishes the outcome in the static triggerState: 1 for success, -1
 * for failure, 0 while undecided. It returns true once the rule is decided.
 */
package com.beltedor.mainsrc;

public final class SpawnTrigger extends SpriteActor {

    public static byte triggerState;

    @Override
    public void onInit() {
        counters = new short[37];
        counters[14] = attributes[15];
        counters[15] = attributes[16];
        counters[16] = attributes[17];
        counters[17] = attributes[18];
        counters[18] = 0;
        counters[19] = attributes[19];
        // Times are multiplied by 60000, divided by Game.frameDelay and cast to short. A value of
        // 2 with frameDelay 50 gives 2400, but 30 gives 36000, which wraps negative; frameDelay
        // must not be 0.
        counters[20] = (short) (attributes[20] * 60000 / Game.frameDelay);
        counters[21] = attributes[21];
        counters[22] = attributes[22];
        counters[23] = attributes[23];
        counters[24] = attributes[24];
        counters[25] = attributes[25];
        counters[26] = attributes[26];
        counters[27] = 0;
        counters[28] = attributes[27];
        counters[29] = (short) (attributes[28] * 60000 / Game.frameDelay);
        counters[30] = attributes[29];
        counters[31] = attributes[30];
        counters[32] = attributes[31];
        counters[33] = attributes[32];
        counters[34] = attributes[33];
        counters[35] = attributes[34];
        clearFlag(16);
    }

    @Override
    public void onStateChanged() {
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
    public boolean runStateMachine() {
        boolean result = true;
        // triggerState is reset on every call, so it reflects only the latest evaluation.
        triggerState = 0;
        boolean conditionMet = !Game.player.hasFlag(8192);
        // With no condition configured the trigger never fires on success
        if (counters[19] == -1 && counters[21] == -1 && counters[23] == -1 && counters[25] == -1) {
            conditionMet = false;
        }
        if (conditionMet && counters[19] != -1) {
            conditionMet &= Game.inRange(Game.timeValue, counters[19], counters[20]);
        }
        if (conditionMet && counters[21] != -1) {
            int count = 0;
            // Live means present and without flag 8192, counted through the enemy index list; the
            // later loops do the same for objects and lieutenants.
            for (int i = 0; i < Game.enemyCount; i++) {
                SpriteActor obj = Game.actors[Game.enemyIndices[i]];
                if (obj != null && !obj.hasFlag(8192)) {
                    count++;
                }
            }
            conditionMet &= Game.inRange(count, counters[21], counters[22]);
        }
        if (conditionMet && counters[23] != -1) {
            int count = 0;
            for (int i = 0; i < Game.objectCount; i++) {
                SpriteActor obj = Game.actors[Game.objectIndices[i]];
                if (obj != null && !obj.hasFlag(8192)) {
                    count++;
                }
            }
            conditionMet &= Game.inRange(count, counters[23], counters[24]);
        }
        if (conditionMet && counters[25] != -1) {
            int count = 0;
            for (int i = 0; i < Game.lieutenantCount; i++) {
                SpriteActor obj = Game.actors[Game.lieutenantIndices[i]];
                if (obj != null && !obj.hasFlag(8192)) {
                    count++;
                }
            }
            conditionMet &= Game.inRange(count, counters[25], counters[26]);
        }
        if (conditionMet) {
            triggerState = 1;
            clearVisibleFlags();
        } else {
            if (triggerState != 1) {
                // Failure needs only one cause: the player carrying flag 8192, or any enabled
                // check from counters[28] to [35] passing. Once one holds, the rest are skipped.
                boolean offCondition = Game.player.hasFlag(8192);
                if (!offCondition && counters[28] != -1) {
                    offCondition |= Game.inRange(Game.timeValue, counters[28], counters[29]);
                }
                if (!offCondition && counters[30] != -1) {
                    int count = 0;
                    for (int i = 0; i < Game.enemyCount; i++) {
                        SpriteActor obj = Game.actors[Game.enemyIndices[i]];
                        if (obj != null && !obj.hasFlag(8192)) {
                            count++;
                        }
                    }
                    offCondition |= Game.inRange(count, counters[30], counters[31]);
                }
                if (!offCondition && counters[32] != -1) {
                    int count = 0;
                    for (int i = 0; i < Game.objectCount; i++) {
                        SpriteActor obj = Game.actors[Game.objectIndices[i]];
                        if (obj != null && !obj.hasFlag(8192)) {
                            count++;
                        }
                    }
                    offCondition |= Game.inRange(count, counters[32], counters[33]);
                }
                if (!offCondition && counters[34] != -1) {
                    int count = 0;
                    for (int i = 0; i < Game.lieutenantCount; i++) {
                        SpriteActor obj = Game.actors[Game.lieutenantIndices[i]];
                        if (obj != null && !obj.hasFlag(8192)) {
                            count++;
                        }
                    }
                    offCondition |= Game.inRange(count, counters[34], counters[35]);
                }
                // Failure also returns true, so callers tell the two outcomes apart by
                // triggerState; an undecided call returns false.
                if (offCondition) {
                    triggerState = -1;
                    clearVisibleFlags();
                    return result;
                }
            }
            result = false;
        }
        return result;
    }
}
