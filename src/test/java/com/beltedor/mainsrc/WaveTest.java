/*
 * Plays stage 2 under Robolectric through its wave arena and checks each step against the stage's
 * records. It finds the one SpawnerUnit in Game.actors and reads its five children from counters
 * 24..28. It then walks the hero in to launch the arena, answers the key prompt, and fights in a
 * loop until the spawner sets flag 8192 or a wall-clock minute runs out. Each child's first
 * showing (flag 16) is checked against the condition in its attributes[17]. The cleared arena must
 * then show the result screen and let the hero walk on past it.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Stage 2's arena: the view locks, the key prompt waits, the waves come by their conditions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaveTest {
    @Test
    public void arenaLocksBringsItsWavesAndOpensWhenTheyAreGone() {
        Host host = InStage.start();
        Flow.toStage(host, 2);
        Flow.strongHero();
        SpawnerUnit spawner = null;
        for (SpriteActor actor : Game.actors) {
            if (actor instanceof SpawnerUnit) {
                spawner = (SpawnerUnit) actor;
            }
        }
        SpriteActor[] kid = new SpriteActor[5];
        for (int k = 0; k < 5; k++) {
            // Each child's id sits in counters[24 + k], and its attributes[17] must equal k, so
            // kid k is the one waiting for condition k; none may show flag 16 before the hero
            // arrives.
            kid[k] = Game.findActor(spawner.counters[24 + k]);
            assertEquals(k, kid[k].attributes[17]);
            assertFalse(kid[k].hasFlag(16));
        }
        Flow.walkTo(host, 410);
        // The launch tick is kept so condition 3's delay can be measured in Game.timeValue ticks.
        int launched = Game.timeValue;
        assertTrue("entering launches the arena", spawner.hasFlag(8));
        // Either flag passes, so kid 0 counts whether it is still showing or already down.
        assertTrue("condition 0 comes at launch", kid[0].hasFlag(16) || kid[0].hasFlag(8192));
        assertTrue(DialogBox.textLoaded);
        Flow.walkTo(host, 560);
        assertEquals("the view stays on the arena", 400, Game.cameraX);
        assertEquals("and shows the screen's full height", 0, Game.cameraY);
        // 3 is not a key of the prompt, so the prompt stays up and kid 1 stays back; 5 and then 1
        // answer it.
        host.key("3");
        assertTrue("a wrong key leaves the prompt up", DialogBox.textLoaded);
        assertFalse("the arena waits for its prompt", kid[1].hasFlag(16));
        host.key("5");
        host.key("1");
        host.waitMs(1000);
        assertFalse(DialogBox.textLoaded);
        assertTrue("condition 1 comes in view", kid[1].hasFlag(16));
        boolean[] seen = new boolean[5];
        long end = System.currentTimeMillis() + 60000;
        // Ends when the game leaves state 4, the spawner sets 8192, or 60 s of real time pass, so
        // a stalled fight fails on the checks below instead of hanging.
        while (Game.state == 4 && !spawner.hasFlag(8192) && System.currentTimeMillis() < end) {
            Flow.fight(host, 380, 300);
            // Each condition is checked only on the first pass in which that kid shows; seen[] is
            // updated after these checks.
            if (kid[2].hasFlag(16) && !seen[2]) {
                assertTrue("condition 2 waits for kid 0's death", kid[0].hasFlag(8192));
            }
            if (kid[3].hasFlag(16) && !seen[3]) {
                assertTrue("condition 3 waits 4 s", Game.timeValue - launched >= 80);
            }
            if (kid[4].hasFlag(16) && !seen[4]) {
                assertTrue("condition 4 waits for kid 1's HP below 40", kid[1].counters[2] < 40);
            }
            for (int k = 0; k < 5; k++) {
                seen[k] |= kid[k].hasFlag(16) || kid[k].hasFlag(8192);
            }
            // Once all five are down, a 1.5 s wait gives the spawner time to finish before the
            // loop tests its flag again.
            if (!Flow.alive(kid[0]) && !Flow.alive(kid[1]) && !Flow.alive(kid[2]) && !Flow.alive(kid[3]) && !Flow.alive(kid[4])) {
                host.waitMs(1500);
            }
        }
        for (int k = 0; k < 5; k++) {
            assertTrue("kid " + k + " came and fell", kid[k].hasFlag(8192));
        }
        // The cleared arena shows the result from the stage's record.
        assertEquals(17, Game.state);
        assertEquals(24, SlotScreen.classVal);
        Player hero = Game.player;
        // Stars are recomputed from the hero's record: 1 for a best combo of 50 or more, 3 for
        // clearing within 120 s (else 1), 1 for at most 50 damage taken; e.g. combo 60, 100 s and
        // 70 damage give 1 + 3 + 0 = 4.
        int stars = (hero.maxCombo >= 50 ? 1 : 0) + (hero.elapsedFrames * Game.frameDelay / 1000 <= 120 ? 3 : 1)
                + (hero.damageTaken <= 50 ? 1 : 0);
        assertEquals(stars, SlotScreen.giftFrames);
        assertEquals(stars, SlotScreen.stageCounts[2]);
        // Waits at most 8 s (40 × 200 ms) for resultTimer to reach 45 before confirming.
        for (int i = 0; i < 40 && SlotScreen.resultTimer < 45; i++) {
            host.waitMs(200);
        }
        host.key("FIRE");
        assertEquals("confirm goes back to play", 4, Game.state);
        // The second check 200 ms later shows that play does not fall back into the result screen.
        host.waitMs(200);
        assertEquals(4, Game.state);
        Flow.walkTo(host, 860);
        assertTrue("the arena opened", Game.player.attributes[8] > 800);
        host.close();
    }
}
