/*
 * Base fragment that reads title and background settings from its arguments and applies them to
 * the screen each time it resumes. onActivityCreated loads the values through
 * ConfigurationManager, so it must run before onResume; until then the drawables and texts are
 * null and trim is true. onResume pushes the title to the header fragment with id R.id.header and
 * the background to the hosting CustomizableActivity. A root view registered with setRootView is
 * passed to BaseActivity.cleanupView in onDestroy.
 */
package com.ixvabex.android.reagepro.music.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.CustomizableActivity;
import com.ixvabex.android.reagepro.music.header.CustomizableHeader;

import jp.co.garvebex.SPA000414.R;

public abstract class CustomizableFragment extends Fragment {
    private Drawable _titleDrawable = null;
    private String _titleText = null;
    private String _titleTextFromHome = null;

    private Drawable _backgroundDrawable = null;
    private Drawable _backgroundOverlayDrawable = null;

    private boolean _backgroundTrim = true; /** default = true */

    /**
     * Set only in onAttach when the context is an Activity; an Activity that is not a
     * FragmentActivity makes that cast throw ClassCastException.
     */
    public FragmentActivity  activity;

    private int TITLE_MAX_LENGTH = 11;
    /**
     * Only consulted in onResume when no title text is configured.
     */
    private boolean isTitleOverwrite = true;  //default true

    /**
     * タイトルを上書きするかどうかの設定を取得
     * @return タイトルを上書きするか否か
     */
    public boolean isTitleOverwrite() {
        return isTitleOverwrite;
    }

    /**
     * タイトルを上書きするかどうかを設定する
     * @param fallback タイトルを上書きするか否か
     */
    public void setTitleOverwrite(boolean fallback) {
        isTitleOverwrite = fallback;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            this.activity =(FragmentActivity) context;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final ConfigurationManager configurationManager = ConfigurationManager.getInstance(getActivity());
        final Bundle args = getArguments();

        _titleDrawable = configurationManager.getDrawable(args, "contents_title");

        _titleText = configurationManager.getString(args, "contents_title_text",null);
        _titleTextFromHome = configurationManager.getString(args, "contents_title_text_from_home", null);

        // The home-supplied title text, when present, replaces contents_title_text.
        if (_titleTextFromHome != null) {
            _titleText = _titleTextFromHome;
        }

        _backgroundDrawable = configurationManager.getDrawable(getArguments(), "contents_background");
        // Boolean.parseBoolean is true only for "true" in any letter case, so a value such as
        // "yes" turns trimming off; a missing key falls back to "true".
        _backgroundTrim = Boolean.parseBoolean(configurationManager.getString(getArguments(), "contents_background_trim", "true"));
        _backgroundOverlayDrawable = configurationManager.getDrawable(getArguments(), "contents_background_overlay");
    }

    @Override
    public void onResume() {
        super.onResume();

        // If no header is found, the title is skipped but the background is still applied below.
        CustomizableHeader header = ((CustomizableHeader) getFragmentManager().findFragmentById(R.id.header));
        if (header != null) {
            if (_titleDrawable != null)header.setTitleDrawable(_titleDrawable);
            // With no title text, the header receives null only when overwriting is enabled;
            // otherwise its current title is left unchanged.
            if (_titleText != null) {
                header.setTitleText(_titleText);
            }else{
                /** 画面遷移後タイトルを上書きするかどうかを判断する */
                if (isTitleOverwrite()) header.setTitleText(_titleText);
            }
        }
        setBackgroundDrawable(_backgroundDrawable, _backgroundTrim);
        setBackgroundOverlayDrawable(_backgroundOverlayDrawable);
    }

    /**
     * The host activity must be a CustomizableActivity, or this cast throws ClassCastException.
     */
    protected void setBackgroundDrawable(Drawable drawable, boolean trim) {
        ((CustomizableActivity) getActivity()).setContentsBackground(drawable, trim);
    }

    protected Drawable getBackgroundDrawable() {
        return _backgroundDrawable;
    }

    protected  void  setBackgroundOverlayDrawable(Drawable drawable){
        // TODO 未実装
    }

    protected Drawable getBackgroundOverlayDrawable(){
        return  _backgroundOverlayDrawable;
    }

    /**
     * 同じ処理があった場合も処理を実行するモード
     * @return 同じ処理があった場合に実行するか否か
     */
    public boolean isFireActionOnSameAction() {
        // Returns false here; subclasses override it to change the mode.
        return false;
    }


    private View rootView = null;

    /**
     * The stored view is released through BaseActivity.cleanupView in onDestroy.
     */
    public void setRootView(View view) {
        rootView = view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 保持しているルートビューを解放する
        if (rootView != null) {
            BaseActivity.cleanupView(rootView);
        }
    }
}
