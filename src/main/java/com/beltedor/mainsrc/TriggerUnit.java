/*
 * Region trigger that becomes Game.activeTrigger when the player's position lies inside its
 * bounds, or after activate() was called. On taking over it resets the previous trigger and loads
 * the event whose id is attributes[1]. runStateMachine returns true only on the update where it
 * takes over.
 */
package com.beltedor.mainsrc;

public final class TriggerUnit extends SpriteActor
{
    private boolean activated;
    
    @Override
    public final void onStateChanged() {
    }
    
    @Override
    public final void onInit() {
    }
    
    @Override
    public final byte[][] getFrameMap() {
        // First array is SpriteActor.validFrames, second is empty.
        return new byte[][] { SpriteActor.validFrames, new byte[0] };
    }
    
    @Override
    public final boolean hasNextFrame() {
        return false;
    }
    
    @Override
    public final boolean runStateMachine() {
        if (Game.activeTrigger != this) {
            final Player player = Game.player;
            final short[] hitBoxRotated = getBoundsArray();
            // Game.player is read only when not activated, so it must be non-null in that case.
            if (this.activated || EngineUtils.inRect(player.attributes[8], player.attributes[9], hitBoxRotated)) {
                // deactivate the previously active trigger
                if (Game.activeTrigger != null && Game.activeTrigger != this) {
                    // The old trigger gets animIndex -1, flag 8192 set and flags 8 and 16 cleared.
                    Game.activeTrigger.animIndex = -1;
                    Game.activeTrigger.setFlag(8192);
                    Game.activeTrigger.clearFlag(8);
                    Game.activeTrigger.clearFlag(16);
                }
                Game.activeEvent = Game.getEvent(attributes[1]);
                Game.activeTrigger = this;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Forces takeover on the next runStateMachine call, whatever the player's position.
     */
    public final void activate() {
        this.activated = true;
    }
}
