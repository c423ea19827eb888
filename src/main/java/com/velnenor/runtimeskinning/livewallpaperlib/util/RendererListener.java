/*
 * Callback that receives the new power-save mode each time it changes.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.util;

public interface RendererListener {
    void onPowerSaveModeChanged(boolean enabled);
}
