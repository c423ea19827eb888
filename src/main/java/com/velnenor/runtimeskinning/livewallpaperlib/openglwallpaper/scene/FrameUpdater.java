/*
 * Drives a per-frame callback on the main thread. refresh posts run() to the main looper. When
 * shouldRun() changes, run() reports the change and starts or stops Choreographer frame callbacks.
 * Each frame passes onFrame the milliseconds since the previous frame and then checks shouldRun()
 * again.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene;

import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

/**
 * Calls onFrame once a frame on the main looper while shouldRun() holds.
 */
public abstract class FrameUpdater implements Choreographer.FrameCallback, Runnable {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;
    /**
     * Zero means no frame has been seen since the updater was last started.
     */
    private long lastFrameNanos;

    protected abstract boolean shouldRun();

    protected abstract void onRunningChanged(boolean running);

    protected abstract void onFrame(long frameTime);

    /**
     * Re-reads shouldRun() on the main looper.
     */
    public void refresh() {
        handler.post(this);
    }

    @Override
    public void run() {
        boolean run = shouldRun();
        if (run != running) {
            running = run;
            onRunningChanged(run);
            // Removing the callback before posting again ensures at most one callback is pending.
            Choreographer.getInstance().removeFrameCallback(this);
            if (run) {
                // The first frame after a restart reports 0 instead of the time spent stopped.
                lastFrameNanos = 0;
                Choreographer.getInstance().postFrameCallback(this);
            }
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // Integer milliseconds: frames at 1,000,000,000 and 1,016,666,667 ns give 16.
        long frameTime = lastFrameNanos == 0 ? 0 : (frameTimeNanos - lastFrameNanos) / 1000000;
        lastFrameNanos = frameTimeNanos;
        onFrame(frameTime);
        // The next frame is posted before run(), so if shouldRun() has turned false, run() removes
        // that callback.
        if (running) {
            Choreographer.getInstance().postFrameCallback(this);
        }
        run();
    }
}
