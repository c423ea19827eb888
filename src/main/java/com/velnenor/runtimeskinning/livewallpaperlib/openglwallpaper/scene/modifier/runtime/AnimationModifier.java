/*
 * Works like ActiveModifier but evaluates its descriptor at a position within the current cycle,
 * taken from the ANIMATION property and the last start time, instead of at the raw property value.
 * Once the repeat count is used up it finishes itself and holds the end position.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.runtime;

import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.Modifier;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.PropertyKey;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.active.ActiveModifier;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.PropertyMap;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.value.ValueAccumulator;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.value.ValueTarget;

public class AnimationModifier extends ActiveModifier {
    public AnimationModifier(Modifier descriptor, ValueTarget target) {
        super(descriptor, target);
    }

    @Override
    protected void apply(ValueAccumulator accumulator, PropertyMap properties) {
        this.applyValue(accumulator, this.descriptor.evaluate(this.computeFraction(properties)));
    }

    // Position within the current animation cycle; 1 once the repeat count is exceeded.
    protected float computeFraction(PropertyMap properties) {
        // Elapsed time is the ANIMATION property minus the last start or restart stamp.
        float elapsed = properties.getLong(PropertyKey.ANIMATION) - this.getLastUpdateTime();
        float fraction = elapsed / this.descriptor.duration;
        int cycle = (int) fraction;
        // A repeat of -1 loops forever. With duration 1000 and repeat 2, elapsed 2500 gives cycle
        // 2 and fraction 0.5, while 3200 gives cycle 3, so three cycles play before finishing.
        if (cycle > this.descriptor.repeat && this.descriptor.repeat != -1) {
            // The end value is still applied this frame; the next update then deactivates.
            this.finish();
            fraction = 1f;
        } else {
            fraction = fraction - cycle;
        }
        return fraction;
    }
}
