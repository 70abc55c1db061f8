/*
 * Notes how many hits EasyTracker has already sent, then starts the app and opens the web section
 * through fireAction. It reads only the hits sent after that count. The first two new events must
 * be the install and the launch, and the last must be the navigation to web.
 */
package com.ixvabex.android.reagepro.music;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.google.analytics.tracking.android.EasyTracker;

/** The analytics events of the start and the navigation reach the analytics service. */
public class TrackerTest extends AppTestBase {

    /**
     * Turns each hit from index count onward into category/action, e.g. Navigation_Android and web
     * give "Navigation_Android/web"; a missing key shows as "null".
     */
    private static List<String> eventsSince(int count) {
        List<Map<String, String>> hits = EasyTracker.getInstance(RuntimeEnvironment.getApplication()).getSentHits();
        List<String> events = new ArrayList<>();
        for (Map<String, String> hit : hits.subList(count, hits.size())) {
            events.add(hit.get("eventCategory") + "/" + hit.get("eventAction"));
        }
        return events;
    }

    @Test
    public void installLaunchAndNavigationAreTracked() {
        int before = EasyTracker.getInstance(RuntimeEnvironment.getApplication()).getSentHits().size();
        BaseActivity activity = startApp();
        activity.fireAction("web", true);
        idleUntil("the web section", () -> {
            Fragment content = content(activity);
            // The section counts as open once the content's arguments name the web action; only
            // the last event is checked, so other hits may come between launch and navigation.
            return content != null && "web".equals(content.getArguments().getString("__action_name"));
        });
        List<String> events = eventsSince(before);
        assertEquals(List.of("Application_Android/Installed", "Application_Android/Launched"), events.subList(0, 2));
        assertEquals("Navigation_Android/web", events.get(events.size() - 1));
    }
}
