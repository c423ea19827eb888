/*
 * Builds a keyframe curve over ColorBlend values. Between two keyframes whose first colors differ
 * it builds a blend weighted by position; otherwise it returns the earlier keyframe's blend
 * unchanged. totalChange counts color switches instead of measuring a distance.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.curve;

import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.value.ColorBlend;

public class ColorCurve extends Curve {
    @Override
    protected Object interpolate(Keyframe from, Keyframe to, float f) {
        return this.interpolateColor(from, to, f);
    }

    @Override
    Curve createEmpty() {
        return this.newInstance();
    }

    protected ColorBlend interpolateColor(Keyframe from, Keyframe to, float f) {
        ColorBlend toBlend = (ColorBlend)this.getNodeValue(to);
        ColorBlend fromBlend = (ColorBlend)this.getNodeValue(from);
        if (fromBlend.first != toBlend.first) {
            float span = to.time - from.time;
            if (span != 0f) {
                // Turns absolute time into a 0..1 position: from at 0, to at 2 and f 0.5 give
                // 0.25, so weights 0.75 and 0.25.
                f = (f - from.time)/span;
                fromBlend = new ColorBlend(fromBlend.first, toBlend.first, 1f - f, f);
            } else {
                // Coincident keyframes give full weight to the earlier color.
                fromBlend = new ColorBlend(fromBlend.first, toBlend.first, 1f, 0f);
            }
        }
        return fromBlend;
    }

    @Override
    public float totalChange() {
        float total = 0f;
        Keyframe keyframe = this.head;
        while(keyframe != this.tail) {
            // Adds 1 for each neighbouring pair whose first colors are unequal, so red, red, blue
            // gives 1.
            total = total + ((!(((ColorBlend)this.getNodeValue(keyframe)).first.equals(((ColorBlend)this.getNodeValue(keyframe.next)).first))) ? 1f : 0f);
            keyframe = keyframe.next;
        }
        return total;
    }

    ColorCurve newInstance() {
        return new ColorCurve();
    }
}
