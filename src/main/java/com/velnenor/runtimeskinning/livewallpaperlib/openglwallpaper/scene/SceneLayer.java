/*
 * Builds one layout of a skin as a list of scene nodes, one per skin layer in order, each holding
 * a sprite per element. Render draws the nodes in list order. The out-transition timer starts on
 * the first isExpired call. hitTest walks the same lists backwards to find the topmost sprite
 * under a pixel.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene;

import android.os.SystemClock;

import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.texture.Sprite;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.texture.TextureCache;
import com.velnenor.runtimeskinning.livewallpaperlib.skin.SkinElement;
import com.velnenor.runtimeskinning.livewallpaperlib.skin.SkinLayer;
import com.velnenor.runtimeskinning.livewallpaperlib.skin.SkinModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A built skin layout: a SceneNode per SkinLayer, each with a Sprite per SkinElement, in order.
 */
public class SceneLayer {
    private final int index;
    private final long transitionOut;
    private final Viewport viewport;
    private final List<SceneNode> elements = new ArrayList<SceneNode>();
    /**
     * Stays negative until isExpired is first called.
     */
    private long timerStart = -1;

    public SceneLayer(SkinModel skin, TextureCache cache, Viewport viewport) {
        index = skin.layoutId;
        transitionOut = skin.transitionOut;
        this.viewport = viewport;
        for (SkinLayer layer : skin.getLayers()) {
            // Each node gets the viewport height in pixels at build time, along with the layer's
            // offset and scale.
            SceneNode node = new SceneNode(viewport.getSize()[1], layer.offset, layer.scale);
            for (SkinElement element : layer.getElements()) {
                node.getChildren().add(new Sprite(cache, element));
            }
            elements.add(node);
        }
    }

    public int getIndex() {
        return index;
    }

    public List<SceneNode> getElements() {
        return elements;
    }

    public void render(RenderContext context) {
        for (SceneNode node : elements) {
            node.render(context);
        }
    }

    /**
     * Only the node list is emptied; the sprites and textures are not released.
     */
    public void release() {
        elements.clear();
    }

    public boolean hasTimer() {
        return timerStart >= 0;
    }

    /**
     * The first call starts the out-transition timer.
     */
    public boolean isExpired() {
        // With a transitionOut of 500, a first call at 1000 ms starts the timer and returns false;
        // a call at 1500 ms returns true.
        if (timerStart < 0) {
            timerStart = SystemClock.uptimeMillis();
        }
        return SystemClock.uptimeMillis() - timerStart >= transitionOut;
    }

    /**
     * The id of the topmost sprite with an id under a point in pixels, or 0.
     */
    public int hitTest(float x, float y) {
        int[] size = viewport.getSize();
        // Pixels become screen heights from the centre: on a 1080 by 1920 surface, a touch at
        // (540, 0) becomes (0, -0.5).
        float worldX = (x - size[0] / 2f) / size[1];
        float worldY = (y - size[1] / 2f) / size[1];
        // Nodes and sprites are drawn in list order, so searching from the end finds the sprite
        // drawn on top first.
        for (int i = elements.size() - 1; i >= 0; i--) {
            SceneNode node = elements.get(i);
            List<Sprite> sprites = node.getChildren();
            for (int j = sprites.size() - 1; j >= 0; j--) {
                Sprite sprite = sprites.get(j);
                // Sprites with id 0 cannot be hit; the point is divided by the node's scale to
                // match the sprite's unscaled units.
                if (sprite.id != 0 && sprite.contains(worldX / node.getScale(), worldY / node.getScale())) {
                    return sprite.id;
                }
            }
        }
        return 0;
    }
}
