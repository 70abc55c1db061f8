/*
 * Runs a keyword search against a JSON HTTP API and shows the collected hits as list rows with
 * thumbnails. query builds a GET request from the API key, keyword, platform, app version, limit
 * and offset, then turns the reply into a SearchResult through parseSearchResponse and
 * SearchResultItem.fromJSONObject. query blocks, so callers run it off the main thread.
 * mergeResult appends a result's items to the adapter's list, and getView binds that list to
 * recycled rows. Each row with a product code starts an ImageDownloadTask; the tasks are kept per
 * product code and check the image view's tag before drawing, so a recycled row shows only its own
 * thumbnail.
 */
package com.ixvabex.android.reagepro.music.contents.search.avex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.reagepro.music.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.garvebex.SPA000414.R;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Grows only through mergeResult, which appends items in arrival order, so positions follow
     * the order in which pages were fetched.
     */
    private List<SearchResultItem> mItems = new ArrayList<>();
    private String mApiUrl;
    private String mApiKey;
    private int mTextColor;
    /**
     * Maps a product code to the latest thumbnail download started for it; a new request for the
     * same code cancels and replaces the earlier task. Only getView reaches it, so it is used on
     * the UI thread.
     */
    private final HashMap<String, ImageDownloadTask> _imageDownloadTasks = new HashMap<String, ImageDownloadTask>();

    /**
     * Reads the endpoint and key once from args, and every later query uses them. textColor is
     * applied to both text views of each newly inflated row.
     */
    public SearchAdapter(Context context, Bundle args, int textColor) {
        mContext = context;
        mApiUrl = args.getString("api_url");
        mApiKey = args.getString("api_key");
        mTextColor = textColor;
    }

    /**
     * Makes a blocking HTTP GET, so it must not run on the main thread. Both paths return a
     * non-null result. A 200 reply is parsed into items and a total count. Any other status, or a
     * caught protocol, I/O, parse or JSON error, gives an empty result with isError set and
     * totalCount 0. For example, limit 20 and offset 40 ask for hits 41 to 60.
     */
    public SearchResult query(String keyword, int limit, int offset) {
        SearchResult searchResult = null;
        HttpClient httpClient = new HttpClient();

        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("api_key", mApiKey));
        params.add(new BasicNameValuePair("keyword", keyword));
        params.add(new BasicNameValuePair("os", "Android"));
        params.add(new BasicNameValuePair("version", Util.getVersionName(mContext)));
        params.add(new BasicNameValuePair("limit", Integer.toString(limit))); // 取得件数
        params.add(new BasicNameValuePair("offset", Integer.toString(offset))); // 取得開始位置
        // Encodes each value as UTF-8 form data, so spaces and non-ASCII keywords are escaped
        // before the query string is appended to the base URL.
        String urlParams = URLEncodedUtils.format(params, "UTF-8");
        HttpGet httpget = new HttpGet(mApiUrl + "?" + urlParams);
        try {
            HttpResponse response = httpClient.execute(httpget);
            // Only status 200 counts as success. A 404 or 500 throws nothing, but it still falls
            // through to the error result below.
            if (response.getStatusLine().getStatusCode() == 200) {
                String body = EntityUtils.toString(response.getEntity());
                searchResult = parseSearchResponse(body);
                return searchResult;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // エラー時
        searchResult = new SearchResult();
        searchResult.items = new ArrayList<>();
        searchResult.isError = true;
        return searchResult;
    }

    /**
     * Appends rather than replaces, so a caller that wants a fresh list needs a new adapter. Both
     * results built by query carry a non-null items list, which addAll requires.
     */
    public void mergeResult(SearchResult searchResult) {
        mItems.addAll(searchResult.items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows are told apart by position only.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.contents_avex_search_list_item, parent, false);

            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.search_result_thumbnail);
            holder.title = (TextView) convertView.findViewById(R.id.search_result_title);
            holder.info = (TextView) convertView.findViewById(R.id.search_result_info);
            holder.title.setTextColor(mTextColor);
            holder.info.setTextColor(mTextColor);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final SearchResultItem item = mItems.get(position);

        // The tag must be set before the download starts. ImageDownloadTask compares it with its
        // own product code when the bytes arrive; a row rebound to another item in the meantime
        // has a different tag, so the late image is dropped.
        holder.thumbnail.setTag(item.getPrdCd()); // Imageの未発見状態など、再利用される場合に備えてタグでProductCD(商品番号)を保持

        // Rows whose product code is empty hide the thumbnail and start no download.
        if (!TextUtils.isEmpty(item.getPrdCd())) {
            holder.thumbnail.setVisibility(View.VISIBLE);
            onMissingImage(holder.thumbnail, item.getPrdCd(), item.getImageUrl()); // 画像を非同期で取得する
        } else {
            holder.thumbnail.setVisibility(View.GONE);
        }

        holder.title.setText(item.getPrdName());
        // Puts the product type in brackets, then the integer price after a yen sign. For example,
        // type "CD" and price 3000 give "[CD]  ¥3000(税抜)".
        holder.info.setText(String.format("[%s]  ¥%s(税抜)", item.getPrdType(), item.getPrice()));

        return convertView;
    }

    /**
     * Expects an object with an integer "total" and an array "result". A missing key or any
     * malformed element throws JSONException, which query turns into an error result, so one bad
     * item discards the whole page.
     */
    private SearchResult parseSearchResponse(String jsonStr) throws JSONException {
        SearchResult searchResult = new SearchResult();
        JSONObject jsonObj = new JSONObject(jsonStr);
        searchResult.totalCount = jsonObj.getInt("total");
        JSONArray result = jsonObj.getJSONArray("result");
        List<SearchResultItem> items = new ArrayList<SearchResultItem>();
        for (int i = 0; i < result.length(); i++) {
            SearchResultItem item = SearchResultItem.fromJSONObject(result.getJSONObject(i));
            items.add(item);
        }
        searchResult.items = items;

        return searchResult;
    }

    /**
     * Called each time a row with a product code is bound, including repeat binds of the same item
     * while scrolling. The earlier task for that code is cancelled without interrupting it;
     * AsyncTask then skips its onPostExecute, so only the newest task can set the image.
     */
    private void onMissingImage(final ImageView imageView, final String prdCd, final String url) {
        if (_imageDownloadTasks.containsKey(prdCd)) {
            ImageDownloadTask task = _imageDownloadTasks.get(prdCd);
            task.cancel(false);
            _imageDownloadTasks.remove(prdCd);
        }

        // The loading drawable is fetched for each task and shown in onPreExecute until the bytes
        // arrive.
        ImageDownloadTask task = new ImageDownloadTask(prdCd, url, imageView, mContext.getResources().getDrawable(R.drawable.default_rss_loading));
        _imageDownloadTasks.put(prdCd, task);
        task.execute((Void) null);
    }

    /**
     * Static, so it holds no reference to the adapter; it keeps only the view, URL and product
     * code it was started with.
     */
    private static class ImageDownloadTask extends AsyncTask<Void, Void, byte[]> {
        private String mPrdCd;
        private String mImageUrl;
        private ImageView mImageView;
        private Drawable mLoadingDrawable;

        ImageDownloadTask(String prdCd, String imageUrl, ImageView imageView, Drawable loadingDrawable) {
            mPrdCd = prdCd;
            mImageUrl = imageUrl;
            mImageView = imageView;
            mLoadingDrawable = loadingDrawable;
        }

        @Override
        protected void onPreExecute() {
            if (!isCancelled()) {
                if (mLoadingDrawable != null) {
                    mImageView.setImageDrawable(mLoadingDrawable);
                }
            }
        }

        /**
         * Runs on a worker thread. A network failure is swallowed and reported as null, which
         * leaves the loading drawable in place.
         */
        @Override
        protected byte[] doInBackground(Void... params) {
            byte[] body = null;
            if (!isCancelled()) {
                try {
                    HttpClient httpClient = new HttpClient();
                    body = httpClient.getBinary(mImageUrl);
                } catch (HttpNetworkException e) {
                }
            }
            return body;
        }

        @Override
        protected void onPostExecute(byte[] body) {
            if (!isCancelled()) {
                if (body != null) {
                    // Only tasks with a non-empty product code are started, and getView tags the
                    // view with that code first, so the tag is set here. A row rebound to another
                    // product during the download fails this comparison.
                    if (mImageView.getTag().toString().equals(mPrdCd)) {
                        // decodeByteArray returns null for bytes that are not a decodable image,
                        // and setImageBitmap then clears the view.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
                        mImageView.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }

    private class ViewHolder {
        ImageView thumbnail;
        TextView title;
        TextView info;
    }

    /**
     * Built either by parseSearchResponse or as the error value in query. Its fields are assigned
     * inside the adapter only, so outside code can only read them through the getters.
     */
    public static class SearchResult {
        private List<SearchResultItem> items;
        /**
         * The server's total hit count, which can be larger than the number of items in this page;
         * it is 0 for an error result.
         */
        private int totalCount = 0;
        private boolean isError = false;

        public int getTotalCount() {
            return totalCount;
        }

        public boolean isError() {
            return isError;
        }

        /**
         * Counts the items in this page only, and returns 0 when items is null.
         */
        public int getItemsCount() {
            return items != null ? items.size() : 0;
        }
    }

    /**
     * Fields default to empty strings and 0, so an item that has not been filled in by
     * fromJSONObject still returns non-null values.
     */
    public static class SearchResultItem {
        private String imageUrl = "";
        private String mobileUrl = "";
        private String prdName = "";
        private String packageTypeCd = "";
        private String prdType = "";
        private int price = 0;
        private String releaseDate = "";
        private String prdCd = "";
        private String prdComment = "";
        private String tokuten = "";
        private String artistName = "";
        private String category = "";
        private String trial = "";
        private String online = "";
        private String shareUrl = "";
        private String detailUrl = "";
        private String genre = "";

        public String getImageUrl() {
            return imageUrl;
        }

        public String getMobileUrl() {
            return mobileUrl;
        }

        public String getPrdName() {
            return prdName;
        }

        public String getPackageTypeCd() {
            return packageTypeCd;
        }

        public String getPrdType() {
            return prdType;
        }

        public int getPrice() {
            return price;
        }

        public String getReleaseDate() {
            return releaseDate;
        }

        public String getPrdCd() {
            return prdCd;
        }

        public String getPrdComment() {
            return prdComment;
        }

        public String getTokuten() {
            return tokuten;
        }

        public String getArtistName() {
            return artistName;
        }

        public String getCategory() {
            return category;
        }

        public String getTrial() {
            return trial;
        }

        public String getOnline() {
            return online;
        }

        public String getShareUrl() {
            return shareUrl;
        }

        public String getDetailUrl() {
            return detailUrl;
        }

        public String getGenre() {
            return genre;
        }

        /**
         * Every listed key is required: getString or getInt throws JSONException when a key is
         * absent, and that aborts the whole page in parseSearchResponse. getString turns
         * non-string values such as numbers into text, and "price" must be an integer or a numeric
         * string that getInt accepts.
         */
        static SearchResultItem fromJSONObject(JSONObject jsonObj) throws JSONException {

            SearchResultItem item = new SearchResultItem();
            item.imageUrl = jsonObj.getString("image_url");
            item.mobileUrl = jsonObj.getString("mobile_url");
            item.prdName = jsonObj.getString("prd_name");
            item.packageTypeCd = jsonObj.getString("package_type_cd");
            item.prdType = jsonObj.getString("prd_type");
            item.price = jsonObj.getInt("price");
            item.releaseDate = jsonObj.getString("release_date");
            item.prdCd = jsonObj.getString("prd_cd");
            item.prdComment = jsonObj.getString("prd_comment");
            item.tokuten = jsonObj.getString("tokuten");
            item.artistName = jsonObj.getString("artist_name");
            item.category = jsonObj.getString("category");
            item.trial = jsonObj.getString("trial");
            item.online = jsonObj.getString("online");
            item.shareUrl = jsonObj.getString("share_url");
            item.detailUrl = jsonObj.getString("detail_url");
            item.genre = jsonObj.getString("genre");

            return item;
        }
    }

}
