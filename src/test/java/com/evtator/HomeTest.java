/*
 * Drives the start-up path and the Home screen under Robolectric. It checks which activity each
 * drawer entry, header icon and button starts, what the offline case shows, the stored store
 * version, the invite-friends email dialog and the one-time referral welcome. Activities run
 * against the StubServer rule, whose per-host handlers answer the app's requests. Tests poll with
 * ReferralSession.await wherever work ends off the main thread. Started intents come one at a time
 * from the activity's shadow queue, so tests drain that queue first and then expect exactly the
 * intent caused by each click.
 */
package com.evtator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.cyveria.appviralityui.ReferralSession;
import com.cyveria.appviralityui.activities.GrowthHackActivity;
import com.cyveria.appviralityui.activities.WelcomeScreenActivity;
import java.util.ArrayList;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import stubs.ReferralStandIn;
import stubs.StubServer;

/** Start, the drawer and Home's buttons, the new-version check, invite friends and the referral welcome. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * A JUnit rule, so a fresh server with its default per-host handlers wraps every test; tests
     * read or replace the handler for a host through it.
     */
    @Rule public StubServer server = new StubServer();

    /**
     * ReferralSession.fresh() runs first, then the static BaseActivity.campaigns gets a new empty
     * list, so nothing an earlier test loaded into that shared list is seen here.
     */
    @Before
    public void setUp() throws Exception {
        ReferralSession.fresh();
        BaseActivity.campaigns = new ArrayList<>();
    }

    /**
     * Builds Home through create, start and resume with an empty intent, as a plain launch would.
     */
    static Home home() {
        return Robolectric.buildActivity(Home.class, new Intent()).setup().get();
    }

    /**
     * Pops the oldest intent the activity has started and returns null once the queue is empty,
     * which is what ends the drain loops.
     */
    static Intent next(android.app.Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void splashOpensHomeWithItsDrawerAndButtons() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash hands over asynchronously, so the test waits until it is finishing before
        // reading the intent it started.
        ReferralSession.await(splash::isFinishing);
        Intent start = next(splash);
        assertEquals(Home.class.getName(), start.getComponent().getClassName());

        // Home is built from the splash's own intent so its launch matches the real hand-over.
        Home home = Robolectric.buildActivity(Home.class, start).setup().get();
        assertEquals("MMTS Train Timings", ((Toolbar) home.findViewById(R.id.toolbar)).getTitle().toString());
        NavigationView nav = home.findViewById(R.id.nav_view);
        assertEquals(11, nav.getMenu().size());
        while (next(home) != null) ;

        // Anything Home started while being created was drained just above, so each next() here
        // returns the intent of the action just before it; a leftover intent would shift every
        // assertion by one.
        nav.getMenu().performIdentifierAction(R.id.mmts_route_map, 0);
        assertEquals(MmtsRouteMapActivity.class.getName(), next(home).getComponent().getClassName());
        nav.getMenu().performIdentifierAction(R.id.train_fares, 0);
        assertEquals(FaresActivity.class.getName(), next(home).getComponent().getClassName());
        nav.getMenu().performIdentifierAction(R.id.hyd_metro, 0);
        assertEquals("market://details?id=com.hyderabad.metro.timings", next(home).getDataString());
        nav.getMenu().performIdentifierAction(R.id.rate_us, 0);
        // The rate entry opens a dialog instead of starting an activity; tapping its layout must
        // both close the dialog and send the user to the store.
        android.app.Dialog rate = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        rate.findViewById(R.id.rate_us_layout).performClick();
        assertTrue(!rate.isShowing());
        assertEquals("market://details?id=com.evtator", next(home).getDataString());
        nav.getHeaderView(0).findViewById(R.id.iv_fb_btn).performClick();
        assertEquals(FaceBookFanPage.class.getName(), next(home).getComponent().getClassName());
        nav.getHeaderView(0).findViewById(R.id.iv_twitter_btn).performClick();
        assertEquals(TwitterFollowerPage.class.getName(), next(home).getComponent().getClassName());

        home.findViewById(R.id.btn_alerts).performClick();
        assertEquals(AlertActivity.class.getName(), next(home).getComponent().getClassName());
        home.findViewById(R.id.btn_find_trains).performClick();
        assertEquals(Main.class.getName(), next(home).getComponent().getClassName());
        home.findViewById(R.id.btn_news).performClick();
        assertEquals(UpdatesOnMmtsBlog.class.getName(), next(home).getComponent().getClassName());
    }

    @Test
    public void withoutNetworkLiveScreensShowTheNoNetworkDialog() {
        Context app = ReferralSession.app;
        // Both the Wi-Fi and the mobile entries are set to disconnected, so whichever one the app
        // checks reports no connection.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        Home home = home();
        while (next(home) != null) ;
        // Nearest station needs the network: the click starts nothing and shows the no-network
        // alert instead.
        home.findViewById(R.id.btn_nearest_station).performClick();
        assertNull(next(home));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Network Connection", shadowOf(dialog).getTitle().toString());
        // the route map needs no network
        home.findViewById(R.id.btn_news).performClick();
        // News is refused offline as well, while openRouteMap, called directly, still starts the
        // map.
        assertNull(next(home));
        home.openRouteMap();
        assertEquals(MmtsRouteMapActivity.class.getName(), next(home).getComponent().getClassName());
    }

    @Test
    public void aNewerVersionOnTheStoreIsStored() throws Exception {
        // Building Home starts the version check, whose result arrives later, so the test polls
        // the MMTS_PostData preferences until NewVersion is written and only then checks its
        // value.
        home();
        ReferralSession.await(() -> ReferralSession.app.getSharedPreferences("MMTS_PostData", 0).getString("NewVersion", null) != null);
        assertEquals("1.1", ReferralSession.app.getSharedPreferences("MMTS_PostData", 0).getString("NewVersion", null));
    }

    /**
     * Depth-first search of a view tree that returns the first EditText met, or null when there is
     * none, so the dialog's email field is found without knowing its id.
     */
    static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    @Test
    public void inviteFriendsAsksForAValidEmailThenOpensTheCampaigns() throws Exception {
        Home home = home();
        while (next(home) != null) ;
        home.findViewById(R.id.btn_invite).performClick();
        // The invite dialog is shown through the main looper, so the looper is idled before the
        // latest alert is fetched.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText email = findEdit(dialog.getWindow().getDecorView());
        // Pressing the positive button with the field empty sets a Required error on the field and
        // goes no further.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Required", email.getError().toString());
        // An address with nothing after the @ fails the email check: a toast appears and the
        // dialog stays open, so its buttons can still be pressed.
        email.setText("bob@");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // not interested: the plain share sheet
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(Intent.ACTION_SEND, next(home).getAction());

        home.findViewById(R.id.btn_invite).performClick();
        ShadowLooper.idleMainLooper();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A well-formed address goes through: the campaign page opens once the referral work
        // finishes, and AppUtils.getUserEmail then returns the address.
        findEdit(dialog.getWindow().getDecorView()).setText("bob@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ReferralSession.await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent page = next(home);
        assertEquals(GrowthHackActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("bob@example.com", AppUtils.getUserEmail(home));
        // with a session and an email the campaigns open at once
        home.findViewById(R.id.btn_invite).performClick();
        // No idle or wait is needed here, because the click queues the intent directly with no
        // dialog in between.
        assertEquals(GrowthHackActivity.class.getName(), next(home).getComponent().getClassName());
    }

    @Test
    public void aReferredNewUserIsWelcomedOnce() throws Exception {
        // The referral host's handler is a ReferralStandIn, and its users map is seeded with user
        // k1, who has code R1 and a deviceId of their own.
        ReferralStandIn ref = (ReferralStandIn) server.handlers.get("api.referral-sdk.example");
        ref.users.put("k1", new JSONObject().put("code", "R1").put("name", "Ann").put("deviceId", "another-phone"));
        // The install referrer string carries referrercode R1, matching the seeded user. The first
        // Home therefore finds a referrer and opens the welcome screen, with the referrer details
        // passed as JSON.
        com.cyveria.CyveRia.setReferrerKey(ReferralSession.app, "clickid=C7&referrercode=R1");
        Home home = home();
        ReferralSession.await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent welcome = next(home);
        assertEquals(WelcomeScreenActivity.class.getName(), welcome.getComponent().getClassName());
        assertEquals("R1", new JSONObject(welcome.getStringExtra("referrer_details")).getString("referrerCode"));

        // A second Home must not welcome again. It gets half a second and an idle main looper for
        // any late work; after that, its next intent, if any, must not be the welcome screen.
        Home again = home();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        Intent other = next(again);
        assertTrue(other == null || !WelcomeScreenActivity.class.getName().equals(other.getComponent().getClassName()));
    }
}
