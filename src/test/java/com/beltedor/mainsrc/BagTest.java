/*
 * Plays a stage until attacks have spent rage, then works the bag tab. It uses an item that
 * restores 30 rage, sees one refused at full health, refines copper ore with a crystal into iron,
 * and appraises ore and crystal into new equipment. select steers the grid and count reads stack
 * sizes.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The bag tab: using a potion, refining ore and appraising it into equipment, from a running stage. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BagTest {
    /**
     * Inventory keys are the template plus 4096 as a decimal string, so template 4 is "4100".
     * attributes[2] is read as the stack size, and 0 when the item is absent.
     */
    static int count(int template) {
        Item held = (Item) Game.player.inventory.get(String.valueOf(4096 + template));
        return held == null ? 0 : held.attributes[2];
    }

    /** In the bag's grid, from the first cell right until the item of template is the selected one. */
    static void select(Host host, int template) {
        // Going back to the first cell gives the walk right a known start. Eight steps bound it,
        // and the assertion fails if the template was never reached.
        while (SlotScreen.itemIndex > 0) {
            host.key("LEFT");
        }
        for (int i = 0; i < 8 && SlotScreen.selectedItem.getIndex() != template; ++i) {
            host.key("RIGHT");
        }
        assertEquals(template, SlotScreen.selectedItem.getIndex());
    }

    @Test
    public void useRefineAndAppraise() {
        Host host = InStage.start();
        host.keyDown("RIGHT");
        host.waitMs(1500);
        host.keyUp("RIGHT");
        // Ten attacks on key 5 bring rage below its maximum, counters[5], so the item's gain can
        // be seen.
        for (int i = 0; i < 10; ++i) {
            host.key("5");
        }
        InStage.openTab(host, 2);
        // Read with the menu open, where the world stands still and no rage comes back.
        Player hero = Game.player;
        int rage = hero.counters[4];
        assertTrue("attacks cost rage", rage < hero.counters[5]);
        InStage.keys(host, "DOWN", "DOWN");
        select(host, 4);
        InStage.keys(host, "FIRE", "FIRE");
        assertEquals("使用成功!", SlotScreen.messageText);
        // Rage rises by 30, capped at the maximum, and the stack of template 4 drops to 2.
        assertEquals(Math.min(rage + 30, hero.counters[5]), hero.counters[4]);
        assertEquals(2, count(4));
        host.key("FIRE");
        select(host, 0);
        InStage.keys(host, "FIRE", "FIRE");
        assertEquals("生命值已满!", SlotScreen.messageText);
        assertEquals("nothing used at full health", 3, count(0));
        host.key("FIRE");

        // Two copper ores and two crystals, as drops would give them.
        for (int i = 0; i < 2; ++i) {
            // Template 26 is copper ore and 32 a crystal, as the assertions below name them.
            hero.addToInventory(Item.create((short) 1, (short) 26), false);
            hero.addToInventory(Item.create((short) 1, (short) 32), false);
        }
        InStage.keys(host, "RSK", "RSK", "RSK", "RIGHT", "DOWN", "RIGHT", "DOWN");
        assertEquals(26, SlotScreen.selectedItem.getIndex());
        InStage.keys(host, "FIRE", "FIRE", "FIRE");
        assertEquals("强化成功", SlotScreen.messageText);
        // Refining takes one copper and one crystal and yields one iron, template 27.
        assertEquals(1, count(26));
        assertEquals("copper became iron", 1, count(27));
        assertEquals(1, count(32));
        InStage.keys(host, "FIRE", "DOWN");
        select(host, 26);
        InStage.keys(host, "FIRE", "DOWN", "FIRE", "FIRE");
        assertEquals("ore and crystal are spent at once", 0, count(26));
        assertEquals(0, count(32));
        int equipment = hero.equipped.size();
        // The progress bar fills for five seconds; keys count only after it.
        for (int i = 0; i < 60 && hero.equipped.size() == equipment; ++i) {
            host.waitMs(250);
            host.key("FIRE");
        }
        assertEquals(equipment + 1, hero.equipped.size());
        assertTrue(SlotScreen.messageText.startsWith("已获得"));
        host.close();
    }
}
