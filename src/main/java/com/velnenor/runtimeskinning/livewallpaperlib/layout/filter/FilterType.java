package com.velnenor.runtimeskinning.livewallpaperlib.layout.filter;

import android.content.Context;
import android.content.res.Configuration;

/**
 * What a Filter tests, in the order of the filterOn attribute's values.
 */
public enum FilterType {
    ORIENTATION;

    /**
     * Any orientation that is not landscape, square or undefined included, reads as "portrait".
     */
    String currentValue(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    }
}
