/*
 * Shows the detail screen for one product. onCreate reads the product row and theme colors into
 * fields, and onCreateView binds those fields to the layout, so it depends on onCreate having
 * filled them first. The image comes from the stored blob when there is one; otherwise
 * ImageDownloadTask fetches it in the background, and onDestroy cancels that task. The buy button
 * looks up the product's store links and either opens the product URL directly or offers a chooser
 * of stores, logging a buy event and page view in both cases. A right swipe on the background
 * returns to the previous screen.
 */
package com.ixvabex.android.reagepro.music.contents.goods;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.data.goods.GoodsData;
import com.ixvabex.android.reagepro.music.data.goods.avex.AvexGoodsData;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.co.garvebex.SPA000414.R;

public class GoodsDetailFragment extends CustomizableFragment {

	/**
	 * Static, so every instance shares it. It is used only from onCreateView, which runs on the
	 * main thread.
	 */
	private static SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);
	private long _productId;
	private String _name;
	/**
	 * Stays null unless the argument is non-empty, so a null label and an empty label are handled
	 * the same way later on.
	 */
	private String _customLabel = null;
	private long _releaseDate;
	private int _price;
	private String _code;
	private String _url;
	private String _imageUrl;
	private byte[] _image;
	private StateListDrawable _buyButton;

	private int _backgroundColor;
	private int _nameTextColor;
	private int _priceTextColor;
	private int _releaseDateTextColor;
	private int _codeTextColor;
	private int _imageBgColor;

	private ImageView mThumbnailView;
	private ImageDownloadTask mImageDownloadTask;
	private GoodsData _goodsData;

	/**
	 * The fragment gets its data only through these arguments, which onCreate reads back by the
	 * same keys. The configuration bundle is used later to look up the buy button drawable.
	 */
	public static GoodsDetailFragment newInstance(Bundle configuration, long productId, String nameOverride, String customLabel) {
		final GoodsDetailFragment fragment = new GoodsDetailFragment();
		final Bundle arg = new Bundle();
		arg.putLong("productId", productId);
		arg.putString("nameOverride", nameOverride);
		arg.putString("customLabel", customLabel);
		arg.putBundle("configuration", configuration);
		fragment.setArguments(arg);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arg = getArguments();
		_goodsData = AvexGoodsData.getInstance(getActivity());
		_productId = arg.getLong("productId");
		String nameOverride = arg.getString("nameOverride");
		String customLabel = arg.getString("customLabel");
		if (!TextUtils.isEmpty(customLabel)) {
			_customLabel = customLabel;
		}
		Bundle configuration = arg.getBundle("configuration");

		ConfigurationManager manager = ConfigurationManager.getInstance(getActivity());
		// Each color has a two-step fallback: a missing content key uses the overlay or text
		// color, and a missing one of those uses black.
		int defaultBgColor = manager.getColor("default_contents_background_overlay_color", Color.BLACK);
		_backgroundColor = manager.getColor("default_contents_text_background_color", defaultBgColor);
		_imageBgColor = manager.getColor("default_contents_text_background_color", defaultBgColor);
		int defaultColor = manager.getColor("text_color", Color.BLACK);
		_nameTextColor = manager.getColor("default_contents_sub_text_color", defaultColor);
		_priceTextColor = manager.getColor("default_contents_main_text_color", defaultColor);
		_releaseDateTextColor = manager.getColor("default_contents_main_text_color", defaultColor);
		_codeTextColor = manager.getColor("default_contents_main_text_color", defaultColor);
		// Builds the buy button drawable from the configuration bundle, with a separate image for
		// the pressed state.
		_buyButton = manager.getStateListDrawable(configuration, "contents_goods_buy_button", new int[] { android.R.attr.state_pressed });

		// If there is no row for this id, every product field keeps its default. The screen then
		// shows empty text, "¥  0", the date for epoch time zero, and a download attempt with a
		// null URL, which the task skips.
		Cursor products = _goodsData.selectProducts(_productId, "all");
		if (products.moveToFirst()) {
			// A non-empty name passed in by the list wins over the stored product name.
			if( TextUtils.isEmpty(nameOverride) ) {
				_name = products.getString(products.getColumnIndex(GoodsData.ProductField.name.getName()));
			} else {
				_name = nameOverride;
			}
			_releaseDate = products.getLong(products.getColumnIndex(GoodsData.ProductField.release_date.getName()));
			_code = products.getString(products.getColumnIndex(GoodsData.ProductField.code.getName()));
			_url = products.getString(products.getColumnIndex(GoodsData.ProductField.url.getName()));
			_price = products.getInt(products.getColumnIndex(GoodsData.ProductField.price.getName()));
			_imageUrl = products.getString(products.getColumnIndex(GoodsData.ProductField.image_url.getName()));
			_image = products.getBlob(products.getColumnIndex(GoodsData.ProductField.image.getName()));
		}
		// Closing here is safe because every value the screen needs has already been copied into
		// fields.
		products.close();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contents_goods_detail, container, false);
		LinearLayout bgView = (LinearLayout)view.findViewById(R.id.goods_detail_background);
		TextView nameView = (TextView)view.findViewById(R.id.goods_detail_name);
		final TextView customLabelView = (TextView)view.findViewById(R.id.custom_label);
		TextView priceView = (TextView)view.findViewById(R.id.goods_detail_price);
		TextView releaseDateView = (TextView)view.findViewById(R.id.goods_detail_releaseDate);
		TextView codeView = (TextView)view.findViewById(R.id.goods_detail_code);
		ImageButton buyButton = (ImageButton)view.findViewById(R.id.goods_detail_buy_button);
		mThumbnailView = (ImageView)view.findViewById(R.id.goods_detail_thumbnail);

		bgView.setBackgroundColor(_backgroundColor);
		nameView.setTextColor(_nameTextColor);
		customLabelView.setTextColor(_nameTextColor);
		priceView.setTextColor(_priceTextColor);
		releaseDateView.setTextColor(_releaseDateTextColor);
		codeView.setTextColor(_codeTextColor);
		buyButton.setImageDrawable(_buyButton);
		mThumbnailView.setBackgroundColor(_imageBgColor);

		nameView.setText(_name);

		if( !TextUtils.isEmpty(_customLabel)) {
			customLabelView.setVisibility(View.VISIBLE);
			customLabelView.setText(_customLabel);
		} else {
			customLabelView.setVisibility(View.GONE);
		}

		// The format uses comma grouping with a minimum width of 3. For example, 1500 becomes
		// "¥1,500", and 50 is left-padded to "¥ 50".
		priceView.setText("¥" + String.format("%1$,3d", _price));
		releaseDateView.setText(_dateFormat.format(new Date(_releaseDate)) + "発売");
		codeView.setText(_code);

		// A stored blob is decoded at once. Without one, the image is fetched over the network on
		// each view creation, because the downloaded bytes are never kept in _image.
		if (_image != null) {
			setImageBitmap(_image);
		} else {
			mImageDownloadTask = new ImageDownloadTask();
			mImageDownloadTask.execute((Void) null);
		}

		bgView
				.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity) getActivity())
						.getApplicationContext(), true) {
					@Override
					public void onSwipeLeft() {
					}

					@Override
					public void onSwipeRight() {
						((BaseActivity) GoodsDetailFragment.this.getActivity()).performSwipeRightPopBack();
					}
				});

		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cursor is closed in finally on every path. showBuyDialog must therefore read
				// everything it needs before it returns.
				Cursor storeLinks = AvexGoodsData.getInstance(getActivity()).selectStoreLinkByProduct(_productId);
				try {
					if (storeLinks.getCount() > 1) {
						showBuyDialog(storeLinks);
					} else {
						// With zero or one store link, the product's own URL is opened and the
						// link row is ignored. The activity's title text is passed along with it.
						Util.handleUrlOpen(getActivity(), _url, ((BaseActivity)getActivity()).getTitleText());
						Tracker.getSession().trackGoodsEvent(Tracker.GoodsEvent.Buy, _name);
						Tracker.getSession().trackPageView(_url, "Goods_Android");
					}
				} finally {
					storeLinks.close();
				}
			}
		});

		return view;
	}

	private void setImageBitmap(byte[] bitmap) {
		Bitmap sourceBm = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
		mThumbnailView.setImageBitmap(sourceBm);
	}

	/**
	 * Copies store names and URLs out of the cursor because the caller closes the cursor as soon
	 * as this returns, while the dialog's click listener runs later.
	 */
	private void showBuyDialog(Cursor storeLinks) {
		final HashMap<String, String> urls = new HashMap<String, String>();
		final ArrayList<String> sites = new ArrayList<String>();

		for (int i = 0; i < storeLinks.getCount(); i++) {
			storeLinks.moveToPosition(i);
			String name = storeLinks.getString(storeLinks.getColumnIndex(GoodsData.StoreField.name.name()));
			String url = storeLinks.getString(storeLinks.getColumnIndex(GoodsData.StoreLinkField.url.name()));
			urls.put(name, url);
			sites.add(name);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("購入先を選択");
		// The index "which" follows the order of sites, which follows the cursor's row order. The
		// map then turns the chosen name back into its URL.
		builder.setItems(sites.toArray(new String[0]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String url = urls.get(sites.get(which));
				Util.handleUrlOpen(getActivity(), url, sites.get(which));
				Tracker.getSession().trackGoodsEvent(Tracker.GoodsEvent.Buy, _name);
				Tracker.getSession().trackPageView(url, "Goods_Android");
				dialog.dismiss();
			}
		});
		builder.show();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if( mImageDownloadTask != null ) {
			// cancel(false) lets a running fetch finish, but AsyncTask then calls onCancelled
			// instead of onPostExecute. No bitmap is set after the fragment is destroyed.
			mImageDownloadTask.cancel(false);
			mImageDownloadTask = null;
		}
	}

	@Override
	public boolean isFireActionOnSameAction() {
		return true;
	}

	/**
	 * Loads the thumbnail when there is no stored blob. It shows a loading image first, fetches
	 * _imageUrl off the main thread, then decodes the result on the main thread.
	 */
	private class ImageDownloadTask extends AsyncTask<Void, Void, byte[]> {

		@Override
		protected void onPreExecute() {
			if( !isCancelled() ) {
				mThumbnailView.setImageResource(R.drawable.default_rss_loading);
			}
		}

		@Override
		protected byte[] doInBackground(Void... params) {
			byte[] bytes = null;
			if( !isCancelled() && !TextUtils.isEmpty(_imageUrl) ) {
				final HttpClient http = new HttpClient();
				try {
					// A network failure is swallowed and leaves bytes null, so the loading image
					// stays in place.
					bytes = http.getBinary(_imageUrl);
				} catch (HttpNetworkException e) {
				}
			}
			return bytes;
		}

		@Override
		protected void onPostExecute(byte[] result) {
			// The result is null when the task was cancelled before fetching, when the URL is
			// empty, or when the fetch failed. An empty array is skipped as well.
			if( !isCancelled() && !isDetached() && result != null && result.length > 0 ) {
				setImageBitmap(result);
			}
		}

	}

}
