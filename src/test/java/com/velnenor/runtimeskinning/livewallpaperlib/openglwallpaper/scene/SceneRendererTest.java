/*
 * Checks SceneRenderer end to end under Robolectric: building the selector's layout over several
 * frames, swapping layouts when the display turns, rebuilding textures and the layer after the
 * surface is lost, hit-testing touches to sprites, and turning continuous rendering on and off.
 * Most tests use the renderer that TestScene has already resumed, sized to 1080x1920 and drawn for
 * 20 frames, and they read its private state by reflection.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene;

import static com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.TestScene.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.velnenor.runtimeskinning.livewallpaperlib.R;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.active.ActiveModifier;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.texture.TextureCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "port")
public class SceneRendererTest {
    /**
     * JUnit makes a new instance for each test, so every test starts from a fresh scene whose
     * frames follow the looper's clock.
     */
    private final TestScene scene = new TestScene();

    /**
     * The tests read a texture name of 0 as no GL texture held for that drawable.
     */
    private TextureCache textures() {
        return ReflectionHelpers.getField(scene.renderer, "textureCache");
    }

    @Test
    public void layoutIsBuiltOverFramesThenSwitchedIn() {
        // This second renderer is never resumed, which lets the lock be set before any layout
        // exists.
        SceneRenderer renderer = new SceneRenderer(RuntimeEnvironment.getApplication(), scene, R.xml.wallpaper_selector_foreground);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        renderer.setDeviceLocked(true);
        renderer.drawFrame(true);
        // One frame is not enough, because the layout is still being built, so no layout is active
        // yet.
        assertNull(ReflectionHelpers.getField(renderer, "activeLayout"));
        for (int i = 0; i < 20; i++) {
            renderer.drawFrame(true);
        }
        // The lock is replayed to the new layout: it stops the clock hand that ON_CREATE started.
        List<ActiveModifier> locked = ReflectionHelpers.getField(ReflectionHelpers.getField(renderer, "sceneManager"), "modifiers");
        assertTrue(locked.get(3).isDone());

        // From here the checks are on the TestScene's own renderer, which never saw a lock.
        SceneLayer layer = scene.layer();
        assertEquals(R.xml.skin_portrait, layer.getIndex());
        assertEquals(2, layer.getElements().size());
        assertEquals(3, layer.getElements().get(1).getChildren().size());
        List<ActiveModifier> modifiers = ReflectionHelpers.getField(scene.manager(), "modifiers");
        assertEquals(6, modifiers.size());
        // ON_CREATE started the sky and the clock hand, ON_LAYOUT_TRANSITION_IN the rising sun.
        assertTrue(modifiers.get(0).isRunning() && modifiers.get(1).isRunning() && modifiers.get(3).isRunning());
        assertFalse(modifiers.get(2).isRunning() || modifiers.get(4).isRunning());
        // The moon texture is already loaded before any touch asks for it; a sprite touch
        // cross-fades the sun to the moon.
        assertNotEquals(0, textures().getName(R.drawable.skin_moon));
    }

    @Test
    public void displayChangeSwapsLayoutsAfterTheOutTransition() {
        // Adding the land qualifier turns the device before the renderer is told that the display
        // changed.
        RuntimeEnvironment.setQualifiers("+land");
        scene.renderer.onDisplayChanged();
        scene.drawFrames();
        // Twenty frames later the portrait layout is still shown, with a timer pending for its out
        // transition.
        assertEquals(R.xml.skin_portrait, scene.layer().getIndex());
        assertTrue(scene.layer().hasTimer());
        idle(250);
        scene.renderer.drawFrame(true);
        // After 250 ms of looper time, the next frame switches in the landscape layout; the sun's
        // texture is gone while the sky's remains.
        assertEquals(R.xml.skin_landscape, scene.layer().getIndex());
        assertEquals(0, textures().getName(R.drawable.skin_sun));
        assertNotEquals(0, textures().getName(R.drawable.skin_sky));
    }

    @Test
    public void surfaceResetRebuildsTexturesAndLayer() {
        SceneLayer before = scene.layer();
        int sky = textures().getName(R.drawable.skin_sky);
        // Destroying and then resizing the surface forces a new layer and new GL textures, so the
        // sky's texture gets a different name.
        scene.renderer.onSurfaceDestroyed();
        scene.renderer.onSurfaceChanged(null, 1080, 1920);
        scene.drawFrames();
        assertNotSame(before, scene.layer());
        assertEquals(R.xml.skin_portrait, scene.layer().getIndex());
        assertNotEquals(sky, textures().getName(R.drawable.skin_sky));
    }

    @Test
    public void touchIsHitTestedToASprite() {
        // Coordinates are pixels on the 1080x1920 surface; the sun point gets pointer id 1, while
        // the sky point and a point at x -10, left of the surface, both leave 0.
        TouchPoint onSun = new TouchPoint(MotionEvent.ACTION_DOWN, 810f, 480f);
        scene.renderer.dispatchTouch(onSun);
        assertEquals(1, onSun.pointerId);
        TouchPoint onSky = new TouchPoint(MotionEvent.ACTION_DOWN, 100f, 1800f);
        scene.renderer.dispatchTouch(onSky);
        assertEquals(0, onSky.pointerId);
        TouchPoint outside = new TouchPoint(MotionEvent.ACTION_DOWN, -10f, 480f);
        scene.renderer.dispatchTouch(outside);
        assertEquals(0, outside.pointerId);
    }

    @Test
    @Config(qualifiers = "land")
    public void continuousRenderingStopsAfterAboutATenthOfASecondWithoutChange() {
        idle(20);
        assertTrue(scene.continuous);
        idle(150);
        assertFalse(scene.continuous);
        scene.renderer.onOffsetChanged(0.5f);
        idle(20);
        assertTrue(scene.continuous);
        idle(150);
        assertFalse(scene.continuous);
    }
}
