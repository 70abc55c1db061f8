/*
 * Robolectric tests for the avex profile screens: the group list, the member list under a group
 * header whose text opens and closes, profile pages in a WebView whose links open WebActivity,
 * direct opening of the first profile when avex_group_profile_artist is "true", an empty feed,
 * recreation and a swipe to the section before. They reuse GoodsTest's static helpers for waiting,
 * clicking and reading rows. page() finds a WebView by the HTML last loaded into it, and fling()
 * sends a short horizontal touch sequence. After each test, the per-feed data map is emptied and
 * the goods data is forgotten, because the swipe test ends on a goods screen.
 */
package com.ixvabex.android.reagepro.music.contents.groupprofile.avex;

import static com.ixvabex.android.reagepro.music.contents.goods.GoodsTest.click;
import static com.ixvabex.android.reagepro.music.contents.goods.GoodsTest.list;
import static com.ixvabex.android.reagepro.music.contents.goods.GoodsTest.openedUrl;
import static com.ixvabex.android.reagepro.music.contents.goods.GoodsTest.row;
import static com.ixvabex.android.reagepro.music.contents.goods.GoodsTest.rows;
import static com.ixvabex.android.reagepro.music.contents.goods.GoodsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import com.ixvabex.android.reagepro.music.ActionManager;
import com.ixvabex.android.reagepro.music.AppTestBase;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.contents.goods.Goods2Fragment;
import com.ixvabex.android.reagepro.music.contents.goods.GoodsTest;
import com.ixvabex.android.reagepro.music.data.groupprofile.avex.AvexGroupProfileData;

import jp.co.garvebex.SPA000414.R;

public class AvexGroupProfileTest extends AppTestBase {

    /** AvexGroupProfileData keeps one instance per feed and has no refresh(): forgotten here. */
    @After
    public void forget() throws Exception {
        // A static map holds the instances; getDeclaredField throws if it is missing, which fails
        // the teardown.
        Field instances = AvexGroupProfileData.class.getDeclaredField("sInstances");
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).clear();
        // The swipe test ends on Goods2Fragment, which loads goods data, so that data is cleared
        // as well.
        GoodsTest.forgetGoodsData();
    }

    @Test
    public void groupsMembersProfilesSoloProfileLinksAndSwipes() {
        BaseActivity activity = startApp();
        activity.fireAction("profile", true);
        // Row 1 is the group and row 2 is the solo artist.
        ListView groups = list(activity, AvexProfileListFragment.class, 2);
        assertEquals("Band A", text(row(groups, 1), R.id.text));
        assertEquals("Solo B", text(row(groups, 2), R.id.text));

        // a group's members under its name, whose text opens and closes
        click(groups, 1);
        // The members appear in the same fragment class, with the group header at position 1 and
        // the first member at position 2.
        ListView members = list(activity, AvexProfileListFragment.class, 2);
        assertEquals("Member One", text(row(members, 2), R.id.text));
        View header = row(members, 1);
        CheckedTextView name = header.findViewById(R.id.group_text);
        assertEquals("Band A", name.getText().toString());
        // The group's text is searched from the activity's whole content area.
        WebView groupText = page(activity.findViewById(android.R.id.content), "Band A formed in 2010");
        // Robolectric's WebView does not call its client back on its own, so the end of the load
        // is signalled by hand before the header is toggled.
        shadowOf(groupText).getWebViewClient().onPageFinished(groupText, "about:blank");
        assertFalse(name.isChecked());
        // Each click on the header flips the name's checked state and the visibility of the group
        // text.
        header.performClick();
        assertTrue(name.isChecked());
        assertEquals(View.VISIBLE, groupText.getVisibility());
        header.performClick();
        assertFalse(name.isChecked());

        // a member's profile page; its links open in the browser
        click(members, 2);
        WebView profile = page(content(activity).getView(), "<h1>Member One</h1>");
        String link = "http://127.0.0.1:18080/pages/about.html?member=M1";
        // Returning true means the app handles the link itself; it then appears as a WebActivity
        // launch.
        assertTrue(shadowOf(profile).getWebViewClient().shouldOverrideUrlLoading(profile, link));
        assertEquals(link, openedUrl(activity));

        // a group without members opens its profile page directly
        activity.onBackPressed();
        activity.onBackPressed();
        click(list(activity, AvexProfileListFragment.class, 2), 2);
        assertNotNull(page(content(activity).getView(), "<h1>Solo B</h1>"));

        // with avex_group_profile_artist "true" the action opens the first profile directly; back
        // shows the earlier profile again
        ActionManager.getInstance(activity).getActionInfo("profile").getArgument()
                .putString("avex_group_profile_artist", "true");
        // The action now opens a profile directly; Band A is the first entry of the feed.
        activity.fireAction("profile", false);
        idleUntil("the solo profile", () -> content(activity) instanceof AvexGroupProfileDetailFragment
                && content(activity).getView() != null && page(content(activity).getView(), "<h1>Band A</h1>") != null);
        activity.onBackPressed();
        // Back restores the Solo B profile that was opened before this action.
        idleUntil("the earlier profile", () -> content(activity).getView() != null);
        assertNotNull(page(content(activity).getView(), "<h1>Solo B</h1>"));

        // a swipe to the right moves to the section before
        activity.fireAction("profile", true);
        idleUntil("the solo profile", () -> content(activity) instanceof AvexGroupProfileDetailFragment
                && content(activity).getView() != null);
        // Moves from x 40 to x 300, a rightward swipe.
        fling(page(content(activity).getView(), "<h1>Band A</h1>"), 40, 300);
        // The section before the profile is the goods2 screen, so the test waits for its two group
        // rows.
        list(activity, Goods2Fragment.class, 2);
    }

    @Test
    public void emptyFeedShowsAnEmptyListAndABlankProfile() {
        BaseActivity activity = startApp();
        Bundle args = ActionManager.getInstance(activity).getActionInfo("profile").getArgument();
        args.putString("data_source", "profile_empty");
        activity.fireAction("profile", true);
        // The empty feed gives zero data rows while the list still lays out.
        assertEquals(0, rows(list(activity, AvexProfileListFragment.class, 0)).getCount());

        args.putString("avex_group_profile_artist", "true");
        activity.fireAction("profile", true);
        File cache = new File(activity.getFilesDir(), "_avex_group_profile_cache/group_profile_empty.xml");
        // Deleted right after firing, so the file's reappearance marks this download and not an
        // earlier one.
        cache.delete();
        idleUntil("the feed's download", () -> cache.exists());
        // The end of parsing gives no signal, so the test waits a further 500 ms of wall-clock
        // time.
        long parsed = System.currentTimeMillis() + 500;
        idleUntil("the feed's end", () -> System.currentTimeMillis() > parsed);
        ViewGroup holder = content(activity).getView().findViewById(R.id.contents_profile_detail_webview);
        // The first WebView in the holder never had data loaded, so the profile stays blank.
        assertNull(shadowOf((WebView) holder.getChildAt(0)).getLastLoadDataWithBaseURL());
    }

    @Test
    public void anOpenedProfileStaysAfterTheScreenIsRecreated() {
        ActivityController<BaseActivity> main = startMain();
        main.get().fireAction("profile", true);
        // Position 2 is Solo B, which has no members and opens its profile directly.
        click(list(main.get(), AvexProfileListFragment.class, 2), 2);
        main.recreate();
        BaseActivity activity = main.get();
        idleUntil("the recreated profile", () -> content(activity) instanceof AvexGroupProfileDetailFragment
                && content(activity).getView() != null);
        assertNotNull(page(content(activity).getView(), "<h1>Solo B</h1>"));
    }

    /** The WebView under root whose page holds the text. */
    private static WebView page(View root, String text) {
        // A WebView that has loaded no data is skipped; otherwise the HTML must contain the text
        // as a substring.
        if (root instanceof WebView && shadowOf((WebView) root).getLastLoadDataWithBaseURL() != null
                && shadowOf((WebView) root).getLastLoadDataWithBaseURL().data.contains(text)) {
            return (WebView) root;
        }
        if (root instanceof ViewGroup) {
            // Depth-first search; the first match in child order wins, and null means no WebView
            // under root holds the text.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                WebView found = page(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void fling(View view, float fromX, float toX) {
        // All three events share one down time, t, and are spaced 20 ms apart.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        // The y value drifts only 4 px while x covers 260 px in 40 ms, so the gesture reads as
        // horizontal.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 102, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 104, 0));
    }
}
