/*
 * Robolectric tests for LayoutParser. Each test parses a selector XML resource and resolves it to
 * a layout resource id for the configuration qualifiers in force. Together they cover switching by
 * orientation, falling back to the default, nested filters refining their parent, and the parser
 * rejecting a filter that is missing its filterOn attribute.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.layout.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.velnenor.runtimeskinning.livewallpaperlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LayoutParserTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private int resolve(int selector) {
        // Parses the selector and resolves it against the application's current configuration.
        return LayoutParser.parse(context, selector).resolveVariant(context);
    }

    @Test
    @Config(qualifiers = "port")
    public void shippedSelectorFollowsTheOrientation() {
        assertEquals(R.xml.skin_portrait, resolve(R.xml.wallpaper_selector_foreground));
        // The leading plus changes only the orientation of the running configuration, and the same
        // selector then resolves to the landscape skin.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(R.xml.skin_landscape, resolve(R.xml.wallpaper_selector_foreground));
    }

    @Test
    @Config(qualifiers = "port")
    public void noMatchingFilterGivesDefault() {
        // In portrait no filter of the nested selector matches, so its default layout is returned.
        assertEquals(R.xml.wallpaper, resolve(R.xml.test_selector_nested));
    }

    @Test
    @Config(qualifiers = "land")
    public void nestedFilterRefinesItsParent() {
        assertEquals(R.xml.skin_landscape, resolve(R.xml.test_selector_nested));
    }

    @Test
    public void filterWithoutFilterOnIsRefused() {
        // The error is raised by parse itself, before any variant is resolved.
        assertThrows(IllegalArgumentException.class, () -> LayoutParser.parse(context, R.xml.test_selector_invalid));
    }
}
