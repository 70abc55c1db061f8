/*
 * Keeps an in-memory view of a group and artist profile XML feed for each feed URL, backed by a
 * copy of the feed in the app's files directory. getInstance returns one instance per URL. Its
 * constructor parses the cached file if one exists, and downloadXmlAndRebuildCache later fetches
 * and parses the feed, rewriting the file only on success. Parsing yields a flat list in which
 * each group's items come before the group itself. rebuildCache turns that list into mGroups, the
 * groups to show, and mGroupItems, one list per group code that begins with the group. The getters
 * page through these structures and return shallow copies.
 */
package com.ixvabex.android.reagepro.music.data.groupprofile.avex;

import android.content.Context;
import android.text.TextUtils;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AvexGroupProfileData {
    private static final String TAG = "AvexGroupProfileData";
    private static final boolean LOGD = false;

    /**
     * Subdirectory under getFilesDir that holds one file per feed, named after the last segment of
     * the feed URL.
     */
    private static final String CACHE_DIR = "_avex_group_profile_cache";

    /**
     * Keyed by feed URL. Each instance keeps the first Context passed for its URL.
     */
    private static Map<String, AvexGroupProfileData> sInstances = new HashMap<String, AvexGroupProfileData>();

    /**
     * The groups to display. When exactly one group is shown, rebuildCache replaces this with that
     * group's item list, the same list object that mGroupItems holds.
     */
    private List<AvexGroupProfileItem> mGroups = new ArrayList<AvexGroupProfileItem>();
    /**
     * Maps each group code to a list that holds the group item first, then its child items in feed
     * order.
     */
    private Map<String, List<AvexGroupProfileItem>> mGroupItems = new HashMap<String, List<AvexGroupProfileItem>>();

    /**
     * Counts every group in the feed, including groups later dropped from mGroups. mItemCount
     * likewise counts every child item.
     */
    private int mGroupCount = 0;
    private int mItemCount = 0;

    private Context mContext;

    private String mFeedUrl;

    private AvexGroupProfileData(Context context, String feedUrl) {
        mContext = context;
        mFeedUrl = feedUrl;
        // Loads the cached copy synchronously, so an instance built while a cache file exists has
        // data before any download.
        init();
    }

    public static AvexGroupProfileData getInstance(Context context, String feedUrl) {
        AvexGroupProfileData instance = sInstances.get(feedUrl);
        if (instance == null) {
            instance = new AvexGroupProfileData(context, feedUrl);
            sInstances.put(feedUrl, instance);
        }

        return instance;
    }

    public List<AvexGroupProfileItem> getGroupList() {
        return mGroups;
    }

    /**
     * Pages through a list with toIndex clamped to its end. For example, size 5, start 3 and count
     * 10 return the items at 3 and 4, while a start at or past the end returns an empty list. A
     * null groupCode pages through mGroups.
     */
    public List<AvexGroupProfileItem> getItemList(String groupCode, int itemCount, int startIndex) {
        List<AvexGroupProfileItem> ret;
        int toIndex = startIndex + itemCount;
        if (groupCode == null) {
            if (toIndex > mGroups.size()) {
                toIndex = mGroups.size();
            }
            ret = cloneSubList(mGroups, startIndex, toIndex);
        } else {
            // For a group code, index 0 of the page range is the group item itself.
            List<AvexGroupProfileItem> list = mGroupItems.get(groupCode);
            if (toIndex > list.size()) {
                toIndex = list.size();
            }
            ret = cloneSubList(list, startIndex, toIndex);
        }

        return ret;
    }

    public List<AvexGroupProfileItem> getItemList(String groupCode) {
        List<AvexGroupProfileItem> list = mGroupItems.get(groupCode);
        // Returns the whole list, with the group item first.
        return cloneSubList(list, 0, list.size());
    }

    /**
     * Copies references only, so the returned items are the same objects held in the cache.
     */
    private List<AvexGroupProfileItem> cloneSubList(List<AvexGroupProfileItem> src, int fromIndex, int toIndex) {
        List<AvexGroupProfileItem> ret = new ArrayList<AvexGroupProfileItem>();
        for (int i = fromIndex; i < toIndex; i++) {
            ret.add(src.get(i));
        }

        return ret;
    }

    public int getGroupItemCount(String groupCode) {
        List<AvexGroupProfileItem> list = mGroupItems.get(groupCode);
        // An unknown code counts 0. A known code also counts the group itself, so a group with two
        // items gives 3.
        return list == null ? 0 : list.size();
    }

    public int getGroupCount() {
        return mGroupCount;
    }

    public int getItemCount() {
        return mItemCount;
    }

    /**
     * Only a feed that parses is written to the cache file. On a network or parse error the
     * current data and the cache file stay as they are.
     */
    public boolean downloadXmlAndRebuildCache() {
        // downloadXml returns null on HttpNetworkException, which ends here with false.
        byte[] xml = downloadXml(mContext, mFeedUrl);
        if (xml == null || !parseAndRebuildCache(new ByteArrayInputStream(xml))) return false;

        // The file is written only after parsing has already replaced the in-memory data. The
        // method returns true whatever cacheXml reports.
        cacheXml(mContext, mFeedUrl, xml);
        return true;
    }

    private static byte[] downloadXml(Context context, String url) {
        byte[] data;
        try {
            HttpClient httpClient = new HttpClient();
            data = httpClient.getBinary(url);
        } catch (HttpNetworkException e) {
            data = null;
        }
        return data;
    }

    /**
     * A missing cache file leaves the lists empty. So does a file that fails to parse, because
     * rebuildCache only runs on a non-null result.
     */
    private void init() {
        try {
            File file = createCacheFile(mContext, mFeedUrl);
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                try {
                    parseAndRebuildCache(fis);
                } finally {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false without touching mGroups or mGroupItems when parse gives null.
     */
    private boolean parseAndRebuildCache(InputStream is) {
        boolean isSuccess = false;
        List<AvexGroupProfileItem> avexGroups = parse(is);
        if (avexGroups != null) {
            rebuildCache(avexGroups);
            isSuccess = true;
        }
        return isSuccess;
    }

    private List<AvexGroupProfileItem> parse(InputStream is) {
        List<AvexGroupProfileItem> groupList = null;
        // Parser and read errors are swallowed and give null.
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(is, null);
            // nextTag skips the prolog and whitespace to the root start tag. Any root other than
            // group_list gives null.
            parser.nextTag();
            if (parser.getName().equals("group_list")) {
                groupList = parseGroupList(parser);
            }
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        }
        return groupList;
    }

    private List<AvexGroupProfileItem> parseGroupList(XmlPullParser parser)
            throws XmlPullParserException, IOException {

        // Starts on the group_list start tag. parentItem is the group being filled, and tags
        // before the first group are ignored.
        int evtType = parser.getEventType();
        List<AvexGroupProfileItem> groupList = new ArrayList<AvexGroupProfileItem>();

        AvexGroupProfileItem parentItem = null;
        while(evtType != XmlPullParser.END_DOCUMENT) {
            switch(evtType) {
            case XmlPullParser.START_TAG:

                String tagName = parser.getName();
                if (tagName.equals("group")) {
                    parentItem = this.new AvexGroupProfileItem();
                    break;
                }
                if (parentItem == null) break;

                if (tagName.equals("code")) {
                    parentItem.setCode(parser.nextText());
                } else if (tagName.equals("name")) {
                    parentItem.setName(parser.nextText());
                } else if (tagName.equals("content")) {
                    // Trims leading and trailing whitespace, including the full-width space
                    // U+3000. Content made only of spaces therefore counts as empty in
                    // rebuildCache.
                    parentItem.setContent(parser.nextText().replaceAll("^[\\s　]*", "").replaceAll("[\\s　]*$", ""));
                } else if (tagName.equals("image_url")) {
                    parentItem.setImageUrl(parser.nextText());
                } else if (tagName.equals("item_list")) {
                    // parseItemList consumes everything through the closing item_list tag. Its
                    // items enter groupList at once, ahead of their group, which is added only at
                    // its own end tag. For example, group G with items A and B gives [A, B, G].
                    groupList.addAll(parseItemList(parentItem, parser));
                }
                break;

            case XmlPullParser.END_TAG:
                if (parser.getName().equals("group")) {
                    if (parentItem != null) {
                        groupList.add(parentItem);
                        parentItem = null;
                    }
                }
                break;
            }
            evtType = parser.next();
        }
        // The document ended before its root element closed: the feed was cut short.
        if (parser.getDepth() > 0) throw new XmlPullParserException("feed cut short");

        return groupList;
    }

    private List<AvexGroupProfileItem> parseItemList(AvexGroupProfileItem parentItem, XmlPullParser parser)
            throws XmlPullParserException, IOException {
        List<AvexGroupProfileItem> itemList = new ArrayList<AvexGroupProfileItem>();

        // Starts on the item_list start tag and stops at its end tag through break OUTER. The
        // parser is left there, so the next() call in parseGroupList continues with the group's
        // remaining tags.
        int evtType = parser.getEventType();
        AvexGroupProfileItem childItem = null;

        OUTER:
        while(evtType != XmlPullParser.END_DOCUMENT) {
            switch(evtType) {
            case XmlPullParser.START_TAG:

                String tagName = parser.getName();
                if (tagName.equals("item")) {
                    // Each child points at the enclosing group object, which rebuildCache uses to
                    // bucket children by group code. Child content is kept untrimmed.
                    childItem = this.new AvexGroupProfileItem();
                    childItem.setParent(parentItem);
                    break;
                }
                if (childItem == null) break;

                if (tagName.equals("code")) {
                    childItem.setCode(parser.nextText());
                } else if (tagName.equals("name")) {
                    childItem.setName(parser.nextText());
                } else if (tagName.equals("content")) {
                    childItem.setContent(parser.nextText());
                } else if (tagName.equals("image_url")) {
                    childItem.setImageUrl(parser.nextText());
                }
                break;

            case XmlPullParser.END_TAG:
                if (parser.getName().equals("item")) {
                    if (childItem != null) {
                        itemList.add(childItem);
                        childItem = null;
                    }
                } else if (parser.getName().equals("item_list")) {
                    break OUTER;
                }
                break;
            }
            evtType = parser.next();
        }
        return itemList;
    }

    private synchronized void rebuildCache(List<AvexGroupProfileItem> items) {

        List<AvexGroupProfileItem> oldGroups = new ArrayList<AvexGroupProfileItem>();
        // Both structures are cleared before refilling, so on return the previous data is fully
        // replaced.
        mGroups.clear();
        mGroupItems.clear();

        mGroupCount = 0;
        mItemCount = 0;
        for(int i = 0; i < items.size(); i++) {
            AvexGroupProfileItem item = items.get(i);
            // このアイテムはグループ
            if (item.getParent() == null) {
                mGroupCount++;
                oldGroups.add(item);
            }
            // このアイテムはアーティスト
            else {
                mItemCount++;
                AvexGroupProfileItem group = item.getParent();
                // Children are bucketed by their group's code. Groups that share a code share one
                // list, headed by whichever of those groups is reached first through a child.
                List<AvexGroupProfileItem> groupItems = mGroupItems.get(group.getCode());
                if (groupItems == null) {
                    groupItems = new ArrayList<AvexGroupProfileItem>();
                    mGroupItems.put(group.getCode(), groupItems);
                }
                // 最初にgroupを入れる
                if (groupItems.size() == 0) {
                    groupItems.add(group);
                }
                groupItems.add(item);
            }
        }

        // アイテムもグループコンテンツも無いグループは除外
        for (int i = 0; i < oldGroups.size(); i++) {
            AvexGroupProfileItem item = oldGroups.get(i);
            List<AvexGroupProfileItem> groupItems = mGroupItems.get(item.getCode());
            // A group stays if it has trimmed content or at least one child. Any bucket that
            // exists is non-empty, because it starts with its group.
            if (!TextUtils.isEmpty(item.getContent()) || (groupItems != null && groupItems.size() > 0)) {
                mGroups.add(item);
            }
        }

        // グループが一つの場合はそのグループを除外して、アイテムのみ表示する
        if (mGroups.size() == 1) {
            AvexGroupProfileItem item = mGroups.get(0);
            List<AvexGroupProfileItem> groupItems = mGroupItems.get(item.getCode());
            if (groupItems != null) {
                // 説前にグループとして表示してきたコンテンツの文章を、グループ名とコンテンツだけを持つ
                // アーティストのように見せかける、疑似アーティストとして表示する
                AvexGroupProfileItem first = groupItems.remove(0);
                AvexGroupProfileItem newItem = this.new AvexGroupProfileItem();
                newItem.setName(first.getName());
                newItem.setContent(first.getContent());
                // 疑似アーティストを先頭に追加する
                groupItems.add(0, newItem);
                // mGroupsに入れて、アーティストのみ表示するようにする
                mGroups = groupItems;
            }
        }
    }

    /**
     * Serves both groups and artists, told apart by the parent link. It is a non-static inner
     * class, so instances are created with this.new.
     */
    public class AvexGroupProfileItem {

        private String code;
        private String name;
        private String content;
        private AvexGroupProfileItem parent;
        private String imageUrl;

        public String getCode() {
            return code;
        }
        public void setCode(String code) {
            this.code = code;
        }
        public String getName() {
            return name;
        }
        public String getContent() {
            return content;
        }
        public void setContent(String content) {
            this.content = content;
        }
        public void setName(String name) {
            this.name = name;
        }
        public AvexGroupProfileItem getParent() {
            return parent;
        }
        public void setParent(AvexGroupProfileItem parent) {
            this.parent = parent;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        /**
         * Also true for the pseudo item that rebuildCache builds.
         */
        public boolean isGroup() {
            return this.parent == null;
        }

        public boolean hasContent() {
            return !TextUtils.isEmpty(getContent());
        }
    }

    private static boolean cacheXml(Context context, String url, byte[] data) {
        return writeFile(createCacheFile(context, url), data);
    }

    private static File createCacheFile(Context context, String url) {
        File dir = createCacheDirectory(context);
        // getName keeps the text after the last slash, so "a/b/groups.xml" gives "groups.xml".
        // Feeds whose URLs end in the same segment share one file.
        File cacheFile = new File(dir, new File(url).getName());
        return cacheFile;
    }

    private static File createCacheDirectory(Context context) {
        File dir = new File(context.getFilesDir(), CACHE_DIR);
        if (!dir.exists()) {
            // The mkdirs result is not checked. If it fails, the later stream constructor throws
            // FileNotFoundException.
            dir.mkdirs();
        }
        return dir;
    }

    private static boolean writeFile(File file, byte[] data) {
        boolean isSuccess = false;

    	FileOutputStream fos = null;
    	try {
        	// Truncates any existing file. An IOException leaves isSuccess false.
        	fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			bos.write(data);
			bos.flush();
			bos.close();
			isSuccess = true;
		} catch (IOException e) {
		} finally {
			// fos is closed here as well, so the descriptor is released even when the write throws
			// before bos.close.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		return isSuccess;
    }
}
