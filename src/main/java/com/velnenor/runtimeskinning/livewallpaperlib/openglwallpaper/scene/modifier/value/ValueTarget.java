package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.value;

/**
 * One property of a sprite. What is drawn is the base value with the temp value on top.
 */
public class ValueTarget {
    /**
     * Float for positions and ColorBlend for images. tempValue stays null until it is set.
     */
    private Object baseValue;
    private Object tempValue;

    public ValueTarget(Object baseValue) {
        this.baseValue = baseValue;
    }

    public Object getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(Object value) {
        baseValue = value;
    }

    public void addValue(Object value) {
        // Only numbers add up; images are set, never added.
        if (value instanceof Float) {
            // A null value is ignored. A Float added to a non-Float base throws
            // ClassCastException.
            baseValue = (Float) baseValue + (Float) value;
        }
    }

    public Object getTempValue() {
        return tempValue;
    }

    public void setTempValue(Object value) {
        tempValue = value;
    }
}
