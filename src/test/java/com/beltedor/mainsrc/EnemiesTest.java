/*
 * Enters stages 0, 1, 2, 7 and 8 and checks each kind of actor by its fields. attributes[8] and
 * [9] are x and y and attributes[3] the action state; counters[2] and [3] are current and maximum
 * HP. Fight.hold and Fight.go bracket every edit to actors, and waitFor waits up to a time limit
 * for a condition. Retiring other enemies isolates the actor under test, and a roll counter set to
 * 100 makes a random choice certain.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Every kind of enemy, and what else shares the stage, acting by its own rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EnemiesTest {
    /**
     * Each test sets host and hero through enter; close shuts the host after every test, failed
     * ones included.
     */
    private Host host;
    private Player hero;

    @After
    public void close() {
        host.close();
    }

    private void enter(int stage) {
        // Stage 0 starts through InStage.start, and any other stage as a new game in it.
        host = stage == 0 ? InStage.start() : Fight.newGameIn(stage);
        hero = Game.player;
    }

    private static int visible(int classId) {
        int n = 0;
        for (SpriteActor actor : Game.actors) {
            // Counts actors of the class that have flag 16 set and flag 8192, which the tests read
            // as gone, clear.
            if (actor != null && actor.attributes[0] == classId && actor.hasFlag(16) && !actor.hasFlag(8192)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void soldiersFollowTheirRouteBarrelsBurstOnThem() {
        enter(0);
        // Stage 0's first soldier walks route 0 of kk.bin: 2 px to the left a tick.
        Enemy patrol = (Enemy) Game.actors[Game.enemyIndices[0]];
        int x = patrol.attributes[8];
        int y = patrol.attributes[9];
        host.waitMs(1000);
        assertEquals(0, patrol.counters[37]);
        // A second of walking takes the soldier more than 20 px left, at the same y.
        assertTrue(patrol.attributes[8] < x - 20);
        assertEquals(y, patrol.attributes[9]);

        SpriteActor barrel = Game.actors[Game.objectIndices[1]];
        Enemy soldier = (Enemy) Game.actors[Game.enemyIndices[1]];
        Fight.hold(host);
        // Standing 25 px left of the barrel, the hero strikes it with FIRE held until it breaks.
        Fight.place(hero, barrel.attributes[8] - 25, barrel.attributes[9]);
        Fight.go();
        host.keyDown("FIRE");
        boolean burst = Fight.waitFor(host, 5000, () -> barrel.attributes[3] == 8);
        host.keyUp("FIRE");
        assertTrue("broken, the barrel bursts (state 8)", burst);
        Fight.hold(host);
        // The hero steps back; a soldier on his feet stands beside it.
        Fight.place(hero, barrel.attributes[8] - 120, barrel.attributes[9]);
        hero.setAction((short) 0);
        soldier.isFalling = false;
        // At 20 px right of the barrel the soldier is inside the blast; the hero, 120 px left, is
        // not.
        Fight.place(soldier, barrel.attributes[8] + 20, barrel.attributes[9]);
        soldier.setAction((short) 1);
        Fight.go();
        assertTrue("the blast hits the soldier beside it", Fight.waitFor(host, 2000, () -> soldier.finished));
        assertTrue("and the barrel is gone", Fight.waitFor(host, 2000, () -> barrel.hasFlag(8192)));
    }

    @Test
    public void aDeployedLieutenantFightsBesideTheHeroWhileDecorOnlyIdles() {
        enter(0);
        General lieutenant = (General) hero.companions.get("6");
        Fight.hold(host);
        // The companion menu's deploy.
        assertTrue(hero.deployCompanion(lieutenant));
        Fight.go();
        assertTrue(Fight.waitFor(host, 1000, () -> lieutenant.attributes[3] == 3));
        assertTrue("he goes for the soldiers and kills one", Fight.waitFor(host, 20000, () -> hero.levelProgress > 0));
        // The hero's attacks spend rage, so rage still at 999 shows that the kill was the
        // lieutenant's.
        assertEquals("the hero never struck", 999, hero.counters[4]);

        SpriteActor villager = Fight.first(9);
        SpriteActor torch = null;
        for (SpriteActor actor : Game.actors) {
            if (actor instanceof IdleUnit && actor.attributes[7] == 2) {
                torch = actor;
            }
        }
        // A final copy gives the lambda below an effectively final reference to the torch.
        SpriteActor flame = torch;
        for (int i = 0; i < Game.enemyCount; i++) {
            // attributes[1] is an actor's own index in Game.actors, so neither the villager nor
            // the torch is on the enemy list.
            assertTrue(Game.enemyIndices[i] != villager.attributes[1] && Game.enemyIndices[i] != torch.attributes[1]);
        }
        assertFalse(villager.canInteract(hero, 100));
        // A clone of the current animation state is compared with the live one; any change within
        // 500 ms shows the torch animating.
        short[] step = flame.animState.clone();
        assertTrue("the torch flickers on", Fight.waitFor(host, 500, () -> !java.util.Arrays.equals(step, flame.animState)));
    }

    @Test
    public void stageOneTrapBoulderAndAnEscapingWave() {
        enter(1);
        // 2 to 4 of the six wave soldiers run for the left edge; the rest stay hidden.
        int runners = 0;
        SpriteActor runner = null;
        for (int i = 0; i < Game.enemyCount; i++) {
            SpriteActor enemy = Game.actors[Game.enemyIndices[i]];
            // A soldier with counters[34] equal to 2 that is not yet gone counts as a runner.
            if (enemy.counters[34] == 2 && !enemy.hasFlag(8192)) {
                runners++;
                runner = enemy;
            }
        }
        assertEquals(Enemy.waveSize, runners);
        assertTrue(runners >= 2 && runners <= 4);
        int x = runner.attributes[8];
        host.waitMs(500);
        assertTrue(runner.attributes[8] < x - 20);

        SpriteActor trap = Fight.first(6);
        Fight.hold(host);
        // With the enemies retired, only the trap is left to hurt the hero standing on it.
        Fight.retireEnemies();
        Fight.place(hero, trap.attributes[8], trap.attributes[9]);
        Fight.go();
        assertTrue("the spikes hit the hero on them", Fight.waitFor(host, 3000, () -> hero.counters[2] < hero.counters[3]));
        // One hit takes the trap's attack, counters[6], less the hero's defence, counters[7]. HP
        // 100, attack 30 and defence 10 leave 80.
        assertEquals(hero.counters[3] - (trap.counters[6] - hero.counters[7]), hero.counters[2]);

        SpriteActor boulder = Fight.first(3);
        // Waiting for action 0 lets the hero recover from the hit before he is moved again.
        assertTrue(Fight.waitFor(host, 3000, () -> hero.attributes[3] == 0));
        Fight.hold(host);
        hero.counters[2] = hero.counters[3];
        Fight.place(hero, boulder.attributes[8] - 25, boulder.attributes[9]);
        // aiDirection and attributes[16] set to 1 turn the hero toward the boulder on his right.
        hero.aiDirection = 1;
        hero.attributes[16] = 1;
        Fight.go();
        assertEquals("it waits", 0, boulder.attributes[3]);
        host.key("FIRE");
        assertTrue("a hit sets it rolling", Fight.waitFor(host, 2000, () -> boulder.attributes[3] == 2));
        assertTrue("it runs the hero down", Fight.waitFor(host, 5000, () -> hero.counters[2] < hero.counters[3]));
        assertTrue(Fight.waitFor(host, 3000, () -> hero.attributes[3] == 0));
        Fight.hold(host);
        // With one HP left, the next hit breaks the boulder into state 6 or 7.
        boulder.counters[2] = 1;
        Fight.place(hero, boulder.attributes[8] - 25, boulder.attributes[9]);
        hero.aiDirection = 1;
        hero.attributes[16] = 1;
        Fight.go();
        host.keyDown("FIRE");
        boolean broken = Fight.waitFor(host, 10000, () -> boulder.attributes[3] == 6 || boulder.attributes[3] == 7);
        host.keyUp("FIRE");
        assertTrue(broken);
        assertTrue("it rolls away out of view", Fight.waitFor(host, 10000, () -> boulder.hasFlag(8192)));
    }

    @Test
    public void casterHazardBurstsAndRiderLanes() {
        enter(2);
        PlayerUnit caster = (PlayerUnit) Fight.first(4);
        Fight.hold(host);
        Fight.place(hero, caster.attributes[8] - 120, caster.attributes[9]);
        Fight.go();
        assertTrue("the caster strikes from afar", Fight.waitFor(host, 8000, () -> hero.counters[2] < hero.counters[3]));
        assertTrue(Fight.waitFor(host, 3000, () -> hero.attributes[3] == 0));
        Fight.hold(host);
        // One HP on the caster and full HP on the hero make the close fight a single blow.
        caster.counters[2] = 1;
        hero.counters[2] = hero.counters[3];
        Fight.place(hero, caster.attributes[8] - 25, caster.attributes[9]);
        // Whichever way the strike left him facing (pendingFrame), he turns to the caster.
        hero.pendingFrame = 1;
        hero.attributes[16] = 1;
        Fight.go();
        host.keyDown("FIRE");
        boolean down = Fight.waitFor(host, 3000, () -> caster.attributes[3] == 8);
        host.keyUp("FIRE");
        assertTrue(down);
        assertTrue(Fight.waitFor(host, 3000, () -> caster.hasFlag(8192)));

        Fight.hold(host);
        // After startStage(7), hero is read again so the checks below follow Game.player after the
        // switch.
        Game.startStage(7);
        hero = Game.player;
        Fight.retireEnemies();
        // With the enemies retired, the hero at 720, 184 meets the stage's spikes, class 5, and
        // riders, class 17.
        Fight.place(hero, 720, 184);
        Fight.go();
        assertTrue("spikes burst around the hero", Fight.waitFor(host, 3000, () -> visible(5) >= 2));
        assertTrue("riders charge along their lanes", Fight.waitFor(host, 8000, () -> visible(17) >= 2));
        SpriteActor rider = null;
        for (SpriteActor actor : Game.actors) {
            if (actor != null && actor.attributes[0] == 17 && actor.hasFlag(16) && !actor.hasFlag(8192)) {
                rider = actor;
            }
        }
        int x = rider.attributes[8];
        host.waitMs(500);
        // More than 30 px to the left in 500 ms shows the rider charging along its lane.
        assertTrue(rider.attributes[8] < x - 30);
        assertTrue("and they hurt", Fight.waitFor(host, 8000, () -> hero.counters[2] < hero.counters[3]));
    }

    @Test
    public void twoCastersSideBySideEachDrawTheirOwnStrikes() {
        enter(7);
        Fight.hold(host);
        PlayerUnit[] casters = new PlayerUnit[2];
        int n = 0;
        for (SpriteActor actor : Game.actors) {
            if (actor instanceof PlayerUnit) {
                // Collects the two casters; the enemies and shooters are retired so they do not
                // interfere.
                casters[n++] = (PlayerUnit) actor;
                // The chase over the leap is a 50% roll (counters[20]); the test makes it sure.
                actor.counters[20] = 100;
            } else if (actor instanceof Enemy || actor instanceof ShooterUnit) {
                Fight.retire(actor);
            }
        }
        assertEquals(2, n);
        Fight.place(hero, casters[0].attributes[8] - 100, casters[0].attributes[9]);
        Fight.go();
        assertTrue("a caster sends its strikes along a line", Fight.waitFor(host, 8000,
                () -> casters[0].attributes[3] == 5 || casters[1].attributes[3] == 5));
        int time = Game.timeValue;
        // A rise of more than 20 in Game.timeValue within 3 s shows that the stage keeps running
        // while both casters are drawn.
        assertTrue("the other one, drawn meanwhile, lets the stage play on", Fight.waitFor(host, 3000, () -> Game.timeValue > time + 20));
    }

    @Test
    public void theBossShootsVolleysAndEnragesBelowHalf() {
        enter(8);
        Enemy boss = (Enemy) Fight.first(2);
        Fight.hold(host);
        for (int i = 0; i < Game.enemyCount; i++) {
            if (Game.actors[Game.enemyIndices[i]] != boss) {
                Fight.retire(Game.actors[Game.enemyIndices[i]]);
            }
        }
        // Beyond his approach box the boss shoots on a 3% roll (counters[33]); the test makes it sure.
        short roll = boss.counters[33];
        boss.counters[33] = 100;
        Fight.place(hero, boss.attributes[8] - 150, boss.attributes[9]);
        int start = hero.attributes[8];
        Fight.go();
        assertTrue("a volley through BulletSpawner", Fight.waitFor(host, 5000, () -> visible(BulletSpawner.classId) > 0));
        assertTrue("an arrow hits", Fight.waitFor(host, 3000, () -> hero.counters[2] < hero.counters[3]));
        // The volleys' arrows land a few ticks apart: how many have hit by now depends on the machine.
        assertEquals("each arrow takes the boss's attack less the hero's defence", 0, (hero.counters[3] - hero.counters[2]) % (boss.counters[6] - hero.counters[7]));
        // start is the x before play resumed; ending left of it means he was pushed away from the
        // boss on his right.
        assertTrue("it knocks him back, away from the boss", Fight.waitFor(host, 1000, () -> hero.attributes[8] < start));

        Fight.hold(host);
        boss.counters[33] = roll;
        for (SpriteActor actor : Game.actors) {
            if (actor != null && actor.attributes[0] == BulletSpawner.classId) {
                Fight.retire(actor);
            }
        }
        hero.counters[2] = hero.counters[3];
        // On his feet, whichever hit he was reeling from.
        hero.setStatus(16384);
        // Setting HP to half the maximum, 150 of 301 for example, means the first blow takes him
        // below half.
        boss.counters[2] = (short) (boss.counters[3] / 2);
        Fight.place(hero, boss.attributes[8] - 25, boss.attributes[9]);
        Fight.go();
        // A one-element array lets the lambda record the state, and |= keeps it true once action
        // 32 has been seen, even if that action passes.
        boolean[] enraged = new boolean[1];
        host.keyDown("FIRE");
        Fight.waitFor(host, 3000, () -> enraged[0] |= boss.attributes[3] == 32);
        host.keyUp("FIRE");
        assertTrue("below half HP he enrages (action 32)", enraged[0]);
    }
}
