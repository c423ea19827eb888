/*
 * Four modes, set or add, each with a temp variant.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier;

public enum UpdateMode {
    SET,
    SET_TEMP,
    ADD,
    ADD_TEMP
}
