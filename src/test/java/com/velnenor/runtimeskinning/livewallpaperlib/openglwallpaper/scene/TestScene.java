package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velnenor.runtimeskinning.livewallpaperlib.R;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.SceneManager;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.texture.Sprite;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The shipped selector in a SceneRenderer on a 1080x1920 surface, driven as a GL view would.
 */
public class TestScene implements RenderTarget {
    /**
     * Counts requestRender calls from the renderer.
     */
    public int renderRequests;
    public boolean continuous;
    public final SceneRenderer renderer;

    public TestScene() {
        // Frames come with the looper's clock, as on a device, instead of all at once.
        ShadowChoreographer.setPaused(true);
        // The same order as a GL view: resume, create the surface, size it, then draw frames.
        renderer = new SceneRenderer(RuntimeEnvironment.getApplication(), this, R.xml.wallpaper_selector_foreground);
        renderer.resume();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        // Twenty frames are enough to build and switch in the first layout.
        drawFrames();
    }

    public void drawFrames() {
        for (int i = 0; i < 20; i++) {
            renderer.drawFrame(true);
        }
    }

    public SceneLayer layer() {
        return ReflectionHelpers.getField(renderer, "activeLayout");
    }

    public SceneManager manager() {
        return ReflectionHelpers.getField(renderer, "sceneManager");
    }

    public Sprite sprite(int node, int index) {
        return layer().getElements().get(node).getChildren().get(index);
    }

    /**
     * Runs the main looper for a while, a frame every 16 ms.
     */
    public static void idle(long millis) {
        // Steps of 16 ms, with a shorter last step. For example, idle(50) runs 16, 16, 16 and 2
        // ms.
        for (long time = 0; time < millis; time += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, millis - time)));
        }
    }

    @Override
    public void requestRender() {
        renderRequests++;
    }

    @Override
    public void setContinuousRenderingEnabled(boolean enabled) {
        continuous = enabled;
    }
}
