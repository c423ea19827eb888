/*
 * Builds a keyframe curve over Float values with linear interpolation between neighbours.
 * totalChange sums the absolute steps between consecutive values, and scale multiplies stored
 * values in place.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.curve;

public class FloatCurve extends Curve {
    @Override
    protected Object interpolate(Keyframe from, Keyframe to, float f) {
        return this.interpolateFloat(from, to, f);
    }

    @Override
    Curve createEmpty() {
        return this.newInstance();
    }

    protected Float interpolateFloat(Keyframe from, Keyframe to, float f) {
        float span = to.time - from.time;
        Float result;
        if (span == 0f) {
            // With no span it returns the earlier keyframe's stored value directly.
            result = (Float)from.value;
        } else {
            // Both weights reduce to linear shares: from at t2 value 10, to at t6 value 30, f 3
            // gives weights 0.75 and 0.25, so 7.5 + 7.5 = 15.
            float fromWeight = (from.time - f)/span + 1f;
            float toWeight = 1f + (f - to.time)/span;
            float fromPart = fromWeight * ((Float)this.getNodeValue(from));
            result = ((Float)this.getNodeValue(to)) * toWeight + fromPart;
        }
        return result;
    }

    @Override
    public float totalChange() {
        float total = 0f;
        Keyframe keyframe = this.head;
        while(keyframe != this.tail) {
            // Values 0, 5, 2 give 5 + 3 = 8.
            total = total + Math.abs(((Float)this.getNodeValue(keyframe.next)) - ((Float)this.getNodeValue(keyframe)));
            keyframe = keyframe.next;
        }
        return total;
    }

    public void scale(float f) {
        Keyframe keyframe = this.head;
        while(keyframe != null) {
            // Keyframes without their own value are skipped, so the default value is not scaled.
            if (keyframe.value != null) keyframe.value = (Float) keyframe.value * f;
            keyframe = keyframe.next;
        }
    }

    FloatCurve newInstance() {
        return new FloatCurve();
    }
}
