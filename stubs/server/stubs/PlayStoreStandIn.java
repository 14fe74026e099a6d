/*
 * Stand-in for the store's web pages on play.google.com (not the real store): the details page
 * of a package listed in stubs/data/play-store.properties carries its published version in an
 * itemprop="softwareVersion" element; other packages get 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class PlayStoreStandIn implements HttpHandler {
    @Override
    public void handle(HttpExchange ex) throws IOException {
        Properties versions = new Properties();
        try (FileReader in = new FileReader("stubs/data/play-store.properties")) {
            versions.load(in);
        }
        String id = StubServer.query(ex).get("id");
        String version = id == null ? null : versions.getProperty(id);
        if (!ex.getRequestURI().getPath().equals("/store/apps/details") || version == null) {
            StubServer.send(ex, 404, "text/html", "<html><body>Not found</body></html>");
        } else {
            StubServer.send(ex, 200, "text/html", "<html><body><h1>" + id + "</h1><div>Current Version</div>"
                    + "<div itemprop=\"softwareVersion\"> " + version + " </div></body></html>");
        }
    }
}
