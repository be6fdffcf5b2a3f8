/*
 * Fires an owner's ranged volley as short-lived class-18 actors and moves each one tick by tick
 * until it strikes the hero or expires. spawnBullet builds one attribute record per volley entry
 * and hands it to setAttributes. onInit then turns the record's speed and heading into a fixed
 * velocity per tick. runStateMachine adds that velocity to the position each tick, then tests the
 * hero's hit box, the flight time and the map's edges. A projectile both draws and hits height
 * pixels above its ground point.
 */
package com.beltedor.mainsrc;

/**
 * An enemy's ranged attack. spawnBullet fires volley bulletId of DataLoader.itemStatTable, one
 * projectile per record. A projectile is an actor of class 18 that plays an action of its owner's
 * animation and flies until it hits the hero, leaves the map or its time runs out. Record values:
 * [0] action of the owner's animation, [1] start x ahead of the given point, [2] speed in pixels
 * per tick, [3] ticks of flight, [4] heading (DataLoader turns degrees, 0 ahead and 90 up, into
 * 256 steps), [5] damage added to the owner's attack, [6] hit level (the hero's reaction is action
 * 23 + level); [7..13] are not used.
 */
public final class BulletSpawner extends SpriteActor {
    public static final int classId = 18;
    private SpriteActor owner;
    private short[] record;
    private int height;
    private int velX;
    private int velY;
    private int ticks;

    /**
     * mirrored fires to the left. x, y is the start point on the ground; the projectile is drawn
     * and hits height pixels above it. No projectile is fired while Game.actors has no free slot.
     */
    public static void spawnBullet(String label, int bulletId, boolean mirrored, short x, short y, int height, SpriteActor owner) {
        short[][] volley = DataLoader.itemStatTable[bulletId];
        for (int i = 0; i < volley.length; ++i) {
            int id = Game.findFreeSlot();
            if (id < 0) {
                return;
            }
            // Flags 8 and 16 are the ones Game.updateWorld and Game.render test to step and draw
            // an actor. attributes[5] of -1 names no interaction, and attributes[16] of 0 means
            // mirrored.
            short[] attrs = new short[17];
            attrs[0] = classId;
            attrs[1] = (short) id;
            attrs[2] = 8 | 16;
            attrs[5] = -1;
            attrs[6] = owner.attributes[6];
            attrs[7] = volley[i][0];
            attrs[8] = (short) (mirrored ? x - volley[i][1] : x + volley[i][1]);
            attrs[9] = y;
            attrs[16] = (short) (mirrored ? 0 : 1);
            BulletSpawner bullet = new BulletSpawner();
            bullet.owner = owner;
            bullet.record = volley[i];
            bullet.height = height;
            bullet.setAttributes(attrs);
        }
    }

    @Override
    public final void onInit() {
        this.counters = new short[16];
        // The velocity is computed once. A mirrored shot negates only its x part, so a shot angled
        // up still rises when fired to the left.
        this.velX = EngineUtils.sinScaled(this.record[2], this.record[4]);
        this.velY = EngineUtils.cosScaled(this.record[2], this.record[4]);
        if (this.attributes[16] == 0) {
            this.velX = -this.velX;
        }
        this.ticks = 0;
    }

    @Override
    public final void onStateChanged() {
    }

    @Override
    public final byte[][] getFrameMap() {
        return null;
    }

    @Override
    public final boolean hasNextFrame() {
        return false;
    }

    @Override
    public final boolean runStateMachine() {
        this.attributes[8] += this.velX;
        this.attributes[9] += this.velY;
        Player hero = Game.player;
        short[] box = getHitBoxRotated();
        // Raising the box by height keeps hits where render draws the projectile, not at its
        // ground point.
        box[1] -= this.height;
        box[3] -= this.height;
        // The cheap hasNextFrame and isNear checks run before the exact rectangle test.
        if (hero != null && hero.hasNextFrame() && isNear(hero) && EngineUtils.rectsOverlap(box, hero.getHitBoxMirrored())) {
            // The hero turns toward the shooter and is knocked away from the projectile's facing
            // before the reaction action and the damage are applied.
            hero.aiDirection = greaterAsShort(hero.attributes[8], this.attributes[8]);
            hero.pendingFrame = (short) (this.attributes[16] == 0 ? 1 : 0);
            hero.setAction((short) (this.record[6] + 23));
            hero.canInteract(this.owner, this.record[5]);
            remove();
        } else if (++this.ticks >= this.record[3] || this.attributes[8] < 0 || this.attributes[8] > Game.map.getWidth()) {
            remove();
        }
        // Always false, so Game.updateWorld never treats a projectile as ending the stage.
        return false;
    }

    @Override
    public final void render(Graphics g, int x, int y) {
        super.render(g, x, y - this.height);
    }

    /** Retired like a spent copy; Game.findFreeSlot hands its slot out again. */
    private void remove() {
        // Flag 8192 is the mark Game.render skips and Game.findFreeSlot looks for when it hands
        // this slot to a later copy.
        clearVisibleFlags();
        setFlag(8192);
    }
}
