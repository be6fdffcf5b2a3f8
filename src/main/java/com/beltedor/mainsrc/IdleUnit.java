/*
 * Actor that only steps its animation on each update; runStateMachine always returns false, and
 * the other hooks are empty or return null or false.
 */
package com.beltedor.mainsrc;

public final class IdleUnit extends SpriteActor
{
    @Override
    public final void onStateChanged() {
    }
    
    @Override
    public final void onInit() {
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
        stepAnimation();
        return false;
    }
}
