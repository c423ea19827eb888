package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A GLSurfaceView on the wallpaper's own surface, whose holder is the engine's.
 */
public class WallpaperGlView extends GLSurfaceView {
    private final SurfaceHolder holder;
    private final GlWallpaperService service;

    public WallpaperGlView(Context context, final GlWallpaperService service, SurfaceHolder holder, WallpaperSettings settings) {
        super(context);
        this.holder = holder;
        this.service = service;
        settings.apply(this);
        // Forwards each GL callback to the service on the GL thread.
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                service.onSurfaceCreated();
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                service.onSurfaceChanged(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                service.onDrawFrame();
            }
        });
        // Goes through the override below, so the service decides the final mode.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public SurfaceHolder getHolder() {
        // The view's own holder serves only while the constructor runs.
        return holder == null ? super.getHolder() : holder;
    }

    @Override
    public void setRenderMode(int renderMode) {
        // Every render mode, set by this class or by any caller, is resolved by the service first.
        super.setRenderMode(service.resolveRenderMode(renderMode));
    }

    /**
     * The view is never laid out in a window: the surface's size becomes its size.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The view is sized before the GL thread learns of the new surface size.
        layout(0, 0, width, height);
        super.surfaceChanged(holder, format, width, height);
    }

    /**
     * Stops the GL thread; the view is never attached to a window that would.
     */
    public void onDestroy() {
        super.onDetachedFromWindow();
    }
}
