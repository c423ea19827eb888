/*
 * Builds a skin layout by walking its XML resource with a pull parser, handling only start tags.
 * The latest Element, Modifier and curve are kept in locals, so each Modifier attaches to the
 * Element before it and each Keyframe and Effect to the Modifier before it. The tags must
 * therefore come in that order: a Layer before its Elements and an Element before its Modifiers.
 * Every nonzero image id met on the way is collected for the texture cache. A parse error is
 * logged, and the model keeps whatever was read up to that point.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.skin;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.TypedValue;

import com.velnenor.runtimeskinning.livewallpaperlib.R;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.Modifier;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.curve.ColorCurve;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.curve.Curve;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.curve.FloatCurve;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.event.Effect;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.event.EventType;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.value.Axis;
import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.value.ColorBlend;
import com.velnenor.runtimeskinning.livewallpaperlib.timeline.TimedValue;
import com.velnenor.runtimeskinning.livewallpaperlib.util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A skin layout read from its XML: Skin, Layer, Element, Modifier, Keyframe and Effect tags.
 */
public class SkinModel {
    public final int layoutId;
    /**
     * How long the layout runs its out-transition before another replaces it, in milliseconds.
     */
    public int transitionOut;
    private final List<SkinLayer> layers = new ArrayList<SkinLayer>();
    /**
     * A LinkedHashSet drops ids that repeat across elements and keyframes and keeps them in
     * first-seen order.
     */
    private final Set<Integer> textureIds = new LinkedHashSet<Integer>();
    /**
     * Only stored and returned here; setActive is the one writer.
     */
    private boolean active;

    public SkinModel(Context context, int layoutId) {
        this.layoutId = layoutId;
        XmlResourceParser parser = context.getResources().getXml(layoutId);
        try {
            SkinElement element = null;
            Modifier modifier = null;
            Curve curve = null;
            int eventType;
            // next() also yields text and end tags, and the continue below skips them.
            while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (eventType != XmlPullParser.START_TAG) {
                    continue;
                }
                switch (parser.getName()) {
                    case "Skin": {
                        TypedArray a = context.obtainStyledAttributes(parser, R.styleable.Skin);
                        // A Skin tag without transitionOut leaves it at 0.
                        transitionOut = a.getInt(R.styleable.Skin_transitionOut, 0);
                        a.recycle();
                        break;
                    }
                    case "Layer": {
                        TypedArray a = context.obtainStyledAttributes(parser, R.styleable.Layer);
                        // A missing offset defaults to 0 and a missing scale to 1.
                        layers.add(new SkinLayer(a.getFloat(R.styleable.Layer_offset, 0f), a.getFloat(R.styleable.Layer_scale, 1f)));
                        a.recycle();
                        break;
                    }
                    case "Element": {
                        TypedArray a = context.obtainStyledAttributes(parser, R.styleable.Element);
                        // addTexture records the image id and returns it unchanged, so it can wrap
                        // the attribute inline. A missing src gives 0, which means no image.
                        element = new SkinElement(a.getInt(R.styleable.Element_spriteId, 0),
                                addTexture(a.getResourceId(R.styleable.Element_src, 0)),
                                a.getFloat(R.styleable.Element_x, 0f), a.getFloat(R.styleable.Element_y, 0f),
                                a.getFloat(R.styleable.Element_width, 1f), a.getFloat(R.styleable.Element_height, 1f));
                        a.recycle();
                        // Elements go to the most recently opened Layer, so a Layer tag must come
                        // first.
                        layers.get(layers.size() - 1).getElements().add(element);
                        break;
                    }
                    case "Modifier": {
                        TypedArray a = context.obtainStyledAttributes(parser, R.styleable.Modifier);
                        modifier = new Modifier();
                        // getIndexCount counts only the attributes actually present. Each present
                        // attribute is passed on by its styleable index.
                        for (int i = 0; i < a.getIndexCount(); i++) {
                            int index = a.getIndex(i);
                            // Float-typed XML values go to setFloatProperty. Every other type is
                            // read as an int.
                            if (a.peekValue(index).type == TypedValue.TYPE_FLOAT) {
                                modifier.setFloatProperty(index, a.getFloat(index, 0f));
                            } else {
                                modifier.setIntProperty(index, a.getInt(index, 0));
                            }
                        }
                        a.recycle();
                        // This choice depends on the axis the attributes just set, so it must come
                        // after the loop. An SRC modifier gets a curve of image blends, and every
                        // other axis gets a float curve.
                        curve = modifier.axis == Axis.SRC ? new ColorCurve() : new FloatCurve();
                        modifier.setSource(curve);
                        // The modifier joins the last Element read.
                        element.addModifier(modifier);
                        break;
                    }
                    case "Keyframe": {
                        // A keyframe without a value holds the sprite's value from the modifier's start.
                        TypedArray a = context.obtainStyledAttributes(parser, R.styleable.Keyframe);
                        Object value = null;
                        if (curve instanceof ColorCurve) {
                            // Image keyframes record their image in textureIds just as elements
                            // do.
                            int src = addTexture(a.getResourceId(R.styleable.Keyframe_src, 0));
                            // A missing or zero src leaves the value null, like a missing float
                            // value below.
                            value = src == 0 ? null : new ColorBlend(src, src, 1f, 0f);
                        } else if (a.hasValue(R.styleable.Keyframe_value)) {
                            value = a.getFloat(R.styleable.Keyframe_value, 0f);
                        }
                        // Keyframes are added in document order, and a missing time gives 0.
                        curve.addKeyframe(new TimedValue(a.getFloat(R.styleable.Keyframe_time, 0f), value));
                        a.recycle();
                        break;
                    }
                    case "Effect": {
                        TypedArray a = context.obtainStyledAttributes(parser, R.styleable.Effect);
                        // The attribute's integer is used as an ordinal into EventType, so its
                        // values must follow the enum's declaration order.
                        EventType type = EventType.values()[a.getInt(R.styleable.Effect_event, 0)];
                        // Sprite touches reach the touched element's modifiers, other events the whole scene.
                        boolean spriteTouch = type == EventType.ON_SPRITE_TOUCH_DOWN || type == EventType.ON_SPRITE_TOUCH_UP;
                        // The target holds the current element's spriteId for sprite touches and 0
                        // for every other event. starts defaults to true.
                        modifier.addEffect(new Effect(type, new int[]{spriteTouch ? element.spriteId : 0},
                                a.getBoolean(R.styleable.Effect_starts, true)));
                        a.recycle();
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // Parsing stops here, and the layers, elements and texture ids read so far stay in the
            // model.
            Logger.error("Failed to parse skin layout XML.", e);
        } finally {
            // The parser is closed on success and on error alike.
            parser.close();
        }
    }

    /**
     * Records a nonzero image id and returns the id unchanged. A 0 id is returned but not
     * recorded.
     */
    private int addTexture(int id) {
        if (id != 0) {
            textureIds.add(id);
        }
        return id;
    }

    public List<SkinLayer> getLayers() {
        // Returns the live list, not a copy.
        return layers;
    }

    public Set<Integer> getTextureIds() {
        // Returns the live set in first-seen order, for example for TextureCache.removeUnused or
        // loading.
        return textureIds;
    }

    /**
     * Active while a build of this layout is under way.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
