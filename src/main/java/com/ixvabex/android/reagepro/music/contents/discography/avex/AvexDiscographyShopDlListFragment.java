/*
 * Shows a list, built in code, whose rows come from AvexMusicProductShopDlAdapter for one product
 * code, store type, disc and track. These values are written to the instance state and read back
 * in onCreate, so a re-created fragment shows the same rows. A right swipe on the list goes back,
 * and both activity menu buttons are hidden while the list is shown.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicData;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicProductShopDlAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;

import jp.co.garvebex.SPA000414.R;

public class AvexDiscographyShopDlListFragment extends CustomizableFragment {

	private String _prodCD;
	private AvexMusicData _musicData;
	private int _storeType;

	private int _discNumber = 0;
	private int _trackNumber = 0;

	public AvexDiscographyShopDlListFragment() {
	}

	/**
	 * Disc and track stay 0 when the no-argument constructor is used and there is no saved state.
	 */
	public AvexDiscographyShopDlListFragment(String prodCD,
			AvexMusicData mData, int storeType, int discNumber, int trackNumber) {

		_prodCD = prodCD;
		_musicData = mData;
		_storeType = storeType;

		_discNumber = discNumber;
		_trackNumber = trackNumber;

	}

	/**
	 * A fragment that the system re-creates with the no-argument constructor gets its keys back
	 * from the state saved below.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			_prodCD = savedInstanceState.getString("_shop_prd_cd");
			_storeType = savedInstanceState.getInt("_shop_store_type");
			_discNumber = savedInstanceState.getInt("_shop_disc_number");
			_trackNumber = savedInstanceState.getInt("_shop_track_number");
			// The data object is not saved in the bundle, so it is taken from the shared instance.
			_musicData = AvexMusicData.getInstance(getActivity());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("_shop_prd_cd", _prodCD);
		outState.putInt("_shop_store_type", _storeType);
		outState.putInt("_shop_disc_number", _discNumber);
		outState.putInt("_shop_track_number", _trackNumber);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// No layout file is inflated; this list is the fragment's whole view.
		ListView shopListView = new ListView(getActivity());


		int backgroundColor = ConfigurationManager.getInstance(getActivity())
				.getColor(
						"default_contents_base_background_color",
						Color.WHITE);

		// The divider is drawn in the content background color, 10 pixels high, so rows appear
		// separated by plain background.
		shopListView.setDivider(new ColorDrawable(backgroundColor));
		shopListView.setDividerHeight(10);
		shopListView.setAdapter(new AvexMusicProductShopDlAdapter(this,
				R.layout.contents_discography_uir_product_shop_list, _musicData,
				_prodCD, _storeType, _discNumber, _trackNumber));

		// リストにパディングを設定
		shopListView.setPadding((int) getResources().getDimension(
				R.dimen.content_fragment_left), (int) getResources()
				.getDimension(R.dimen.content_fragment_top), (int) getResources()
				.getDimension(R.dimen.content_fragment_right),(int) getResources().getDimension(
						R.dimen.content_fragment_bottom));

		// どちらのボタンも消す
		((BaseActivity) getActivity()).disableShareMenu(true);
		((BaseActivity) getActivity()).disableSubMenu(true);

		// Listのドラッグ処理
		OnSwipeTouchListener listener = new OnSwipeTouchListener(
				((BaseActivity) getActivity()).getApplicationContext()) {

			// A right swipe pops back to the previous screen; a left swipe does nothing.
			@Override
			public void onSwipeRight() {
				((BaseActivity) getActivity()).performSwipeRightPopBack();
			}

			@Override
			public void onSwipeLeft() {
			}

		};
		// リスナー設定
		shopListView.setOnTouchListener(listener);

		return shopListView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
