/*
 * Asks the server which campaigns are active, sending the stored campaign list and the
 * remind-later IDs, then reconciles local state with the reply. For each active campaign it saves
 * the server data and flags it for an image refresh when the campaign image or any share image
 * differs from the stored CampaignDetail. It prunes remind-later entries whose wait has passed,
 * deletes files and preferences of campaigns no longer active, stores the new list and reparses
 * it. An empty reply wipes all stored campaigns and reports a message. Every outcome clears
 * syncInProgress.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CampaignSyncRequest extends ApiRequest {

    /**
     * Static, so it is shared by every instance; this class only ever sets it to false, in the
     * constructor, at the end of onSuccess and in onError.
     */
    protected static boolean syncInProgress = false;

    CampaignSyncRequest(Context context) {
        super(context, Constants.ApiEndpoints.GetCampaign);
        this.body = buildRequestBody();
        syncInProgress = false;
    }

    /**
     * Checks the stored share image of each of the four social apps, CustomLink, Instagram,
     * Pinterest and Twitter, and deletes the file that belongs to the given campaign.
     */
    private void clearCampaignImages(String campaignId) {
        for (int i = 0; i <= 3; i++) {
            String sharedImagePath = null;
            Constants.SocialApp socialApp = null;
            switch (i) {
                case 0: {
                    sharedImagePath = prefs.getImagePath(Constants.SocialApp.CustomLink);
                    socialApp = Constants.SocialApp.CustomLink;
                    break;
                }
                case 1: {
                    sharedImagePath = prefs.getImagePath(Constants.SocialApp.Instagram);
                    socialApp = Constants.SocialApp.Instagram;
                    break;
                }
                case 2: {
                    sharedImagePath = prefs.getImagePath(Constants.SocialApp.Pinterest);
                    socialApp = Constants.SocialApp.Pinterest;
                    break;
                }
                case 3: {
                    sharedImagePath = prefs.getImagePath(Constants.SocialApp.Twitter);
                    socialApp = Constants.SocialApp.Twitter;
                    break;
                }
            }
            // A path counts as this campaign's when it merely contains the ID, so ID "17" also
            // matches a path containing "170".
            if (sharedImagePath != null && sharedImagePath.contains(campaignId)) {
                try {
                    File file = new File(sharedImagePath);
                    if (file.exists()) {
                        file.delete();
                        // The stored path is cleared only when the file existed; a path to a
                        // missing file stays stored.
                        if (socialApp != null) {
                            prefs.setImagePath(socialApp, null);
                        }
                    }
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Parses the stored list and, for each campaign whose ID is absent from the server's active
     * list, deletes its share images and its four preference groups. Returns true if at least one
     * was removed. Each stored campaign is compared with every active one.
     */
    private boolean removeExpiredCampaigns(String currentCampaigns, JSONArray activeCampaigns) throws JSONException {
        JSONArray allCurrentCampaigns = new JSONArray(currentCampaigns);
        boolean areCampaignRemoved = false;
        for (int a = 0; a < allCurrentCampaigns.length(); a++) {
            boolean shouldRemove = true;
            JSONObject campaign = allCurrentCampaigns.getJSONObject(a);
            String campaignId = campaign.getString("campaignId");

            for (int b = 0; b < activeCampaigns.length(); b++) {
                JSONObject activeCampaign = activeCampaigns.getJSONObject(b);

                if (campaignId.equals(activeCampaign.getString("campaignId"))) {
                    shouldRemove = false;
                    break;
                }
            }

            if (shouldRemove) {
                areCampaignRemoved = true;

                clearCampaignImages(campaignId);

                prefs.removeCampaignSettings(campaignId);
                prefs.removeCampaignImage(campaignId);
                prefs.removeCampaignDetails(campaignId);
                prefs.removeCampaignRewards(campaignId);
            }
        }
        return areCampaignRemoved;
    }

    /**
     * Sends the stored campaign list as a parsed array when one exists, so a stored list that
     * fails to parse also drops the remind-later field.
     */
    private JSONObject buildRequestBody() {
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("userkey", prefs.getUserKey());

            String currentCampaigns = prefs.getCampaignsJson();
            if (currentCampaigns != null)
                paramsJson.put("currentcampaigns", new JSONArray(currentCampaigns));

            // A null array removes the key, since org.json put with a null value removes the
            // mapping; so the field is absent when nothing is stored.
            paramsJson.put("remindlatercampaigns", buildRemindLaterArray());
        } catch (Exception ignore) {
        }

        return paramsJson;
    }

    /**
     * The stored string is ":"-separated entries, each "id&days&timestamp"; only IDs above zero
     * are kept. For "12&3&t1:0&5&t2" the result is ["12"]. Returns null, not an empty array, when
     * nothing is stored.
     */
    private JSONArray buildRemindLaterArray() {
        JSONArray array = new JSONArray();
        String remindLater = prefs.getRemindLaterCampaigns();


        if (remindLater != null) {
            String[] remindLaterCampaigns = remindLater.split(":");

            for (int j = 0; j < remindLaterCampaigns.length; j++) {
                String[] remindLaterCamp = remindLaterCampaigns[j].split("&");
                // parseInt throws on a non-numeric ID; the exception leaves this method and is
                // swallowed by buildRequestBody.
                if (remindLaterCamp[0] != null && Integer.parseInt(remindLaterCamp[0]) > 0) {
                    array.put(remindLaterCamp[0]);
                }
            }
        } else {
            array = null;
        }

        return array;
    }

    @Override
    public final void onSuccess(ApiResponse response, CyveRia cyveRia) {
        // The check time is recorded first, so it is stamped even when parsing below fails.
        prefs.setLong("last_campaign_checked_date", CyveRiaUtils.getCurrentTime());

        String msg = null;
        try {
            JSONObject json = response.json;
            if (json != null) {
                msg = json.optString("Message");
                // getJSONArray throws if "currentCampaigns" is missing, which routes to the catch
                // and reports an error message.
                JSONArray callBackCurrentCampaignData = json.getJSONArray("currentCampaigns");
                String localCurrentCampaignData = prefs.getCampaignsJson();

                boolean areCampaignsUpdated = false;

                if (callBackCurrentCampaignData.length() > 0) {
                    // Per-campaign comparison and remind-later pruning run only when
                    // "campaignData" is a non-empty array; otherwise only expired removal can mark
                    // the list as updated.
                    if (json.optJSONArray("campaignData") != null && json.optJSONArray("campaignData").length() > 0) {
                        JSONArray callbackCampaigns = json.getJSONArray("campaignData");

                        for (int i = 0; i < callBackCurrentCampaignData.length(); i++) {
                            JSONObject localCampaignObj = callBackCurrentCampaignData.getJSONObject(i);
                            String localCampaignId = localCampaignObj.getString("campaignId");
                            //Find the corresponding callback campaign
                            int position = -1;
                            // Finds the campaignData entry with the same ID; position stays -1
                            // when there is none.
                            if (callbackCampaigns != null) {
                                for (int j = 0; j < callbackCampaigns.length(); j++) {
                                    JSONObject campaignObj = callbackCampaigns.getJSONObject(j);
                                    String campaignId = campaignObj.getString("campaignId");
                                    if (localCampaignId.equals(campaignId)) {
                                        position = j;
                                        break;
                                    }
                                }
                            }

                            // A campaign with no matching campaignData entry is neither saved nor
                            // flagged.
                            if (position != -1) {
                                //Valid campaign
                                JSONObject callBackCampaignObj = callbackCampaigns.getJSONObject(position);

                                //Saving campaign data
                                prefs.saveCampaignData(callBackCurrentCampaignData.getJSONObject(i).getString("campaignId"), callBackCampaignObj.toString());

                                //Comparing the stored campaign details with the callback data
                                CampaignDetail localCampaignDetail = CyveRiaUtils.findCampaign(CyveRiaUtils.parseGrowthHackType(callBackCurrentCampaignData.getJSONObject(i).getString("growthHackType")), cyveRia.campaignDetails);

                                // Both flags are false when no local detail exists, so that case
                                // is handled by the outer else below.
                                boolean isReferralImagePresentLocal = localCampaignDetail != null && !localCampaignDetail.campaignImgUrl.equalsIgnoreCase("");
                                boolean isReferralImagePresentCallback = localCampaignDetail != null && !callBackCampaignObj.optString("campaignImage").equalsIgnoreCase("");

                                if (localCampaignDetail != null) {
                                    // The two negated terms hold only when both sides agree on
                                    // whether an image exists; any mismatch flags a refresh and
                                    // moves on to the next campaign.
                                    if (!(isReferralImagePresentLocal && !isReferralImagePresentCallback) && !(!isReferralImagePresentLocal && isReferralImagePresentCallback)) {
                                        if (!localCampaignDetail.campaignImgUrl.contains(callBackCampaignObj.optString("campaignImage"))) {
                                            //Campaign aren't identical. Remove this campaign.
                                            prefs.setRefreshImages(callBackCurrentCampaignData.getJSONObject(i).getString("campaignId"));
                                            continue;
                                        }
                                    } else {
                                        //Campaign aren't identical
                                        prefs.setRefreshImages(callBackCurrentCampaignData.getJSONObject(i).getString("campaignId"));
                                        continue;
                                    }
                                } else {
                                    //Campaign aren't identical
                                    prefs.setRefreshImages(callBackCurrentCampaignData.getJSONObject(i).getString("campaignId"));
                                    continue;
                                }

                                // Reached only when the campaign image matched; only then are
                                // social actions compared.
                                JSONArray socialActions = callBackCampaignObj.getJSONArray("socialActions");
                                for (int j = 0; j < socialActions.length(); j++) {
                                    String socialActionName = socialActions.getJSONObject(j).getString("socialActionName");
                                    boolean needToRemoveSocialAction = false;
                                    // Only these four action names are checked; any other name is
                                    // skipped.
                                    switch (socialActionName) {
                                        case "Twitter":
                                        case "WhatsApp":
                                        case "Instagram":
                                        case "Pinterest":
                                            // An action the local detail does not hold flags the
                                            // campaign for refresh.
                                            if (!localCampaignDetail.campaignSocialActions.contains(new SocialAction(socialActionName))) {
                                                needToRemoveSocialAction = true;
                                                prefs.setRefreshImages(callBackCurrentCampaignData.getJSONObject(i).getString("campaignId"));
                                            } else {
                                                //Checking shareImageUrl
                                                for (SocialAction socialAction : localCampaignDetail.campaignSocialActions) {
                                                    if (socialAction.socialActionName.equalsIgnoreCase(socialActionName)) {
                                                        String shareImageUrl = socialActions.getJSONObject(j).getString("shareImageUrl");
                                                        // No image on both sides is the same image.
                                                        boolean isSameShareImage = socialAction.shareImageUrl == null
                                                                ? CyveRiaUtils.isNoImage(shareImageUrl)
                                                                : socialAction.shareImageUrl.equalsIgnoreCase(shareImageUrl);
                                                        if (!isSameShareImage) {
                                                            //Campaign aren't identical
                                                            needToRemoveSocialAction = true;
                                                            prefs.setRefreshImages(callBackCurrentCampaignData.getJSONObject(i).getString("campaignId"));
                                                        }
                                                        break;
                                                    }
                                                }
                                            }

                                            break;
                                    }

                                    // Scanning stops at the first mismatch, since the campaign is
                                    // already flagged.
                                    if (needToRemoveSocialAction)
                                        break;
                                }
                            }
                        }

                        // Two passes: the first collects expired IDs, the second rebuilds the
                        // string from entries whose ID was not collected.
                        try {
                            String remindLaterCampaignsList = prefs.getRemindLaterCampaigns();
                            int numRCamp = 0;
                            if (remindLaterCampaignsList != null) {
                                String[] remindLaterCampaigns = remindLaterCampaignsList.split(":");
                                // Sized to the entry count, so unused slots stay null;
                                // Arrays.asList(...).contains tolerates them.
                                String[] campaignsArray = new String[remindLaterCampaigns.length];
                                for (String remindLaterCampaign1 : remindLaterCampaigns) {
                                    String[] remindLaterCampaign = remindLaterCampaign1.split("&");
                                    // Entries are "id&days&timestamp". An entry is dropped once
                                    // the elapsed time, divided by DAY_UNIT with integer division,
                                    // exceeds its days field. An elapsed 5 units with days 3 is
                                    // dropped, while exactly 3 is kept.
                                    if (((CyveRiaUtils.getCurrentTime() - CyveRiaUtils.parseDate(remindLaterCampaign[2])) / Constants.DAY_UNIT) > Integer.parseInt(remindLaterCampaign[1])) {
                                        campaignsArray[numRCamp++] = remindLaterCampaign[0];
                                    }
                                }
                                String campaignsListString = null;
                                for (int i = 0; i < remindLaterCampaigns.length; i++) {
                                    String[] remindLaterCampaign = remindLaterCampaigns[i].split("&");
                                    if (!Arrays.asList(campaignsArray).contains(remindLaterCampaign[0])) {
                                        if (campaignsListString == null)
                                            campaignsListString = remindLaterCampaigns[i];
                                        else
                                            campaignsListString += (":" + remindLaterCampaigns[i]);
                                    }
                                }
                                // If every entry expired the rebuilt string stays null, and null
                                // is stored.
                                prefs.putString("remind_later_campaigns", campaignsListString);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Set whenever campaignData was non-empty, whether or not any campaign was
                        // flagged.
                        areCampaignsUpdated = true;
                    }

                    // Stored campaigns are checked against the server's currentCampaigns, not
                    // campaignData.
                    if (localCurrentCampaignData != null && !localCurrentCampaignData.equals("[]")) {
                        if (removeExpiredCampaigns(localCurrentCampaignData, callBackCurrentCampaignData))
                            areCampaignsUpdated = true;
                    }


                    // getString throws if "whiteLabel" is missing; preferences written above stay
                    // written, and the catch reports an error.
                    String isWhiteLabel = json.getString("whiteLabel");
                    prefs.putBoolean("is_white_label", isWhiteLabel.equalsIgnoreCase("True"));

                    //Campaign results were change
                    if (areCampaignsUpdated) {
                        // The list is stored before parseCampaigns so that parsing reads the new
                        // data.
                        prefs.putString("campaigns_list", callBackCurrentCampaignData.toString());
                        cyveRia.parseCampaigns();
                    }
                    // Marked ready whenever the server lists any campaign, even if nothing
                    // changed.
                    prefs.putBoolean("is_campaign_ready", true);
                } else {
                    //No active campaigns
                    prefs.putBoolean("is_campaign_ready", false);

                    // With no active campaigns, the stored list and each campaign's four
                    // preference groups are removed.
                    if (localCurrentCampaignData != null && !localCurrentCampaignData.equals("[]")) {
                        prefs.putString("campaigns_list", null);
                        JSONArray localCampaigns = new JSONArray(localCurrentCampaignData);
                        for (int i = 0; i < localCampaigns.length(); i++) {
                            JSONObject campaign = localCampaigns.getJSONObject(i);
                            String campaignId = campaign.getString("campaignId");

                            prefs.removeCampaignSettings(campaignId);
                            prefs.removeCampaignImage(campaignId);
                            prefs.removeCampaignDetails(campaignId);
                            prefs.removeCampaignRewards(campaignId);
                        }
                    }
                    cyveRia.campaignDetails.clear();

                    // A server message is passed on unless it is empty or "Success"; in those
                    // cases the default text is used.
                    cyveRia.onCampaignsReady(!TextUtils.isEmpty(msg) && !msg.equalsIgnoreCase("Success") ? msg
                            : "You have no active campaigns at this moment.");
                }
            }

            // Stats are sent after any parse that does not throw, including when the response JSON
            // is null.
            cyveRia.sendUserStats();
            cyveRia.sendAppStats();
        } catch (Exception e) {
            e.printStackTrace();
            // Keeps a meaningful server message; only an empty or "Success" message is replaced by
            // the parse-error text.
            if (TextUtils.isEmpty(msg) || msg.equalsIgnoreCase("Success")) {
                msg = "Exception while parsing response data.";
            }

            cyveRia.onCampaignsReady(msg);
        }
        // Cleared after both the normal path and the catch.
        syncInProgress = false;
    }

    @Override
    public final void onError(int statusCode, String error, CyveRia cyveRia) {
        // Cleared before the callback; a null error falls back to the message for the status code.
        syncInProgress = false;
        if (error == null)
            error = ErrorMessage.getMessage(statusCode);

        cyveRia.onCampaignsReady(error);
    }
}
