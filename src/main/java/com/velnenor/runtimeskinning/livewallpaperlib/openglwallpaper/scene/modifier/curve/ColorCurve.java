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
        // Different colours blend by position; the same colour passes through unchanged.
        if (fromBlend.first != toBlend.first) {
            float f0 = to.time - from.time;
            if (f0 != 0f) {
                // Normalised position, e.g. from 2 to 6 at f 3 gives 0.25, weights 0.75 and 0.25.
                f = (f - from.time)/f0;
                fromBlend = new ColorBlend(fromBlend.first, toBlend.first, 1f - f, f);
            } else {
                fromBlend = new ColorBlend(fromBlend.first, toBlend.first, 1f, 0f);
            }
        }
        return fromBlend;
    }

    @Override
    public float totalChange() {
        float f = 0f;
        Keyframe keyframe = this.head;
        while(keyframe != this.tail) {
            // Counts colour switches between neighbours rather than a magnitude.
            f = f + ((!(((ColorBlend)this.getNodeValue(keyframe)).first.equals(((ColorBlend)this.getNodeValue(keyframe.next)).first))) ? 1f : 0f);
            keyframe = keyframe.next;
        }
        return f;
    }

    ColorCurve newInstance() {
        return new ColorCurve();
    }
}
