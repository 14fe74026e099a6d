/*
 * Checks that Utils.refreshImages downloads a campaign's image and its Instagram share image and
 * that CyveRia then reports their saved file paths. The downloads run in the background, so the
 * test polls the paths before it compares each file's bytes with the image the server sends.
 */
package com.cyveria.appviralityui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyveria.CampaignDetail;
import com.cyveria.CyveRia;
import com.cyveria.SocialAction;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@Rule public StubServer server = new StubServer();

	@Test
	public void refreshImagesStoresTheDownloadedImagePaths() throws Exception {
		CyveRia sdk = ReferralSession.fresh();
		CampaignDetail detail = new CampaignDetail();
		detail.campaignId = "101";
		detail.campaignImgUrl = "https://api.referral-sdk.example/res/campaignimages/invite.png";
		// Only Instagram has a share image, so only its path and the campaign path are expected.
		SocialAction instagram = new SocialAction("Instagram");
		instagram.shareImageUrl = "https://api.referral-sdk.example/res/share/insta.png";
		SocialAction whatsApp = new SocialAction("WhatsApp");
		detail.campaignSocialActions.add(instagram);
		detail.campaignSocialActions.add(whatsApp);

		new Utils(ReferralSession.app).refreshImages(detail);
		ReferralSession.await(() -> sdk.getCampaignImagePath() != null && sdk.getInstagramImagePath() != null);
		// Read relative to the working directory; both downloads are expected to equal this file.
		byte[] png = Files.readAllBytes(Paths.get("stubs/data/campaign.png"));
		// named after the campaign, so its images are cleared with it
		assertTrue(sdk.getCampaignImagePath().contains("101"));
		assertArrayEquals(png, Files.readAllBytes(Paths.get(sdk.getCampaignImagePath())));
		assertArrayEquals(png, Files.readAllBytes(Paths.get(sdk.getInstagramImagePath())));
		assertTrue(sdk.getInstagramImagePath().endsWith(".png"));
		// No Twitter action was given, so its path stays null.
		assertNull(sdk.getTwitterImagePath());
	}
}
