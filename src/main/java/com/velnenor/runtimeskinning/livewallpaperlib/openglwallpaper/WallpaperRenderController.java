/*
 * Lets the scene renderer ask for frames and switch continuous rendering without knowing which
 * surface is active. Each call goes to the wallpaper surface when the service's usingBaseSurface
 * is true and to the overlay view otherwise.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper;

import android.opengl.GLSurfaceView;

import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.RenderTarget;

class WallpaperRenderController implements RenderTarget {

    final ForegroundWallpaperService owner;

    WallpaperRenderController(ForegroundWallpaperService service) {
        owner = service;
    }

    @Override
    public void requestRender() {
        if (owner.usingBaseSurface) {
            WallpaperGlView surfaceView = owner.surfaceView;
            if (surfaceView != null) {
                surfaceView.requestRender();
            }
        } else {
            owner.glView.requestRender();
        }
    }

    @Override
    public void setContinuousRenderingEnabled(boolean enabled) {
        // The overlay takes this mode directly. The wallpaper surface is given the service's
        // stored renderMode.
        owner.continuousRenderMode = enabled ? GLSurfaceView.RENDERMODE_CONTINUOUSLY : GLSurfaceView.RENDERMODE_WHEN_DIRTY;
        if (owner.usingBaseSurface) {
            WallpaperGlView surfaceView = owner.surfaceView;
            if (surfaceView != null) {
                surfaceView.setRenderMode(owner.renderMode);
            }
        } else {
            owner.glView.setRenderMode(owner.continuousRenderMode);
        }
    }
}
