/*
 * Shows a video with its description, category and date, all read from the fragment arguments in
 * onCreateView and colored with the arguments' "text_color". onPause replaces the web view's
 * content with an empty page and sets _cleared, and onResume then reloads the video. Together they
 * stop playback while the screen is hidden.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.widget.YoutubeWebView;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.garvebex.SPA000414.R;

public class YoutubeDetailFragment extends CustomizableFragment {
    /**
     * No locale is given, so the default locale is used for year.month.day.
     */
    private static SimpleDateFormat _dateFormat
        = new SimpleDateFormat("yyyy.MM.dd");
    
    private String _url;
    private String _description, _category;
    /**
     * getLong gives 0 when the key is missing, so the start of the epoch is shown rather than
     * hiding the date.
     */
    private long _pubDate;
    private int _textColor;
    private YoutubeWebView _webView;
    /**
     * False on the first resume, so the video loaded in onCreateView is not loaded twice.
     */
    private boolean _cleared;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.contents_info_youtube_detail, parent, false);
        
        // リソースのセットアップ
        TextView description = (TextView) root.findViewById(R.id.youtube_detail_description);
        TextView pubdateLabel = (TextView) root.findViewById(R.id.youtube_detail_pubDate_label);
        TextView pubdateValue = (TextView) root.findViewById(R.id.youtube_detail_pubDate_value);
        TextView categoryLabel = (TextView) root.findViewById(R.id.youtube_detail_category_label);
        TextView categoryValue = (TextView) root.findViewById(R.id.youtube_detail_category_value);
        _webView = (YoutubeWebView) root.findViewById(R.id.youtube_detail_webview);

        // カラーの設定
        Bundle settings = getArguments();
        // Missing "text_color" falls back to black for every label.
        _textColor = ConfigurationManager.getInstance(getActivity())
            .getColor(settings, "text_color", Color.BLACK);
        _url = settings.getString("_url");
        _description = settings.getString("_description");
        _category = settings.getString("_category");
        _pubDate = settings.getLong("_pubDate");
        
        description.setTextColor(_textColor);
        pubdateLabel.setTextColor(_textColor);
        pubdateValue.setTextColor(_textColor);
        categoryLabel.setTextColor(_textColor);
        categoryValue.setTextColor(_textColor);
        
        // Youtube再生指定
        _webView.loadYoutubeMovie(_url);
        
        // Description等の設定
        description.setText(_description);
        categoryValue.setText(_category);
        // Formatted in the device's default time zone.
        pubdateValue.setText(_dateFormat.format(new Date(_pubDate)));
        
        return root;
        
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // 一時停止で空にしたWebViewを再読み込みする
        if (_cleared) {
            // Reset before reloading so only the resume right after a pause reloads.
            _cleared = false;
            _webView.loadYoutubeMovie(_url);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // WebViewの内容を空にする
        _webView.loadData("", "text/html", "UTF-8");
        // Marks the empty content for onResume to replace.
        _cleared = true;
    }
}
