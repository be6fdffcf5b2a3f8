/*
 * Drives the hero into the paid shop from the lieutenants tab, taps every icon there, then lets
 * the hero die to reach the revive offer, with billing answering unpaid the whole time. Afterwards
 * it checks that counters[2], rage, gold and lieutenants are unchanged, and reads the SMSListener
 * log to find one failure per purchase, in the order the offers were made.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import sms.billing.api.SmsBilling;

/**
 * Every item the game sells reaches the billing service from where the game offers it; the
 * stand-in answers unpaid, so nothing changes and each failure is logged.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseTest {
    /** The failures logged so far, one per purchase. */
    static List<String> failures() {
        // Gathers every message logged under SMSListener, in log order. The test matches entry i
        // against the i-th item sold, so that order matters.
        List<String> items = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SMSListener")) {
            items.add(item.msg);
        }
        return items;
    }

    /** From play: the lieutenants tab, Xu Chu's unlock offer, accepted: the paid shop. */
    static void openPaidShop(Host host) {
        // Tab 5, then the keys that accept the offer. The assert confirms the paid shop (classVal
        // 25) is open before any icon is tapped.
        InStage.openTab(host, 5);
        InStage.keys(host, "DOWN", "RIGHT", "FIRE", "FIRE");
        assertEquals(25, SlotScreen.classVal);
    }

    /** Play until the hero falls: stage 1, past the tutorial, with 1 HP among the soldiers. */
    static void die(Host host) {
        Flow.useSavePoint(host);
        host.key("FIRE");
        host.key("FIRE");
        assertTrue(host.waitState(4, 3000));
        // As SoundEffectTest notes, past the tutorial a hit can kill. With counters[2] at 1, one
        // hit is enough.
        Game.bgShorts[31] = 6;
        Game.player.counters[2] = 1;
        Flow.walkTo(host, 300);
        // Polls at most 100 times, 100 ms apart, so about 10 s, and stops as soon as state leaves
        // 4.
        for (int i = 0; i < 100 && Game.state == 4; i++) {
            host.waitMs(100);
        }
        assertEquals("death asks for the revive", 20, SlotScreen.classVal);
    }

    @Test
    public void everyOfferReachesBillingAndUnpaidChangesNothing() {
        Host host = InStage.start();
        Player hero = Game.player;
        // These values sit far from both ends, so a paid heal or refill would show as a change.
        hero.counters[2] = 300;
        hero.counters[4] = 200;
        host.tap(640, 56);
        host.tap(740, 56);
        openPaidShop(host);
        // Taps the icons in index order. Each tap raises one purchase, which billing answers
        // unpaid.
        for (int i = 0; i < SlotScreen.iconIds.length; i++) {
            SkillTest.tapIcon(host, i);
        }
        assertEquals(SmsBilling.UNPAID, SmsBilling.getResult());
        assertEquals(300, hero.counters[2]);
        // Rage comes back by counters[18] a second while play runs, so not the 200 set: far from full.
        assertTrue("the unpaid rage refill fills nothing", hero.counters[4] < hero.counters[5]);
        assertEquals(0, hero.gold);
        assertEquals(1, hero.companions.size());
        // Leaves the shop for play (state 4), so the death that follows adds the revive offer as
        // one more purchase.
        host.key("RSK");
        assertEquals(4, Game.state);
        die(host);
        // Accepting the revive also goes to billing. Unpaid, the hero stays fallen.
        host.key("FIRE");
        host.waitMs(300);
        assertEquals("still fallen", 17, Game.state);
        List<String> failures = failures();
        // Indices into ItemPurchase.itemNames, in the order the offers were made. The shop icons
        // come first and the revive comes last, so 13 failures are expected in all.
        int[] sold = {8, 9, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 1};
        assertEquals(sold.length, failures.size());
        for (int i = 0; i < sold.length; i++) {
            // startsWith lets the log carry more text after the item name. The logged message
            // itself is the text shown if this fails.
            assertTrue(failures.get(i), failures.get(i).startsWith("计费失败!硬计费点:[" + ItemPurchase.itemNames[sold[i]] + "]"));
        }
        host.close();
    }
}
