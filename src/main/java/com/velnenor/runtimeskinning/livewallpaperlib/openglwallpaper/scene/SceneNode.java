package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene;

import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.texture.Sprite;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of sprites drawn at one scale; its offset is the parallax distance of relative
 * wallpaper-offset modifiers.
 */
public class SceneNode {
    private final float height;
    private final float offset;
    /**
     * Every child is drawn at this scale; SceneLayer.hitTest divides by it to undo it.
     */
    private final float scale;
    private final List<Sprite> children = new ArrayList<Sprite>();

    public SceneNode(float height, float offset, float scale) {
        this.height = height;
        this.offset = offset;
        this.scale = scale;
    }

    /**
     * The screen height in pixels.
     */
    public float getHeight() {
        return height;
    }

    public float getOffset() {
        return offset;
    }

    public float getScale() {
        return scale;
    }

    /**
     * The list itself is returned: callers add sprites to it directly, and its order is the draw
     * order.
     */
    public List<Sprite> getChildren() {
        return children;
    }

    public void render(RenderContext context) {
        for (Sprite sprite : children) {
            sprite.draw(context, scale);
        }
    }
}
