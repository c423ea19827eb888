/*
 * Holds the active modifiers for one layout, with one value accumulator per target. Modifiers are
 * indexed by event type and id, so that scene events and sprite touches can start or finish them.
 * Starting a modifier marks the layout as changed and refreshes the ContinuousRenderLoop, which
 * reads these package-private fields on every frame. clear empties everything, so the next start
 * dispatches ON_CREATE again.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier;

import android.content.Context;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.RenderTarget;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.TouchPoint;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.active.ActiveModifier;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.draw.SpriteDrawer;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.event.Effect;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.event.EventType;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.value.ValueAccumulator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class SceneManager {
    /**
     * One accumulator per target object, created by the first modifier added for that target.
     */
    final Map<Object, ValueAccumulator> accumulators;
    final List<ActiveModifier> modifiers;

    /**
     * Both maps are keyed by event type, then by id; each id holds the modifiers to start (press)
     * or finish (release).
     */
    private final Map<EventType, SparseArray<List<ActiveModifier>>> pressHandlers;
    private final Map<EventType, SparseArray<List<ActiveModifier>>> releaseHandlers;

    final PropertyMap frameCallback = new FrameHandler(this);
    private final ContinuousRenderLoop renderLoop;
    /**
     * Flags that the render loop consumes to decide whether a frame needs a modifier update pass.
     */
    final AtomicBoolean changePending = new AtomicBoolean(false);
    final AtomicBoolean layoutChanged = new AtomicBoolean(false);
    private boolean started = false;

    int drawCount;
    final RenderTarget view;
    final SpriteDrawer drawer;

    public SceneManager(Context context, RenderTarget view) {
        accumulators = new ConcurrentHashMap<Object, ValueAccumulator>();
        modifiers = new CopyOnWriteArrayList<ActiveModifier>();
        pressHandlers = new ConcurrentHashMap<EventType, SparseArray<List<ActiveModifier>>>();
        releaseHandlers = new ConcurrentHashMap<EventType, SparseArray<List<ActiveModifier>>>();
        renderLoop = new ContinuousRenderLoop(this);
        this.view = view;
        drawer = new SpriteDrawer(context);
    }

    public void start() {
        renderLoop.setPaused(false);
        drawer.start();
        // ON_CREATE fires only on the first start after construction or clear, not on each resume.
        if (!started) {
            started = true;
            dispatchEvent(EventType.ON_CREATE);
        }
    }

    public void stop() {
        drawer.stop();
        renderLoop.setPaused(true);
    }

    public void setZoom(float zoom) {
        drawer.setZoom(zoom);
    }

    public void setOffset(float offset) {
        drawer.setOffset(offset);
    }

    public void dispatchEvent(EventType event) {
        // Release handlers run before press handlers, so a modifier listed in both for an event is
        // finished and then started again.
        notifyRelease(event);
        notifyPress(event);
    }

    public void dispatchScreenTouch(ScreenTouch input) {
        drawer.onScreenTouch(input);

        switch (input.action) {
            case MotionEvent.ACTION_DOWN:
                dispatchEvent(EventType.ON_SCREEN_TOUCH_DOWN);
                break;
            case MotionEvent.ACTION_UP:
                dispatchEvent(EventType.ON_SCREEN_TOUCH_UP);
                break;
        }
    }

    public void dispatchTouch(TouchPoint input) {

        // Sprite handlers are looked up under the pointerId set by the renderer's hit test;
        // actions other than DOWN and UP dispatch nothing.
        switch (input.action) {
            case MotionEvent.ACTION_DOWN:
                notifyReleaseHandlers(EventType.ON_SPRITE_TOUCH_DOWN, input.pointerId);
                notifyPressHandlers(EventType.ON_SPRITE_TOUCH_DOWN, input.pointerId);
                break;
            case MotionEvent.ACTION_UP:
                notifyReleaseHandlers(EventType.ON_SPRITE_TOUCH_UP, input.pointerId);
                notifyPressHandlers(EventType.ON_SPRITE_TOUCH_UP, input.pointerId);
                break;
        }
    }

    public void clear() {
        // stop runs first, so the render loop is paused before its modifier list is emptied.
        stop();
        drawer.reset();
        accumulators.clear();
        modifiers.clear();
        pressHandlers.clear();
        releaseHandlers.clear();
        started = false;
    }

    public void addModifier(ActiveModifier data) {
        // A later modifier on the same target shares the accumulator the first one created.
        if (!accumulators.containsKey(data.getTarget())) {
            accumulators.put(data.getTarget(), ValueAccumulator.create(data));
        }
        modifiers.add(data);

        for (Effect effect : data.getEffects()) {
            indexModifier(data, effect);
        }
    }


    private void indexModifier(ActiveModifier data, Effect effect) {
        // Effects marked global go to the press map, which holds the modifiers to start, and all
        // others go to the release map, which holds the modifiers to finish.
        Map<EventType, SparseArray<List<ActiveModifier>>> handlers =
                effect.global ? pressHandlers : releaseHandlers;
        SparseArray<List<ActiveModifier>> pointerHandlers = handlers.get(effect.eventType);
        if (pointerHandlers == null) {
            pointerHandlers = new SparseArray<List<ActiveModifier>>();
            handlers.put(effect.eventType, pointerHandlers);
        }
        // The modifier is listed once for each id in the effect; duplicate ids list it more than
        // once.
        for (int id : effect.ids) {
            List<ActiveModifier> spriteList = pointerHandlers.get(id);
            if (spriteList == null) {
                spriteList = new ArrayList<ActiveModifier>();
                pointerHandlers.put(id, spriteList);
            }
            spriteList.add(data);
        }
    }

    private void notifyPress(EventType event) {
        // Scene-wide events use id 0.
        notifyPressHandlers(event, 0);
    }

    private void notifyRelease(EventType event) {
        notifyReleaseHandlers(event, 0);
    }

    private void notifyPressHandlers(EventType event, int pointerId) {
        SparseArray<List<ActiveModifier>> pointerHandlers = pressHandlers.get(event);
        if (pointerHandlers != null) {
            List<ActiveModifier> spriteDatas = pointerHandlers.get(pointerId);
            if (spriteDatas != null) {
                for (ActiveModifier sprite : spriteDatas) {
                    // Each started modifier first registers its property key with the drawer.
                    drawer.register(sprite.getPropertyKey());
                    sprite.start();
                }
                layoutChanged.set(true);
                // The refresh lets the render loop start running if a modifier is now running.
                renderLoop.refresh();
            }
        }
    }

    private void notifyReleaseHandlers(EventType event, int pointerId) {
        SparseArray<List<ActiveModifier>> pointerHandlers = releaseHandlers.get(event);
        if (pointerHandlers != null) {
            List<ActiveModifier> spriteDatas = pointerHandlers.get(pointerId);
            if (spriteDatas != null) {
                for (ActiveModifier sprite : spriteDatas) {
                    sprite.finish();
                }
                // Finishing marks the layout as changed but does not refresh the render loop.
                layoutChanged.set(true);
            }
        }
    }
}
