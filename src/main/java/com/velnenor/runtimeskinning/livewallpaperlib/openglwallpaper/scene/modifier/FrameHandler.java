/*
 * Holds the property values for the current frame, indexed by key ordinal. Every read increments
 * the manager's drawCount. Every write sets the manager's changePending flag, even when the value
 * is unchanged.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier;

/**
 * The current frame's values; a write marks the manager's change pending and every read is counted.
 */
class FrameHandler implements PropertyMap {
    private final SceneManager manager;
    /**
     * A key that has never been written reads as 0.
     */
    private final float[] values = new float[PropertyKey.values().length];
    private final long[] longs = new long[PropertyKey.values().length];

    FrameHandler(SceneManager manager) {
        this.manager = manager;
    }

    @Override
    public float getValue(PropertyKey key) {
        manager.drawCount++;
        return values[key.ordinal()];
    }

    @Override
    public Long getLong(PropertyKey key) {
        manager.drawCount++;
        // The long is boxed, so this never returns null.
        return longs[key.ordinal()];
    }

    @Override
    public void setValue(PropertyKey key, float value) {
        values[key.ordinal()] = value;
        // Set without comparing to the old value.
        manager.changePending.set(true);
    }

    @Override
    public void setLong(PropertyKey key, long value) {
        longs[key.ordinal()] = value;
        manager.changePending.set(true);
    }
}
