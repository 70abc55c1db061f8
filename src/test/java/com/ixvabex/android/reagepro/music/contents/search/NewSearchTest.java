package com.ixvabex.android.reagepro.music.contents.search;

import static com.ixvabex.android.reagepro.music.contents.goods.GoodsTest.frame;
import static com.ixvabex.android.reagepro.music.contents.goods.GoodsTest.openedUrl;
import static com.ixvabex.android.reagepro.music.contents.goods.GoodsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.contents.discography.avex.AvexDiscographyListDetailFragment;
import com.ixvabex.android.reagepro.music.contents.discography.avex.DiscTestBase;
import com.ixvabex.android.reagepro.music.contents.goods.Goods2DetailFragment;
import com.ixvabex.android.reagepro.music.contents.goods.GoodsDetailFragment;
import com.ixvabex.android.reagepro.music.contents.goods.GoodsTest;
import com.ixvabex.android.reagepro.music.contents.groupprofile.avex.AvexGroupProfileDetailFragment;
import com.ixvabex.android.reagepro.music.contents.info.BlogDetailFragment;
import com.ixvabex.android.reagepro.music.contents.info.NewsDetailFragment;
import com.ixvabex.android.reagepro.music.contents.info.YoutubeDetailLinkFragment;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.AvexScheduleDetailFragment;
import com.ixvabex.android.reagepro.music.contents.web.WebFragment;
import com.ixvabex.android.reagepro.music.data.groupprofile.avex.AvexGroupProfileData;

import jp.co.garvebex.SPA000414.R;

public class NewSearchTest extends DiscTestBase {

    /**
     * The toast text expected when an applink names an item that is not in its downloaded data.
     */
    private static final String NOT_FOUND = "The content was not found.";

    /** The goods and group-profile data keep shared instances without refresh(): forgotten here. */
    @After
    public void forget() throws Exception {
        GoodsTest.forgetGoodsData();
        // A private static field, so reflection opens it, and get(null) reads it without an
        // instance.
        Field instances = AvexGroupProfileData.class.getDeclaredField("sInstances");
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).clear();
    }

    @Test
    public void headerSearchListsHitsWithTheirCountAndClosesOnCancelAndBack() {
        BaseActivity activity = startApp();
        openSearch(activity);
        activity.onBackPressed();
        idleUntil("the overlay to close", () -> overlay(activity) == null);
        // The second way to close the overlay: its cancel text instead of back.
        openSearch(activity).findViewById(R.id.text_cancel_menu).performClick();
        idleUntil("the overlay to close", () -> overlay(activity) == null);

        // typing enables Search; the hits are listed under their count
        View overlay = openSearch(activity);
        View button = overlay.findViewById(R.id.search_button);
        // Search stays disabled until the text field holds something.
        assertFalse(button.isEnabled());
        ((EditText) overlay.findViewById(R.id.search_text)).setText("towel");
        assertTrue(button.isEnabled());
        ListView results = search(activity, overlay);
        // The header is read through the list itself, so it is part of the list's views.
        assertEquals("Results for \"towel\": 1", text(results, R.id.new_search_result_header_title));
        // The category name is padded with two spaces on each side, and the check includes the
        // padding.
        assertEquals("  Goods  ", text(row(results, 1), R.id.new_search_result_menu_name));
        assertEquals("Tour Towel", text(row(results, 1), R.id.new_search_result_title));
        assertEquals("Search results", text(activity.findViewById(R.id.header), R.id.header_title_text));

        // more than 100 hits; then none
        results = search(activity, "archive");
        // Past 100 hits the header says "over 100" and the list stops at 100 rows.
        assertEquals("Results for \"archive\": over 100", text(results, R.id.new_search_result_header_title));
        assertEquals(100, rows(results).getCount());
        results = search(activity, "zzz");
        assertEquals("Results for \"zzz\": 0", text(results, R.id.new_search_result_header_title));
        assertEquals(0, rows(results).getCount());
    }

    @Test
    public void resultsOpenTheirDetailsDownloadingTheDataFirst() {
        BaseActivity activity = startApp();
        ListView results = search(activity, "towel");
        tap(activity, results, "Tour Towel", GoodsDetailFragment.class);
        assertEquals("Tour Towel", text(content(activity).getView(), R.id.goods_detail_name));
        // A goods detail opened from the results keeps the header fragment visible.
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.header).isHidden());
        activity.onBackPressed();
        results = search(activity, "winter");
        tap(activity, results, "Winter Tour Goods", Goods2DetailFragment.class);

        results = search(activity, "member two");
        tap(activity, results, "Member Two", AvexGroupProfileDetailFragment.class);
        assertTrue(loaded(content(activity).getView(), "<h1>Member Two</h1>"));

        // from one list, an archived note, then a staff entry from the second of the blog's feeds
        results = search(activity, "scenes");
        // Children are picked by position: child 2 is the archived note and child 1 is the staff
        // entry. Each opens an outside page, checked through the started intent.
        results.getChildAt(2).performClick();
        // peekNextStartedActivity leaves the intent queued so openedUrl can read it.
        idleUntil("the note's page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("http://127.0.0.1:18080/pages/about.html?note=001", openedUrl(activity));
        results.getChildAt(1).performClick();
        idleUntil("the staff page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("http://127.0.0.1:18080/pages/staff1.html", openedUrl(activity));

        results = search(activity, "recording");
        tap(activity, results, "Back in the studio", BlogDetailFragment.class);
        activity.onBackPressed();
        // The list is fetched again after back, since the returned result screen may have built
        // new views.
        tap(activity, results(activity), "Making of the album", YoutubeDetailLinkFragment.class);
    }

    @Test
    public void appLinksOpenTheirTargetsOrSayTheItemIsMissing() throws JSONException {
        BaseActivity activity = startApp();
        activity.fireAction("web", true);
        idleUntil("the web page", () -> content(activity) instanceof WebFragment && content(activity).isResumed());
        // This first page's WebView stays the link source for the whole test, even after later
        // pages open and close.
        WebView web = (WebView) content(activity).getView();

        link(web, "applink://goods2/G002");
        idleUntil("the goods2 detail", () -> content(activity) instanceof Goods2DetailFragment);
        activity.onBackPressed();
        link(web, "applink://html_content");
        // A new WebFragment with its own WebView must replace the first one, hence the view
        // comparison.
        idleUntil("the page", () -> content(activity) instanceof WebFragment && content(activity).getView() != web);
        assertTrue(shadowOf((WebView) content(activity).getView()).getLastLoadedUrl().endsWith("/pages/about.html"));
        activity.onBackPressed();
        link(web, "applink://contact/http://127.0.0.1:18080/pages/about.html?contact=1");
        // The contact link starts an outside page straight away, so it is checked with no wait.
        assertEquals("http://127.0.0.1:18080/pages/about.html?contact=1", openedUrl(activity));
        link(web, "applink://avex_schedule/schedule-1");
        idleUntil("the schedule detail", () -> content(activity) instanceof AvexScheduleDetailFragment);
        activity.onBackPressed();
        link(web, "applink://news/news-3");
        idleUntil("the news detail", () -> content(activity) instanceof NewsDetailFragment);
        activity.onBackPressed();
        link(web, "applink://avex_discography/G-200");
        idleUntil("the disc detail", () -> content(activity) instanceof AvexDiscographyListDetailFragment);
        activity.onBackPressed();

        // items that aren't there, once their data is downloaded; and a download that fails
        for (String missing : new String[] { "applink://goods/999", "applink://avex_group_profile/G2",
                "applink://blog_archive/archive-999" }) {
            // Reset so that an earlier toast cannot satisfy the wait.
            ShadowToast.reset();
            link(web, missing);
            idleUntil("the not-found notice for " + missing, () -> NOT_FOUND.equals(ShadowToast.getTextOfLatestToast()));
            // When the notice shows, the most recent dialog must no longer be showing.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        // Points the blog archive's first source at "info_archive", so its download fails and
        // archive-001 must end in the not-found notice.
        action(activity, "blog_archive").getJSONObject("action_arg").getJSONArray("items").getJSONObject(0)
                .put("data_source", "info_archive");
        ShadowToast.reset();
        link(web, "applink://blog_archive/archive-001");
        idleUntil("the not-found notice", () -> NOT_FOUND.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anAppLinkOpensANewsEntryAsItsOwnSourceSaysAfterASourceOfTwoFeeds() throws JSONException {
        BaseActivity activity = startApp();
        // the news first lists the notes, whose source has two feeds, then the topics
        action(activity, "news").getJSONObject("action_arg").put("items", new JSONArray()
                .put(new JSONObject().put("data_source", "info_notes").put("rss_item_view", "link"))
                .put(new JSONObject().put("data_source", "news_feed").put("rss_item_view", "description")));
        activity.fireAction("web", true);
        idleUntil("the web page", () -> content(activity) instanceof WebFragment && content(activity).isResumed());

        link((WebView) content(activity).getView(), "applink://news/news-3");
        idleUntil("the news detail", () -> content(activity) instanceof NewsDetailFragment && content(activity).isResumed());
    }

    @Test
    public void resultsAreShownAgainWhenTheScreenIsRecreated() {
        ActivityController<BaseActivity> main = startMain();
        search(main.get(), "towel");
        // a rotation builds the screen and its fragments anew
        main.recreate();
        ListView results = results(main.get());
        assertEquals("Tour Towel", text(row(results, 1), R.id.new_search_result_title));
    }

    /** Taps the header's search button and waits for the overlay. */
    static View openSearch(BaseActivity activity) {
        activity.findViewById(R.id.header_search_button).performClick();
        // Waits for a resumed overlay so that its view exists.
        idleUntil("the search overlay", () -> overlay(activity) != null && overlay(activity).isResumed());
        return overlay(activity).getView();
    }

    static Fragment overlay(BaseActivity activity) {
        // null while the overlay is closed, which the close checks rely on.
        return activity.getSupportFragmentManager().findFragmentByTag("search_fragment");
    }

    /** Searches for the keyword from the header and waits for the results. */
    static ListView search(BaseActivity activity, String keyword) {
        View overlay = openSearch(activity);
        ((EditText) overlay.findViewById(R.id.search_text)).setText(keyword);
        return search(activity, overlay);
    }

    private static ListView search(BaseActivity activity, View overlay) {
        // Remembers the current content so the wait needs a different fragment; an earlier result
        // list would otherwise pass at once.
        Fragment before = content(activity);
        overlay.findViewById(R.id.search_button).performClick();
        idleUntil("the results", () -> content(activity) != before && content(activity) instanceof NewSearchResultListFragment
                && content(activity).isResumed() && overlay(activity) == null);
        return results(activity);
    }

    private static ListView results(BaseActivity activity) {
        idleUntil("the result list", () -> content(activity) instanceof NewSearchResultListFragment && content(activity).isResumed());
        ListView list = content(activity).getView().findViewById(R.id.discography_main_list_view);
        // min(count, 1) sets how many children must be laid out. With 0 rows, more than 0 children
        // are needed, which is just the header. With 5 rows, more than 1 child is needed: the
        // header and at least one row.
        idleUntil("the rows", () -> frame() && list.getChildCount() > Math.min(rows(list).getCount(), 1));
        return list;
    }

    /** Taps the result row of that title and waits for the detail. */
    private static void tap(BaseActivity activity, ListView results, String title, Class<? extends Fragment> detail) {
        // Starts at child 1 to skip the header and looks only at laid-out children, so a result
        // that is off screen is not found. If nothing matches, the AssertionError names the title.
        for (int i = 1; i < results.getChildCount(); i++) {
            if (title.equals(text(results.getChildAt(i), R.id.new_search_result_title))) {
                results.getChildAt(i).performClick();
                idleUntil(title, () -> detail.isInstance(content(activity)) && content(activity).isResumed());
                return;
            }
        }
        throw new AssertionError("no result " + title);
    }

    private static void link(WebView web, String url) {
        // true means the client handled the applink itself instead of letting the WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
    }

    /** Whether a web view in the view loaded a page holding the text. */
    private static boolean loaded(View view, String text) {
        // A WebView is checked on its own data and not searched as a group; other views without
        // children return false.
        if (view instanceof WebView) {
            return shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null
                    && shadowOf((WebView) view).getLastLoadDataWithBaseURL().data.contains(text);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (loaded(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject action(BaseActivity activity, String name) throws JSONException {
        // Finds the action by action_name in the configuration's "action" array. The object
        // returned is the one in that array, so edits to it change the array in place; an unknown
        // name fails the test.
        JSONArray actions = ConfigurationManager.getInstance(activity).getJSONArray("action");
        for (int i = 0; i < actions.length(); i++) {
            if (actions.getJSONObject(i).getString("action_name").equals(name)) {
                return actions.getJSONObject(i);
            }
        }
        throw new AssertionError(name);
    }
}
