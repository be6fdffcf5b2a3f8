/*
 * Takes stage 4 with a strong hero, walks in, then pushes timeValue past the limit so the stage's
 * lose check ends play with a retry prompt. LSK takes the retry, and the test checks the stage
 * reloads: time and the hero's x start over, and sprite 13 is a new object. A second timeout is
 * declined with RSK. That leads to the reward pick, where FIRE credits rewardGold and play
 * resumes.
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
 * Stage 4's win and lose checks: out of time, the result asks for a retry; retry reloads the
 * stage, declined it offers the reward pick.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultTest {
    /** 90 s pass: the stage's lose check on time fires. */
    private static void timeRunsOut(Host host) {
        // 1800 ticks for the 90 s in the comment works out to 20 ticks a second.
        Game.timeValue = 1800;
        assertTrue(host.waitState(17, 1000));
        assertEquals(24, SlotScreen.classVal);
        assertEquals(-1, SpawnTrigger.triggerState);
        assertEquals("the retry prompt", 2, SlotScreen.resultState);
    }

    @Test
    public void lostStageRetriesOrGivesTheRewardPick() {
        Host host = InStage.start();
        Flow.toStage(host, 4);
        Flow.strongHero();
        // Keeps this load's class-13 sprite, so the test can show that a retry builds a new one.
        SpriteActor checks = Game.findSprite(13);
        Flow.walkTo(host, 200);
        host.waitMs(300);
        assertEquals("nothing decided yet", 4, Game.state);
        timeRunsOut(host);
        host.key("LSK");
        assertEquals(4, Game.state);
        assertEquals(4, Game.stageIndex);
        // attributes[8] is the hero's x, as in SavePointTest. After the reload both it and
        // timeValue are back near the start, below where the walk to 200 left them.
        assertTrue("the stage starts over", Game.timeValue < 20 && Game.player.attributes[8] < 64);
        assertTrue("with fresh checks", Game.findSprite(13) != checks && Game.findSprite(13).hasFlag(8));
        host.waitMs(500);
        assertEquals(4, Game.state);
        timeRunsOut(host);
        host.key("RSK");
        // Declining needs time before the result moves on to the reward pick, so the test waits
        // 1.5 s.
        host.waitMs(1500);
        assertEquals("the reward pick", 4, SlotScreen.resultState);
        // Gold is read before FIRE, so the credit can be checked as gold + reward.
        int gold = Game.player.gold;
        int reward = SlotScreen.rewardGold;
        assertTrue(reward > 0);
        host.key("FIRE");
        assertEquals("你已获得" + reward + "金币", SlotScreen.messageText);
        assertEquals(gold + reward, Game.player.gold);
        host.key("FIRE");
        assertEquals("back to play", 4, Game.state);
        host.waitMs(500);
        assertEquals(4, Game.state);
        host.close();
    }
}
