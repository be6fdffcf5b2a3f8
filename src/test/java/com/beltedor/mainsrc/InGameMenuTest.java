/*
 * Starts stage 0 and drives the in-game menu with keys, checking the tab index in
 * SlotScreen.classVal, the value of Game.state, and screen colours read through InStage.pixel.
 * Each test starts its own Host, and close() ends it after the test. The tab tests follow the ring
 * of six tabs in both directions, by arrow keys and by number keys. The bar test works out, from
 * the hero's counters, where each bar's fill should end. The map test opens the world map with key
 * 0 and reads the marker's pixels.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The in-game menu's tab ring, the character page and the world map, from a running stage. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InGameMenuTest {
    /**
     * Assigned by each test and closed by close() after it.
     */
    private Host host;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void tabsFormARingAndBackLeavesToPlay() {
        host = InStage.start();
        host.key("LSK");
        assertEquals(19, Game.state);
        assertEquals(1, SlotScreen.classVal);
        // Starting on tab 1, six RIGHT presses visit tabs 2 to 6 and then wrap back to 1.
        int[] ring = {2, 3, 4, 5, 6, 1};
        for (int tab : ring) {
            host.key("RIGHT");
            assertEquals(tab, SlotScreen.classVal);
        }
        host.key("LEFT");
        assertEquals(6, SlotScreen.classVal);
        // Keys 1 and 4 step left and keys 3 and 6 step right: from 6, key 1 goes to 5 and key 3
        // returns to 6.
        host.key("1");
        assertEquals("1 steps left on the later tabs", 5, SlotScreen.classVal);
        host.key("3");
        assertEquals(6, SlotScreen.classVal);
        // From tab 6, key 3 wraps to tab 1, key 6 then moves on to 2, and key 4 steps back to 1.
        host.key("3");
        host.key("6");
        assertEquals("6 steps right on the first tabs", 2, SlotScreen.classVal);
        host.key("4");
        assertEquals(1, SlotScreen.classVal);
        // RIGHT goes to tab 2. The first RSK returns to tab 1, and the second leaves the menu for
        // state 4.
        host.key("RIGHT");
        host.key("RSK");
        assertEquals("back on a tab returns to the character page", 1, SlotScreen.classVal);
        host.key("RSK");
        assertEquals(4, Game.state);
    }

    /** Fill width of a bar of width total showing value of max, as UiRenderer.drawBar draws it. */
    private static int fill(int value, int max, int total) {
        // Integer division truncates, and a fill wider than 2 loses 2: value 50 of max 200 on 62
        // gives 15, drawn as 13. A fill of 2 or less is kept, so value 5 gives 1.
        int width = value * total / max;
        return width > 2 ? width - 2 : width;
    }

    @Test
    public void characterPageShowsTheHerosBars() throws Exception {
        host = InStage.start();
        // Holding RIGHT for 1.5 seconds walks the hero into the stage before the twenty attacks on
        // key 5.
        host.keyDown("RIGHT");
        host.waitMs(1500);
        host.keyUp("RIGHT");
        // Each attack costs rage, so the rage bar falls short of its end.
        for (int i = 0; i < 20; ++i) {
            host.key("5");
        }
        host.key("LSK");
        Player hero = Game.player;
        assertTrue(hero.counters[4] < hero.counters[5]);
        // The bars start at logical x 68 and are 62 wide, in rows 106 (rage), 84 (HP) and 62
        // (experience). The last filled pixel is at 68 + fill - 1 and the first empty one at 68 +
        // fill.
        int rage = fill(hero.counters[4], hero.counters[5], 62);
        assertEquals("rage filled to its share", 16695627, InStage.pixel(host, 68 + rage - 1, 106));
        assertEquals("and empty after it", 8213508, InStage.pixel(host, 68 + rage, 106));
        int hp = fill(hero.counters[2], hero.counters[3], 62);
        assertEquals(16718135, InStage.pixel(host, 68 + hp - 1, 84));
        assertEquals("no experience yet: the bar is empty", 937480, InStage.pixel(host, 68, 62));
    }

    @Test
    public void keyZeroShowsTheWorldMapWithTheHerosMarker() throws Exception {
        host = InStage.start();
        host.key("0");
        assertEquals(19, Game.state);
        // The map opens inside state 19 with classVal -24 rather than on one of the ring's tabs.
        assertEquals(-24, SlotScreen.classVal);
        // Stage 0's place on the map is (52, 59) on a panel whose corner is at (144, 51).
        assertEquals("the marker's foot", 0xFF3030, InStage.pixel(host, 196, 108));
        assertEquals("the map around it", 0x4A7A3A, InStage.pixel(host, 160, 150));
        host.key("RSK");
        assertEquals(4, Game.state);
        // Key 0 reopens the map, and LEFT from the map lands on tab 5.
        host.key("0");
        host.key("LEFT");
        assertEquals(5, SlotScreen.classVal);
        host.key("0");
        assertEquals("0 does nothing inside the menu", 5, SlotScreen.classVal);
    }
}
