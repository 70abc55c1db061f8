/*
 * Shows the main header bar: a configurable background and overlay, a title as image or
 * auto-shrinking text, and optional back, share, Twitter-follow, search and progress controls.
 * onCreateView finds the views and hides the optional ones, showing search only when the app
 * setting allows it. onActivityCreated then styles them from the arguments bundle, so it relies on
 * onCreateView having run. At runtime callers toggle the buttons; setSocialShareEnabled and
 * setTwitterFollowEnabled store the text, URL and screen name that the click listeners read later,
 * and disableSocialAction clears the share values.
 */
package com.ixvabex.android.reagepro.music.header;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ixvabex.android.lib.widget.AutoshrinkTextView;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.search.NewSearchFragment;

import java.net.URLEncoder;

import jp.co.garvebex.SPA000414.R;

public class HeaderFragment extends Fragment implements CustomizableHeader {
    private View _viewBackground;
    private View _viewBackgroundOverlay;
    private LinearLayout _viewTitleContainer;
    private View _viewTitleImage;
    private AutoshrinkTextView _viewTitleText;
    private ImageButton _viewShareButton;
    private ImageButton _viewFollowButton;
    private ImageButton _viewSearchButton;
    private ProgressBar _viewProgress;
    private ImageButton _viewBackButton;
    private String _shareText;
    private String _shareUrl;
    private String _followScreenName;
    /**
     * While registered through setAutoTitleAdjust, this runs on every layout pass and narrows the
     * title when it would overrun the header beside the back button.
     */
    private ViewTreeObserver.OnGlobalLayoutListener _globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            final int textWidth = _viewTitleText.getWidth();
            final int headerWidth = _viewBackgroundOverlay.getWidth();
            final int buttonWidth = _viewBackButton.getWidth();
            // Room for the title is header width minus back button width minus two title margins;
            // for example header 480, button 60 and margin 10 give 400, so a 450-pixel title is
            // narrowed.
            final int availableTextWidth = headerWidth - buttonWidth -
                    (int) getResources().getDimension(R.dimen.webview_title_margin) * 2;
            if (textWidth > availableTextWidth) {
                LinearLayout.LayoutParams lp =
                        (LinearLayout.LayoutParams) _viewTitleText.getLayoutParams();
                // The title is moved to start where the back button ends, and its width leaves
                // room for the progress bar and one more margin: with a 40-pixel progress bar, 400
                // - 40 - 10 = 350.
                lp.leftMargin = _viewBackButton.getRight();
                lp.width = availableTextWidth - _viewProgress.getWidth() -
                        (int) getResources().getDimension(R.dimen.webview_title_margin);
                _viewTitleText.setLayoutParams(lp);
            }
        }
    };
    /**
     * Opens a share dialog whose choices depend on the stored URL, then builds the chosen
     * service's share link from _shareText and _shareUrl.
     */
    private View.OnClickListener _socialShareListener = new View.OnClickListener() {
        private final String[] SERVICES = new String[] { "Twitter", "Facebook", "mixi" };
        private final String[] SERVICES_WITHOUT_URL = new String[] { "Twitter", "mixi" };

        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.share_dialog_title);
            // Facebook's link is built around the URL, so it is left out when no URL is stored;
            // the tapped index is looked up in this same array, keeping the choice and the list in
            // step.
            final String[] services = (TextUtils.isEmpty(_shareUrl))
                    ? SERVICES_WITHOUT_URL : SERVICES;
            builder.setItems(services, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String url = null;

                    String service = services[which];
                    if (service.equals("Twitter")) {
                        // Text and URL are each URL-encoded and joined by an encoded space
                        // ("%20"); the URL part is dropped when empty.
                        url = String.format("https://twitter.com/intent/tweet?text=%s",
                                URLEncoder.encode(_shareText) +
                                ((TextUtils.isEmpty(_shareUrl))? "" : "%20" + URLEncoder.encode(_shareUrl)));
                    } else if (service.equals("Facebook")) {
                        url = String.format("https://www.facebook.com/share.php?u=%s&t=%s",
                                URLEncoder.encode(_shareUrl),
                                URLEncoder.encode(_shareText));
                    } else if (service.equals("mixi")) {
                        // mixi's status joins text and URL with a plain space and without
                        // encoding.
                        url = String.format("https://mixi.jp/simplepost/voice?status=%s",
                                _shareText + ((TextUtils.isEmpty(_shareUrl))? "" : " " + _shareUrl));
                    }
                    // The built link and the service name go to Util.handleUrlOpen, then the same
                    // link is recorded as a page view under "SNS_Share".
                    Util.handleUrlOpen(getActivity(), url, services[which]);

                    //tracking
                    Tracker.getSession().trackPageView(url, "SNS_Share");
                }
            });
            builder.show();
        }
    };
    /**
     * Opens the stored screen name's Twitter page through a view intent; setTwitterFollowEnabled
     * must have stored the name first.
     */
    private View.OnClickListener _followListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW, 
                    Uri.parse(String.format("https://twitter.com/%s", _followScreenName)));
            startActivity(intent);
        }
    };
    /**
     * Opens the search screen as the menu content and hands it this header's own arguments, after
     * turning off exit-on-back and marking the menu open.
     */
    private View.OnClickListener _searchListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
        	NewSearchFragment fragment = new NewSearchFragment();
			fragment.setArguments(getArguments());
			((BaseActivity)getActivity()).setExitOnBack(false);
	        ((BaseActivity) getActivity()).setMenuOpened(true);
			((BaseActivity)getActivity()).setMenuContent(fragment,
					null, 3);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.header, container, false);
        _viewBackground = view.findViewById(R.id.header_background);
        _viewBackgroundOverlay = view.findViewById(R.id.header_background_overlay);
        _viewTitleContainer = (LinearLayout) view.findViewById(R.id.header_title);
        _viewTitleImage = view.findViewById(R.id.header_title_image);
        _viewTitleText = (AutoshrinkTextView) view.findViewById(R.id.header_title_text);
        _viewShareButton = (ImageButton) view.findViewById(R.id.header_share_button);
        // Share and follow start hidden and appear only through setSocialShareEnabled and
        // setTwitterFollowEnabled; the back button and progress bar also start hidden.
        _viewShareButton.setVisibility(View.GONE);
        _viewShareButton.setOnClickListener(_socialShareListener);
        _viewFollowButton = (ImageButton) view.findViewById(R.id.header_follow_button);
        _viewFollowButton.setVisibility(View.GONE);
        _viewFollowButton.setOnClickListener(_followListener);
        _viewSearchButton = (ImageButton) view.findViewById(R.id.header_search_button);
        _viewSearchButton.setOnClickListener(_searchListener);
        
        // Search shows unless the setting is exactly "false", which is also the fallback used when
        // the setting is absent.
        String searchEnabled = ConfigurationManager.getInstance(getActivity()).getString("default_use_search", "false");
        if("false".equals(searchEnabled)){
        	_viewSearchButton.setVisibility(View.GONE);
        }else{
        	_viewSearchButton.setVisibility(View.VISIBLE);
        }
        _viewBackButton = (ImageButton) view.findViewById(R.id.header_back_button);
        _viewBackButton.setVisibility(View.GONE);
        _viewProgress = (ProgressBar) view.findViewById(R.id.header_progress);
        _viewProgress.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments the layout's own styling stays in place.
        if (args == null) {
            return;
        }
        final ConfigurationManager manager = ConfigurationManager.getInstance(getActivity());

        // Color 0 is fully transparent in ARGB and is the fallback when no header background color
        // is configured.
        _viewBackground.setBackgroundColor(manager.getColor(args, "header_background_color", 0));
        Drawable overlay = manager.getDrawable(args, "header_background_overlay");
        // An overlay with no intrinsic height gets the default header height as its minimum, so
        // the bar does not collapse.
        if (overlay.getIntrinsicHeight() <= 0) {
            _viewBackgroundOverlay.setMinimumHeight(
                    getResources().getDimensionPixelSize(R.dimen.default_header_height));
        }
        _viewBackgroundOverlay.setBackgroundDrawable(overlay);
        // Title alignment falls back to centered, and title color falls back to black.
        _viewTitleContainer.setGravity(
                manager.getGravity(args, "header_title_position", Gravity.CENTER));
        _viewTitleText.setTextColor(
                manager.getColor(args, "header_title_text_color", Color.BLACK));
    }

    @Override
    public void setTitleDrawable(Drawable drawable) {
        _viewTitleImage.setBackgroundDrawable(drawable);
    }
    
    @Override
    public void setTitleText(String text) {
    	// The size unit is pixels because getDimensionPixelSize has already converted the
    	// dimension; the default unit would scale it a second time.
    	_viewTitleText.setText(text);
    	// デフォルトのヘッダーテキストサイズでタイトルを表示
    	_viewTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.default_header_text_size));
    }

    public String getTitleText() {
    	return _viewTitleText.getText().toString();
    }

    /**
     * Adds or removes the shared title-fitting listener on the title's tree observer; once added,
     * it fires on each layout until it is removed.
     */
    public void setAutoTitleAdjust(boolean enable) {
        ViewTreeObserver observer = _viewTitleText.getViewTreeObserver();
        if (enable) {
            observer.addOnGlobalLayoutListener(_globalLayoutListener);
        } else {
            observer.removeGlobalOnLayoutListener(_globalLayoutListener);
        }
    }

    public void setBackButtonEnabled(boolean enabled) {
        _viewBackButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setBackButtonListener(View.OnClickListener listener) {
        _viewBackButton.setOnClickListener(listener);
    }

    public void showProgress() {
        _viewProgress.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        // INVISIBLE, unlike the GONE used at creation, keeps the progress bar's space, so the
        // title does not shift when progress shows and hides again.
        _viewProgress.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setSocialShareEnabled(String text, String url) {
        _shareText = text;
        _shareUrl = url;

        // Text and URL are stored on every call, but the button is shown only for a non-empty,
        // valid URL; an invalid URL does not hide a button already shown.
        if (url != null && url.length() != 0 && URLUtil.isValidUrl(url)) {
            _viewShareButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the follow button and stores the name that the follow listener puts into the Twitter
     * link.
     */
    public void setTwitterFollowEnabled(String screenName) {
        _viewFollowButton.setVisibility(View.VISIBLE);
        _followScreenName = screenName;
    }

    /**
     * Hides both share and follow and clears the share text and URL; the follow screen name is
     * kept.
     */
    public void disableSocialAction() {
        _viewShareButton.setVisibility(View.GONE);
        _viewFollowButton.setVisibility(View.GONE);
        _shareText = null;
        _shareUrl = null;
    }
    
    public void setSearchEnabled() {
    	_viewSearchButton.setVisibility(View.VISIBLE);
    }
    
    public void setSearchDisabled() {
    	_viewSearchButton.setVisibility(View.GONE);
    }

    /**
     * Meets the interface by also hiding the follow button, not only the share button.
     */
    @Override
    public void disableSocialShare() {
        disableSocialAction();
    }
}
