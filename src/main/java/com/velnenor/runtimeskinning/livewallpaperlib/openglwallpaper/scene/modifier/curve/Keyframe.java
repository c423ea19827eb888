/*
 * Links one timed value into a curve as a list node. find walks from this node to a keyframe at or
 * before a given time, by recursion one call per node passed.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.curve;

import com.velnenor.runtimeskinning.livewallpaperlib.timeline.TimedValue;

public class Keyframe extends TimedValue {
    final Curve owner;
    public Keyframe next;
    public Keyframe previous;

    public Keyframe(Curve owner, TimedValue point) {
        super(point.time, point.value);
        this.owner = owner;
    }

    public Keyframe find(float f) {
        Keyframe keyframe = null;
        if (f <= this.time) keyframe = this.findBackward(f);
        else keyframe = this.findForward(f);
        return keyframe;
    }

    private Keyframe findBackward(float f) {
        // Moves back while f is at or before the current time, so from 10 with nodes 0, 5, 10 and
        // f 5 it stops at 0, the first node strictly earlier, or at the head.
        Keyframe ret = ((this.previous != null) && (f <= this.time)) ? this.previous.findBackward(f) : this;
        return ret;
    }

    private Keyframe findForward(float f) {
        // Moves forward while the next node's time is at or before f, ending on the last node with
        // time at most f.
        Keyframe keyframe = (f > this.time) && (this.next != null) && (f >= this.next.time) ? this.next.findForward(f) : this;
        return keyframe;
    }
}
