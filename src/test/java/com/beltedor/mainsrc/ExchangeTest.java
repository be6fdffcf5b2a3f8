/*
 * Gives the hero 12 of item 33 and 10 of item 41, opens the exchange with the right soft key and
 * trades rows with FIRE, checking gold and stacks after each. The first trade takes ten of the 12
 * herbs, leaving 2 and gold 300. A second try on that row fails. The row reached with eight DOWN
 * presses then trades the ten pearls for 500 more gold and removes the stack. FIRE and two RSK
 * presses afterwards bring Game.state to 4.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The material exchange that the right soft key opens in play: ten of a material for its gold. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExchangeTest {
    @Test
    public void tenOfAMaterialForItsGold() {
        Host host = InStage.start();
        Player hero = Game.player;
        // Twelve herbs and ten pearls, as drops would give them.
        for (int i = 0; i < 12; ++i) {
            hero.addToInventory(Item.create((short) 1, (short) 33), false);
        }
        for (int i = 0; i < 10; ++i) {
            hero.addToInventory(Item.create((short) 1, (short) 41), false);
        }
        host.key("RSK");
        // classVal -16 is what SlotScreen holds once the right soft key has opened the exchange.
        assertEquals(-16, SlotScreen.classVal);
        host.key("FIRE");
        assertEquals("兑换成功", SlotScreen.messageText);
        assertEquals(300, hero.gold);
        // Inventory stacks are keyed by 4096 plus the item id as a string; attributes[2] is the
        // count, 12 less the ten traded.
        Item herbs = (Item) hero.inventory.get(String.valueOf(4096 + 33));
        assertEquals(2, herbs.attributes[2]);
        InStage.keys(host, "FIRE", "FIRE");
        assertEquals("兑换失败，素材不够", SlotScreen.messageText);
        assertEquals(300, hero.gold);
        host.key("FIRE");
        for (int i = 0; i < 8; ++i) {
            host.key("DOWN");
        }
        host.key("FIRE");
        // Eight DOWN presses scroll the list to the ninth row, whose ten pearls add 500 to the
        // 300.
        assertEquals("the ninth row, scrolled into view", 800, hero.gold);
        assertNull("a used-up stack goes", hero.inventory.get(String.valueOf(4096 + 41)));
        InStage.keys(host, "FIRE", "RSK", "RSK");
        assertEquals(4, Game.state);
        host.close();
    }
}
