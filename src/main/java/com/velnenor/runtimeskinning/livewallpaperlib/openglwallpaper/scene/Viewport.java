package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene;

import android.graphics.RectF;

import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.SceneManager;

/**
 * The surface's size and zoom. The scene's units are screen heights around the screen's centre,
 * with y pointing down.
 */
public class Viewport {
    private final SceneManager sceneManager;
    private final RenderTarget view;
    private int width;
    private int height;
    private float zoom;

    public Viewport(SceneManager sceneManager, RenderTarget view) {
        this.sceneManager = sceneManager;
        this.view = view;
    }

    /**
     * Returns false when the size is unchanged, so callers can skip work that depends on the size.
     */
    public boolean resize(int width, int height) {
        if (this.width == width && this.height == height) {
            return false;
        }
        this.width = width;
        this.height = height;
        return true;
    }

    /**
     * Returns a new array on each call, so writing to it does not resize the viewport.
     */
    public int[] getSize() {
        return new int[]{width, height};
    }

    /**
     * The scene manager gets the new zoom, and a frame is requested so the change is shown.
     */
    public void setZoom(float zoom) {
        this.zoom = zoom;
        sceneManager.setZoom(zoom);
        view.requestRender();
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * The visible z = 0 plane in the camera's terms: the camera looks with y up, so the top of the
     * screen, scene y -0.5, is its top edge at +0.5.
     */
    public RectF getBounds() {
        // For a 1080 x 1920 surface: 1080 / 1920 / 2 = 0.28125. Before the first resize, both
        // sizes are 0 and this is NaN.
        float halfWidth = (float) width / height / 2f;
        return new RectF(-halfWidth, 0.5f, halfWidth, -0.5f);
    }

    /**
     * A point in pixels as fractions of the screen, or null outside it.
     */
    public float[] toNormalized(float x, float y) {
        // The edges count as inside, so x == width gives 1.
        if (x < 0 || y < 0 || x > width || y > height) {
            return null;
        }
        return new float[]{x / width, y / height};
    }
}
