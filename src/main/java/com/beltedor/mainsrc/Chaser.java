/*
 * An enemy that the player cannot walk through and that, once beaten, strikes nearby enemies. Each
 * tick runStateMachine pushes the player back out of its bounds, then runs state 6 (onTimer) or 8
 * (onHit). canInteract applies damage and enters 6. onTimer returns to 0, or at zero health picks
 * a facing and enters 8. onHit strikes enemies, may drop a copy, and then retires the actor with
 * flag 8192.
 */
package com.beltedor.mainsrc;

public final class Chaser extends SpriteActor {

    // attributes[3]  = state
    // attributes[16] = facing, copied from aiDirection

    public static final short[][] frameTable = {
        new short[1], new short[0], new short[0], new short[0],
        new short[0], new short[0], {1}, new short[0], {2}
    };

    @Override
    public void setMoveDirection(short d) {
        attributes[15] = d;
        onStateChanged();
    }

    @Override
    public boolean canInteract(SpriteActor other, int extra) {
        // States 6 and 8 reject hits with false, so damage cannot stack during a reaction.
        if (attributes[3] == 6 || attributes[3] == 8) return false;
        addHealth(-(other.counters[6] + extra));
        setAction((short) 6);
        return true;
    }

    @Override
    public void onInit() {
        counters = new short[16];
        // attributes[15] is the starting health and attributes[7] the first state.
        counters[3] = counters[2] = attributes[15];
        setAction(attributes[7]);
        attributes[4] = 0;
        hitPending = false;
        turned = false;
    }

    @Override
    public void onStateChanged() {
        // States at or past the table length keep their current frame.
        if (attributes[3] < frameTable.length) setAnimFrame(frameTable[attributes[3]][0]);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void updateAiDirection() {
        attributes[16] = aiDirection;
    }

    @Override
    public byte[][] getFrameMap() {
        return null;
    }

    @Override
    public boolean hasNextFrame() {
        return (attributes[3] != 6 && attributes[3] != 8) && !hasFlag(8192);
    }

    @Override
    public boolean runStateMachine() {
        if (!checkPickup()) {
            short[] box = getBoundsArray();
            // Push the player out of this actor's bounds
            if (EngineUtils.inRect(Game.player.attributes[8],
                                     Game.player.attributes[9],
                                     box) && attributes[3] != 8) {
                // The player is moved from cachedX/cachedY by its own speed counters[1], away from
                // whichever box edge it is within that distance of. Facing nonzero near box[0]
                // moves it left, facing 0 near box[2] moves it right, near box[3] moves it down,
                // and near box[1] moves it up. Example: speed 4, box[0] 100, player x 103 facing 1
                // gives cachedX - 4.
                boolean dir0 = (Game.player.attributes[16] == 0);
                if (!dir0
                        && Game.player.attributes[8] - box[0] <= Game.player.counters[1]
                        && Game.player.attributes[9] > box[1]
                        && Game.player.attributes[9] < box[3]) {
                    Game.player.setPosition(
                            (short) (Game.player.cachedX - Game.player.counters[1]),
                            Game.player.attributes[9]);
                } else if (dir0
                        && Game.player.counters[1] >= box[2] - Game.player.attributes[8]
                        && Game.player.attributes[9] > box[1]
                        && Game.player.attributes[9] < box[3]) {
                    Game.player.setPosition(
                            (short) (Game.player.cachedX + Game.player.counters[1]),
                            Game.player.attributes[9]);
                } else if (box[3] - Game.player.attributes[9] <= Game.player.counters[1]) {
                    Game.player.setPosition(
                            Game.player.attributes[8],
                            (short) (Game.player.cachedY + Game.player.counters[1]));
                } else if (Game.player.attributes[9] - box[1] < Game.player.counters[1]) {
                    Game.player.setPosition(
                            Game.player.attributes[8],
                            (short) (Game.player.cachedY - Game.player.counters[1]));
                }
            }
            switch (attributes[3]) {
                case 6:
                    onTimer();
                    break;
                case 8:
                    onHit();
                    break;
            }
        }

        return false;
    }

    @Override
    public void onTimer() {
        if (!isAnimIdle()) return;
        // At zero or less health the facing comes from comparing x with the player's and the final
        // state 8 starts.
        if (counters[2] <= 0) {
            aiDirection = isGroundType(greaterAsShort(attributes[8], Game.player.attributes[8]));
            updateAiDirection();
            setAction((short) 8);
        } else {
            setAction((short) 0);
        }
    }

    @Override
    public void onHit() {
        if (isAnimEnd() && stepAnimation()) {
            short[] box = getHitBoxRotated();
            // Struck actors must be listed in Game.enemyIndices, live, hittable, near and
            // overlapping the hit box. Only Enemy instances react: they face by x comparison, take
            // action getDelay() + 13, take this actor's damage and are marked finished.
            for (int i = 0; i < Game.enemyCount; i++) {
                SpriteActor obj = Game.findActor(Game.enemyIndices[i]);
                if (obj == null
                        || obj.hasFlag(8192)
                        || !obj.hasNextFrame()
                        || !isNear(obj)
                        || !EngineUtils.rectsOverlap(box, obj.getHitBoxMirrored())) continue;
                if (obj instanceof Enemy) {
                    obj.pendingFrame = greaterAsShort(obj.attributes[8], attributes[8]);
                    obj.setAction((short) (getDelay() + 13));
                    obj.canInteract(this, 0);
                    obj.finished = true;
                }
            }
        }

        // At an animation end with frame y 1, a defeated chaser has a 7 percent chance to place a
        // copy of actor counters[14], if that is an EnemySprite, 3 pixels below itself.
        if (isAnimEnd() && getFrameY() == 1 && counters[2] <= 0
                && EngineUtils.rollPercent(7)) {
            SpriteActor spawned = Game.findActor(counters[14]);
            if (spawned instanceof EnemySprite) {
                ((EnemySprite) Game.spawnCopy(spawned)).setPosition(
                        attributes[8], (short) (attributes[9] + 3));
            }
        }

        if (isAnimIdle()) {
            clearFlag(16);
            clearFlag(8);
            setFlag(8192);
        }
    }

    boolean hitPending = false;

    boolean turned = false;
}
