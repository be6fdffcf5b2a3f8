/*
 * Helpers the fight tests share for stopping and starting the game loop and for setting up actors
 * between ticks. hold sets Game.paused and waits so the running tick ends; go clears it. A test
 * holds before it touches actors or Game.actors, and goes before it waits on an outcome with
 * waitFor. place, retire and retireEnemies change actors directly, while first and hasText look
 * them up.
 */
package com.beltedor.mainsrc;

import java.util.function.BooleanSupplier;

/**
 * The fight tests' way into a later stage: a new game (InStage.start), then Game.startStage as the
 * stage list calls it. While the loop is held the test may look at the world or set it up between
 * two ticks.
 */
final class Fight {
    /**
     * startStage runs while the loop is held, and go lets ticks resume on the new stage.
     */
    static Host newGameIn(int stage) {
        Host host = InStage.start();
        hold(host);
        Game.startStage(stage);
        go();
        return host;
    }

    /** Lets the running tick finish and stops the loop before the next one. */
    static void hold(Host host) {
        Game.paused = true;
        host.waitMs(120);
    }

    static void go() {
        Game.paused = false;
    }

    /** Polls every 10 ms while the loop runs; true as soon as done holds. */
    static boolean waitFor(Host host, long ms, BooleanSupplier done) {
        // The check after the deadline lets a condition that came true during the last wait still
        // count.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (done.getAsBoolean()) {
                return true;
            }
            host.waitMs(10);
        }
        return done.getAsBoolean();
    }

    /** The first actor of class classId that is alive (flag 8), or else the first of that class. */
    static SpriteActor first(int classId) {
        SpriteActor found = null;
        // Game.actors has null slots, which are skipped.
        for (SpriteActor actor : Game.actors) {
            if (actor != null && actor.attributes[0] == classId) {
                if (actor.hasFlag(8)) {
                    return actor;
                }
                if (found == null) {
                    found = actor;
                }
            }
        }
        return found;
    }

    /** Puts actor on the ground at x, y (an Enemy's fall line too) and the camera on the hero. */
    static void place(SpriteActor actor, int x, int y) {
        actor.setPosition((short) x, (short) y);
        if (actor instanceof Enemy) {
            ((Enemy) actor).groundY = (short) y;
        }
        Player hero = Game.player;
        // The camera's corner is the hero's position less the screen centre, which keeps the hero
        // centred after any move.
        Game.setCamera(hero.attributes[8] - GameConstants.centerX, hero.attributes[9] - GameConstants.centerY);
    }

    /** Takes actor out of the fight, as a spent copy is. */
    static void retire(SpriteActor actor) {
        actor.clearVisibleFlags();
        actor.setFlag(8192);
    }

    /** Takes every enemy of the stage out of the fight. */
    static void retireEnemies() {
        // The first enemyCount entries of enemyIndices are the slots of the stage's enemies in
        // Game.actors.
        for (int i = 0; i < Game.enemyCount; i++) {
            retire(Game.actors[Game.enemyIndices[i]]);
        }
    }

    static boolean hasText(int type) {
        // The loop runs over the array from toArray, not the collection itself.
        for (Object text : Game.floatingTexts.toArray()) {
            if (((FloatingText) text).type == type) {
                return true;
            }
        }
        return false;
    }
}
