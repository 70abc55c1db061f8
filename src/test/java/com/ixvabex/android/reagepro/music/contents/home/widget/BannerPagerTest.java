/*
 * Tests BannerPager on its own, in a bare Robolectric activity, with a BannerAdapter filled from
 * three Bundles through Banner.fromConfig. It taps the page in view, jumps with setCurrentItem,
 * runs the scroll frames with settle, and records the Banners that the OnPageClickListener
 * receives, in order. shownPage picks the child whose left edge equals the pager's scroll offset.
 */
package com.ixvabex.android.reagepro.music.contents.home.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The plain Application is used, so no app start or configuration runs for this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BannerPagerTest {

    /**
     * New home's banners: a tap on the shown page hands its Banner to the pager's listener, and
     * moving on from the last page (as the home screen's timer does) shows the first one again.
     */
    @Test
    public void tapOnShownBannerReachesListenerAlsoAfterWrapping() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BannerPager pager = new BannerPager(activity, null);
        // A 480 by 200 size gives the pages a width, so each page sits at its own scroll offset.
        activity.setContentView(pager, new ViewGroup.LayoutParams(480, 200));
        BannerAdapter adapter = new BannerAdapter(Color.BLACK);
        pager.setAdapter(adapter);
        final List<Banner> tapped = new ArrayList<Banner>();
        pager.setOnPageClickListener(new BannerPager.OnPageClickListener() {
            @Override
            public void onPageClick(Banner banner) {
                tapped.add(banner);
            }
        });
        // Three banners, a, b and c, at items 0, 1 and 2. Each URL and title come from the bundle
        // keys.
        for (String name : new String[] { "a", "b", "c" }) {
            Bundle item = new Bundle();
            item.putString("contents_home_banner_url", "http://127.0.0.1/" + name + ".xml");
            item.putString("contents_home_banner_title", name);
            adapter.addBanner(Banner.fromConfig(item));
        }
        // The adapter is notified once, after all three banners are added, so the pager lays out
        // three pages.
        adapter.notifyDataSetChanged();
        settle(pager);

        shownPage(pager).performClick();
        pager.setCurrentItem(2);
        settle(pager);
        shownPage(pager).performClick();
        // Going from the last item back to 0 is the wrap. The tap after it must still reach the
        // listener.
        pager.setCurrentItem(0);
        settle(pager);
        shownPage(pager).performClick();

        assertEquals(0, pager.getCurrentItem());
        // The taps in order are a at item 0, c at item 2, and a again after the wrap.
        assertEquals(3, tapped.size());
        assertEquals("a", tapped.get(0).getTitle());
        assertEquals("c", tapped.get(1).getTitle());
        assertEquals("a", tapped.get(2).getTitle());
        assertEquals("http://127.0.0.1/a.xml", tapped.get(2).getUrl());
    }

    /** Runs the frames of a page scroll: nothing draws here, so computeScroll is called. */
    private static void settle(BannerPager pager) {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
    }

    private static View shownPage(BannerPager pager) {
        View shown = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The last match wins. With no match the result is null, and the later performClick
            // call fails.
            if (page.getLeft() == pager.getScrollX()) {
                shown = page;
            }
        }
        return shown;
    }
}
