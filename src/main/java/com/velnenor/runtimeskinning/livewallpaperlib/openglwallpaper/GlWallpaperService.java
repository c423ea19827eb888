/*
 * Holds the hooks that a wallpaper engine and its GL view call, plus the scene nodes drawn over
 * the background. Adding the first node clears the background-only flag, and removing the last
 * node sets it again; each change goes through setBackgroundOnly, which subclasses can override.
 * The surface view is stored here until releaseSurfaceView hands it back. resolveRenderMode lets a
 * subclass override the mode that WallpaperGlView passes to GLSurfaceView.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper;

import android.content.Context;

import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.SceneNode;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of a wallpaper drawn with OpenGL: the hooks its engine calls and the scene nodes added
 * over the background. The scene is background-only while no node is added.
 */
public class GlWallpaperService {
    protected final Context context;
    protected boolean backgroundOnly = true;
    /**
     * Null after releaseSurfaceView until setSurfaceView is called again.
     */
    protected WallpaperGlView surfaceView;
    private final List<SceneNode> nodes = new ArrayList<SceneNode>();

    public GlWallpaperService(Context context, boolean isPreview) {
        this.context = context;
    }

    public void addNode(SceneNode node) {
        nodes.add(node);
        // The hook runs only on a change, so adding a second node does not call it again.
        if (backgroundOnly) {
            setBackgroundOnly(false);
        }
    }

    protected void removeNode(SceneNode node) {
        nodes.remove(node);
        // Removing a node that is not in the list still re-checks emptiness, but only flips the
        // flag if it is currently false.
        if (nodes.isEmpty() && !backgroundOnly) {
            setBackgroundOnly(true);
        }
    }

    public void setSurfaceView(WallpaperGlView view) {
        surfaceView = view;
    }

    /**
     * Returns the view and clears the field, so a second call returns null.
     */
    public WallpaperGlView releaseSurfaceView() {
        WallpaperGlView view = surfaceView;
        surfaceView = null;
        return view;
    }

    public void onDisplayChanged(boolean sizeChanged) {
    }

    public void onVisible() {
    }

    public void onInvisible(boolean immediate) {
    }

    public void onDestroy() {
    }

    public void onSurfaceDestroyed() {
    }

    public void onOffsetChanged(float offset) {
    }

    /**
     * WallpaperGlView's renderer calls this hook, onSurfaceChanged and onDrawFrame on the GL
     * thread.
     */
    public void onSurfaceCreated() {
    }

    public void onSurfaceChanged(int width, int height) {
    }

    public void onDrawFrame() {
    }

    /**
     * Returns the requested mode unchanged.
     */
    public int resolveRenderMode(int requestedMode) {
        return requestedMode;
    }

    protected void setBackgroundOnly(boolean backgroundOnly) {
        this.backgroundOnly = backgroundOnly;
    }
}
