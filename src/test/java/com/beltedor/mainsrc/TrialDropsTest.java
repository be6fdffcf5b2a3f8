/*
 * Plays the three trial stages with the foes retired, so only the chests give items, gold and
 * levels. The hero then spends them through the equipment, bag and skill tabs, each job once.
 * counters[0] is read as the level and counters[11] as the points the skill tab spends. Every
 * check reads the hero or SlotScreen directly after the keys.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * What the trial's chests give is what the menu jobs need: each job runs once on it, before stage
 * 2's save point ends the trial.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrialDropsTest {
    @Test
    public void itsChestsGiveWhatTheMenuJobsNeed() {
        Host host = InStage.start();
        Player hero = Game.player;
        for (int stage = 0; stage < 3; stage++) {
            // The foes stand aside: what the jobs need comes from the chests.
            Fight.hold(host);
            Fight.retireEnemies();
            Fight.go();
            if (stage == 2) {
                Flow.clearArena(host);
            }
            Flow.openChest(host);
            if (stage < 2) {
                Flow.nextStage(host);
            }
        }
        // Three chests lift the hero from level 1 to 4.
        assertEquals(4, hero.counters[0]);
        assertEquals("three level-ups", 6, hero.counters[11]);

        // The bronze sword, helm and armour form the set; the defence stone enhances the helm.
        InStage.openTab(host, 3);
        host.key("DOWN");
        // Rows 0, 5 and 10 hold the sword, helm and armour. Each equip shows its message, which
        // FIRE dismisses.
        for (int row : new int[] {0, 5, 10}) {
            EquipmentTest.act(host, row, 0);
            assertEquals("装备成功", SlotScreen.messageText);
            host.key("FIRE");
        }
        assertEquals(3, SlotScreen.setCounts[0]);
        assertTrue(Player.setBonusActive);
        // Action 1 on the helm's row uses the stone, adding 3 to stats[5].
        EquipmentTest.act(host, 5, 1);
        int defence = SlotScreen.selectedItem.stats[5];
        host.key("FIRE");
        assertEquals("装备已强化成功", SlotScreen.messageText);
        assertEquals(defence + 3, SlotScreen.selectedItem.stats[5]);
        InStage.keys(host, "FIRE", "RSK", "RSK", "RSK");

        // The copper ore refines to iron with one crystal; the other ore and crystal appraise.
        InStage.openTab(host, 2);
        InStage.keys(host, "DOWN", "RIGHT", "DOWN");
        // Item 26 is selected, and refining leaves one item 27.
        BagTest.select(host, 26);
        InStage.keys(host, "FIRE", "FIRE", "FIRE");
        assertEquals("强化成功", SlotScreen.messageText);
        assertEquals(1, BagTest.count(27));
        InStage.keys(host, "FIRE", "DOWN");
        BagTest.select(host, 26);
        InStage.keys(host, "FIRE", "DOWN", "FIRE", "FIRE");
        assertEquals(0, BagTest.count(32));
        int equipment = hero.equipped.size();
        // Appraisal ends some time later, so FIRE is pressed every 250 ms, for up to 15 s, until
        // one more item is equipped.
        for (int i = 0; i < 60 && hero.equipped.size() == equipment; ++i) {
            host.waitMs(250);
            host.key("FIRE");
        }
        assertEquals(equipment + 1, hero.equipped.size());
        InStage.keys(host, "FIRE", "RSK", "RSK", "RSK");

        // Upgrade the first skill, reset it for 500 of the chests' 600 gold, learn a passive for 5 points.
        InStage.openTab(host, 4);
        // The upgrade costs one point, taking 6 to 5. The reset refunds it for 500 gold, leaving
        // 100 of the 600, and the passive then costs 5 points, leaving 1.
        InStage.keys(host, "DOWN", "FIRE", "FIRE");
        assertEquals("加点成功!", SlotScreen.messageText);
        assertEquals(5, hero.counters[11]);
        InStage.keys(host, "FIRE", "FIRE", "DOWN", "FIRE", "FIRE");
        assertEquals(6, hero.counters[11]);
        assertEquals(600 - 500, hero.gold);
        InStage.keys(host, "DOWN", "FIRE", "FIRE");
        assertEquals(" 学习成功,该技能已开启", SlotScreen.messageText);
        assertEquals(1, hero.counters[11]);
        host.close();
    }
}
