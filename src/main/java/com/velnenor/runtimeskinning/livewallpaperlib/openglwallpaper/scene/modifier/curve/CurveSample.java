/*
 * Records one cached curve lookup: the sampled time, its value and the keyframe found, which Curve
 * reuses as the next search start.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.curve;

class CurveSample {
    final Curve owner;
    public final float time;
    public final Object value;
    public final Keyframe node;

    public CurveSample(Curve owner, float f, Object value, Keyframe node) {
        this.owner = owner;
        this.time = f;
        this.value = value;
        this.node = node;
    }
}
