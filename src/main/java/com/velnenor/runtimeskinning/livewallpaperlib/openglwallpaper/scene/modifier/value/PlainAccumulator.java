/*
 * Accumulates float sprite properties by addition, starting from 0f. For example, accumulate(1.5f,
 * 2f) gives 3.5f.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.value;

public class PlainAccumulator extends ValueAccumulator {
    public PlainAccumulator(ValueTarget target) {
        super(target);
    }

    @Override
    protected Object identity() {
        return 0f;
    }

    @Override
    protected Object accumulate(Object first, Object second) {
        return (Float) first + (Float) second;
    }

    @Override
    protected Object addValues(Object first, Object second) {
        // A null second value counts as nothing to add, so the first passes through. Any other
        // pair is summed as Floats.
        return second == null ? first : accumulate(first, second);
    }
}
