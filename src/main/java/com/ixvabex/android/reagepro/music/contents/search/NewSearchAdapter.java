/*
 * Turns a search API response into rows for a result list and draws each row. The constructor
 * reads theme colors into a Config and loads the JSON through updateResult. It then writes the hit
 * count into the header TextView and loads custom list styles from the configured action whose
 * name starts with "home". getView builds a ViewHolder once per new row view and fills it from the
 * SearchResultItem at that position. It tags the row with that item so a tap can pass it to
 * NewSearchAppLinkHelper, which opens the detail screen, and a right swipe pops back through
 * BaseActivity. Titles lose the keyword of a matching custom list style, and caption text is
 * bolded wherever a search word occurs.
 */
package com.ixvabex.android.reagepro.music.contents.search;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.ConfigurationManager.CustomListStyle;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.contents.search.NewSearchAppLinkHelper.SearchResultItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.garvebex.SPA000414.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新APPLINK表示用アダプタ
 *
 * 検索APIを使用して外部からコンテンツ情報を取得したものを表示
 */
public class NewSearchAdapter extends BaseAdapter{
    /** コンフィグレーションキー: アクション */
    private static final String CONFIGURATION_KEY_ACTION = "action";
    /** コンフィグレーションキー: アクション名 */
    private static final String CONFIGURATION_KEY_ACTION_NAME = "action_name";
    /** コンフィグレーションキー: アクションタイプ */
    private static final String CONFIGURATION_KEY_ACTION_TYPE = "action_type";
    /** コンフィグレーションキー: アクション引数 */
    private static final String CONFIGURATION_KEY_ACTION_ARG = "action_arg";
    /** コンフィグレーションキー: アイテム */
    private static final String CONFIGURATION_KEY_ITEMS = "items";
    /** アクション引数: アクション名 */
    private static final String ARGUMENT_KEY_ACTION_NAME = "__action_name";

    /**
     * 検索結果表示リストに表示するデータの集合
     */
    private List<SearchResultItem> _searchItems;
    /**
     * 検索結果表示のリスト上の各行のレイアウトファイルのID
     */
    private int _layout;
    /**
     * オンタップ時のAPPLINK遷移処理を実行する際に必要なFragment（親のFragment)
     */
    private Fragment _fragment;
    /**
     * 検索結果アイテムの生成と詳細画面への遷移を行うヘルパー
     */
    private NewSearchAppLinkHelper helper;
    /**
     * 画面のレイアウトやスタイルを決めるのに使用する
     */
    private static ConfigurationManager _configurationManager;
    /**
     * Total hit count from the last updateResult call. It is static, so every adapter instance
     * shares it and a newer response replaces it.
     */
    private static int _itemCount = 0;
    /**
     * Raw keyword as typed. It goes into the header message and is split into words for bolding
     * captions.
     */
    private String _searchKeyword;
    private Context _context;
    private TextView _headerText;
    private MultipleLanguagesManager _multipleLanguagesManager;
    /**
     * Colors read once in the constructor, with fallbacks, and applied only when a row view is
     * first inflated.
     */
    private Config _config = new Config();
    /**
     * Styles from the home action's arguments. This stays null when configuration has no "action"
     * array, and then searchCustomListRow always returns null.
     */
    private ConfigurationManager.CustomListStyle[] _customLists = null;
    private Bundle _bundle = null;
    /**
     * Cache from a full title to the style it matched. Only matches are stored, so a title with no
     * match is scanned against every style on each bind.
     */
    private Map<String, ConfigurationManager.CustomListStyle> _customListRows = new HashMap<String, ConfigurationManager.CustomListStyle>();

    public NewSearchAdapter(final int layout, final Fragment fragment, String searchKeyword, TextView headerText, JSONObject jsonData) {
        this._searchItems = new ArrayList<NewSearchAppLinkHelper.SearchResultItem>();
        this._layout = layout;
        this._fragment = fragment;
        this._searchKeyword = searchKeyword;
        this._context = fragment.getActivity().getApplicationContext();
        this._headerText = headerText;

        this.helper = new NewSearchAppLinkHelper(this._fragment);
        this._multipleLanguagesManager = MultipleLanguagesManager.getInstance(this._context);
        // The field is static, so this assignment replaces the manager for all instances.
        this._configurationManager = ConfigurationManager.getInstance(this._context);

        _config.categoryBGColor = _configurationManager.getColor("default_title_key_color", Color.BLACK);
        _config.categoryTxtColor = _configurationManager.getColor("default_contents_title_text_color", Color.WHITE);
        _config.titleBGColor = _configurationManager.getColor("default_contents_text_background_color", Color.BLACK);
        _config.titleTxtColor = _configurationManager.getColor("default_contents_sub_text_color", Color.WHITE);
        _config.captionBgColor = _configurationManager.getColor("default_contents_text_background_color", Color.BLACK);
        _config.captionTxtColor = _configurationManager.getColor("default_contents_main_text_color", Color.WHITE);
        _config.baseBgColor = _configurationManager.getColor("default_contents_base_background_color", Color.WHITE);
        _config.highlightBGColor = _configurationManager.getColor("default_title_subkey_color", Color.BLACK);
        _config.highlightTXTColor = _configurationManager.getColor("default_contents_subtitle_text_color", Color.WHITE);

        // Must run before the header text is built, because it sets _itemCount.
        this.updateResult(jsonData);

        String title = "";
        // The shown count is capped. A total of 250 formats the "over" message with "100", while a
        // total of 100 or less formats the regular message with the real number.
        if(this._itemCount > 100){
            title = String.format(this._multipleLanguagesManager.getMessageResource("search_result_title_message_over"), this._searchKeyword, "100");
        }else{
            title = String.format(this._multipleLanguagesManager.getMessageResource("search_result_title_message_regular"), this._searchKeyword, this._itemCount);
        }

        this._headerText.setText(title);
        this._headerText.setTextColor(_config.titleTxtColor);

        JSONArray jsonActions = this._configurationManager.getJSONArray(CONFIGURATION_KEY_ACTION);
        if (jsonActions != null) {
            // Each action whose name starts with "home" overwrites _bundle, so the last such entry
            // wins. An entry missing action_name or action_arg throws and is skipped, and the loop
            // goes on.
            for (int i = 0; i < jsonActions.length(); i++) {
                try {
                    JSONObject jsonObject = jsonActions.getJSONObject(i);
                    if(jsonObject.getString(CONFIGURATION_KEY_ACTION_NAME).startsWith("home")){
                        this._bundle = JSONConverter.toBundle(jsonObject.getJSONObject(CONFIGURATION_KEY_ACTION_ARG));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Runs whenever the action array exists, even if no home action matched and _bundle is
            // still null.
            this._customLists = ConfigurationManager.parseCustomLists(_fragment.getActivity(), this._bundle);
        }

    }

    /**
     * Appends rows and never clears earlier ones, so a second call adds to the list while
     * _itemCount is replaced. A missing "total" or "result" throws before any row is added. A bad
     * entry mid-list keeps the rows already added and still calls notifyDataSetChanged.
     */
    public void updateResult(JSONObject resultJSON) {
        if(resultJSON != null){
            try {
                this._itemCount = resultJSON.getInt("total");
                JSONArray list = resultJSON.getJSONArray("result");
                JSONObject item;
                for (int i = 0; i < list.length(); i++) {
                    // The helper supplies a fresh item. Each field goes through getJsonData, so a
                    // missing key becomes an empty string rather than stopping the loop.
                    SearchResultItem resultItem = helper.getSearchResultItem();
                    item = list.getJSONObject(i);

                    resultItem.menu_id = getJsonData(item, "menu_id");
                    resultItem.menu_name = getJsonData(item, "menu_name");
                    resultItem.key_id = getJsonData(item , "key_id");
                    resultItem.weight = getJsonData(item , "weight");
                    resultItem.title = getJsonData(item , "title");
                    resultItem.pubDate = getJsonData(item , "pubDate");
                    resultItem.caption = getJsonData(item , "caption");
                    resultItem.type = getJsonData(item , "type");

                    resultItem.whereFrom = 1;

                    this._searchItems.add(resultItem);
                }
                // Called once after the loop, so the list redraws once for the whole batch.
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * JSONデータから要素を取得する
     * @param item 検索結果の１つ
     * @param key "title"や"caption"などそれぞれのkey
     * @return 要素の文字列。取得できない場合は空文字
     */
    private String getJsonData(JSONObject item, String key){
        String result = "";
        try{
            // getString throws when the key is absent, which leaves the empty default in result.
            result = item.getString(key);
        }catch(JSONException e){
            // 正直になにもしない
        }

        return result;
    }

    @Override
    public int getCount() {
        return this._searchItems.size();
    }

    @Override
    public Object getItem(int position) {
        return this._searchItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    /**
     * リストに表示する枠の実態
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Colors and the divider tint are set only when a view is inflated. Because they are the
        // same for every row, recycled views keep them without resetting.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(this._layout, parent, false);

            holder = new ViewHolder();
            holder.container = convertView.findViewById(R.id.new_search_result_main_list_item);
            holder.menuName = (TextView) convertView.findViewById(R.id.new_search_result_menu_name);
            holder.scheduleType = (TextView) convertView.findViewById(R.id.new_search_result_schedule_type);
            holder.title = (TextView) convertView.findViewById(R.id.new_search_result_title);
            holder.caption = (TextView) convertView.findViewById(R.id.new_search_result_caption);

            holder.dividerLine = (ImageView) convertView.findViewById(R.id.divider_Line_new);
            holder.divider = convertView.findViewById(R.id.divider_line);

            // 各カラーの設定
            holder.menuName.setTextColor(this._config.categoryTxtColor);
            holder.scheduleType.setTextColor(this._config.captionTxtColor);
            holder.scheduleType.setVisibility(View.GONE);
            holder.container.setBackgroundColor(_config.titleBGColor);
            holder.menuName.setBackgroundColor(_config.categoryBGColor);
            holder.title.setBackgroundColor(_config.titleBGColor);
            holder.caption.setBackgroundColor(_config.captionBgColor);
            holder.title.setTextColor(_config.titleTxtColor);
            holder.caption.setTextColor(_config.captionTxtColor);
            // SRC_ATOP keeps the rounded shape's alpha but paints its visible pixels in the base
            // background color.
            Drawable roundRectBG = this._fragment.getActivity().getResources().getDrawable(R.drawable.shape_rounded_square);
            holder.dividerLine.setImageDrawable(roundRectBG);
            Drawable lineBG = holder.dividerLine.getDrawable();
            if(lineBG != null){
                lineBG.setColorFilter(_config.baseBgColor, PorterDuff.Mode.SRC_ATOP);
            }
            holder.divider.setBackgroundColor(_config.baseBgColor);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Guards against a position past the end of the list. In that case the row keeps whatever
        // texts and tag it already had.
        if(!this._searchItems.isEmpty() && this._searchItems.size() > position){
            SearchResultItem item = this._searchItems.get(position);

            holder.menuName.setText(setSideSpace(item.menu_name));

            // item.title is overwritten inside the item itself, so the keyword is removed only
            // once and later binds show the stripped text. For example, a style keyword "[PV]" and
            // the title "Song [PV]" become "Song ". Pattern.quote makes the keyword match
            // literally.
            if(item.title.length() > 0){
                CustomListStyle customStyle = searchCustomListRow(item.title);
                if(customStyle != null){
                    item.title = item.title.replaceAll(Pattern.quote(customStyle.getKeyword()), "");
                }
                holder.title.setText(item.title);
            }else{
                holder.title.setText(null);
            }

            if(item.caption.length() > 0){
                // Caption words matching any word of the search keyword are shown in bold. The
                // divider is shown only when there is a caption.
                holder.caption.setText(getHighlightedText(item.caption, this._searchKeyword));
                holder.divider.setVisibility(View.VISIBLE);
            }else{
                holder.caption.setText(null);
                holder.divider.setVisibility(View.GONE);
            }

            // スケジュールの”タイプ”表示
            if(item.menu_id.equals("avex_schedule")){
                // Only schedule-menu rows show the type label. Other rows hide it and clear its
                // text so a recycled view does not keep an old label.
                holder.scheduleType.setVisibility(View.VISIBLE);
                String type = item.type;
                if(type != null && !"".equals(type)){
                    // For example, type "Live" is shown as "【Live】". An empty type clears the text.
                    holder.scheduleType.setText("【" + type + "】");
                }else{
                    holder.scheduleType.setText("");
                }
            }else{
                holder.scheduleType.setVisibility(View.GONE);
                holder.scheduleType.setText("");
            }

            // 各アイテム毎に状態を持たせる
            convertView.setTag(R.id.new_search_result_holder, item);
        }

        // タッチイベントのアクセス
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item comes from the view's tag rather than from the position. The listener
                // is replaced on every bind.
                handleClickEvent(v);
            }
        });

        // A new swipe listener is set on each bind. A left swipe does nothing, and a right swipe
        // asks the hosting BaseActivity to pop back.
        convertView.setOnTouchListener(new OnSwipeTouchListener(this._context){
            @Override
            public void onSwipeLeft() {
                // Nothing Action
            }
            @Override
            public void onSwipeRight() {
                BaseActivity baseActivity = (BaseActivity) _fragment.getActivity();
                baseActivity.performSwipeRightPopBack();
            }

        });

        return convertView;
    }

    /**
     * メニュー名の前後にスペースを入れる
     * @param param メニュー名
     * @return 前後にスペースを付けた文字列。nullの場合はnull
     */
    private String setSideSpace(String param){
        // For example, "News" becomes "  News  ".
        String result = param;
        if(param != null){
            result = "  " + param + "  ";
        }

        return result;
    }

    /**
     * 各アイテム毎の状態を保持する場所
     * ViewHolderが持つべきものを定める
     */
    private class ViewHolder{
        /** 各行のコンテナ */
        public View container;
        /** メニュー名表示部 */
        public TextView menuName;
        /** スケジュールの分類用Text表示 */
        public TextView scheduleType;
        /** タイトル表示部 */
        public TextView title;
        /** 概要説明表示部 */
        public TextView caption;

        /** diver Line画像 */
        public ImageView dividerLine;
        /** diver */
        public View divider;
    }

    /**
     * タップ時の挙動を記載する場所
     * 詳細画面を開く処理はヘルパーに委譲する
     * @param v 押下されたView
     */
    private void handleClickEvent(View v){
        // Passes the tagged item to the helper, which opens its detail screen.
        SearchResultItem item = (SearchResultItem)v.getTag(R.id.new_search_result_holder);
        helper.handleOpenDetailFragment(item);
    }

    /**
     * Color set filled from configuration keys in the constructor, with black or white fallbacks.
     */
    private class Config{
        int categoryBGColor;
        int categoryTxtColor;
        int titleBGColor;
        int titleTxtColor;
        int captionBgColor;
        int captionTxtColor;
        int baseBgColor;
        int highlightBGColor;
        int highlightTXTColor;
    }

    /**
     * キーワードの部分を太字にする
     * @param src 対象文字列
     * @param key キーワード
     * @return 文字列
     */
    private Spannable getHighlightedText(String src, String key){
        Spannable spanText = Spannable.Factory.getInstance().newSpannable(src);

        // The keyword is split on runs of whitespace, so each word is bolded on its own. For
        // example, the keyword "blue sky" in the caption "Blue Skyline" bolds "Blue" and "Sky".
        String[] keys = key.split("\\s+");

        for(String k : keys){
            // Quoting makes regex characters in a word match literally, and the match ignores
            // case.
            Pattern pattern = Pattern.compile(Pattern.quote(k), Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(src);

            // Every occurrence of each word gets its own bold span. Spans from different words may
            // overlap.
            while(matcher.find() == true){
                spanText.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(), spanText.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return spanText;
    }

    private CustomListStyle searchCustomListRow(String title) {
        if (title != null && this._customLists != null) {
            // A title seen before returns its cached style without scanning again.
            if (this._customListRows.containsKey(title)) {
                // cached
                return this._customListRows.get(title);
            }

            // The first style whose keyword appears anywhere in the title wins, so the order of
            // _customLists decides ties.
            for (int i = 0; i < this._customLists.length; i++) {
                if (title.contains(this._customLists[i].getKeyword())) {
                    // add to cache
                    this._customListRows.put(title, this._customLists[i]);
                    return this._customLists[i];
                }
            }
        }
        return null;
    }


}
