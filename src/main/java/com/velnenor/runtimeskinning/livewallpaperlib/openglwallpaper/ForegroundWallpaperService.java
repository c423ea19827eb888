/*
 * Runs a wallpaper whose scene can be drawn either on the wallpaper surface or on a full-screen
 * overlay window added through WindowManager, with one shared renderer. foregroundState picks the
 * mode: DISABLED has no overlay, ENABLED_IN_HOME shows the overlay but pauses with the wallpaper,
 * and ENABLED also keeps rendering while the wallpaper is invisible, watching screen and
 * power-save changes. The state comes from preferences, is changed by notification buttons through
 * ForegroundActionReceiver, and is suspended during power-save mode through savedState.
 * usingBaseSurface records which surface draws; WallpaperRenderController and the base-surface GL
 * callbacks consult it, and applyState must run after every state change.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.velnenor.runtimeskinning.livewallpaperlib.R;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.SceneNode;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.SceneRenderer;
import com.velnenor.runtimeskinning.livewallpaperlib.util.PowerWatcher;
import com.velnenor.runtimeskinning.livewallpaperlib.util.RendererListener;

public class ForegroundWallpaperService extends GlWallpaperService implements RendererListener {

    private boolean visible = false;
    /**
     * Present only while the state is ENABLED; registerScreenReceiver and unregisterScreenReceiver
     * keep it to a single registration.
     */
    private ScreenStateReceiver screenReceiver;

    final SceneRenderer renderer;
    private final WindowManager windowManager;
    protected final WallpaperSettings settings;
    private PowerWatcher powerWatch;
    /**
     * Last mode requested through resolveRenderMode; it is reapplied to the wallpaper surface
     * after each state or surface switch.
     */
    int renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY;
    /**
     * Mode the scene asked for through WallpaperRenderController. The overlay uses it directly,
     * and the wallpaper surface uses it when it is drawing.
     */
    int continuousRenderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY;
    /**
     * True while the wallpaper surface draws the scene, false while the overlay does. It must
     * become true before glView is cleared, because the controller calls glView whenever it is
     * false.
     */
    boolean usingBaseSurface = true;
    ForegroundGlView glView;
    ForegroundState foregroundState;
    /**
     * Non-null only while power-save mode has forced DISABLED. It holds the state to restore
     * afterwards.
     */
    ForegroundState savedState;
    ForegroundActionReceiver actionReceiver;

    public ForegroundWallpaperService(Context context, boolean isPreview, WallpaperSettings settings) {
        super(context, isPreview);

        renderer = new WallpaperRenderer(this, context, new WallpaperRenderController(this), R.xml.wallpaper_selector_foreground);
        renderer.setBackgroundOnly(backgroundOnly);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        this.settings = settings;

        // Before Android 6 the overlay needs no runtime grant. From Android 6 on, it needs the
        // draw-over-other-apps permission.
        boolean enableForeground = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
        // Preview instances and instances without the permission stay DISABLED, register no action
        // receiver and leave actionReceiver null.
        if (isPreview || !enableForeground) {
            foregroundState = ForegroundState.DISABLED;
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        ForegroundState defaultState = ForegroundState.ENABLED_IN_HOME;
        int prefIndex = preferences.getInt("foregroundEnabledState", defaultState.ordinal());
        ForegroundState[] values = ForegroundState.values();
        // A stored ordinal outside the enum falls back to ENABLED_IN_HOME. For example, a stored 5
        // with three states gives the default.
        if (prefIndex < 0 || prefIndex >= values.length) {
            foregroundState = defaultState;
        } else {
            foregroundState = values[prefIndex];
        }

        actionReceiver = new ForegroundActionReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("actionDisableForeground");
        filter.addAction("actionEnableForeground");
        filter.addAction("actionEnableHomeForeground");
        filter.addAction("actionDismissNotification");
        // On API 33 and later a dynamically registered receiver must declare whether it is
        // exported. RECEIVER_NOT_EXPORTED keeps these broadcasts app-internal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(actionReceiver, filter);
        }

        // The notification is posted unprompted only once per install, as tracked by the
        // hasShownNotification flag. Later posts come from ForegroundActionReceiver.
        if (!preferences.getBoolean("hasShownNotification", false)) {
            postNotification(foregroundState);
            preferences.edit().putBoolean("hasShownNotification", true).commit();
        }
    }

    /**
     * Posts or replaces notification 9, whose three buttons broadcast the state actions. The
     * button for the current state gets its selected icon, and the title offers to disable when
     * the state is ENABLED or to enable otherwise.
     */
    void postNotification(ForegroundState state) {
        int disableIcon = R.drawable.disable_default;
        int homeIcon = R.drawable.home_default;
        int enableIcon = R.drawable.enable_default;
        int title;
        int body;
        if (state == ForegroundState.ENABLED) {
            title = R.string.foreground_notification_disable_title;
            body = R.string.foreground_notification_disable_body;
            enableIcon = R.drawable.enable_selected;
        } else {
            if (state == ForegroundState.DISABLED) {
                disableIcon = R.drawable.disable_selected;
            } else {
                homeIcon = R.drawable.home_selected;
            }
            title = R.string.foreground_notification_enable_title;
            body = R.string.foreground_notification_enable_body;
        }

        String packageName = context.getPackageName();
        // All four intents share request code 0 but differ by action, so they are distinct
        // PendingIntents rather than replacing one another.
        // From Android 12 a PendingIntent must say whether it is mutable; these never change.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent disablePendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("actionDisableForeground").setPackage(packageName), flags);
        PendingIntent enablePendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("actionEnableForeground").setPackage(packageName), flags);
        PendingIntent enableHomePendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("actionEnableHomeForeground").setPackage(packageName), flags);
        // This intent is sent when the notification is deleted, and it makes the receiver
        // unregister itself.
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("actionDismissNotification").setPackage(packageName), flags);

        RemoteViews largeContent = new RemoteViews(context.getPackageName(), R.layout.notification_foreground);

        largeContent.setTextViewText(R.id.notification_foreground_title, context.getString(title));
        largeContent.setTextViewText(R.id.notification_foreground_body, context.getString(body));

        largeContent.setImageViewResource(R.id.notification_foreground_disable, disableIcon);
        largeContent.setImageViewResource(R.id.notification_foreground_enable_home, homeIcon);
        largeContent.setImageViewResource(R.id.notification_foreground_enable, enableIcon);

        largeContent.setOnClickPendingIntent(R.id.notification_foreground_disable, disablePendingIntent);
        largeContent.setOnClickPendingIntent(R.id.notification_foreground_enable, enablePendingIntent);
        largeContent.setOnClickPendingIntent(R.id.notification_foreground_enable_home, enableHomePendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 a notification without a channel is not shown.
            NotificationChannel channel = new NotificationChannel("foreground",
                    context.getString(R.string.foreground_notification_channel), NotificationManager.IMPORTANCE_MIN);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(channel.getId());
        }
        Notification notification = builder
                .setSmallIcon(R.drawable.ic_style_white_24dp)
                .setContentTitle(context.getString(title))
                .setContentText(context.getString(body))
                .setPriority(Notification.PRIORITY_MIN)
                .setDeleteIntent(dismissPendingIntent)
                .setAutoCancel(false)
                .build();
        // The custom view with the three buttons is used only as the expanded content. The
        // collapsed form shows the plain title and text.
        notification.bigContentView = largeContent;

        // Id 9 is reused so each post replaces the last one, and onDestroy cancels the same id.
        notificationManager.notify(9, notification);
    }

    @Override
    public void addNode(SceneNode node) {
        renderer.addNode(node);
        super.addNode(node);
    }

    @Override
    public void setSurfaceView(WallpaperGlView view) {
        super.setSurfaceView(view);
        // Applying the state here makes the overlay and render modes match the state once a
        // wallpaper surface exists. The constructor does not apply it.
        applyState();
    }

    @Override
    public WallpaperGlView releaseSurfaceView() {
        // The overlay is removed first, so usingBaseSurface is true again before the base surface
        // is released.
        removeForegroundView();
        return super.releaseSurfaceView();
    }

    @Override
    public synchronized void onDisplayChanged(boolean sizeChanged) {
        // The overlay is sized from the real display metrics, so it is resized only when the
        // display size changed and an overlay may exist.
        if (foregroundState != ForegroundState.DISABLED && sizeChanged) {
            windowManager.updateViewLayout(glView, createLayoutParams());
        }
        renderer.onDisplayChanged();
        super.onDisplayChanged(sizeChanged);
    }

    @Override
    public synchronized void onVisible() {
        super.onVisible();
        visible = true;
        // In ENABLED the renderer keeps running regardless of visibility, so only the other states
        // resume here. The overlay view is resumed only when it is the surface drawing.
        if (foregroundState != ForegroundState.ENABLED) {
            renderer.resume();
            if (!usingBaseSurface) {
                glView.onResume();
            }
        }
    }

    @Override
    public synchronized void onInvisible(boolean immediate) {
        super.onInvisible(immediate);
        visible = false;
        if (foregroundState != ForegroundState.ENABLED) {
            if (!usingBaseSurface) {
                // This is the reverse of onVisible: the overlay view pauses before the renderer.
                glView.onPause();
            }
            renderer.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterScreenReceiver();
        removeForegroundView();
        renderer.destroy();
        // The receiver may already be gone after a dismiss, which leaves actionReceiver null.
        if (actionReceiver != null) {
            context.unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }
        // force releases the watcher even while power-save mode is on. Without it,
        // stopPowerWatcher would keep the watcher.
        stopPowerWatcher(true);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(9);
    }

    @Override
    public void onSurfaceDestroyed() {
        renderer.onSurfaceDestroyed();
        super.onSurfaceDestroyed();
    }

    @Override
    public void onOffsetChanged(float offset) {
        renderer.onOffsetChanged(offset);
        super.onOffsetChanged(offset);
    }

    @Override
    public void onSurfaceCreated() {
        // When the overlay is drawing, these base-surface callbacks are ignored so the renderer is
        // not driven from both surfaces.
        if (usingBaseSurface) {
            renderer.onSurfaceCreated(null, null);
        }
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        if (usingBaseSurface) {
            renderer.onSurfaceChanged(null, width, height);
        }
    }

    @Override
    public void onDrawFrame() {
        if (usingBaseSurface) {
            renderer.drawFrame(false);
        }
    }

    // Continuous when requested, or when the wallpaper surface draws a continuously animating scene
    @Override
    public int resolveRenderMode(int requestedMode) {
        // For example, with WHEN_DIRTY requested and the scene continuous, the result is
        // CONTINUOUSLY while the base surface draws and WHEN_DIRTY while the overlay draws.
        this.renderMode = requestedMode;
        return (usingBaseSurface && continuousRenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY)
                || this.renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY
                ? GLSurfaceView.RENDERMODE_CONTINUOUSLY : GLSurfaceView.RENDERMODE_WHEN_DIRTY;
    }

    @Override
    protected void removeNode(SceneNode node) {
        renderer.removeNode(node);
        super.removeNode(node);
    }

    @Override
    protected synchronized void setBackgroundOnly(boolean backgroundOnly) {
        renderer.setBackgroundOnly(backgroundOnly);
        super.setBackgroundOnly(backgroundOnly);
        // In background-only mode the wallpaper surface draws. Otherwise the overlay does, unless
        // the state is DISABLED, where both helpers do nothing.
        if (backgroundOnly) {
            useBaseSurface();
        } else {
            useForegroundSurface();
        }
        surfaceView.requestRender();
    }

    private void useBaseSurface() {
        // Does nothing when there is no overlay to switch away from or the base surface already
        // draws.
        if (foregroundState != ForegroundState.DISABLED && !usingBaseSurface) {
            usingBaseSurface = true;
            // RENDERMODE_WHEN_DIRTY stops the idle overlay from rendering continuously while the
            // wallpaper surface is in use.
            glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            WallpaperGlView surfaceView = this.surfaceView;
            if (surfaceView != null) {
                surfaceView.setRenderMode(renderMode);
            }
        }
    }

    private void useForegroundSurface() {
        if (foregroundState != ForegroundState.DISABLED && usingBaseSurface) {
            usingBaseSurface = false;
            // The overlay takes the scene's continuous mode and draws one frame at once, even if
            // that mode is WHEN_DIRTY.
            glView.setRenderMode(continuousRenderMode);
            glView.requestRender();
            WallpaperGlView surfaceView = this.surfaceView;
            if (surfaceView != null) {
                surfaceView.setRenderMode(renderMode);
            }
        }
    }

    final synchronized void applyState() {
        // DISABLED and ENABLED_IN_HOME stop the power watcher without force. During power-save
        // mode the watcher is therefore kept, and it can still report the end of power save so
        // savedState is restored.
        switch (foregroundState) {
            case DISABLED:
                unregisterScreenReceiver();
                removeForegroundView();
                stopPowerWatcher(false);
                break;
            case ENABLED:
                showForegroundView();
                registerScreenReceiver();
                startPowerWatcher();
                break;
            case ENABLED_IN_HOME:
                unregisterScreenReceiver();
                showForegroundView();
                stopPowerWatcher(false);
                break;
            default:
                break;
        }
        // Each switch may have changed renderMode or usingBaseSurface, so the wallpaper surface is
        // given renderMode again while it is shown.
        if (visible) {
            WallpaperGlView surfaceView = this.surfaceView;
            if (surfaceView != null) {
                surfaceView.setRenderMode(renderMode);
            }
        }
    }

    private void showForegroundView() {
        // The overlay window is created and added once, then reused until removeForegroundView.
        if (glView == null) {
            glView = new ForegroundGlView(this, context, settings);
            windowManager.addView(glView, createLayoutParams());
        }
        if (backgroundOnly) {
            usingBaseSurface = true;
            // In background-only mode the renderer pauses when the wallpaper is hidden and either
            // the state is not ENABLED or the screen is off. The overlay view is resumed in both
            // cases.
            if (!visible && (foregroundState != ForegroundState.ENABLED || !isScreenOn())) {
                renderer.pause();
            } else {
                renderer.resume();
            }
            glView.onResume();
        } else {
            usingBaseSurface = false;
            // When the overlay draws, only a state other than ENABLED with a hidden wallpaper
            // pauses both the overlay and the renderer.
            if (foregroundState != ForegroundState.ENABLED && !visible) {
                glView.onPause();
                renderer.pause();
            } else {
                glView.onResume();
                renderer.resume();
            }
        }
    }

    private void removeForegroundView() {
        if (glView != null) {
            // This is set before glView is cleared so that WallpaperRenderController sends
            // requests to the wallpaper surface and not to a null view.
            usingBaseSurface = true;
            windowManager.removeView(glView);
            glView.onPause();
            glView = null;
            // The renderer keeps running if the wallpaper is still visible, because the base
            // surface now draws.
            if (!visible) {
                renderer.pause();
            }
        }
    }

    private void registerScreenReceiver() {
        if (screenReceiver == null) {
            screenReceiver = new ScreenStateReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            context.registerReceiver(screenReceiver, filter);
        }
    }

    private void unregisterScreenReceiver() {
        if (screenReceiver != null) {
            context.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    private void startPowerWatcher() {
        if (powerWatch == null) {
            powerWatch = new PowerWatcher(context, this);
        }
    }

    private void stopPowerWatcher(boolean force) {
        // Without force, the watcher stays while power-save mode is on, so the end of power save
        // still reaches onPowerSaveModeChanged.
        if (powerWatch != null && (force || !powerWatch.isPowerSaveMode())) {
            powerWatch.release();
            powerWatch = null;
        }
    }

    // Full-screen overlay (system alert before Android 8, application overlay from it) that neither
    // takes focus nor touches, with a translucent format
    private WindowManager.LayoutParams createLayoutParams() {
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics give the full display size, including areas covered by system bars.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return new WindowManager.LayoutParams(metrics.widthPixels, metrics.heightPixels,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
    }

    private boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? powerManager.isScreenOn() : powerManager.isInteractive();
    }

    @Override
    public void onPowerSaveModeChanged(boolean enabled) {
        // Entering power save stores the current state and disables the overlay. Leaving it
        // restores the stored state only if one was saved. Neither step writes preferences, so the
        // persisted choice is unchanged.
        if (enabled) {
            savedState = foregroundState;
            foregroundState = ForegroundState.DISABLED;
        } else if (savedState != null) {
            foregroundState = savedState;
            savedState = null;
        }
        applyState();
    }
}
