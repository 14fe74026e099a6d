/*
 * Shared constants and lookups: endpoint names that form request URLs, campaign types, the social
 * apps the SDK knows by package, and day-based time spans. SocialApp links an installed package to
 * a campaign action, and getSocialAppName uses both lookups together.
 */
package com.cyveria;

import java.util.List;

/**
 * Endpoint names, campaign types, the social apps the SDK knows and its time constants.
 */
public final class Constants {

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms; the first factor is a long, so the product cannot
	 * overflow int.
	 */
	public static final long MILLIS_IN_DAY = 24L * 60 * 60 * 1000;
	// Campaigns are fetched again once a day
	public static final long CAMPAIGN_REFRESH_INTERVAL = MILLIS_IN_DAY;
	// Remind-later days are counted in whole days
	public static final long DAY_UNIT = MILLIS_IN_DAY;

	/**
	 * The name of each value is the last part of its URL.
	 */
	public enum ApiEndpoints {
		/**
		 * Each name is sent as the URL path, so renaming a constant changes the server call; RI is
		 * the one GET endpoint.
		 */
		RI, Register, GetCampaign, RecordDevProfile, CheckForAttribution, CustomizeReferralCode,
		RecordProductShares, GetUserCoupons, DebugRegister, RecordProductAttribution,
		GetUserBalance, GetCampaignTerms, RecordImpressionsClicks, GetUserRewards, GetCouponPools,
		RequestGetFriends, RecordAppUserStats, SaveConversionEvent, RedeemFromPool,
		RecordSocialActions, SubmitReferralCode, UpdateUserInfo, GetReferrerInfo
	}

	public enum GrowthHackType {
		Word_of_Mouth, Product_Sharing
	}

	public enum SocialApp {
		Facebook("com.facebook.katana"),
		AppInvite("appinvite"),
		Twitter("com.twitter.android"),
		Instagram("com.instagram.android"),
		Pinterest("com.pinterest"),
		WhatsApp("com.whatsapp"),
		Mail("com.android.email"),
		GMail("com.google.android.gm"),
		Messaging("com.android.mms"),
		Messages("com.google.android.apps.messaging"),
		InviteContacts("com.android.contacts"),
		/**
		 * CustomLink has no package, so fromPackage never returns it.
		 */
		CustomLink(null);

		public final String packageName;

		SocialApp(String packageName) {
			this.packageName = packageName;
		}

		/** Null when no known app has this package. */
		public static SocialApp fromPackage(String packageName) {
			// Null packages are skipped, so a null or unknown package returns null.
			for (SocialApp app : values())
				if (app.packageName != null && app.packageName.equals(packageName))
					return app;
			return null;
		}

		/** Null when no known app has this name. */
		public static SocialApp fromName(String name) {
			for (SocialApp app : values())
				if (app.name().equalsIgnoreCase(name))
					return app;
			return null;
		}
	}

	/**
	 * The display name of the campaign action that stands for the known app with this package, or
	 * null when there is none.
	 */
	public static String getSocialAppName(List<SocialAction> actions, String packageName) {
		// For example, with the WhatsApp package and a non-custom action named "whatsapp", the
		// answer is that action's displayName; custom actions are never matched.
		SocialApp app = SocialApp.fromPackage(packageName);
		if (app == null || actions == null)
			return null;
		for (SocialAction action : actions)
			if (!action.isCustom && app.name().equalsIgnoreCase(action.socialActionName))
				return action.displayName;
		return null;
	}
}
