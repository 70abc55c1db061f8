/*
 * Robolectric test of the link screen: one row opens a page in the app's browser and another fires
 * an app action that lands on the news list. The "link_shop" action, with a single link, opens its
 * page at once without showing a list.
 */
package com.ixvabex.android.reagepro.music.contents.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import org.junit.Test;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.contents.info.InfoTestBase;
import com.ixvabex.android.reagepro.music.contents.info.NewsContentFragment;

public class LinkTest extends InfoTestBase {

    @Test
    public void aLinkOpensItsPageOrFiresItsActionAndASingleLinkOpensAtOnce() {
        BaseActivity activity = startApp();
        Fragment links = open(activity, "link");
        assertTrue(links instanceof LinkFragment);
        waitForText(activity, "Latest news");

        clickRow(list(links.getView()), "Official site");
        assertEquals("http://127.0.0.1:18080/pages/about.html", openedUrl(activity));

        clickRow(list(links.getView()), "Latest news");
        // The action is a fragment change that runs later, so the test polls for it and then waits
        // for a news entry.
        runUntil("the fired action", () -> content(activity) instanceof NewsContentFragment);
        waitForText(activity, "Award nomination");

        open(activity, "link_shop");
        assertEquals("http://127.0.0.1:18080/pages/shop.html", openedUrl(activity));
    }
}
