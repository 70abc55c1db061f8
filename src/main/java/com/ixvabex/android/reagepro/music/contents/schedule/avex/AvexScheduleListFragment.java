/*
 * Schedule variant of the info list that uses AvexScheduleRssAdapter and decides what a tapped
 * item does. In "link" mode the tap opens the item's link in an external app and records a page
 * view. In "description" mode it writes the item's fields and its first non-"ALL" category into
 * the fragment's own argument bundle, then shows InfoDetailFragment with that same bundle.
 */
package com.ixvabex.android.reagepro.music.contents.schedule.avex;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.contents.info.InfoContentFragment;
import com.ixvabex.android.reagepro.music.contents.info.InfoDetailFragment;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomRssAdapter;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.adapter.AvexScheduleRssAdapter;

import jp.co.garvebex.SPA000414.R;

public class AvexScheduleListFragment extends InfoContentFragment {

	@Override
	protected CustomRssAdapter createCustomRssAdapter(Context context, DataSourceManager.RssDataSourceInfo rssInfo, String categoryName, Bundle configuration) {
		// Both overloads build the adapter with the same trailing arguments, 20 and 0.
		return new AvexScheduleRssAdapter(context, rssInfo, categoryName, configuration, 20, 0);
	}

	@Override
	protected CustomRssAdapter createCustomRssAdapter(Context context, DataSourceManager.RssDataSourceInfo rssInfo, Bundle configuration) {
		return new AvexScheduleRssAdapter(context, rssInfo, configuration, 20, 0);
	}


	@Override
	protected boolean onRssItemClicked(AdapterView<?> parent, View view, Cursor cursor) {
		Bundle bundle = getArguments();

		// Falls back to "link" when the arguments do not set a mode.
		String rss_item_view = bundle.getString("rss_item_view");
		if(rss_item_view == null) {
			rss_item_view = "link";
		} else {
			rss_item_view = bundle.getString("rss_item_view");
		}

    	long _id = cursor.getLong(cursor.getColumnIndex(RssData.Field._id.name()));
    	String title = cursor.getString(cursor.getColumnIndex(RssData.Field.title.name()));

    	TextView tv = (TextView) view.findViewById(R.id.rss_title);
    	// The title and custom label are taken from the row's displayed text, which can differ
    	// from the title in the cursor.
    	String title_override = tv.getText().toString();
		TextView tLabel = (TextView) view.findViewById(R.id.custom_list_label);
		String custom_label = tLabel.getText().toString();

    	String link = cursor.getString(cursor.getColumnIndex(RssData.Field.link.name()));
    	String description = cursor.getString(cursor.getColumnIndex(RssData.Field.description.name()));
        long pubDate = cursor.getLong(cursor.getColumnIndex(RssData.Field.pubDate.name()));

        // link -> 外部アプリでリンクを開く
        if(rss_item_view.equals("link") && link != null && link.length() > 0) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			getActivity().startActivity(intent);

			Tracker.getSession().trackPageView(link, "RSS");
        } else if( (rss_item_view.equals("description") &&
                   (
                      (description != null && description.length() > 0) ||
                      (tv.getLayout().getEllipsisCount(1) > 0)
                   )
                  )
                 ) {
        	// The detail branch opens when the description is non-empty or the title's layout
        	// reports ellipsized characters on line index 1. The data source named by
        	// "data_source" then supplies the feed urls used to look up the item's categories.
        	String dataSourceName = ConfigurationManager.getInstance(getActivity()).getString(bundle, "data_source", null);
        	DataSourceManager.DataSourceInfo dsInfo = DataSourceManager.getInstance(getActivity()).getDataSourceInfo(dataSourceName);
        	RssData rssData = RssData.getInstance(getActivity(), ((DataSourceManager.RssDataSourceInfo)dsInfo).getFeedUrls());

			// The first category other than "ALL" sets the header text and icon. If only "ALL"
			// exists, the bundle carries no header keys. The cursor is closed in every case.
			Cursor c1 = rssData.selectCategoryForItem(_id);
			bundle.remove("_header_text");
			bundle.remove("_header_icon_id");
			String category = "";
			AvexScheduleConfiguration configData = AvexScheduleConfiguration.getInstance(getActivity(), getArguments());

			try {
				for(int i=0;i<c1.getCount();i++) {
					c1.moveToPosition(i);
					category = c1.getString(c1.getColumnIndex(RssData.CategoryField.name.name()));
					if(!category.equals("ALL")) {
						bundle.putString("_header_text", configData.getDispCategory(category));
						bundle.putInt("_header_icon_id", configData.getCategorySubIconId(category));
						break;
					}
				}
			} finally {
				c1.close();
			}

			// The same Bundle returned by getArguments is changed and then handed to the new
			// fragment, so this list fragment's own arguments also carry these keys.
			bundle.putString("_url", link);
			bundle.putString("_title", title);
			bundle.putString("_title_override", title_override);
			bundle.putString("_custom_label", custom_label);
			bundle.putString("_description", description);
			bundle.putLong("_pubDate", pubDate);

        	InfoDetailFragment fragment = new InfoDetailFragment();
        	fragment.setArguments(bundle);

            ((BaseActivity) getActivity()).setContent(fragment, BaseActivity.DEFAULT_COMPONENTS);
        }
        // Returns true on every path, including when neither mode applies and nothing is opened.
        return true;
	}

	@Override
	public boolean isFireActionOnSameAction() {
	    return true;
	}
}
