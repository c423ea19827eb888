/*
 * Runs the skin as a live wallpaper. Each engine creates a ForegroundWallpaperService and a
 * WallpaperGlView on the engine's own surface holder, and then forwards to them the surface
 * lifecycle, visibility, offsets, zoom and touches it receives. The view's renderer calls back
 * into the service, so the service is created first.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper;

import android.app.KeyguardManager;
import android.content.Context;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.TouchPoint;

/**
 * The live wallpaper: each engine shows the skin through a ForegroundWallpaperService.
 */
public class SkinWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new SkinEngine();
    }

    class SkinEngine extends Engine {
        ForegroundWallpaperService service;
        WallpaperGlView view;
        private TouchPoint touch;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Without this, onTouchEvent is not delivered to the engine.
            setTouchEventsEnabled(true);
            WallpaperSettings settings = new WallpaperSettings();
            // Both objects share a single settings object, so they are built with the same GL
            // configuration.
            service = new ForegroundWallpaperService(SkinWallpaperService.this, isPreview(), settings);
            view = new WallpaperGlView(SkinWallpaperService.this, service, surfaceHolder, settings);
            // Links the view back to the service so it can be released on destroy.
            service.setSurfaceView(view);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            view.surfaceCreated(holder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            view.surfaceChanged(holder, format, width, height);
            // Every surface change is reported as a size change.
            service.onDisplayChanged(true);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // The service is told before the view tears down its GL surface.
            service.onSurfaceDestroyed();
            view.surfaceDestroyed(holder);
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                // The lock state is read again each time the wallpaper becomes visible, so it is
                // current when the service resumes.
                service.renderer.setDeviceLocked(keyguard.isKeyguardLocked());
                service.onVisible();
            } else {
                service.onInvisible(false);
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            service.onOffsetChanged(xOffset);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // Coordinates are raw pixels; no pointer id is set yet.
            TouchPoint point = new TouchPoint(event.getActionMasked(), event.getX(), event.getY());
            // A gesture keeps the sprite id that its press hit.
            if (touch != null && point.action != MotionEvent.ACTION_DOWN) {
                point.pointerId = touch.pointerId;
            }
            // Kept so that the next move or release in the gesture can reuse the press's pointer
            // id.
            touch = point;
            service.renderer.dispatchTouch(point);
            service.renderer.sendTouch(point);
        }

        @Override
        public void onZoomChanged(float zoom) {
            service.renderer.setZoom(zoom);
        }

        @Override
        public void onDestroy() {
            // The view is detached from the service before the service and then the view are
            // destroyed; the view's onDestroy stops the GL thread.
            service.releaseSurfaceView();
            service.onDestroy();
            view.onDestroy();
            super.onDestroy();
        }
    }
}
