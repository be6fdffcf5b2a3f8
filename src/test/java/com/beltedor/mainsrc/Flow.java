/*
 * Static helpers that play a stage through a Host by pressing keys: walking and stepping round
 * obstacles, using the save point, going on to the next or a chosen stage through the stage-end
 * menu, fighting foes, opening a chest and clearing the arena. They read x from attributes[8] and
 * y from attributes[9] of Game's actors on every poll, so they need a running game with a player.
 * Their loops are bounded by a count or a wall-clock deadline, so a stuck hero ends a helper
 * instead of hanging it. nextStage, clearArena and toStage throw AssertionError when the expected
 * stage or state is not reached.
 */
package com.beltedor.mainsrc;

/**
 * The player's part in a stage, for the flow tests: start a new game, walk, fight, and go on to a
 * stage through the save point's stage list.
 */
final class Flow {
    private Flow() {
    }

    /** Walks right (or left) until the hero's x reaches x, stepping back to the open row 174 or up past what blocks the way. */
    static void walkTo(Host host, int x) {
        // last is the x from the previous poll; an unchanged x means something stops him.
        int last = -1;
        boolean right = Game.player.attributes[8] < x;
        String way = right ? "RIGHT" : "LEFT";
        host.keyDown(way);
        // Ends after 300 polls of about 100 ms, when play leaves state 4, on the exact x, or once
        // he passes it. The "x < target == right" part turns false when he crosses; for example,
        // walking right to 300, reaching 304 stops the loop.
        for (int i = 0; i < 300 && Game.state == 4 && Game.player.attributes[8] != x && Game.player.attributes[8] < x == right; i++) {
            host.waitMs(100);
            if (Game.player.attributes[8] == last) {
                // The way key is released during the side step and pressed again afterwards.
                host.keyUp(way);
                stepRound(host);
                host.keyDown(way);
            }
            last = Game.player.attributes[8];
        }
        host.keyUp(way);
    }

    /** Steps down to the open row 174, or up, past what stops the hero. */
    private static void stepRound(Host host) {
        // Above row 168 he steps down, otherwise up, holding the key for 250 ms.
        String side = Game.player.attributes[9] < 168 ? "DOWN" : "UP";
        host.keyDown(side);
        host.waitMs(250);
        host.keyUp(side);
    }

    /**
     * Walks to the save point at the stage's end, on the open row, and presses OK there. He stops
     * 20 px short of it, so that the step forward of the blow OK also starts keeps him in its bounds.
     */
    static void useSavePoint(Host host) {
        // The sprite found with kind 11 supplies the save point's x.
        int x = Game.findSprite(11).attributes[8];
        // Coming from the left he aims for x - 20, and from the right for x + 20.
        walkTo(host, Game.player.attributes[8] < x ? x - 20 : x + 20);
        // Up to 20 taps of 100 ms bring y within 8 px of row 174.
        for (int i = 0; i < 20 && Math.abs(Game.player.attributes[9] - 174) > 8; i++) {
            String side = Game.player.attributes[9] < 174 ? "DOWN" : "UP";
            host.keyDown(side);
            host.waitMs(100);
            host.keyUp(side);
        }
        host.key("FIRE");
    }

    /** Saves at the save point and takes the stage-end menu's first entry: on to the next stage. */
    static void nextStage(Host host) {
        // The stage is recorded before saving, so the check can require exactly stage + 1.
        int stage = Game.stageIndex;
        useSavePoint(host);
        host.key("FIRE");
        host.key("FIRE");
        // Allows 3 s for play to come back to state 4 after the two FIREs.
        if (!host.waitState(4, 3000) || Game.stageIndex != stage + 1) {
            throw new AssertionError("not on to stage " + (stage + 1));
        }
    }

    /**
     * Makes the hero's hits fell any foe at once and keeps him standing by the tutorial's rule
     * (script variable 31 up to 5), so a fight stays short and ends with him alive.
     */
    static void strongHero() {
        // Writes to Game.player, so it must be called once a game has a player.
        Game.player.damageBonus = 10000;
        Game.bgShorts[31] = 0;
    }

    static boolean alive(SpriteActor actor) {
        // Alive means not null, flag 8 set and flag 8192 clear.
        return actor != null && actor.hasFlag(8) && !actor.hasFlag(8192);
    }

    /**
     * Fights while play goes on and a foe (a soldier or a caster) is alive right of minX: the hero
     * lines up with the nearest (a blow reaches 14 px up or down) and strikes, with skill 1 while
     * more than half his rage is left, stepping round what blocks his way to it.
     */
    static void fight(Host host, int minX, long ms) {
        long end = System.currentTimeMillis() + ms;
        int lastX = -1;
        int lastY = -1;
        while (Game.state == 4 && System.currentTimeMillis() < end) {
            Player hero = Game.player;
            SpriteActor target = null;
            // The target is the Enemy or PlayerUnit past minX that is nearest in x only; y plays
            // no part in choosing it.
            for (SpriteActor actor : Game.actors) {
                if ((actor instanceof Enemy || actor instanceof PlayerUnit) && alive(actor) && actor.attributes[8] > minX
                        && (target == null || Math.abs(actor.attributes[8] - hero.attributes[8]) < Math.abs(target.attributes[8] - hero.attributes[8]))) {
                    target = actor;
                }
            }
            if (target == null) {
                return;
            }
            // For an Enemy, its groundY is compared with the hero's row instead of attributes[9].
            int dy = (target instanceof Enemy ? ((Enemy) target).groundY : target.attributes[9]) - hero.attributes[9];
            String side = target.attributes[8] < hero.attributes[8] ? "LEFT" : "RIGHT";
            // More than 8 px off the row: he steps 150 ms toward it. If y is the same as after the
            // last step, he also pushes 300 ms sideways toward the foe.
            if (Math.abs(dy) > 8) {
                host.keyDown(dy < 0 ? "UP" : "DOWN");
                host.waitMs(150);
                host.keyUp(dy < 0 ? "UP" : "DOWN");
                if (hero.attributes[9] == lastY) {
                    host.keyDown(side);
                    host.waitMs(300);
                    host.keyUp(side);
                }
                lastY = hero.attributes[9];
            } else if (Math.abs(target.attributes[8] - hero.attributes[8]) > 40) {
                host.keyDown(side);
                host.waitMs(150);
                host.keyUp(side);
                if (hero.attributes[8] == lastX) {
                    stepRound(host);
                    host.keyDown(side);
                    host.waitMs(500);
                    host.keyUp(side);
                }
                lastX = hero.attributes[8];
            } else {
                // Within 40 px: a tap toward the foe, then key 1 while rage is above half,
                // otherwise key 5. For example, with a maximum of 100, rage 51 casts and rage 50
                // strikes.
                host.keyDown(side);
                host.keyUp(side);
                host.key(hero.counters[4] > hero.counters[5] / 2 ? "1" : "5");
            }
        }
    }

    /**
     * Walks into the stage's bottom right corner, where a trial stage keeps its chest, and opens it:
     * FIRE while walking (down, against the edge) on it, walking there again if a blow took him away.
     */
    static void openChest(Host host) {
        // The sprite found with kind 16 is the chest. Up to 5 tries are made while its
        // attributes[7] is still 0.
        SpriteActor chest = Game.findSprite(16);
        for (int i = 0; i < 5 && chest.attributes[7] == 0; i++) {
            host.keyDown("DOWN");
            host.waitMs(1500);
            host.keyUp("DOWN");
            host.keyDown("RIGHT");
            int last = -1;
            // Walks right until x stays the same between two 300 ms polls, up to 100 polls.
            for (int j = 0; j < 100 && Game.player.attributes[8] != last; j++) {
                last = Game.player.attributes[8];
                host.waitMs(300);
            }
            host.keyUp("RIGHT");
            host.waitMs(1000);
            host.keyDown("DOWN");
            host.waitMs(200);
            host.key("FIRE");
            host.keyUp("DOWN");
        }
        host.waitMs(300);
    }

    /**
     * Stage 2's arena: walks in, answers its prompt (5, then 1), fights until its waves are gone,
     * and leaves the result when the stars are shown.
     */
    static void clearArena(Host host) {
        // 410 is where he walks in. 380 is the x a foe must be right of to keep the fight going.
        walkTo(host, 410);
        host.key("5");
        host.key("1");
        long end = System.currentTimeMillis() + 60000;
        // Fights in 300 ms rounds until play leaves state 4 or 60 s pass.
        while (Game.state == 4 && System.currentTimeMillis() < end) {
            fight(host, 380, 300);
            host.waitMs(100);
        }
        // FIRE waits until resultTimer reaches 45, at most 40 polls of 200 ms.
        for (int i = 0; i < 40 && SlotScreen.resultTimer < 45; i++) {
            host.waitMs(200);
        }
        host.key("FIRE");
        if (!host.waitState(4, 1000)) {
            throw new AssertionError("the result stays");
        }
    }

    /**
     * From stage 0: saves at the save point and takes the stage-end menu's second option, the stage
     * list (chapter 0, stage 1 chosen), then enters the global stage, which the player has reached
     * before: the test opens it in the chapter's progress.
     */
    static void toStage(Host host, int stage) {
        useSavePoint(host);
        host.key("FIRE");
        host.key("DOWN");
        host.key("FIRE");
        if (SlotScreen.currentScreen != 6) {
            throw new AssertionError("no stage list");
        }
        // Stages 0 to 2 form chapter 0, and six stages follow per chapter after that. For example,
        // stage 10 gives chapter (10 - 3) / 6 + 1 = 2 and local (10 - 3) % 6 = 1.
        int chapter = stage < 3 ? 0 : (stage - 3) / 6 + 1;
        int local = stage < 3 ? stage : (stage - 3) % 6;
        // The unlocks are written directly, so the list offers the stage. Index 1 is raised to at
        // least local and never lowered.
        SlotScreen.stageUnlocks[chapter][0] = 1;
        SlotScreen.stageUnlocks[chapter][1] = (byte) Math.max(SlotScreen.stageUnlocks[chapter][1], local);
        if (chapter > 0) {
            // For a later chapter: RSK, then one DOWN per chapter and FIRE.
            host.key("RSK");
            for (int i = 0; i < chapter; i++) {
                host.key("DOWN");
            }
            host.key("FIRE");
        }
        // Chapter 0 opens with stage 1 chosen, so RIGHT presses count from 1; other chapters count
        // from 0. Stage 2, for example, takes one RIGHT.
        for (int i = chapter > 0 ? 0 : 1; i < local; i++) {
            host.key("RIGHT");
        }
        host.key("FIRE");
        if (!host.waitState(4, 3000) || Game.stageIndex != stage) {
            throw new AssertionError("not in stage " + stage);
        }
    }
}
