/*
 * Stand-in for the photo album API that the served configuration names (data source photo_feed):
 * GET /feeds/photo.xml answers the <album_list> of stubs/content/feeds/photo.xml, without the albums
 * that the site's editors have withdrawn since (withdraw(album_cd); restore() brings them all back).
 */
package standin.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class PhotoServer implements HttpHandler {

    private static final Pattern ALBUM = Pattern.compile("\\s*<album>.*?<album_cd>(.*?)</album_cd>.*?</album>", Pattern.DOTALL);
    private static final Set<String> WITHDRAWN = ConcurrentHashMap.newKeySet();

    private final File albums;

    PhotoServer(File albums) {
        this.albums = albums;
    }

    public static void withdraw(String albumCd) {
        WITHDRAWN.add(albumCd);
    }

    public static void restore() {
        WITHDRAWN.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Matcher album = ALBUM.matcher(Files.readString(albums.toPath()));
        StringBuilder body = new StringBuilder();
        while (album.find()) {
            album.appendReplacement(body, WITHDRAWN.contains(album.group(1)) ? "" : Matcher.quoteReplacement(album.group()));
        }
        album.appendTail(body);
        StandInServer.send(exchange, 200, ContentServer.contentType(albums.getName()), body.toString());
    }
}
