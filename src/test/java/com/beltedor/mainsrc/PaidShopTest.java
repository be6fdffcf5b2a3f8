/*
 * Opens the paid shop through a locked lieutenant and checks that every label fits on the 400x240
 * logical screen without overlapping another. It then taps all ten icons while unpaid to show
 * nothing changes, and buys three while paid. The eleventh icon leads to the system tab's shop
 * entry. Taps go through SkillTest.tapIcon, and SmsBilling's answer is switched back to unpaid
 * after the paid taps.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import sms.billing.api.SmsBilling;

/**
 * The paid shop: its icons buy through the billing service; unpaid, nothing changes. Its shop icon
 * opens the portable shop as the system tab does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaidShopTest {
    @Test
    public void iconsBuyOnlyWhenPaid() {
        Host host = InStage.start();
        Player hero = Game.player;
        InStage.openTab(host, 5);
        // The same key path as in LieutenantTest reaches classVal 25.
        InStage.keys(host, "DOWN", "RIGHT", "FIRE", "FIRE");
        assertEquals("the locked lieutenant's offer", 25, SlotScreen.classVal);
        // Each label, centred under its icon, shows whole: on the screen and clear of the others.
        Font font = Font.getDefault();
        Rect[] labels = new Rect[11];
        for (int i = 0; i < labels.length; ++i) {
            // Ten labels come from ItemPurchase.itemNames through SlotScreen.iconIds, and the
            // eleventh is the shop icon's fixed text. Icon boxes are parts i + 3 of frame 25, and
            // the shop icon's box is part 24.
            String name = i < 10 ? ItemPurchase.itemNames[SlotScreen.iconIds[i]] : "随身商店";
            short[] box = AnimationRenderer.getBounds(25, i < 10 ? i + 3 : 24);
            // The text is centred under its box: box left, minus the origin, plus half the box
            // width, minus half the text width. Its top is the box's bottom edge.
            int x = box[0] - AnimationRenderer.originX + box[2] / 2 - font.measureWidth(name, name.length()) / 2;
            int y = box[1] - AnimationRenderer.originY + box[3];
            labels[i] = new Rect(x, y, x + font.measureWidth(name, name.length()), y + font.getDescent() - font.getAscent());
            assertTrue(name, new Rect(0, 0, 400, 240).contains(labels[i]));
            for (int j = 0; j < i; ++j) {
                assertFalse(name + " clear of " + j, Rect.intersects(labels[i], labels[j]));
            }
        }
        // While unpaid, all ten taps leave the result UNPAID, gold and points at 0, and only the
        // soldier as a companion.
        for (int i = 0; i < 10; ++i) {
            SkillTest.tapIcon(host, i);
        }
        assertEquals(SmsBilling.UNPAID, SmsBilling.getResult());
        assertEquals(0, hero.gold);
        assertEquals(0, hero.counters[11]);
        assertEquals("only the soldier", 1, hero.companions.size());
        SmsBilling.answerPaid(true);
        // Icons 1, 4 and 9 give 2000 gold, 30 skill points and a second companion.
        SkillTest.tapIcon(host, 1);
        SkillTest.tapIcon(host, 4);
        SkillTest.tapIcon(host, 9);
        SmsBilling.answerPaid(false);
        assertEquals("the big gold bag", 2000, hero.gold);
        assertEquals("the big skill-point pack", 30, hero.counters[11]);
        assertEquals("Lü Bu", 2, hero.companions.size());
        host.key("FIRE");
        assertEquals("confirm buys nothing", 2000, hero.gold);
        // Icon 10 switches to tab 6, where the trial refuses the shop. Four RSK presses then lead
        // back to play.
        SkillTest.tapIcon(host, 10);
        assertEquals("the shop icon goes to the system tab's shop entry", 6, SlotScreen.classVal);
        assertEquals("which the trial refuses", "对不起,随身商店在试玩结束后才能打开！", SlotScreen.messageText);
        InStage.keys(host, "RSK", "RSK", "RSK", "RSK");
        assertEquals(4, Game.state);
        host.close();
    }
}
