/*
 * Adapts SceneRenderer so that setup runs lazily and at most once for the renderer's life. The
 * surfaceCreated and surfaceChanged flags make each later step run the step it depends on when
 * that step was skipped.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper;

import android.content.Context;

import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.RenderTarget;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.SceneRenderer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class WallpaperRenderer extends SceneRenderer {

    private boolean surfaceCreated = false;
    private boolean surfaceChanged = false;

    final ForegroundWallpaperService owner;

    public WallpaperRenderer(ForegroundWallpaperService owner, Context context, RenderTarget renderTarget, int layoutFile) {
        super(context, renderTarget, layoutFile);
        this.owner = owner;
    }

    @Override
    public synchronized void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // The flag keeps repeated creation calls, such as ones from both surfaces, from setting up
        // the scene twice.
        if (!surfaceCreated) {
            super.onSurfaceCreated(unused, config);
            surfaceCreated = true;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        if (!surfaceCreated) {
            // Creation runs first if no onSurfaceCreated call has arrived, so the scene is set up
            // before it gets a size.
            onSurfaceCreated(null, null);
        }

        super.onSurfaceChanged(unused, width, height);
        surfaceChanged = true;
    }

    @Override
    public void drawFrame(boolean extraRenderThread) {
        // If no size has been seen yet, the wallpaper surface's size is used. For example, a first
        // drawFrame on a 1080 by 2340 view calls onSurfaceChanged(null, 1080, 2340). With no
        // surface view, the frame is skipped.
        if (!surfaceChanged) {
            WallpaperGlView surfaceView = owner.surfaceView;
            if (surfaceView != null) {
                onSurfaceChanged(null, surfaceView.getWidth(), surfaceView.getHeight());
            } else {
                return;
            }
        }

        super.drawFrame(extraRenderThread);
    }
}
