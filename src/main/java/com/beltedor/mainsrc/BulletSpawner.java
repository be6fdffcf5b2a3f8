package com.beltedor.mainsrc;

public final class BulletSpawner {
    public static void spawnBullet(String label, int bulletId, boolean mirrored, short x, short y, int height, SpriteActor owner) {
    }
}
