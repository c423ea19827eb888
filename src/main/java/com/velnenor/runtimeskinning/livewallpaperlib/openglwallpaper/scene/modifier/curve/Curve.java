/*
 * Stores keyframes in a doubly linked list that is only appended to, so their times must already
 * ascend for the search in Keyframe to work. valueAt samples it and keeps the result in cursor,
 * and the next lookup starts its walk from that sample's keyframe. Subclasses supply createEmpty,
 * interpolation between neighbours and totalChange. A keyframe with a null value falls back to
 * defaultValue.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.curve;

import com.velnenor.runtimeskinning.livewallpaperlib.timeline.TimedValue;

public abstract class Curve {
    protected Object defaultValue;
    protected Keyframe head;
    protected Keyframe tail;
    protected CurveSample cursor;

    public Curve() {
    }

    public Curve copy() {
        // The copy gets new Keyframe nodes built from each existing one, so its links are separate
        // while values are shared; the cursor is not carried over.
        Curve copy = this.createEmpty();
        copy.defaultValue = this.defaultValue;
        Keyframe keyframe = this.head;
        while(keyframe != null) {
            copy.addKeyframe(keyframe);
            keyframe = keyframe.next;
        }
        return copy;
    }

    public boolean hasKeyframes() {
        return this.head != null;
    }

    abstract Curve createEmpty();

    public void addKeyframe(TimedValue point) {
        Keyframe keyframe = new Keyframe(this, point);
        // The first keyframe becomes both head and tail.
        if (this.head == null) {
            this.head = keyframe;
            this.tail = this.head;
        } else {
            this.tail.next = keyframe;
            keyframe.previous = this.tail;
            this.tail = keyframe;
        }
    }

    public void setDefaultValue(Object value) {
        this.defaultValue = value;
    }

    public Object valueAt(float f) {
        // Needs at least one keyframe: with none, sampleAt returns null and reading its value
        // throws NullPointerException.
        this.cursor = this.sampleAt(f, this.cursor);
        return this.cursor.value;
    }

    protected Object getNodeValue(Keyframe keyframe) {
        Object value;
        if (keyframe.value == null) value = this.defaultValue;
        else value = keyframe.value;
        return value;
    }

    // Reuses the previous sample as a search start so sequential lookups stay cheap.
    private CurveSample sampleAt(float f, CurveSample sample) {
        if(this.head != null) {
            Keyframe start = null;
            if(sample == null) start = this.head;
            else {
                // Asking again for the cached time returns the cached sample without searching.
                if(f == sample.time) return sample;
                start = sample.node;
            }
            Keyframe found = start.find(f);
            // Interpolates only when the found keyframe lies strictly before f and has a
            // successor. With keyframes at 0 and 10, f 4 interpolates from 0, while f 12 or f -1
            // holds the value of the last or first keyframe.
            if(found.time < f && found.next != null) {
                Object value = this.interpolate(found, found.next, f);
                sample = new CurveSample(this, f, value, found);
            }
            else {
                Object value = this.getNodeValue(found);
                sample = new CurveSample(this, f, value, found);
            }
        }
        else {
            sample = null;
        }
        return sample;
    }

    protected abstract Object interpolate(Keyframe from, Keyframe to, float f);

    public abstract float totalChange();
}
