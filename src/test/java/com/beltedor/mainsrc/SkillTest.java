/*
 * tapIcon finds a paid-shop icon's box from the animation data and taps its centre in screen
 * pixels; PurchaseTest and ShopTest use it too. With no skill points, the test follows the offer
 * into the paid shop and buys the point pack and the gold bag with billing answering paid. It then
 * upgrades the first skill until it is full and resets it for 500 gold, which returns the points.
 * A reset at level 1 is refused, and the next skill is learned.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import sms.billing.api.SmsBilling;

/** The skills tab: too few points open the paid shop; upgrade, reset for 500 gold, learn. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkillTest {
    /** Taps paid-shop icon i (dk group 25 item 13 + i) at its centre. */
    static void tapIcon(Host host, int i) {
        // The box holds x, y, width and height. Subtracting the origin and adding half the size
        // gives the centre in logical coordinates, and doubling gives screen pixels. For example,
        // box {100, 40, 20, 10} with origin 0, 0 is tapped at (220, 90).
        short[] box = AnimationRenderer.getBounds(25, 13 + i);
        host.tap(2 * (box[0] - AnimationRenderer.originX + box[2] / 2), 2 * (box[1] - AnimationRenderer.originY + box[3] / 2));
    }

    @Test
    public void upgradeResetAndLearn() throws Exception {
        Host host = InStage.start();
        Player hero = Game.player;
        SkillNode first = hero.skills[0];
        InStage.openTab(host, 4);
        // Compares two 14x7 pixel blocks where the level digits are drawn; identical pixels mean
        // the same level is shown.
        assertArrayEquals("the first two skills both show level 1", InStage.block(host, 12, 48, 14, 7), InStage.block(host, 52, 48, 14, 7));
        InStage.keys(host, "DOWN", "FIRE", "FIRE");
        assertEquals("技能点不够!", SlotScreen.messageText);
        host.key("FIRE");
        assertEquals("no points: the offer leads to the paid shop", 25, SlotScreen.classVal);
        SmsBilling.answerPaid(true);
        // Per the asserts below, icon 3 gives the 15 points and icon 0 the 1000 gold.
        tapIcon(host, 3);
        tapIcon(host, 0);
        SmsBilling.answerPaid(false);
        assertEquals("the small skill-point pack", 15, hero.counters[11]);
        assertEquals("the small gold bag", 1000, hero.gold);
        host.key("RSK");
        assertEquals(4, Game.state);

        InStage.openTab(host, 4);
        // The level before upgrading, kept to check the reset.
        int row = first.getLevel();
        InStage.keys(host, "DOWN", "FIRE", "FIRE");
        assertEquals("加点成功!", SlotScreen.messageText);
        assertEquals(row + 1, first.getLevel());
        assertEquals(14, hero.counters[11]);
        assertTrue("the next level's cost is shown", first.getDescription().startsWith("&需要2点技能点&"));
        // Only one more upgrade goes through, at the 2 points shown, so 14 - 2 = 12. getPoints
        // then reports 1 + 2 = 3.
        InStage.keys(host, "FIRE", "FIRE", "FIRE", "FIRE", "FIRE", "FIRE");
        assertEquals("等级已满!", SlotScreen.messageText);
        assertEquals(12, hero.counters[11]);
        assertEquals(3, first.getPoints());
        InStage.keys(host, "FIRE", "FIRE", "DOWN", "FIRE", "FIRE");
        // 1000 - 500 leaves 500 gold, and the 3 points return: 12 + 3 = 15.
        assertEquals("reset costs 500 gold", 500, hero.gold);
        assertEquals("and gives the points back", 15, hero.counters[11]);
        assertEquals(row, first.getLevel());
        InStage.keys(host, "FIRE", "DOWN", "FIRE");
        assertEquals("当前等级为1,不能洗点!", SlotScreen.messageText);
        assertEquals(500, hero.gold);
        // Learning costs 5 points, so 15 - 5 = 10.
        InStage.keys(host, "FIRE", "DOWN", "FIRE", "FIRE");
        assertEquals(" 学习成功,该技能已开启", SlotScreen.messageText);
        assertEquals(10, hero.counters[11]);
        host.close();
    }
}
