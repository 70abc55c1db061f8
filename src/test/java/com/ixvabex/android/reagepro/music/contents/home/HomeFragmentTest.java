package com.ixvabex.android.reagepro.music.contents.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.widget.SlideShowViewPager;
import com.ixvabex.android.reagepro.music.AppTestBase;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.WebActivity;
import com.ixvabex.android.reagepro.music.contents.info.NewsDetailFragment;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.AvexScheduleDetailFragment;
import com.ixvabex.android.reagepro.music.contents.web.WebFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import jp.co.garvebex.SPA000414.R;

public class HomeFragmentTest extends AppTestBase {

    /**
     * The root screen's slideshow: the action's three images as square pages with page marks,
     * moving on by itself after ten seconds; a slide with a URL opens the in-app browser, one with
     * an action fires that action.
     */
    @Test
    public void slideshowAdvancesByItselfAndSlidesOpenTheirUrlOrAction() {
        BaseActivity activity = startApp();
        View root = content(activity).getView();
        SlideShowViewPager pager = (SlideShowViewPager) root.findViewById(R.id.image);
        LinearLayout marks = (LinearLayout) root.findViewById(R.id.home_pagemark_frame);
        assertEquals(3, marks.getChildCount());
        assertTrue(marks.getChildAt(0).isEnabled());
        // The slide's image fills the square page.
        ImageView first = slideShowing(activity, pager, "slide1");
        float[] m = new float[9];
        first.getImageMatrix().getValues(m);
        assertEquals(pager.getLayoutParams().width, m[Matrix.MSCALE_X] * first.getDrawable().getIntrinsicWidth(), 0.5f);

        // Each download for the home list resets the list, which attaches the slideshow anew, and
        // Robolectric attaches it to a hidden window: the downloads end first.
        idleUntil("the home list's downloads", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return backgroundTasksEnded() && shadowOf(Looper.getMainLooper()).isIdle();
        });
        // Robolectric leaves the window hidden; a device shows it, and the slideshow runs then.
        pager.dispatchWindowVisibilityChanged(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, pager.getCurrentItem());
        assertFalse(marks.getChildAt(0).isEnabled());
        assertTrue(marks.getChildAt(1).isEnabled());

        slideShowing(activity, pager, "slide2").performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/pages/about.html", browser.getStringExtra("url"));

        slideShowing(activity, pager, "slide1").performClick();
        idleUntil("the web screen", () -> content(activity) instanceof WebFragment && content(activity).isResumed());
        assertEquals("web", activity.currentAction());
    }

    /**
     * The five newest news and schedule rows from the two feeds, newest first; a news row opens
     * the news detail, a schedule row the schedule detail; the banner column's app link opens the
     * news item it names, its URL the in-app browser.
     */
    @Test
    public void newestRowsAndBannersOpenTheirDetails() {
        BaseActivity activity = startApp();
        View root = content(activity).getView();
        ListView list = (ListView) root.findViewById(R.id.home_rss_list_view);
        // The news and schedule feeds arrive one after the other: wait for both.
        List<String> titles = Arrays.asList("New single out today", "Magazine cover in January", "Tour dates announced",
                "Spring tour: Tokyo", "Award nomination");
        idleUntil("the five newest rows", () -> titles.equals(rowTitles(list)));

        ViewGroup banners = (ViewGroup) root.findViewById(R.id.home_banner_frame);
        assertEquals(2, banners.getChildCount());
        banners.getChildAt(1).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://127.0.0.1:18080/pages/artist.html", browser.getStringExtra("url"));

        list.performItemClick(row(list, 3), 3, 0);
        Fragment news = awaitContent(activity, NewsDetailFragment.class);
        assertEquals("Tour dates announced", ((TextView) news.getView().findViewById(R.id.info_title)).getText().toString());

        activity.onBackPressed();
        idleUntil("home again", () -> content(activity) instanceof HomeFragment && content(activity).isResumed());
        root = content(activity).getView();
        ListView list2 = (ListView) root.findViewById(R.id.home_rss_list_view);
        list2.performItemClick(row(list2, 4), 4, 0);
        Fragment schedule = awaitContent(activity, AvexScheduleDetailFragment.class);
        assertEquals("Spring tour: Tokyo", ((TextView) schedule.getView().findViewById(R.id.schedule_item_title)).getText().toString());

        activity.onBackPressed();
        idleUntil("home again", () -> content(activity) instanceof HomeFragment && content(activity).isResumed());
        ((ViewGroup) content(activity).getView().findViewById(R.id.home_banner_frame)).getChildAt(0).performClick();
        news = awaitContent(activity, NewsDetailFragment.class);
        assertEquals("Fan club opens", ((TextView) news.getView().findViewById(R.id.info_title)).getText().toString());
    }

    /** Home, built anew on the way back from a detail, ends with its screen. */
    @Test
    public void homeBuiltAgainAfterADetailEndsWithItsScreen() {
        ActivityController<BaseActivity> main = startMain();
        BaseActivity activity = main.get();
        ListView list = (ListView) content(activity).getView().findViewById(R.id.home_rss_list_view);
        idleUntil("the five newest rows", () -> rowTitles(list).size() == 5
                && rowTitles(list).get(2).equals("Tour dates announced"));
        list.performItemClick(row(list, 3), 3, 0);
        awaitContent(activity, NewsDetailFragment.class);
        activity.onBackPressed();
        awaitContent(activity, HomeFragment.class);

        main.pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }

    private static Fragment awaitContent(BaseActivity activity, Class<?> type) {
        idleUntil(type.getSimpleName(), () -> type.isInstance(content(activity)) && content(activity).isResumed());
        return content(activity);
    }

    private static List<String> rowTitles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 1; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) row(list, i).findViewById(R.id.rss_title)).getText().toString());
        }
        return titles;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The pager's page that shows the named image. */
    private static ImageView slideShowing(BaseActivity activity, SlideShowViewPager pager, String image) {
        Object drawable = ConfigurationManager.getInstance(activity).loadDrawable(image);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView page = (ImageView) pager.getChildAt(i);
            if (page.getDrawable() == drawable) {
                return page;
            }
        }
        throw new AssertionError("no page shows " + image);
    }
}
