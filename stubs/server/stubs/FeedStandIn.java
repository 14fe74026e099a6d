/*
 * Stand-in for the feed host feeds.feedburner.com (not the real service): /NAME serves the RSS
 * file stubs/data/NAME.xml, and /NAME/... serves a plain page for the item of that feed whose
 * link is the address asked for.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FeedStandIn implements HttpHandler {
    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] parts = path.substring(1).split("/", 2);
        File feed = new File("stubs/data", parts[0] + ".xml");
        if (parts[0].isEmpty() || !feed.isFile()) {
            StubServer.send(ex, 404, "text/plain", "no feed " + path);
        } else if (parts.length == 1) {
            StubServer.send(ex, 200, "application/rss+xml", Files.readString(feed.toPath()));
        } else {
            try {
                NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(feed).getElementsByTagName("item");
                for (int i = 0; i < items.getLength(); i++) {
                    Element item = (Element) items.item(i);
                    if (text(item, "link").endsWith(path)) {
                        StubServer.send(ex, 200, "text/html", "<html><body><h1>" + text(item, "title") + "</h1><p>"
                                + text(item, "pubDate") + "</p><p>" + text(item, "description") + "</p></body></html>");
                        return;
                    }
                }
                StubServer.send(ex, 404, "text/plain", "no post " + path);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static String text(Element item, String tag) {
        return item.getElementsByTagName(tag).item(0).getTextContent().trim();
    }
}
