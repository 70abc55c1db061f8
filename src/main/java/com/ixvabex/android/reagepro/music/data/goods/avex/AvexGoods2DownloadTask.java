/*
 * Downloads an XML goods feed over HTTP, turns it into a tree of groups, items, images and sale
 * sites, and hands that tree to the AvexGoods2Data singleton for storage. execute fetches the
 * bytes, parse(InputStream) builds a namespace-aware pull parser and delegates to
 * parse(XmlPullParser), and saveDatabase stores the result. executeAsync runs the same path on a
 * background thread and passes execute's result to a listener. Malformed, unreadable or truncated
 * XML gives an empty Goods2 rather than an exception, so the store call still runs. The data
 * classes are inner classes, so only a task instance can create them.
 */
package com.ixvabex.android.reagepro.music.data.goods.avex;

import android.content.Context;
import android.os.AsyncTask;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.lib.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AvexGoods2DownloadTask {
  private final static String TAG = "AvexGoods2DownloadTask";
  /**
   * Used by the one-argument constructor, so tasks built that way pass false as the image flag to
   * insertGoods2.
   */
  private final static boolean DEFAULT_LOAD_IMAGE = false;
  /**
   * Matches RFC 822 style dates: day name, day, month name, two-digit year, time and numeric zone.
   * It is used for both pubDate and release_date. Locale.US keeps English day and month names
   * parseable on devices with another default locale, and each task owns its own formatter.
   */
  private final SimpleDateFormat _sdfRss20Date = new SimpleDateFormat("EEE, dd MMM yy HH:mm:ss Z", Locale.US);
  private Context _context;
  /**
   * Passed unchanged by execute to saveDatabase and from there to insertGoods2.
   */
  private boolean _loadImage;

  public AvexGoods2DownloadTask(Context context, boolean loadImage) {
    _context = context;
    _loadImage = loadImage;

    {
      // The zone is fixed to UTC once, in the constructor, so every parse by this task uses the
      // same zone setting instead of the device default.
      TimeZone timeZone = TimeZone.getTimeZone("UTC");
      _sdfRss20Date.setTimeZone(timeZone);
    }
  }

  public AvexGoods2DownloadTask(Context context) {
    this(context, DEFAULT_LOAD_IMAGE);
  }

  /**
   * Runs on the caller's thread: it downloads url as bytes, parses them and stores the result,
   * returning saveDatabase's value. An HttpNetworkException from either the download or the store
   * is caught and leaves the result at 0, so callers cannot tell a network failure from a store
   * result of 0.
   */
  public int execute(String url, boolean roundRect) {
    Log.d(TAG, "execute url="+url);

    int ret = 0;

    HttpClient http = new HttpClient();

    try {
      byte[] xmlData = null;

      xmlData = http.getBinary(url);

      // The bytes are wrapped as a stream for the pull parser. A parse failure comes back as an
      // empty Goods2, and that empty tree is still passed to saveDatabase.
      InputStream in = new ByteArrayInputStream(xmlData);

      Goods2 goods2 = parse(in);

      ret = saveDatabase(http, url, goods2, roundRect, _loadImage);
    } catch (HttpNetworkException e) {
    }

    return ret;
  }

  /**
   * Wraps execute in an AsyncTask: the download, parse and store run on a background thread, and
   * onPostExecute delivers the result on the main thread. The listener may be null. AsyncTask
   * requires this method to be called from the main thread.
   */
  public void executeAsync(final HttpClient http, final String url, final boolean roundRect, final OnExecuteAsyncFinishedListener onFinishedListener) {
    AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
      @Override
      protected Integer doInBackground(Void... params) {
        return AvexGoods2DownloadTask.this.execute(url,roundRect);
      }

      @Override
      protected void onPostExecute(Integer result) {
        if (onFinishedListener!=null) {
          onFinishedListener.onFinished(result);
        }
      }
    };
    task.execute();
  }

  /**
   * Receives execute's int result after a background run.
   */
  public interface OnExecuteAsyncFinishedListener {
    public void onFinished(int result);
  }

  /**
   * Never returns null. The encoding argument is null, so the parser detects it from the input.
   * XmlPullParserException, including the one thrown for a cut-short feed, and IOException are
   * both turned into a new empty Goods2.
   */
  private Goods2 parse(InputStream in) {
    Goods2 goods2 = null;

    try {
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

      factory.setNamespaceAware(true);
      XmlPullParser xpp = factory.newPullParser();
      xpp.setInput(in, null);

      goods2 = parse(xpp);
    } catch (XmlPullParserException ex) {
      // 新規作成
      goods2 = new Goods2();
    } catch (IOException ex) {
      // 新規作成
      goods2 = new Goods2();

    }

    return goods2;
  }

  /**
   * Walks the pull events once, following the feed's nesting. On an item start tag, a nested loop
   * takes over the event stream until that item's end tag, with further nested loops for each
   * image_list and site. The same tag name means different things by depth: image_url directly in
   * a group sets the group image, inside an item the head image, and inside image_list that
   * entry's URL. Each inner loop leaves its own END_TAG as the current event, so the outer next()
   * moves past it.
   */
  private Goods2 parse(XmlPullParser parser) throws XmlPullParserException, IOException {
    Goods2 goods2 = new Goods2();

    // A group is appended here only when its goods_group end tag is seen.
    List<Goods2Group> goods2GroupList = new ArrayList<Goods2Group>();
    // Current group and its item list; both are replaced at each goods_group start and filled by
    // the tags that follow.
    Goods2Group goods2Group = null;

    List<Goods2Item> goods2ItemList = null;

    int event = parser.getEventType();
    String name;

    // These display-order counters start at 1. Group numbers run through the whole feed, item
    // numbers restart after each goods_group end, and image and site numbers restart after each
    // item end. Example: two groups with three and two items number their items 1, 2, 3 and then
    // 1, 2.
    int dispGoods2GroupSeq      = 0;
    int dispGoods2ItemSeq       = 0;
    int dispGoods2ImageSeq      = 0;
    int dispGoods2SiteListSeq   = 0;

    while (event!=XmlPullParser.END_DOCUMENT) {
      switch (event) {
        case XmlPullParser.START_TAG:
          name = parser.getName();

          // nextText reads the element's text and moves the parser to its end tag. The END_TAG
          // case then ignores that tag because the name does not match.
          if (name.equals("artist_name")) {
            goods2.setArtistName(parser.nextText());
          } else if (name.equals("goods_group")) {
            goods2Group = new Goods2Group();
            dispGoods2GroupSeq++;
            goods2Group.setDispSeq(dispGoods2GroupSeq);
            goods2ItemList = new ArrayList<Goods2Item>();
          } else if (name.equals("group_cd")) {
            String str = parser.nextText();
            // Only the group code is trimmed of surrounding whitespace; the other text fields are
            // stored as read.
            goods2Group.setGroupCd(str==null ? null : str.trim());
          } else if (name.equals("group_name")) {
            goods2Group.setGroupName(parser.nextText());
          } else if (name.equals("image_url")) {
            goods2Group.setImageUrl(parser.nextText());
          } else if (name.equals("group_comment1")) {
            goods2Group.setGroupComment1(parser.nextText());
          } else if (name.equals("group_comment2")) {
            goods2Group.setGroupComment2(parser.nextText());
          } else if (name.equals("pubDate")) {
            String str = parser.nextText();

            // An unparseable pubDate is stored as 0, so one bad date does not fail the whole feed.
            try {
              long pubDate;

              Date date = _sdfRss20Date.parse(str);

              pubDate = date.getTime();

              goods2Group.setPubDate(pubDate);
            } catch (ParseException e) {
              goods2Group.setPubDate(0);
            }
          } else if (name.equals("link")) {
            goods2Group.setLink(parser.nextText());
          } else if (name.equals("item")) {
            // From here the nested loop owns the event stream. Its first pass sees this same item
            // START_TAG, which matches none of its names, and it stops only on the item end tag.
            Goods2Item goods2Item = new Goods2Item();
            dispGoods2ItemSeq++;
            goods2Item.setDispSeq(dispGoods2ItemSeq);

            // Each item gets fresh lists, attached at the item end tag when the item is added to
            // the group.
            List<Goods2Image> goods2ImageList = new ArrayList<Goods2Image>();
            List<Goods2SiteList> goods2SiteListList = new ArrayList<Goods2SiteList>();

            boolean itemLoop = true;
            while (itemLoop) {
              switch (event) {
                case XmlPullParser.START_TAG:
                  name = parser.getName();
                  if (name.equals("id")) {
                    goods2Item.setItemId(parser.nextText());
                  } else if (name.equals("image_url")) {
                    // image_url directly under item is the head image; inside image_list the inner
                    // loop handles it instead.
                    goods2Item.setHeadImageUrl(parser.nextText());
                  } else if (name.equals("prd_name")) {
                    goods2Item.setPrdName(parser.nextText());
                  } else if (name.equals("price")) {
                    // A price that is not a plain decimal integer becomes 0: for example, 3000 is
                    // kept, while 3,000 throws in parseInt and is stored as 0.
                    try {
                      int price;

                      String str = parser.nextText();
                      price = Integer.parseInt(str);

                      goods2Item.setPrice(price);
                    } catch (NumberFormatException e) {
                      goods2Item.setPrice(0);
                    }
                  } else if (name.equals("release_date")) {
                    String str = parser.nextText();

                    // Same date pattern and fallback as pubDate: unparseable text is stored as 0.
                    try {
                      long releaseDate;

                      Date date = _sdfRss20Date.parse(str);

                      releaseDate = date.getTime();

                      goods2Item.setReleaseDate(releaseDate);
                    } catch (ParseException e) {
                      goods2Item.setReleaseDate(0);
                    }
                  } else if (name.equals("item_comment")) {
                    goods2Item.setItemComment(parser.nextText());
                  } else if (name.equals("image_list")) {
                    // Each image_list element yields one Goods2Image. The loop below starts on the
                    // image_list START_TAG itself, which matches neither child name.
                    Goods2Image goods2Image = new Goods2Image();
                    dispGoods2ImageSeq++;
                    goods2Image.setDispSeq(dispGoods2ImageSeq);

                    boolean imageListLoop = true;

                    while (imageListLoop) {
                      switch (event) {
                        case XmlPullParser.START_TAG:
                          name = parser.getName();
                          if (name.equals("image_url")) {
                            goods2Image.setImageUrl(parser.nextText());
                          } else if (name.equals("image_comment")) {
                            goods2Image.setImageComment(parser.nextText());
                          }
                          break;
                        case XmlPullParser.END_TAG:
                          // Child end tags are already consumed by nextText, so only this closing
                          // tag or end tags of unrecognised elements reach here.
                          if (parser.getName().equals("image_list")) {
                            goods2ImageList.add(goods2Image);
                            imageListLoop = false;
                          }
                          break;
                      }
                      // next() is skipped on exit so the image_list END_TAG stays current. The
                      // item loop then advances past it with its own next().
                      if (imageListLoop) {
                        event = parser.next();
                      }
                    }
                  } else if (name.equals("site")) {
                    // Each site element yields one Goods2SiteList, read the same way as an
                    // image_list.
                    Goods2SiteList goods2SiteList = new Goods2SiteList();
                    dispGoods2SiteListSeq++;
                    goods2SiteList.setDispSeq(dispGoods2SiteListSeq);

                    boolean siteListLoop = true;

                    while (siteListLoop) {
                      switch (event) {
                        case XmlPullParser.START_TAG:
                          name = parser.getName();
                          if (name.equals("site_name")) {
                            goods2SiteList.setSiteName(parser.nextText());
                          } else if(name.equals("site_url")) {
                            goods2SiteList.setSiteUrl(parser.nextText());
                          }
                          break;
                        case XmlPullParser.END_TAG:
                          if (parser.getName().equals("site")) {
                            goods2SiteListList.add(goods2SiteList);
                            siteListLoop = false;
                          }
                          break;
                      }
                      if (siteListLoop) {
                        event = parser.next();
                      }
                    }
                  }
                  break;
                case XmlPullParser.END_TAG:
                  // At the item's end, its image and site lists are attached and the item joins
                  // the current group's list. The image and site counters then reset, so the next
                  // item numbers from 1.
                  if (parser.getName().equals("item")) {
                    goods2Item.setGoods2ImageList(goods2ImageList);
                    goods2Item.setGoods2SiteList(goods2SiteListList);
                    goods2ItemList.add(goods2Item);
                    dispGoods2ImageSeq = 0;
                    dispGoods2SiteListSeq = 0;
                    itemLoop = false;
                  }
                  break;
              }
              // As in the inner loops, the item END_TAG is left current; the outer loop's next()
              // then advances past it.
              if (itemLoop) {
                event = parser.next();
              }
            }
          }
          break;
        case XmlPullParser.END_TAG:
          // A group is stored only on its end tag, after its item list is attached. The item
          // counter resets so the next group's items start at 1.
          if (parser.getName().equals("goods_group")) {
            goods2Group.setGoods2ItemList(goods2ItemList);
            goods2GroupList.add(goods2Group);
            dispGoods2ItemSeq = 0;
          }
          break;
      }

      // This is the outer loop's only advance point. The inner loops leave their end tag as the
      // current event, so no event is skipped here.
      event = parser.next();
    }
    // The document ended before its root element closed: the feed was cut short.
    if (parser.getDepth() > 0) throw new XmlPullParserException("feed cut short");

    // artistName and the group list are the only Goods2 fields this parser fills.
    goods2.setGoods2GroupList(goods2GroupList);

    return goods2;
  }

  /**
   * Passes the parsed tree, the HTTP client and the image flag to the AvexGoods2Data singleton's
   * insertGoods2 and returns its value. An HttpNetworkException from that call propagates to
   * execute.
   */
  private int saveDatabase(HttpClient http, String url, Goods2 goods2, boolean roundRect, boolean loadImage) throws HttpNetworkException {
    return AvexGoods2Data.getInstance(_context).insertGoods2(goods2, http, loadImage);
  }

  private static class Goods2Content {
    String id;
    String imageUrl;
    String prdName;
    int price;
    String code;
    long releaseDate;
    String url;

    private List<Site> siteList = new ArrayList<Site>();
  }

  /**
   * Sale site name and URL; the fields are package-private and set directly, with getters for
   * reading.
   */
  public static class Site {
    String siteName;        // 販売サイト名
    String siteUrl;         // 販売サイトURL

    public String getSiteName() {
      return siteName;
    }

    public String getSiteUrl() {
      return siteUrl;
    }
  }

  /**
   * Root of the parsed tree: an artist name plus groups in feed order. As a non-static inner
   * class, it can only be created with an enclosing task instance, as parse does.
   */
  public class Goods2 {
    private String artistName;
    private long lastBuildDate;
    private String groupCd;
    private int dispSeq;

    private List<Goods2Group> goods2GroupList = new ArrayList<Goods2Group>();

    public String getArtistName() {
      return artistName;
    }

    public void setArtistName(String artistName) {
      this.artistName = artistName;
    }

    public long getLastBuildDate() {
      return lastBuildDate;
    }

    public void setLastBuildDate(long lastBuildDate) {
      this.lastBuildDate = lastBuildDate;
    }

    public String getGroupCd() {
      return groupCd;
    }

    public void setGroupCd(String groupCd) {
      this.groupCd = groupCd;
    }

    public int getDispSeq() {
      return dispSeq;
    }

    public void setDispSeq(int dispSeq) {
      this.dispSeq = dispSeq;
    }

    public List<Goods2Group> getGoods2GroupList() {
      return goods2GroupList;
    }

    public void setGoods2GroupList(List<Goods2Group> goods2GroupList) {
      this.goods2GroupList = goods2GroupList;
    }
  }

  /**
   * One goods_group holds its header fields, its publish time in epoch milliseconds (0 when
   * unparseable), its 1-based display position and its items in feed order.
   */
  public class Goods2Group {
    private String groupCd;
    private String groupName;
    private String imageUrl;
    private String groupComment1;
    private String groupComment2;
    private long pubDate;
    private String link;
    private String itemId;
    private int dispSeq;

    private List<Goods2Item> goods2ItemList = new ArrayList<Goods2Item>();

    public String getGroupCd() {
      return groupCd;
    }

    public void setGroupCd(String groupCd) {
      this.groupCd = groupCd;
    }

    public String getGroupName() {
      return groupName;
    }

    public void setGroupName(String groupName) {
      this.groupName = groupName;
    }

    public String getImageUrl() {
      return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
      this.imageUrl = imageUrl;
    }

    public String getGroupComment1() {
      return groupComment1;
    }

    public void setGroupComment1(String groupComment1) {
      this.groupComment1 = groupComment1;
    }

    public String getGroupComment2() {
      return groupComment2;
    }

    public void setGroupComment2(String groupComment2) {
      this.groupComment2 = groupComment2;
    }

    public long getPubDate() {
      return pubDate;
    }

    public void setPubDate(long pubDate) {
      this.pubDate = pubDate;
    }

    public String getLink() {
      return link;
    }

    public void setLink(String link) {
      this.link = link;
    }

    public String getItemId() {
      return itemId;
    }

    public void setItemId(String itemId) {
      this.itemId = itemId;
    }

    public List<Goods2Item> getGoods2ItemList() {
      return goods2ItemList;
    }

    public void setGoods2ItemList(List<Goods2Item> goods2ItemList) {
      this.goods2ItemList = goods2ItemList;
    }

    public int getDispSeq() {
      return dispSeq;
    }

    public void setDispSeq(int dispSeq) {
      this.dispSeq = dispSeq;
    }
  }

  /**
   * One item of a group: its price, its release time (0 when unparseable), and its images and sale
   * sites in feed order. dispSeq is its position within the group.
   */
  public class Goods2Item {
    private String itemId;
    private String headImageUrl;
    private String prdName;
    private int price;
    private long releaseDate;
    private String itemComment;
    private int dispSeq;

    private List<Goods2Image> goods2ImageList = new ArrayList<Goods2Image>();
    private List<Goods2SiteList> goods2SiteList = new ArrayList<Goods2SiteList>();

    public String getItemId() {
      return itemId;
    }

    public void setItemId(String itemId) {
      this.itemId = itemId;
    }

    public String getHeadImageUrl() {
      return headImageUrl;
    }

    public void setHeadImageUrl(String headImageUrl) {
      this.headImageUrl = headImageUrl;
    }

    public String getPrdName() {
      return prdName;
    }

    public void setPrdName(String prdName) {
      this.prdName = prdName;
    }

    public int getPrice() {
      return price;
    }

    public void setPrice(int price) {
      this.price = price;
    }

    public long getReleaseDate() {
      return releaseDate;
    }

    public void setReleaseDate(long releaseDate) {
      this.releaseDate = releaseDate;
    }

    public String getItemComment() {
      return itemComment;
    }

    public void setItemComment(String itemComment) {
      this.itemComment = itemComment;
    }

    public int getDispSeq() {
      return dispSeq;
    }

    public void setDispSeq(int dispSeq) {
      this.dispSeq = dispSeq;
    }

    public List<Goods2Image> getGoods2ImageList() {
      return goods2ImageList;
    }

    public void setGoods2ImageList(List<Goods2Image> goods2ImageList) {
      this.goods2ImageList = goods2ImageList;
    }

    public List<Goods2SiteList> getGoods2SiteList() {
      return goods2SiteList;
    }

    public void setGoods2SiteList(List<Goods2SiteList> goods2SiteList) {
      this.goods2SiteList = goods2SiteList;
    }
  }

  /**
   * One image_list entry of an item; dispSeq is its 1-based position within that item.
   */
  public class Goods2Image {
    private String itemId;
    private String imageUrl;
    private String imageComment;
    private int dispSeq;

    public String getItemId() {
      return itemId;
    }

    public void setItemId(String itemId) {
      this.itemId = itemId;
    }

    public String getImageUrl() {
      return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
      this.imageUrl = imageUrl;
    }

    public String getImageComment() {
      return imageComment;
    }

    public void setImageComment(String imageComment) {
      this.imageComment = imageComment;
    }

    public int getDispSeq() {
      return dispSeq;
    }

    public void setDispSeq(int dispSeq) {
      this.dispSeq = dispSeq;
    }
  }

  /**
   * One site entry of an item, a sale site name and URL; dispSeq is its 1-based position within
   * the item.
   */
  public class Goods2SiteList {
    private String itemId;
    private String siteName;
    private String siteUrl;
    private int dispSeq;

    public String getItemId() {
      return itemId;
    }

    public void setItemId(String itemId) {
      this.itemId = itemId;
    }

    public String getSiteName() {
      return siteName;
    }

    public void setSiteName(String siteName) {
      this.siteName = siteName;
    }

    public String getSiteUrl() {
      return siteUrl;
    }

    public void setSiteUrl(String siteUrl) {
      this.siteUrl = siteUrl;
    }

    public int getDispSeq() {
      return dispSeq;
    }

    public void setDispSeq(int dispSeq) {
      this.dispSeq = dispSeq;
    }
  }

}
