/*
 * Base activity for modal screens. A subclass supplies the layout id; onCreate inflates it, finds
 * the two background image views and the header fragment, then initView adds a ModalHeaderFragment
 * built from the "header" configuration when none is present. setContent swaps fragments into the
 * content area with slide animations and puts each swap on the back stack. The background setters
 * and the social-share and title calls act on the views and header found in onCreate; the header
 * calls do nothing when no header fragment exists.
 */
package com.ixvabex.android.reagepro.music;

import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.header.ModalHeaderFragment;

import jp.co.garvebex.SPA000414.R;

import org.json.JSONObject;

public abstract class BaseModalActivity extends FragmentActivity
										implements CustomizableActivity {
	
    private ImageView mContentBackground;
    private ImageView mContentBackgroundOverlay;
    
	private ModalHeaderFragment mHeaderFragment;
	
	/**
	 * 画面ID
	 * @return
	 */
	protected abstract int getContentViewId();
	
	//========================================
	// Activity
	//========================================
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		mContentBackground = null;
        mContentBackgroundOverlay = null;
        
        super.onCreate(savedInstanceState);

        // The layout must contain the content_background, content_background_overlay and header
        // ids, or the lookups below return null.
        setContentView(getContentViewId());
        
        
        mContentBackground = (ImageView)findViewById(R.id.content_background);
        mContentBackgroundOverlay = (ImageView)findViewById(R.id.content_background_overlay);
        
        
        FragmentManager fm = getSupportFragmentManager();
    	// After recreation the framework may already hold the header fragment, and this lookup
    	// picks it up.
    	mHeaderFragment = (ModalHeaderFragment)fm.findFragmentById(R.id.header);
        
        initView();
    }
	
	//========================================
	// Configuration property setting.
	//========================================
	/**
	 * 画面初期化
	 */
	private void initView() {
		ConfigurationManager cm = ConfigurationManager.getInstance(getApplicationContext());
		
		FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = null;
        
        transaction = fm.beginTransaction();
        JSONObject headerConfig = cm.getJSONObject("header");
        // A header is added only when the configuration has a "header" object and no fragment
        // already sits in R.id.header, so a recreated activity does not get a second header.
        if(headerConfig != null) {
        	mHeaderFragment = (ModalHeaderFragment)fm.findFragmentById(R.id.header);
        	if(mHeaderFragment == null) {
        		mHeaderFragment = new ModalHeaderFragment();
				mHeaderFragment.setArguments(JSONConverter.toBundle(headerConfig));
				transaction.replace(R.id.header, mHeaderFragment);
        	}
        }
        // Committed even when nothing was added, which leaves an empty transaction.
        transaction.commit();
	}
	
	//========================================
	// Assistant methods
	//========================================
	/**
	 * フラグメントを指定画面のコンテンツ領域に配置する.
	 *
	 * @param fragment	表示させるフラグメント
	 */
	public void setContent(Fragment fragment) {
        // Delegates with a null title, so the current header title is kept.
        setContent(fragment, null);
	}
	
	/**
	 * フラグメントを指定画面のコンテンツ領域に配置する.
	 *
	 * @param fragment	表示させるフラグメント
	 * @param title	ヘッダータイトル
	 */
	public void setContent(Fragment fragment, String title) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // The third and fourth animations run when the back stack is popped, reversing the slide.
        transaction.setCustomAnimations(R.anim.fragment_slide_right_enter
				, R.anim.fragment_slide_left_exit
				, R.anim.fragment_slide_left_enter
				, R.anim.fragment_slide_right_exit);
        transaction.replace(R.id.content, fragment);
        if (!TextUtils.isEmpty(title)) {
        	// The title changes at once, before the transaction commits; an empty or null title
        	// leaves it unchanged.
        	setTitleText(title);
        }
        // Each call adds one back-stack entry, so Back restores the previous fragment.
        transaction.addToBackStack("backstack");
        transaction.commit();
    }
	
	//========================================
	// Methods implementation for CustomizableActivity
	//========================================
	public void setContentsBackground(Drawable background) {
		setContentsBackground(background, true);
	}
	
	public void setContentsBackground(Drawable background, boolean isFillParent) {
		if(background instanceof BitmapDrawable) {
			// The scale type is set only for bitmap drawables: fill crops the image to cover the
			// view, otherwise the image fits inside and the gaps show opaque black.
			if(isFillParent) {
				mContentBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				mContentBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
				mContentBackground.setBackgroundColor(0xFF000000);
			}
		}
		
		mContentBackground.setImageDrawable(background);
	}
    
	public void setContentsBackgroundOverlay(Drawable overlay) {
        if(overlay instanceof BitmapDrawable) {
        	// Scales the overlay so its intrinsic width matches the view width, e.g. a 540 px
        	// image in a 1080 px view gives a rate of 2.0 on both axes, keeping the aspect ratio.
        	float rate = (float)mContentBackgroundOverlay.getWidth() / (float)overlay.getIntrinsicWidth();
        	
        	Matrix matrix = new Matrix();
        	matrix.setScale(rate, rate);
        	
        	mContentBackgroundOverlay.setImageMatrix(matrix);
        }
		
		mContentBackgroundOverlay.setImageDrawable(overlay);
	}
	
	//========================================
	// Callback methods
	//========================================
	/**
	 * Social action enabling.
	 * @param message
	 * @param url
	 */
	public void setSocialShare(String message, String url) {
		if(mHeaderFragment != null) {
			mHeaderFragment.setSocialShareEnabled(message, url);
		}
	}
	
	/**
	 * Disables social shares.
	 */
	public void disableSocialAction() {
		if(mHeaderFragment != null) {
			mHeaderFragment.disableSocialShare();
		}
	}
	
	//========================================
	// Methods implementation for CustomizableActivity
	//========================================
	@Override
	public void setSocialShareEnabled(String message, String url) {
		setSocialShare(message, url);
	}
	
	@Override
	public void disableSocialShare() {
		disableSocialAction();
	}
	
	//========================================
	// Look
	//========================================
	/**
	 * タイトルに表示するテキストを設定します。
	 * 
	 * @param text	タイトルテキスト
	 */
	protected void setTitleText(String text) {
		if(mHeaderFragment != null) {
			mHeaderFragment.setTitleText(text);
		}
	}
}
