/*
 * Puts a tonic, two ores and a wooden sword into the bag, then walks the bag tab by keys to try
 * each refused action. After each try it checks the message shown and that the count did not drop.
 * It then wears the sword, moves to a later stage so the warehouse opens, and checks that
 * depositing the worn sword is refused. Each key run starts with FIRE, which dismisses the message
 * left by the step before.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** What the bag and the warehouse refuse, and that a refusal spends nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RefusalsTest {
    private Host host;

    @Test
    public void bagAndWarehouseRefusals() {
        host = InStage.start();
        Player hero = Game.player;
        // A tonic for health and rage, copper ore, the top ore and a wooden sword, as drops give them.
        hero.addToInventory(Item.create((short) 1, (short) 8), false);
        hero.addToInventory(Item.create((short) 1, (short) 26), false);
        hero.addToInventory(Item.create((short) 1, (short) 31), false);
        hero.addEquipment(Item.create((short) 0, (short) 25), false);
        InStage.openTab(host, 2);
        InStage.keys(host, "DOWN", "DOWN");
        BagTest.select(host, 8);
        // Used at full health and rage, the tonic is refused and its count stays 1.
        InStage.keys(host, "FIRE", "FIRE");
        assertEquals("生命值怒气值已满", SlotScreen.messageText);
        assertEquals(1, BagTest.count(8));
        InStage.keys(host, "FIRE", "RSK", "RIGHT", "DOWN");
        BagTest.select(host, 26);
        // The ore is offered to two systems in turn. Both refuse it, and its count stays 1.
        InStage.keys(host, "FIRE", "FIRE");
        assertEquals("大地结晶不足，无法开启强化系统", SlotScreen.messageText);
        InStage.keys(host, "FIRE", "DOWN", "FIRE");
        assertEquals("大地结晶不足，无法开启鉴定系统", SlotScreen.messageText);
        assertEquals(1, BagTest.count(26));
        // Template 32 is checked along with 31 afterwards, to show the refusal spent neither ore.
        hero.addToInventory(Item.create((short) 1, (short) 32), false);
        InStage.keys(host, "FIRE", "RSK");
        BagTest.select(host, 31);
        InStage.keys(host, "FIRE", "FIRE");
        assertEquals("此矿材已达最高级别", SlotScreen.messageText);
        assertEquals("nothing spent", 1, BagTest.count(31));
        assertEquals(1, BagTest.count(32));

        // Backs out to the equipment view and wears the sword, so it is in use for the warehouse
        // check.
        InStage.keys(host, "FIRE", "RSK", "RSK", "RSK", "RIGHT", "DOWN", "FIRE", "FIRE");
        assertEquals("装备成功", SlotScreen.messageText);
        // A stage after the trial, where the warehouse opens.
        Game.stageIndex = 3;
        // From the tabs into the warehouse, then tries to deposit the worn sword.
        InStage.keys(host, "FIRE", "RSK", "RIGHT", "RIGHT", "RIGHT", "DOWN", "DOWN", "FIRE", "FIRE", "RIGHT", "DOWN", "FIRE", "FIRE");
        assertEquals("不能存入正在使用的装备！！", SlotScreen.messageText);
        // A refused deposit leaves the sword worn and the warehouse's entriesById empty.
        assertEquals(1, hero.equipped.size());
        assertEquals(0, MainMenuScreen.entriesById.size());
        host.close();
    }
}
