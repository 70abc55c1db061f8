/*
 * Writes a small configuration into the app's private files under the name the current language
 * gives, then reads it back through the ConfigurationManager singleton. The test converts the
 * first action's action_arg to a Bundle with JSONConverter and checks the manager's typed getters
 * against its nested item bundles. For keys an item lacks, the expected values come from the
 * matching top-level default_ entries. The test uses a plain Application, so none of the app's own
 * start-up work runs before the file is written.
 */
package com.ixvabex.android.reagepro.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

import com.ixvabex.android.lib.utils.JSONConverter;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The manifest's CustomApplication needs classes that other issues bring, hence Application. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigurationManagerTest {

    @After
    public void tearDown() {
        // The three managers are singletons, so the refreshes keep this test's language and its
        // hand-written configuration from reaching the next test.
        ConfigurationManager.refresh();
        MultipleLanguagesManager.refresh();
        ApplicationStateManager.refresh();
    }

    @Test
    public void readsNestedItemsAndTypedValuesOfTheDownloadedConfiguration() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The configuration of the language that raw/langconfig gives, as the splash stores it.
        String lang = MultipleLanguagesManager.getInstance(context).getLanguagesSuffix();
        // The name must be the one the manager reads. MODE_PRIVATE puts the file in the app's
        // files directory, where the splash stores its download.
        try (FileOutputStream out = context.openFileOutput("configuration_" + lang + ".json", Context.MODE_PRIVATE)) {
            out.write(("{\"default_text_color\":\"#FF0000\",\"default_tile_horizonal_divide\":4,"
                    + "\"action\":[{\"action_name\":\"photo\",\"action_type\":\"photo_thumbnail\",\"action_arg\":{"
                    + "\"header\":{\"header_title_text\":\"Photos\"},"
                    + "\"items\":[{\"data_source\":\"album\",\"rss_thumbnail_round_rect\":true,\"tile_horizonal_divide\":3},"
                    + "{\"data_source\":\"second\"}]}}]}").getBytes(StandardCharsets.UTF_8));
        }

        // The instance is taken only after the file is written, and tearDown refreshes any
        // instance an earlier test left.
        ConfigurationManager configuration = ConfigurationManager.getInstance(context);
        Bundle arguments = JSONConverter.toBundle(
                configuration.getJSONArray("action").getJSONObject(0).getJSONObject("action_arg"));

        assertEquals("Photos", arguments.getBundle("header").getString("header_title_text"));
        // ActionManager names an item "items[0]" itself.
        Bundle first = arguments.getBundle("items[0]");
        assertEquals("album", configuration.getString(first, "data_source", null));
        assertTrue(configuration.getBoolean(first, "rss_thumbnail_round_rect", false));
        // The item's own value, 3, wins over the top-level default_tile_horizonal_divide of 4.
        assertEquals(3, configuration.getInt(first, "tile_horizonal_divide", 0));
        Bundle second = arguments.getBundle(JSONConverter.parseArrayKey("items", 1));
        assertEquals("second", configuration.getString(second, "data_source", null));
        // The second item has no tile_horizonal_divide, so the 4 is the top-level
        // default_tile_horizonal_divide and the 0 fallback goes unused.
        assertEquals(4, configuration.getInt(second, "tile_horizonal_divide", 0));
        // No item key holds a colour here; the test expects the lookup of "text" to reach
        // default_text_color, where "#FF0000" parses to Color.RED, rather than the BLACK fallback.
        assertEquals(Color.RED, configuration.getColor(second, "text", Color.BLACK));
    }
}
