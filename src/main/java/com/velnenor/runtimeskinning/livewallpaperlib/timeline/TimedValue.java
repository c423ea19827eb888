package com.velnenor.runtimeskinning.livewallpaperlib.timeline;

/**
 * A value at a point of a curve's input.
 */
public class TimedValue {
    public final float time;
    /**
     * A null value makes the keyframe hold the sprite's value from the modifier's start.
     */
    public Object value;

    public TimedValue(float time, Object value) {
        this.time = time;
        this.value = value;
    }
}
