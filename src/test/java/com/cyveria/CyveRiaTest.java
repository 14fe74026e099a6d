/*
 * Runs the CyveRia SDK end to end under Robolectric, with requests going to the StubServer rule.
 * The rule's handler for the API host is a ReferralStandIn, which records every request body per
 * endpoint in received and keeps users, withdrawn campaign ids and a disabled flag that tests can
 * read or set. setUp clears the SDK singletons and static flags by reflection, so each test builds
 * a new SDK on the Robolectric application. Most tests call an SDK method with a listener that
 * writes into the shared got array, then poll until slot 0 is filled, so got must be cleared
 * before every call. Helpers init and referredUser bring a session up and wait for its campaign
 * sync; count and last read what reached the handler.
 */
package com.cyveria;

import static com.cyveria.appviralityui.ReferralSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import com.cyveria.Constants.GrowthHackType;
import stubs.ReferralStandIn;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CyveRiaTest {
	/**
	 * A JUnit rule, so the server is set up around every test; its handlers map is keyed by host
	 * name.
	 */
	@Rule public StubServer server = new StubServer();
	private ReferralStandIn ref;
	private Application app;
	private CyveRia sdk;
	/**
	 * Listener results shared by all helpers: slot 0 is the status or main result and is the only
	 * slot the waits look at, slot 1 holds details and slot 2 the error text, with null meaning
	 * not answered yet.
	 */
	private final Object[] got = new Object[3];

	@Before
	public void setUp() throws Exception {
		// The SDK keeps singletons; each test starts from a fresh process state
		for (Class<?> c : new Class<?>[] { CyveRia.class, Storage.class, RequestQueue.class, CyveRiaUtils.class }) {
			// getDeclaredField throws if a class has no static field of that name, which fails
			// setup before any test runs; setAccessible is needed because the field is not public.
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		// Static flags outlive a test, so a sync still marked in progress or a click id flag set
		// by an earlier test would otherwise carry over into this one.
		CampaignSyncRequest.syncInProgress = false;
		CyveRia.hasClickId = false;
		// The cast holds only while the handler registered for this host is a ReferralStandIn; a
		// missing handler would surface later as a NullPointerException in count or last.
		ref = (ReferralStandIn) server.handlers.get("api.referral-sdk.example");
		app = RuntimeEnvironment.getApplication();
		sdk = CyveRia.getInstance(app);
	}

	/**
	 * Only slot 0 is polled, so a listener that leaves it null makes the wait fail after the 30
	 * seconds allowed by ReferralSession.await.
	 */
	private void awaitGot() throws InterruptedException {
		await(() -> got[0] != null);
	}

	/**
	 * Zero when nothing reached the endpoint, because received then has no key for it.
	 */
	private int count(String endpoint) {
		List<JSONObject> l = ref.received.get(endpoint);
		return l == null ? 0 : l.size();
	}

	/**
	 * Throws when the endpoint got no request, so call it only after a wait has shown the request
	 * arrived.
	 */
	private JSONObject last(String endpoint) {
		List<JSONObject> l = ref.received.get(endpoint);
		return l.get(l.size() - 1);
	}

	private JSONObject init(String email) throws Exception {
		UserDetails d = new UserDetails();
		d.setUserEmail(email);
		// Cleared so the wait below does not end at once on the previous call's status.
		Arrays.fill(got, null);
		sdk.init(d, (status, details, err) -> { got[0] = status; got[1] = details; got[2] = err; });
		awaitGot();
		// The message is the error text, so a failed init reports the server's reason, or the word
		// null when there is none.
		assertEquals(got[2] + "", true, got[0]);
		// the campaign sync that follows a new registration has ended
		await(() -> !sdk.campaignDetails.isEmpty());
		return (JSONObject) got[1];
	}

	/** A first user (code R1) invites; then a second user starts with that user's referrer link. */
	private void referredUser() throws Exception {
		init("ann@example.com");
		// Logging out lets a second user register on the same device, and the referrer key set
		// next is read by that user's init.
		sdk.logout();
		CyveRia.setReferrerKey(app, "clickid=C7&referrercode=R1");
		init("bob@example.com");
	}

	/**
	 * Returns the campaigns of one type as delivered in slot 0 and fails if the listener reported
	 * any error.
	 */
	private ArrayList<CampaignDetail> campaigns(GrowthHackType type) throws Exception {
		Arrays.fill(got, null);
		sdk.getCampaigns(type, (list, refresh, err) -> { got[0] = list; got[2] = err; });
		awaitGot();
		assertNull(got[2]);
		@SuppressWarnings("unchecked") ArrayList<CampaignDetail> list = (ArrayList<CampaignDetail>) got[0];
		return list;
	}

	@Test
	public void initRegistersOnceThenLogoutEndsTheSession() throws Exception {
		JSONObject details = init("ann@example.com");
		// isNewSession is true only for the init that registered the user.
		assertTrue(details.optBoolean("isNewSession"));
		assertTrue(sdk.isSessionInitialized());
		assertEquals("ann@example.com", ref.users.get(sdk.getUserKey()).getString("email"));
		// a second init of the same user answers from storage, without registering again
		JSONObject again = init("ann@example.com");
		assertFalse(again.optBoolean("isNewSession"));
		assertEquals(sdk.getUserKey(), again.getString("userKey"));
		// Register is sent once across both inits while RI is sent on each of them, so the second
		// init still contacts the server before it answers from storage.
		assertEquals(1, count("Register"));
		assertEquals(2, count("RI"));

		sdk.logout();
		assertFalse(sdk.isSessionInitialized());
		// Logout removes the stored api_key from the cyveria_prefs preferences.
		assertFalse(app.getSharedPreferences("cyveria_prefs", 0).contains("api_key"));
	}

	@Test
	public void attributionWithAndWithoutAReferrer() throws Exception {
		Arrays.fill(got, null);
		// Before any referrer key is set, attribution answers with hasReferrer false.
		sdk.checkAttribution(null, (d, err) -> got[0] = d);
		awaitGot();
		assertFalse(((JSONObject) got[0]).getBoolean("hasReferrer"));
		init("ann@example.com");
		sdk.logout();

		CyveRia.setReferrerKey(app, "clickid=C7&referrercode=R1");
		// getClickId reads the clickid value out of the referrer string, here C7.
		assertEquals("C7", sdk.getClickId("clickid=C7&referrercode=R1"));
		Arrays.fill(got, null);
		sdk.checkAttribution(null, (d, err) -> got[0] = d);
		awaitGot();
		JSONObject d = (JSONObject) got[0];
		assertTrue(d.getBoolean("hasReferrer"));
		assertEquals("R1", d.getString("referrerCode"));
		assertEquals("Your friend ann@example.com has invited you to explore this app!", d.getString("welcomeMessage"));
		// the stored answer is replayed without asking again
		Arrays.fill(got, null);
		sdk.checkAttribution(null, (x, err) -> got[0] = x);
		awaitGot();
		assertEquals(d.toString(), got[0].toString());
		// Two requests: the one without a referrer and the first one with it; the third answer
		// came from storage.
		assertEquals(2, count("CheckForAttribution"));

		// details asked for during init are given when init ends
		Arrays.fill(got, null);
		// The init listener does nothing; the test waits on getReferrerDetails, whose answer is
		// held back while init runs, as the null check right after shows.
		sdk.init(new UserDetails(), (status, details, err) -> { });
		sdk.getReferrerDetails(x -> got[0] = x);
		assertNull(got[0]);
		awaitGot();
		assertTrue(((JSONObject) got[0]).getBoolean("hasReferrer"));
		assertEquals("R1", ((JSONObject) got[0]).getString("referrerCode"));
		assertTrue(sdk.isReferredUser());
		assertTrue(sdk.isAttributionConfirmed());
		// The referred user's registration carries the referrer code taken from the referrer
		// string.
		assertEquals("R1", last("Register").getString("ReferrerCode"));
		assertFalse(sdk.isExistingUser());
		sdk.setExistingUser();
		assertTrue(sdk.isExistingUser());
	}

	@Test
	public void submitReferralCodeChecksTheCodeLocallyAndOnTheServer() throws Exception {
		init("ann@example.com");
		sdk.logout();
		init("bob@example.com");
		Arrays.fill(got, null);
		// AB_1 is refused before any request: the listener runs synchronously with false and
		// SubmitReferralCode is never called.
		sdk.submitReferralCode("AB_1", (ok, d, err) -> { got[0] = ok; got[2] = err; });
		assertEquals(false, got[0]);
		assertEquals(0, count("SubmitReferralCode"));

		Arrays.fill(got, null);
		// R9 is well formed but unknown to the server, so the server's message arrives as the
		// error.
		sdk.submitReferralCode("R9", (ok, d, err) -> { got[0] = ok; got[2] = err; });
		awaitGot();
		assertEquals(false, got[0]);
		assertEquals("Invalid referral code.", got[2]);

		Arrays.fill(got, null);
		// R1 is the first user's code, so the second user becomes referred by it.
		sdk.submitReferralCode("R1", (ok, d, err) -> { got[0] = ok; got[1] = d; });
		awaitGot();
		assertEquals(true, got[0]);
		assertTrue(sdk.isReferredUser());
		assertEquals("R1", sdk.getReferrerRefCode());
	}

	@Test
	public void campaignsAreSyncedThenServedFromCache() throws Exception {
		init("ann@example.com");
		// The first call is served by the sync that followed registration.
		ArrayList<CampaignDetail> list = campaigns(GrowthHackType.Word_of_Mouth);
		assertEquals(1, list.size());
		CampaignDetail wom = list.get(0);
		assertEquals("Invite your friends", wom.campaignTitle);
		assertEquals("http://r.referral-links.example/R1-W1", wom.shareUrl);
		assertEquals("https://api.referral-sdk.example/res/campaignimages/invite.png", wom.campaignImgUrl);
		assertEquals(Arrays.asList("WhatsApp", "Mail", "GMail", "CustomLink"), names(wom.campaignSocialActions));
		assertEquals("Join me on Evtator: SHARE_URL", wom.campaignSocialActions.get(0).shareMessage);
		CampaignDetail ps = campaigns(GrowthHackType.Product_Sharing).get(0);
		assertEquals("https://go.referral-links.example/R1-P1", ps.shareUrl);
		// The product sharing campaign has no image, so its url is the empty string rather than
		// null.
		assertEquals("", ps.campaignImgUrl);
		// Both campaign types came from that one GetCampaign request; the second call made no new
		// request.
		assertEquals(1, count("GetCampaign"));
		// the stand-in answers whiteLabel "False"
		assertFalse(app.getSharedPreferences("cyveria_prefs", 0).getBoolean("is_white_label", true));

		Arrays.fill(got, null);
		sdk.getCampaignTerms("101", (terms, err) -> got[0] = terms);
		awaitGot();
		assertEquals("Points are given when your friend installs the app & signs in.", got[0]);

		Arrays.fill(got, null);
		// Customizing the code changes referralCode and the code part of shareUrl, both in memory
		// and in the campaign data stored under id 101.
		sdk.customizeReferralCode("joe", (ok, err) -> got[0] = ok);
		awaitGot();
		assertEquals(true, got[0]);
		wom = campaigns(GrowthHackType.Word_of_Mouth).get(0);
		assertEquals("joe", wom.referralCode);
		assertEquals("http://r.referral-links.example/joe-W1", wom.shareUrl);
		assertEquals("joe", new JSONObject(Storage.getInstance(app).getCampaignData("101")).getString("referralCode"));

		// remind later on both campaigns; a later sync, where WhatsApp still has no image and 102 is
		// no longer served, sends both and drops 102
		for (CampaignDetail c : sdk.campaignDetails) {
			// onRemindMeLater is a string; saveRemindLater keeps the campaign id for the next sync
			// to send.
			c.onRemindMeLater = "2";
			sdk.saveRemindLater(c);
		}
		// From now on the handler no longer serves campaign 102.
		ref.withdrawn.add("102");
		sdk.sendCampaignRequest();
		// findCampaign returns null once no campaign of that type is left, which shows the sync
		// has applied its answer.
		await(() -> CyveRiaUtils.findCampaign(GrowthHackType.Product_Sharing, sdk.campaignDetails) == null);
		assertEquals("[\"101\",\"102\"]", last("GetCampaign").getJSONArray("remindlatercampaigns").toString());
		assertFalse(Storage.getInstance(app).getCampaignsJson().contains("102"));
		// the entries kept after that sync are all sent again
		sdk.sendCampaignRequest();
		// Three GetCampaign requests: one after registration and one for each explicit
		// sendCampaignRequest.
		await(() -> count("GetCampaign") == 3);
		assertEquals("[\"101\",\"102\"]", last("GetCampaign").getJSONArray("remindlatercampaigns").toString());
	}

	/**
	 * Keeps list order, so comparing against a fixed list also checks the order of the social
	 * actions.
	 */
	private static List<String> names(List<SocialAction> actions) {
		List<String> n = new ArrayList<>();
		for (SocialAction a : actions) n.add(a.socialActionName);
		return n;
	}

	@Test
	public void popupTargetingAndImpressionStats() throws Exception {
		init("ann@example.com");
		CampaignDetail wom = campaigns(GrowthHackType.Word_of_Mouth).get(0);
		// A campaign not yet shown passes targeting; three popUpShown calls then reach the limit.
		assertTrue(sdk.checkUserTargeting(wom, false));
		for (int i = 0; i < 3; i++) sdk.popUpShown(wom.campaignId);
		// shown for 3 times at most
		assertFalse(sdk.checkUserTargeting(wom, false));
		// With a launch count set and showCampaignFor cleared, the check with true as its second
		// argument still fails.
		wom.noOfLaunches = "2";
		wom.showCampaignFor = null;
		assertFalse(sdk.checkUserTargeting(wom, true));

		sdk.recordImpressionsClicks("101", true, false);
		// The impression's answer carries a stats id that the SDK keeps in campaignStatsId.
		await(() -> sdk.campaignStatsId != null);
		String statsId = sdk.campaignStatsId;
		// the click carries the impression's stats id, once
		sdk.recordImpressionsClicks("101", false, true);
		await(() -> count("RecordImpressionsClicks") == 2);
		assertEquals(statsId, last("RecordImpressionsClicks").getString("CampaignStatsId"));
		// Sending the click used up the stats id and left the field null.
		assertNull(sdk.campaignStatsId);
	}

	@Test
	public void inviteStartsTheShareAndRecordsTheSocialAction() throws Exception {
		// with Mail and Gmail both installed, the invite offers both
		for (String[] a : new String[][] { { "com.android.email", "Mail" }, { "com.google.android.gm", "Gmail" } }) {
			// Each ResolveInfo makes the package manager return an app for a plain text
			// ACTION_SEND, the query the campaign's share list is built from.
			ResolveInfo ri = new ResolveInfo();
			ri.activityInfo = new ActivityInfo();
			ri.activityInfo.applicationInfo = new ApplicationInfo();
			ri.activityInfo.packageName = a[0];
			ri.activityInfo.name = a[0] + ".Compose";
			ri.nonLocalizedLabel = a[1];
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), ri);
		}
		init("ann@example.com");
		List<String> offered = new ArrayList<>();
		for (SocialItem si : campaigns(GrowthHackType.Word_of_Mouth).get(0).allSocialItems) offered.add(si.packagename);
		// The failure message is the offered list, so a failing run shows which packages were
		// found.
		assertTrue(offered.toString(), offered.containsAll(Arrays.asList("com.android.email", "com.google.android.gm")));
		// The shared text expected below is the campaign share url with /1 appended, and the
		// record carries socialActionId 1.
		sdk.invokeInvite(new SocialItem(0, "WhatsApp", "com.whatsapp", "com.whatsapp.Share", null, 1, 0, false));
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals("com.whatsapp", i.getComponent().getPackageName());
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals("Join me on Evtator: http://r.referral-links.example/R1-W1/1 ", i.getStringExtra(Intent.EXTRA_TEXT));
		await(() -> count("RecordSocialActions") == 1);
		JSONObject rec = last("RecordSocialActions");
		assertEquals("1", rec.getString("socialActionId"));
		assertEquals("101", rec.getString("campaignid"));
		// The recorded share message is URL encoded; decoded as UTF-8 it equals the text put in
		// the intent.
		assertEquals(i.getStringExtra(Intent.EXTRA_TEXT), java.net.URLDecoder.decode(rec.getString("shareMessage"), "UTF-8"));

		// an app invite offers the campaign link through a chooser and is recorded as the custom link
		sdk.invokeInvite(new SocialItem(0, "App Invites", "appinvite", "com.facebook.katana.Share", null, 1, 0, false));
		i = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, i.getAction());
		assertEquals("http://r.referral-links.example/R1-W1", ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		await(() -> count("RecordSocialActions") == 2);
		// The app invite is recorded with socialActionId 3.
		assertEquals("3", last("RecordSocialActions").getString("socialActionId"));

		// With only a list of addresses the invite becomes a mailto SENDTO intent carrying them as
		// EXTRA_EMAIL.
		sdk.invokeInvite(null, null, new ArrayList<>(Arrays.asList("a@x.example", "b@y.example")));
		i = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, i.getAction());
		assertEquals("mailto:", i.getDataString());
		assertEquals(Arrays.asList("a@x.example", "b@y.example"), Arrays.asList(i.getStringArrayExtra(Intent.EXTRA_EMAIL)));

		sdk.copiedToClipboard();
		// The count goes from 2 to 4, so the mail invite was recorded as well as the clipboard
		// copy, which is action 3 like the app invite.
		await(() -> count("RecordSocialActions") == 4);
		assertEquals("3", last("RecordSocialActions").getString("socialActionId"));
	}

	@Test
	public void productSharingRewardsShareAndAttribution() throws Exception {
		init("ann@example.com");
		campaigns(GrowthHackType.Product_Sharing);
		JSONObject tokens = new JSONObject().put("PRODUCT_NAME", "Monthly pass");
		// 200 is above the rule's minimum in the Passes category for product MP123, so both
		// rewards apply; 50 below shows the minimum refused.
		JSONObject r = sdk.getProductSharingReward("MP123", "Passes", 200, null, tokens);
		assertTrue(r.getBoolean("has_referrer_reward"));
		assertTrue(r.getBoolean("has_friend_reward"));
		assertEquals("20", r.getJSONObject("referrer_reward").getString("Buy"));
		// The PRODUCT_NAME token is filled in from the tokens object.
		assertEquals("Share  Monthly pass  and earn points", r.getString("invite_msg"));
		// under the minimum, another category, or a product outside the rule
		assertFalse(sdk.getProductSharingReward("MP123", "Passes", 50, null, tokens).getBoolean("has_referrer_reward"));
		assertFalse(sdk.getProductSharingReward("MP123", "Tickets", 200, null, tokens).getBoolean("has_friend_reward"));
		assertFalse(sdk.getProductSharingReward("XP123", "Passes", 200, null, tokens).getBoolean("has_referrer_reward"));

		ProductDetails p = new ProductDetails();
		p.productCode = "MP123";
		p.productName = "Monthly pass";
		// The product link is the campaign share url with the product code added, then /11.
		sdk.invokeProductShare(new SocialItem(0, "WhatsApp", "com.whatsapp", "com.whatsapp.Share", null, 1, 0, false), true, p, tokens);
		assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
				.contains("https://go.referral-links.example/R1-P1-MP123/11"));
		await(() -> count("RecordProductShares") == 1);
		assertEquals(1, last("RecordProductShares").getInt("shareMessageType"));

		Arrays.fill(got, null);
		// resp may be null, so the error is put in slot 0 instead and the wait still ends.
		sdk.checkProductAttribution((resp, err) -> { got[0] = resp == null ? err : resp; });
		awaitGot();
		assertEquals("MP123", ((JSONObject) got[0]).getString("productCode"));
		Arrays.fill(got, null);
		sdk.getProductAttributionData("MP123", d -> got[0] = d);
		awaitGot();
		assertEquals("Monthly pass", ((JSONObject) got[0]).getString("productName"));
		Arrays.fill(got, null);
		// A second check answers synchronously with an error, because attribution already took
		// place.
		sdk.checkProductAttribution((resp, err) -> got[0] = err);
		assertEquals("Attribution done already", got[0]);
	}

	@Test
	public void conversionRewardsAndCouponRedeem() throws Exception {
		referredUser();
		Arrays.fill(got, null);
		// A conversion for the referred user; afterwards the handler holds 5 points for the
		// current user key.
		sdk.saveConversionEvent("Install", "150", "Points", null, GrowthHackType.Word_of_Mouth, (ok, msg, err) -> { got[0] = ok; got[1] = msg; });
		awaitGot();
		assertEquals(true, got[0]);
		assertEquals("150", last("SaveConversionEvent").getString("transactionValue"));
		assertEquals("Points", last("SaveConversionEvent").getString("transactionUnit"));
		assertEquals(5, ref.users.get(sdk.getUserKey()).getInt("points"));

		Arrays.fill(got, null);
		sdk.getUserRewardDetail("101", (res, err) -> got[0] = res);
		awaitGot();
		assertEquals(5, ((JSONObject) got[0]).getInt("balance"));
		Arrays.fill(got, null);
		sdk.getCouponPools("101", (res, err) -> got[0] = res);
		awaitGot();
		assertEquals(2, ((JSONObject) got[0]).getJSONArray("pools").getJSONObject(0).getInt("available"));

		Arrays.fill(got, null);
		// The first redemption from pool P1 succeeds and yields coupon CPN-A1; the next one fails
		// for lack of points.
		sdk.redeemFromPool("P1", (ok, err) -> got[0] = ok);
		awaitGot();
		assertEquals(true, got[0]);
		Arrays.fill(got, null);
		sdk.getUserCoupons((ok, coupons, err) -> got[0] = coupons);
		awaitGot();
		assertEquals("CPN-A1", ((JSONArray) got[0]).getJSONObject(0).getString("couponCode"));
		// a server Message reaches the listener as the error
		Arrays.fill(got, null);
		sdk.redeemFromPool("P1", (ok, err) -> { got[0] = ok; got[2] = err; });
		awaitGot();
		assertEquals(false, got[0]);
		assertEquals("Not enough points.", got[2]);

		Arrays.fill(got, null);
		sdk.getFriends(10, 0, (res, err) -> got[0] = res);
		awaitGot();
		// getFriends(10, 0) is sent as page size 10 and page index 0.
		assertEquals(0, last("RequestGetFriends").getInt("pageindex"));
		assertEquals(10, last("RequestGetFriends").getInt("pagesize"));
	}

	@Test
	public void updateUserInfoSendsOnlyChangedDetails() throws Exception {
		init("ann@example.com");
		UserDetails d = new UserDetails();
		d.setUserEmail("ann@example.com");
		Arrays.fill(got, null);
		sdk.updateAppUserInfo(d, (ok, err) -> got[0] = ok);
		// Details equal to the stored ones are answered true synchronously and send no
		// UpdateUserInfo request.
		assertEquals(true, got[0]);
		assertEquals(0, count("UpdateUserInfo"));
		d.setUserEmail("ann@new.example");
		Arrays.fill(got, null);
		sdk.updateAppUserInfo(d, (ok, err) -> got[0] = ok);
		awaitGot();
		assertEquals(true, got[0]);
		assertEquals("ann@new.example", ref.users.get(sdk.getUserKey()).getString("email"));
	}

	@Test
	public void statsAreSentAndAFailedRequestIsSavedThenResent() throws Exception {
		// without a session the request fails locally and is stored
		sdk.recordImpressionsClicks("101", true, false);
		// getFailedRequests is null while none are stored, so this waits for the failure to be
		// saved.
		await(() -> Storage.getInstance(app).getFailedRequests() != null);
		assertEquals(0, count("RecordImpressionsClicks"));

		init("ann@example.com");
		// Once the session exists the saved request is sent again, along with the device profile
		// and user stats.
		await(() -> count("RecordImpressionsClicks") == 1 && count("RecordDevProfile") == 1 && count("RecordAppUserStats") == 1);
		// The resent request carries the user key of the new session rather than the missing one
		// it failed with.
		assertEquals(sdk.getUserKey(), last("RecordImpressionsClicks").getString("userkey"));
		// The stored failure is removed after the resend.
		await(() -> Storage.getInstance(app).getFailedRequests() == null);
		await(() -> app.getSharedPreferences("cyveria_prefs", 0).contains("dev_profile"));
	}

	@Test
	public void aDisabledSdkRefusesRequests() throws Exception {
		ref.disabled = true;
		Arrays.fill(got, null);
		sdk.init(new UserDetails(), (status, details, err) -> { got[0] = status; got[2] = err; });
		awaitGot();
		assertEquals(false, got[0]);
		// A disabled SDK fails init with this message.
		assertEquals("You have no active campaigns at this moment.", got[2]);
		Arrays.fill(got, null);
		// From then on getUserCoupons and saveConversionEvent refuse synchronously and send
		// nothing.
		sdk.getUserCoupons((ok, coupons, err) -> { got[0] = ok; got[2] = err; });
		assertEquals(false, got[0]);
		assertEquals("SDK is disabled", got[2]);
		assertEquals(0, count("GetUserCoupons"));
		Arrays.fill(got, null);
		sdk.saveConversionEvent("Install", "150", null, null, GrowthHackType.Word_of_Mouth, (ok, msg, err) -> { got[0] = ok; got[2] = err; });
		assertEquals(false, got[0]);
		assertEquals("SDK is disabled", got[2]);
	}

	@Test
	public void aGetRequestSendsItsParametersUrlEncoded() throws Exception {
		InstallRequest ri = new InstallRequest(app, InstallRequest.RequestType.INIT, null);
		// A value with a space, an ampersand, an equals sign and a non-ASCII letter comes back
		// unchanged only if the GET request encodes it.
		ri.body.put("q", "a b&c=\u00e9");
		assertEquals(200, new RequestExecutor(app).executeGet(ri, 0).statusCode);
		assertEquals("a b&c=\u00e9", last("RI").getString("q"));
	}
}
