package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/**
 * The GL settings of the wallpaper and overlay views: OpenGL ES 2 on a translucent RGBA 8888
 * surface.
 */
public class WallpaperSettings {

    void apply(GLSurfaceView view) {
        view.setEGLContextClientVersion(2);
        view.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        view.getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }
}
