package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper;

/**
 * Where the overlay shows the scene; the ordinal is persisted.
 */
public enum ForegroundState {
    /**
     * The ordinal is persisted, so new values go last and existing ones keep their order.
     */
    DISABLED,
    ENABLED,
    ENABLED_IN_HOME
}
