/*
 * Holds the runtime state of one modifier descriptor that is bound to one sprite property. create
 * looks up the target through the descriptor's axis and picks an animation, clock-repeat or plain
 * variant by argument type. start and finish move the active and done flags, and the per-frame
 * update sends the descriptor's evaluated value into a ValueAccumulator according to the
 * descriptor's mode. The synchronized methods share those flags and the start timestamp with
 * subclasses, which read it through getLastUpdateTime.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.active;

import android.os.SystemClock;

import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.Modifier;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.ModifierException;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.PropertyKey;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.PropertyMap;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.event.Effect;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.runtime.AnimationModifier;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.runtime.ClockRepeatModifier;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.value.Axis;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.value.ValueAccumulator;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.value.ValueTarget;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.texture.Sprite;

import java.util.List;

public class ActiveModifier {
    final protected Modifier descriptor;
    final private ValueTarget target;
    private boolean active;
    /**
     * Uptime in milliseconds of the last accepted start or restart; start checks its restart lock
     * against it and time-based subclasses measure elapsed time from it.
     */
    private long lastUpdateTime;
    /**
     * Set only by finish while active, and still set after update deactivates, until the following
     * update clears it.
     */
    private boolean done;

    protected ActiveModifier(Modifier descriptor, ValueTarget target) {
        this.active = false;
        this.lastUpdateTime = 0;
        this.done = false;
        this.descriptor = descriptor;
        this.target = target;
    }

    public static ActiveModifier create(Modifier descriptor, Sprite sprite) throws ModifierException {
        ActiveModifier modifier = null;
        // A sprite without a property for this axis yields null, which is reported as a badly
        // formatted modifier instead of building an instance.
        ValueTarget target = sprite.getProperty(descriptor.axis);
        if (target != null) {
            // ANIMATION and CLOCK_REPEAT get subclasses that derive their input from elapsed time;
            // any other key uses the base class, which feeds the raw property value to the
            // descriptor.
            switch (descriptor.argumentType) {
                case ANIMATION: {
                    modifier = new AnimationModifier(descriptor, target);
                    break;
                }
                case CLOCK_REPEAT : {
                    modifier = new ClockRepeatModifier(descriptor, target);
                    break;
                }
                default: {
                    modifier = new ActiveModifier(descriptor, target);
                    break;
                }
            }
        } else {
            throw new ModifierException("Modifier is badly formatted.");
        }
        return modifier;
    }

    public ValueTarget getTarget() {
        return this.target;
    }

    public Axis getAxis() {
        return this.descriptor.axis;
    }

    public PropertyKey getPropertyKey() {
        return this.descriptor.argumentType;
    }

    public List<Effect> getEffects() {
        return this.descriptor.getEffects();
    }

    public boolean isRunning() {
        // Stays true after finish until the update after the one that clears active: finish, then
        // update (active off, done on), then update (done off).
        return (this.active) || (this.done);
    }

    public boolean isDone() {
        return this.done;
    }

    public synchronized void start() {
        // A restart lock throttles restarts: with a lock of 500 and a last start at uptime 1000, a
        // start at 1300 is ignored and one at 1500 goes through.
        if((this.descriptor.restartLock == null) || (SystemClock.uptimeMillis() >= this.lastUpdateTime + this.descriptor.restartLock.intValue())) {
            this.done = false;
            this.active = true;
            this.restart();
        }
    }

    public synchronized void restart() {
        // Passes the target's current base value to the descriptor, then restamps the time so
        // elapsed-time subclasses count from here.
        this.descriptor.update(this.target.getBaseValue());
        this.lastUpdateTime = SystemClock.uptimeMillis();
    }

    public synchronized void finish() {
        // Has no effect before start or when already done.
        if((this.active) && (!this.done))this.done = true;
    }

    protected long getLastUpdateTime() {
        return this.lastUpdateTime;
    }

    /**
     * Three states per frame: inactive returns false and clears done; active and not done applies
     * and returns true; active and done deactivates without applying and returns true.
     */
    public final synchronized boolean update(ValueAccumulator accumulator, PropertyMap properties) {
        boolean updated = false;
        if(!this.active) {
            this.done = false;
        }
        else if(!this.done) {
            this.apply(accumulator, properties);
            updated = true;
        }
        else {
            this.active = false;
            updated = true;
        }
        return updated;
    }

    protected void apply(ValueAccumulator accumulator, PropertyMap properties) {
        // The input is the property value stored under the descriptor's argument type.
        this.applyValue(accumulator, this.descriptor.evaluate(properties.getValue(this.descriptor.argumentType)));
    }

    protected void applyValue(ValueAccumulator accumulator, Object value) {
        // Modes outside these four contribute nothing to the accumulator.
        switch (this.descriptor.mode) {
            case SET: {
                accumulator.setBase(value);
                break;
            }
            case SET_TEMP: {
                accumulator.setTemp(value);
                break;
            }
            case ADD: {
                accumulator.add(value);
                break;
            }
            case ADD_TEMP: {
                accumulator.addTemp(value);
                break;
            }
            default:
                break;
        }
    }
}
