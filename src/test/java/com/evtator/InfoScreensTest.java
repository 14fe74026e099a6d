/*
 * Exercises the information screens under Robolectric. The zoomable route map is driven by
 * synthetic touch events. The news feed is fetched from the StubServer and shown as table rows,
 * with a page dialog. The news screen closes when the feed fails, and the two social pages load
 * their addresses in a WebView. The touch helper keeps a running clock in the time field, so
 * events within one test get rising timestamps.
 */
package com.evtator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.Toolbar;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.cyveria.appviralityui.ReferralSession;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServer;

/** Route map, news and the Facebook and Twitter pages. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    @Rule public StubServer server = new StubServer();
    /**
     * Event time in milliseconds for touch(); each call adds 20 before use, so the first event is
     * at 20 and the next at 40, and gestures read as ordered in time.
     */
    long time;

    @Before
    public void setUp() throws Exception {
        ReferralSession.fresh();
        BaseActivity.campaigns = new ArrayList<>();
    }

    /**
     * Builds a finger event from x,y pairs. There are n = xy.length / 2 pointers, and pointer i
     * gets id i and the coordinates at 2i and 2i+1. For example, touch(MOVE, 200, 480, 440, 480)
     * is two fingers 240 pixels apart. Down time is 0 and pressure 1.
     */
    MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        return MotionEvent.obtain(0, time += 20, action, n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * Copies the view's current 3x3 image matrix into nine values indexed by the Matrix constants,
     * such as MSCALE_X and MTRANS_X.
     */
    static float[] matrix(ZoomableImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        return m;
    }

    @Test
    public void routeMapFitsThenPinchZoomsAndPans() {
        MmtsRouteMapActivity a = Robolectric.buildActivity(MmtsRouteMapActivity.class).setup().get();
        ZoomableImageView v = a.findViewById(R.id.iv_zoomable);
        assertEquals(320, ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth());
        // Laying the view out at 640 by 960 makes it fit the 320-pixel-wide bitmap: 640 / 320
        // gives the scale of 2 checked next.
        v.layout(0, 0, 640, 960);
        float fit = matrix(v)[Matrix.MSCALE_X];
        assertEquals(2f, fit, 1e-3);
        // two fingers spread apart around the middle
        v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 220, 480));
        // The second finger goes down as pointer index 1, which the action carries shifted by
        // ACTION_POINTER_INDEX_SHIFT.
        v.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 220, 480, 420, 480));
        // With d going from 120 to 300 in steps of 60, the fingers sit at 320 minus and plus d.
        // Their span grows 240, 360, 480, 600 from the starting 200, and the resulting scale must
        // end above the fit and at most five times it.
        for (int d = 120; d <= 300; d += 60) v.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 320 - d, 480, 320 + d, 480));
        v.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 480, 620, 480));
        v.onTouchEvent(touch(MotionEvent.ACTION_UP, 20, 480));
        float zoomed = matrix(v)[Matrix.MSCALE_X];
        assertTrue(zoomed > fit && zoomed <= 5 * fit);
        // one finger drags the enlarged map
        float x = matrix(v)[Matrix.MTRANS_X];
        v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 300));
        v.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 340, 300));
        v.onTouchEvent(touch(MotionEvent.ACTION_UP, 340, 300));
        // Dragging one finger 40 pixels right must move the translation by the same 40.
        assertEquals(x + 40, matrix(v)[Matrix.MTRANS_X], 1e-3);
    }

    @Test
    public void newsListsTheFeedAndAnItemOpensItsPage() throws Exception {
        UpdatesOnMmtsBlog news = Robolectric.buildActivity(UpdatesOnMmtsBlog.class).setup().get();
        TableLayout table = news.findViewById(R.id.listMainView);
        ReferralSession.await(() -> table.getChildCount() > 0);
        // four rows and a divider for each of the three items
        assertEquals(15, table.getChildCount());
        // Each item takes five children, so the second item starts at child 5, whose first cell
        // holds that item's title; child 8 lies within the same item and opens its page.
        assertEquals("Track maintenance on Sunday", ((TextView) ((TableRow) table.getChildAt(5)).getChildAt(0)).getText().toString());
        table.getChildAt(8).performClick();
        WebView page = null;
        // The page is shown in a dialog; of all shown dialogs, the last one holding a webPage view
        // is the one checked.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.findViewById(R.id.webPage) != null) page = d.findViewById(R.id.webPage);
        assertEquals("http://feeds.feedburner.com/examplefeed/maintenance", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void newsWithoutAFeedCloses() throws Exception {
        // The feed host answers 404, so the screen shows the network toast and finishes, which the
        // test waits for.
        server.on("feeds.feedburner.com", ex -> StubServer.send(ex, 404, "text/plain", "gone"));
        UpdatesOnMmtsBlog news = Robolectric.buildActivity(UpdatesOnMmtsBlog.class).setup().get();
        ReferralSession.await(news::isFinishing);
        assertEquals("Please check your network connection or try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookAndTwitterPagesLoadTheirAddresses() {
        // The fan page gets the activity extra set to Home, as when started from Home; for both
        // pages the toolbar title and the first loaded address are checked.
        FaceBookFanPage fb = Robolectric.buildActivity(FaceBookFanPage.class, new Intent().putExtra("activity", "Home")).setup().get();
        assertEquals("Facebook Fan Page", ((Toolbar) fb.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("https://m.facebook.com/pg/evtator.in/posts", shadowOf((WebView) fb.findViewById(R.id.webPage)).getLastLoadedUrl());
        TwitterFollowerPage tw = Robolectric.buildActivity(TwitterFollowerPage.class).setup().get();
        assertEquals("Twitter Follower Page", ((Toolbar) tw.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("https://twitter.com/example_account", shadowOf((WebView) tw.findViewById(R.id.webPage)).getLastLoadedUrl());
    }
}
