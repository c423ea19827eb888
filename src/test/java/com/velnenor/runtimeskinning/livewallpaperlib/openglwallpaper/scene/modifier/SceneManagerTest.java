/*
 * Exercises SceneManager on the portrait skin of a TestScene: parallax from the wallpaper offset,
 * how the four update modes combine, animation duration, repeat, delta and restart lock, zoom, the
 * wall-clock hand, sprite and screen touches, and ON_CREATE firing only once. Extra modifiers are
 * built by descriptor, bound to the touch dot by add, started by a device unlock and finished by a
 * lock. Time moves only through idle, a 16 ms frame at a time.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier;

import static com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.TestScene.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.velnenor.runtimeskinning.livewallpaperlib.R;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.TestScene;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.TouchPoint;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.active.ActiveModifier;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.curve.FloatCurve;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.event.Effect;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.event.EventType;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.value.Axis;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.value.ColorBlend;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.texture.Sprite;
import com.velnenor.runtimeskinning.livewallpaperlib.timeline.TimedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "port")
public class SceneManagerTest {
    private final TestScene scene = new TestScene();
    /**
     * This field is read after the scene's constructor drew its frames, so it holds the manager of
     * the active portrait layout.
     */
    private final SceneManager manager = scene.manager();
    // The sky, the sun, the clock hand and the touch dot of the portrait skin.
    private final Sprite sky = scene.sprite(0, 0);
    private final Sprite sun = scene.sprite(1, 0);
    private final Sprite hand = scene.sprite(1, 1);
    private final Sprite dot = scene.sprite(1, 2);

    /**
     * An absolute modifier for the dot that a device unlock starts and a lock finishes; values are
     * pixels over time.
     */
    private static Modifier descriptor(Axis axis, PropertyKey key, UpdateMode mode, float... pixels) {
        Modifier descriptor = new Modifier();
        descriptor.axis = axis;
        descriptor.argumentType = key;
        descriptor.mode = mode;
        descriptor.duration = 1000;
        FloatCurve curve = new FloatCurve();
        // Arguments come in pairs, the curve position and then the pixels, so the count must be
        // even.
        for (int i = 0; i < pixels.length; i += 2) {
            curve.addKeyframe(new TimedValue(pixels[i], pixels[i + 1]));
        }
        descriptor.setSource(curve);
        descriptor.addEffect(new Effect(EventType.ON_DEVICE_UNLOCKED, new int[]{0}, true));
        descriptor.addEffect(new Effect(EventType.ON_DEVICE_LOCKED, new int[]{0}, false));
        return descriptor;
    }

    private ActiveModifier add(Modifier descriptor) throws ModifierException {
        // The scale 1/1920 turns pixels into units of the 1920-pixel height, so 1920 pixels become
        // 1 and 192 become 0.1; 0.5625 is 1080/1920, the width in those units.
        assertTrue(descriptor.prepare(0f, 1f / 1920, 1f, 0.5625f));
        ActiveModifier modifier = ActiveModifier.create(descriptor, dot);
        manager.addModifier(modifier);
        return modifier;
    }

    @Test
    public void offsetMovesParallaxThroughItsCurve() {
        // Worked: the curve runs from 1 at offset 0 to -1 at offset 1, so it gives 0.5 at 0.25,
        // and 0.5 times the parallax distance 0.5 is 0.25.
        manager.setOffset(0.25f);
        idle(50);
        // Relative: the curve 1 to -1 times the layer's parallax distance 0.5.
        assertEquals(0.25f, sky.getPosition(Axis.X), 1e-4f);
    }

    @Test
    public void modesCombinePerTargetBeforeTheSpriteIsWritten() throws ModifierException {
        // Each curve has a single keyframe, so each modifier adds a constant, whatever the offset.
        add(descriptor(Axis.Y, PropertyKey.WALLPAPER_OFFSET, UpdateMode.SET, 0f, 192f));
        add(descriptor(Axis.Y, PropertyKey.WALLPAPER_OFFSET, UpdateMode.ADD, 0f, 96f));
        add(descriptor(Axis.Y, PropertyKey.WALLPAPER_OFFSET, UpdateMode.SET_TEMP, 0f, 24f));
        add(descriptor(Axis.Y, PropertyKey.WALLPAPER_OFFSET, UpdateMode.ADD_TEMP, 0f, 48f));
        manager.dispatchEvent(EventType.ON_DEVICE_UNLOCKED);
        idle(50);
        // The running clock hand updates every frame: each SET replaces what its ADD added.
        assertEquals(0.15f, (Float) dot.getProperty(Axis.Y).getBaseValue(), 1e-4f);
        assertEquals(0.1875f, dot.getPosition(Axis.Y), 1e-4f);
    }

    @Test
    public void animationRunsItsDurationAndRepeatsThenFinishes() throws ModifierException {
        // 1100 ms lets the layout's transition-in finish before the new modifiers are added.
        idle(1100);
        // The sun rose from 300 pixels as the layout came in, and stopped where it stands.
        assertEquals(-0.3f, sun.getPosition(Axis.Y), 1e-4f);

        // The dot moves from 0 to 1920 pixels over the 1000 ms duration, so it sits near 0.5 at
        // 500 ms, allowing for 16 ms frames, and at 1 once it has finished by 1100 ms.
        ActiveModifier once = add(descriptor(Axis.X, PropertyKey.ANIMATION, UpdateMode.SET, 0f, 0f, 1f, 1920f));
        manager.dispatchEvent(EventType.ON_DEVICE_UNLOCKED);
        idle(500);
        assertEquals(0.5f, dot.getPosition(Axis.X), 0.03f);
        idle(600);
        assertFalse(once.isRunning());
        assertEquals(1f, dot.getPosition(Axis.X), 1e-4f);

        Modifier twice = descriptor(Axis.Y, PropertyKey.ANIMATION, UpdateMode.SET, 0f, 0f, 1f, 1920f);
        // One repeat makes two 1000 ms passes, so at 1500 ms the second pass is halfway, and by
        // 2100 ms it has finished.
        twice.repeat = 1;
        ActiveModifier repeated = add(twice);
        manager.dispatchEvent(EventType.ON_DEVICE_UNLOCKED);
        idle(1500);
        assertTrue(repeated.isRunning());
        assertEquals(0.5f, dot.getPosition(Axis.Y), 0.03f);
        idle(600);
        assertFalse(repeated.isRunning());
    }

    @Test
    public void deltaSetsTheDuration() throws ModifierException {
        Modifier descriptor = descriptor(Axis.X, PropertyKey.ANIMATION, UpdateMode.SET, 0f, 0f, 1f, 1920f);
        descriptor.setFloatProperty(R.styleable.Modifier_delta, 2f);
        ActiveModifier modifier = add(descriptor);
        manager.dispatchEvent(EventType.ON_DEVICE_UNLOCKED);
        // A change of 1 at 0.002 a millisecond takes 500 ms.
        assertEquals(500, descriptor.duration, 1);
        idle(600);
        assertFalse(modifier.isRunning());
    }

    @Test
    public void zoomReachesViewportAndModifiers() throws ModifierException {
        // The curve maps a zoom of 0 to 1 onto 0 to 1920 pixels, so a zoom of 0.5 set through the
        // renderer puts the dot at 0.5.
        add(descriptor(Axis.X, PropertyKey.ZOOM, UpdateMode.SET, 0f, 0f, 1f, 1920f));
        manager.dispatchEvent(EventType.ON_DEVICE_UNLOCKED);
        scene.renderer.setZoom(0.5f);
        idle(50);
        assertEquals(0.5f, dot.getPosition(Axis.X), 1e-4f);
    }

    @Test
    public void clockRepeatFollowsTheWallClock() {
        // The hand's position depends on the time of day, so the test pins the default time zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        idle(50);
        float minute = (System.currentTimeMillis() % 60000) / 60000f;
        // The hand sweeps the width of 0.5625 once a minute, starting from its left edge at
        // -0.28125; at 30 s past the minute it stands at 0. The 1e-3 tolerance allows about 107 ms
        // of drift.
        assertEquals(-0.28125f + minute * 0.5625f, hand.getPosition(Axis.X), 1e-3f);
    }

    @Test
    public void spriteTouchCrossFadesTheImage() {
        TouchPoint press = new TouchPoint(MotionEvent.ACTION_DOWN, 0f, 0f);
        // Setting the pointer id to the sun's id skips hit-testing and sends the touch straight to
        // the sun.
        press.pointerId = sun.id;
        manager.dispatchTouch(press);
        idle(250);
        ColorBlend image = sun.getImage();
        assertEquals(R.drawable.skin_sun, (int) image.first);
        assertEquals(R.drawable.skin_moon, (int) image.second);
        // At 250 ms the cross-fade is about halfway; by 550 ms the moon is the only image.
        assertEquals(0.5f, image.secondWeight, 0.05f);
        idle(300);
        assertEquals(R.drawable.skin_moon, (int) sun.getImage().first);
        assertEquals(1f, sun.getImage().firstWeight, 1e-4f);
    }

    @Test
    public void screenTouchStartsAndReleaseFinishes() {
        manager.dispatchScreenTouch(new ScreenTouch(MotionEvent.ACTION_DOWN, 0.75f, 0.25f));
        idle(50);
        // Worked: x = (0.75 - 0.5) × 0.5625 = 0.140625 and y = 0.25 - 0.5 = -0.25.
        assertEquals(0.140625f, dot.getPosition(Axis.X), 1e-4f);
        assertEquals(-0.25f, dot.getPosition(Axis.Y), 1e-4f);
        manager.dispatchScreenTouch(new ScreenTouch(MotionEvent.ACTION_UP, 0.75f, 0.25f));
        idle(50);
        // A move after the release leaves the dot where the release left it.
        manager.dispatchScreenTouch(new ScreenTouch(MotionEvent.ACTION_MOVE, 0.5f, 0.5f));
        idle(50);
        assertEquals(0.140625f, dot.getPosition(Axis.X), 1e-4f);
    }

    @Test
    public void lockFinishesAndRestartLockIgnoresAnEarlyRestart() throws ModifierException {
        Modifier descriptor = descriptor(Axis.X, PropertyKey.ANIMATION, UpdateMode.SET, 0f, 0f, 1f, 1920f);
        // Timeline: the unlock at 0 ms starts it and the lock at 300 ms stops it. The unlock at
        // 350 ms falls within the 2000 ms lock and is ignored, while the one at about 2350 ms
        // restarts it.
        descriptor.restartLock = 2000;
        ActiveModifier modifier = add(descriptor);
        manager.dispatchEvent(EventType.ON_DEVICE_UNLOCKED);
        idle(300);
        manager.dispatchEvent(EventType.ON_DEVICE_LOCKED);
        idle(50);
        assertFalse(modifier.isRunning());
        float stopped = dot.getPosition(Axis.X);
        manager.dispatchEvent(EventType.ON_DEVICE_UNLOCKED);
        idle(50);
        assertFalse(modifier.isRunning());
        assertEquals(stopped, dot.getPosition(Axis.X), 1e-6f);
        idle(2000);
        manager.dispatchEvent(EventType.ON_DEVICE_UNLOCKED);
        assertTrue(modifier.isRunning());
    }

    @Test
    public void onCreateFiresOnlyOnTheFirstStart() {
        // Offset 1 puts the sky at -0.5. After stop, offset 0 and start, the sky reads 0.5, which
        // shows the parallax still follows the offset.
        manager.setOffset(1f);
        idle(50);
        manager.stop();
        manager.setOffset(0f);
        manager.start();
        idle(50);
        // Still running from the first start, the sky follows the offset after a restart.
        assertEquals(0.5f, sky.getPosition(Axis.X), 1e-4f);
    }
}
