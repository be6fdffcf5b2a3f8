/*
 * Plays to a save point whose dialog is open, answers it through SmsBilling as paid, and checks
 * that the save records this and that chapter 1 then opens from the save menu.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import sms.billing.api.SmsBilling;

/** With the billing stand-in answering paid, the activation opens chapter 1 at the same save point. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivationTest {
    /**
     * Resets the answer after every test, so a failure midway leaves later tests unpaid.
     */
    @After
    public void unpaid() {
        SmsBilling.answerPaid(false);
    }

    @Test
    public void paidActivationSavesAndTheSavePointOpensChapterOne() throws Exception {
        Host host = InStage.start();
        Flow.toStage(host, 2);
        Flow.strongHero();
        Flow.clearArena(host);
        Flow.useSavePoint(host);
        assertTrue(Game.dialogOpen);
        SmsBilling.answerPaid(true);
        // A tap at the centre of the 800×480 screen confirms the dialog. The paid answer is reset
        // right after, so only this step sees it.
        host.tap(400, 240);
        SmsBilling.answerPaid(false);
        assertTrue(SaveManager.saved);
        assertFalse(SavePoint.autoSave);
        byte[] save = Files.readAllBytes(new File(host.activity.getFilesDir(), "save.yssg").toPath());
        // The activation is stored at index 0 of the save.
        assertEquals("the save holds the activation", 1, save[0]);
        host.waitMs(200);
        assertEquals("play goes on", 4, Game.state);
        assertFalse(Game.dialogOpen);
        host.key("FIRE");
        assertEquals("游戏已保存！", SlotScreen.messageText);
        assertEquals(1, SlotScreen.stageUnlocks[1][0]);
        host.key("FIRE");
        host.key("FIRE");
        host.key("FIRE");
        host.key("RSK");
        host.key("DOWN");
        host.key("FIRE");
        assertEquals("chapter 1 opens", 6, SlotScreen.currentScreen);
        host.key("FIRE");
        assertTrue(host.waitState(4, 3000));
        // A stage index is chapter × 6 + local stage - 3, so chapter 1's first stage is 1 * 6 + 0
        // - 3 = 3.
        assertEquals(3, Game.stageIndex);
        host.close();
    }
}
