/*
 * Turns the notification's button broadcasts into a foreground state: it maps the action to a
 * ForegroundState, stores it on the service, persists its ordinal, reapplies it and reposts the
 * notification to show the new selection.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

class ForegroundActionReceiver extends BroadcastReceiver {

    final ForegroundWallpaperService owner;

    ForegroundActionReceiver(ForegroundWallpaperService foregroundWallpaperService) {
        owner = foregroundWallpaperService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ForegroundState state;

        switch (intent.getAction()) {
            case "actionEnableForeground":
                state = ForegroundState.ENABLED;
                break;
            case "actionEnableHomeForeground":
                state = ForegroundState.ENABLED_IN_HOME;
                break;
            case "actionDismissNotification":
                // Dismissing only unregisters this receiver and clears the field, so onDestroy
                // does not unregister it again. The state is left as it was.
                owner.context.unregisterReceiver(owner.actionReceiver);
                owner.actionReceiver = null;
                return;
            case "actionDisableForeground":
            default:
                state = ForegroundState.DISABLED;
                break;
        }

        // A non-null savedState means power-save mode has forced DISABLED. The choice is kept
        // there, so it takes effect when power save ends.
        if (owner.savedState != null) {
            owner.savedState = state;
        } else {
            owner.foregroundState = state;
        }

        PreferenceManager.getDefaultSharedPreferences(owner.context).edit().putInt("foregroundEnabledState", state.ordinal()).commit();
        owner.applyState();
        owner.postNotification(state);
    }
}
