/*
 * Shows the shops selling one goods item as a ListView filled by CustomGoods2ShopListAdapter for
 * that item's id. The id comes from the constructor when the item detail opens this screen, or
 * from the "_item_id" argument in onCreate when the fragment is re-created. Either way it is set
 * before onCreateView builds the adapter. A right swipe on the list pops back through
 * BaseActivity.
 */
package com.ixvabex.android.reagepro.music.contents.goods;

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
import com.ixvabex.android.reagepro.music.contents.goods.adapter.CustomGoods2ShopListAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;

import jp.co.garvebex.SPA000414.R;

public class Goods2ShopListFragment extends CustomizableFragment{


	/**
	 * Item id whose shops are listed; it is null after the no-argument constructor until onCreate
	 * reads it.
	 */
	private String _prodCD;
	
	
	public Goods2ShopListFragment(String prodCD){
		
		_prodCD = prodCD;
	}

	/**
	 * The system uses this constructor when it re-creates the fragment.
	 */
	public Goods2ShopListFragment(){
	}

	/**
	 * A fragment that the system re-creates with the no-argument constructor reads its item from
	 * its arguments, as the item detail that opened it did.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (_prodCD == null) {
			_prodCD = getArguments().getString("_item_id");
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	ListView shopList = new ListView(getActivity());
		ConfigurationManager config = ConfigurationManager.getInstance(getActivity());
		int baseBgColor = config.getColor("default_contents_base_background_color", Color.WHITE);
		ColorDrawable div = new ColorDrawable(baseBgColor);
		shopList.setDivider(div);
		// Leaves 10-pixel gaps in the base background color between shop rows.
		shopList.setDividerHeight(10);	
		// The adapter gets this fragment, the shop row layout and the item id.
		CustomGoods2ShopListAdapter shopAdapter = new CustomGoods2ShopListAdapter(this, R.layout.contents_goods2_shop_list, _prodCD);
		shopList.setAdapter(shopAdapter);

		//メニュー操作の可否
		((BaseActivity)getActivity()).disableShareMenu(true);
		((BaseActivity)getActivity()).disableSubMenu(true);

		// スワイプの受け取り
        shopList.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext()) {
        	// A right swipe pops back; a left swipe does nothing.
        	@Override
			public void onSwipeRight() {
				((BaseActivity)getActivity()).performSwipeRightPopBack();
			}
        	@Override
        	public void onSwipeLeft() {
        	}
        });

        return shopList;
    }
    
    @Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onPause(){
		super.onPause();
	}

}
