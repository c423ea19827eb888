/*
 * Builds a skin's layout one step per update call. Each step loads one texture through the cache.
 * The step after the last texture uploads all pending images and creates the SceneLayer. Cancel
 * stops the build by marking the skin inactive, and start resets it to the first texture.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene;

import android.content.Context;

import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.texture.TextureCache;
import com.velnenor.runtimeskinning.livewallpaperlib.skin.SkinModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A layout being built for the renderer, one step a frame: an image loaded each step, then the
 * images uploaded and the layer built.
 */
public class WallpaperRenderer {
    private final Context context;
    private final TextureCache cache;
    private final Viewport viewport;
    private final SkinModel skin;
    private final List<Integer> textureIds;
    private int nextTexture;
    private SceneLayer layer;

    public WallpaperRenderer(Context context, RenderTarget view, TextureCache cache, Viewport viewport, int layoutId) {
        // Loads the skin model for the layout id and then builds it.
        this(context, view, cache, viewport, new SkinModel(context, layoutId));
    }

    /**
     * Builds an already loaded layout again, after its surface was reset.
     */
    public WallpaperRenderer(Context context, RenderTarget view, TextureCache cache, Viewport viewport, SkinModel skin) {
        this.context = context;
        this.cache = cache;
        this.viewport = viewport;
        this.skin = skin;
        // Copied into a new list, so the build works through the ids as they were at construction.
        textureIds = new ArrayList<Integer>(skin.getTextureIds());
        start();
    }

    public void start() {
        nextTexture = 0;
        // Restarting discards any built layer, so the next updates load every texture again.
        layer = null;
        skin.setActive(true);
    }

    public void cancel() {
        skin.setActive(false);
        cache.cancelPending();
    }

    public void update() {
        // Does nothing while the skin is inactive and once the layer exists.
        if (!skin.isActive() || layer != null) {
            return;
        }
        // With three ids, calls one to three each load one texture, call four uploads and builds
        // the layer, and later calls return at once.
        if (nextTexture < textureIds.size()) {
            cache.load(context, textureIds.get(nextTexture++));
        } else {
            cache.uploadPending();
            layer = new SceneLayer(skin, cache, viewport);
        }
    }

    public boolean hasLayer() {
        return layer != null;
    }

    public SceneLayer getLayer() {
        return layer;
    }

    public SkinModel getSkin() {
        return skin;
    }

    public int getLayerId() {
        return skin.layoutId;
    }
}
