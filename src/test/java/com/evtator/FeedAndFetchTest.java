/*
 * Tests RssParser and JsonFetcher against HTTP replies. server.on(host, handler) sets how the
 * StubServer rule answers requests for that host, and StubServer.send writes a status, content
 * type and body. A raw ServerSocket produces a reply that breaks off partway. JsonFetcher reports
 * through a FetchCallback on completion, so each test waits with FindTrainsTest.waitFor before
 * asserting.
 */
package com.evtator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FeedAndFetchTest {
    @Rule public StubServer server = new StubServer();

    @Test
    public void rssParserReadsTheItemsOfAServedFeed() throws Exception {
        // The second item uses &amp; in its title, link and description, so its text must be
        // joined back from several parser chunks.
        String rss = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Blog</title><link>http://blog/</link>"
                + "<item><title>New MMTS services</title><link>http://blog/new-services</link>"
                + "<pubDate>Mon, 14 Dec 2026 10:00:00 +0000</pubDate><description>Four more trains</description></item>"
                + "<item><title>Fares &amp; passes</title><link>http://blog/fares?year=2027&amp;month=1</link>"
                + "<pubDate>Tue, 15 Dec 2026 08:30:00 +0000</pubDate><description>Fares &amp; passes change in January</description></item>"
                + "</channel></rss>";
        server.on("localhost", ex -> StubServer.send(ex, 200, "application/rss+xml", rss));

        List<FeedItem> items = new RssParser("http://localhost/feed?format=xml").fetchItems();

        assertEquals(2, items.size());
        assertEquals("New MMTS services", items.get(0).getTitle());
        assertEquals("http://blog/new-services", items.get(0).getLink());
        assertEquals("Mon, 14 Dec 2026 10:00:00 +0000", items.get(0).getPubDate());
        assertEquals("Four more trains", items.get(0).getDescription());
        // an entity splits the text into several chunks
        assertEquals("Fares & passes", items.get(1).getTitle());
        assertEquals("http://blog/fares?year=2027&month=1", items.get(1).getLink());
        assertEquals("Fares & passes change in January", items.get(1).getDescription());
    }

    @Test
    public void fetchRetriesAServerErrorTwiceThenReportsFailure() throws Exception {
        // calls counts requests; every one of them gets a 500.
        AtomicInteger calls = new AtomicInteger();
        server.on("localhost", ex -> { calls.incrementAndGet(); StubServer.send(ex, 500, "text/plain", "down"); });
        // One-element arrays let the anonymous callback store results from inside.
        String[] result = {"unset"};
        boolean[] failed = {false};

        new JsonFetcher().fetch("http://localhost/trains", new JsonFetcher.FetchCallback() {
            public void onSuccess(String response) { result[0] = response; }
            public void onFailure(String response) { failed[0] = true; result[0] = response; }
        });
        FindTrainsTest.waitFor(() -> failed[0]);

        // Three requests: the first and two retries. Failure is then reported with a null
        // response.
        assertEquals(3, calls.get());
        assertEquals(true, failed[0]);
        assertNull(result[0]);
    }

    /**
     * Prefixes each result with "ok " or "failed "; concatenation turns a null response into
     * "failed null".
     */
    static JsonFetcher.FetchCallback into(List<String> out) {
        return new JsonFetcher.FetchCallback() {
            public void onSuccess(String response) { out.add("ok " + response); }
            public void onFailure(String response) { out.add("failed " + response); }
        };
    }

    @Test
    public void eachFetchGetsItsOwnResultAndABodyThatBreaksOffFails() throws Exception {
        // The reply echoes the request path, so each list shows which fetch its result came from.
        server.on("localhost", ex -> StubServer.send(ex, 200, "application/json", ex.getRequestURI().getPath()));
        List<String> first = new ArrayList<>(), second = new ArrayList<>(), broken = new ArrayList<>();
        JsonFetcher fetcher = new JsonFetcher();
        fetcher.fetch("http://localhost/first", into(first));
        fetcher.fetch("http://localhost/second", into(second));
        // a 200 reply whose connection drops in the middle of the body
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket c = s.accept()) {
                    // Chunked encoding with one 5-byte chunk, "[1,2,", and no final zero-length
                    // chunk; shutting the output down then ends the body early.
                    c.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\n[1,2,\r\n".getBytes());
                    c.shutdownOutput();
                    // Reads until the client closes, keeping the accepted socket open while the
                    // client consumes the reply.
                    c.getInputStream().transferTo(OutputStream.nullOutputStream());
                } catch (Exception e) { }
            }).start();
            new JsonFetcher().fetch("http://127.0.0.1:" + s.getLocalPort() + "/trains", into(broken));
            // The wait runs inside the try, so the socket is still open while all three callbacks
            // arrive.
            FindTrainsTest.waitFor(() -> !first.isEmpty() && !second.isEmpty() && !broken.isEmpty());
        }
        assertEquals(List.of("ok /first"), first);
        assertEquals(List.of("ok /second"), second);
        assertEquals(List.of("failed null"), broken);
    }
}
