/*
 * Describes one source of tweets: it builds the request URL for each page and turns the response
 * text into tweet and user fields for TwitterDownloadTask. Static factories build the user
 * timeline, favorites, list and hashtag variants, each returning null on empty or null input. The
 * first three share the base parsing of a top-level JSON array with a nested user object. The
 * hashtag variant overrides the three parse methods for a results array with flat user fields.
 */
package com.ixvabex.android.lib.twitter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * サーバーから情報を取得する際のクエリを管理する.
 */
public class TwitterQuery {
    /**
     * Each %s is filled by the factories with the raw user or list name; getUrl later appends page
     * and since_id parameters with '&', which relies on these templates already having a query
     * part.
     */
    private static final String URL_USER_TIMELINE = "https://api.twitter.com/1/statuses/user_timeline.json?screen_name=%s&count=200";
    private static final String URL_USER_FAVORITE = "https://api.twitter.com/1/favorites.json?id=%s";
    private static final String URL_USER_LIST = "https://api.twitter.com/1/lists/statuses.json?&owner_screen_name=%s&slug=%s";
    private static final String URL_HASHTAG = "https://search.twitter.com/search.json?q=%s";

    /**
     * The two patterns match the timestamp styles of the timeline and search responses; both
     * formatters are shared by all instances.
     */
    private static final SimpleDateFormat _sdfCreateAt;
    private static final SimpleDateFormat _sdfSearchCreateAt;
    static {
        // 英語の曜日・月名を解析する為ロケールを指定する
        _sdfCreateAt = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        _sdfSearchCreateAt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    }

    /**
     * _url is the request without page parameters; _sourceTag is the key returned by getSourceTag.
     */
    String _url;
    String _sourceTag;

    public static TwitterQuery UserTimeline(final String userId) {
        if (userId != null && userId.length() > 0) {
            // The user id serves directly as the source tag, while favorites and lists add a
            // suffix, e.g. user1, user1/favorite and user1/list/news, so each kind gets a distinct
            // tag.
            return new TwitterQuery(String.format(URL_USER_TIMELINE, userId), userId);
        } else {
            return null;
        }
    }

    public static TwitterQuery UserFavorite(final String userId) {
        if (userId != null && userId.length() > 0) {
            return new TwitterQuery(String.format(URL_USER_FAVORITE, userId), String.format("%s/favorite", userId));
        } else {
            return null;
        }
    }

    public static TwitterQuery UserList(final String userId, final String listName) {
        if (userId != null && userId.length() > 0 && listName != null && listName.length() > 0) {
            return new TwitterQuery(String.format(URL_USER_LIST, userId, listName), String.format("%s/list/%s", userId, listName));
        } else {
            return null;
        }
    }

    /**
     * ハッシュタグを指定して、クエリ情報を作成する。
     *
     * @param hashTag
     * ハッシュタグ（アンカー文字'#'の有無は問わない）
     * @return 成功時:クエリ情報のインスタンス、失敗時:null
     */
    public static TwitterQuery HashTag(final String hashTag) {
        if (hashTag != null && hashTag.length() > 0) {
            // Example: both "ruby" and "#ruby" give the tag "#ruby"; the '#' is percent-encoded by
            // Uri.encode in the URL but kept raw in the source tag.
            final String strHashTag = hashTag.charAt(0) == '#' ? hashTag
                    : "#" + hashTag;
            return new TwitterQuery(String.format(URL_HASHTAG, Uri.encode(strHashTag)), strHashTag) {
                @Override
                JSONArray getTweets(final String jsonData) throws JSONException {
                    // Search responses wrap the tweets in an object, so the array is read from its
                    // results member.
                    final JSONObject jsonObject = new JSONObject(jsonData);
                    final JSONArray jsonArrayTweets = jsonObject
                            .getJSONArray("results");
                    return jsonArrayTweets;
                }

                @Override
                TweetInfo getTweetInfo(
                        final JSONObject jsonObjectTweet)
                        throws JSONException {
                    final TweetInfo tweetInfo = new TweetInfo();
                    tweetInfo.id = jsonObjectTweet.getString("id");
                    tweetInfo.text = jsonObjectTweet.getString("text");
                    try {
                        // A date that does not match the search format is rethrown as
                        // JSONException, so the caller drops this tweet like one with a missing
                        // field.
                        tweetInfo.created_at = _sdfSearchCreateAt.parse(jsonObjectTweet.getString("created_at")).getTime();
                        return tweetInfo;
                    } catch (final ParseException e) {
                        throw new JSONException(e.getMessage());
                    }
                }

                @Override
                UserInfo getUserInfo(
                        final JSONObject jsonObjectTweet)
                        throws JSONException {
                    final UserInfo userInfo = new UserInfo();
                    // In search results the user fields sit on the tweet itself, and the string
                    // form of the user id is read.
                    userInfo.id = jsonObjectTweet.getString("from_user_id_str");
                    userInfo.screen_name = jsonObjectTweet.getString("from_user");
                    userInfo.name = jsonObjectTweet.getString("from_user_name");
                    userInfo.profile_image_url = jsonObjectTweet.getString("profile_image_url");
                    return userInfo;
                }
            };
        } else {
            return null;
        }
    }

    /**
     * コンストラクター
     */
    private TwitterQuery(final String url, final String sourceTag) {
        _url = url;
        _sourceTag = sourceTag;
    }

    /**
     * Example: page 2 with latest id 123 gives the base URL plus &page=2&since_id=123; with a null
     * id only the page parameter is added.
     */
    String getUrl(final int pageNo, final String latest_id) {
        if (latest_id != null) {
            return String.format("%s&page=%d&since_id=%s", _url, pageNo,
                    latest_id);
        } else {
            return String.format("%s&page=%d", _url, pageNo);
        }
    }

    /**
     * データ保存時に元となったクエリの情報を返す。
     */
    String getSourceTag() {
        return _sourceTag;
    }

    /**
     * Default parsing expects the whole response to be a JSON array of tweets.
     */
    JSONArray getTweets(final String jsonData) throws JSONException {
        final JSONArray jsonArray = new JSONArray(jsonData);
        return jsonArray;
    }

    /**
     * created_at becomes epoch milliseconds; a parse failure is rethrown as JSONException so the
     * downloader skips just this tweet.
     */
    TweetInfo getTweetInfo(final JSONObject jsonObjectTweet) throws JSONException {
        final TweetInfo tweetInfo = new TweetInfo();
        tweetInfo.id = jsonObjectTweet.getString("id");
        tweetInfo.text = jsonObjectTweet.getString("text");
        try {
            tweetInfo.created_at = _sdfCreateAt.parse(jsonObjectTweet.getString("created_at")).getTime();
            return tweetInfo;
        } catch (final ParseException e) {
            throw new JSONException(e.getMessage());
        }
    }

    class TweetInfo {
        /** ID. */
        String id;
        /** ツイート. */
        String text;
        /** 投稿日時(時間).*/
        long created_at;
    }

    /**
     * User fields come from the nested user object; a tweet without one throws JSONException.
     */
    UserInfo getUserInfo(final JSONObject jsonObjectTweet) throws JSONException {
        final UserInfo userInfo = new UserInfo();
        final JSONObject jsonObjectUser = jsonObjectTweet
                .getJSONObject("user");
        userInfo.id = jsonObjectUser.getString("id_str");
        userInfo.screen_name = jsonObjectUser.getString("screen_name");
        userInfo.name = jsonObjectUser.getString("name");
        userInfo.profile_image_url = jsonObjectUser
                .getString("profile_image_url");
        return userInfo;
    }

    class UserInfo {
        /** ID. */
        String id;
        /** スクリーン名. */
        String screen_name;
        /** ユーザー名. */
        String name;
        /** プロフィール画像URL. */
        String profile_image_url;
    }
}
