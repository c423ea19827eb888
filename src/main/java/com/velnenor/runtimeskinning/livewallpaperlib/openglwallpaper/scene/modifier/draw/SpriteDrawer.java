package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.draw;

import android.content.Context;
import android.os.SystemClock;

import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.PropertyKey;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.PropertyMap;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.ScreenTouch;

import java.util.EnumSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * The source of the values modifiers read: the wallpaper offset, the zoom, the last screen touch
 * and the clocks. Each frame it hands the registered values that changed to the frame's map.
 */
public class SpriteDrawer {
    /**
     * Keys that some modifier reads. Only these are written to the frame's map.
     */
    private final Set<PropertyKey> registered = EnumSet.noneOf(PropertyKey.class);
    /**
     * Keys changed since the last draw. start and register also add keys, so that the current
     * value is written at least once.
     */
    private final Set<PropertyKey> changed = EnumSet.noneOf(PropertyKey.class);
    /**
     * Latest source values by ordinal. Clock keys are not kept here, because draw reads them
     * fresh.
     */
    private final float[] values = new float[PropertyKey.values().length];
    private boolean running;

    public SpriteDrawer(Context context) {
    }

    public synchronized void start() {
        running = true;
        // Values that changed while stopped are handed on with the first frame.
        changed.addAll(registered);
    }

    public synchronized void stop() {
        running = false;
    }

    /**
     * Values are kept. A key registered again is handed its last value on the next draw.
     */
    public synchronized void reset() {
        registered.clear();
        changed.clear();
    }

    public synchronized void register(PropertyKey key) {
        registered.add(key);
        changed.add(key);
    }

    public void setOffset(float offset) {
        setSource(PropertyKey.WALLPAPER_OFFSET, offset);
    }

    public void setZoom(float zoom) {
        setSource(PropertyKey.ZOOM, zoom);
    }

    public synchronized void onScreenTouch(ScreenTouch touch) {
        setSource(PropertyKey.TOUCH_X, touch.x);
        setSource(PropertyKey.TOUCH_Y, touch.y);
    }

    private synchronized void setSource(PropertyKey key, float value) {
        // An equal value is not marked as changed, so repeating an offset causes no map write. NaN
        // never equals itself and is always marked.
        if (values[key.ordinal()] != value) {
            values[key.ordinal()] = value;
            changed.add(key);
        }
    }

    public synchronized void draw(PropertyMap map) {
        // While stopped, changes build up in changed and are handed on by the first draw after
        // start.
        if (!running) {
            return;
        }
        for (PropertyKey key : registered) {
            switch (key) {
                // Clock keys are written on every frame, which sets the frame handler's
                // changePending each time.
                case ANIMATION:
                    map.setLong(key, SystemClock.uptimeMillis());
                    break;
                case CLOCK_REPEAT:
                    // Local wall-clock time, so a day-long clock follows the time zone.
                    long now = System.currentTimeMillis();
                    map.setLong(key, now + TimeZone.getDefault().getOffset(now));
                    break;
                default:
                    if (changed.contains(key)) {
                        map.setValue(key, values[key.ordinal()]);
                    }
                    break;
            }
        }
        changed.clear();
    }

    /**
     * The number of values that the last update read: none means no modifier reads anything any
     * more, and the clocks stop driving frames.
     */
    public synchronized void setDrawCount(int count) {
        // This stops the clocks being written. Keys must be registered again before they are
        // handed on.
        if (count == 0) {
            registered.clear();
        }
    }
}
