package com.ixvabex.android.reagepro.music.contents.info.adapter;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;

/**
 * ニュース用インフォメーションアダプタ
 *
 * The news source rows look like the blog source rows: the base row with a divider under the
 * group label.
 */
public class NewsInfoSourceAdapter extends BlogInfoSourceAdapter {

	public NewsInfoSourceAdapter(BaseActivity baseActivity,
			int textViewResourceId,
			int textColor,
			int backgroundColor,
			ConfigurationManager.CustomListStyle[] customLists) {
		super(baseActivity, textViewResourceId, textColor, backgroundColor, customLists);
	}
}
