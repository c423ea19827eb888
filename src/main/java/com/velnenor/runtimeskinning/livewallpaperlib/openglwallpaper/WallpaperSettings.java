package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper;

import android.opengl.GLSurfaceView;

/**
 * The GL settings of the wallpaper and overlay views: OpenGL ES 2 with an RGBA 8888 config, so that
 * the overlay can be translucent.
 */
public class WallpaperSettings {

    /**
     * Call before setRenderer; the view rejects EGL settings once its GL thread runs. No depth or
     * stencil buffer is requested.
     */
    void apply(GLSurfaceView view) {
        view.setEGLContextClientVersion(2);
        view.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
    }
}
