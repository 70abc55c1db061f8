/*
 * Binds the rows of a goods list to a cursor from goods2Data.select(limit, offset), and highlights
 * titles that contain the keyword of a configured custom list style. The constructor picks the
 * default thumbnail and the name text colour, and parses the styles from the argument bundle.
 * bindFieldView looks up the style for the cursor string, then shows, hides, tints or rewrites the
 * label container, label, image, divider, background and title. Any view it does not fully handle
 * goes on to Goods2Adapter. Each title's match is kept in a map, so later rows with the same title
 * skip the scan.
 */
package com.ixvabex.android.reagepro.music.contents.goods.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.ConfigurationManager.CustomListStyle;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.data.goods.Goods2Adapter;
import com.ixvabex.android.reagepro.music.data.goods.Goods2Data;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.garvebex.SPA000414.R;

public class CustomGoods2Adapter extends Goods2Adapter{
	
    /**
     * Static, so every instance shares it and each new adapter overwrites it with the instance for
     * its own context.
     */
    private static ConfigurationManager _configurationManager;
	
	/**
	 * One static format shared by all instances and handed to the superclass; dates come out as,
	 * for example, 2015.03.07.
	 */
	private static SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);
	
	private Drawable _defaultThumbnail;
	private Drawable _defaultLoadingThumbnail;
	private int _nameTextColor;
	
	private Fragment _fragment;
	
	private ConfigurationManager.CustomListStyle[] _customLists;
	// Cache of the style matched for each title
	private Map<String, ConfigurationManager.CustomListStyle> _customListRows =
																new HashMap<String, ConfigurationManager.CustomListStyle>();
	
	/**
	 * The argument bundle supplies default_thumbnail and the custom list definitions; limit and
	 * offset only bound the initial select.
	 */
	public CustomGoods2Adapter(Context context, Goods2Data goods2Data,  Bundle argument, int limit, int offset, Fragment mFragment) {
		super(context, goods2Data, goods2Data.select(limit, offset), R.layout.contents_goods2_list_item, _dateFormat, mFragment);
		
		_fragment = mFragment;
        _configurationManager = ConfigurationManager.getInstance(context);
		
		String thumbnail = argument.getString("default_thumbnail");
		// The built-in no-image thumbnail is used when the key is missing or empty, or when the
		// configured drawable is null or not a BitmapDrawable.
		if(thumbnail != null && !"".equals(argument.getString("default_thumbnail"))){
			_defaultThumbnail = _configurationManager.getDrawable(argument, "default_thumbnail", null);
			if(_defaultThumbnail != null && (_defaultThumbnail instanceof BitmapDrawable)){
				// OK
			}else{
				_defaultThumbnail = context.getResources().getDrawable(R.drawable.noimage_thumbnail);
			}
		}else{
			_defaultThumbnail = context.getResources().getDrawable(R.drawable.noimage_thumbnail);
		}
		_defaultLoadingThumbnail = context.getResources().getDrawable(R.drawable.default_rss_loading);
		// The name colour falls back first to text_color and then to black.
		int textColor = _configurationManager.getColor("text_color", Color.BLACK);
		_nameTextColor = _configurationManager.getColor("default_contents_main_text_color", textColor);
		// The order of this array matters, because searchCustomListRow returns the first style
		// whose keyword the title contains.
		_customLists = ConfigurationManager.parseCustomLists(context,argument);
	};
	
	@Override
	public boolean bindFieldView(View view, Cursor c, int index) {
		CustomListStyle targetStyle;
		switch(view.getId()) {
			// Handled here only when the matched style has a non-zero background colour; otherwise
			// the view goes on to the superclass.
			case R.id.goods2_list_element_regular:
				targetStyle = searchCustomListRow(c.getString(index));
				if(targetStyle != null){
					if (targetStyle != null && targetStyle.getBackgroundColor() != 0) {
						view.setBackgroundColor(targetStyle.getBackgroundColor());
						return true;
					}
				}
				break;

			// Containers, labels, images and dividers return true in both branches, so the
			// superclass never binds them, and rows without a match simply hide them.
			case R.id.goods_custom_list_container:
				targetStyle = searchCustomListRow(c.getString(index));
				if(targetStyle != null){
					view.setVisibility(View.VISIBLE);
				}else{
					view.setVisibility(View.GONE);
				}
				return true;

			case R.id.custom_list_label:
				targetStyle = searchCustomListRow(c.getString(index));
				if(targetStyle != null){
					view.setVisibility(View.VISIBLE);
					((TextView)view).setTextColor(_nameTextColor);
					((TextView)view).setText(targetStyle.getLabel());
				}else{
					view.setVisibility(View.GONE);
				}
				return true;

			case R.id.custom_list_image:
		        targetStyle = searchCustomListRow(c.getString(index));
				if(targetStyle != null
						&& targetStyle.getImage() != null) {
					view.setVisibility(View.VISIBLE);
		        	// The style image is scaled to the content_lable_image_height dimension, and
		        	// the view width is set to the scaled bitmap's width so the slot fits it
		        	// exactly.
		        	BitmapDrawable bmpDrawable = (BitmapDrawable)_configurationManager.loadDrawable(targetStyle.getImage());
		            Bitmap bmp = Util.getResizedBitmap(bmpDrawable.getBitmap(),
		            		(int)mContext.getResources().getDimension(R.dimen.content_lable_image_height));
		        	((ImageView)view).setImageBitmap(bmp);
		        	ViewGroup.LayoutParams param = view.getLayoutParams();
		        	param.width = bmp.getWidth();
		        	view.setLayoutParams(param);
		        	
				}else{
					view.setVisibility(View.GONE);
				}
				return true;
			
			case R.id.divider_Line:
				targetStyle = searchCustomListRow(c.getString(index));
				if(targetStyle != null ) {
					// The rounded shape is tinted with the base background colour using SRC_ATOP,
					// which keeps the shape's outline.
					Drawable mDrawable = (Drawable)_fragment.getActivity().getResources().getDrawable(R.drawable.shape_rounded_square);
					((ImageView)view).setImageDrawable(mDrawable);
					Drawable background = ((ImageView)view).getDrawable();
					if(background != null){
						background.setColorFilter(_configurationManager.getColor("default_contents_base_background_color", Color.WHITE), PorterDuff.Mode.SRC_ATOP);
					}
					view.setVisibility(View.VISIBLE);
				}else{
					view.setVisibility(View.GONE);
				}
				return true;

			// The keyword is removed from the displayed title; Pattern.quote makes regex
			// characters in it literal, so keyword "[NEW]" turns "Tee[NEW]" into "Tee". Titles
			// with no match go to the superclass.
			case R.id.goods_title:
		        targetStyle = searchCustomListRow(c.getString(index));
				if(targetStyle != null){
					((TextView)view).setText(c.getString(index)
												.replaceAll(Pattern.quote(targetStyle.getKeyword()), ""));
					return true;
				}
				break;
		}
		return super.bindFieldView(view, c, index);
	}
	
	@Override
	protected Drawable getDefaultThumbnailDrawable() {
		return _defaultThumbnail;
	}
	
	@Override
	protected Drawable getDefaultLoadingDrawable() {
		return _defaultLoadingThumbnail;
	}

	/**
	 * Returns the first style whose keyword occurs in the title, or null. Only matches are cached,
	 * so a title with no match is scanned again on every call.
	 */
	private CustomListStyle searchCustomListRow(String title){

		if(!_customListRows.containsKey(title)){
			
	        for(int i=0; i < _customLists.length; i++){
	        	if(title.contains(_customLists[i].getKeyword())){
	        		_customListRows.put(title, _customLists[i]);
	        		return _customLists[i];
	        	}
	        }

			return null;
		}else{
			return _customListRows.get(title);
		}
	}
}
