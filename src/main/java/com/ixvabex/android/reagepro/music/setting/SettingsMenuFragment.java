/*
 * Shows a settings menu as a list and opens a screen or dialog when an entry is tapped. The
 * SettingsMenuAdapter constructor reads the raw JSON resource "settingconfig"
 * (loadSidemenuConfig), keeps the entries for the current language suffix (setSideMenuConfig),
 * then removes entries according to configuration flags. onCreateView attaches that adapter to the
 * list, and list clicks go to settingsMenuItemClick. That method is guarded by the shared
 * hasClickeded flag, which is set on each click and cleared one second later. Swipes on the root
 * view are passed to the activity along with the "__action_name" argument.
 */
package com.ixvabex.android.reagepro.music.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.contents.ManualFragment;
import com.ixvabex.android.reagepro.music.contents.point.IDPINCheckFragment;
import com.ixvabex.android.reagepro.music.contents.point.PointCheckFragment;
import com.ixvabex.android.reagepro.music.contents.point.ProfileSettingFragment;
import com.ixvabex.android.reagepro.music.contents.point.UserInfoRestoreFragment;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.garvebex.SPA000414.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 設定画面
 * 
 * @category Fragment
 */
public class SettingsMenuFragment extends CustomizableFragment {

    // ---------------------------------------------------------------------------------------------
    // public メソッド群

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // レイアウトを行う
        View view = inflater
                .inflate(R.layout.menu_settingsmenu, container, false);

        // プロダクト指定のレイアウトを行う
        ConfigurationManager configManager = ConfigurationManager
                .getInstance(getActivity());

        // オブジェクトを獲得する
        LinearLayout rootLayout = (LinearLayout) view
                .findViewById(R.id.settings_menu_contents);
        // The list gets the adapter, selector and click listener below; rootLayout only gets its
        // background colour.
        ListView menuList = (ListView) view
                .findViewById(R.id.settings_menu_item_list);

        // --------------------------------
        // レイアウト定義

        rootLayout.setBackgroundColor(configManager.getColor(
                "default_contents_base_background_color", Color.WHITE));

        // --------------------------------
        // サイドメニューのアダプタ設定

        // メニューリストアダプタを生成する
        final SettingsMenuAdapter adapter = new SettingsMenuAdapter(
                (BaseActivity) getActivity(), R.layout.menu_settingsmenu_item);

        // セパレータの見た目を決定する
        menuList.setDivider(null);
        // A null divider together with zero height removes the separator lines between rows.
        menuList.setDividerHeight(0);

        // アダプタをリストビューにセットする
        menuList.setAdapter(adapter);

        // ListViewのセレクタを設定
        menuList.setSelector(R.drawable.list_item_selector);

        // メニューに対してイベントリスナを登録する
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                    int position, long id) {
                // メニュー処理を行う
                if (!hasClickeded) {
                    settingsMenuItemClick(adapter, position);
                }
            }
        });

        // The swipe listener reads getArguments() on every swipe, so this fragment needs arguments
        // that were set before it was shown.
        view.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity) getActivity())
                .getApplicationContext(), true) {
            // Both directions hand the same "__action_name" value to the activity, which decides
            // where to navigate.
            public void onSwipeRight() {
         		((BaseActivity)getActivity()).performSwipeRight(getArguments().getString("__action_name"));
        	}
        	public void onSwipeLeft() {
        		((BaseActivity)getActivity()).performSwipeLeft(getArguments().getString("__action_name"));
        	}
        });
        return view;
    }

    // ---------------------------------------------------------------------------------------------
    // private メソッド群

    /** 連続クリック防止フラグ */
    boolean hasClickeded;

    /**
     * メニュークリック時の処理を行う
     * 
     * @param adapter
     *            アダプタ
     * @param position
     *            選択アイテム
     */
    private void settingsMenuItemClick(SettingsMenuAdapter adapter, int position) {
    	// The flag is raised before any branch runs. It is cleared at the end of the method even
    	// when the id matches no branch, so an unknown id still starts the one-second lock.
    	hasClickeded = true;
        // 選択されたリストアイテムの種類を取得する
        SettingsMenuConfig currentItem = adapter.getItem(position);

        BaseActivity ac = (BaseActivity) getActivity();
        Bundle bundle = new Bundle();
        // One bundle holds the tapped item's title under six different keys, so whichever target
        // fragment is opened can find its title under its own key.
        bundle.putString("languages", currentItem.getTitle());
        bundle.putString("idConfirmation", currentItem.getTitle());
        bundle.putString("pointConfirmation", currentItem.getTitle());
        bundle.putString("restorationUserInfo", currentItem.getTitle());
        bundle.putString("profileSetting", currentItem.getTitle());
        bundle.putString("copyright", currentItem.getTitle());
        // Each screen branch first checks the type of the current content. Tapping the entry for a
        // screen that is already showing therefore does nothing. setExitOnBack(false) is called
        // before setContent, so Back from the new screen does not close the app.
        if ("language".equals(currentItem.getId())) {
            if (!(ac.getContent() instanceof LanguageSettingFragment)) {
                ac.setExitOnBack(false);
                LanguageSettingFragment f = new LanguageSettingFragment();
                f.setArguments(bundle);
                ac.setContent(f, BaseActivity.DEFAULT_COMPONENTS);
            }
        } else if ("idConfirmation".equals(currentItem.getId())) {
            if (!(ac.getContent() instanceof IDPINCheckFragment)) {
                ac.setExitOnBack(false);
                IDPINCheckFragment f = new IDPINCheckFragment();
                f.setArguments(bundle);
                ac.setContent(f, BaseActivity.DEFAULT_COMPONENTS);
            }
        } else if ("pointConfirmation".equals(currentItem.getId())) {
            if (!(ac.getContent() instanceof PointCheckFragment)) {
                ac.setExitOnBack(false);
                PointCheckFragment f = new PointCheckFragment();
                f.setArguments(bundle);
                ac.setContent(f, BaseActivity.DEFAULT_COMPONENTS);
            }
        } else if ("restorationUserInfo".equals(currentItem.getId())) {
            if (!(ac.getContent() instanceof UserInfoRestoreFragment)) {
                ac.setExitOnBack(false);
                UserInfoRestoreFragment f = new UserInfoRestoreFragment();
                f.setArguments(bundle);
                ac.setContent(f, BaseActivity.DEFAULT_COMPONENTS);
            }
        } else if ("profileSetting".equals(currentItem.getId())) {
            if (!(ac.getContent() instanceof ProfileSettingFragment)) {
                ac.setExitOnBack(false);
                ProfileSettingFragment f = new ProfileSettingFragment();
                f.setArguments(bundle);
                ac.setContent(f, BaseActivity.DEFAULT_COMPONENTS);
            }
        } else if ("termsOfService".equals(currentItem.getId())) {
            // Terms of service is the one entry that opens a dialog instead of replacing the
            // content.
            Activity activity = getActivity();
            MultipleLanguagesManager langMgr = MultipleLanguagesManager
                    .getInstance(activity);

            // conditions is null when the "terms" raw resource cannot be found or reading it
            // throws.
            String conditions = readTermsText(langMgr);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater li = activity.getLayoutInflater();
            // The layout is inflated with a null parent because the dialog, not a container, will
            // host the view.
            View view = li.inflate(R.layout.text_dialog, null, false);
            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(conditions);

            builder.setTitle(langMgr
                    .getMessageResource("terms_diaog_title"));
            builder.setCancelable(true);

            builder.setView(view);
            // The only button just dismisses the dialog. Because setCancelable(true) is set, Back
            // or a tap outside also closes it.
            builder.setPositiveButton(langMgr
                    .getMessageResource("terms_diaog_ok"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        } else if ("copyright".equals(currentItem.getId())) {
            if (!(ac.getContent() instanceof CopyrightFragment)) {
                ac.setExitOnBack(false);
                CopyrightFragment f = new CopyrightFragment();
                f.setArguments(bundle);
                ac.setContent(f, BaseActivity.DEFAULT_COMPONENTS);
            }
        } else if ("howToApp".equals(currentItem.getId())) {
            // Unlike the other branches, this one passes this fragment's own arguments rather than
            // the title bundle and goes through setMenuContent. It calls setExitOnBack(false)
            // after creating the fragment, not before the type check.
            if (!(ac.getContent() instanceof ManualFragment)) {
                ManualFragment manualFragment = new ManualFragment();
                manualFragment.setArguments(getArguments());
                ac.setExitOnBack(false);
                ac.setMenuContent(manualFragment, null, 3);
            }
        } 
        
        // The Handler is created in the click callback, so the reset runs on the same thread's
        // looper 1000 ms later. No other code clears the flag.
        new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				hasClickeded = false;
			}
		}, 1000);

    }

    /**
     * Resolves the raw resource "terms" through the language manager and returns its whole text
     * with every line ending in "\n". For example, the lines "A" and "B" give "A\nB\n". It returns
     * null when the id is not positive or an IOException occurs while reading.
     */
    private String readTermsText(MultipleLanguagesManager defaultLangMgr) {
        String conditions = null;

        String filename = "terms";

        int resId = defaultLangMgr.getResourceIdentifier(filename, "raw");
        if (resId > 0) {
            // The stream is opened outside the try, so the finally block can always close it once
            // it has been opened.
            InputStream is = getResources().openRawResource(resId);
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is));
                StringBuffer buf = new StringBuffer();
                String str;
                while ((str = reader.readLine()) != null) {
                    buf.append(str);
                    buf.append("\n");
                }

                conditions = buf.toString();
            } catch (IOException e) {
                // 何もしない
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    // 何もしない
                }
            }
        }

        return conditions;
    }

    // ---------------------------------------------------------------------------------------------
    // inner class 定義

    /**
     * コンフィグ項目クラス
     */
    public class SettingsMenuConfig {

        /** id */
        private String id = null;
        /** title */
        private String title = null;

        /**
         * idを取得する
         * 
         * @return id
         */
        public String getId() {
            return id;
        }

        /**
         * idを設定する
         * 
         * @param id
         *            id
         */
        public void setId(String id) {
            // The id is the JSON key that settingsMenuItemClick and getView compare against fixed
            // strings such as "language".
            this.id = id;
        }

        /**
         * titleを取得する
         * 
         * @return title
         */
        public String getTitle() {
            return title;
        }

        /**
         * titleを設定する
         */
        public void setTitle(String title) {
            this.title = title;
        }

    }

    /**
     * メニューリストアダプタ
     */
    private class SettingsMenuAdapter extends BaseAdapter {

        /** ログ出力用TAG文字列 */
        private final static String TAG = "SideMenuAdapter";

        /** 文字色 */
        private int _maintextColor;
        /** 文字色 */
        private int _subtextColor;
        /** 背景色 */
        private int _bgColor;

        /** ベースアクティビティ */
        private BaseActivity _baseActivity;

        /** XML */
        private int _layout;

        /** サイドメニューコンフィグ */
        private JSONObject _sideMenuConfigJson;
        /**
         * This list is the adapter's only data source. setSideMenuConfig replaces it with a new
         * list, and the constructor then prunes it; getCount, getItem and getView all index into
         * it.
         */
        private List<SettingsMenuConfig> _sideMenuConfigList = null;

        /**
         * コンストラクタ
         * 
         * @param activity
         *            ベースアクティビティ
         * @param layout
         *            XMLレイアウト
         */
        public SettingsMenuAdapter(BaseActivity activity, int layout) {
            // Colours are read once here and applied in getView only when a row is first inflated.
            ConfigurationManager configManager = ConfigurationManager
                    .getInstance(activity);
            // レイアウト定義を獲得する
            _maintextColor = configManager.getColor(
                    "default_contents_main_text_color", Color.BLACK);
            _subtextColor = configManager.getColor(
                    "default_contents_sub_text_color", Color.BLACK);
            _bgColor = configManager.getColor(
                    "default_contents_text_background_color", Color.WHITE);
            _baseActivity = activity;
            _layout = layout;
            // The order matters: setSideMenuConfig reads _sideMenuConfigJson, which
            // loadSidemenuConfig fills in.
            loadSidemenuConfig();
            setSideMenuConfig();
            // Walks from the end so that removing an entry never shifts the indices still to be
            // visited; an entry once removed is not looked at again.
            for (int i = this._sideMenuConfigList.size() -1 ; i >= 0 ; i-- ){
            	// When "default_use_point" is false, the four point-related entries are removed.
            	// Otherwise, a false "default_pointsettingsflag" removes only pointConfirmation
            	// and profileSetting. For example, with use_point false and a manual present,
            	// [language, idConfirmation, pointConfirmation, howToApp] visited from i=3 down
            	// becomes [language, howToApp].
            	if (!configManager.getBoolean("default_use_point", true)){
	            	if (this._sideMenuConfigList.get(i).getId().equals("idConfirmation")
						|| this._sideMenuConfigList.get(i).getId().equals("pointConfirmation")
						|| this._sideMenuConfigList.get(i).getId().equals("restorationUserInfo")
						|| this._sideMenuConfigList.get(i).getId().equals("profileSetting") ) {
	            		this._sideMenuConfigList.remove(i);
	            		// continue is needed because index i no longer refers to the removed
	            		// entry, so the manual check below must not read it.
	            		continue;
	            	}      
            	} else {
            		if (!configManager.getBoolean("default_pointsettingsflag", true)){
            			if (this._sideMenuConfigList.get(i).getId().equals("pointConfirmation")
    						|| this._sideMenuConfigList.get(i).getId().equals("profileSetting") ) {
    	            		this._sideMenuConfigList.remove(i);
    	            		continue;
    	            	}
            		} 
            	}
            	// The howToApp entry stays only when the configuration reports that a manual
            	// exists.
            	if (!configManager.hasManual()){
            		if (this._sideMenuConfigList.get(i).getId().equals("howToApp")){
	            		this._sideMenuConfigList.remove(i);
	            	}
            	}
            }
        }

        /**
         * メニューコンフィグ情報の設定
         */
        private void setSideMenuConfig() {
            // Top-level JSON keys are language suffixes, and only the array under the key equal to
            // the app's current suffix is used. If no key matches, the list stays empty, and the
            // loop breaks after the first match.
            MultipleLanguagesManager _langMgr = MultipleLanguagesManager
                    .getInstance(_baseActivity);

            // アプリ言語の取得取得
            String appLangCode = _langMgr.getLanguagesSuffix();
            // メニューアイテムコンフィグクラスの初期化
            _sideMenuConfigList = new ArrayList<>();

            Iterator<String> keyCode = _sideMenuConfigJson.keys();
            while (keyCode.hasNext()) {
                String langKey = keyCode.next();
                if (langKey.equals(appLangCode)) {
                    try {
                        JSONArray langJsonArray = _sideMenuConfigJson
                                .getJSONArray(langKey);
                        for (int i = 0; i < langJsonArray.length(); i++) {
                            // メニューコンフィグの行ループ
                            JSONObject sideMenuJson = langJsonArray
                                    .getJSONObject(i);
                            // One SettingsMenuConfig is made per array element and added once per
                            // key it holds. An element with two keys therefore adds the same
                            // object twice, and both list slots show the last key and value read.
                            SettingsMenuConfig sideMenuConfig = new SettingsMenuConfig();

                            Iterator<String> itemList = sideMenuJson.keys();
                            while (itemList.hasNext()) {
                                // アイテムコンフィグのセルループ
                                String item = itemList.next();
                                // A JSONException here or in getJSONObject ends the whole parse at
                                // the catch below. Entries already added stay in the list.
                                String value = sideMenuJson.getString(item);
                                sideMenuConfig.setId(item);
                                sideMenuConfig.setTitle(value);
                                _sideMenuConfigList.add(sideMenuConfig);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }

        /**
         * サイドメニューコンフィグの読み込み
         */
        private void loadSidemenuConfig() {
            // getIdentifier returns 0 when no "settingconfig" raw resource exists. In that case
            // _sideMenuConfigJson stays unset.
            int resId = _baseActivity.getResources().getIdentifier(
                    "settingconfig", "raw", _baseActivity.getPackageName());
            if (resId > 0) {
                InputStream is = _baseActivity.getResources().openRawResource(
                        resId);
                try {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(is));
                    StringBuffer buf = new StringBuffer();
                    String str;
                    while ((str = reader.readLine()) != null) {
                        buf.append(str);
                        buf.append("\n");
                    }
                    // The entire file text is parsed as one JSON object. The added newlines are
                    // only whitespace to the parser.
                    _sideMenuConfigJson = new JSONObject(buf.toString());
                } catch (IOException e) {
                    // Read and parse errors are logged and swallowed, which leaves
                    // _sideMenuConfigJson as it was before the call.
                    Log.e(TAG, "error while reading langconfig", e);
                } catch (JSONException e) {
                    Log.e(TAG, "error while reading langconfig", e);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // 何もしない
                    }
                }
            }
        }

        /**
         * (非 Javadoc)
         * 
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return _sideMenuConfigList.size();
        }

        /**
         * (非 Javadoc)
         * 
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public SettingsMenuConfig getItem(int position) {
            // The click handler uses this to map a tapped position back to its id and title.
            return _sideMenuConfigList.get(position);
        }

        /**
         * (非 Javadoc)
         * 
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            // Every row reports id 0. Selection relies only on position, never on this id.
            return 0;
        }

        /**
         * (非 Javadoc)
         * 
         * @see android.widget.Adapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The holder caches the row's views in the view tag, so findViewById runs only when a
            // row is first inflated.
            class ViewHolder {
                View container;
                TextView text;
                TextView comment;
            }
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) _baseActivity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(_layout, parent, false);

                holder = new ViewHolder();
                holder.container = (RelativeLayout) convertView
                        .findViewById(R.id.settings_menu_container);
                // The background, minimum height and text colour are set only on inflation because
                // they are the same for every row. Recycled rows keep them.
                holder.container.setBackgroundColor(_bgColor);
                holder.text = (TextView) convertView
                        .findViewById(R.id.settings_menu_item);
                // Default
                holder.text.setMinimumHeight(SettingsMenuFragment.this
                        .getResources().getDimensionPixelSize(
                                R.dimen.default_header_height));
                holder.text.setTextColor(_subtextColor);
                holder.comment = (TextView) convertView
                        .findViewById(R.id.settings_menu_item_comment);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // This part runs on every call because recycled rows carry the previous row's state.
            // Only the "language" row shows the current language's display name as a comment, and
            // every other row must explicitly hide it.
            if ("language".equals(_sideMenuConfigList.get(position).getId())) {
                MultipleLanguagesManager langMgr = MultipleLanguagesManager
                        .getInstance(getActivity());
                holder.comment
                        .setText(langMgr.getLanguagesInfo().getLangDispName());
                holder.comment.setTextColor(_maintextColor);
                holder.comment.setVisibility(View.VISIBLE);
            } else {
                holder.comment.setVisibility(View.GONE);
            }

            // The title shown is the JSON value stored for the entry's key.
            holder.text.setText(_sideMenuConfigList.get(position).getTitle());

            return convertView;
        }
    }

}
