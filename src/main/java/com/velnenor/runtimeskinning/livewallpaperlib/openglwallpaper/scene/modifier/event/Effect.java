package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.event;

/**
 * What an event does to a modifier: a global effect starts it, any other finishes it. The ids are
 * the pointer ids it listens on: 0 for scene-wide events, sprite ids for sprite touches.
 */
public class Effect {
    public final EventType eventType;
    /**
     * The array is stored as given, not copied, so it must not be changed afterwards.
     */
    public final int[] ids;
    public final boolean global;

    public Effect(EventType eventType, int[] ids, boolean global) {
        this.eventType = eventType;
        this.ids = ids;
        this.global = global;
    }
}
