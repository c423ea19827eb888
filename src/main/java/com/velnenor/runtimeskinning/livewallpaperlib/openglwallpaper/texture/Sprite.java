/*
 * Turns a SkinElement into a drawable sprite. Its x, y and image are each held in a ValueTarget,
 * which getProperty returns by Axis so modifiers can write base or temp values. Reads combine the
 * two layers: positions add the temp value to the base, while the image uses the temp blend in
 * place of the base when one is set. contains and draw work from these combined values, and draw
 * multiplies both position and size by the scale it is given.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.texture;

import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.RenderContext;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.value.Axis;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.value.ColorBlend;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.value.ValueTarget;
import com.velnenor.runtimeskinning.livewallpaperlib.skin.SkinElement;

/**
 * A skin element on screen: its position and its image are targets that modifiers write.
 */
public class Sprite {
    public final int id;
    private final TextureCache cache;
    private final float width;
    private final float height;
    private final ValueTarget x;
    private final ValueTarget y;
    private final ValueTarget source;

    public Sprite(TextureCache cache, SkinElement element) {
        this.cache = cache;
        id = element.spriteId;
        width = element.width;
        height = element.height;
        x = new ValueTarget(element.x);
        y = new ValueTarget(element.y);
        // A src of 0 means the element has no image. source then stays null, getProperty(SRC)
        // returns null, and draw skips the sprite.
        source = element.src == 0 ? null : new ValueTarget(new ColorBlend(element.src, element.src, 1f, 0f));
    }

    public ValueTarget getProperty(Axis axis) {
        switch (axis) {
            case X:
                return x;
            case Y:
                return y;
            // Every axis other than X and Y falls here, which today is only SRC.
            default:
                return source;
        }
    }

    /**
     * The drawn position: the base with the temp value on top.
     */
    public float getPosition(Axis axis) {
        ValueTarget target = getProperty(axis);
        Object temp = target.getTempValue();
        // A null temp value adds nothing. For example, a base of 0.25 with a temp of -0.75 draws
        // at -0.5.
        return (Float) target.getBaseValue() + (temp == null ? 0f : (Float) temp);
    }

    public ColorBlend getImage() {
        Object temp = source.getTempValue();
        // The temp blend replaces the base outright rather than being combined with it.
        return (ColorBlend) (temp == null ? source.getBaseValue() : temp);
    }

    public boolean contains(float px, float py) {
        // Hit test against a box centred on the drawn position using half extents. With width 0.4,
        // a point counts as inside when it lies within 0.2 of the centre on x.
        return Math.abs(px - getPosition(Axis.X)) <= width / 2 && Math.abs(py - getPosition(Axis.Y)) <= height / 2;
    }

    public void draw(RenderContext context, float scale) {
        if (source != null) {
            ColorBlend image = getImage();
            // Position and size are scaled alike. An image that is not yet uploaded gets name 0
            // from the cache.
            context.draw(scale * getPosition(Axis.X), scale * getPosition(Axis.Y), scale * width, scale * height,
                    cache.getName(image.first), cache.getName(image.second), image.firstWeight, image.secondWeight);
        }
    }
}
