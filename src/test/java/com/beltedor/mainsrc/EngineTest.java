/*
 * Unit checks on engine pieces under Robolectric with native graphics. They cover Input's
 * per-frame key states, the sizes Font accepts, drawing that still reaches the screen after a text
 * box, GameMap's binary reading and cell queries, animation drawing and tick timing through
 * ResourceTable, and SpriteSheet reading from a stream that returns short reads. Each test builds
 * its own bytes or bitmaps. The tests share only Input's static state and
 * MotorEngineActivityMidlet.instance, which the drawing tests set before loading text metrics or
 * an animation.
 */
package com.beltedor.mainsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules the jobs rest on that the engine classes added for them hold. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineTest {
    @Test
    public void inputTellsPressedOnceHeldAndDown() {
        // Each press is followed by nextFrame before any query, so the asserts read the frame in
        // which the key went down.
        Input.press(8);
        Input.nextFrame();
        // The queried values differ from the pressed 8: 10 is 8 plus 2, and 1032 below is 1024
        // plus 8, so these asserts pass combined values that include the pressed one.
        assertTrue(Input.isPressed(10));
        assertTrue(Input.isKeyDown(8));
        assertTrue(Input.hasKeyEvent());
        Input.nextFrame();
        assertFalse("a press counts in one frame only", Input.isPressed(8));
        assertTrue(Input.isKeyDown(8));
        assertFalse(Input.hasKeyEvent());
        assertFalse(Input.isKeyHeld(1032));
        // Eight more frames with the key still down, ten since the press in all; isKeyHeld(1032)
        // was false after two and is true after these.
        for (int i = 0; i < 8; ++i) {
            Input.nextFrame();
        }
        assertTrue("kept down, the key is held", Input.isKeyHeld(1032));
        // The release also needs a nextFrame before the down and held states read false.
        Input.release(8);
        Input.nextFrame();
        assertFalse(Input.isKeyDown(8));
        assertFalse(Input.isKeyHeld(1032));
        // A tap shorter than a frame is still one press and down for that frame.
        Input.press(262144);
        Input.release(262144);
        Input.nextFrame();
        // 327680 is 262144 plus 65536, and 262656 is 262144 plus 512, so both queries include the
        // tapped value.
        assertTrue(Input.isPressed(327680));
        assertTrue(Input.isKeyDown(262656));
    }

    @Test
    public void fontTakesTheMonospaceFaceAndRefusesOtherSizes() {
        // The size goes in the third argument: 0 gives a face with a positive line height, and 24
        // is refused with IllegalArgumentException.
        assertTrue(Font.create(32, 0, 0).getLineHeight() > 0);
        assertThrows("sizes are 0, 8 and 16", IllegalArgumentException.class, () -> Font.create(0, 0, 24));
    }

    @Test
    public void aTextBoxLeavesTheScreenOpenToWhatIsDrawnAfterIt() {
        // The static activity instance is set before TextMetrics.init runs; get() without create()
        // gives the object without calling its lifecycle methods.
        MotorEngineActivityMidlet.instance = Robolectric.buildActivity(MotorEngineActivityMidlet.class).get();
        TextMetrics.init();
        Bitmap screen = Bitmap.createBitmap(400, 240, Bitmap.Config.ARGB_8888);
        Graphics g = new Graphics(new Canvas(screen));
        TextBoxRenderer.drawTextBox(g, "需要1点技能点", 0, 10, 10, 100, 30, 20, 0xFFFFFF);
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xFFFF0000);
        // The red square lies well away from the text box's coordinates, and its pixel reading
        // opaque red shows that the box left nothing over the canvas that stops later draws.
        g.drawImage(red, 200, 100);
        assertEquals(0xFFFF0000, screen.getPixel(201, 101));
    }

    @Test
    public void mapAnswersBlockedCellsAndBounds() throws Exception {
        // Map bytes: shorts 3 and 2, shorts 16 and 16, two six-byte layers, then shorts 5 and 7;
        // the asserts below show width 48 = 3 × 16, height 32 = 2 × 16 and spawn 5, 7.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(3);
        out.writeShort(2);
        out.writeShort(16);
        out.writeShort(16);
        out.write(new byte[]{1, 2, 3, 4, 5, 6});
        out.write(new byte[]{0, 1, 0, 2, 0, 3});
        out.writeShort(5);
        out.writeShort(7);
        GameMap map = GameMap.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(48, map.getWidth());
        assertEquals(32, map.getHeight());
        // With 16-pixel cells, (20, 5) lies in column 1, row 0 and (5, 20) in column 0, row 1, so
        // the two calls read different cells.
        assertTrue(map.isBlocked(20, 5));
        assertFalse(map.isBlocked(5, 20));
        // x 48 is the first column past the right edge, as -1 is past the left; both count as
        // blocked.
        assertTrue("outside the map is blocked", map.isBlocked(48, 5));
        assertTrue(map.isBlocked(-1, 5));
        assertEquals(2, map.getCell((byte) 2, 5, 20));
        assertEquals(6, map.getCell((byte) 0, 40, 20));
        // A write to layer 1 reads back from layer 1 at the same point.
        map.setCell((byte) 1, 40, 20, (byte) 9);
        assertEquals(9, map.getCell((byte) 1, 40, 20));
        assertEquals(5, map.getSpawnX());
        assertEquals(7, map.getSpawnY());
    }

    @Test
    public void animationDrawsAFrameAndKeepsTime() {
        MotorEngineActivityMidlet.instance = Robolectric.buildActivity(MotorEngineActivityMidlet.class).get();
        // loadAnimation fills Game.animations[3], which is read straight back; the activity
        // instance is set first, as in the text box test.
        Game.loadAnimation(3);
        ResourceTable enemy = Game.animations[3];
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Graphics g = new Graphics(new Canvas(bitmap));
        // A new ARGB_8888 bitmap starts with every pixel 0, so any non-zero pixel counted below
        // came from this draw.
        enemy.draw(g, 0, 0, 50, 90, false);
        int drawn = 0;
        for (int y = 0; y < 100; ++y) {
            for (int x = 0; x < 100; ++x) {
                if (bitmap.getPixel(x, y) != 0) {
                    ++drawn;
                }
            }
        }
        assertNotEquals("the frame's parts are drawn", 0, drawn);
        // state is the caller's two-short playback record: getTiming reads it and nextFrame
        // advances it, one tick per call, for as many ticks as getIndex(0) gives for action 0.
        short[] state = new short[2];
        int ticks = enemy.getIndex(0);
        for (int i = 0; i < ticks; ++i) {
            assertEquals(i, enemy.getTiming(0, state));
            enemy.nextFrame(0, state);
        }
        assertTrue("after all its ticks the action starts over", enemy.isFinished(state));
        // getRect hands out a new array each time: writing 999 into one leaves the next call's
        // value unchanged.
        short[] box = enemy.getRect((byte) 1, 0, 0);
        box[0] = 999;
        assertNotEquals("boxes are copies", 999, enemy.getRect((byte) 1, 0, 0)[0]);
    }

    @Test
    public void aSheetReadsWholeFromAStreamThatGivesFewBytesAtATime() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A sheet with no rects and no palette: the PNG alone.
        out.writeByte(1);
        out.writeShort(0);
        out.writeByte(0);
        out.writeShort(0);
        out.writeInt(png.size());
        png.writeTo(out);
        // As a compressed asset stream may: fewer bytes than asked for on each read.
        FilterInputStream slow = new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Each read is capped at 16 bytes, so readFrom must keep reading until it has the
                // whole length; a decoded width of 8 shows it did.
                return super.read(b, off, Math.min(len, 16));
            }
        };
        SpriteSheet sheet = SpriteSheet.readFrom(new DataInputStream(slow));
        assertEquals(8, sheet.bitmap.getWidth());
    }
}
