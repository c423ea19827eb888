package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene;

/**
 * The surface a scene is drawn on.
 */
public interface RenderTarget {
    /**
     * drawFrame calls this to keep frames coming while a layout is pending or was just prepared.
     */
    void requestRender();

    void setContinuousRenderingEnabled(boolean enabled);
}
