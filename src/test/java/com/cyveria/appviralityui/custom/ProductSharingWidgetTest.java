/*
 * Tests ProductSharingWidget hosted in a plain AppCompatActivity. Without a session, a tap on the
 * share button opens a dialog whose positive button calls the login listener. With a session but
 * no product sharing campaign, the tap sends a plain text share. With a campaign, the tap fans out
 * share buttons and a more button that opens a popup listing every share app. tap clicks a view
 * and then advances the main looper past the animations, so visibilities are read after they
 * settle. Each test calls ReferralSession.fresh first, which also makes WhatsApp available as a
 * share app.
 */
package com.cyveria.appviralityui.custom;

import static com.cyveria.appviralityui.ReferralSession.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.GridView;
import com.cyveria.CampaignDetail;
import com.cyveria.Constants.GrowthHackType;
import com.cyveria.CyveRia;
import com.cyveria.ProductDetails;
import com.cyveria.SocialItem;
import com.cyveria.appviralityui.R;
import com.cyveria.appviralityui.ReferralSession;
import java.time.Duration;
import java.util.List;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import stubs.ReferralStandIn;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProductSharingWidgetTest {
	@Rule public StubServer server = new StubServer();

	private static ProductSharingWidget widget() {
		AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		// An AppCompat theme is set before the widget is constructed with this activity as its
		// context.
		screen.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
		ProductSharingWidget w = new ProductSharingWidget(screen);
		screen.setContentView(w);
		return w;
	}

	private static void tap(View v) {
		v.performClick();
		// the fan-out and collapse animations take 200 ms
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void withoutASessionItAsksForLogin() throws Exception {
		ReferralSession.fresh();
		ProductSharingWidget w = widget();
		final boolean[] asked = new boolean[1];
		w.setLoginRequestListener(() -> asked[0] = true);
		tap(w.fabShare);
		// The latest dialog is the one the share tap opened.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(asked[0]);
	}

	@Test
	public void withoutACampaignItSharesPlainText() throws Exception {
		// A word of mouth session only, so the widget finds no product sharing campaign.
		ReferralSession.session(ReferralSession.fresh(), GrowthHackType.Word_of_Mouth);
		tap(widget().fabShare);
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Hey checkout this awesome product.", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void withACampaignItFansOutAndSharesTheProduct() throws Exception {
		CyveRia sdk = ReferralSession.fresh();
		ReferralSession.session(sdk, GrowthHackType.Product_Sharing);
		ProductSharingWidget w = widget();
		ProductDetails pass = new ProductDetails();
		pass.productCode = "MP7";
		pass.productName = "Monthly pass";
		// Setting product details starts a campaign lookup that fills psCampaignDetail
		// asynchronously.
		w.setProductDetails(pass, new JSONObject().put("has_referrer_reward", true),
				new JSONObject().put("PRODUCT_NAME", pass.productName));
		ReferralSession.await(() -> w.psCampaignDetail != null);
		CampaignDetail campaign = w.psCampaignDetail;
		// an app that only the full list holds comes first there
		campaign.allSocialItems.add(0, new SocialItem(0, "Notes", "com.example.notes", "com.example.notes.Share", null, 0, 0, false));

		// The x value positions the button layout and the y value the share button itself.
		w.setShareBtnPos(120, 300);
		assertEquals(120f, w.shareBtnLayout.getX(), 0);
		assertEquals(300f, w.fabShare.getY(), 0);
		tap(w.fabShare);
		// WhatsApp and the "more" button
		assertEquals(View.VISIBLE, w.fabLayout.getChildAt(0).getVisibility());
		assertEquals(View.VISIBLE, w.fabLayout.getChildAt(1).getVisibility());
		assertEquals(View.INVISIBLE, w.fabLayout.getChildAt(2).getVisibility());
		tap(w.fabLayout.getChildAt(0));
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals("com.whatsapp", share.getComponent().getPackageName());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT)
				.matches("Look at Monthly pass : \\S*R1-P1-MP7/11 ?"));
		ReferralStandIn ref = (ReferralStandIn) server.handlers.get("api.referral-sdk.example");
		ReferralSession.await(() -> ref.received.containsKey("RecordProductShares"));
		JSONObject recorded = ref.received.get("RecordProductShares").get(0);
		assertEquals("MP7", recorded.getString("productCode"));
		assertEquals(1, recorded.getInt("shareMessageType"));

		// the "more" button opens every share option
		tap(w.fabShare);
		tap(w.fabLayout.getChildAt(1));
		// The popup is reachable through popupWindow, and its grid holds the full list.
		assertTrue(w.isPopupShowing());
		GridView grid = w.popupWindow.getContentView().findViewById(R.id.cyveria_gridView);
		// Notes and WhatsApp; Notes is first because it was inserted at index 0.
		assertEquals(2, grid.getAdapter().getCount());
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		assertEquals("com.example.notes", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
	}
}
