/*
 * Builds a LayoutConfig and its filter tree from an XML resource in one forward pass of the pull
 * parser. A stack tracks nesting: the Layouts start tag creates the config with its default layout
 * id and pushes it, each Filter start tag attaches a new LayoutFilter as a child of the stack top
 * and pushes it, and each Filter end tag pops it. Parse and I/O errors are logged, and whatever
 * config was built so far, or null, is returned. The parser is closed in every case.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.layout.filter;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;

import com.velnenor.runtimeskinning.livewallpaperlib.R;
import com.velnenor.runtimeskinning.livewallpaperlib.util.Logger;

import java.io.IOException;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LayoutParser {

    public static LayoutConfig parse(Context context, int xmlId) {
        LayoutConfig layoutConfig = null;
        try {
            XmlResourceParser resourceParser = context.getResources().getXml(xmlId);
            try {
                // Only Filter end tags pop, so the config stays at the bottom of the stack and
                // top-level Filters attach to it. Elements with other names are ignored.
                Stack layoutStack = new Stack();
                while (true) {
                    int eventType = resourceParser.next();
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                    if (eventType == XmlPullParser.START_TAG || eventType == XmlPullParser.END_TAG) {
                        LayoutFilter filter = null;
                        TypedArray tmp = null;

                        switch (resourceParser.getName()) {
                            case "Layouts":
                                if (eventType == XmlPullParser.START_TAG) {
                                    tmp = context.obtainStyledAttributes(resourceParser, R.styleable.Layouts);
                                    int defaultLayout = tmp.getResourceId(R.styleable.Layouts_defaultLayout, 0);
                                    tmp.recycle();

                                    layoutConfig = new LayoutConfig(defaultLayout);

                                    layoutStack.add(layoutConfig);
                                }
                                break;
                            case "Filter":
                                if (eventType == XmlPullParser.START_TAG) {
                                    tmp = context.obtainStyledAttributes(resourceParser, R.styleable.Filter);

                                    // -1 is the fallback when filterOn is absent. Any other value
                                    // is used as an ordinal into FilterType.values().
                                    int filterType = tmp.getInt(R.styleable.Filter_filterOn, -1);
                                    String filterValue = tmp.getString(R.styleable.Filter_filterValue);
                                    // A missing returnValue reads as 0, which LayoutFilter.resolve
                                    // treats as no result, so such a filter only groups its
                                    // children.
                                    int returnValue = tmp.getResourceId(R.styleable.Filter_returnValue, 0);
                                    tmp.recycle();

                                    if (filterType != -1) {
                                        filter = new LayoutFilter(FilterType.values()[filterType], filterValue, returnValue);

                                        ((LayoutFilter) layoutStack.peek()).addChild(filter);

                                        layoutStack.add(filter);
                                    } else {
                                        // Neither catch below handles this exception, so it leaves
                                        // parse once the finally block has closed the parser.
                                        throw new IllegalArgumentException("Invalid index for LayoutFilterType");
                                    }
                                } else {
                                    layoutStack.pop();
                                }
                                break;
                        }
                    }
                }
            } finally {
                if (resourceParser != null) {
                    resourceParser.close();
                }
            }
        } catch (XmlPullParserException e) {
            Logger.error("Failed to parse layouts XML.", e);
        } catch (IOException e) {
            Logger.error("Failed to parse layouts XML.", e);
        }
        return layoutConfig;
    }
}
