/*
 * Robolectric tests for the app's two goods screens: the product list with pull to refresh, load
 * more and the buy flow, and the group, item and shop screens. Each test fires a BaseActivity
 * action and checks the rendered rows, the detail texts, the store dialog and the URL handed to
 * WebActivity. Some tests change a served feed with serve(...) first, to cover a cut-off feed, a
 * formatted price or a feed without spaces. The public static helpers are also used by other
 * tests; they wait by polling lambdas through idleUntil. After each test, forgetGoodsData clears
 * the shared data instances and the swipe flag so the next test starts from the feeds again.
 */
package com.ixvabex.android.reagepro.music.contents.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.ixvabex.android.reagepro.music.ActionManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ServedContentTestBase;
import com.ixvabex.android.reagepro.music.WebActivity;
import com.ixvabex.android.reagepro.music.data.goods.Goods2DatabaseOpenHelper;
import com.ixvabex.android.reagepro.music.data.goods.GoodsDatabaseOpenHelper;
import com.ixvabex.android.reagepro.music.data.goods.avex.AvexGoods2Data;
import com.ixvabex.android.reagepro.music.data.goods.avex.AvexGoodsData;
import com.ixvabex.android.reagepro.music.widget.CustomizableLoadMorePullToRefreshListView;

import jp.co.garvebex.SPA000414.R;

public class GoodsTest extends ServedContentTestBase {

    /**
     * Prefix of every URL the tests expect in the intents that openedUrl reads.
     */
    private static final String ROOT = "http://127.0.0.1:18080/";

    /** The goods databases' shared instances have no refresh(): they are forgotten here. */
    @After
    public void forget() throws Exception {
        // Kept in a public static method so other test classes can run the same cleanup.
        forgetGoodsData();
    }

    /**
     * Resets four static "_instance" fields by reflection; getDeclaredField throws
     * NoSuchFieldException if a class lacks that field, which fails the teardown.
     */
    public static void forgetGoodsData() throws Exception {
        for (Class<?> c : new Class<?>[] { GoodsDatabaseOpenHelper.class, AvexGoodsData.class,
                Goods2DatabaseOpenHelper.class, AvexGoods2Data.class }) {
            java.lang.reflect.Field f = c.getDeclaredField("_instance");
            f.setAccessible(true);
            // The first null is the receiver, which a static field ignores; the second sets the
            // instance back to null.
            f.set(null, null);
        }
        // The swipe flag is static, so a test ending mid-swipe would otherwise carry it into the
        // next test.
        BaseActivity.setSwipeInProgress(false);
    }

    @Test
    public void goodsListPullsLoadsMoreAndBuysFromOneOrSeveralStores() {
        BaseActivity activity = startApp();
        activity.fireAction("goods", true);
        // Waits until the fragment shows at least 20 product rows and no refresh is running.
        ListView list = list(activity, GoodsFragment.class, 20);

        // a pull, as the pull view's released drag ends, shows the refreshing row until the
        // update ends
        ((CustomizableLoadMorePullToRefreshListView) list.getParent()).setRefreshing();
        // The header shows "Loading..." as soon as setRefreshing returns, before any looper time
        // passes.
        assertTrue(refreshing(list));
        idleUntil("the end of the refresh", () -> !refreshing(list));
        // A refresh replaces the rows rather than appending, so the count stays at 20.
        assertEquals(20, rows(list).getCount());

        ((CustomizableLoadMorePullToRefreshListView) list.getParent()).onLoadMore();
        // Load more appends the next page: 20 plus 5 gives 25.
        idleUntil("the next page", () -> rows(list).getCount() == 25);

        // the newest product, sold by two stores
        click(list, 1);
        View detail = content(activity).getView();
        assertEquals("Tour T-shirt", text(detail, R.id.goods_detail_name));
        assertEquals("¥3,500", text(detail, R.id.goods_detail_price));
        assertEquals("2026.12.10発売", text(detail, R.id.goods_detail_releaseDate));
        assertEquals("TS-001", text(detail, R.id.goods_detail_code));
        ImageView thumbnail = detail.findViewById(R.id.goods_detail_thumbnail);
        idleUntil("the thumbnail", () -> thumbnail.getDrawable() instanceof BitmapDrawable);
        detail.findViewById(R.id.goods_detail_buy_button).performClick();
        // The buy button of a product with several stores opens a dialog listing them.
        AlertDialog stores = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Music Mall", stores.getListView().getAdapter().getItem(1));
        // Item 1 of the dialog, checked just above, is the store whose URL carries shop=mall and
        // the product code.
        shadowOf(stores).clickOnItem(1);
        assertEquals(ROOT + "pages/about.html?shop=mall&item=TS-001", openedUrl(activity));

        // the next one, sold by one store: its own page opens
        activity.onBackPressed();
        ListView back = list(activity, GoodsFragment.class, 20);
        // Position 2 is the second product, which has one store, so buy opens its page without a
        // dialog.
        click(back, 2);
        assertEquals("Tour Towel", text(content(activity).getView(), R.id.goods_detail_name));
        content(activity).getView().findViewById(R.id.goods_detail_buy_button).performClick();
        assertEquals(ROOT + "pages/goods/TW-002", openedUrl(activity));
    }

    @Test
    public void goods2GroupItemAndShops() {
        BaseActivity activity = startApp();
        activity.fireAction("goods2", true);
        // Waits for at least two group rows; the group checked here is at position 2.
        ListView groups = list(activity, Goods2Fragment.class, 2);
        assertEquals("Winter Tour Goods", text(row(groups, 2), R.id.goods_title));

        // group detail: comments, items, share
        click(groups, 2);
        ListView items = (ListView) content(activity).getView();
        // The group description is rendered as HTML in a WebView, so the check reads the data last
        // loaded into it.
        assertTrue(shadowOf((android.webkit.WebView) items.findViewById(R.id.goods2_group_desc1))
                .getLastLoadDataWithBaseURL().data.contains("Goods of the winter tour."));
        assertEquals("Tour T-shirt", text(row(items, 2), R.id.goods2_prd_type));
        assertEquals("￥3,500", text(row(items, 2), R.id.goods2_price));
        ImageView head = row(items, 2).findViewById(R.id.goods2_new_album_image);
        // Waiting on a width of 96 means that a bitmap of any other width does not end the wait.
        idleUntil("the head image", () -> head.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 96);
        // The share button belongs to the activity, not to the fragment's view.
        activity.findViewById(R.id.share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(ROOT + "pages/about.html?goods=G001"));

        // item detail: head image, price, comment, image list; two shops
        click(items, 2);
        ListView item = (ListView) content(activity).getView();
        assertEquals(View.VISIBLE, item.findViewById(R.id.goods2_item_image).getVisibility());
        assertEquals("￥3,500", text(item, R.id.goods2_price));
        assertTrue(shadowOf((android.webkit.WebView) item.findViewById(R.id.goods2_item_comment))
                .getLastLoadDataWithBaseURL().data.contains("Cotton, sizes S to XL."));
        // Builds row 1 of the wrapped adapter directly rather than reading a laid-out child.
        assertEquals("Back", text(rows(item).getView(1, null, item), R.id.goods2_package_info));
        item.findViewById(R.id.goods2_buy_button).performClick();
        // The shop list replaces the item screen asynchronously, so the test waits for the
        // fragment before reading its view.
        idleUntil("the shop list", () -> content(activity) instanceof Goods2ShopListFragment);
        ListView shops = (ListView) content(activity).getView();
        idleUntil("the shops", () -> shops.getChildCount() == 2);
        assertEquals("Music Mall", text(shops.getChildAt(1), R.id.goods2_item_shop_name));
        // The click goes to the shop name view inside the row, not to the row itself.
        shops.getChildAt(1).findViewById(R.id.goods2_item_shop_name).performClick();
        assertEquals(ROOT + "pages/about.html?shop=mall&item=I001", openedUrl(activity));

        // an item with one site opens it straight away
        activity.onBackPressed();
        activity.onBackPressed();
        idleUntil("the group", () -> content(activity) instanceof Goods2DetailFragment);
        ListView again = (ListView) content(activity).getView();
        // Position 1 is an item with a single shop, so buy opens its URL without a shop list.
        click(again, 1);
        content(activity).getView().findViewById(R.id.goods2_buy_button).performClick();
        assertEquals(ROOT + "pages/about.html?shop=official&item=I002", openedUrl(activity));
    }

    @Test
    public void theGoods2ShopListAndTheGroupUnderItComeBackWhenTheScreenIsRecreated() {
        ActivityController<BaseActivity> main = startMain();
        BaseActivity activity = main.get();
        activity.fireAction("goods2", true);
        click(list(activity, Goods2Fragment.class, 2), 2);
        click((ListView) content(activity).getView(), 2);
        content(activity).getView().findViewById(R.id.goods2_buy_button).performClick();
        // Waits until the shop list is resumed, so that it is part of the state the recreation
        // saves.
        idleUntil("the shop list", () -> content(activity) instanceof Goods2ShopListFragment && content(activity).isResumed());

        // a rotation builds the screen and every fragment of its back stack anew
        main.recreate();
        BaseActivity again = main.get();
        // frame() always returns true; placing it in the condition advances a frame on each poll
        // so the rebuilt list can lay out.
        idleUntil("the shops again", () -> content(again) instanceof Goods2ShopListFragment && frame()
                && ((ListView) content(again).getView()).getChildCount() == 2);
        assertEquals("Music Mall", text(((ListView) content(again).getView()).getChildAt(1), R.id.goods2_item_shop_name));
        // Two backs walk down the rebuilt back stack to the group screen.
        again.onBackPressed();
        again.onBackPressed();
        idleUntil("the group again", () -> content(again) instanceof Goods2DetailFragment && content(again).isResumed());
        assertEquals("Winter Tour Goods", text(content(again).getView(), R.id.goods2_group_title));
        again.findViewById(R.id.share).performClick();
        assertTrue(shadowOf(again).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(ROOT + "pages/about.html?goods=G001"));
    }

    @Test
    public void emptyFeedsShowEmptyLists() {
        BaseActivity activity = startApp();
        ActionManager actions = ActionManager.getInstance(activity);
        // The data_source arguments are switched before the actions fire, so both screens load
        // their empty feeds.
        actions.getActionInfo("goods").getArgument().putString("data_source", "goods_empty");
        actions.getActionInfo("goods2").getArgument().putString("data_source", "goods2_empty");

        activity.fireAction("goods", true);
        // With a count of 0, list() still needs more than min(0, 2) = 0 children, so the header
        // must be laid out.
        assertEquals(0, rows(list(activity, GoodsFragment.class, 0)).getCount());
        activity.fireAction("goods2", true);
        assertEquals(0, rows(list(activity, Goods2Fragment.class, 0)).getCount());
    }

    @Test
    public void tappingAFooterRowStaysOnTheList() {
        BaseActivity activity = startApp();
        activity.fireAction("goods", true);
        // A footer tap must not open a detail; the fragment stays a GoodsFragment.
        tapFooter(list(activity, GoodsFragment.class, 20));
        assertTrue(content(activity) instanceof GoodsFragment);

        // the group screen's footer holds the group's second comment
        activity.fireAction("goods2", true);
        click(list(activity, Goods2Fragment.class, 2), 2);
        tapFooter((ListView) content(activity).getView());
        assertTrue(content(activity) instanceof Goods2DetailFragment);
    }

    @Test
    public void aCutOffFeedKeepsTheProducts() throws Exception {
        BaseActivity activity = startApp();
        activity.fireAction("goods", true);
        ListView list = list(activity, GoodsFragment.class, 20);
        // Replaces the served feed with its first half after the list has loaded, so the refresh
        // below reads a truncated document.
        String feed = served("feeds/goods.xml");
        serve("feeds/goods.xml", feed.substring(0, feed.length() / 2));
        ((CustomizableLoadMorePullToRefreshListView) list.getParent()).setRefreshing();
        idleUntil("the end of the refresh", () -> !refreshing(list));
        // The 20 rows loaded before the refresh are still there.
        assertEquals(20, rows(list).getCount());
    }

    @Test
    public void aFormattedPriceStillListsTheProducts() throws Exception {
        BaseActivity activity = startApp();
        // The price is rewritten before the action fires, so the first load already sees "3,500".
        serve("feeds/goods.xml", served("feeds/goods.xml").replace("<price>3500</price>", "<price>3,500</price>"));
        activity.fireAction("goods", true);
        ListView list = list(activity, GoodsFragment.class, 20);
        assertEquals("Tour T-shirt", text(row(list, 1), R.id.goods_title));
    }

    @Test
    public void aGoods2FeedWithoutSpacesKeepsEveryGroupAndItem() throws Exception {
        BaseActivity activity = startApp();
        // Removes the whitespace between tags, for example ">\n  <" becomes "><".
        serve("feeds/goods2.xml", served("feeds/goods2.xml").replaceAll(">\\s+<", "><"));
        activity.fireAction("goods2", true);
        click(list(activity, Goods2Fragment.class, 2), 2);
        ListView items = (ListView) content(activity).getView();
        // Both items of the group remain, and row 1 is still the towel.
        assertEquals(2, rows(items).getCount());
        assertEquals("Tour Towel", text(row(items, 1), R.id.goods2_prd_type));
    }

    private static void tapFooter(ListView list) {
        // The last position of the header-wrapped adapter is its footer row.
        int footer = list.getCount() - 1;
        // Builds the footer's view through the adapter, so the tap does not depend on the footer
        // being laid out.
        list.performItemClick(list.getAdapter().getView(footer, null, list), footer, list.getItemIdAtPosition(footer));
        // Lets one frame pass so that any screen change the tap started has run before the caller
        // checks the fragment.
        frame();
    }

    /** Waits for the list fragment's refresh to end with at least the given rows. */
    public static ListView list(BaseActivity activity, Class<? extends Fragment> type, int count) {
        idleUntil(type.getSimpleName(), () -> type.isInstance(content(activity)) && content(activity).getView() != null);
        // The fragment's root is the pull-to-refresh wrapper; the ListView is the refreshable view
        // inside it.
        CustomizableLoadMorePullToRefreshListView view = (CustomizableLoadMorePullToRefreshListView) content(activity).getView();
        ListView list = view.getRefreshableView();
        // Each poll first advances a frame. The rows must reach the count, no refresh may be
        // running, and more than min(count, 2) children must be laid out, so a count of 20 needs
        // at least three children.
        idleUntil(count + " rows", () -> frame() && list.getAdapter() != null && rows(list).getCount() >= count
                && !refreshing(list) && list.getChildCount() > Math.min(count, 2));
        return list;
    }

    /** Lets a frame pass, so that views lay out what changed. */
    public static boolean frame() {
        // 16 ms is about one frame at 60 Hz; the constant true lets this call sit inside &&
        // conditions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        return true;
    }

    public static ListAdapter rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // Strips the header and footer wrapper so counts cover only data rows, for example 20
        // products.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    public static View row(ListView list, int position) {
        // Converts an adapter position to a child index; getChildAt returns null when that row is
        // not laid out.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    public static void click(ListView list, int position) {
        // The list's context must be a BaseActivity, or the cast throws ClassCastException.
        BaseActivity activity = (BaseActivity) list.getContext();
        Fragment before = content(activity);
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        // Waits for a different fragment that has a view and is resumed, so this helper fits only
        // clicks that leave the current screen; tapFooter covers taps that stay.
        idleUntil("the next screen", () -> content(activity) != before && content(activity).getView() != null
                && content(activity).isResumed());
    }

    public static String text(View root, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if no
        // view has the id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Whether the list's first header row, the pull view's indicator, shows its refreshing text. */
    public static boolean refreshing(ListView list) {
        // Builds position 0 of the full adapter, the header, rather than the laid-out child.
        return shows(list.getAdapter().getView(0, null, list), "Loading...");
    }

    public static boolean shows(View view, String text) {
        // Any view that is INVISIBLE or GONE, and its whole subtree, counts as not showing the
        // text.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Needs an exact match of the whole text, not a substring.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            // Depth-first search that stops at the first child which shows the text.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String openedUrl(BaseActivity activity) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call reads
        // the next launch; with none it returns null and the next line throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        // The page address travels in the "url" extra.
        return intent.getStringExtra("url");
    }
}
