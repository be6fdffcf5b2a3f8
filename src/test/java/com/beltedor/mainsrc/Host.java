/*
 * Wraps a Robolectric ActivityController for MotorEngineActivityMidlet so tests can drive the game
 * as a device would. Every key or touch is dispatched to the activity, and the main looper is
 * idled right after. waitMs keeps idling for wall-clock time so queued main-thread work runs while
 * the game's loop advances. Tests get one from started or from stage helpers, poll Game.state with
 * waitState, and end with close, which stops the loop and tears the activity down.
 */
package com.beltedor.mainsrc;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Android's part, as Robolectric plays it: starts the launcher activity, hands it keys and taps as
 * Android events, lets time pass while the game's own loop runs, and takes screenshots.
 */
final class Host {
    final ActivityController<MotorEngineActivityMidlet> controller;
    final MotorEngineActivityMidlet activity;

    Host() {
        // The device decodes the music files; here every media file plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildActivity(MotorEngineActivityMidlet.class).setup();
        activity = controller.get();
    }

    /** Starts the program and answers the sound prompt with key: LSK music on, RSK off. */
    static Host started(String key) {
        Host host = new Host();
        if (!host.waitState(1, 10000)) {
            throw new AssertionError("no intro");
        }
        // The key comes 800 ms after state 1. Then up to 15 s are allowed for the main menu, state
        // 2.
        host.waitMs(800);
        host.key(key);
        if (!host.waitState(2, 15000)) {
            throw new AssertionError("no main menu");
        }
        // The intro holds the loop for a second after it hands over to the menu.
        host.waitMs(1300);
        return host;
    }

    /** Key names: UP DOWN LEFT RIGHT FIRE LSK RSK BACK, or a digit. */
    static int keyCode(String name) {
        switch (name) {
            case "UP": return KeyEvent.KEYCODE_DPAD_UP;
            case "DOWN": return KeyEvent.KEYCODE_DPAD_DOWN;
            case "LEFT": return KeyEvent.KEYCODE_DPAD_LEFT;
            case "RIGHT": return KeyEvent.KEYCODE_DPAD_RIGHT;
            case "FIRE": return KeyEvent.KEYCODE_DPAD_CENTER;
            case "LSK": return KeyEvent.KEYCODE_SOFT_LEFT;
            case "RSK": return KeyEvent.KEYCODE_SOFT_RIGHT;
            case "BACK": return KeyEvent.KEYCODE_BACK;
            // Digits are offsets from KEYCODE_0, whose codes run consecutively to 9. For example,
            // "9" gives KEYCODE_0 + 9, and any other non-numeric name throws
            // NumberFormatException.
            default: return KeyEvent.KEYCODE_0 + Integer.parseInt(name);
        }
    }

    void keyDown(String name) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode(name)));
        // The looper is idled at once, so the event is handled before the caller goes on.
        idle();
    }

    void keyUp(String name) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode(name)));
        idle();
    }

    /** A press and release that the loop sees as one press. */
    void key(String name) {
        keyDown(name);
        // 120 ms after the down and 120 ms after the up give the loop time to see both edges.
        waitMs(120);
        keyUp(name);
        waitMs(120);
    }

    /** A tap at x, y in device pixels. */
    void tap(int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Both events share now as their down time; the up's event time is 120 ms later, matching
        // the wait between them.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        waitMs(120);
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, x, y, 0));
        waitMs(120);
    }

    void waitMs(long ms) {
        // Sleeps in 10 ms steps, idling the looper each time and once more at the end, so even a 0
        // ms wait idles once. An interrupt ends the wait early, without that final idle.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        idle();
    }

    /** Waits until the game is in state, at most ms. */
    boolean waitState(int wanted, long ms) {
        long end = System.currentTimeMillis() + ms;
        // Polls every 20 ms. The result comes from a final check, so a state reached at the
        // deadline still counts.
        while (Game.state != wanted && System.currentTimeMillis() < end) {
            waitMs(20);
        }
        return Game.state == wanted;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The window as the device shows it, written to a PNG file. */
    Bitmap screenshot(File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // An ARGB_8888 bitmap the size of the decor view, which draws itself into it through a
        // Canvas.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // With a null file only the bitmap is returned; otherwise parent directories are made
        // before the PNG is written.
        if (file != null) {
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return bitmap;
    }

    void close() {
        // Clears Game.running first, then takes the activity through pause, stop and destroy.
        Game.running = false;
        controller.pause().stop().destroy();
    }
}
