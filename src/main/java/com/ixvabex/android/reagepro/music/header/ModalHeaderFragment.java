/*
 * Shows a simpler modal header with a configurable background, overlay and title text and an
 * optional share button. onCreateView finds the views, and onActivityCreated styles them from the
 * arguments bundle. setSocialShareEnabled stores the text and URL that the share dialog reads when
 * clicked, and disableSocialShare hides the button and clears them. Title images are not
 * supported: setTitleDrawable does nothing.
 */
package com.ixvabex.android.reagepro.music.header;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Util;

import java.net.URLEncoder;

import jp.co.garvebex.SPA000414.R;

public class ModalHeaderFragment extends Fragment implements CustomizableHeader {
    private View mViewBackground;
    private View mViewBackgroundOverlay;
    private ImageButton mViewShareButton;
    private TextView mViewTitleText;

    private String mShareText;
    private String mShareUrl;

    /**
     * Lists Twitter, Facebook and mixi when a URL is stored, or only Twitter and mixi when it is
     * empty, because Facebook's link is built around the URL.
     */
    private View.OnClickListener mSocialShareListener = new View.OnClickListener() {
        private final String[] SERVICES = new String[] { "Twitter", "Facebook", "mixi" };
        private final String[] SERVICES_WITHOUT_URL = new String[] { "Twitter", "mixi" };

        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.share_dialog_title);
            final String[] services = (TextUtils.isEmpty(mShareUrl))
                    ? SERVICES_WITHOUT_URL : SERVICES;
            builder.setItems(services, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String url = null;

                    // which indexes the same array the dialog was built from.
                    String service = services[which];
                    if (service.equals("Twitter")) {
                        // Twitter gets encoded text plus an encoded space and the encoded URL;
                        // Facebook gets the encoded URL and text; mixi gets raw text and URL
                        // joined by a space.
                        url = String.format("https://twitter.com/intent/tweet?text=%s",
                                URLEncoder.encode(mShareText) +
                                ((TextUtils.isEmpty(mShareUrl))? "" : "%20" + URLEncoder.encode(mShareUrl)));
                    } else if (service.equals("Facebook")) {
                        url = String.format("https://www.facebook.com/share.php?u=%s&t=%s",
                                URLEncoder.encode(mShareUrl),
                                URLEncoder.encode(mShareText));
                    } else if (service.equals("mixi")) {
                        url = String.format("https://mixi.jp/simplepost/voice?status=%s",
                                mShareText + ((TextUtils.isEmpty(mShareUrl))? "" : " " + mShareUrl));
                    }
                    // The built link and the service name go to Util.handleUrlOpen; unlike the
                    // main header, no page view is tracked.
                    Util.handleUrlOpen(getActivity(), url, services[which]);
                }
            });
            builder.show();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.modal_header, container, false);
        mViewBackground = view.findViewById(R.id.header_background);
        mViewBackgroundOverlay = view.findViewById(R.id.header_background_overlay);
        // The share button's starting visibility comes from the modal layout; here only
        // setSocialShareEnabled and disableSocialShare change it.
        mViewShareButton = (ImageButton) view.findViewById(R.id.header_share_button);
        mViewShareButton.setOnClickListener(mSocialShareListener);
        mViewTitleText = (TextView) view.findViewById(R.id.header_title_text);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments the layout's defaults stay in place.
        if (args == null) {
            return;
        }

        final ConfigurationManager manager = ConfigurationManager.getInstance(getActivity());
        mViewBackground.setBackgroundColor(
                manager.getColor(args, "header_background_color", 0));
        Drawable overlay = manager.getDrawable(args, "header_background_overlay");
        // An overlay without intrinsic height gets the default header height as its minimum, so
        // the bar does not collapse.
        if (overlay.getIntrinsicHeight() <= 0) {
            mViewBackgroundOverlay.setMinimumHeight(
                    getResources().getDimensionPixelSize(R.dimen.default_header_height));
        }
        mViewBackgroundOverlay.setBackgroundDrawable(overlay);
        mViewTitleText.setTextColor(
                manager.getColor(args, "header_title_text_color", Color.BLACK));
    }

    @Override
    public void setTitleDrawable(Drawable drawble) {}

    @Override
    public void setTitleText(String text) {
    	//空のときはタイトルを上書きしない
    	if(!TextUtils.isEmpty(text)){
    		mViewTitleText.setText(text);
    	}
    }

    public String getTitleText() {
    	return mViewTitleText.getText().toString();
    }

    @Override
    public void setSocialShareEnabled(String text, String url) {
        mShareText = text;
        mShareUrl = url;

        // Only a non-empty, valid URL reveals the button, but the values are stored either way.
        if (url != null && url.length() != 0 && URLUtil.isValidUrl(url)) {
            mViewShareButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void disableSocialShare() {
        mViewShareButton.setVisibility(View.GONE);
        mShareText = null;
        mShareUrl = null;
    }
}
