/*
 * The nine events an Effect can name, covering the layout, the device lock, and screen and sprite
 * touches.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.event;

public enum EventType {
    ON_CREATE,
    ON_LAYOUT_TRANSITION_IN,
    ON_LAYOUT_TRANSITION_OUT,
    ON_DEVICE_LOCKED,
    ON_DEVICE_UNLOCKED,
    ON_SCREEN_TOUCH_DOWN,
    ON_SCREEN_TOUCH_UP,
    ON_SPRITE_TOUCH_DOWN,
    ON_SPRITE_TOUCH_UP
}
