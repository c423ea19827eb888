/*
 * Two value types: absolute and relative.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier;

public enum ValueType {
    ABSOLUTE,
    RELATIVE
}
