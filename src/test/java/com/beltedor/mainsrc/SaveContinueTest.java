/*
 * Sets every part of progress the save keeps, saves at a save point, and records that state as
 * text with progress(). It then closes the host and clears the statics that outlive it. A new host
 * started with RSK continues from the main menu, and the same text must come back, along with the
 * chosen task.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A game saved at a save point comes back the same after the program starts again and Continue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveContinueTest {
    /**
     * Sorting by key through a TreeMap makes the text independent of Hashtable iteration order,
     * which can differ between the saved tables and the reloaded ones. Each item contributes its
     * attributes and stats arrays.
     */
    private static String items(Hashtable table) {
        TreeMap<String, String> sorted = new TreeMap<>();
        for (Object key : table.keySet()) {
            Item item = (Item) table.get(key);
            sorted.put((String) key, Arrays.toString(item.attributes) + Arrays.toString(item.getStats()));
        }
        return sorted.toString();
    }

    /** Everything the save keeps that the job names, as text. */
    static String progress() {
        Player hero = Game.player;
        StringBuilder text = new StringBuilder("level ").append(hero.counters[0]).append(" gold ").append(hero.gold)
                .append(" points ").append(hero.counters[11]).append(" items ").append(items(hero.inventory))
                .append(" equipment ").append(items(hero.equipped)).append(" skills");
        // Skill levels are listed in array order, so a reordered skill array also fails the
        // comparison.
        for (SkillNode skill : hero.skills) {
            text.append(' ').append(skill.getLevel());
        }
        // Lieutenant keys are sorted for the same reason as the items.
        text.append(" lieutenants ").append(new TreeMap<>(hero.companions).keySet());
        // The SlotScreen and MainMenuScreen statics are saved as well, so they go into the text.
        text.append(" chapters ").append(Arrays.deepToString(SlotScreen.stageUnlocks));
        text.append(" ratings ").append(Arrays.toString(SlotScreen.stageCounts)).append(Arrays.toString(SlotScreen.slotIconIndex));
        text.append(" warehouse ").append(items(MainMenuScreen.savedEntries)).append(items(MainMenuScreen.entriesById));
        return text.append(" task ").append(Game.currentChapter).toString();
    }

    @Test
    public void savedGameComesBackAfterARestartAndContinue() {
        Host host = InStage.start();
        // TaskInfo.tasks is filled when the program starts, and index 2 must exist for the task
        // chosen below.
        assertTrue("the task table is loaded at start", TaskInfo.tasks[0].name.length() > 0 && TaskInfo.tasks[2] != null);
        // What a while of play gives, set by the test.
        Player hero = Game.player;
        // Each value differs from a new game's, so any field the save drops shows up as a mismatch
        // in the text.
        hero.counters[0] = 7;
        hero.addGold(1234);
        hero.counters[11] = 9;
        hero.addToInventory(Item.create((short) 1, (short) 3), false);
        hero.addEquipment(Item.create((short) 0, (short) 26), false);
        hero.skills[1].setLevel((short) 3);
        hero.addGeneral(General.copyByElement(2));
        SlotScreen.stageUnlocks[1][0] = 1;
        SlotScreen.stageUnlocks[1][1] = 2;
        SlotScreen.stageCounts[1] = 4;
        SlotScreen.slotIconIndex[0] = 3;
        MainMenuScreen.savedEntries.put("4098", Item.create((short) 1, (short) 2));
        MainMenuScreen.entriesById.put("25", Item.create((short) 0, (short) 25));
        // The task chosen: the save keeps it as the current task.
        Game.currentChapter = 2;
        Flow.useSavePoint(host);
        assertEquals("游戏已保存！", SlotScreen.messageText);
        String saved = progress();
        // Closing the host leaves statics as they are. The lines below clear them by hand;
        // otherwise Continue could match without reading anything from the save.
        host.close();
        // What the program held goes with it.
        SlotScreen.stageUnlocks[1][0] = 0;
        SlotScreen.stageCounts[1] = 0;
        SlotScreen.slotIconIndex[0] = 0;
        MainMenuScreen.savedEntries.clear();
        MainMenuScreen.entriesById.clear();
        Game.currentChapter = 0;
        // Clears gold on the old hero object. The check at the restart shows Continue builds a
        // different Player.
        hero.gold = 0;

        // RSK at start, then DOWN to the entry below Start (Continue, per the class comment), and
        // FIRE through to play.
        host = Host.started("RSK");
        host.key("DOWN");
        host.key("FIRE");
        host.key("FIRE");
        host.key("FIRE");
        assertTrue(host.waitState(4, 3000));
        // A different Player object, so matching text can only have come from the save.
        assertNotEquals(hero, Game.player);
        assertEquals(saved, progress());
        assertEquals("the selected task", 2, TaskInfo.selectedId);
        host.close();
    }
}
