/*
 * Category list for schedule feeds: rows come from AvexScheduleCategoryAdapter, and a tap opens
 * AvexScheduleListFragment for the chosen category with its raw name, displayed name and header
 * icon.
 */
package com.ixvabex.android.reagepro.music.contents.schedule.avex;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssCategorySimpleAdapter;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.rss.avex.AvexRssUtils;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.contents.info.InfoCategoryListFragment;
import com.ixvabex.android.reagepro.music.contents.info.InfoContentFragment;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.adapter.AvexScheduleCategoryAdapter;

import jp.co.garvebex.SPA000414.R;

public class AvexScheduleCategoryListFragment extends InfoCategoryListFragment {

	// Overrides ---------------------------------

	@Override
	protected RssCategorySimpleAdapter createRssCategorySimpleAdapter(Context context, DataSourceManager.RssDataSourceInfo dataSource, Bundle configurations) {
		return new AvexScheduleCategoryAdapter(context, dataSource, configurations);
	}

	@Override
	protected void onCategoryItemClick(Cursor cursor, ListView listview, View view, int position, long id) {
		// 遷移先Fragmentを生成
		InfoContentFragment fragment = new AvexScheduleListFragment();
		// The cursor row is one less than the list position, for example position 1 reads cursor
		// row 0; if the move fails, the tap is ignored.
		if (cursor.moveToPosition(position - 1)) {
			// 引数を設定
			Bundle config = getArguments();
			// The raw category name from the cursor identifies the category, while the text in the
			// tapped row is kept for display.
			String category = cursor.getString(cursor.getColumnIndex(RssData.CategoryField.name.name()));
			String dispCategory = ((TextView) view.findViewById(R.id.rss_category_name)).getText().toString();

			config.putString("_target_category", category);
			config.putString("_target_disp_category", dispCategory);
			// The header icon id is resolved by resource name; getIdentifier gives 0 when no such
			// drawable exists.
			config.putInt("_target_category_icon_id", getResources().getIdentifier(
					AvexRssUtils.getScheduleCategoryHeaderIconResName(category), "drawable", getActivity().getPackageName()));
			// This fragment's own argument Bundle is reused, so the added keys also remain in its
			// arguments.
			fragment.setArguments(config);

			// Activityへ遷移
			((BaseActivity) getActivity()).setContent(fragment, BaseActivity.DEFAULT_COMPONENTS);
		}
	}

}
