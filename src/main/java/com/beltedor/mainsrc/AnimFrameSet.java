package com.beltedor.mainsrc;

public final class AnimFrameSet extends SpriteActor {

    @Override
    public final byte[][] getFrameMap() {
        return null;
    }

    @Override
    public final boolean hasNextFrame() {
        return false;
    }

    @Override
    public final void onStateChanged() {
    }

    /**
     * Replaces counters; only slots 14..19 are seeded, from attributes[15..20]; the rest start at
     * zero.
     */
    @Override
    public final void onInit() {
        counters = new short[20];
        counters[14] = attributes[15];
        counters[15] = attributes[16];
        counters[16] = attributes[17];
        counters[17] = attributes[18];
        counters[18] = attributes[19];
        counters[19] = attributes[20];
    }

    /**
     * A chest opens once, for a hero standing on it: counters[14] gold, counters[15] experience,
     * counters[17] items of row counters[16] and counters[19] pieces of equipment row counters[18]
     * (-1 for none). It then shows action 1, open. False when nothing opened.
     */
    public final boolean open(Player hero) {
        if (attributes[7] != 0 || !EngineUtils.inRect(hero.attributes[8], hero.attributes[9], getHitBoxMirrored())) {
            return false;
        }
        hero.addGold(counters[14]);
        hero.addExperience(counters[15]);
        for (int i = 0; counters[16] != -1 && i < counters[17]; i++) {
            hero.addToInventory(Item.create((short) 1, counters[16]), true);
        }
        for (int i = 0; counters[18] != -1 && i < counters[19]; i++) {
            hero.addEquipment(Item.create((short) 0, counters[18]), true);
        }
        setAnimFrame((short) 1);
        return true;
    }
}
