/*
 * Bottom menu bar with three buttons ("more", sub and share), each opening its own menu fragment
 * through BaseActivity.setMenuContent with the slot value 0, 1 or 2. The button views, the sub
 * menu items and the fragments handed to the sub and share menus are static, so other code can set
 * menu content and re-enable the buttons without holding an instance. A click makes its button
 * unclickable; onResume and the start of any transition animation make all three clickable again.
 * disableShareMenu and disableSubMenu switch an icon between its active and inactive images, taken
 * from configuration first and from localized drawables otherwise.
 */
package com.ixvabex.android.reagepro.music.menu;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Util;

import java.util.EnumSet;
import java.util.List;

import jp.co.garvebex.SPA000414.R;

public class ListMenuFragment extends AbstructMenuFragment {
	private String TAG = ListMenuFragment.class.getSimpleName();
	// メンバー変数
	private static FrameLayout _moreButton = null;
	private static FrameLayout _subButton = null;
	private static FrameLayout _shareButton = null;
	private static Fragment _fragmentSub = null;
	private static Fragment _fragmentShare = null;
	private static List<String> _subMenuItem = null;
	/**
	 * Chooses the share click path: true opens ListMenuShareFragment, false calls shareClick on
	 * the registered share fragment directly.
	 */
	private static boolean _isSchedule = false;
	/**
	 * Copied into the share menu's arguments under "is_share_social" when that menu opens.
	 */
	private static boolean hasShareSocial = false;

	/**
	 * Passed to ContainShare.shareClick; this class only sends Social_Share.
	 */
	public static enum ShareType {
		Social_Share,
		Scheduel_Share;
	}

	private MultipleLanguagesManager _multipleLanguagesManager;
	private ImageView _subMenuMask = null;
	private ImageView _shareMenuMask = null;
	private ImageView _subMenuImg = null;
	private ImageView _shareMenuImg = null;
	
	public static void setShareSocial(boolean f) {
		hasShareSocial = f;
	}
	
	public static boolean hasShareSocial() {
		return hasShareSocial;
	}

	public ListMenuFragment() {
		super(R.layout.menu_listmenu_item);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu_listmenu, container, false);
		
		// Stored here because onCreateView runs before onActivityCreated, which needs it for the
		// icon drawables.
		_multipleLanguagesManager = MultipleLanguagesManager.getInstance(getActivity());

		return view;
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		
		View view = getView();
		ConfigurationManager config = ConfigurationManager.getInstance(getActivity());
		Bundle arguments = getArguments();
		
		ImageView moreImg = null;
		
		_moreButton = (FrameLayout)view.findViewById(R.id.more);
		_subButton = (FrameLayout)view.findViewById(R.id.sub);
		_shareButton = (FrameLayout)view.findViewById(R.id.share);
		
		FrameLayout listViewLayout = (FrameLayout)view.findViewById(R.id.menu_background_new_menu);
		// A clickable view consumes its touch events, so taps on the bar background are handled by
		// the bar itself.
		listViewLayout.setClickable(true);
		
		_subMenuMask = (ImageView)view.findViewById(R.id.sub_icon_mask);
		_shareMenuMask = (ImageView)view.findViewById(R.id.share_icon_mask);
		
		_subMenuImg = (ImageView)view.findViewById(R.id.sub_icon);
		_shareMenuImg = (ImageView)view.findViewById(R.id.share_icon);
		moreImg = (ImageView)view.findViewById(R.id.more_icon);

		// The configured image is used only when it loads as a BitmapDrawable; a null result or
		// another drawable type (ClassCastException) falls back to the localized "main" resource,
		// as does a missing key.
		if(config.getString("manubar_main_image", null) != null){
			try{
				BitmapDrawable  bmp = (BitmapDrawable)ConfigurationManager.getInstance(getActivity()).loadDrawable(config.getString("manubar_main_image", null));
				if(bmp != null){
					moreImg.setImageBitmap(bmp.getBitmap());
				}else {
					moreImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("main"));
				}
			}catch (ClassCastException e) {
				moreImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("main"));
			}
		}else{
			moreImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("main"));
		}
		_subMenuImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("sub"));
		_shareMenuImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("share"));
	
		
		// Black and cyan are used when the keys are absent; sub and share read the same key, so
		// they always share one colour.
		_moreButton.setBackgroundColor(config.getColor("default_navi_background_color", Color.BLACK));
		_subButton.setBackgroundColor(config.getColor("default_navi_background2_color", Color.CYAN));
		_shareButton.setBackgroundColor(config.getColor("default_navi_background2_color", Color.CYAN));
		
		_moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each click builds a new fragment that reuses this fragment's arguments.
					Fragment fragment = new ListMenuListFragment();
					fragment.setArguments(getArguments());

					((BaseActivity)getActivity()).setExitOnBack(false);
					((BaseActivity)getActivity()).setMenuOpened(true);
					((BaseActivity)getActivity()).setMenuContent( 
							fragment,
							EnumSet.noneOf(BaseActivity.Component.class),
							0);
					// The button stays unclickable until setMenuEnable, onResume or the next
					// animation start turns it back on.
					_moreButton.setClickable(false);
				}
			}
		);
		
		_subButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The sub menu receives the static item list, already ellipsized by
					// setSubMenuContent, plus the fragment registered there.
					Fragment fragment = new ListMenuSubFragment(_subMenuItem, _fragmentSub);
					fragment.setArguments(getArguments());

					((BaseActivity)getActivity()).setExitOnBack(false);
					((BaseActivity)getActivity()).setMenuOpened(true);
					((BaseActivity)getActivity()).setMenuContent( 
							fragment,
							EnumSet.noneOf(BaseActivity.Component.class),
							1);
					_subButton.setClickable(false);
				}
			}
		);
		
		_shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(_isSchedule){
					
						Fragment fragment = new ListMenuShareFragment(_fragmentShare);
						
						Bundle bundle = getArguments();
						// getArguments returns this fragment's own Bundle, so the flag is also
						// written into this fragment's arguments and shared with the new fragment.
						bundle.putBoolean("is_share_social", hasShareSocial());
						fragment.setArguments(bundle);
	
						((BaseActivity)getActivity()).setExitOnBack(false);
						((BaseActivity)getActivity()).setMenuOpened(true);
						((BaseActivity)getActivity()).setMenuContent( 
								fragment,
								EnumSet.noneOf(BaseActivity.Component.class),
								2);
						_shareButton.setClickable(false);
					}else{
						((ContainShare) _fragmentShare).shareClick(ShareType.Social_Share);
					}
				}
			}
		);
	}
	
	@Override
	protected int getDefaultHeight() {
		return getResources().getDimensionPixelSize(R.dimen.default_menu_listmenu_height);
	}
	
	/**
	 * Only _moreButton is checked because all three buttons are assigned together in
	 * onActivityCreated and cleared together in onDestroyView.
	 */
	public static void setMenuEnable(){
		if(_moreButton != null){
			_moreButton.setClickable(true);
			_subButton.setClickable(true);
			_shareButton.setClickable(true);
		}
	}
	
	/**
	 * When flag is true the mask becomes clickable and the icon switches to the inactive image;
	 * when false the mask stops being clickable and the active image returns. Both branches set
	 * the mask background to transparent. Before onActivityCreated the mask is null and the call
	 * does nothing.
	 */
	public void disableShareMenu(boolean flag){
		ConfigurationManager config = ConfigurationManager.getInstance(getActivity());
		if(_shareMenuMask != null){
			if(flag){

				String color = "#4c4c4c";
				TypedValue alpha = new TypedValue();
				getResources().getValue(R.dimen.sub_menu_alpha_value, alpha, true);
				color = Util.addAlpha(color, alpha.getFloat()); 
				_shareMenuMask.setBackgroundColor(Color.TRANSPARENT);
				_shareMenuMask.setClickable(true);
				
				// The same load order as the main icon applies: a configured BitmapDrawable first,
				// otherwise the localized "share_disable" resource.
				if(config.getString("manubar_share_inactive_image", null) != null){
					try{
						BitmapDrawable  bmp = (BitmapDrawable)ConfigurationManager.getInstance(getActivity()).loadDrawable(config.getString("manubar_share_inactive_image", null));
						if(bmp != null){
							_shareMenuImg.setImageBitmap(bmp.getBitmap());
						}else {
							_shareMenuImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("share_disable"));
						}
					}catch (ClassCastException e) {
						_shareMenuImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("share_disable"));
					}
				}else{
					_shareMenuImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("share_disable"));
				}
			}else{
				_shareMenuMask.setBackgroundColor(Color.TRANSPARENT);
				_shareMenuMask.setClickable(false);
				
				// A null result, a non-bitmap drawable or a missing key all fall back to the
				// localized "share" resource.
				if(config.getString("manubar_share_active_image", null) != null){
					try{
						BitmapDrawable  bmp = (BitmapDrawable)ConfigurationManager.getInstance(getActivity()).loadDrawable(config.getString("manubar_share_active_image", null));
						if(bmp != null){
							_shareMenuImg.setImageBitmap(bmp.getBitmap());
						}else {
							_shareMenuImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("share"));
						}
					}catch (ClassCastException e) {
						_shareMenuImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("share"));
					}
				}else{
					_shareMenuImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("share"));
				}
			}
		}
	}
	
	/**
	 * Works like disableShareMenu, but for the sub icon and its "sub" / "sub_disable" images; the
	 * guard here is on _subMenuImg.
	 */
	public void disableSubMenu(boolean flag){
		ConfigurationManager config = ConfigurationManager.getInstance(getActivity());
		if(_subMenuImg != null){
			if(flag){
				String color = "#4c4c4c";
				TypedValue alpha = new TypedValue();
				getResources().getValue(R.dimen.sub_menu_alpha_value, alpha, true);
				color = Util.addAlpha(color, alpha.getFloat()); 
				_subMenuMask.setBackgroundColor(Color.TRANSPARENT);
				_subMenuMask.setClickable(true);
				
				if(config.getString("manubar_sub_inactive_image", null) != null){
					try{
						BitmapDrawable  bmp = (BitmapDrawable)ConfigurationManager.getInstance(getActivity()).loadDrawable(config.getString("manubar_sub_inactive_image", null));
						if(bmp != null){
							_subMenuImg.setImageBitmap(bmp.getBitmap());
						}else {
							_subMenuImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("sub_disable"));
						}
					}catch (ClassCastException e) {
						_subMenuImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("sub_disable"));
					}
				}else{
					_subMenuImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("sub_disable"));
				}
			}else{
				_subMenuMask.setBackgroundColor(Color.TRANSPARENT);
				_subMenuMask.setClickable(false);
				
				if(config.getString("manubar_sub_active_image", null) != null){
					try{
						BitmapDrawable  bmp = (BitmapDrawable)ConfigurationManager.getInstance(getActivity()).loadDrawable(config.getString("manubar_sub_active_image", null));
						if(bmp != null){
							_subMenuImg.setImageBitmap(bmp.getBitmap());
						}else {
							_subMenuImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("sub"));
						}
					}catch (ClassCastException e) {
						_subMenuImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("sub"));
					}
				}else{
					_subMenuImg.setImageResource(_multipleLanguagesManager.getDrawableResourceIdentifier("sub"));
				}
				

			}
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();

		// Re-enables the buttons after a menu opened from one has closed and this fragment resumes.
		if(_moreButton != null){
			_moreButton.setClickable(true);
			_subButton.setClickable(true);
			_shareButton.setClickable(true);
		}
		
	}
	
	@Override
	public void onDestroyView(){
		View view = getView();
		// Drops the shared button references only when they still belong to this view.
		if(view != null && _moreButton != null && view.findViewById(R.id.more) == _moreButton){
			_moreButton = null;
			_subButton = null;
			_shareButton = null;
		}
		// super is called last so that getView still returns this fragment's view for the check
		// above.
		super.onDestroyView();
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// When the base class supplies no animation, the nextAnim resource is loaded; if nextAnim
		// is 0 as well, null is returned and none of the hooks below run.
		Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
		
		if (animation == null && nextAnim != 0) {
			animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
		}
		
		if (animation != null) {
			// Forwards the animation events to the overridable hooks, so subclasses can react
			// without replacing this method.
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					onAnimationStarted();
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					onAnimationEnded();
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {
					onAnimationRepeated();
				}
			});
		}
		
		return animation;
	}
	
	/**
	 * The hooks only log, and only when Util._DEBUG is set.
	 */
	protected void onAnimationRepeated(){
		if(Util._DEBUG){
			Log.d(TAG, "onAnimationRepeated");
		}
	}
	
	protected void onAnimationEnded(){
		if(Util._DEBUG){
			Log.d(TAG, "onAnimationEnded");
		}
	}
	
	protected void onAnimationStarted(){
		if(Util._DEBUG){
			Log.d(TAG, "onAnimationStarted");
		}
		// Every enter or exit transition re-enables the "more", sub and share buttons.
		setMenuEnable();
	}


	/**
	 * Both values are read at click time, so a later call changes what the next share click does.
	 */
	public static void setShareMenuContent(Fragment fragment, boolean isSchedule){
		_fragmentShare = fragment;
		_isSchedule = isSchedule;
	}
	
	/**
	 * A null list keeps the previous items, while the fragment is replaced on every call, even by
	 * null.
	 */
	public static void setSubMenuContent(List<String> subMenuItem, Fragment fragmentSubMenu){
		if (subMenuItem != null) {
			_subMenuItem = ellipsizeSubMenu(subMenuItem);
		}
		_fragmentSub = fragmentSubMenu;
	}
	
	public static FrameLayout getShareMenu() {
		return _shareButton;
	}

	/**
	 * The caller's list is changed in place through set, with each entry replaced by
	 * Util.ellipsize(entry, 17, true), so the list must support set; an unmodifiable list throws
	 * UnsupportedOperationException.
	 */
	private static List<String> ellipsizeSubMenu(List<String> subMenuItem) {

		if (subMenuItem == null) {
			return null;
		}
		for (int i = 0; i < subMenuItem.size(); i++) {
			subMenuItem.set(i, Util.ellipsize(subMenuItem.get(i), 17, true));
		}
		return subMenuItem;
	}
}
