/*
 * Drives the referral screens under Robolectric. GrowthHackActivity is opened with a list of
 * campaigns in its intent, and WelcomeScreenActivity with referrer details as a JSON string. The
 * campaign page test first builds a real session through ReferralSession, so the click on a share
 * app reaches the server handler and is recorded there under the session's user key. The other
 * tests need no session. Views are read by resource id, and the share intent is read as the next
 * activity the application started.
 */
package com.cyveria.appviralityui.activities;

import static com.cyveria.appviralityui.ReferralSession.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import com.cyveria.CampaignDetail;
import com.cyveria.Constants.GrowthHackType;
import com.cyveria.CyveRia;
import com.cyveria.appviralityui.R;
import com.cyveria.appviralityui.ReferralSession;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.ReferralStandIn;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ReferralScreensTest {
	@Rule public StubServer server = new StubServer();

	/**
	 * setup() creates, starts and resumes the activity; the list goes in as a Serializable extra.
	 */
	private static GrowthHackActivity open(ArrayList<CampaignDetail> campaigns) {
		// as the app opens it (BaseActivity.openCampaignPage)
		Intent intent = new Intent(app, GrowthHackActivity.class);
		intent.putExtra("campaign_details", campaigns);
		intent.putExtra("is_earnings", false);
		return Robolectric.buildActivity(GrowthHackActivity.class, intent).setup().get();
	}

	@Test
	public void campaignPageSharesThroughTheChosenApp() throws Exception {
		CyveRia sdk = ReferralSession.fresh();
		CampaignDetail wom = ReferralSession.session(sdk, GrowthHackType.Word_of_Mouth);
		ArrayList<CampaignDetail> campaigns = new ArrayList<>();
		campaigns.add(wom);
		GrowthHackActivity page = open(campaigns);

		TextView title = page.findViewById(R.id.cyveria_campaign_title);
		assertEquals("Invite your friends", title.getText().toString());
		assertEquals(Color.parseColor("#222222"), title.getCurrentTextColor());
		TextView link = page.findViewById(R.id.cyveria_referral_link);
		assertEquals(wom.shareUrl, link.getText().toString());
		GridView grid = page.findViewById(R.id.cyveria_share_grid);
		// Only the WhatsApp activity registered by fresh answers a text share, so the grid has one
		// item.
		assertEquals(1, grid.getAdapter().getCount());
		View item = grid.getAdapter().getView(0, null, grid);
		assertEquals("WhatsApp", ((TextView) item.findViewById(R.id.cyveria_item_name)).getText().toString());

		// performItemClick runs the grid's item click listener as a tap would.
		grid.performItemClick(item, 0, 0);
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals("com.whatsapp", share.getComponent().getPackageName());
		// The shared text holds the share url with /1 appended.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(wom.shareUrl + "/1"));
		ReferralStandIn ref = (ReferralStandIn) server.handlers.get("api.referral-sdk.example");
		ReferralSession.await(() -> ref.received.containsKey("RecordSocialActions"));
		List<JSONObject> actions = ref.received.get("RecordSocialActions");
		assertEquals("1", actions.get(0).getString("socialActionId"));
		// The recorded action carries the user key of the session built above.
		assertEquals(sdk.getUserKey(), actions.get(0).getString("userkey"));
	}

	@Test
	public void campaignPageWithoutAWordOfMouthCampaignCloses() throws Exception {
		ReferralSession.fresh();
		// A product sharing campaign only, so the page finishes during setup.
		CampaignDetail product = new CampaignDetail();
		product.growthHackType = GrowthHackType.Product_Sharing;
		ArrayList<CampaignDetail> campaigns = new ArrayList<>();
		campaigns.add(product);
		assertTrue(open(campaigns).isFinishing());
	}

	@Test
	public void welcomeScreenShowsTheReferrerAndCloses() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WelcomeScreenActivity.class);
		// Referrer details travel as a JSON string extra, not as an object.
		intent.putExtra("referrer_details", new JSONObject().put("welcomeMessage", "Your friend Ann has invited you!")
				.put("referrerCode", "R1").put("hasReferrer", true).toString());
		WelcomeScreenActivity welcome = Robolectric.buildActivity(WelcomeScreenActivity.class, intent).setup().get();
		assertEquals("Your friend Ann has invited you!",
				((TextView) welcome.findViewById(R.id.cyveria_welcome_message)).getText().toString());
		assertTrue(((TextView) welcome.findViewById(R.id.cyveria_referrer_code)).getText().toString().contains("R1"));
		// The continue button closes the screen.
		welcome.findViewById(R.id.cyveria_welcome_continue).performClick();
		assertTrue(welcome.isFinishing());
	}
}
