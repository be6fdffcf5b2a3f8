/*
 * A pickup sprite that, once placed, hops up and falls back to the spot it landed on, can then be
 * collected, and blinks away after a time limit. setPosition keeps it inside the map and out of
 * blocked tiles, then requests action 1, the hop. runStateMachine moves the hop each tick and
 * settles it into state 0, where collidesWith reports touches and onHit gives items to
 * Game.player. After 400 ticks it requests action 2, where render draws it on only some ticks and
 * runStateMachine takes it out of General.interactables. Every switch here picks its behaviour by
 * the state held in attributes[3].
 */
package com.beltedor.mainsrc;

public class EnemySprite extends SpriteActor {
    public final static byte[] codes = new byte[]{-1, 15, 2, 3, 100, 14, 6, 7, 8, 9, 10, 11};
    public static int itemSpriteType = 26;
    public static int bouncerSpriteType = 27;
    Player target;
    /**
     * Shared by all instances: it holds the item made by the latest onHit of any sprite.
     */
    public static Item pendingItem;
    public int speed;
    public int acceleration;
    public int maxY;
    /**
     * Counts ticks since the hop started. It is reset only on entering state 1 and is checked in
     * runStateMachine against the 400-tick limit.
     */
    short lifetime = 0;

    @Override
    public void onStateChanged() {
        switch (attributes[3]) {
            case 1: {
                this.lifetime = 0;
                // The hop starts upward, with a negative y step. Example: a random result of 4
                // gives -14, so y changes by -14, -12, ..., 0, ..., +14 as acceleration 2 is added
                // each tick, which brings it back to maxY, the y it held on entry.
                this.speed = EngineUtils.random(9) - 18;
                this.acceleration = 2;
                this.maxY = this.attributes[9];
                this.attributes[4] = 100;
                break;
            }
            case 0: {
                this.attributes[4] = 0;
                break;
            }
        }
    }

    public void onHit(Player pl) {
        boolean bl = true;
        // Each hit uses up one step of the count copied from attributes[15] in onInit. Only the
        // hits that bring it to 1 or to 0 make an item, with counters[15] as the second argument.
        // Example: a start of 2 gives an inventory item on the first hit and equipment on the
        // second.
        this.counters[14] = (short) (this.counters[14] - 1);
        if (this.counters[14] == 0) {
            pendingItem = Item.create((short) 0, this.counters[15]);
            Game.player.addEquipment(pendingItem, true);
        } else if (this.counters[14] == 1) {
            pendingItem = Item.create((short) 1, this.counters[15]);
            // Here bl follows whether the inventory took the item; after the equipment branch it
            // stays true.
            bl = Game.player.addToInventory(pendingItem, true);
        } else {
            bl = false;
        }
        // These are the same flag changes made at the end of state 2, applied once an item has
        // been handed over.
        if (bl) {
            this.clearFlag(16);
            this.clearFlag(8);
            this.setFlag(8192);
        }
    }

    @Override
    public void render(Graphics g, int x, int y) {
        switch (attributes[3]) {
            case 2: {
                // savedState counts up in runStateMachine's state 2, so the sprite is drawn on one
                // tick in three and blinks. Values other than 0, 1 and 2 draw nothing.
                if (savedState % 3 == 0) {
                    super.render(g, x, y);
                }
                break;
            }
            case 1: {
                super.render(g, x, y);
                break;
            }
            case 0: {
                super.render(g, x, y);
                break;
            }
        }
    }

    @Override
    public final void onHit() {
    }

    @Override
    public final void setPosition(short x, short y) {
        int j;
        int i;
        // Each coordinate is clamped into the map, half a tile in from the edge it crossed.
        if (x < 0) {
            x = (short) (Game.map.tileWidth >> 1);
        }
        if (x > Game.map.getWidth()) {
            x = (short) (Game.map.getWidth() - (Game.map.tileWidth >> 1));
        }
        if (y < 0) {
            y = (short) (Game.map.tileHeight >> 1);
        }
        if (y > Game.map.getHeight()) {
            y = (short) (Game.map.getHeight() - (Game.map.tileHeight >> 1));
        }
        int l = Game.map.tileWidth;
        int k = Game.map.tileHeight;
        // An x in the two tile widths left of the camera edge is moved half a tile onto the
        // screen. One within two tileHeights past the right edge is pulled back by half a
        // tileHeight.
        if (x > Game.cameraX || x <= Game.cameraX - (l << 1)) {
            if (x >= Game.cameraX + GameConstants.screenWidth && x < Game.cameraX + GameConstants.screenWidth + (k << 1)) {
                x = (short) (Game.cameraX + GameConstants.screenWidth - (k >> 1));
            }
        } else {
            x = (short) (Game.cameraX + (l >> 1));
        }
        if (Game.map.isBlocked(x, y)) {
            // search the surrounding 3x3 tiles for a free spot; with none free, x and y stay
            short startX = x;
            short startY = y;
            y = (short) (y + k);
            boolean flag = true;
            search:
            for (i = 0; i < 3; ++i) {
                x = (short) (startX + l);
                for (j = 0; j < 3; ++j) {
                    // The centre cell is the start, already known to be blocked. The order tried
                    // is row y+k from x+l to x-l, then row y without the centre, then row y-k.
                    if (i == 1 && j == 1 || Game.map.isBlocked(x, y)) {
                        x = (short) (x - l);
                        continue;
                    }
                    flag = false;
                    break search;
                }
                y = (short) (y - k);
            }
            if (flag) {
                x = startX;
                y = startY;
            }
        }
        super.setPosition(x, y);
        // Flags 8 and 16 are the ones cleared when the sprite is collected or removed.
        this.setFlag(8);
        this.setFlag(16);
        if (this.target != null) {
            this.target = null;
        }
        this.setFlag(16);
        // Every placement starts a new hop.
        super.setAction((short) 1);
    }

    public final boolean collidesWith(SpriteActor entity) {
        // Only a settled sprite (state 0) can be touched. The test is whether the point in the
        // entity's attributes[8] and attributes[9] lies inside the mirrored hit box.
        if (this.attributes[3] == 0) {
            return EngineUtils.inRect(entity.attributes[8], entity.attributes[9], this.getHitBoxMirrored());
        }
        return false;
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
    public void onInit() {
        // Sixteen slots, so that indexes 14 and 15 can hold the hit count and the item argument
        // copied from attributes[15] and [16].
        this.counters = new short[16];
        this.counters[14] = this.attributes[15];
        this.counters[15] = this.attributes[16];
        this.attributes[4] = 0;
        this.attributes[3] = 0;
    }

    @Override
    public final void setAction(short act) {
        super.setAction(act);
    }

    @Override
    public boolean runStateMachine() {
        ++this.lifetime;
        // Once 400 ticks have passed in any other state, that tick is spent switching to state 2
        // instead of updating.
        if (this.lifetime >= 400 && this.attributes[3] != 2) {
            super.setAction((short) 2);
        } else {
            switch (this.attributes[3]) {
                case 0: {
                    break;
                }
                case 1: {
                    // A step that would take y below 0 is skipped, but the speed still grows.
                    if (this.attributes[9] + this.speed >= 0) {
                        this.attributes[9] = (short) (this.attributes[9] + this.speed);
                    }
                    this.speed += this.acceleration;
                    // On landing, y is clamped to the starting height and the sprite settles into
                    // state 0.
                    if (this.attributes[9] >= this.maxY) {
                        this.attributes[9] = (short) this.maxY;
                        super.setAction((short) 0);
                    }
                    break;
                }
                case 2: {
                    // It waits for more than 10 ticks and for the animation to go idle. Then it
                    // takes the first element with an equal hashCode out of General.interactables.
                    if (this.savedState++ > 10 && this.isAnimIdle()) {
                        this.clearFlag(16);
                        this.clearFlag(8);
                        this.setFlag(8192);
                        int i = 0;
                        while (i < General.interactables.size()) {
                            EnemySprite sprite = (EnemySprite) General.interactables.elementAt(i);
                            if (sprite != null && sprite.hashCode() == this.hashCode()) {
                                General.interactables.removeElementAt(i);
                                break;
                            }
                            ++i;
                        }
                    }
                    break;
                }
            }
        }
        // This always returns false.
        return false;
    }
}
