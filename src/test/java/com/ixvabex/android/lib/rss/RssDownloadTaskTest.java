/*
 * Runs RssDownloadTask against a local server and reads the result back through RssData, its
 * adapter and the database. Any path ending in news.xml gets the RSS feed and any other path gets
 * the Atom feed. The tests cover stored fields, categories, list notification, dropping items a
 * feed no longer has, keeping items when a feed arrives cut short, the feed_type saved, and Atom
 * times. A test can change the served text between downloads, and tearDown passes the writable
 * database to RssData.cleanup and calls RssData.refresh.
 */
package com.ixvabex.android.lib.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The manifest's CustomApplication needs classes that other issues bring, hence Application. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RssDownloadTaskTest {

    /**
     * The Tour item's link has spaces around it, its description is escaped HTML, and its category
     * "LIVE/TV" is expected to give both a LIVE and a TV category.
     */
    private static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>News</title>"
            + "<item><title>Tour</title><link> http://example.test/tour </link>"
            + "<description>&lt;p&gt;Five&lt;br/&gt;cities&lt;/p&gt;</description><category>LIVE/TV</category>"
            + "<pubDate>Thu, 10 Dec 2026 18:00:00 +0900</pubDate><guid>n2</guid></item>"
            + "<item><title>Single</title><link>http://example.test/single</link><category>TV</category>"
            + "<pubDate>Mon, 14 Dec 2026 10:00:00 +0900</pubDate><guid>n3</guid></item>"
            + "</channel></rss>";
    private static final String ATOM = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">"
            + "<title>Blog</title><entry><title>Diary</title><link href=\"http://example.test/diary\"/>"
            + "<published>2026-12-12T09:00:00Z</published><category term=\"BLOG\"/><id>b1</id></entry></feed>";

    private HttpServer server;
    /**
     * These are volatile because the server's handler thread reads them while the test thread
     * replaces them.
     */
    private volatile String rss = RSS;
    private volatile String atom = ATOM;
    private String[] feeds;

    @Before
    public void serveFeeds() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().endsWith("news.xml") ? rss : atom).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Both feeds come from one server; only the path tells the handler which text to send.
        feeds = new String[] { root + "news.xml", root + "blog.xml" };
    }

    @After
    public void tearDown() {
        server.stop(0);
        RssData.cleanup(RssDatabaseOpenHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase());
        RssData.refresh();
    }

    @Test
    public void storesRssAndAtomItemsNotifiesListsOfBothFeedsAndDropsVanishedItems() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RssCategoryAdapter categories = new RssCategoryAdapter(context, 0, feeds, null);
        categories.registerDataSetObserver(new DataSetObserver() {});

        // Three items are new here: two from RSS and one from Atom. The rerun below expects 0 once
        // every item it finds is already stored.
        assertEquals(3, new RssDownloadTask(context, "news").execute(feeds, false));
        // The one-feed writes notify the list of both feeds, which requeries: LIVE and TV of the
        // RSS feed, BLOG of the Atom feed.
        for (int i = 0; i < 50 && categories.getCount() < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(3, categories.getCount());

        RssData both = RssData.getInstance(context, feeds);
        // Newest pubDate first: Single (14 Dec), Diary (12 Dec), Tour (10 Dec).
        assertEquals(List.of("Single", "Diary", "Tour"), column(both.select(), RssData.Field.title.name()));
        // Lookups take the string from createUniqueString, not the raw guid.
        Cursor tour = both.selectWithGUID(both.createUniqueString("n2"));
        tour.moveToFirst();
        // The spaces around the link are trimmed.
        assertEquals("http://example.test/tour", tour.getString(tour.getColumnIndex(RssData.Field.link.name())));
        // The tags are stripped and the br becomes a newline; the closing p adds nothing at the
        // end.
        assertEquals("Five\ncities", tour.getString(tour.getColumnIndex(RssData.Field.description_plane.name())));
        tour.close();
        // Tour matches TV through its "LIVE/TV" category.
        assertEquals(List.of("Single", "Tour"), column(both.selectWithCategory("TV"), RssData.Field.title.name()));
        // HomeFragment picks news rows by their source's feed_type.
        Cursor types = RssDatabaseOpenHelper.getInstance(context).getReadableDatabase()
                .rawQuery("select distinct feed_type from rss_source where feed_url in (?, ?)", feeds);
        assertEquals(List.of("news"), column(types, "feed_type"));

        // The lazy pattern removes only the Tour item, up to its own closing tag.
        rss = RSS.replaceAll("<item><title>Tour.*?</item>", "");
        assertEquals(0, new RssDownloadTask(context, "news").execute(feeds, false));
        assertEquals(List.of("Single", "Diary"), column(both.select(), RssData.Field.title.name()));
        assertTrue(!both.isCorrectGUID(both.createUniqueString("n2")));
        // LIVE goes away because only Tour had it.
        assertEquals(List.of("TV", "BLOG"), column(both.selectCategory(), RssData.CategoryField.name.name()));
        categories.getCursor().close();
    }

    @Test
    public void aFeedCutShortOnceKeepsTheStoredItems() {
        Context context = RuntimeEnvironment.getApplication();
        new RssDownloadTask(context, "news").execute(feeds, false);

        // The RSS text now ends before the Single item and has no closing tags; the three stored
        // items must all stay.
        rss = RSS.substring(0, RSS.indexOf("<item><title>Single"));
        new RssDownloadTask(context, "news").execute(feeds, false);
        assertEquals(List.of("Single", "Diary", "Tour"),
                column(RssData.getInstance(context, feeds).select(), RssData.Field.title.name()));
    }

    @Test
    public void aTaskSavesUnderItsOwnTypeWhenAnotherTaskWasMadeSince() {
        Context context = RuntimeEnvironment.getApplication();
        RssDownloadTask news = new RssDownloadTask(context, "news");
        // A second task with another type is made after the first, and the first must still save
        // its own type.
        new RssDownloadTask(context, RssDownloadTask.DATA_SOURCE_TYPE_PHOTO);
        news.execute(feeds, false);
        Cursor types = RssDatabaseOpenHelper.getInstance(context).getReadableDatabase()
                .rawQuery("select distinct feed_type from rss_source where feed_url in (?, ?)", feeds);
        assertEquals(List.of("news"), column(types, "feed_type"));
    }

    @Test
    public void atomTimesWithAnOffsetOrFractionKeepTheirInstant() {
        Context context = RuntimeEnvironment.getApplication();
        // 18:00:00.250 at +09:00 is 09:00:00.250 UTC; the expected value has no milliseconds, so
        // the 250 ms fraction is dropped when stored.
        atom = ATOM.replace("2026-12-12T09:00:00Z", "2026-12-12T18:00:00.250+09:00");
        new RssDownloadTask(context, "blog").execute(feeds, false);
        assertEquals(List.of(String.valueOf(Instant.parse("2026-12-12T09:00:00Z").toEpochMilli())),
                column(RssData.getInstance(context, feeds).selectWithCategory("BLOG"), RssData.Field.pubDate.name()));
    }

    /**
     * Reads the named column from each remaining row, then closes the cursor, so callers pass
     * fresh cursors.
     */
    private static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndex(name)));
        }
        cursor.close();
        return values;
    }
}
