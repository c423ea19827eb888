/*
 * Runs a modifier's curve from local wall-clock time. The CLOCK_REPEAT value, local time in
 * milliseconds, is reduced to the remainder of the descriptor's duration. That remainder, as a
 * fraction of the duration, is where the curve is evaluated, so the curve repeats every duration
 * in step with the clock.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.runtime;

import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.Modifier;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.PropertyKey;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.PropertyMap;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.active.ActiveModifier;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.value.ValueAccumulator;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.value.ValueTarget;

/**
 * Runs its curve once per duration of the wall clock, so it repeats in step with the clock.
 */
public class ClockRepeatModifier extends ActiveModifier {
    public ClockRepeatModifier(Modifier descriptor, ValueTarget target) {
        super(descriptor, target);
    }

    @Override
    protected void apply(ValueAccumulator accumulator, PropertyMap properties) {
        // The duration must be positive; a zero duration makes the long remainder throw
        // ArithmeticException.
        long duration = descriptor.duration;
        // For a duration of 60000 and a clock of 125000, the remainder is 5000, giving f of about
        // 0.083.
        float f = (float) (properties.getLong(PropertyKey.CLOCK_REPEAT) % duration) / duration;
        applyValue(accumulator, descriptor.evaluate(f));
    }
}
