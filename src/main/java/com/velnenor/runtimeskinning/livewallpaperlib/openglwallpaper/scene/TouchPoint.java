package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene;

/**
 * A touch in pixels; hit testing gives it the id of the sprite it pressed.
 */
public class TouchPoint {
    public final float positionX;
    public final float positionY;
    public final int action;
    public int pointerId;

    /**
     * Not final: it starts at 0 and hit testing later sets the pressed sprite's id.
     */
    public TouchPoint(int action, float positionX, float positionY) {
        this.action = action;
        this.positionX = positionX;
        this.positionY = positionY;
    }
}
