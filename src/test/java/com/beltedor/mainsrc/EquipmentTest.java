/*
 * Drives the equipment tab with key presses on a Host from InStage.start, checking the message
 * SlotScreen shows and the hero's counters and derived stats before and after each piece. act
 * selects a row by stepping the list back to its start and then right to the row. It then opens
 * that row's menu and picks an action. After each act the test presses FIRE to close the message
 * before the next one. Items go to the hero through addEquipment and addToInventory, the way drops
 * add them.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The equipment tab: wearing pieces with each answer, the set bonuses, enhancing with stones. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EquipmentTest {
    /** Selects the piece of equipment row in the list, then confirms action (0 equip, 1 enhance) on it. */
    static void act(Host host, int row, int action) {
        // Going back to index 0 first means the walk right always starts from the list's start;
        // that walk stops after 16 steps, and the assert then fails instead of looping.
        while (SlotScreen.itemIndex > 0) {
            host.key("LEFT");
        }
        for (int i = 0; i < 16 && SlotScreen.selectedItem.getIndex() != row; ++i) {
            host.key("RIGHT");
        }
        assertEquals(row, SlotScreen.selectedItem.getIndex());
        host.key("FIRE");
        // Each DOWN moves one entry in the menu the first FIRE opened, so action counts presses
        // from its first entry.
        for (int i = 0; i < action; ++i) {
            host.key("DOWN");
        }
        host.key("FIRE");
    }

    @Test
    public void equipSetBonusesAndEnhance() {
        Host host = InStage.start();
        Player hero = Game.player;
        // The five bronze pieces (rows 0, 5, 10, 15, 20), a silver sword for level 6 (row 1)
        // and a gunner's weapon (row 30), as drops give them; two attack stones.
        int[] rows = {0, 5, 10, 15, 20, 1, 30};
        for (int row : rows) {
            hero.addEquipment(Item.create((short) 0, (short) row), false);
        }
        hero.addToInventory(Item.create((short) 1, (short) 23), false);
        InStage.openTab(host, 3);
        host.key("DOWN");
        // counters[6] is read before the bronze sword goes on and must rise by its 6; later steps
        // read counters[7], counters[8] and derivedStats[3] the same way around one piece.
        int attack = hero.counters[6];
        act(host, 0, 0);
        assertEquals("装备成功", SlotScreen.messageText);
        assertEquals("the bronze sword's attack", attack + 6, hero.counters[6]);
        host.key("FIRE");
        // Equipping a worn piece again is refused; so are the silver sword's level and the gunner
        // weapon's class, each with its own message.
        act(host, 0, 0);
        assertEquals("这件装备你已经穿上了", SlotScreen.messageText);
        host.key("FIRE");
        act(host, 1, 0);
        assertEquals("等级不够", SlotScreen.messageText);
        host.key("FIRE");
        act(host, 30, 0);
        assertEquals("这是其他职业的装备", SlotScreen.messageText);
        host.key("FIRE");
        // Row 5 goes on with no check, and the defence base is taken after it, so the next delta
        // holds the third piece and the set bonus together.
        act(host, 5, 0);
        host.key("FIRE");
        int defence = hero.counters[7];
        act(host, 10, 0);
        assertEquals("three pieces: the armour's 3 and the set's 10", defence + 13, hero.counters[7]);
        host.key("FIRE");
        defence = hero.counters[7];
        int rageCap = hero.derivedStats[3];
        act(host, 15, 0);
        assertEquals("four pieces: the boots' 1, the set's 10 stays", defence + 1, hero.counters[7]);
        assertEquals("and 50 more rage", rageCap + 50, hero.derivedStats[3]);
        host.key("FIRE");
        int crit = hero.counters[8];
        act(host, 20, 0);
        assertEquals("five pieces: the ring's 2 and 5 more", crit + 7, hero.counters[8]);
        host.key("FIRE");

        // Action 1 enhances row 1: the extra FIRE confirms, and stats[4] goes from 14 to 15, a
        // tenth more.
        act(host, 1, 1);
        host.key("FIRE");
        assertEquals("装备已强化成功", SlotScreen.messageText);
        assertEquals("a tenth more: 14 becomes 15", 15, SlotScreen.selectedItem.stats[4]);
        host.key("FIRE");
        // A second enhancement is refused for lack of attack stones.
        InStage.keys(host, "FIRE", "FIRE");
        assertEquals("攻击勾玉不足", SlotScreen.messageText);
        host.close();
    }
}
