/*
 * Lists the shops for one product, disc and track, taken from AvexMusicData.selectSiteList, and
 * shows each shop's site name as a tappable text. newView inflates the row, colors it from
 * ConfigurationManager and attaches a click listener. bindView writes the site name as the text
 * and the site URL as the TextView's tag. A tap reads that tag back, opens the URL through
 * Util.handleUrlOpen and records a page view with Tracker, so the click depends on bindView having
 * set the tag.
 */
package com.ixvabex.android.reagepro.music.data.music;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;

import jp.co.garvebex.SPA000414.R;

/**
 * AvexMusicProductShopDlAdapter
 */
public class AvexMusicProductShopDlAdapter extends CursorAdapter 
{
	/** フラグメント */
	private Fragment _fragment;
	/** レイアウト */
	private int _layout;
	/** textColor Main*/
	private int _textMainColor;
	/** Base背景色 */
	private int _baseBGColor;	
	/** shopname */
	private TextView _shopName;	
	
	/**
	 * コンストラクタ
	 * @param fragment		フラグメント
	 * @param layout		レイアウト
	 * @param albumData		AvexMusicデータ
	 * @param prodCD		プロダクトCD
	 * @param storeType		ストア種別
	 * @param discNumber	ディスク番号
	 * @param trackNumber	トラック番号
	 */
	public AvexMusicProductShopDlAdapter(Fragment fragment, int layout, AvexMusicData albumData, String prodCD, int storeType, int discNumber, int trackNumber) 
	{
		// Flags 0 means CursorAdapter neither requeries nor registers a content observer on its
		// own for this cursor.
		super(fragment.getActivity(), albumData.selectSiteList(prodCD, storeType, discNumber, trackNumber), 0);
		_fragment = fragment;
		_layout = layout;
	}


	/**
	 * Viewのバインド
	 * @param view		View
	 * @param context	コンテキスト
	 * @param cursor	カーソル
	 * @see android.support.v4.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) 
	{
		cursor.getPosition();

		// バインド対象のViewから店舗名を取得
		final TextView shopName = (TextView)view.findViewById(R.id.discography_item_shop_name);

		// Every column is scanned but only site_name and site_url are used; each branch looks up
		// its own column index, which equals i.
		for(int i = 0; i < cursor.getColumnCount(); i++)
		{
			final String columnName = cursor.getColumnName(i);
	
			if(shopName != null)
			{
				if(columnName.equals("site_name"))
				{
					shopName.setText(cursor.getString(cursor.getColumnIndex("site_name")));

				}
				else if(columnName.equals("site_url"))
				{
					// The URL is kept as the tag so the click listener can open it without going
					// back to the cursor.
					shopName.setTag(cursor.getString(cursor.getColumnIndex("site_url")));					
				}				
			}	
		}

	}

	/**
	 * Viewの生成
	 * @param context	コンテキスト
	 * @param cursor	カーソル
	 * @param parent	親ビューグループ
	 * @return Viewを返す
	 * @see android.support.v4.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) 
	{
		final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(_layout, parent, false);
		
		final ConfigurationManager cm = ConfigurationManager.getInstance(_fragment.getActivity());

		//常時適用する変数のセット
		_textMainColor = cm.getColor("default_contents_main_text_color", Color.BLACK);
		_baseBGColor = cm.getColor("default_contents_text_background_color", Color.WHITE);
		
		// _shopName only ever points at the most recently created row's TextView; the listener
		// reads its argument v, so each row opens its own URL.
		_shopName = (TextView)view.findViewById(R.id.discography_item_shop_name);

		view.setBackgroundColor(_baseBGColor);
		_shopName.setTextColor(_textMainColor);
		
		_shopName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				// Expects the String URL tag set by bindView; mContext is cast to Activity, which
				// holds because the constructor passes fragment.getActivity() as the context.
				String url = ((String)((TextView)v).getTag()).toString();
				Util.handleUrlOpen((Activity)mContext, url, ((TextView)v).getText().toString() );
				
				// The page view is recorded after the open call, with the URL as the page and a
				// fixed category.
				Tracker.getSession().trackPageView(url , "Discography_Android");
 
			}
			
		});
	

		return view;
	}

}
