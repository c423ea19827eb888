package com.velnenor.runtimeskinning.livewallpaperlib.skin;

import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.Modifier;

import java.util.ArrayList;
import java.util.List;

/**
 * A sprite of a skin layout, in units of the screen height around the screen's centre, and the
 * modifiers that move it.
 */
public class SkinElement {
    public final int spriteId;
    /**
     * A src of 0 means no image, and Sprite then builds no image target.
     */
    public final int src;
    public final float x;
    public final float y;
    public final float width;
    public final float height;
    private final List<Modifier> modifiers = new ArrayList<Modifier>();

    SkinElement(int spriteId, int src, float x, float y, float width, float height) {
        this.spriteId = spriteId;
        this.src = src;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Modifiers keep the order they were added in, and getModifiers copies them in that order.
     * This matters because SET should come before ADD.
     */
    void addModifier(Modifier modifier) {
        modifiers.add(modifier);
    }

    /**
     * Fresh copies each time, because a layer built again scales its modifiers' curves again.
     */
    public List<Modifier> getModifiers() {
        List<Modifier> copies = new ArrayList<Modifier>();
        for (Modifier modifier : modifiers) {
            copies.add(modifier.copy());
        }
        return copies;
    }
}
