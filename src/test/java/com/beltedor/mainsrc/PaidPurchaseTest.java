/*
 * Runs one long sequence of purchases in stage 0 while SmsBilling answers paid. The sequence
 * covers the HP and rage icons, the ten paid-shop icons and a revive after death. After each
 * purchase it checks the change on the Player and that save.yssg was rewritten, through
 * savedAgain. The @After hook sets billing back to unpaid for the next test.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import sms.billing.api.SmsBilling;

/** With the billing stand-in answering paid, each item does what it sells, and a save follows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaidPurchaseTest {
    private File file;
    /**
     * Starts empty, so the first call counts any save that already exists as written.
     */
    private byte[] last = new byte[0];

    @After
    public void unpaid() {
        SmsBilling.answerPaid(false);
    }

    /** True when the save has been written again since the last call. */
    private boolean savedAgain() throws Exception {
        // Compares the whole file with the bytes from the previous call, so each call sees only
        // the writes since then. Reading throws if the file is missing.
        byte[] now = Files.readAllBytes(file.toPath());
        boolean changed = !Arrays.equals(now, last);
        last = now;
        return changed;
    }

    @Test
    public void paidItemsDoWhatTheySellAndSave() throws Exception {
        Host host = InStage.start();
        file = new File(host.activity.getFilesDir(), "save.yssg");
        Player hero = Game.player;
        hero.counters[2] = 300;
        hero.counters[4] = 200;
        SmsBilling.answerPaid(true);
        // Taps are in device pixels: (640, 56) is the HP refill and (740, 56) the rage refill.
        host.tap(640, 56);
        assertEquals("HP refilled", hero.counters[3], hero.counters[2]);
        // Rage comes back by counters[18] a second while play runs, so not the 200 set: far from full.
        assertTrue("the HP refill leaves rage alone", hero.counters[4] < hero.counters[5]);
        assertTrue(savedAgain());
        host.tap(740, 56);
        assertEquals("rage refilled", hero.counters[5], hero.counters[4]);
        assertTrue(savedAgain());
        PurchaseTest.openPaidShop(host);
        // Icons 0 to 2 give 1000, 2000 and 3500 gold, and icons 3 to 5 give 15, 30 and 60 skill
        // points (counters[11]). Icons 6 to 9 each add a lieutenant of element i - 5.
        int[] gold = {1000, 2000, 3500};
        int[] points = {15, 30, 60};
        for (int i = 0; i < 10; i++) {
            int goldBefore = hero.gold;
            int pointsBefore = hero.counters[11];
            int lieutenants = hero.companions.size();
            SkillTest.tapIcon(host, i);
            assertEquals(i < 3 ? gold[i] : 0, hero.gold - goldBefore);
            assertEquals(i >= 3 && i < 6 ? points[i - 3] : 0, hero.counters[11] - pointsBefore);
            if (i >= 6) {
                assertEquals(lieutenants + 1, hero.companions.size());
                // With only the soldier as a companion, the first lieutenant bought is keyed "7".
                General joined = (General) hero.companions.get(String.valueOf(6 + lieutenants));
                assertEquals("lieutenant of element " + (i - 5), i - 5, joined.counters[17]);
            }
            assertTrue("a save follows " + ItemPurchase.itemNames[SlotScreen.iconIds[i]], savedAgain());
        }
        host.key("RSK");
        SmsBilling.answerPaid(false);
        PurchaseTest.die(host);
        // Absorbs the write that death made, so the next check sees only the revive's save.
        savedAgain();
        hero = Game.player;
        hero.counters[4] = 10;
        int taken = hero.damageTaken;
        SmsBilling.answerPaid(true);
        // On the death screen, FIRE buys the revive while billing answers paid.
        host.key("FIRE");
        host.waitMs(200);
        assertEquals("revived", 4, Game.state);
        // damageTaken grows with each blow, so the difference removes hits taken after the revive.
        // Flag 16384 must be cleared.
        assertEquals("full HP, less any blow the soldiers dealt since", hero.counters[3] - (hero.damageTaken - taken), hero.counters[2]);
        assertEquals(hero.counters[5], hero.counters[4]);
        assertFalse(hero.hasFlag(16384));
        assertTrue(savedAgain());
        host.close();
    }
}
