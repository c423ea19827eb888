/*
 * Accumulator for image values. The identity is null, and accumulate prefers the later value but
 * falls back to the earlier one when the later is null.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.value;

/**
 * Images cannot be summed: the latest value wins.
 */
public class SourceAccumulator extends ValueAccumulator {
    public SourceAccumulator(ValueTarget target) {
        super(target);
    }

    @Override
    protected Object identity() {
        return null;
    }

    @Override
    protected Object accumulate(Object first, Object second) {
        return second == null ? first : second;
    }

    @Override
    protected Object addValues(Object first, Object second) {
        // The second argument is ignored, so adding values never changes an image.
        return first;
    }
}
