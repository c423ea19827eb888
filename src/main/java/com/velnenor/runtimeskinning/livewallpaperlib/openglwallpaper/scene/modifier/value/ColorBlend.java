/*
 * Immutable pair of drawable ids, each with its own weight. Sprite and SkinModel build it as the
 * same id twice with weights 1 and 0, and Sprite.draw hands both ids to the renderer as GL texture
 * names.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.value;

/**
 * Two images, by drawable id, and their weights.
 */
public class ColorBlend {
    public final Integer first;
    public final Integer second;
    public final float firstWeight;
    public final float secondWeight;

    public ColorBlend(Integer first, Integer second, float firstWeight, float secondWeight) {
        this.first = first;
        this.second = second;
        this.firstWeight = firstWeight;
        this.secondWeight = secondWeight;
    }
}
