/*
 * Buys a gold bag through the paid shop with billing answering paid, then moves to a later stage
 * so the portable shop opens. It pages through the goods, buys three of template 0, cannot afford
 * template 3, and buys the wooden sword. After wearing the sword it sells two of template 0 at
 * half price, is refused selling the worn sword, and deposits then withdraws one of template 4.
 * count() reads bag stacks and select() steers the shop grid.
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

/** The portable shop and warehouse after the trial: buy, sell at half price, deposit, withdraw. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest {
    private Host host;

    private static int count(int template) {
        // Bag keys are 4096 plus the template, as a decimal string. attributes[2] is the stack
        // count this test checks, and 0 is returned when no stack is held.
        Item held = (Item) Game.player.inventory.get(String.valueOf(4096 + template));
        return held == null ? 0 : held.attributes[2];
    }

    /** In the shop's grid, right until the entry of row is the one shown. */
    private void select(int row) {
        // Presses RIGHT at most 16 times, one page, and stops once the shown entry has the wanted
        // index. The assert fails if that entry was never reached.
        for (int i = 0; i < 16 && (SlotScreen.shopItem == null || SlotScreen.shopItem.getIndex() != row); ++i) {
            host.key("RIGHT");
        }
        assertEquals(row, SlotScreen.shopItem.getIndex());
    }

    @Test
    public void buySellDepositWithdraw() {
        host = InStage.start();
        Player hero = Game.player;
        InStage.openTab(host, 4);
        InStage.keys(host, "DOWN", "FIRE", "FIRE", "FIRE");
        // Paid is answered only around this one tap, so billing goes back to unpaid for the rest
        // of the test.
        SmsBilling.answerPaid(true);
        SkillTest.tapIcon(host, 0);
        SmsBilling.answerPaid(false);
        host.key("RSK");
        // The 1000 comes from the bag alone, starting from 0 gold.
        assertEquals(1000, hero.gold);
        // A stage after the trial, where the portable shop and the warehouse open.
        Game.stageIndex = 3;

        InStage.openTab(host, 6);
        InStage.keys(host, "DOWN", "FIRE", "FIRE", "DOWN");
        // The 19 goods fill two pages of 16: down stops on the second, and up comes back.
        InStage.keys(host, "DOWN", "DOWN", "DOWN", "DOWN", "DOWN");
        assertEquals(1, SlotScreen.pageIndex);
        InStage.keys(host, "UP", "UP", "UP");
        select(0);
        // Two RIGHTs raise the quantity to three, so 3 x 20 = 60 gold is spent. The count reaching
        // 6 shows three were already held.
        InStage.keys(host, "FIRE", "RIGHT", "RIGHT", "FIRE");
        assertEquals("买 入成功!", SlotScreen.messageText);
        assertEquals(1000 - 3 * 20, hero.gold);
        assertEquals(6, count(0));
        host.key("FIRE");
        select(3);
        InStage.keys(host, "FIRE", "RIGHT", "RIGHT", "FIRE");
        // 3 x 400 = 1200 is more than 940, so the buy is refused and gold is unchanged.
        assertEquals("three at 400 are more than 940", "对不起,你的金币不足!", SlotScreen.messageText);
        assertEquals(940, hero.gold);
        InStage.keys(host, "FIRE", "UP", "RIGHT", "DOWN");
        select(25);
        InStage.keys(host, "FIRE", "FIRE");
        assertEquals("the wooden sword", 940 - 60, hero.gold);

        // Wear the sword, then come back to sell.
        InStage.keys(host, "FIRE", "RSK", "RSK", "UP", "1", "1", "1", "DOWN");
        assertEquals(3, SlotScreen.classVal);
        InStage.keys(host, "FIRE", "FIRE");
        assertEquals("装备成功", SlotScreen.messageText);
        // Back through the tabs to the shop, in selling mode.
        InStage.keys(host, "FIRE", "RSK", "RIGHT", "RIGHT", "RIGHT", "DOWN", "FIRE", "DOWN", "FIRE", "DOWN");
        select(0);
        // One RIGHT sets the quantity to two. Half of 20 is 10 each, so 880 + 20 = 900, and 6 - 2
        // = 4 are left.
        InStage.keys(host, "FIRE", "RIGHT", "FIRE");
        assertEquals("卖 出成功!", SlotScreen.messageText);
        assertEquals("two at half of 20", 880 + 20, hero.gold);
        assertEquals(4, count(0));
        InStage.keys(host, "FIRE", "UP", "RIGHT", "DOWN");
        select(25);
        InStage.keys(host, "FIRE", "FIRE");
        // Selling the worn sword is refused, and gold stays at 900.
        assertEquals("不能出售正在使用的装备！", SlotScreen.messageText);
        assertEquals(900, hero.gold);

        // Keys from the shop to the warehouse's deposit list.
        InStage.keys(host, "FIRE", "RSK", "RSK", "RSK", "DOWN", "FIRE", "FIRE", "DOWN");
        select(4);
        InStage.keys(host, "FIRE", "FIRE");
        assertEquals("存 入成功!", SlotScreen.messageText);
        // One unit of template 4 moves from the bag (3 down to 2) into savedEntries, under the
        // same 4096 + template key.
        assertEquals(2, count(4));
        assertEquals(1, ((Item) MainMenuScreen.savedEntries.get(String.valueOf(4096 + 4))).attributes[2]);
        InStage.keys(host, "FIRE", "RSK", "RSK", "FIRE", "DOWN", "FIRE", "DOWN");
        select(4);
        InStage.keys(host, "FIRE", "FIRE");
        assertEquals("取 出成功!", SlotScreen.messageText);
        assertEquals(3, count(4));
        // Withdrawing the only deposited unit removes the entry itself, not just its count, and
        // the bag is back to 3.
        assertTrue(MainMenuScreen.savedEntries.isEmpty());
        host.close();
    }
}
