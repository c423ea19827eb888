/*
 * Registers itself for power-save change broadcasts as soon as it is built. On each broadcast it
 * reads the current mode from PowerManager and passes it to the listener. release unregisters the
 * receiver, so each instance should be released exactly once.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

/**
 * Reports each change of the power-save mode to its listener until released.
 */
public class PowerWatcher extends BroadcastReceiver {
    private final Context context;
    private final RendererListener listener;
    private final PowerManager powerManager;

    public PowerWatcher(Context context, RendererListener listener) {
        this.context = context;
        this.listener = listener;
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // From this point the context holds a reference to this receiver until release.
        context.registerReceiver(this, new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
    }

    public boolean isPowerSaveMode() {
        return powerManager.isPowerSaveMode();
    }

    public void release() {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The mode comes from PowerManager rather than from the intent.
        listener.onPowerSaveModeChanged(isPowerSaveMode());
    }
}
