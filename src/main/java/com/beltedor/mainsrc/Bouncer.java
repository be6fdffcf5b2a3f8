/*
 * A collectible that arcs out, lands and pays gold when touched. onInit rolls its value and leaves
 * it resting, and onStateChanged launches the arc when state 1 is entered. runStateMachine moves
 * it each tick, and after 400 ticks it switches to the flickering state 2 and then marks itself
 * with flag 8192. onHit gives the value to the player and sets state 3, which render never draws.
 */
package com.beltedor.mainsrc;

public final class Bouncer extends EnemySprite {

    // attributes[3] = state (0 = resting, 1 = bouncing, 2 = fading out, 3 = collected)
    // lifetime = age counter

    @Override
    public void onStateChanged() {
        if (attributes[3] == 1) {
            lifetime = 0;
            // One roll sets both the launch speed and the sideways sign: x = 6 gives velocityY =
            // -12 and a positive direction, while x = 2 gives -16 and a negated one.
            int x = EngineUtils.random(9);
            velocityY = x - 18;
            accel = 2;
            int x2 = EngineUtils.random(5);
            direction = x <= 4 ? -x2 : x2;
            // The current y becomes the landing line, so the arc ends at the height it started
            // from.
            if (velocityY != 0) targetY3 = attributes[9];
        }
        if(3!= attributes[3]){
            setAnimFrame((short) 0);
        }
    }

    @Override
    public void onHit(Player p) {
        p.addGold(counters[14]);
        Game.dropCounter = 0;
        clearFlag(16);
        setAction((short) 3);
    }

    @Override
    public void onInit() {
        counters = new short[15];
        int x = EngineUtils.randomRange(0, 100);
        if (x < 50) counters[14] = 1;
        else if (x < 85) counters[14] = 10;
        else counters[14] = 100;
        attributes[4] = 0;
        attributes[3] = 0;
    }

    @Override
    public void render(Graphics g, int cx, int cy) {
        switch (attributes[3]) {
            case 0:
                super.render(g, cx, cy);
                break;
            case 1:
                super.render(g, cx, cy);
                break;
            case 2:
                // Drawn on one tick in three, which makes the fade flicker.
                if (savedState % 3 == 0) super.render(g, cx, cy);
                break;
        }
    }

    public int velocityY;
    public int accel;
    public int targetY3;
    int direction = 2;

    @Override
    public boolean runStateMachine() {
        if (lifetime >= 400 && attributes[3] != 2) {
            setAction((short) 2);
        }
        lifetime++;
        switch (attributes[3]) {
            case 1:
                // A step that would take y below 0 is skipped, but the speed still grows.
                if ((attributes[9] + velocityY) >= 0) {
                    attributes[8] -= direction;
                    attributes[9] += velocityY;
                }
                velocityY += accel;
                // With velocityY = -12 and accel 2, y moves by -12, -10, ..., -2, then 0, 2, ...,
                // 12, which brings it back to targetY3 after 13 steps.
                if (attributes[9] >= targetY3) {
                    attributes[9] = (short) targetY3;
                    setAction((short) 0);
                }
                break;
            case 2:
                // Flag 8192 is what the trigger's live counts use to skip an actor.
                if (savedState++ > 10 && isAnimIdle()) {
                    clearFlag(16);
                    clearFlag(8);
                    setFlag(8192);
                }
                break;
        }
        return false;
    }
}
