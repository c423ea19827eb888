/*
 * Robolectric tests for the foreground overlay of the wallpaper service. Each service is built
 * through SkinWallpaperServiceTest.createEngine. The tests drive it with notification-action,
 * power-save and screen broadcasts, and with scene nodes added and removed by hand. They observe
 * the result through Robolectric shadows of the window manager, notification manager and receiver
 * registry, and through private renderer fields read by reflection. Default shared preferences
 * carry the chosen state, so the tests check both the live state and what is stored.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper;

import static com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.SkinWallpaperServiceTest.createEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.SceneNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForegroundWallpaperServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void allowOverlays() {
        // Overlay permission is granted before each test so the service can add its window.
        // previewOrNoPermissionStaysDisabled revokes it partway through.
        ShadowSettings.setCanDrawOverlays(true);
    }

    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
        // Broadcast delivery is queued on the main looper, so idling it runs the receivers before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> overlayViews() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The views added to the shadow window manager, which here are the overlay windows.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private int overlayWindows() {
        return overlayViews().size();
    }

    private int notifications() {
        // Counts the notifications currently posted through the shadow notification manager.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    private boolean receives(String action) {
        // True while any registered receiver matches the action. The tests use it to check that
        // the service registers and unregisters its listeners.
        return shadowOf(context).hasReceiverForIntent(new Intent(action));
    }

    private boolean rendererStarted(ForegroundWallpaperService service) {
        // Reads the renderer's private started flag by reflection.
        return ReflectionHelpers.getField(service.renderer, "started");
    }

    @Test
    public void savedStateAppliesAndTheNotificationIsPostedOncePerInstall() throws Exception {
        ForegroundWallpaperService service = createEngine(false).service;
        // Starting from stored preferences, the first engine ends up in ENABLED_IN_HOME with one
        // overlay and one notification.
        assertSame(ForegroundState.ENABLED_IN_HOME, service.foregroundState);
        assertEquals(1, overlayWindows());
        assertEquals(1, notifications());
        // Android 8 takes only an application overlay and a notification with a channel; Android
        // 12 takes only PendingIntents that say whether they are mutable.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlayViews().get(0).getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertNotNull(notificationManager.getNotificationChannel(notification.getChannelId()));
        assertTrue(shadowOf(notification.deleteIntent).isImmutable());
        notificationManager.cancelAll();
        // After the notification is cancelled, a second engine's whole lifecycle posts nothing.
        // This shows the notification goes out once per install rather than once per engine.
        createEngine(false).onDestroy();
        assertEquals(0, notifications());
        service.onDestroy();
        // Destroying the first service removes the overlay it added.
        assertEquals(0, overlayWindows());
    }

    @Test
    public void previewOrNoPermissionStaysDisabled() throws Exception {
        // A preview engine stays disabled even with overlay permission.
        assertSame(ForegroundState.DISABLED, createEngine(true).service.foregroundState);
        ShadowSettings.setCanDrawOverlays(false);
        // Without overlay permission, a non-preview engine is disabled too, and no window or
        // notification appears.
        assertSame(ForegroundState.DISABLED, createEngine(false).service.foregroundState);
        assertEquals(0, overlayWindows());
        assertEquals(0, notifications());
    }

    @Test
    public void notificationActionsChangePersistAndApplyTheState() throws Exception {
        ForegroundWallpaperService service = createEngine(false).service;
        // The notification actions arrive as broadcasts limited to this package.
        broadcast("actionEnableForeground");
        assertSame(ForegroundState.ENABLED, service.foregroundState);
        // The ENABLED choice is stored as 1 under foregroundEnabledState.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("foregroundEnabledState", -1));
        // While ENABLED, the service listens for screen-off and power-save changes.
        assertTrue(receives(Intent.ACTION_SCREEN_OFF));
        assertTrue(receives(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        assertEquals(1, overlayWindows());

        broadcast("actionDisableForeground");
        assertSame(ForegroundState.DISABLED, service.foregroundState);
        // Disabling unregisters both receivers and removes the overlay.
        assertFalse(receives(Intent.ACTION_SCREEN_OFF));
        assertFalse(receives(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        assertEquals(0, overlayWindows());

        // The home-only choice brings the overlay back.
        broadcast("actionEnableHomeForeground");
        assertSame(ForegroundState.ENABLED_IN_HOME, service.foregroundState);
        assertEquals(1, overlayWindows());

        broadcast("actionDismissNotification");
        broadcast("actionDisableForeground");
        // After the notification is dismissed, the disable action has no effect. The state stays
        // ENABLED_IN_HOME and the stored value stays 2.
        assertSame(ForegroundState.ENABLED_IN_HOME, service.foregroundState);
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(context).getInt("foregroundEnabledState", -1));
    }

    @Test
    public void powerSaveForcesDisabledThenRestoresTheLatestChoice() throws Exception {
        ForegroundWallpaperService service = createEngine(false).service;
        broadcast("actionEnableForeground");
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsPowerSaveMode(true);
        // The shadow reports power-save mode on, and the broadcast makes the service re-read it.
        broadcast(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        assertSame(ForegroundState.DISABLED, service.foregroundState);
        // Power-save mode forces DISABLED and removes the overlay, even though ENABLED was chosen.
        assertEquals(0, overlayWindows());

        broadcast("actionEnableHomeForeground");
        // A choice made during power-save is not applied yet, but it is remembered.
        assertSame(ForegroundState.DISABLED, service.foregroundState);
        shadowOf(power).setIsPowerSaveMode(false);
        broadcast(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        // When power-save ends, the most recent choice, home-only, is restored rather than the
        // earlier ENABLED.
        assertSame(ForegroundState.ENABLED_IN_HOME, service.foregroundState);
        assertEquals(1, overlayWindows());
        // In ENABLED_IN_HOME the service no longer listens for power-save changes.
        assertFalse(receives(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
    }

    @Test
    public void screenOffPausesTheOverlayAndScreenOnResumesIt() throws Exception {
        ForegroundWallpaperService service = createEngine(false).service;
        broadcast("actionEnableForeground");
        assertTrue(rendererStarted(service));
        // Screen broadcasts are sent without a package, as the system sends them.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // Screen-off stops the overlay renderer, and screen-on starts it again.
        assertFalse(rendererStarted(service));
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rendererStarted(service));
    }

    private static void overlayFrames(ForegroundWallpaperService service) {
        // With no GL thread, twenty frames are driven by hand to let the renderer settle.
        for (int i = 0; i < 20; i++) {
            service.renderer.onDrawFrame(null);
        }
    }

    @Test
    public void addedNodesDrawInTheOverlayUntilTheLastIsRemoved() throws Exception {
        ForegroundWallpaperService service = createEngine(false).service;
        // The render controller is taken from the renderer's private view field.
        WallpaperRenderController controller = ReflectionHelpers.getField(service.renderer, "view");
        SceneNode first = new SceneNode(1920f, 0f, 1f);
        SceneNode second = new SceneNode(1920f, 0f, 1f);
        // The overlay view's renderer calls: its frames leave it empty while no node is added.
        service.renderer.onSurfaceCreated(null, null);
        service.renderer.onSurfaceChanged(null, 1080, 1920);
        overlayFrames(service);
        // Frames drawn while no node is added leave the overlay with no active layout.
        assertNull(ReflectionHelpers.getField(service.renderer, "activeLayout"));
        service.addNode(first);
        service.addNode(second);
        // Once nodes are added, drawing moves off the base surface and onto the overlay.
        assertFalse(service.usingBaseSurface);
        overlayFrames(service);
        assertNotNull(ReflectionHelpers.getField(service.renderer, "activeLayout"));
        controller.setContinuousRenderingEnabled(true);
        assertEquals(1, service.glView.getRenderMode());
        // With continuous rendering on, the overlay view renders continuously (mode 1) while the
        // base surface renders only on request (mode 0).
        assertEquals(0, service.surfaceView.getRenderMode());

        service.removeNode(first);
        // Removing one of the two nodes keeps the overlay in use.
        assertFalse(service.usingBaseSurface);
        service.removeNode(second);
        assertTrue(service.usingBaseSurface);
        assertEquals(0, service.glView.getRenderMode());
        // Removing the last node switches back to the base surface and swaps the two render modes.
        assertEquals(1, service.surfaceView.getRenderMode());
    }
}
