package com.ixvabex.android.reagepro.music.contents.info.adapter;

import android.content.Context;
import android.os.Bundle;

import com.ixvabex.android.reagepro.music.DataSourceManager;

import jp.co.garvebex.SPA000414.R;

/**
 * <p>動画RSSのカスタムアダプター</p>
 *
 * Binds the items as CustomRssAdapter does, in the movie row layout.
 */
public class MovieRssAdapter extends CustomRssAdapter
{
	public MovieRssAdapter(
			Context context,
			DataSourceManager.RssDataSourceInfo dataSource,
			Bundle config,
			int limit,
			int offset)
	{
		super(context, dataSource, config, R.layout.contents_movie_item, limit, offset);
	}
}
