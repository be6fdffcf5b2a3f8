/*
 * Plays the trial end to end by keys: it turns on auto-potion and fights stages 0 and 1 for up to
 * 60 s each. It clears stage 2's arena, fights there for up to 30 s and opens every chest on the
 * way. It then uses the save point, taps to refuse the activation, and waits for state 17 and the
 * closing message.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import sms.billing.api.SmsBilling;

/**
 * The trial as a new hero plays it, by keys alone: stages 0 to 2 with their chests, stage 2's
 * arena and save point, the activation and, unpaid, the trial's end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrialTest {
    /** The system tab's third entry: potions from the bag at half HP or rage; back to play. */
    private static void autoPotion(Host host) {
        InStage.openTab(host, 6);
        // The keys reach the entry and turn it on, then RSK is pressed up to four times until play
        // resumes.
        InStage.keys(host, "DOWN", "DOWN", "DOWN", "FIRE", "FIRE");
        for (int i = 0; i < 4 && Game.state != 4; i++) {
            host.key("RSK");
        }
        assertTrue(Game.autoPotion);
        assertEquals(4, Game.state);
    }

    @Test
    public void aNewHeroClearsTheTrialAndMeetsTheActivation() {
        Host host = InStage.start();
        autoPotion(host);
        for (int stage = 0; stage < 2; stage++) {
            Flow.fight(host, 0, 60000);
            Flow.openChest(host);
            Flow.nextStage(host);
        }
        Flow.clearArena(host);
        Flow.fight(host, 0, 30000);
        Flow.openChest(host);
        // One level from each of three chests takes the hero from 1 to 4.
        assertEquals("a level from each chest", 4, Game.player.counters[0]);
        Flow.useSavePoint(host);
        assertTrue("the activation (" + ItemPurchase.itemNames[0] + ") is asked for", Game.dialogOpen);
        host.tap(400, 240);
        assertEquals(SmsBilling.UNPAID, SmsBilling.getResult());
        // waitState must see state 17 within 1 s of the refusal.
        assertTrue(host.waitState(17, 1000));
        host.key("FIRE");
        assertEquals("试玩战场结束，按返回进入战役选择！", SlotScreen.messageText);
        host.close();
    }
}
