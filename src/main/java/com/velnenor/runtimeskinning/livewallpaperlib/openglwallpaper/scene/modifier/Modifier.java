/*
 * Holds one modifier as read from XML attributes: its target axis, its argument and value types,
 * its update mode, its timing, its event effects and a value curve. setIntProperty and
 * setFloatProperty fill the fields by styleable key. prepare then scales the curve to the sprite's
 * space and checks that the modifier is usable. After that, update and evaluate read values from
 * the curve.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier;

import com.velnenor.runtimeskinning.livewallpaperlib.R;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.curve.Curve;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.curve.FloatCurve;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.event.Effect;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.value.Axis;

import java.util.ArrayList;
import java.util.List;

/**
 * Xml data for a modifier
 */
public class Modifier {
    private Curve source;

    public PropertyKey argumentType;
    public Integer duration;
    public Integer restartLock;
    public int repeat;

    /**
     * Stored as the attribute value divided by 1000; when present, update derives duration from
     * it.
     */
    private Float delta;

    public Axis axis;

    public UpdateMode mode;

    public ValueType valueType;

    private final List<Effect> effects = new ArrayList<Effect>();

    /**
     * By default there is no axis, which makes prepare reject the modifier until the axis property
     * is set.
     */
    public Modifier() {
        axis = null;
        argumentType = PropertyKey.WALLPAPER_OFFSET;
        valueType = ValueType.ABSOLUTE;
        mode = UpdateMode.SET;
        repeat = 0;
    }

    /**
     * The copy gets its own effect list holding the same Effect objects, plus a copy of the source
     * curve.
     */
    public Modifier copy() {
        Modifier copy = new Modifier();
        copy.axis = axis;
        copy.argumentType = argumentType;
        copy.valueType = valueType;
        copy.mode = mode;
        copy.duration = duration;
        copy.restartLock = restartLock;
        copy.repeat = repeat;
        copy.effects.addAll(effects);
        copy.delta = delta;
        copy.source = source.copy();
        return copy;
    }

    /**
     * Enum values are given by ordinal, and an out-of-range value throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setIntProperty(int key, int value) {
        if (key == R.styleable.Modifier_property) {
            axis = Axis.values()[value];
        } else if (key == R.styleable.Modifier_argumentType) {
            argumentType = PropertyKey.values()[value];
        } else if (key == R.styleable.Modifier_valueType) {
            valueType = ValueType.values()[value];
        } else if (key == R.styleable.Modifier_mode) {
            mode = UpdateMode.values()[value];
        } else if (key == R.styleable.Modifier_duration) {
            duration = value;
        } else if (key == R.styleable.Modifier_restartLock) {
            restartLock = value;
        } else if (key == R.styleable.Modifier_delta) {
            // Example: an attribute value of 500 gives a delta of 0.5.
            delta = value / 1000f;
        } else if (key == R.styleable.Modifier_repeat) {
            repeat = value;
        }
    }

    public void setFloatProperty(int key, float value) {
        if (key == R.styleable.Modifier_delta) {
            delta = value / 1000f;
        }
    }

    public void setSource(Curve source) {
        this.source = source;
    }

    public void addEffect(Effect effect) {
        effects.add(effect);
    }

    public List<Effect> getEffects() {
        return effects;
    }

    /**
     * Example: a curve whose totalChange is 2 with a delta of 0.5 gives a duration of (int) 4.0 =
     * 4, which replaces any duration set before.
     */
    public void update(Object defaultValue) {
        source.setDefaultValue(defaultValue);
        if (delta != null) {
            duration = (int) (source.totalChange() / delta);
        }
    }

    public Object evaluate(float x) {
        return source.valueAt(x);
    }

    /**
     * Scales the curve in place, so a second call scales it again.
     */
    public boolean prepare(float offset, float pixelHeight, float scale, float aspectRatio) {
        boolean valid;
        if (axis == null || source == null || !source.hasKeyframes()) {
            valid = false;
        } else {
            // Only X and Y curves are rescaled: relative wallpaper-offset values by offset, other
            // relative values by aspect over scale on X or 1 over scale on Y, and absolute values
            // by pixelHeight.
            if (axis == Axis.X || axis == Axis.Y) {
                if (valueType == ValueType.RELATIVE) {
                    boolean wallpaperOffset = argumentType == PropertyKey.WALLPAPER_OFFSET;
                    if (wallpaperOffset) {
                        ((FloatCurve) source).scale(offset);
                    } else {
                        // Example: an aspect of 0.5 and a scale of 2 scale an X curve by 0.25, and
                        // a Y curve by 0.5.
                        float dim = axis == Axis.X ? aspectRatio : 1;
                        ((FloatCurve) source).scale(dim / scale);
                    }
                } else {
                    ((FloatCurve) source).scale(pixelHeight);
                }
            }
            boolean usesDuration;
            // ANIMATION and CLOCK_REPEAT are valid only with a positive duration or a positive
            // delta; other argument types need neither.
            switch (argumentType) {
                case ANIMATION:
                case CLOCK_REPEAT:
                    usesDuration = true;
                    break;
                default:
                    usesDuration = false;
                    break;
            }
            if (usesDuration && (duration == null || duration <= 0) && (delta == null || delta <= 0)) {
                valid = false;
            } else {
                valid = true;
            }
        }
        return valid;
    }
}
