package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier;

/**
 * The input a modifier's curve is evaluated at, in the order of the argumentType attribute.
 */
public enum PropertyKey {
    /**
     * This order is part of the format, so new keys go at the end.
     */
    WALLPAPER_OFFSET,
    ANIMATION,
    CLOCK_REPEAT,
    ZOOM,
    TOUCH_X,
    TOUCH_Y
}
