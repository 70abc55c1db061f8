/*
 * Builds lookup tables from each original schedule category to its display name and to black and
 * white icon resource ids, held in one static instance. getInstance builds that instance from the
 * context and config Bundle of the first call and ignores both on later calls. refresh drops the
 * instance so the next getInstance reads the config again. Missing icons are not stored, and the
 * icon getters then return 0.
 */
package com.ixvabex.android.reagepro.music.contents.schedule.avex;

import android.content.Context;
import android.os.Bundle;

import com.ixvabex.android.lib.rss.avex.AvexRssUtils;

import java.util.HashMap;

/**
 * AvexにてScheduleモジュールで使用する共通情報管理クラス
 *
 */
public class AvexScheduleConfiguration {
    // singleton instance
	private static AvexScheduleConfiguration _instance = null;

    // config key
    private final static String[] CONFIG_KEYS =
    {
    	"schedule_category_all",
		"schedule_category_live_event",
		"schedule_category_tv",
		"schedule_category_radio",
		"schedule_category_magazine",
		"schedule_category_movie_stage",
		"schedule_category_web",
		"schedule_category_mobile",
		"schedule_category_tour",
		"schedule_category_release",
		"schedule_category_other",
    };

    // フィールド ---------------------------

    // カテゴリ設定キー
    private HashMap<String, String> _categoryConfigMap = new HashMap<String, String>();
    
    // カテゴリ表示名
    private HashMap<String, String> _categoryDisplayNames = new HashMap<String, String>();

    // カテゴリアイコン(黒) 
    private HashMap<String, Integer> _categoryMainIcons = new HashMap<String, Integer>();

    // カテゴリアイコン(白)
    private HashMap<String, Integer> _categorySubIcons = new HashMap<String, Integer>();


    /**
	 * 共通情報を読み込む
	 * @param context コンテキスト
	 * @param config コンフィグ
	 */
    private AvexScheduleConfiguration(Context context, Bundle config) {
    	// CONFIG_KEYS is matched to ORIGINAL_CATEGORIES by index, so both must list categories in
    	// the same order and ORIGINAL_CATEGORIES must not be longer than the eleven keys.
    	for (int i = 0; i < AvexRssUtils.ORIGINAL_CATEGORIES.length; i++) {
    		_categoryConfigMap.put(AvexRssUtils.ORIGINAL_CATEGORIES[i], CONFIG_KEYS[i]);

    		// カテゴリ名をConfigから取得
    		String name = config.getString(_categoryConfigMap.get(AvexRssUtils.ORIGINAL_CATEGORIES[i]));
    		// Falls back to the category's own name when the config has no display name for its
    		// key.
    		_categoryDisplayNames.put(AvexRssUtils.ORIGINAL_CATEGORIES[i], (name != null ? name : AvexRssUtils.ORIGINAL_CATEGORIES[i]));

    		// カテゴリアイコンを取得
    		String resName = String.format("icon_black_%s", AvexRssUtils.ORIGINAL_CATEGORIES[i].replaceAll("/", "_").toLowerCase());
    		// Names come from the category lowercased with slashes turned into underscores, for
    		// example "Movie/Stage" would look up icon_black_movie_stage. getIdentifier returns 0
    		// for a missing drawable, so only icons that are found get stored.
    		int resId = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
    		if (resId > 0) {
    			_categoryMainIcons.put(AvexRssUtils.ORIGINAL_CATEGORIES[i], resId);
    		}
    		resName = String.format("icon_white_%s", AvexRssUtils.ORIGINAL_CATEGORIES[i].replaceAll("/", "_").toLowerCase());
    		resId = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
    		if (resId > 0) {
    			_categorySubIcons.put(AvexRssUtils.ORIGINAL_CATEGORIES[i], resId);
    		}
    	}
    }


    /**
     * インスタンスを返す
     * @param context コンテキスト
     * @param config 共通情報
     * @return AvexScheduleConfigurationインスタンス
     */
    public static AvexScheduleConfiguration getInstance(Context context, Bundle config) {
        // Context and config are used only when no instance exists yet.
        if (_instance == null) {
            _instance = new AvexScheduleConfiguration(context, config);
        }
        return _instance;
    }


    /**
     * インスタンスをリフレッシュする
     */
    public static void refresh() {
        _instance = null;
    }


    // カテゴリ表示分類の取得
    public String getDispCategory(String category) { return _categoryDisplayNames.get(category); }

    // メインカテゴリアイコンの取得
    public int getCategoryMainIconId(String category) { Integer id = _categoryMainIcons.get(category); return id != null ? id : 0; }

    // サブカテゴリアイコンの取得
    public int getCategorySubIconId(String category) { Integer id = _categorySubIcons.get(category); return id != null ? id : 0; }
}
