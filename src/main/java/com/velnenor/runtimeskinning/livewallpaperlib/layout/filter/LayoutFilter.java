/*
 * Holds a tree of filters, each testing one entry of a property map against a fixed string and
 * carrying a resource id. resolve walks the tree depth-first and returns the first non-zero id
 * found along a path of matching filters, where zero means no choice.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.layout.filter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LayoutFilter {

    private final FilterType filterOn;
    private final String filterValue;
    private final int returnValue;
    private final List children = new ArrayList();

    public LayoutFilter(FilterType filterType, String filterValue, int returnValue) {
        this.filterOn = filterType;
        this.filterValue = filterValue;
        this.returnValue = returnValue;
    }

    public void addChild(LayoutFilter layoutFilter) {
        this.children.add(layoutFilter);
    }

    /**
     * Children are tried in insertion order, and a matching child that yields 0 is passed over, so
     * this filter's own returnValue is the fallback. For example, matching children that return 0
     * and then 7 give 7.
     */
    protected int resolve(Map properties) {
        Iterator iterator = this.children.iterator();

        while (iterator.hasNext()) {
            LayoutFilter layoutFilter = (LayoutFilter) iterator.next();
            if (layoutFilter.matches(properties)) {
                int result = layoutFilter.resolve(properties);
                if (result != 0)
                    return result;
            }
        }

        return returnValue;
    }

    protected boolean matches(Map properties) {
        return filterValue.equals(properties.get(filterOn));
    }
}
