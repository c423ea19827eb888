package com.velnenor.runtimeskinning.livewallpaperlib.layout.filter;

import android.content.Context;

import java.util.EnumMap;
import java.util.Map;

/**
 * The root of a layouts selector: it resolves to the first matching filter's layout, or to its
 * default layout.
 */
public class LayoutConfig extends LayoutFilter {

    public LayoutConfig(int defaultLayout) {
        super(null, null, defaultLayout);
    }

    /**
     * Each filter type's current value is read once, so every filter is matched against the same
     * snapshot of the configuration.
     */
    public int resolveVariant(Context context) {
        Map<FilterType, String> properties = new EnumMap<FilterType, String>(FilterType.class);
        for (FilterType type : FilterType.values()) {
            properties.put(type, type.currentValue(context));
        }
        return resolve(properties);
    }
}
