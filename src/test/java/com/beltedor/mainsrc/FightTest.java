/*
 * Exercises the hero's moves in the tutorial stage, started with InStage.start: dashing into a
 * barrel, the three-hit FIRE chain and its rage cost, the combo counter, taking a hit and being
 * knocked back, and a kill that levels him up and drops a sword. Actors are always moved between
 * Fight.hold and Fight.go. chain keeps a held attack going by putting the soldier back in front of
 * the hero after every loss, and recording actions, rage and losses as they change. The static
 * helpers scan SpecialEffect.activeEffects and General.interactables for what the asserts need.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The hero's moves in stage 0, the tutorial stage, from a new game: each test puts a soldier
 * where the move needs it, then plays the keys. x 200 keeps the hero clear of the tutorial's
 * trigger.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FightTest {
    private Host host;
    private Player hero;

    @After
    public void close() {
        host.close();
    }

    /** Stage 0 with the hero at x 200 and soldier k (0..2 in the stage's order) dx ahead of him. */
    private SpriteActor soldierAhead(int k, int dx) {
        host = InStage.start();
        hero = Game.player;
        SpriteActor soldier = Game.actors[Game.enemyIndices[k]];
        Fight.hold(host);
        // Both go on the hero's current row, so only x differs. For example, dx 25 puts the
        // soldier at x 225.
        Fight.place(hero, 200, hero.attributes[9]);
        Fight.place(soldier, 200 + dx, hero.attributes[9]);
        Fight.go();
        return soldier;
    }

    @Test
    public void holdingRightDashesAndHitsWhatItMeets() {
        // No soldierAhead here, because the target is the stage's second barrel.
        host = InStage.start();
        hero = Game.player;
        // The second barrel of stage 0, 100 px ahead on the hero's row.
        SpriteActor barrel = Game.actors[Game.objectIndices[1]];
        Fight.hold(host);
        Fight.place(hero, barrel.attributes[8] - 100, barrel.attributes[9]);
        Fight.go();
        boolean[] dashed = new boolean[1];
        host.keyDown("RIGHT");
        // dashed latches if action 9 is seen on any poll. The wait ends as soon as the barrel's HP
        // is below its maximum.
        boolean hit = Fight.waitFor(host, 2000, () -> {
            dashed[0] |= hero.attributes[3] == 9;
            return barrel.counters[2] < barrel.counters[3];
        });
        host.keyUp("RIGHT");
        assertTrue("held right runs as action 9", dashed[0]);
        assertTrue("the run hit the barrel in its way", hit);
        // The barrel loses exactly the hero's attack. For example, an attack of 20 on a barrel at
        // 50 leaves it 30.
        assertEquals("attack + (hit level 1 - 1) * 20", barrel.counters[3] - hero.counters[6], barrel.counters[2]);
    }

    /**
     * Holds the attack key for n hits on soldier, which is put back in reach after each one. Each
     * hit adds the soldier's loss to losses; rage gets the hero's rage at each change, actions his
     * actions.
     */
    private void chain(SpriteActor soldier, int n, List<Integer> losses, List<Integer> rage, List<Integer> actions) {
        // hp is the last HP seen, so each change adds one loss. For example, going from 100 to 88
        // adds 12.
        int hp = soldier.counters[2];
        host.keyDown("FIRE");
        long end = System.currentTimeMillis() + 5000;
        // Polls every 10 ms for up to 5 s. It can return with fewer than n losses, which the
        // caller's size assert then catches.
        while (losses.size() < n && System.currentTimeMillis() < end) {
            int action = hero.attributes[3];
            // Each list takes a value only when it differs from the last one, so a long action or
            // a steady rage is recorded once per stretch.
            if (actions.isEmpty() || actions.get(actions.size() - 1) != action) {
                actions.add(action);
            }
            if (rage.isEmpty() || rage.get(rage.size() - 1) != hero.counters[4]) {
                rage.add((int) hero.counters[4]);
            }
            if (soldier.counters[2] != hp) {
                losses.add(hp - soldier.counters[2]);
                hp = soldier.counters[2];
                // After every hit, the soldier is held, its isFalling is cleared, and it is put
                // back 25 px ahead on the hero's row. This keeps the next blow of the held chain
                // in reach.
                Fight.hold(host);
                ((Enemy) soldier).isFalling = false;
                Fight.place(soldier, hero.attributes[8] + 25, hero.attributes[9]);
                Fight.go();
            }
            host.waitMs(10);
        }
        host.keyUp("FIRE");
    }

    @Test
    public void okRunsTheThreeHitChainForRageEachHitAttackLessDefence() {
        SpriteActor soldier = soldierAhead(1, 25);
        List<Integer> actions = new ArrayList<>();
        List<Integer> losses = new ArrayList<>();
        List<Integer> rage = new ArrayList<>();
        chain(soldier, 3, losses, rage, actions);
        // Actions 5, 6 and 7 must all appear among the recorded ones, in any order.
        assertTrue(actions.toString(), actions.containsAll(List.of(5, 6, 7)));
        assertEquals(3, losses.size());
        int attack = hero.counters[6];
        int defence = soldier.counters[7];
        for (int loss : losses) {
            // attack + random(10)% of it - defence, doubled on a crit
            boolean plain = loss >= attack - defence && loss <= attack + attack * 9 / 100 - defence;
            boolean crit = loss >= 2 * (attack - defence) && loss <= 2 * (attack + attack * 9 / 100 - defence);
            assertTrue(losses.toString(), plain || crit);
        }
        // Every hit of the chain costs counters[17] rage, also one the soldier evades.
        assertEquals(999, (int) rage.get(0));
        assertTrue(rage.size() >= 4);
        for (int i = 1; i < rage.size(); i++) {
            assertEquals(rage.toString(), rage.get(i - 1) - hero.counters[17], (int) rage.get(i));
        }
    }

    @Test
    public void comboCountsHitsAtTheTopRightAndStartsOverAfterAPause() {
        SpriteActor soldier = soldierAhead(1, 25);
        chain(soldier, 3, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        // moveAccumulator / movePeriod is the count these asserts treat as the combo.
        int count = hero.moveAccumulator / hero.movePeriod;
        assertTrue(count >= 3);
        assertTrue("the count's digit (effect frame 10 + count) shows at the top right",
                Fight.waitFor(host, 500, () -> comboDigit(10 + hero.moveAccumulator / hero.movePeriod)));
        // The count must drop back to 0 within 4 s of the last hit, while maxCombo keeps the best
        // count.
        assertTrue(Fight.waitFor(host, 4000, () -> hero.moveAccumulator / hero.movePeriod == 0));
        assertTrue(hero.maxCombo >= 3);
        assertTrue("the count leaves the screen", Fight.waitFor(host, 1000, () -> !comboDigit(10 + hero.maxCombo)));
    }

    private static boolean comboDigit(int frame) {
        // Iterates over a clone of the array and skips null entries.
        for (SpecialEffect effect : SpecialEffect.activeEffects.clone()) {
            if (effect != null && effect.frameOffset == frame && effect.posX > GameConstants.screenWidth / 2 && effect.posY < 100) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aHitHurtsAndKnocksBackAndInTheTutorialNeverKills() {
        SpriteActor soldier = soldierAhead(1, 20);
        int[] at = new int[2];
        // at is written on every poll, including the one that ends the wait, so it holds both x
        // positions at the moment the hit is seen.
        assertTrue("the soldier attacks", Fight.waitFor(host, 15000, () -> {
            at[0] = hero.attributes[8];
            at[1] = soldier.attributes[8];
            return hero.counters[2] < 999;
        }));
        int loss = 999 - hero.counters[2];
        // Example: a soldier attack of 15 against a hero defence of 10 costs 20 HP.
        assertEquals("its attack twice less the hero's defence", 2 * soldier.counters[6] - hero.counters[7], loss);
        assertTrue("the damage floats up", Fight.hasText(13));
        assertTrue("knocked back, away from the soldier",
                Fight.waitFor(host, 1000, () -> (hero.attributes[8] - at[0]) * (at[0] - at[1]) > 0));

        Fight.hold(host);
        // HP is set to exactly one such loss, so an equal hit would bring it to 0.
        hero.counters[2] = (short) loss;
        Fight.place(soldier, hero.attributes[8] + 20, hero.attributes[9]);
        Fight.go();
        assertTrue(Fight.waitFor(host, 15000, () -> hero.counters[2] != loss));
        assertEquals("a killing hit leaves 1 HP while the tutorial flag holds", 1, hero.counters[2]);
        host.waitMs(500);
        // Half a second later, the hero is not flagged 16384 and play is still in state 4.
        assertFalse(hero.hasFlag(16384));
        assertEquals(4, Game.state);
    }

    @Test
    public void aKillGivesExperienceALevelAndDropsPickedUpByWalkingOverThem() {
        // Soldier 0 is used because the second half of the test looks for its drop.
        Enemy soldier = (Enemy) soldierAhead(0, 25);
        Fight.hold(host);
        // A hero one soldier short of his next level, and a wounded soldier.
        hero.levelProgress = hero.levelThreshold - soldier.stats[11];
        // At 5 HP, the blow from key 5 kills the soldier.
        soldier.counters[2] = 5;
        int points = hero.counters[11];
        Fight.go();
        host.key("5");
        assertTrue("killed", Fight.waitFor(host, 2000, () -> soldier.hasFlag(16384)));
        // Level 2 resets progress to 0, adds 2 to counters[11], refills HP to its maximum and
        // shows frame 62 in slot 0.
        assertTrue(Fight.waitFor(host, 1000, () -> hero.counters[0] == 2));
        assertEquals(0, hero.levelProgress);
        assertEquals(points + 2, hero.counters[11]);
        assertEquals(hero.counters[3], hero.counters[2]);
        assertEquals("the level-up effect", 62, SpecialEffect.slotEffects[0].frameOffset);

        // The first soldier of stage 0 always drops the starter sword.
        assertTrue(Fight.waitFor(host, 3000, () -> dropAtRest() != null));
        EnemySprite sword = dropAtRest();
        int owned = hero.equipped.size();
        host.keyDown("RIGHT");
        // Picking the drop up adds one to equipped, removes the sword from interactables and shows
        // text type 5.
        boolean picked = Fight.waitFor(host, 2000, () -> hero.equipped.size() == owned + 1);
        host.keyUp("RIGHT");
        assertTrue(picked);
        assertFalse(General.interactables.contains(sword));
        assertTrue(Fight.hasText(5));
    }

    private static EnemySprite dropAtRest() {
        // Scans a copy. Bouncer entries are skipped before the cast, because every other entry is
        // cast to EnemySprite.
        for (Object drop : General.interactables.toArray()) {
            // counters[14] 1: equipment (2 would be a consumable)
            if (!(drop instanceof Bouncer) && ((EnemySprite) drop).counters[14] == 1 && ((EnemySprite) drop).attributes[3] == 0) {
                return (EnemySprite) drop;
            }
        }
        return null;
    }
}
