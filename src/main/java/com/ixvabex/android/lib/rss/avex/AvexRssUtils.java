/*
 * Holds the schedule rules for the RSS feeds: a URL pattern that picks out schedule feeds, plus a
 * fixed category list that sets each category's sort rank and icon resource names. The rank map is
 * filled once in the static block from the array order, so reordering ORIGINAL_CATEGORIES changes
 * every rank.
 */
package com.ixvabex.android.lib.rss.avex;

import java.util.HashMap;
import java.util.regex.Pattern;

public class AvexRssUtils {

	/**
	 * スケジュール用URLパターン
	 */
	public static final Pattern PATTERN_AVEX_SCHEDULE = Pattern.compile("^http://(.*(musicnet\\.example|music\\.example|stub\\-api\\.devhost\\.example|content\\-staging\\.music\\.example|192\\.168\\.\\d+\\.\\d+)/.+/.*schedule.*\\.xml$)|(.*mode=schedule)");

	/**
	 * スケジュール用カテゴリ
	 */
	public static final String[]	    ORIGINAL_CATEGORIES            = new String[] {"ALL", "LIVE/EVENT", "TV", "RADIO", "MAGAZINE", "MOVIE/STAGE", "WEB", "MOBILE", "TOUR", "RELEASE", "OTHERS"};

	/**
	 * スケジュール用カテゴリのランキングデータ
	 */
    private static final HashMap<String, Integer> SCHEDULE_CATEGORY_RANK = new HashMap<String, Integer>();

    static {
    	// Each rank is the category's array index, so "ALL" is 0, "TV" is 2 and "OTHERS" is 10.
    	for (int i = 0; i < ORIGINAL_CATEGORIES.length; i++){
    		SCHEDULE_CATEGORY_RANK.put(ORIGINAL_CATEGORIES[i], i);
    	}
    }

    /**
     * スケジュール用カテゴリのランキングを返す
     * 
     * @param category 判定するカテゴリ名
     * @return カテゴリランキング
     */
    public static int getScheduleCategoryRank(String category) {
    	Integer r = SCHEDULE_CATEGORY_RANK.get(category);
    	// An unknown category falls back to the rank of "OTHERS". A null category does too,
    	// because HashMap accepts a null key and finds no entry for it.
    	return (r == null) ? SCHEDULE_CATEGORY_RANK.get("OTHERS") : r;
    }

    /**
     * スケジュール用カテゴリのアイコンのリソース名を返します
     * 
     * @param category 取得するカテゴリ名
     * @return アイコンのリソース名
     */
    public static String getScheduleCategoryIconResName(String category) {
    	// Turns "LIVE/EVENT" into "icon_black_live_event". The category must not be null.
    	return String.format("icon_black_%s", category.replaceAll("/", "_").toLowerCase());
    }

    /**
     * スケジュール用カテゴリのヘッダーアイコンのリソース名を返します
     * 
     * @param category 取得するカテゴリ名
     * @return ヘッダーアイコンのリソース名
     */
    public static String getScheduleCategoryHeaderIconResName(String category) {
    	return String.format("icon_white_%s", category.replaceAll("/", "_").toLowerCase());
    }
}
