/*
 * Reads steps from the "steps" property (default "wait 3000"), splitting them on ";" and each step
 * on whitespace. Each step is dispatched to Host or to Robolectric's dialog and lifecycle
 * controls. After every step it prints one status line, and any unknown word throws. Unlike the
 * tests, nothing is asserted: the steps and the printed lines are the whole run.
 */
package com.beltedor.mainsrc;

import android.content.DialogInterface;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command (README): runs the game under Robolectric and plays the steps in the system
 * property "steps", separated by ";": "key NAME", "down NAME", "up NAME", "tap X Y" (device
 * pixels), "wait MS", "shot FILE" (a PNG under target/), and Android's own part: "dialog OK" or
 * "dialog CANCEL" (that button of the dialog on show), "pause" and "resume" (the activity's
 * lifecycle). After each step it prints the state and, in a stage, the hero's HP, rage, gold, level
 * and position; after Android's steps, also whether the loop runs and the activity is finishing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
    @Test
    public void play() throws Exception {
        // Built with new Host() rather than Host.started, so no start key is pressed for the
        // steps.
        Host host = new Host();
        for (String step : System.getProperty("steps", "wait 3000").split(";")) {
            // "tap 400 440" splits into three words. A step missing its argument throws when
            // word[1] or word[2] is read.
            String[] word = step.trim().split("\\s+");
            switch (word[0]) {
                case "key": host.key(word[1]); break;
                case "down": host.keyDown(word[1]); break;
                case "up": host.keyUp(word[1]); break;
                case "tap": host.tap(Integer.parseInt(word[1]), Integer.parseInt(word[2])); break;
                case "wait": host.waitMs(Long.parseLong(word[1])); break;
                case "shot": host.screenshot(new File("target", word[1])); break;
                case "dialog":
                    // Only "OK" picks the positive button; any other word picks the negative one.
                    ShadowAlertDialog.getLatestAlertDialog().getButton("OK".equals(word[1])
                            ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                    host.idle();
                    break;
                case "pause": host.controller.pause(); break;
                case "resume": host.controller.resume(); break;
                default: throw new IllegalArgumentException("unknown step: " + step);
            }
            StringBuilder line = new StringBuilder(step.trim()).append(" -> state ").append(Game.state);
            Player hero = Game.player;
            // The hero's numbers are printed only when both a player and a map exist, that is, in
            // a stage.
            if (hero != null && Game.map != null) {
                line.append(" hp ").append(hero.counters[2]).append('/').append(hero.counters[3])
                        .append(" rage ").append(hero.counters[4]).append('/').append(hero.counters[5])
                        .append(" gold ").append(hero.gold).append(" level ").append(hero.counters[0])
                        .append(" at ").append(hero.attributes[8]).append(',').append(hero.attributes[9]);
            }
            if (word[0].matches("dialog|pause|resume")) {
                // The loop reads "stopped" when not running, and otherwise "paused" or "running"
                // from Game.paused.
                line.append(" loop ").append(!Game.running ? "stopped" : Game.paused ? "paused" : "running")
                        .append(" finishing ").append(host.activity.isFinishing());
            }
            System.out.println(line);
        }
        host.close();
    }
}
