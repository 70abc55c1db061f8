/*
 * Adapts the RSS category list for the schedule screen. Each row's raw category name is read from
 * the cursor's category name column and mapped through the schedule configuration to both the icon
 * and the shown label. The parent adapter handles the rest of the binding.
 */
package com.ixvabex.android.reagepro.music.contents.schedule.avex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomRssCategoryAdapter;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.AvexScheduleConfiguration;

/**
 * カテゴリアイコン含めたカスタムカテゴリアダプタクラス
 */
/**
 * CustomRssCategoryAdapter Schedule用カスタムカテゴリアダプタクラス
 * 
 */
public class AvexScheduleCategoryAdapter extends CustomRssCategoryAdapter {
	private AvexScheduleConfiguration _scheduleConfig;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param rssInfo RSS情報
	 * @param contentsBaseConfig コンフィグ情報
	 */
	public AvexScheduleCategoryAdapter(Context context, DataSourceManager.RssDataSourceInfo rssInfo,
	                                   final Bundle contentsBaseConfig) {
		super(context, rssInfo, contentsBaseConfig);
		this._scheduleConfig = AvexScheduleConfiguration.getInstance(context, contentsBaseConfig);
	}

	@Override
	protected Drawable getCategoryIcon(final Cursor cursor,
	                                   final int columnIndex) {

		// Reads the name column itself rather than columnIndex, so the icon depends only on the
		// category name; the configuration turns that name into a drawable resource id.
		final String categoryName = cursor.getString(cursor.getColumnIndex(RssData.CategoryField.name.name()));
		return this.mContext.getResources().
				getDrawable(this._scheduleConfig.getCategoryMainIconId(categoryName));
	}

	@Override
	protected String getCategoryName(final Cursor cursor,
	                                 final int columnIndex) {

		final String categoryName = cursor.getString(cursor.getColumnIndex(RssData.CategoryField.name.name()));
		// Shows the configured display name in place of the raw feed category name.
		return this._scheduleConfig.getDispCategory(categoryName);
	}
	}
