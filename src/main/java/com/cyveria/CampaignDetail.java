/*
 * Holds one campaign's texts, colours, targeting rules and share channels, ready for the campaign
 * screens. It is handed to those screens inside an Intent by Java serialization, so every field
 * type must stay Serializable, which String, the enum, ArrayList, SocialAction and SocialItem all
 * are. The lists start empty rather than null.
 */
package com.cyveria;

import java.io.Serializable;
import java.util.ArrayList;

import com.cyveria.Constants.GrowthHackType;

/**
 * One campaign as parsed from the stored campaign data; passed to the campaign screens in an
 * Intent.
 */
public class CampaignDetail implements Serializable {
	/**
	 * Kept fixed so that adding a field does not make a serialized detail unreadable.
	 */
	private static final long serialVersionUID = 1L;

	public String campaignId, campaignName, campaignImgUrl, campaignTitle, campaignDescription;
	public String campaignTitleColor, campaignDescriptionColor, campaignBgColor;
	public String launchMessage, launchBgColor, launchMsgColor, launchBtnBgColor, launchBtnTxt,
			launchBtnTxtColor;
	public int launchIconId;
	public String customDomain, remindBtnTxt, lastModifiedDate, shortCode, referralCode, shareUrl;
	public String noSocialActionsMessage;
	// Targeting rules; null when the campaign has no such rule
	public String daysAfterLaunch, noOfLaunches, forEveryNDays, onRemindMeLater, showCampaignFor;
	public boolean userWillChoose, enableMini, enablePopUp, isRewardExists, showCustomLink,
			noSocialActionsFound;
	public GrowthHackType growthHackType;
	public ArrayList<SocialAction> campaignSocialActions = new ArrayList<>();
	public ArrayList<SocialItem> allSocialItems = new ArrayList<>();
	public ArrayList<SocialItem> campaignSocialItems = new ArrayList<>();

	public CampaignDetail() {
	}
}
