package com.evtator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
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
        String rss = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Blog</title><link>http://blog/</link>"
                + "<item><title>New MMTS services</title><link>http://blog/new-services</link>"
                + "<pubDate>Mon, 14 Dec 2026 10:00:00 +0000</pubDate><description>Four more trains</description></item>"
                + "<item><title>Fare revision</title><link>http://blog/fares</link>"
                + "<pubDate>Tue, 15 Dec 2026 08:30:00 +0000</pubDate><description>Fares change in January</description></item>"
                + "</channel></rss>";
        server.on("localhost", ex -> StubServer.send(ex, 200, "application/rss+xml", rss));

        List<FeedItem> items = new RssParser("http://localhost/feed?format=xml").fetchItems();

        assertEquals(2, items.size());
        assertEquals("New MMTS services", items.get(0).getTitle());
        assertEquals("http://blog/new-services", items.get(0).getLink());
        assertEquals("Mon, 14 Dec 2026 10:00:00 +0000", items.get(0).getPubDate());
        assertEquals("Four more trains", items.get(0).getDescription());
        assertEquals("Fare revision", items.get(1).getTitle());
        assertEquals("http://blog/fares", items.get(1).getLink());
        assertEquals("Fares change in January", items.get(1).getDescription());
    }

    @Test
    public void fetchRetriesAServerErrorTwiceThenReportsFailure() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        server.on("localhost", ex -> { calls.incrementAndGet(); StubServer.send(ex, 500, "text/plain", "down"); });
        String[] result = {"unset"};
        boolean[] failed = {false};

        new JsonFetcher().fetch("http://localhost/trains", new JsonFetcher.FetchCallback() {
            public void onSuccess(String response) { result[0] = response; }
            public void onFailure(String response) { failed[0] = true; result[0] = response; }
        });
        for (long end = System.currentTimeMillis() + 15000; !failed[0] && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(3, calls.get());
        assertEquals(true, failed[0]);
        assertNull(result[0]);
    }
}
