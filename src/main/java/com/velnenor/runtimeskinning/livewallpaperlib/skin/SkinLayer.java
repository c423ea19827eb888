package com.velnenor.runtimeskinning.livewallpaperlib.skin;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer of a skin layout: its parallax distance, its scale and its elements.
 */
public class SkinLayer {
    public final float offset;
    public final float scale;
    /**
     * getElements returns this list itself, so changes made by callers change the layer.
     */
    private final List<SkinElement> elements = new ArrayList<SkinElement>();

    SkinLayer(float offset, float scale) {
        this.offset = offset;
        this.scale = scale;
    }

    public List<SkinElement> getElements() {
        return elements;
    }
}
