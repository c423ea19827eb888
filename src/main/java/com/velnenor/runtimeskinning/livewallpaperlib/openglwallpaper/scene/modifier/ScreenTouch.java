package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier;

/**
 * A touch on the screen: its MotionEvent action and its position normalised to the screen.
 */
public class ScreenTouch {
    public final int action;
    public final float x;
    public final float y;

    /**
     * SpriteDrawer hands x and y on unchanged as TOUCH_X and TOUCH_Y.
     */
    public ScreenTouch(int action, float x, float y) {
        this.action = action;
        this.x = x;
        this.y = y;
    }
}
