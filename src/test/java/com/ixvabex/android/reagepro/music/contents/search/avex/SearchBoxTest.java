/*
 * One Robolectric test of the home screen's search box. Pressing the keyboard's search action on a
 * keyword starts SearchActivity, which the test builds from the started intent. It then waits for
 * the first page of 20 products and checks the count header and the first product's texts and
 * picture. A pull keeps 20 rows, load-more brings the total to 24, and tapping a product opens its
 * disc detail.
 */
package com.ixvabex.android.reagepro.music.contents.search.avex;

import static com.ixvabex.android.reagepro.music.contents.goods.GoodsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.SearchActivity;
import com.ixvabex.android.reagepro.music.contents.discography.avex.DiscTestBase;
import com.ixvabex.android.reagepro.music.contents.discography.avex.NewAvexDiscographyDetailFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizableLoadMorePullToRefreshListView;

import jp.co.garvebex.SPA000414.R;

public class SearchBoxTest extends DiscTestBase {

    @Test
    public void aKeywordListsProductsThatPullLoadMoreAndOpenTheirDisc() {
        BaseActivity activity = startApp();
        EditText box = activity.findViewById(R.id.search_box_text);
        box.setText("artist");
        // The same path as pressing the keyboard's search key.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent started = nextStarted(activity);
        assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric does not start the activity by itself, so it is built from the recorded
        // intent and taken to the resumed state.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started).setup().get();

        // the first page under the count, each product with its picture, name, type and price
        SearchFragment results = (SearchFragment) search.getSupportFragmentManager().findFragmentById(R.id.content);
        CustomizableLoadMorePullToRefreshListView pull = (CustomizableLoadMorePullToRefreshListView) results.getPullToRefreshListView();
        ListView list = pull.getRefreshableView();
        // Products start at list position 2 under the count header at position 1. The 24 products
        // therefore fill positions 2 to 25, which is why position 25 shows the last one.
        idleUntil("the first page", () -> rows(list).getCount() == 20);
        assertEquals("artistの検索結果 (24件)", text(row(list, 1), R.id.category_all_text));
        View first = row(list, 2);
        assertEquals("Blue Horizon", text(first, R.id.search_result_title));
        assertEquals("[CD]  ¥1100(税抜)", text(first, R.id.search_result_info));
        ImageView thumbnail = first.findViewById(R.id.search_result_thumbnail);
        idleUntil("the picture", () -> thumbnail.getDrawable() instanceof BitmapDrawable);

        // a pull lists the first page again; the end of the list brings the rest
        pull.setRefreshing();
        // The refresh is over once the indicator is gone; the count must still be the first page
        // of 20.
        idleUntil("the refresh", () -> refreshIndicator(list).getVisibility() == View.GONE);
        assertEquals(20, rows(list).getCount());
        pull.onLoadMore();
        idleUntil("the next page", () -> rows(list).getCount() == 24);
        assertEquals("Night Drive", text(row(list, 25), R.id.search_result_title));

        // Position 2 is the first product, "Blue Horizon", whose title the detail must show.
        tapRow(list, 2);
        idleUntil("the disc detail", () -> search.getSupportFragmentManager().findFragmentById(R.id.content)
                instanceof NewAvexDiscographyDetailFragment);
        idleUntil("its title", () -> "Blue Horizon".equals(text(search.findViewById(R.id.content), R.id.new_discography_title)));
        assertTrue(search.getSupportFragmentManager().findFragmentById(R.id.content).isResumed());
    }
}
