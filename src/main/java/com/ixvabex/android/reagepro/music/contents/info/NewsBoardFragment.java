/*
 * Shows items from a single RSS data source in an AdapterViewFlipper, set up as a news board. Its
 * background, icon and text colour come from the fragment arguments. Titles that contain a keyword
 * from the custom-list styles of the fire action have that keyword removed. Tapping a title either
 * reloads an InfoDetailFragment already on screen or fires the configured action with a new
 * InfoDetailFragment. The new fragment's arguments carry the item's link, raw title, displayed
 * title, description and publish date. onCreateView must run first, because onActivityCreated uses
 * the flipper and root view it creates.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvabex.android.lib.rss.RssAdapter;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.widget.AdapterViewFlipper;
import com.ixvabex.android.reagepro.music.ActionManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Tracker;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.garvebex.SPA000414.R;

public class NewsBoardFragment extends Fragment {
    private static final int NUM_LIMIT_NEWS = 5;
    private static final boolean SHOW_DETAIL_ON_CLICK = true;

    /**
     * These four fields are filled in onActivityCreated before the adapter is set, and the row
     * callbacks read them each time a row is built or clicked.
     */
    private Drawable _itemIcon;
    private int _itemTextColor;
    private String _fireUrl;
    private String _fireAction;

    /**
     * The array starts out empty, so searchCustomListRow finds no style when no fire action is
     * configured or the action cannot be found.
     */
    private ConfigurationManager.CustomListStyle[] _customLists = new ConfigurationManager.CustomListStyle[0];
    /**
     * The map caches title-to-style matches. Only titles that matched are stored, so a title with
     * no keyword is scanned again on every bind.
     */
    private Map<String, ConfigurationManager.CustomListStyle> _customListRows = new HashMap<String, ConfigurationManager.CustomListStyle>();

    private AdapterViewFlipper _flipper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contents_info_newsboard, container, false);
        _flipper = (AdapterViewFlipper) view.findViewById(R.id.flipper);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ConfigurationManager configManager = ConfigurationManager.getInstance(getActivity());
        Bundle args = getArguments();

        getView().findViewById(R.id.background).setBackgroundDrawable(
                configManager.getDrawable(args, "newsboard_background"));
        getView().findViewById(R.id.background_overlay).setBackgroundDrawable(
                configManager.getDrawable(args, "newsboard_background_overlay"));

        _itemIcon = configManager.getDrawable(args, "newsboard_icon");
        // The text colour falls back to black when "text_color" is not configured.
        _itemTextColor = configManager.getColor(args, "text_color", Color.BLACK);
        _fireUrl = args.getString("newsboard_fire_url");
        _fireAction = args.getString("newsboard_fire_action");

        String dataSourceKey = args.getString("data_source");
        // Without a "data_source" key, or when the source is not an RSS source, the flipper is
        // left with no adapter and the board stays empty.
        if (dataSourceKey != null) {
            DataSourceManager dsm = DataSourceManager.getInstance(getActivity());
            DataSourceManager.DataSourceInfo dsi = dsm.getDataSourceInfo(dataSourceKey);
            if (dsi instanceof DataSourceManager.RssDataSourceInfo) {
                if (_fireAction != null) {
                    ActionManager am = ActionManager.getInstance(getActivity());
                    ActionManager.ActionInfo ai = am.getActionInfo(_fireAction);
                    if (ai != null) {
                        // The custom-list styles come from the "items[0]" bundle in the fire
                        // action's argument bundle.
                        _customLists = ConfigurationManager.parseCustomLists(getActivity(), ai.getArgument().getBundle("items[0]"));
                    }
                }
                _flipper.setAdapter(new RssAdapter(getActivity(), R.layout.contents_info_newsboard_item,
                        ((DataSourceManager.RssDataSourceInfo)dsi).getFeedUrls(), null, NUM_LIMIT_NEWS, 0) {
                    @Override
                    public boolean bindFieldView(View view, Cursor cursor, int columnIndex) {
                        boolean res = false;

                        switch (view.getId()) {
                            case R.id.rss_title:
                                // The click listener is attached again on every bind, so the
                                // values it captures always come from the cursor row now bound to
                                // this view.
                                if (isShowDetailOnClick()) {
                                    final String title = cursor.getString(cursor.getColumnIndex(RssData.Field.title.name()));
                                    final String url = cursor.getString(cursor.getColumnIndex(RssData.Field.link.name()));
                                    final String description = cursor.getString(cursor.getColumnIndex(RssData.Field.description.name()));
                                    final long pudDate = cursor.getLong(cursor.getColumnIndex(RssData.Field.pubDate.name()));

                                    view.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            BaseActivity ba = (BaseActivity) getActivity();
                                            Fragment currentFragment = ba.getContent();

                                            // If the activity is already showing a detail
                                            // fragment, that fragment is reloaded in place and no
                                            // new fragment is pushed.
                                            if (currentFragment != null && currentFragment instanceof InfoDetailFragment) {
                                                ((InfoDetailFragment) currentFragment).reload(title, description, pudDate, url);
                                            } else {
                                                Bundle bundle = null;
                                                // With no action, the new fragment is built from
                                                // this fragment's own arguments, so the keys written
                                                // below go into that same bundle. The action's
                                                // argument bundle is cloned instead, so the stored
                                                // action arguments stay unchanged.
                                                if (null == _fireAction || 0 >= _fireAction.length() ) {
                                                    // アクションが設定されていない場合カレントを使用
                                                    bundle = (Bundle) getArguments();
                                                } else {
                                                    ActionManager am = ActionManager.getInstance(getActivity());
                                                    ActionManager.ActionInfo ai = am.getActionInfo(_fireAction);
                                                    if (ai != null) {
                                                        bundle = (Bundle) ai.getArgument().clone();
                                                    } else {
                                                        // アクション情報が取得できなかった場合カレントを使用
                                                        bundle = (Bundle) getArguments();
                                                    }
                                                }
                                                // 遷移先のリンクを追加
                                                bundle.putString("_url", url);

                                                // オリジナルタイトルを追加
                                                bundle.putString("_title", title);

                                                // 一覧画面に表示中のタイトル文字列を追加
                                                String titleString = ((TextView)v.findViewById(R.id.rss_title)).getText().toString();
                                                // "_title" keeps the raw feed title, while
                                                // "_title_override" holds the text shown in the row.
                                                // For example, with the keyword "[Live]", the feed
                                                // title "[Live] Tour" is stored as "_title" and "
                                                // Tour" as "_title_override".
                                                bundle.putString("_title_override", titleString);

                                                // 説明文を追加
                                                bundle.putString("_description", description);
                                                // 配信日を追加
                                                bundle.putLong("_pubDate", pudDate);

                                                InfoDetailFragment fragment = new InfoDetailFragment();
                                                fragment.setArguments(bundle);
                                                BaseActivity activity = (BaseActivity)getActivity();
                                                // The detail fragment is handed over together with
                                                // the action key, and false is passed here, while
                                                // the fallback click path in newView passes true.
                                                activity.fireAction(_fireAction, false, fragment);
                                            }
                                        }
                                    });
                                }


                                // The style is looked up using the raw column text, so the cache
                                // is keyed by the full title from the feed, with the keyword still
                                // in it.
                                ConfigurationManager.CustomListStyle style = searchCustomListRow(cursor.getString(columnIndex));
                                if (style != null) {
                                    ((TextView) view).setText(cursor.getString(columnIndex).replaceAll(Pattern.quote(style.getKeyword()), ""));
                                    res = true;
                                }
                                break;
                        }
                        return res;
                    }

                    @Override
                    public View newView(Context context, Cursor cursor, ViewGroup parent) {
                        View view = super.newView(context, cursor, parent);
                        // Each newly created row gets the configured icon and text colour once
                        // here, and views that are reused keep them.
                        view.findViewById(R.id.icon).setBackgroundDrawable(_itemIcon);
                        ((TextView) view.findViewById(R.id.rss_title)).setTextColor(_itemTextColor);

                        // This fallback click handler opens _fireUrl in a new task and records a
                        // page view, or else fires _fireAction. It is attached only when
                        // detail-on-click is turned off.
                        if (! isShowDetailOnClick()) {
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (_fireUrl != null && _fireUrl.length() > 0) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_fireUrl));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        getActivity().startActivity(intent);

                                        // URL遷移を記録
                                        Tracker.getSession().trackPageView(_fireUrl, "NewsBoard");
                                    } else if (_fireAction != null && _fireAction.length() > 0) {
                                        ((BaseActivity) getActivity()).fireAction(_fireAction, true);
                                    }
                                }
                            });
                        }
                        return view;
                    }
                });
            }
        }
    }

    private static boolean isShowDetailOnClick() {
        return SHOW_DETAIL_ON_CLICK;
    }

    /**
     * Returns the first style, in array order, whose keyword the title contains, or null when none
     * matches. A match is stored in _customListRows, so later binds of the same title skip the
     * scan.
     */
    private ConfigurationManager.CustomListStyle searchCustomListRow(String title) {
        ConfigurationManager.CustomListStyle style = null;
        if (!_customListRows.containsKey(title)) {
            for (int i = 0; i < _customLists.length; ++i) {
                if (title.contains(_customLists[i].getKeyword())) {
                    _customListRows.put(title, _customLists[i]);

                    style = _customLists[i];
                    break;
                }
            }
        }
        else {
            style = _customListRows.get(title);
        }
        return style;
    }
}
