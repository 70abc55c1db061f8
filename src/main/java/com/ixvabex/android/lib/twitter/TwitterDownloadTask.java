/*
 * Downloads tweets for a TwitterQuery page by page and stores the new ones, with their users and
 * scaled profile images, in the TwitterData store for that query. execute reads the newest stored
 * id, asks the query for each page URL, turns the response into TwitterContent items with
 * parseTwitterContent, and passes them to SaveDatabase. SaveDatabase skips ids already stored,
 * inserts or updates the user row and then inserts the tweet row. Paging stops early once a page
 * adds fewer rows than it returned. executeAsync runs the same work on an AsyncTask and reports
 * the saved count to an optional listener.
 */
package com.ixvabex.android.lib.twitter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.ixvabex.android.lib.graphics.ThumbnailGenerater;
import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import jp.co.garvebex.SPA000414.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Twitterアプリに表示させる情報をWEBから取得しているクラス.
 */
public class TwitterDownloadTask {
    /** コンテキスト. */
    private final Context _context;
    /** データ取得ページ数. */
    private static final int PAGE_LIMIT = 2;

    /**
     * Callback for executeAsync; total is the number of tweets newly saved by execute.
     */
    public interface OnExecuteAsyncFinishedListener {
        void onFinished(final int total);
    }

    /**
     * コンストラクター.
     *
     * @param context
     *            コンテキスト
     */
    public TwitterDownloadTask(final Context context) {
        _context = context;
    }

    /**
     * Fetches up to PAGE_LIMIT pages, numbered from 1, and returns how many new tweets were stored
     * across all of them.
     */
    public int execute(final TwitterQuery query, final boolean userImageRoundRect) {
        int total = 0;

        final HttpClient httpClient = new HttpClient();
        final TwitterData dbData = TwitterData.getInstance(_context, query);
        // Read once before the loop, so every page request uses the same lower bound even after
        // earlier pages have inserted rows; a null id gives URLs without since_id.
        final String latest_id = dbData.getLatestId();

        for (int index = 0; index < PAGE_LIMIT; index++) {
            try {
                final byte[] rawData = httpClient.getBinary(query
                        .getUrl(index + 1, latest_id));

                ArrayList<TwitterContent> listTwitterContents = null;
                // The response bytes are decoded as UTF-8; an UnsupportedEncodingException from
                // this constructor ends the paging loop below.
                final String result = new String(rawData, "UTF-8");
                listTwitterContents = parseTwitterContent(query,
                        result);
                int downloadCount = listTwitterContents.size();
                int savedCount = 0;
                if (downloadCount > 0) {
                    savedCount = SaveDatabase(httpClient, query,
                            listTwitterContents, userImageRoundRect);
                    total += savedCount;
                }

                // Example: a page returns 20 tweets of which 15 are new, so savedCount 15 differs
                // from 20 and paging stops; 20 of 20 new moves on to the next page, up to
                // PAGE_LIMIT pages.
                if (downloadCount == 0 || downloadCount != savedCount) {
                    // 新規保存数が取得数と異なる場合、最後のデータに追いついたと見なし終了する
                    // 取得数が0の場合も終了する
                    break;
                }
            } catch (final HttpNetworkException e) {
                // A network failure ends paging but keeps the count from pages already saved.
                break;
            } catch (final UnsupportedEncodingException e) {
                break;
            }
        }

        return total;
    }

    public void executeAsync(final TwitterQuery query, final boolean userImageRoundRect, final OnExecuteAsyncFinishedListener onFinishedListener) {
        // The Integer result carries execute's total from the background thread to onPostExecute.
        final AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... arg) {
                return TwitterDownloadTask.this.execute(query, userImageRoundRect);
            }

            @Override
            protected void onPostExecute(final Integer result) {
                // The listener is optional; with null the download still runs and its count is
                // dropped.
                if (onFinishedListener != null) {
                    onFinishedListener.onFinished(result);
                }
            }
        };
        // This is AsyncTask's execute, which starts doInBackground; it is not this class's
        // execute.
        task.execute();
    }

    /**
     * Converts a response into TwitterContent items using the query's own parsing, so the timeline
     * and hashtag formats share this loop. A tweet whose fields fail to parse is skipped on its
     * own, while a failure to read the array itself returns what was collected so far, possibly an
     * empty list, which makes execute stop paging.
     */
    private ArrayList<TwitterContent> parseTwitterContent(
            final TwitterQuery query, final String jsonData) {
        final ArrayList<TwitterContent> listTwitterContent = new ArrayList<TwitterContent>();

        try {
            final JSONArray jsonArrayTweets = query.getTweets(jsonData);
            for (int index = 0; index < jsonArrayTweets.length(); index++) {
                final JSONObject jsonObjectTweet = jsonArrayTweets
                        .getJSONObject(index);

                final TwitterContent twitterContent = new TwitterContent();

                try {
                    final TwitterQuery.TweetInfo tweetInfo = query
                            .getTweetInfo(jsonObjectTweet);
                    twitterContent.id = tweetInfo.id;
                    twitterContent.text = tweetInfo.text;
                    twitterContent.createdAt = tweetInfo.created_at;

                    final TwitterQuery.UserInfo userInfo = query
                            .getUserInfo(jsonObjectTweet);
                    twitterContent.user_id = userInfo.id;
                    twitterContent.user_screen_name = userInfo.screen_name;
                    twitterContent.user_name = userInfo.name;
                    twitterContent.user_profile_image_url = userInfo.profile_image_url;
                    // Added only after every field read succeeded, so the list never holds a
                    // half-filled item.
                    listTwitterContent.add(twitterContent);
                } catch (final JSONException e) {
                    // ignore
                }
            }
        } catch (final JSONException e) {
            // ignore
        }

        return listTwitterContent;
    }

    /**
     * Stores each item whose tweet id is not yet present and returns how many were stored. Skipped
     * duplicates are not counted, which is what lets execute detect that it has reached stored
     * data. imageSize, the twitter_user_image_size dimension in pixels, is the target size for
     * every thumbnail.
     */
    private int SaveDatabase(final HttpClient httpClient, final TwitterQuery twitterQuery,
            final ArrayList<TwitterContent> listContents, final boolean userImageRoundRect) {
        final TwitterData dbData = TwitterData.getInstance(_context, twitterQuery);
        int total = 0;
        final int imageSize = _context.getResources().getDimensionPixelSize(
                R.dimen.twitter_user_image_size);

        for (final TwitterContent content : listContents) {
            // 既に同じID情報が登録されているか検索
            final Cursor cursorTweet = dbData.select(content.id);
            try {
                // continue still runs the finally block, so the tweet cursor is closed even for
                // skipped items.
                if (cursorTweet.getCount() > 0) {
                    // 同じIDの情報は、スルーする
                    continue;
                }

                final ContentValues valuesUser = new ContentValues();
                valuesUser.put(TwitterData.UserField.user_id.getName(),
                        content.user_id);
                valuesUser.put(TwitterData.UserField.user_screen_name
                        .getName(), content.user_screen_name);
                valuesUser.put(TwitterData.UserField.user_name.getName(),
                        content.user_name);

                // Row index of the user that the tweet row will point to, set by either the update
                // or the insert branch.
                long user_index = 0;

                final Cursor cursorUser = dbData.selectUser(content.user_id);
                try {
                    // With a matching user, the first row gives the existing index and stored
                    // image URL; the name fields are always rewritten, while the image is fetched
                    // again only when the URL differs or none is stored.
                    if (cursorUser.getCount() > 0) {
                        // 同じUser情報を更新する
                        cursorUser.moveToNext();
                        user_index = cursorUser.getLong(cursorUser
                                .getColumnIndex(TwitterData.UserField.user_index.getName()));
                        final String url = cursorUser.getString(cursorUser
                                .getColumnIndex(TwitterData.UserField.user_profile_image_url
                                        .getName()));
                        if (url != null && url.equals(content.user_profile_image_url)) {
                            // 画像URLに差し替え無ければ何もしない
                        } else {
                            // 画像URLに差し替えがある場合
                            try {
                                final byte[] image = httpClient
                                        .getBinary(content.user_profile_image_url);
                                // When no image bytes come back, the image and URL columns are
                                // left out of the update, so the old URL stays and the fetch is
                                // tried again the next time this user appears.
                                if (image != null) {
                                    // 画像を縮小する（必要があれば丸める）
                                    final byte[] imageThumbnail = ThumbnailGenerater.createByteArray(image, imageSize, userImageRoundRect);
                                    valuesUser.put(
                                            TwitterData.UserField.user_profile_image
                                                    .name(), imageThumbnail);
                                    valuesUser
                                            .put(TwitterData.UserField.user_profile_image_url
                                                    .getName(),
                                                    content.user_profile_image_url);
                                }
                            } catch (final HttpNetworkException e) {
                                // 取得できなかったら、別に無視する
                            }
                        }
                        dbData.updateUser(user_index, valuesUser);
                    } else {
                        // ユーザー情報が無いので取得する
                        try {
                            final byte[] image = httpClient
                                    .getBinary(content.user_profile_image_url);
                            if (image != null) {
                                // 画像を縮小する（必要があれば丸める）
                                final byte[] imageThumbnail = ThumbnailGenerater.createByteArray(image, imageSize, userImageRoundRect);
                                valuesUser.put(
                                        TwitterData.UserField.user_profile_image
                                                .name(), imageThumbnail);
                                valuesUser
                                        .put(TwitterData.UserField.user_profile_image_url
                                                .getName(),
                                                content.user_profile_image_url);
                            }
                        } catch (final HttpNetworkException e) {
                            // 取得できなかったら、別に無視する
                        }

                        // A new user row is inserted even when the image could not be fetched,
                        // holding only the id and names; the returned value becomes the tweet's
                        // user_index_ptr.
                        user_index = dbData.insertUser(valuesUser);
                    }
                } finally {
                    cursorUser.close();
                }

                // 情報を新規追加する
                final ContentValues values = new ContentValues();
                values.put(TwitterData.TimelineField.id.getName(),
                        content.id);
                values.put(TwitterData.TimelineField.text.getName(),
                        content.text);
                values.put(TwitterData.TimelineField.created_at.getName(),
                        content.createdAt);
                values.put(TwitterData.TimelineField.user_index_ptr.getName(),
                        user_index);
                // Inserted after the user row, so user_index_ptr refers to a row that exists.
                dbData.insert(values);
            } finally {
                cursorTweet.close();
            }

            // Counted only for tweets that reached the insert; duplicates bypass this through
            // continue.
            total++;
        }

        // Listeners are notified once per batch, and not at all when nothing new was stored.
        if (total > 0) {
            dbData.notifyChange();
        }

        return total;
    }

    /**
     * TwitterContentクラス. Twitterの書き込み内容を持ちす.
     */
    private static class TwitterContent {
        /** ID. */
        String id;

        /** ツイート. */
        String text;

        /** 投稿日時(時間).*/
        long createdAt;

        /** ユーザー ID. */
        String user_id;

        /** スクリーン名. */
        String user_screen_name;

        /** ユーザー名. */
        String user_name;

        /** プロフィール画像URL. */
        String user_profile_image_url;
    }
}
