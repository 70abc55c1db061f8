/*
 * Checks the first-run manual that BaseActivity shows under the tag manual_fragment when the
 * configuration has description_images. startAppWith edits the configuration before the start. The
 * test then pages the ViewPager to the last slide and taps Start. A second BaseActivity confirms
 * the manual is not shown again.
 */
package com.ixvabex.android.reagepro.music.contents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigVariantTestBase;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import jp.co.garvebex.SPA000414.R;

public class ManualFragmentTest extends ConfigVariantTestBase {

    /**
     * With description_images in the configuration, the first run shows the manual over the main
     * screen: one page and one mark per image, Start only on the last page; Start ends it, and the
     * next run does not show it again.
     */
    @Test
    public void firstRunShowsTheManualOnce() throws Exception {
        // description_images is an array of arrays; here one inner array of three names yields
        // three pages and three marks.
        BaseActivity activity = startAppWith(configuration -> configuration.put("description_images",
                new JSONArray().put(new JSONArray().put("slide1").put("slide2").put("slide3"))));
        idleUntil("the manual", () -> manual(activity) != null && manual(activity).isResumed());
        View view = manual(activity).getView();
        ViewPager pages = (ViewPager) view.findViewById(R.id.viewpager);
        ViewGroup marks = (ViewGroup) view.findViewById(R.id.manual_pagemark_frame);
        TextView start = (TextView) view.findViewById(R.id.manual_start_button);
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals(3, marks.getChildCount());
        assertTrue(marks.getChildAt(0).isEnabled());
        // The current page's mark is the enabled one; on page 0 of 3 Start is INVISIBLE, so it
        // keeps its place in the layout.
        assertEquals(View.INVISIBLE, start.getVisibility());

        pages.setCurrentItem(2);
        assertTrue(marks.getChildAt(2).isEnabled());
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals("Start", start.getText().toString());
        start.performClick();
        // Start removes the fragment, so the wait ends when the tag lookup returns null.
        idleUntil("the manual's end", () -> manual(activity) == null);

        Intent again = new Intent(activity, BaseActivity.class);
        BaseActivity next = Robolectric.buildActivity(BaseActivity.class, again).setup().get();
        idleUntil("the root content", () -> content(next) != null && content(next).isResumed());
        // The extra idle lets any queued add of the manual run before its absence is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(manual(next));
    }

    /**
     * Looks the manual up by its tag; null when none is attached.
     */
    private static ManualFragment manual(BaseActivity activity) {
        return (ManualFragment) activity.getSupportFragmentManager().findFragmentByTag("manual_fragment");
    }
}
