package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/**
 * The translucent overlay view that draws the owner's scene over other windows.
 */
class ForegroundGlView extends GLSurfaceView {

    ForegroundGlView(ForegroundWallpaperService owner, Context context, WallpaperSettings settings) {
        super(context);
        // Must run before setRenderer; the view rejects EGL settings once its GL thread is
        // running.
        settings.apply(this);
        // A translucent format lets the windows below show through where the scene is transparent.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setRenderer(owner.renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }
}
