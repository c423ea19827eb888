package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier;

/**
 * The values of one frame that modifiers read, written by the SpriteDrawer.
 */
public interface PropertyMap {
    float getValue(PropertyKey key);

    /**
     * The clock values, ANIMATION and CLOCK_REPEAT, are read through this method.
     */
    Long getLong(PropertyKey key);

    void setValue(PropertyKey key, float value);

    void setLong(PropertyKey key, long value);
}
