/*
 * Takes a started trial to stage 2, makes the hero strong, clears the arena and uses the save
 * point. A tap at the screen's centre answers the activation dialog, and SmsBilling reports it
 * unpaid. The game then saves nothing, moves to the stage-end menu, and keeps chapter 1 locked,
 * which the stage list confirms by refusing it.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import sms.billing.api.SmsBilling;

/** The last trial stage's save point asks for the activation; unpaid, the trial ends there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrialGateTest {
    @Test
    public void unpaidActivationEndsTheTrialAndChapterOneStaysLocked() {
        Host host = InStage.start();
        Flow.toStage(host, 2);
        Flow.strongHero();
        Flow.clearArena(host);
        Flow.useSavePoint(host);
        assertTrue("the activation is asked for", Game.dialogOpen);
        assertEquals(4, Game.state);
        host.tap(400, 240);
        assertEquals(SmsBilling.UNPAID, SmsBilling.getResult());
        assertTrue(ShadowLog.getLogsForTag("SMSListener").get(0).msg.contains("正版激活"));
        assertFalse(SaveManager.saved);
        // The change to state 17 comes after the tap, so the test waits 200 ms.
        host.waitMs(200);
        assertEquals(17, Game.state);
        assertEquals("the stage-end menu", 23, SlotScreen.classVal);
        host.key("FIRE");
        assertEquals("试玩战场结束，按返回进入战役选择！", SlotScreen.messageText);
        assertEquals("the stage list", 6, SlotScreen.currentScreen);
        assertEquals(0, SlotScreen.stageUnlocks[1][0]);
        // These keys try to enter chapter 1. The game refuses with a message and stays on screen
        // 5.
        host.key("FIRE");
        host.key("RSK");
        host.key("DOWN");
        host.key("FIRE");
        assertEquals("当前关卡未开启！", SlotScreen.messageText);
        assertEquals(5, SlotScreen.currentScreen);
        host.close();
    }
}
