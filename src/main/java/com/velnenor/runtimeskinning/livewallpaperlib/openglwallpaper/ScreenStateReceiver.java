/*
 * A broadcast receiver that pauses the overlay view and its renderer when the screen turns off,
 * and resumes both on any other action it receives.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Pauses the overlay's rendering while the screen is off.
 */
class ScreenStateReceiver extends BroadcastReceiver {

    final ForegroundWallpaperService owner;

    ScreenStateReceiver(ForegroundWallpaperService owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The owner's lock guards its glView field, so the view cannot be replaced between the
        // null check and the calls.
        synchronized (owner) {
            // There is no overlay to pause.
            if (owner.glView == null) {
                return;
            }
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                owner.glView.onPause();
                owner.renderer.pause();
            } else {
                owner.glView.onResume();
                owner.renderer.resume();
            }
        }
    }
}
