/*
 * Paces the modifier animation for a SceneManager. It runs while the manager is not paused and
 * some modifier is running. On each frame it draws, and when something has changed it updates
 * every modifier into its target's accumulator before applying them. If a frame has no changes, a
 * countdown is reduced by the frame time, and continuous rendering is switched off once it reaches
 * zero.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier;

import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.FrameUpdater;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.active.ActiveModifier;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.value.ValueAccumulator;

import java.util.LinkedHashSet;
import java.util.Set;

class ContinuousRenderLoop extends FrameUpdater {
    final SceneManager manager;
    private final Set<ValueAccumulator> changedAccumulators;
    private boolean paused;
    private boolean idle;
    /**
     * Change-free frames subtract their frameTime from this budget; any change resets it to 100.
     */
    private long idleCountdown = 100;

    ContinuousRenderLoop(SceneManager manager) {
        this.paused = true;
        this.idle = false;

        this.changedAccumulators = new LinkedHashSet<ValueAccumulator>();

        this.manager = manager;
    }

    public synchronized void setPaused(boolean paused) {
        this.paused = paused;
        this.refresh();
    }

    @Override
    protected synchronized boolean shouldRun() {
        if (!paused) {
            for (ActiveModifier modifier : manager.modifiers) {
                if (modifier.isRunning()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    protected void onRunningChanged(boolean running) {
        manager.view.setContinuousRenderingEnabled(running);
        if (!running) {
            // A final render is requested when running stops, so the last state is drawn.
            manager.view.requestRender();
        }
    }

    @Override
    protected void onFrame(long frameTime) {

        manager.drawer.draw(manager.frameCallback);

        // The check short-circuits: when changePending was set, layoutChanged is left as it is for
        // the next frame.
        if (manager.changePending.getAndSet(false) || manager.layoutChanged.getAndSet(false)) {

            if (idle) {
                idle = false;
                manager.view.setContinuousRenderingEnabled(true);
            }

            idleCountdown = 100;

            // drawCount is reset before the updates and passed to the drawer after them, so it
            // covers only this pass.
            manager.drawCount = 0;
            for (ActiveModifier modifier : manager.modifiers) {
                ValueAccumulator accumulator = manager.accumulators.get(modifier.getTarget());
                if (modifier.update(accumulator, manager.frameCallback)) {
                    changedAccumulators.add(accumulator);
                    // Sets layoutChanged only when it was false and this modifier reports done, so
                    // the next frame runs another update pass.
                    manager.layoutChanged.compareAndSet(false, modifier.isDone());
                }
            }

            manager.drawer.setDrawCount(manager.drawCount);

            // Accumulators are applied only after every modifier has updated, so several modifiers
            // on one target combine first; the LinkedHashSet applies each once, in first-change
            // order.
            for (ValueAccumulator accumulator : changedAccumulators) {
                accumulator.apply();
            }
            changedAccumulators.clear();
        } else if (!idle) {
            // Example: with a frameTime of 16, roughly seven change-free frames bring 100 to zero
            // or below.
            idleCountdown -= frameTime;
            if (idleCountdown <= 0) {
                manager.view.setContinuousRenderingEnabled(false);
                idle = true;
            }
        }
    }
}
