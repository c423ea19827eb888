/*
 * Robolectric tests for the skin wallpaper engine. createEngine builds an engine without the
 * system's attach step and is shared with ForegroundWallpaperServiceTest. The parallax test sizes
 * the surface, makes it visible, drives GL frames by hand and then changes the home-screen offset.
 * It then checks where a child of the active layout ends up once looper time has passed.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.SceneLayer;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.value.Axis;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SkinWallpaperServiceTest {

    @Before
    public void pauseFrames() {
        // Frames come with the looper's clock, as on a device, instead of all at once.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Package-private and static so other test classes in this package can build engines. preview
     * selects whether the engine believes it is a preview.
     */
    static SkinWallpaperService.SkinEngine createEngine(boolean preview) throws Exception {
        SkinWallpaperService wallpaper = Robolectric.setupService(SkinWallpaperService.class);
        SkinWallpaperService.SkinEngine engine = (SkinWallpaperService.SkinEngine) wallpaper.onCreateEngine();
        // The system's attach is not run here: only the preview flag it would hand over is set.
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Class<?> wrapperClass = Class.forName(WallpaperService.class.getName() + "$IWallpaperEngineWrapper");
        // allocateInstance creates the wrapper without running any constructor, so none of the
        // system's engine setup happens.
        Object wrapper = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, wrapperClass);
        ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
        // The engine reads its preview flag through this wrapper field, which is why it is set
        // before onCreate.
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
        engine.onCreate(engine.getSurfaceHolder());
        return engine;
    }

    @Test
    public void wallpaperStartsAndOffsetMovesParallax() throws Exception {
        SkinWallpaperService.SkinEngine engine = createEngine(false);
        SurfaceHolder holder = engine.getSurfaceHolder();
        // A portrait surface of 1080 by 1920 pixels.
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
        engine.onVisibilityChanged(true);
        // No GL thread runs under Robolectric: the calls of the view's renderer come by hand.
        engine.service.onSurfaceCreated();
        for (int i = 0; i < 20; i++) {
            // Twenty hand-driven frames give the renderer time to build and activate the layout.
            engine.service.onDrawFrame();
        }
        SceneLayer layer = ReflectionHelpers.getField(engine.service.renderer, "activeLayout");
        assertNotNull(layer);
        // The arguments are xOffset 1, yOffset 0 and xOffsetStep 0.25, with zero y step and zero
        // pixel offsets.
        engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0);
        // Advancing the main looper's clock by 50 ms lets the paused choreographer deliver the
        // frames that apply the new offset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Checks the drawn x of the first child of the layer's first element, which is base plus
        // temp, to within 1e-4.
        assertEquals(-0.5f, layer.getElements().get(0).getChildren().get(0).getPosition(Axis.X), 1e-4f);
        engine.onDestroy();
    }
}
