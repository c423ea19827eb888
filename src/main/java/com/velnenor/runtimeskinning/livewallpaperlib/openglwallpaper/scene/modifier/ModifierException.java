/*
 * A checked exception for modifier errors that carries only a message.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier;

public class ModifierException extends Exception {
    public ModifierException(String message) {
        super(message);
    }
}
