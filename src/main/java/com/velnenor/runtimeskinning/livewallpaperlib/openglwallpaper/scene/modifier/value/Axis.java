package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.value;

/**
 * The sprite property a modifier writes, in the order of the property attribute.
 */
public enum Axis {
    /**
     * SRC, and any constant added later, falls to the image branch in Sprite.getProperty.
     */
    X,
    Y,
    SRC
}
