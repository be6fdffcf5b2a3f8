/*
 * Checks fight rules on a stage's own actors. The damage formulas of canInteract are checked for
 * enemies and for the hero. Projectiles and spawned copies must take and give back actor slots.
 * Leaving stage 0 must end the tutorial, a lieutenant must walk between his states, and chests and
 * coins must give their gold, experience and items. Each test starts a game, holds the loop with
 * Fight.hold before editing counters or positions, and uses Fight.go when it waits on an outcome.
 * The After method clears Game.paused and closes the host, so a held loop never carries into the
 * next test.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The rules the fight rests on, checked on a stage's own actors with the loop held. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FightRulesTest {
    /**
     * Each test sets host and hero so the After method can close the host.
     */
    private Host host;
    private Player hero;

    @After
    public void close() {
        Game.paused = false;
        host.close();
    }

    @Test
    public void damageOnEnemiesAndOnTheHero() {
        host = InStage.start();
        hero = Game.player;
        Enemy soldier = (Enemy) Game.actors[Game.enemyIndices[1]];
        Fight.hold(host);
        // The soldier is set to 500 HP of 1000, and each power passed is his defence counters[7]
        // plus an offset, so the loss equals the offset: 100 takes 500 to 400.
        int defence = soldier.counters[7];
        soldier.counters[3] = 1000;
        soldier.counters[2] = 500;
        soldier.canInteract(hero, 100 + defence);
        assertEquals("power less defence", 400, soldier.counters[2]);
        // Power equal to defence gives 0, which is raised to 1: 400 becomes 399.
        soldier.canInteract(hero, defence);
        assertEquals("at least 1", 399, soldier.counters[2]);
        // isBoosted doubles 100 to 200: 399 becomes 199.
        soldier.isBoosted = true;
        soldier.canInteract(hero, 100 + defence);
        assertEquals("a crit doubles", 199, soldier.counters[2]);
        soldier.isBoosted = false;
        // A moveAccumulator of 20 periods counts as 20 hits in a row: 100 plus 2% is 102, so 199
        // drops to 97. It is zeroed afterwards so later hits are plain.
        hero.moveAccumulator = 20 * hero.movePeriod;
        soldier.canInteract(hero, 100 + defence);
        assertEquals("20 hits in a row add 2%", 97, soldier.counters[2]);
        hero.moveAccumulator = 0;

        Enemy other = (Enemy) Game.actors[Game.enemyIndices[2]];
        hero.counters[2] = 500;
        hero.canInteract(other, 20);
        // The hero loses the enemy's counters[6] plus the 20 passed, less his defence counters[7].
        assertEquals("attack + bonus - defence", 500 - (other.counters[6] + 20 - hero.counters[7]), hero.counters[2]);
        hero.counters[2] = 500;
        hero.canInteract(other, -100);
        // A bonus of -100 leaves nothing, so the loss is random(6), 0 to 5, and HP ends between
        // 495 and 500.
        assertTrue("at most 0 becomes random(6)", hero.counters[2] > 494 && hero.counters[2] <= 500);
        // HP set to exactly the coming hit would reach 0, but in the tutorial it stops at 1.
        int hit = other.counters[6] + 20 - hero.counters[7];
        hero.counters[2] = (short) hit;
        hero.canInteract(other, 20);
        assertEquals("the tutorial leaves 1 HP, also for a hit of exactly his HP", 1, hero.counters[2]);
        // bgShorts[31] at 6, the value stage 1 sets below, lifts that limit: the same hit now
        // leaves attributes[3] at 33 and flag 16384 set.
        Game.bgShorts[31] = 6;
        hero.counters[2] = (short) hit;
        hero.canInteract(other, 20);
        assertEquals(33, hero.attributes[3]);
        assertTrue(hero.hasFlag(16384));
        // bgShorts[31] goes back to 0, then setStatus(16384) and full HP ready the hero for the
        // live part below.
        Game.bgShorts[31] = 0;
        hero.setStatus(16384);
        hero.counters[2] = hero.counters[3];

        // The hero's hit: a crit (crit rate 100) shakes the screen; the soldier slides away.
        soldier.counters[2] = soldier.counters[3];
        // A crit rate of 100 makes the hero's next hit a crit.
        hero.counters[8] = 100;
        Fight.place(hero, 200, hero.attributes[9]);
        Fight.place(soldier, 225, hero.attributes[9]);
        soldier.pendingFrame = 0;
        Fight.go();
        // FIRE stays down until the soldier loses HP or two seconds pass, then is let go.
        host.keyDown("FIRE");
        boolean struck = Fight.waitFor(host, 2000, () -> soldier.counters[2] < soldier.counters[3]);
        host.keyUp("FIRE");
        assertTrue(struck);
        assertTrue("the screen shakes", Fight.waitFor(host, 500, () -> shakeTicks() > 0));
        int loss = soldier.counters[3] - soldier.counters[2];
        // A loss of at least twice attack less defence shows the crit doubled the hit.
        assertTrue("doubled: " + loss, loss >= 2 * (hero.counters[6] - defence));
        assertTrue("knocked away from the hero", Fight.waitFor(host, 500, () -> soldier.attributes[8] > 230));
    }

    private static int shakeTicks() {
        try {
            // shakeTicks is read by reflection through MenuTest.field; any exception there turns
            // into an AssertionError so the test fails on it.
            return (Integer) MenuTest.field(Game.class, "shakeTicks");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void projectilesAndCopiesUseAndGiveBackSlots() {
        // Stage 8, whose actor of class 2 is the boss whose volleys are checked here.
        host = Fight.newGameIn(8);
        hero = Game.player;
        Enemy boss = (Enemy) Fight.first(2);
        Fight.hold(host);
        Fight.retireEnemies();
        Fight.place(hero, 200, boss.attributes[9]);
        // The free slot is taken before the volley; the first arrow must land in it.
        int free = Game.findFreeSlot();
        BulletSpawner.spawnBullet("test", 0, true, (short) 300, boss.attributes[9], 20, boss);
        assertEquals("volley 0 is three arrows", 3, count(BulletSpawner.classId));
        SpriteActor arrow = Game.actors[free];
        assertEquals(BulletSpawner.classId, arrow.attributes[0]);
        // The two that fly off the hero's row may reach him ticks later; without them one hit lands.
        for (SpriteActor other : Game.actors) {
            if (other != null && other != arrow && other.attributes[0] == BulletSpawner.classId) {
                Fight.retire(other);
            }
        }
        Fight.go();
        assertTrue("it flies left", Fight.waitFor(host, 500, () -> arrow.attributes[8] < 290));
        assertTrue("the arrow on the hero's row hits him", Fight.waitFor(host, 2000, () -> hero.counters[2] < hero.counters[3]));
        // Boss attack less hero defence, taken once, shows exactly one arrow hit.
        assertEquals(hero.counters[3] - (boss.counters[6] - hero.counters[7]), hero.counters[2]);
        // attributes[3] of 24 is the hero's reaction to a level 1 hit.
        assertEquals("hit level 1: reaction 24", 24, hero.attributes[3]);
        assertTrue("spent or gone past their 40 ticks", Fight.waitFor(host, 3000, () -> count(BulletSpawner.classId) == 0));

        Fight.hold(host);
        // After the arrows are spent, the same slot is found free again.
        assertEquals("a spent arrow's slot is free again", free, Game.findFreeSlot());
        SpriteActor template = Game.actors[1];
        assertTrue("the drop template is hidden too, but the stage's own", template.hasFlag(8192));
        // Copies go in slots after the stage's own spawn entries.
        assertTrue(free >= Game.spawnData.length);
        SpriteActor copy = Game.spawnCopy(template);
        assertSame(copy, Game.actors[free]);
        // Every empty or arrow slot from 1 on is filled with the copy so no slot is free; the
        // cloned array is put back afterwards, which restores the stage's slots.
        SpriteActor[] full = Game.actors.clone();
        for (int i = 1; i < Game.actors.length; i++) {
            if (Game.actors[i] == null || Game.actors[i].attributes[0] == BulletSpawner.classId) {
                Game.actors[i] = copy;
            }
        }
        BulletSpawner.spawnBullet("test", 0, false, (short) 300, boss.attributes[9], 20, boss);
        assertEquals("no slot, no arrow", 0, count(BulletSpawner.classId));
        Game.actors = full;
    }

    private static int count(int classId) {
        int n = 0;
        for (SpriteActor actor : Game.actors) {
            // Only actors with flag 8 count, as in Fight.first.
            if (actor != null && actor.attributes[0] == classId && actor.hasFlag(8)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void leavingStageZeroEndsTheTutorialEachStageHasItsWaveTheLieutenantFollows() {
        host = InStage.start();
        hero = Game.player;
        // In the tutorial the hero's maximum HP is 999; after the move to stage 1 it is his real
        // 101.
        assertEquals(999, hero.counters[3]);
        General lieutenant = (General) hero.companions.get("6");
        Fight.hold(host);
        // The lieutenant is deployed before the move, so enterStage carries him into stage 1.
        hero.deployCompanion(lieutenant);
        // The stage-end menu's way on: the same hero enters the next stage.
        Game.enterStage(1, (short) 100, (short) 170, 1, false);
        assertEquals(6, Game.bgShorts[31]);
        assertEquals("real maxima", 101, hero.counters[3]);
        // attributes[1] holds the lieutenant's slot in Game.actors.
        assertSame("the deployed lieutenant comes along", lieutenant, Game.actors[lieutenant.attributes[1]]);
        assertTrue(lieutenant.hasFlag(8) && lieutenant.hasFlag(16));
        // The number of runners equals Enemy.waveSize after a fresh entry and again after a
        // reload.
        assertEquals(Enemy.waveSize, runners());
        Game.reloadStage(1);
        assertTrue("a retry forms a wave again", Enemy.waveSize >= 2 && runners() == Enemy.waveSize);
        Fight.go();
        // attributes[3] reaching 3 is his fighting state.
        assertTrue("the lieutenant fights", Fight.waitFor(host, 2000, () -> lieutenant.attributes[3] == 3));
        Fight.hold(host);
        // Starting stage 0 again keeps the real maximum of 101, with no tutorial values.
        Game.startStage(0);
        assertEquals("stage 0 again is no tutorial", 101, Game.player.counters[3]);
    }

    @Test
    public void aLieutenantStopsOnArrivalAndSetsOffAgainTowardTheHero() {
        host = InStage.start();
        hero = Game.player;
        General lieutenant = (General) hero.companions.get("6");
        // Step by step with the loop held: he walks up to the hero, who then moves on.
        Fight.hold(host);
        Fight.retireEnemies();
        hero.deployCompanion(lieutenant);
        Fight.place(hero, 300, hero.attributes[9]);
        Fight.place(lieutenant, 200, hero.attributes[9]);
        // His state machine is stepped directly, at most 40 times, until he is in state 1 and past
        // x 200.
        for (int i = 0; i < 40 && !(lieutenant.attributes[3] == 1 && lieutenant.attributes[8] > 200); ++i) {
            lieutenant.runStateMachine();
        }
        assertEquals("arrived beside the hero", 1, lieutenant.attributes[3]);
        int x = lieutenant.attributes[8];
        int y = lieutenant.attributes[9];
        // The hero moves 100 further on; one step must put the lieutenant in state 3 without
        // moving him back or off his row.
        Fight.place(hero, 400, hero.attributes[9]);
        lieutenant.runStateMachine();
        assertEquals(3, lieutenant.attributes[3]);
        assertTrue("his first step is no step back", lieutenant.attributes[8] >= x && lieutenant.attributes[9] == y);
    }

    private static int runners() {
        int n = 0;
        for (int i = 0; i < Game.enemyCount; i++) {
            SpriteActor enemy = Game.actors[Game.enemyIndices[i]];
            // Runners are enemies with counters[34] at 2 that have not been retired with flag
            // 8192.
            if (enemy.counters[34] == 2 && !enemy.hasFlag(8192)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void aChestOpensOnceForGoldExperienceItemsAndEquipmentACoinBecomesGold() {
        // Stage 1, whose actor of class 16 is the chest.
        host = Fight.newGameIn(1);
        hero = Game.player;
        AnimFrameSet chest = (AnimFrameSet) Fight.first(16);
        Fight.hold(host);
        Fight.retireEnemies();
        // The first open is refused while the hero stands away from the chest.
        assertFalse("only for a hero standing on it", chest.open(hero));
        // The hero is put 8 left of the chest, then walks right and presses FIRE to open it.
        Fight.place(hero, chest.attributes[8] - 8, chest.attributes[9]);
        // The chest's counters name its contents: item id counters[16], count counters[17], gold
        // counters[14], experience counters[15], equipment count counters[19].
        Item potion = Item.create((short) 1, chest.counters[16]);
        int potions = hero.countOf(potion);
        int owned = hero.equipped.size();
        int need = hero.levelThreshold;
        Fight.go();
        host.keyDown("RIGHT");
        host.waitMs(100);
        host.key("FIRE");
        host.keyUp("RIGHT");
        // attributes[7] at 1 marks the chest open.
        assertTrue(Fight.waitFor(host, 1000, () -> chest.attributes[7] == 1));
        assertEquals(chest.counters[14], hero.gold);
        // A trial chest holds the experience of the hero's next level.
        assertTrue(chest.counters[15] >= need);
        // counters[0] becoming 2 follows the experience reaching the levelThreshold taken before
        // opening.
        assertTrue(Fight.waitFor(host, 1000, () -> hero.counters[0] == 2));
        assertEquals(potions + chest.counters[17], hero.countOf(potion));
        assertEquals(owned + chest.counters[19], hero.equipped.size());
        Fight.hold(host);
        Fight.place(hero, chest.attributes[8], chest.attributes[9]);
        // A second open on the chest is refused, and gold stays at the chest's amount.
        assertFalse("once", chest.open(hero));
        assertEquals(chest.counters[14], hero.gold);

        // A coin as a kill drops it: a copy of the stage's coin, at rest, walked over. The chest
        // stands in the corner: the coin hops out well left of it, clear of the edge.
        Bouncer coin = (Bouncer) Game.spawnCopy(Game.findSprite(EnemySprite.bouncerSpriteType));
        coin.setPosition((short) (hero.attributes[8] - 120), hero.attributes[9]);
        // The copy goes into General.interactables as well as its actor slot.
        General.interactables.addElement(coin);
        int gold = hero.gold;
        Fight.go();
        // attributes[3] at 0 is the coin at rest.
        assertTrue(Fight.waitFor(host, 2000, () -> coin.attributes[3] == 0));
        Fight.hold(host);
        // The hero is put 16 left of the coin and walks right onto it.
        Fight.place(hero, coin.attributes[8] - 16, coin.attributes[9]);
        Fight.go();
        host.keyDown("RIGHT");
        boolean picked = Fight.waitFor(host, 1500, () -> hero.gold > gold);
        host.keyUp("RIGHT");
        assertTrue(picked);
        assertEquals(gold + coin.counters[14], hero.gold);
        // A floating text of type 3 appears with the pickup.
        assertTrue(Fight.hasText(3));
    }
}
