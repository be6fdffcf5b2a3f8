/*
 * Plays stage 1 through a Host and Fight's helpers to check four things: skill keys spend rage and
 * play their effect, the attack chain stops when rage runs out, rage comes back and auto-potion
 * drinks below half, and death leads to the death screen and then the menu. Every test starts with
 * stage1, which sets host and hero. The After method turns auto-potion off before closing the
 * host, because Game.autoPotion is static and would otherwise carry over into the next test.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import sms.billing.api.SmsBilling;

/** The hero past the tutorial, in stage 1: real HP and rage (101 and 100 at level 1). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FightStagesTest {
    private Host host;
    private Player hero;

    @After
    public void close() {
        Game.autoPotion = false;
        host.close();
    }

    private void stage1() {
        host = Fight.newGameIn(1);
        hero = Game.player;
        // These asserts check the hero first, because later expectations are computed from
        // counters[3] and counters[5]. A different starting hero then fails here instead of in a
        // later, harder-to-read assert.
        assertEquals(101, hero.counters[3]);
        assertEquals(100, hero.counters[5]);
    }

    /** Set by cast when the skill effect, effect 67 in slot 2, played. */
    private boolean effect;

    /** Presses key, waits for skill action and for the hero to stand again; the rage it began with. */
    private int cast(String key, int action) {
        // Waiting for action 0 before pressing means the action seen next is the one this key
        // starts.
        assertTrue(Fight.waitFor(host, 2000, () -> hero.attributes[3] == 0));
        // Clearing slot 2 and the flag keeps an effect left over from an earlier cast from
        // counting for this one.
        SpecialEffect.slotEffects[2] = null;
        effect = false;
        host.keyDown(key);
        // This is an array so the lambda can write to it. It stays -1 until the action shows, and
        // is then sampled only once, on that first poll. The skill test expects this value to
        // equal maximum rage less the skill's kind, so the cost is already taken when the action
        // first shows.
        int[] rage = {-1};
        boolean cast = Fight.waitFor(host, 1000, () -> {
            if (hero.attributes[3] == action && rage[0] < 0) {
                rage[0] = hero.counters[4];
            }
            return rage[0] >= 0;
        });
        // The key is released before the assert, so it is up whichever way the wait ended.
        host.keyUp(key);
        assertTrue("key " + key + " casts action " + action, cast);
        assertTrue(Fight.waitFor(host, 2000, () -> {
            SpecialEffect shown = SpecialEffect.slotEffects[2];
            // The |= keeps effect true once frame 67 has been seen in slot 2, even if the slot
            // changes before the hero stands again.
            effect |= shown != null && shown.frameOffset == 67;
            return hero.attributes[3] == 0;
        }));
        return rage[0];
    }

    @Test
    public void withoutEnoughRageTheChainStopsAndSaysSo() {
        stage1();
        // No rage comes back (counters[18] a second) however long the keys take.
        hero.counters[18] = 0;
        // Each cast starts only after the previous one is back to action 0. With no regeneration,
        // the three casts must leave exactly 0 rage.
        cast("9", 14);
        cast("9", 14);
        cast("7", 13);
        assertEquals(0, hero.counters[4]);
        // At 0 rage, FIRE must not start an action and must take nothing; only the type 9 text
        // appears.
        host.key("FIRE");
        assertTrue("rage insufficient (type 9) floats up", Fight.hasText(9));
        assertEquals(0, hero.attributes[3]);
        assertEquals(0, hero.counters[4]);
    }

    @Test
    public void skillKeysCostTheirRageAndPlayTheirEffectADisabledOneDoesNothing() {
        stage1();
        String[] keys = {"1", "3", "7", "9"};
        // Keys 1, 3, 7 and 9 go to skills 0 to 3 and to actions 11 to 14, in that order.
        for (int i = 0; i < 4; i++) {
            Fight.hold(host);
            // Rage is refilled while the game is held, so each cost is measured from a full bar.
            // For example, a maximum of 100 and a kind of 30 should give 70.
            hero.counters[4] = hero.counters[5];
            Fight.go();
            int rage = cast(keys[i], 11 + i);
            assertEquals("key " + keys[i], hero.counters[5] - hero.skills[i].getKind(), rage);
            assertTrue(hero.skills[i].getKind() > 0);
            assertTrue("key " + keys[i] + " plays the skill effect", effect);
        }
        // A skill a save left disabled does nothing.
        Fight.hold(host);
        hero.counters[4] = hero.counters[5];
        hero.skills[0].setEnabled(false);
        Fight.go();
        host.key("1");
        // With skill 0 disabled, 600 ms pass without action 11 and rage stays at its maximum.
        assertFalse(Fight.waitFor(host, 600, () -> hero.attributes[3] == 11));
        assertEquals(hero.counters[5], hero.counters[4]);
    }

    @Test
    public void rageComesBackOverTimeAndAutoPotionRefillsAtHalf() {
        stage1();
        cast("9", 14);
        cast("9", 14);
        // low is the rage once the second cast has ended.
        int low = hero.counters[4];
        // One regeneration step must add exactly counters[18]. A jump past low + counters[18]
        // between polls, or no change within 2.5 s, fails the wait.
        assertTrue(Fight.waitFor(host, 2500, () -> hero.counters[4] == low + hero.counters[18]));
        Item ragePotion = Item.create((short) 1, (short) 4);
        Item hpPotion = Item.create((short) 1, (short) 0);
        // A new hero owns 3 of the item created as (1, 4), which is used here as the rage potion;
        // (1, 0) is used as the HP potion.
        assertEquals(3, hero.countOf(ragePotion));

        Game.autoPotion = true;
        // Rage is still at or below half here, so turning on auto-potion must drink one rage
        // potion and lift rage above half.
        assertTrue(Fight.waitFor(host, 1000, () -> hero.counters[4] > hero.counters[5] / 2));
        assertEquals(2, hero.countOf(ragePotion));
        Fight.hold(host);
        // HP is set to half its maximum with integer division, so 101 gives 50. That must be low
        // enough for an HP potion to be drunk.
        hero.counters[2] = (short) (hero.counters[3] / 2);
        Fight.go();
        assertTrue(Fight.waitFor(host, 1000, () -> hero.countOf(hpPotion) == 2));
        assertTrue(hero.counters[2] > hero.counters[3] / 2);
    }

    @Test
    public void atNoHpHeDiesBackLeavesForTheMenuAnUnpaidReviveLeavesHimDead() {
        stage1();
        SpriteActor soldier = Game.actors[Game.enemyIndices[0]];
        Fight.hold(host);
        hero.counters[2] = 1;
        // The hero is put at 1 HP and 20 px from the stage's first enemy on its row, so the first
        // blow that lands kills him.
        Fight.place(hero, 200, soldier.attributes[9]);
        Fight.place(soldier, 220, soldier.attributes[9]);
        Fight.go();
        boolean[] dying = new boolean[1];
        assertTrue("dies", Fight.waitFor(host, 20000, () -> {
            // dying latches when action 33 is seen during the wait, so the animation must show
            // before state 17 is reached.
            dying[0] |= hero.attributes[3] == 33;
            return Game.state == 17;
        }));
        assertTrue("the death animation plays first", dying[0]);
        assertEquals(20, SlotScreen.classVal);
        assertTrue(hero.hasFlag(16384));

        host.key("FIRE");
        // FIRE on this screen goes to SmsBilling, which reports UNPAID here. State 17, classVal 20
        // and HP at or below 0 all stay as they were.
        assertEquals("the revive purchase is asked and answered unpaid", SmsBilling.UNPAID, SmsBilling.getResult());
        assertEquals(17, Game.state);
        assertEquals(20, SlotScreen.classVal);
        assertTrue(hero.counters[2] <= 0);

        host.key("RSK");
        // RSK returns to state 2 and clears Game.player.
        assertEquals(2, Game.state);
        assertNull(Game.player);
    }
}
