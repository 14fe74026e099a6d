/*
 * Central singleton of a referral and attribution client: public calls build JSON parameters from
 * stored preferences, add an ApiRequest to a shared queue and call processQueue, which sends one
 * request at a time on an AsyncTask and sends the next when the current one finishes. Most
 * operations keep a single listener slot, which the request's callback answers through a matching
 * on* method that then clears it. Session init has to come first: while no user key is stored,
 * processQueue starts init again, and install and register requests are moved ahead of all other
 * queued work. Cached campaign JSON is parsed into CampaignDetail objects that carry share URLs,
 * social actions, targeting rules and installed share targets. These objects drive the popup
 * checks, the share intents built in shareViaItem and the reward lookups in
 * getProductSharingReward.
 */
package com.cyveria;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import com.cyveria.Constants.ApiEndpoints;
import com.cyveria.Constants.GrowthHackType;
import com.cyveria.Constants.SocialApp;

/**
 * A single instance per process is kept in a static field, and Config is static as well, so a
 * later getInstance call that passes a config changes it for every caller.
 */
public class CyveRia {

	/**
	 * Created by the first getInstance call that has a non-null context; until then getInstance
	 * returns null.
	 */
	private static CyveRia instance;
	/**
	 * Shared settings, including socialAppConfigs, which buildSocialItems reads to match custom
	 * and extra share targets.
	 */
	static Config config;
	/**
	 * Each listener field below holds one pending caller. A new call replaces any listener still
	 * waiting, and the matching on* method clears the field after answering, so every listener is
	 * answered at most once.
	 */
	private CyveRiaSessionInitListener sessionInitListener;
	private Context context;
	/**
	 * Created lazily by getExecutor; the stats helpers use it to enqueue requests off the main
	 * thread.
	 */
	private static ExecutorService executor;
	/**
	 * Pending requests. processQueue removes the head as soon as it is sent, so the queue never
	 * holds the request that is currently in flight.
	 */
	private RequestQueue requestQueue;
	private ReferrerDetailsReadyListener referrerDetailsListener;
	private SubmitReferralCodeListener submitReferralListener;
	private CampaignDetailsListener campaignDetailsListener;
	private ProductAttributionDataListener productDataListener;
	private CouponPoolsListener couponPoolsListener;
	private CouponRedeemListener couponRedeemListener;
	private UserRewardsListener userRewardsListener;
	private UserBalanceListener userBalanceListener;
	private UserCouponsListener userCouponsListener;
	private UserDetails userDetails;
	private ConversionEventListener conversionListener;
	private CheckAttributionListener checkAttributionListener;
	private ProductAttributionListener productAttributionListener;
	private CampaignTermsListener campaignTermsListener;
	private UpdateUserInfoListener updateUserInfoListener;
	private GetFriendsListener getFriendsListener;
	private CustomizeRefCodeListener customizeRefCodeListener;
	/**
	 * Keeps the application context rather than the caller's, so the long-lived singleton never
	 * holds on to an activity.
	 */
	private CyveRia(Context c) {
		context = c.getApplicationContext();
		utils = CyveRiaUtils.getInstance(context);
		prefs = Storage.getInstance(context);
		requestQueue = RequestQueue.getInstance(context);
		requestExecutor = new RequestExecutor(context);
	}

	public static CyveRia getInstance(Context c) {
		return getInstance(c, null);
	}
	
	/**
	 * The first call with a non-null context creates the instance and sets config, using a default
	 * Config when none is given. A later call with a non-null config only replaces the static
	 * config; a later call with a null config changes nothing.
	 */
	public static CyveRia getInstance(Context c, Config config) {
		if (c != null && instance == null) synchronized (CyveRia.class) {
			CyveRia.config = config == null ? new Config() : config;
			instance = new CyveRia(c);
			
		}
		else if(config != null) 
			CyveRia.config  = config;
		return instance;
	}

	protected static ExecutorService getExecutor() {
		// Cached thread pool: threads are created on demand and reused while idle.
		if (executor == null) executor = Executors.newCachedThreadPool();
		return executor;
	}

	// While requests are blocked only the referrer info request may pass, and only when allowed
	private void enqueue(ApiRequest r) {
		if (r == null) return;
		// A blocked request is refused through its own onError with code 103, so its listener is
		// still answered, and it never enters the queue.
		if (prefs.isRequestBlocked() &&
			!(r.endpoint.equals(ApiEndpoints.RI) && CyveRiaUtils.canRequestReferrerInfo(prefs)))
			r.onError(103, null, instance);
		else requestQueue.add(r);
	}

	private Storage prefs;
	/**
	 * isSync selects whether the queue is processed right away. init passes true; processQueue
	 * passes false because it goes on to send the head itself.
	 */
	private void initSession(boolean isSync) {
		
		// Without an API key, init finishes at once with failure and no request is queued.
		if (TextUtils.isEmpty(utils.getApiKey())) {
			onInitFinished(false, null, "CyveRia API Key cannot be null. Make sure you have provided the API Key in the Manifest");
			return;
		}
		
		if (!isInitializing) {
			// The API key from the last init is compared with the current one. A different key
			// wipes all stored state through logout, so data saved under one key never mixes with
			// another.
			String old = prefs.preferences.getString("api_key", null);
			String upcoming = utils.getApiKey();
			if (TextUtils.isEmpty(old))
				prefs.putString("api_key", upcoming);
			else if (!upcoming.equalsIgnoreCase(old)) {
				// logout sets userDetails to null, so the details passed to init are saved first
				// and restored afterwards for the register request that follows.
				UserDetails tmp = userDetails;
				logout();
				prefs.putString("api_key", upcoming);
				userDetails = tmp;
			}
			// Set before the request is queued. This stops processQueue from starting init again,
			// and it holds back notifyReferrerDetailsReady until onInitFinished clears it.
			isInitializing = true;
			enqueue(new InstallRequest(context, InstallRequest.RequestType.INIT, null));
			if (isSync)
				processQueue();
			// The first launch date is written only once; isDaysAfterLaunchDue measures from it.
			if (prefs.getFirstLaunchDate() == null) {
				prefs.putString("first_launch_date", CyveRiaUtils.formatDate(new Date()));
			}
			// Counts every init that gets this far, not only the first one; isLaunchCountReached
			// compares against this count.
			prefs.putInt("launch_count", prefs.getLaunchCount() + 1);
			if (utils.isDebugEnabled() && !DebugMonitor.isRunning())
				DebugMonitor.start(context);
		}
	}
	
	private CyveRiaUtils utils;
	private RequestExecutor requestExecutor;

	/**
	 * Sends a single request off the main thread and handles its result back on the main thread.
	 * The next queued request starts only after this one finishes.
	 */
	private final class SendRequestTask extends AsyncTask<Void, Void, ApiResponse> {

		ApiRequest request;
		private SendRequestTask(ApiRequest request) {
			this.request = request;
		}
		@Override
		protected ApiResponse doInBackground(Void... params) {
			// GET or POST is chosen by the request; the second argument is always 0 here.
			if(request.isGetRequest()) {
				return requestExecutor.executeGet(request, 0);
			} else {
				return requestExecutor.executePost(request, 0);
			}
		}

		@Override
		protected void onPostExecute(ApiResponse response) {
			super.onPostExecute(response);
			if (response != null) {
				// Only status 200 counts as success. Every other status, including a negative one,
				// goes to onError with the server's message.
				if (response.statusCode == 200) {
					request.onSuccess(response, instance);
				} else {
					request.onError(response.statusCode, response.message, instance);
					// Status -100 fails every request still waiting in the queue. The
					// isNotifyingListeners check stops a nested notification while that loop is
					// already running.
					if (response.statusCode == -100
							&& !isNotifyingListeners)
						notifyListenersError(-100, null);
				}
			} else
				request.onError(0, null, instance);
			
			// Cleared only here and in logout, so a request that never finishes leaves the queue
			// stalled.
			isRequestInFlight = false;
			processQueue();
		}

	}

	/**
	 * True from the moment a request is sent until its onPostExecute runs; processQueue sends
	 * nothing while it is set.
	 */
	private boolean isRequestInFlight;
	/**
	 * Sends the head of the queue unless the queue is empty, a request is already in flight or a
	 * logout is in progress. Every public operation calls this after enqueue, and each finished
	 * request calls it again.
	 */
	void processQueue() {
		if (requestQueue.size() <= 0 || isRequestInFlight
				|| loggedOut)
			return;
		// No user key yet, init was asked for and is not running: init is started again so the
		// session exists before other calls go out. Install and check-attribution requests at the
		// head are exempt because they work without a user key.
		if (prefs.getUserKey() == null && initRequested && !isInitializing
				&& !(requestQueue.peek() instanceof InstallRequest)
				&& !(requestQueue.peek() instanceof CheckAttributionRequest))
			initSession(false);

		// Install and register requests are sent before any other queued request
		if (!(requestQueue.peek() instanceof InstallRequest)
				&& requestQueue.contains(InstallRequest.class))
			requestQueue.moveToFront(InstallRequest.class);
		else if (!(requestQueue.peek() instanceof InstallRequest)
				&& !(requestQueue.peek() instanceof RegisterRequest)
				&& requestQueue.contains(RegisterRequest.class))
			requestQueue.moveToFront(RegisterRequest.class);
		// The head is removed only after its task has started. Failures of the removal are
		// ignored, so on such a failure the request stays in the list.
		ApiRequest r = requestQueue.peek();
		if (r != null && !isRequestInFlight) {
			isRequestInFlight = true;
			new SendRequestTask(r).execute();
			try {
				requestQueue.requests.remove(0);
			} catch (UnsupportedOperationException e) {
			} catch (IndexOutOfBoundsException e) {
			}
			// Marks a campaign sync as running so fetchCampaigns does not queue a second one;
			// logout resets the flag.
			if (r instanceof CampaignSyncRequest) CampaignSyncRequest.syncInProgress = true;
		} else if (requestQueue.requests.contains(null)) {
			requestQueue.requests.remove(null);
		}
	}

	/**
	 * Set when a referrer string carries a product code. buildClickParams uses it to send the
	 * stored referrer key as the click id.
	 */
	static boolean hasClickId;
	/**
	 * Static so it can run before the app holds an instance; it creates the instance first. The
	 * click id and referral code are each parsed from the referrer and stored only when non-empty.
	 */
	public static void setReferrerKey(Context c, String referrer) {
		try {
			CyveRia.getInstance(c);
			String clickid = CyveRiaUtils.parseReferrerValue(referrer, true);
			if (!TextUtils.isEmpty(clickid))
				instance.prefs.putString("referrer_key", clickid);
			String refCode = CyveRiaUtils.parseReferrerValue(referrer, false);
			if (!TextUtils.isEmpty(refCode))
				instance.prefs.putString("referrer_ref_code", refCode);
			if (!TextUtils.isEmpty(CyveRiaUtils.getProductCode(referrer)))
				hasClickId = true;
			// With a session already in place, referrer info is fetched at once; without one,
			// nothing is fetched here.
			if (instance.prefs.getUserKey() != null) instance.fetchReferrerInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	
	/**
	 * initRequested is set by init and cleared by logout, and it lets processQueue restart init.
	 * isInitializing covers a running init. loggedOut stops processQueue while logout runs.
	 */
	boolean initRequested;
	protected boolean isInitializing = false;
	static boolean loggedOut;
	boolean isNotifyingListeners;

	/**
	 * The register request carries the details passed to init, which can be null.
	 */
	protected final void sendSessionRequest() {
		enqueue(new RegisterRequest(context, userDetails));
	}

	/**
	 * Gives every queued request its own error callback and then empties the queue. The flag is up
	 * for the whole loop so that a callback that fails its own way does not start another round.
	 */
	protected final void notifyListenersError(int errCode, String errMsg) {
		isNotifyingListeners = true;
		for (int i = 0; i < requestQueue.requests.size(); i++) {
			requestQueue.requests.get(i).onError(errCode, errMsg, instance);
		}
		requestQueue.clear();
		isNotifyingListeners = false;
	}

	/**
	 * Builds the referrer snapshot from stored preferences alone; no request is made. Any
	 * exception, such as a reward type that is not a number, makes the method return null.
	 */
	protected final JSONObject buildReferrerDetails() {
		try {
			JSONObject params = new JSONObject();
			String tmp = prefs.preferences.getString("referrer_name", null); 
			params.put("userKey", prefs.getUserKey());
			// The referrer name falls back to the stored referral code when no name is stored.
			params.put("referrerName",
					tmp == null ? prefs.getReferrerRefCode() : tmp);
			params.put("referrerCode", prefs.getReferrerRefCode());
			params.put("hasReferrer", prefs.hasReferrer());
			params.put("isExistingUser", prefs.isExistingUser());
			params.put("growthhack", prefs.preferences.getString("growth_hack_type", null));
			params.put("friendReward", prefs.preferences.getString("friend_reward", null));
			params.put("friendRewardUnit",
					prefs.preferences.getString("friend_reward_unit", null));
			params.put("profileImage", prefs.preferences.getString("referrer_image_url", null));
			params.put("rewardType", prefs.getRewardType());
			params.put("userEmail", prefs.preferences.getString("user_email", null));
			params.put("offerTitleColor", prefs.preferences.getString("offer_title_color", null));
			params.put("offerDescriptionColor", prefs.preferences.getString("offer_desc_color", null));
			params.put("campaignBGColor", prefs.preferences.getString("campaign_bg_color", null));
			// An empty reward type counts as 0. A value such as "x" throws here and the whole
			// result becomes null.
			int rewardType = !TextUtils.isEmpty(prefs.getRewardType()) ? Integer.parseInt(prefs.getRewardType()) : 0;
			String rewardEvent = prefs.preferences.getString("friend_reward_event", null);
			// True only when the friend reward event is "Install", in any letter case, and the
			// reward type is 2 or 3. Example: type "3" with event "install" gives true; type "1"
			// with event "Install" gives false.
			params.put("isRewardExists",rewardEvent != null &&
							rewardEvent.equalsIgnoreCase("Install") &&
						(rewardType == 2 || rewardType == 3) ? true : false);
			params.put("friendRewardEvent", rewardEvent == null ? "None" : rewardEvent);
			params.put("friendIncentiveDesc",
					prefs.preferences.getString("friend_incentive_desc", null));
			// Without a stored welcome message a default one is built from referrerName. If no
			// name and no code are stored, optString returns "" and the text reads "Your friend
			// has invited you…".
			tmp = prefs.preferences.getString("welcome_message", null);
			if (tmp != null)
				params.put("welcomeMessage", tmp);
			else params.put("welcomeMessage",
							"Your friend " + params.optString("referrerName")
									+ " has invited you to explore this app!");
			params.put("attributionSetting", prefs.getAttributionSetting());
			params.put("isReferrerConfirmed", prefs.isReferrerConfirmed());
			return params;
		} catch (Exception e) {
		}
		return null;
	}

	public boolean isReferredUser() {
		return prefs.hasReferrer();
	}

	protected boolean referrerSessionReady = false;
	/**
	 * The listener is answered at once when a user key exists or no init is running. Otherwise
	 * onInitFinished answers it.
	 */
	public void getReferrerDetails(ReferrerDetailsReadyListener listener) {
		referrerDetailsListener = listener;
		referrerSessionReady = prefs.getUserKey() != null;
		notifyReferrerDetailsReady();
	}

	/**
	 * The listener is cleared after it is answered, so a later init does not call it a second
	 * time.
	 */
	protected final void notifyReferrerDetailsReady() {
		if (referrerDetailsListener != null && (referrerSessionReady
				|| !isInitializing)) {
			referrerDetailsListener.onReferrerDetailsReady(buildReferrerDetails());
			referrerDetailsListener = null;
		}
	}

	/**
	 * True only when a non-empty user key has been stored by a completed session.
	 */
	public boolean isSessionInitialized() {
		return !TextUtils.isEmpty(prefs.getUserKey());
	}

	public synchronized boolean isExistingUser() {
		return prefs.isExistingUser();
	}

	/**
	 * Entries are stored as a JSON array string. Each new entry's id is the array length before it
	 * is added. Example: with two entries stored, the next one gets id 2.
	 */
	protected final void saveFailedRequest(ApiEndpoints type, JSONObject data) {
		try {
			JSONObject params = new JSONObject();
			params.put("request_type", type.toString());
			params.put("post_data", data);
			String tmp = prefs.getFailedRequests();
			JSONArray ar = null;
			if (tmp == null) {
				ar = new JSONArray();
				// put returns the same object, so the id is added and the entry is appended in one
				// step.
				ar.put(params.put("id", 0));
			} else {
				ar = new JSONArray(tmp);
				ar.put(params.put("id", ar.length()));
			}
			prefs.putString("failed_requests", ar.toString());
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Sends the oldest stored failed request again, marked with its stored id. A replay that
	 * succeeds removes its entry and calls this again, so stored requests go out one at a time.
	 */
	protected final void retryFailedRequests() {
		// Only one replay is allowed in the queue at a time. Any queued request with a localId
		// stops a new one from being added.
		try {
			String tmp = prefs.getFailedRequests();
			if (tmp == null) return;
			for (int i = 0; i < requestQueue.size(); i++)
				if (requestQueue.get(i).localId != null) return;
			JSONArray ar = new JSONArray(tmp);
			if (ar.length() == 0) return;
			// Always the oldest entry, at index 0. The replay is not removed from the stored array
			// here.
			JSONObject stored = ar.getJSONObject(0);
			JSONObject data = stored.optJSONObject("post_data");
			if (data == null) data = new JSONObject();
			ApiRequest r;
			// Only the five listed endpoint types can be replayed; an entry of any other type
			// stops the retry without sending anything.
			switch (ApiEndpoints.valueOf(stored.getString("request_type"))) {
			case RecordImpressionsClicks: r = new ImpressionsClicksRequest(context, data); break;
			case RecordProductShares: r = new ProductSharesRequest(context, data); break;
			case RecordProductAttribution: r = new ProductAttributionRequest(context, data); break;
			case SaveConversionEvent: r = new SaveConversionEventRequest(context, data); break;
			case RecordSocialActions: r = new RecordSocialActionRequest(context, data); break;
			default: return;
			}
			// The stored id is carried on the request as localId, which marks it as a replay for
			// the check above.
			r.localId = stored.getString("id");
			enqueue(r);
			processQueue();
		} catch (Exception e) { e.printStackTrace(); }
	}

	boolean isRegistered;
	boolean registrationErrorReported;

	/** Logs the first registration failure. */
	protected final void reportRegistrationError(int errCode, String errMsg) {
		registrationErrorReported = true;
		CyveRiaUtils.log("CyveRiaSDK", "Registration failed (" + errCode + "): "
				+ (errMsg != null ? errMsg : ErrorMessage.getMessage(errCode)));
	}

	/**
	 * After a new user is registered, as after an init with a known user: campaigns are fetched
	 * when not ready, otherwise the stats are sent.
	 */
	protected final void onRegistrationComplete() {
		if (!prefs.isCampaignReady()) {
			fetchCampaigns();
			return;
		}
		sendUserStats();
		sendAppStats();
	}

	/**
	 * Clears loggedOut and sets initRequested, so processQueue can send again and can restart init
	 * later if no user key is stored. The init request is sent at once.
	 */
	public void init(UserDetails details, CyveRiaSessionInitListener listener) {
		sessionInitListener = listener;
		userDetails = details;
		loggedOut = false;
		initRequested = true;
		initSession(true);
	}

	protected final void onInitFinished(boolean status, JSONObject details, String err) {
		// Cleared first so that notifyReferrerDetailsReady passes its not-initializing check.
		isInitializing = false;
		// A referrer details listener that waited for init is answered now
		notifyReferrerDetailsReady();
		if (sessionInitListener != null) {
			sessionInitListener.onInitFinished(status, details, err);
			sessionInitListener = null;
		}
	}

	/**
	 * The image path stored for each app is attached as EXTRA_STREAM when shareViaItem shares to
	 * that app and the action has a share image.
	 */
	public String getInstagramImagePath() {
		return prefs.getImagePath(SocialApp.Instagram);
	}

	public void setInstagramImagePath(String instagramImagePath) {
		this.prefs.setImagePath(SocialApp.Instagram, instagramImagePath);
	}

	public String getPinterestImagePath() {
		return prefs.getImagePath(SocialApp.Pinterest);
	}

	public void setPinterestImagePath(String pinterestImagePath) {
		this.prefs.setImagePath(SocialApp.Pinterest, pinterestImagePath);
	}

	public String getTwitterImagePath() {
		return prefs.getImagePath(SocialApp.Twitter);
	}

	public void setTwitterImagePath(String twitterImagePath) {
		this.prefs.setImagePath(SocialApp.Twitter, twitterImagePath);
	}

	public String getCampaignImagePath() {
		return prefs.getImagePath(SocialApp.CustomLink);
	}

	public void setCampaignImagePath(String campaignImagePath) {
		this.prefs.setImagePath(SocialApp.CustomLink, campaignImagePath);
	}

	
	/**
	 * Filled by parseCampaigns and cleared by logout. getCampaigns answers from this list while it
	 * is not empty.
	 */
	protected ArrayList<CampaignDetail> campaignDetails = new ArrayList<>();
	public CampaignDetail getCampaignDetail(GrowthHackType type, ArrayList<CampaignDetail> details) {
		return CyveRiaUtils.findCampaign(type, details);
	}

	/**
	 * No stored last-shown date means the popup is due. Otherwise whole days since it was last
	 * shown must reach the interval. Example: shown 36 hours ago with an interval of "2" gives 1
	 * day, so it is not due. Any exception counts as due.
	 */
	private boolean isForEveryNDaysDue(String numberOfDays, String campaignid) {
		try {
			String lastShown = prefs.getPopupLastShownDate(campaignid);
			if (lastShown != null) {
				long elapsed = CyveRiaUtils.getCurrentTime() - CyveRiaUtils.parseDate(lastShown);
				if (elapsed / Constants.MILLIS_IN_DAY >= Integer.parseInt(numberOfDays))
					return true;
				else
					return false;
			}
		} catch (Exception e){}
		return true;
	}
	
	/**
	 * Due once whole days since the popup was last shown reach the remind-later days. Any
	 * exception, such as an unparsable date or day count, counts as due.
	 */
	private boolean isRemindLaterDue(String remindLaterDays, String campaignId) {
		try {
			String lastShown = prefs.getPopupLastShownDate(campaignId);
			long elapsed = CyveRiaUtils.getCurrentTime() - CyveRiaUtils.parseDate(lastShown);
			
			if(elapsed / Constants.MILLIS_IN_DAY >= Integer.parseInt(remindLaterDays))
				return true;
		} catch(Exception e) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * A limit of 0 means no limit. Otherwise the popup may show while its count is below the
	 * limit. Example: limit "3" with 3 shows recorded gives false. An unparsable limit counts as
	 * under the limit.
	 */
	private boolean isUnderPopupLimit(String showLimit, String campaignId){
		try {
			if(Integer.parseInt(showLimit) == 0) 
				return true;
			if(prefs.getPopupShownCount(campaignId) < Integer.parseInt(showLimit))
				return true;
			return false;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Due when whole days since the first launch reach the setting. When no first launch date is
	 * stored, when the setting is 0 or lower, or when parsing fails, the rule counts as met.
	 */
	private boolean isDaysAfterLaunchDue(String daysAfterLaunch) {
		try {
			String firstTimeLaunchDateStr = prefs.getFirstLaunchDate();
			long firstTimeLaunchDate = CyveRiaUtils.parseDate(firstTimeLaunchDateStr);
			int diffInDays = (int) ((CyveRiaUtils.getCurrentTime() - firstTimeLaunchDate) / Constants.MILLIS_IN_DAY);
			if(firstTimeLaunchDateStr != null && Integer.parseInt(daysAfterLaunch) > 0) {
				return (diffInDays >= Integer.parseInt(daysAfterLaunch));
			}
				
		} catch(Exception e) {}
		return true;
	}
	
	/**
	 * Compares the init count with the setting; an unparsable setting counts as reached.
	 */
	private boolean isLaunchCountReached(String numberOfLaunches) {
		try {
			return (prefs.getLaunchCount() >= Integer.parseInt(numberOfLaunches));
		} catch(Exception e) {
			return true;
		}
	}
	
	/**
	 * Decides whether a campaign may show now: as a full popup when isSocialApp is false, or as
	 * the mini view when it is true. Each targeting rule that is set must pass in turn, and the
	 * show limit is checked last. popUpShown records the date and count these rules read.
	 */
	public boolean checkUserTargeting(CampaignDetail detail,
			boolean isSocialApp) {
		boolean isTargetMet = false;
		try {
			// The view asked for has to be enabled by the campaign before any rule is checked.
			if ((!isSocialApp && !detail.enablePopUp)
					|| (isSocialApp && !detail.enableMini))
				return false;
			if (detail.daysAfterLaunch != null) {
				isTargetMet = isDaysAfterLaunchDue(detail.daysAfterLaunch);
				if(!isTargetMet) return false;
			}
			if (detail.noOfLaunches != null) {
				isTargetMet = isLaunchCountReached(detail.noOfLaunches);
				if(!isTargetMet) return false;
			}
			if (detail.forEveryNDays != null) {
				isTargetMet = isForEveryNDaysDue(detail.forEveryNDays,
						detail.campaignId);
				if(!isTargetMet) return false;
			}
	
			if (detail.onRemindMeLater != null) {
				isTargetMet = isRemindLaterDue(detail.onRemindMeLater,
						detail.campaignId);
				if(!isTargetMet) return false;
			}
			isTargetMet = true;
			
			// Every rule that was set has passed, so only the show limit is left. No limit means
			// the campaign shows.
			return detail.showCampaignFor == null
					|| isUnderPopupLimit(detail.showCampaignFor, detail.campaignId);
		} catch(Exception e) {
			e.getMessage();
		}
		// Reached only when an exception escapes the checks, such as a null detail. The result is
		// then the value isTargetMet held at that point.
		return isTargetMet;
	}

	/**
	 * A click id is added only when none is passed and setReferrerKey saw a product code. The
	 * stored referrer key is then used as the click id.
	 */
	private JSONObject buildClickParams(String clickId) {
		JSONObject params = new JSONObject();
		try {
			params.put("userkey", prefs.getUserKey()); 
			if (clickId == null && hasClickId)
				params.put("clickid", clickId == null && hasClickId ? prefs.getReferrerKey() : clickId); 
			params.put("useragent", CyveRiaUtils.getUserAgent());
		} catch (Exception e) { }
		return params; 
	}

	public void checkAttribution(String clickId, CheckAttributionListener listener) {
		checkAttributionListener = listener;
		// Without a session, the helper decides between asking the server through an attribution
		// install request and answering from the stored attribution response. A stored response
		// that is missing or not valid JSON is answered with an error message.
		if (prefs.getUserKey() == null) {
			if (utils.shouldCheckAttribution(clickId, prefs)) {
				enqueue(new InstallRequest(context, InstallRequest.RequestType.ATTRIBUTION,
						clickId));
				processQueue();
			} else try {
				onCheckAttributionResponse(
						new JSONObject(prefs.getAttributionResponse()), null);
			} catch (Exception e) {
				onCheckAttributionResponse(null, "Error getting 'checkAttribution' response");
			}
		} else
			onCheckAttributionResponse(buildReferrerDetails(), null);
	}

	/**
	 * Answered at most once; the listener is cleared after the call.
	 */
	protected final void onCheckAttributionResponse(JSONObject details, String err) {
		if (checkAttributionListener != null) {
			checkAttributionListener.onResponse(details, err);
			checkAttributionListener = null;
		}
	}

	protected final void requestCheckAttribution(String clickId) {
		enqueue(new CheckAttributionRequest(context, clickId));
	}

	/**
	 * Null values passed to put drop their key, so a missing growth hack type or extra info is
	 * left out of the request.
	 */
	private JSONObject buildConversionParams(String eventName,
			GrowthHackType growthHackType, String amount, String unit, JSONObject extraInfo) {
		JSONObject params = new JSONObject();
		try {
			params.put("userkey", prefs.getUserKey());
			params.put("growthHack", growthHackType != null ?
					growthHackType.name() : null);
			params.put("eventName", eventName);
			params.put("transactionValue", amount);
			params.put("transactionUnit", unit);
			params.put("extraInfo", extraInfo != null ? extraInfo.toString() : null);
			// tskey is the current time in milliseconds, raised by one when it equals the previous
			// key. Example: two events in the same millisecond get 1000 and then 1001.
			long tskey = System.currentTimeMillis();
			if (lastTskey == tskey)
				tskey++;
			lastTskey = tskey;
			params.put("tskey", tskey);
			// An Install event whose amount is "onlyref" in any letter case also sends onlyref=1.
			if (eventName.equalsIgnoreCase("Install") &&
					amount != null && amount.equalsIgnoreCase("onlyref"))
				params.put("onlyref", "1");
		} catch (Exception e) {
		}
		return params;
	}

	private long lastTskey;
	public void saveConversionEvent(String eventName, String amount,
			String unit, JSONObject extraInfo, GrowthHackType growthHackType,
			ConversionEventListener listener) {
		// A null listener keeps any listener still waiting, so a call without one does not cancel
		// an earlier caller.
		if (listener != null) conversionListener = listener;
		if (TextUtils.isEmpty(eventName)) {
			onConversionEventResponse(false, null, "Event name not given.");
			return;
		}
		try {
			enqueue(new SaveConversionEventRequest(context, buildConversionParams(eventName,
					growthHackType, amount, unit, extraInfo)));
				processQueue();
		} catch (Exception e) {}
	}

	protected final void onConversionEventResponse(boolean status, String errRespMsg,
			String err) {
		if (conversionListener != null) {
			conversionListener.onResponse(status, errRespMsg, err);
			conversionListener = null;
		}
	}

	public void checkProductAttribution(
			ProductAttributionListener listener) {
		productAttributionListener = listener;
		// Attribution runs at most once. After it is done, the listener gets an error message and
		// no request is sent.
		if (!prefs.isProductAttributionDone())
			recordProductAttribution(null, listener);
		else
			onProductAttributionResponse(null, "Attribution done already");
	}

	private JSONObject buildProductShareParams(String referrerCode,
			ProductDetails details, String campaignId, String socialActionId, String message, boolean isRewards) {
		JSONObject params = new JSONObject();
		try {
			params.put("userkey", prefs.getUserKey());
			params.put("referrerCode", referrerCode);
			params.put("campaignId", campaignId);
			params.put("socialActionId", socialActionId);
			params.put("shareMessage", message);
			// Share message type 1 marks a rewarded share and 2 a share without reward.
			params.put("shareMessageType", isRewards ? 1 : 2);
			if (details != null) {
			params.put("productCode", details.productCode);
			params.put("productName", details.productName);
			params.put("productImageURL", details.productImgUrl);
			params.put("productCategory", details.productCategory);
			params.put("extraInfo", details.extraInfo != null ? details.extraInfo.toString() : null);
			}
		} catch (Exception e) {}
		return params;
	}

	/**
	 * Builds and starts the share for one chosen target, then records it: a social action for
	 * word-of-mouth campaigns or a product share for product campaigns. Any exception, such as an
	 * empty action list on the fallback path, ends the share in the catch, and nothing is
	 * recorded.
	 */
	private void shareViaItem(CampaignDetail detail, SocialItem ai,
			boolean isRewards, ProductDetails details, JSONObject params, ArrayList<String> phoneNos,
			ArrayList<String> emails) {
		try {
			String packName = ai.packagename;
			ComponentName comp = null;
			// The copy entry and the contact-invite entry get no explicit component. Every other
			// item sends its intent to its own package and activity.
			if(!packName.equals("copyclicked") && !ai.appname.equalsIgnoreCase("InviteContacts"))
				comp = new ComponentName(packName,
								ai.classname);
			Intent intent = new Intent();
			intent.setComponent(comp);
			intent.setAction(Intent.ACTION_SEND);
			// FLAG_ACTIVITY_NEW_TASK is needed because activities are started from the application
			// context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setType("text/plain");
			
			SocialApp app = SocialApp.fromPackage(packName);
			SocialAction action = new SocialAction();
			// A custom item's action is looked up by its social action id, and a known app's
			// action by the app name. When neither lookup runs, a new empty SocialAction stands in
			// and the fallback below is used.
			if(ai.isCustom) {
				action = CyveRiaUtils.findCustomAction(detail.campaignSocialActions, ai.socialActionId, isRewards);
			}
			else if (app != null)
				action = CyveRiaUtils.findSocialAction(detail.campaignSocialActions,
							app.toString());
				
			String app_name, socialActionId = null;
			String shareUrl;
			if ((app != null || ai.isCustom) && action != null) {
				if (app != null)
					app_name = app.toString();
				else
					app_name = ai.appname;
				socialActionId = action.socialActionId;
				shareUrl = action.shareUrl;
			} else {
				// Fallback for packages with no matching action: the first campaign action
				// supplies the message and title, the CustomLink action supplies the recorded id,
				// and the campaign's own share URL is used.
				app_name = CyveRiaUtils.getAppName(detail.allSocialItems, packName);
				action = detail.campaignSocialActions.get(0);
				socialActionId = CyveRiaUtils
						.getSocialActionId(detail.campaignSocialActions, SocialApp.CustomLink);
				shareUrl = detail.shareUrl;
			}

			String refCode = detail.referralCode;
			// Product shares append the product code to the short code in the URL. Example: short
			// code "ab12" with product "P9" makes the URL contain "ab12-P9".
			if(detail.growthHackType == GrowthHackType.Product_Sharing) {
				shareUrl = shareUrl.replace(detail.shortCode, detail.shortCode+"-"+details.productCode);
			}
			
			String shareMsg = null;
			// App invites start their chooser from the application context, in a new task.
			if (packName.equals(SocialApp.AppInvite.packageName)) {
				CyveRiaUtils.sendAppInvite(shareUrl, action.shareImageUrl, context);
			} else {
				// SHARE_URL and SHARE_CODE are replaced with the URL and referral code, padded
				// with spaces, and then the caller's tokens are replaced. A message without
				// SHARE_URL just has the URL appended.
				if (action.shareMessage != null && action.shareMessage.contains("SHARE_URL"))
					shareMsg = replaceTokens(action.shareMessage.replaceAll("SHARE_URL", " "
							+ shareUrl + " ").replaceAll("SHARE_CODE", " " + refCode + " "), params);
				else
					shareMsg = action.shareMessage + " " + shareUrl;
				
				// Removes the double spaces left by the padding in a single pass.
				shareMsg = shareMsg.replaceAll("  ", " ");
				if (packName.equalsIgnoreCase(SocialApp.InviteContacts.packageName)) {
					
					// SMS recipients are joined with ", " on devices from one manufacturer and
					// with "; " on all others.
					if (phoneNos != null && phoneNos.size() > 0) {
						String separator = ", ";
						if(!Build.MANUFACTURER.equalsIgnoreCase("Samsung"))
							separator = "; ";
						intent.setAction(Intent.ACTION_SENDTO);
						intent.setData(Uri.parse("sms:"
								+ TextUtils.join(separator, phoneNos)));
						intent.putExtra("sms_body",
								shareMsg);
					}
					// When both phone numbers and emails are given, this block runs second, and
					// its mailto action and data replace the SMS ones; the SMS body extra stays on
					// the intent.
					if (emails != null && emails.size() > 0) {
						intent.setAction(Intent.ACTION_SENDTO);
						intent.setData(Uri
								.parse("mailto:"));
						intent.putExtra(
								Intent.EXTRA_EMAIL,
								TextUtils.join(":", emails).split(":"));
						intent.putExtra(Intent.EXTRA_SUBJECT,
								action.shareTitle);
						intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
					}
					context.startActivity(intent);
				} else if (!packName.equals("copyclicked")) {
					intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
					// Mail targets also get the subject and the message/rfc822 type.
					if (app_name.equalsIgnoreCase(SocialApp.Mail.name())
							|| app_name.equalsIgnoreCase(SocialApp.GMail
									.name())) {
						intent.putExtra(Intent.EXTRA_SUBJECT,
								action.shareTitle);
						intent.setType("message/rfc822");
					}
					// Images are attached only when the action has a share image. The FileProvider
					// authority is the app's package name plus ".provider".
					if(!TextUtils.isEmpty(action.shareImageUrl)) {
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						String packageName = context.getApplicationContext().getPackageName();
						String authority = packageName+".provider";
						Uri tmp;
						if (app_name.equalsIgnoreCase(SocialApp.Instagram
								.name())) {
							intent.setType("image/*");
							tmp = getFileProviderUri(prefs.getImagePath(SocialApp.Instagram), authority);
							intent.putExtra(
									Intent.EXTRA_STREAM,
									tmp == null ? Uri.parse("file://"
									+ prefs.getImagePath(SocialApp.Instagram)) : tmp);
						}
						if (app_name.equalsIgnoreCase(SocialApp.Pinterest
								.name())) {
							intent.setType("image/*");
							tmp = getFileProviderUri(prefs.getImagePath(SocialApp.Pinterest), authority);
							intent.putExtra(
									Intent.EXTRA_STREAM,
									tmp == null ? Uri.parse("file://"
									+ prefs.getImagePath(SocialApp.Pinterest)) : tmp);
						}
	
						String twitterImagePath = prefs
								.getImagePath(SocialApp.Twitter);
	
						// Unlike the other two apps, this image is attached only when a path is
						// stored.
						if (app_name.equalsIgnoreCase(SocialApp.Twitter
								.name()) && !TextUtils.isEmpty(twitterImagePath)) {
							intent.setType("image/*");
							tmp = getFileProviderUri(twitterImagePath, authority);
							intent.putExtra(
									Intent.EXTRA_STREAM,
									tmp == null ? Uri.parse("file://"+ twitterImagePath) : tmp);
						}
					}
					context.startActivity(intent);
				}

			}
			
			
			// The message recorded for an app invite is null, because that branch builds no
			// message.
			switch (detail.growthHackType) {
			case Word_of_Mouth:
				recordSocialAction(socialActionId,
						detail.growthHackType, detail.shortCode, shareMsg);
				break;
			case Product_Sharing:
				enqueue(new ProductSharesRequest(context,
						buildProductShareParams(detail.referralCode, details, detail.campaignId,
								socialActionId, shareMsg, isRewards)
						));
				processQueue();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each key is used as a regular expression and replaced everywhere with its value padded with
	 * spaces. A null token object returns the message unchanged.
	 */
	private static String replaceTokens(String shareMsg, JSONObject replaceTokens) {
		if(replaceTokens != null) {
			Iterator<String> tokenKeys = replaceTokens.keys();

			while(tokenKeys.hasNext()) {
				String key = tokenKeys.next();
				String value = replaceTokens.optString(key);
				shareMsg = shareMsg.replaceAll(key, " "+value+" ");
			}
		}
		return shareMsg;
	}

	/**
	 * Lists the installed apps that can share text, filtered and ordered by the campaign's social
	 * actions. With showCustomApp, apps that are not in the SocialApp enum are listed as well.
	 */
	private ArrayList<SocialItem> buildSocialItems(
			List<SocialAction> actions, int color, boolean showCustomApp) {
		ArrayList<SocialItem> ais = new ArrayList<>();
		PackageManager pm;
		try {
			pm = context.getPackageManager();
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
	
			List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);
			String facebookPackage = SocialApp.Facebook.packageName;
			// Packages of the SocialApp entries named by the campaign's non-custom actions.
			ArrayList<String> enabledApps = new ArrayList<String>();
			try {
			loop: for (int i=0;i<actions.size();i++) {
				SocialAction action = actions.get(i);
				// A custom action becomes an item only when a config entry with the same name sets
				// is_custom_impl. Such an item has no package and uses the config's icon.
				if(action.isCustom){
					 for (Map.Entry<String, JSONObject> entry : config.socialAppConfigs.entrySet()) {
					 	JSONObject miniObj = entry.getValue();
				        String currentAppName = entry.getKey();
				        if(currentAppName.equalsIgnoreCase(action.socialActionName) && miniObj.optBoolean("is_custom_impl") == true){
				        	SocialItem ai = new SocialItem(miniObj.optInt("icon_id"),
									action.socialActionName, null, null, action.socialActionId, action.displayOrder, color, true);
							ais.add(ai);
							continue loop;
				        }
				    }
				}else{
					String name = SocialApp.fromName(action.socialActionName).packageName;
					enabledApps.add(name);
					// A "Messaging" action also enables the messages package when a messages app
					// is installed.
					if(action.socialActionName.equals("Messaging") && CyveRiaUtils.hasMessagesApp(pm))
						enabledApps.add(SocialApp.Messages.packageName);
				}
			}
			} catch(Exception e) { e.printStackTrace(); }
			// Every SocialApp package that the campaign does not enable. This list hides those
			// packages even when showCustomApp lets other apps through.
			ArrayList<String> disabledApps = new ArrayList<>();
			for(SocialApp app1 : SocialApp.values()) {
				if(!enabledApps.contains(app1.packageName))
					disabledApps.add(app1.packageName);
			}
			
			apps: for (ResolveInfo res : resInfos) {
				try {
				String packageName = res.activityInfo.packageName;
				String className = res.activityInfo.name;
				CharSequence appName = res.loadLabel(pm);
				int iconId = res.getIconResource();
				// For packages the campaign does not enable, a config entry with a package name
				// can still turn the activity into a custom item. It also needs a matching action
				// name, a matching or empty class name and a package outside the disabled list.
				if(!enabledApps.contains(packageName)) {
					Iterator<Map.Entry<String, JSONObject>> itr = config.socialAppConfigs.entrySet().iterator();
					while(itr.hasNext()) {
						Map.Entry<String, JSONObject> pairs = itr.next();
						JSONObject miniObj = pairs.getValue();
						if(!miniObj.optString("pkg_name").equals("")) {
							String pkg_name = miniObj.optString("pkg_name");
							String classname = miniObj.optString("cls_name");
							if(!miniObj.optBoolean("is_custom_impl") &&
									CyveRiaUtils.hasSocialAction(actions, pairs.getKey()) &&
									pkg_name.equals(packageName) && 
									(classname.equals("") || classname.equalsIgnoreCase(className)) &&
									!disabledApps.contains(packageName)) {
								
								SocialItem si = new SocialItem(iconId, appName.toString(),
										packageName, className, getCustomActionId(actions, pairs.getKey()),
										getSocialActionOrder(actions, null, pairs.getKey()), color, true);
								ais.add(si);
								continue apps;
							}
						}
					}
				}
				// When the actions name an app for this package, only the activity whose label
				// matches that name is kept, which drops the package's other share activities.
				String app_name = Constants.getSocialAppName(actions, packageName);
				if ((showCustomApp ? !disabledApps.contains(packageName) : enabledApps.contains(packageName)) && 
						(app_name == null || app_name.equalsIgnoreCase(appName.toString()))) {
					SocialItem ai = new SocialItem(iconId, appName.toString(),
							packageName, className, null, 
							enabledApps.contains(packageName) ?
									getSocialActionOrder(actions, packageName, null) : 1000, color, false);
					ais.add(ai);
				}
				// The same resolved activity also adds an "App Invites" item, provided that target
				// is enabled and available.
				if (facebookPackage.equals(packageName) && enabledApps.contains(SocialApp.AppInvite.packageName) && CyveRiaUtils.isAppInviteAvailable()) {
					SocialItem ai = new SocialItem(iconId,
							"App Invites", SocialApp.AppInvite.packageName,
							className, null,
							enabledApps.contains(packageName) ?
									getSocialActionOrder(actions, packageName, null) : 1000, color, false);
					ais.add(ai);
				}
				}
				catch(Exception e) {
					// An exception on any activity returns the items gathered so far, without
					// sorting them.
					return ais;
				}
			}
			try {
			if(enabledApps.contains(SocialApp.Instagram.packageName)) {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("image/*");
				i.setPackage(SocialApp.Instagram.packageName);
				
				ResolveInfo res = pm.queryIntentActivities(i, 0).get(0);
				String packageName = res.activityInfo.packageName;
				String className = res.activityInfo.name;
				CharSequence appName = res.loadLabel(pm);
				int iconId = res.getIconResource();
				  
				SocialItem si = new SocialItem(iconId, appName.toString(),
					packageName, className, null,
					getSocialActionOrder(actions, packageName, null),
						color, false);
				ais.add(si);
			}
			} catch(Exception e) { }
			try {
			// Ascending displayOrder; items with the same order keep their relative order because
			// the sort is stable.
			Collections.sort(ais, new Comparator<SocialItem>() {
		
				@Override
				public int compare(SocialItem arg0, SocialItem arg1) {
					return Integer.compare(arg0.displayOrder, arg1.displayOrder);
				}
	
			});
			}
			catch(Exception e) { }
		} catch(Exception e) { }
		return ais;
	}

	/**
	 * Matches by package name, or by custom action name when no package is given. The messages
	 * package is treated as the Messaging entry. No match or any exception gives 1000.
	 */
	private static int getSocialActionOrder(List<SocialAction> actions,
			String packName, String socialActionName) {
		try {
			if (SocialApp.Messages.packageName.equals(packName))
				packName = SocialApp.Messaging.packageName;
			for (int i = 0; i < actions.size(); i++) {
				SocialAction sa = actions.get(i);
				if (packName != null) {
					if (sa.socialActionName
							.equalsIgnoreCase(SocialApp.fromPackage(packName)
									.name()))
						return actions.get(i).displayOrder;
				}else {
					if(socialActionName != null) {
						if(sa.isCustom && sa.socialActionName.equalsIgnoreCase(socialActionName))
							return sa.displayOrder;
					}
				}
			}
		} catch (Exception e) {
		}
		return 1000;
	}

	private static String getCustomActionId(List<SocialAction> actions,
			String socialActionName) {
		try {
			for (int i = 0; i < actions.size(); i++) {
				SocialAction sa = actions.get(i);
				if (socialActionName != null && sa.isCustom && sa.socialActionName.equalsIgnoreCase(socialActionName))
					return sa.socialActionId;
			}
		} catch (Exception e) {}
		return null;
	}

	/**
	 * Each action's share URL is base URL, short code, "/" and action id. Example: short code
	 * "ab12" and id "7" give base + "ab12/7". Any parse error leaves campaignSocialActions unset,
	 * because the list is assigned only after the loop.
	 */
	private static CampaignDetail parseSocialActions(CampaignDetail detail, JSONArray ja, String shortCode, String baseUrl) {
		ArrayList<SocialAction> sas = new ArrayList<SocialAction>();
		try {
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				SocialAction sa = new SocialAction();
				sa.socialActionId = jo.getString("socialActionId");
				sa.shareMessage = CyveRiaUtils.decodeText(jo
						.getString("shareMessage"));
				sa.socialActionName = jo.getString("socialActionName");
				sa.displayName = jo.getString("displayName");
				sa.shareTitle = CyveRiaUtils.decodeText(jo.getString("shareTitle"));
				sa.shareImageUrl = jo.getString("shareImageUrl");
				sa.displayOrder = Integer.parseInt(jo.getString("displayOrder"));
				sa.shareUrl = baseUrl + shortCode + "/"+ sa.socialActionId;
				sa.shareMsgType = jo.getInt("shareMessageType");
				if (CyveRiaUtils.isNoImage(sa.shareImageUrl))
					sa.shareImageUrl = null;
				// Ids above 1000 mark custom actions; a non-numeric id throws and stops the parse.
				if(!TextUtils.isEmpty(sa.socialActionId) && Integer.parseInt(sa.socialActionId) > 1000) {
					sa.isCustom = true;
				}
				sas.add(sa);
				// A mail action is also offered as a separate GMail action
				if (sa.socialActionName.equalsIgnoreCase(SocialApp.Mail
						.toString())) {
					SocialAction icSa = new SocialAction();
					icSa.socialActionName = icSa.displayName = SocialApp.GMail
							.toString();
					icSa.socialActionId = sa.socialActionId;
					icSa.shareMessage = sa.shareMessage;
					icSa.shareTitle = sa.shareTitle;
					icSa.shareImageUrl = sa.shareImageUrl;
					icSa.displayOrder = sa.displayOrder;
					icSa.shareUrl = sa.shareUrl;
					icSa.shareMsgType = sa.shareMsgType;
					sas.add(icSa);
				}
				// A CustomLink action with an id lets buildSocialItems include apps that the
				// campaign does not configure.
				if (sa.socialActionName.equalsIgnoreCase(SocialApp.CustomLink
						.toString())
						&& sa.socialActionId != null)
					detail.showCustomLink = true;
			}
			detail.campaignSocialActions = sas;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return detail;
	}

	/**
	 * Target names are matched regardless of letter case, and unknown names are ignored. A
	 * repeated name keeps its last value. Any exception stops the remaining entries but keeps what
	 * was already set.
	 */
	private static CampaignDetail parseTargeting(JSONArray arr, CampaignDetail detail) {
		try{
			for(int i=0;i<arr.length();i++) {
				JSONObject jo = arr.getJSONObject(i);
				String targetName = jo.getString("targetName");
				String targetValue = jo.getString("targetValue");
				if(targetName.equalsIgnoreCase("Days_After_launch")) detail.daysAfterLaunch = targetValue;
				if(targetName.equalsIgnoreCase("Number_of_Launches")) detail.noOfLaunches = targetValue;
				if(targetName.equalsIgnoreCase("For_Every_NDays")) detail.forEveryNDays = targetValue;
				if(targetName.equalsIgnoreCase("On_RemindMeLater")) detail.onRemindMeLater = targetValue;
				if(targetName.equalsIgnoreCase("Show_Campaign_For")) detail.showCampaignFor = targetValue;
			}
		}catch(Exception e) {}
		return detail;
	}

	protected final void onCampaignsReady(String err) {
		if(campaignDetailsListener == null) return;
		if (campaignDetailsListener != null) {
			ArrayList<CampaignDetail> list = new ArrayList<>();
			// A pending type narrows the answer to that one campaign. When no such campaign
			// exists, the list is empty.
			if(pendingGrowthHackType == null)
				list = campaignDetails;
			else {
				CampaignDetail detail = getCampaignDetail(pendingGrowthHackType, campaignDetails);
				if(detail != null)
					list.add(detail);
			}
			// The refresh-images flag is read and then cleared, so it is reported as true at most
			// once for each word-of-mouth campaign.
			boolean shouldRefreshImages = false;
			CampaignDetail wom = getCampaignDetail(GrowthHackType.Word_of_Mouth, list);
			if(wom != null) {
				shouldRefreshImages = prefs.preferences.getBoolean("should_refresh_images_"+wom.campaignId, false);
				prefs.clearRefreshImages(wom.campaignId);
			}
			campaignDetailsListener.onGetCampaignDetails(list,
					shouldRefreshImages, err);
			// Clearing the listener makes later calls, such as the cache check in getCampaigns,
			// return without a second answer.
			campaignDetailsListener = null;
			pendingGrowthHackType = null;
		}
	}

	public void getCampaignTerms(String campaignId, CampaignTermsListener listener) {
		campaignTermsListener = listener;
		if (TextUtils.isEmpty(campaignId)) {
			onCampaignTermsReceived(null, "Campaign Id not given.");
			return;
		}
		enqueue(new CampaignTermsRequest(context, campaignId));
		processQueue();
	}

	protected final void onCampaignTermsReceived(String terms, String err) {
		if (campaignTermsListener != null) {
			campaignTermsListener.onGetCampaignTerms(terms, err);
			campaignTermsListener = null;
		}
	}

	/**
	 * Runs the share path for a synthetic copy item. No activity starts, but the share is still
	 * recorded for the word-of-mouth campaign.
	 */
	public void copiedToClipboard() {
		invokeInvite(new SocialItem(0, "Copy", "copyclicked", null, null, 0, 0, false), null, null);
	}

	protected final void fetchCampaigns() {
		// A sync request is added only when none is queued and none is running.
		if (!requestQueue.contains(CampaignSyncRequest.class) && !CampaignSyncRequest.syncInProgress) {
			enqueue(new CampaignSyncRequest(context));
			processQueue();
		}
	}

	public void recordProductAttribution(String productAttributionCode,
			ProductAttributionListener listener) {
		if (listener != null) productAttributionListener = listener;
		// Without a stored version key, an install request of the product-attribution type is
		// queued instead of the attribution request.
		if (TextUtils.isEmpty(prefs.getVersionKey()))
			enqueue(new InstallRequest(context,
					InstallRequest.RequestType.PRODUCT_ATTRIBUTION, null));
		else
			enqueue(new ProductAttributionRequest(context,
					buildClickParams(productAttributionCode)));

		processQueue();
	}

	public interface ProductAttributionListener {
		public void onResponse(JSONObject response, String err);
	}

	protected final void onProductAttributionResponse(JSONObject response,
			String err) {
		if (productAttributionListener == null) return;
		if (productAttributionListener != null) {
			productAttributionListener.onResponse(response, err);
			productAttributionListener = null;
		}
	}

	public String getProductCode(String urlWithPCode) {
		return CyveRiaUtils.getProductCode(urlWithPCode);
	}

	private JSONObject buildImpressionParams(String campaignid,
			boolean impressions, boolean clicks) {
		JSONObject params = new JSONObject();
		try {
			params.put("userkey", prefs.getUserKey());
			params.put("CampaignId", campaignid);
			params.put("impression", impressions);
			// The stored stats id is sent with a click only, and cleared after one use.
			if (clicks) {
				params.put("CampaignStatsId", campaignStatsId);
				campaignStatsId = null;
			}
			params.put("click", clicks);
		} catch (Exception e) {}
		return params;
	}

	protected String campaignStatsId;
	public void recordImpressionsClicks(String campaignId, boolean isImpression,
			boolean isClick) {
		try {
			enqueue(new ImpressionsClicksRequest(context, buildImpressionParams(campaignId,
					isImpression, isClick)));
				processQueue();
		} catch (Exception e) {}
	}

	/**
	 * Each on* answer method below calls its listener once and then clears it; with no listener
	 * waiting, the answer is dropped.
	 */
	protected final void onUserCouponsResponse(boolean status, JSONArray arr,
			String err) {
		if (userCouponsListener != null) {
			userCouponsListener.onGetCoupons(status, arr, err);
			userCouponsListener = null;
		}
	}

	protected final void onUserRewardDetailResponse(JSONObject result,
			String err) {
		if (userBalanceListener != null) {
			userBalanceListener.onGetRewardDetails(result, err);
			userBalanceListener = null;
		}
	}

	protected final void onRedeemResponse(boolean status, String err) {
		if (couponRedeemListener != null) {
			couponRedeemListener.onResponse(status, err);
			couponRedeemListener = null;
		}
	}

	protected final void onCouponPoolsResponse(JSONObject result,
			String err) {
		if (couponPoolsListener != null) {
			couponPoolsListener.onGetCouponPools(result, err);
			couponPoolsListener = null;
		}
	}

	protected final void onUserRewardsResponse(JSONObject result, String err) {
		if (userRewardsListener != null) {
			userRewardsListener.onResponse(result, err);
			userRewardsListener = null;
		}
	}

	/**
	 * Parameters that fail to build are still sent as far as they got. The growth hack enum object
	 * itself is put into the JSON.
	 */
	public void getUserRewards(GrowthHackType type, String campaignId,
			UserRewardsListener listener) {
		userRewardsListener = listener;
		JSONObject params = new JSONObject();
		try {
			params.put("userkey", prefs.getUserKey());
			params.put("growthhack", type);
			params.put("campaignid", campaignId);
		} catch (Exception e) {}
		enqueue(new UserRewardsRequest(context, params));
		processQueue();
	}

	public interface UserRewardsListener {
		public void onResponse(JSONObject result, String err);
	}

	public void getUserRewardDetail(String campaignId,
			UserBalanceListener listener) {
		userBalanceListener = listener;
		enqueue(new UserBalanceRequest(context, campaignId));
		processQueue();
	}

	public interface UserBalanceListener {
		public void onGetRewardDetails(JSONObject result, String err);
	}

	/**
	 * Does nothing when no product-sharing campaign is loaded.
	 */
	public void invokeProductShare(SocialItem ai, boolean isRewards, ProductDetails details, JSONObject replaceTokens) {
		CampaignDetail detail = getCampaignDetail(GrowthHackType.Product_Sharing, campaignDetails);
		if(detail != null)
			shareViaItem(detail, ai, isRewards, details, replaceTokens, null, null);
	}

	public void invokeInvite(SocialItem ai) {
		CampaignDetail detail = getCampaignDetail(GrowthHackType.Word_of_Mouth, campaignDetails);
		if(detail != null)
			shareViaItem(detail, ai, detail.isRewardExists, null, null, null, null);
	}

	public void invokeInvite(SocialItem ai,
			ArrayList<String> phoneNos, ArrayList<String> emails) {
		CampaignDetail detail = getCampaignDetail(GrowthHackType.Word_of_Mouth, campaignDetails);
		// With no item but some contacts given, a contact-invite item is made so that the SMS and
		// email intents are built.
		if (ai == null && ((phoneNos != null && phoneNos.size() > 0) || (emails != null && emails.size() > 0)))
			ai = new SocialItem(0, "InviteContacts", SocialApp.InviteContacts.packageName,
					null, null, 0, 0, false);
		if(detail != null)
			shareViaItem(detail, ai, detail.isRewardExists, null, null, phoneNos, emails);
	}

	/*
	 * Gets rewards for product sharing campaign
	 */

	public JSONObject getProductSharingReward(String productCode, String category,
			int txnamount, JSONObject productRewards, JSONObject replaceTokens) {
		// Any exception, such as a missing stored campaign or a malformed rule, makes the method
		// return null.
		try {
			JSONObject ret = new JSONObject();
			JSONArray arr;
			boolean hasProductRewards = productRewards != null;
			JSONObject reward = null;
			// Rules come from the given product rewards when present, and otherwise from the
			// stored product-sharing campaign.
			if(hasProductRewards) {
				arr = productRewards.getJSONArray("matchedRewardRules");
			} else {
				JSONArray campaignArr = new JSONArray(prefs.getCampaignsJson());
				String campaignId = CyveRiaUtils.findCampaignId(campaignArr, Constants.GrowthHackType.Product_Sharing);
				
				reward = new JSONObject(prefs.getCampaignData(campaignId));
				arr = reward.getJSONArray("rewardRules");
			}	
			JSONObject eventReward = new JSONObject();
			JSONObject userEventReward = new JSONObject();
			boolean isReward = false;
			boolean isRewardUser = false;
			String unit = "";
			for (int i = 0; i < arr.length(); i++) {
				JSONObject rule = arr.getJSONObject(i);
				// Rules below their minimum transaction value, or for another category, are
				// skipped.
				if (txnamount < rule.getInt("minTranValue"))
					continue;
				if(!CyveRiaUtils.matchesCategory(rule.getString("categories"), category))
					continue;
				// The unit of the last matching rule is returned for all rewards.
				unit = rule.optString("rewardUnit");
				JSONArray conditions = rule.getJSONArray("inclusionsAndExclusions");
				
				// A rule without conditions always pays. Referrer rules go to the referrer map and
				// all other types to the friend map, as integers.
				if (conditions.length() == 0)
					if (rule.optString("rewardUserType").equalsIgnoreCase("Referrer")) {
						eventReward.put(rule.optString("eventName"), rule.optInt("reward"));
						isReward = true;
					} else {
						userEventReward.put(
								rule.optString("eventName"), rule.optInt("reward"));
						isRewardUser = true;
					}
				for (int j = 0; j < conditions.length(); j++) {
					JSONObject condition = conditions.getJSONObject(j);
					// excOrInc 1 marks an inclusion, which must hold; any other value marks an
					// exclusion, which must not hold.
					boolean mustHold = condition.getInt("excOrInc") == 1;
					String strToCheck = condition.getString("excOrIncValue");
					boolean condResult = false;
					switch (condition.getInt("excOrIncType")) {
					case 1:
						condResult = productCode.contains(strToCheck);
						break;
					case 2:
						condResult = productCode.startsWith(strToCheck);
						break;
					case 3:
						condResult = productCode.endsWith(strToCheck);
						break;
					// Type 4 checks a numeric product code against a range written "min-max".
					// Example: "100-200" with code "150" holds.
					case 4: {
						int intToCheck = 0;
						int intarr[] = new int[2];

						String strarr[] = strToCheck.split("\\-");
						for (int k = 0; k < strarr.length; k++) {
							intarr[k] = Integer.parseInt(strarr[k]);
						}
						try {
							intToCheck = Integer.parseInt(productCode);
							condResult = (intToCheck >= intarr[0] && intToCheck <= intarr[1]);
						} catch (NumberFormatException e) {
							// A non-numeric product code never decides the rule
							condResult = mustHold;
						}
						break;
					}
					// Type 5 checks the transaction amount against a "min-max" range. Example:
					// "100-500" with an amount of 250 holds.
					case 5: {
						int intarr[] = new int[2];
						String strarr[] = strToCheck.split("\\-");
						for (int k = 0; k < strarr.length; k++) {
							intarr[k] = Integer.parseInt(strarr[k]);
						}
						condResult = (txnamount >= intarr[0] && txnamount <= intarr[1]);
						break;
					}
					default:
						break;
					}
					// The first condition that fails ends this rule's conditions, and that rule
					// pays nothing.
					if ((mustHold && !condResult)
							|| (!mustHold && condResult))
						break;
					// The reward is added only after the last condition passes. Here only the
					// "Referrer" and "Friend" types pay, and rewards are stored as strings; a
					// later rule with the same event name overwrites an earlier one.
					if (j == conditions.length() - 1)
						if (rule.optString("rewardUserType").equalsIgnoreCase("Referrer")) {
							eventReward.put(rule.optString("eventName"), rule.optString("reward"));
							isReward = true;
						} else if (rule.optString("rewardUserType").equalsIgnoreCase("Friend")) {
							userEventReward.put(rule.optString("eventName"), rule.optString("reward"));
							isRewardUser = true;
						}
				}
			}
			
			ret.put("has_referrer_reward", isReward);
			ret.put("has_friend_reward", isRewardUser);
			// The invite message depends on whether any referrer reward matched, and the welcome
			// message on whether any friend reward matched.
			if(hasProductRewards) {
				ret.put("invite_msg",
						replaceTokens(isReward ? productRewards.optString("inviteMessageWithReward") :
					productRewards.optString("inviteMessageWithoutReward"), replaceTokens));
				ret.put("welcome_msg",
						replaceTokens(isRewardUser ? productRewards.optString("welcomeMessageWithReward") : 
					productRewards.optString("welcomeMessageWithoutReward"), replaceTokens));
			} else {
			ret.put("invite_msg",
					replaceTokens(isReward ? reward.optString("inviteMessageWithReward") :
					reward.optString("inviteMessageWithoutReward"), replaceTokens));
			ret.put("welcome_msg",
					replaceTokens(isRewardUser ? reward.optString("welcomeMessageWithReward") : 
					reward.optString("welcomeMessageWithoutReward"), replaceTokens));
			}
			ret.put("referrer_reward", eventReward);
			ret.put("friend_reward", userEventReward);
			ret.put("reward_unit", unit);
			return ret;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Answers from memory first, or else parses the stored campaigns, which also answers. Cached
	 * data is treated as fresh for one CAMPAIGN_REFRESH_INTERVAL unless debug is on; otherwise a
	 * sync is queued, and with no listener left waiting, its result only refreshes storage.
	 */
	public void getCampaigns(GrowthHackType type, CampaignDetailsListener listener) {
		pendingGrowthHackType = type;
		campaignDetailsListener = listener;
		if (campaignDetails.size() > 0) onCampaignsReady(null);
		else if (prefs.hasCampaigns()) parseCampaigns();
		if (prefs.hasCampaigns() && !utils.isDebugEnabled()) {
			long lastChecked = prefs.preferences.getLong(
					"last_campaign_checked_date", 0);
			boolean isLessThanDay = false;

			if (lastChecked != 0) {
				long daysDiff = 0;
				long difference = CyveRiaUtils.getCurrentTime() - lastChecked;
				// Whole intervals since the last check; 0 means less than one full interval has
				// passed. A stored time of 0 means the cache was never checked.
				daysDiff = difference / Constants.CAMPAIGN_REFRESH_INTERVAL;
				if (daysDiff <= 0) {
					isLessThanDay = true;
				}
			}
			if (isLessThanDay) {
				onCampaignsReady(null);
				return;
			}
		}

		fetchCampaigns();
	}

	/**
	 * Rebuilds campaignDetails from the stored campaign list, loading each campaign's full data by
	 * its id. An exception stops at the failing campaign and keeps those parsed before it. The
	 * listener is answered in every case.
	 */
	protected final void parseCampaigns() {
		try {
			JSONArray jsonArr = new JSONArray(prefs.getCampaignsJson());
			campaignDetails.clear();

			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject jso = jsonArr.getJSONObject(i);
				CampaignDetail detail = new CampaignDetail();
				JSONObject jo = new JSONObject(prefs.getCampaignData(jso
						.getString("campaignId")));
				detail.campaignId = jo.getString("campaignId");
				detail.campaignName = CyveRiaUtils.decodeText(jo
						.getString("campaignName"));
				detail.growthHackType = CyveRiaUtils.parseGrowthHackType(jso
						.getString("growthHackType"));
				// The image URL is built from the campaign's resource path unless the image name
				// is empty or the placeholder file name.
				String img = jo.getString("campaignImage");
				detail.campaignImgUrl = !TextUtils.isEmpty(img)
						&& !img.equalsIgnoreCase("No-Image.png") ? jo
						.getString("resourcepath") + "/campaignimages/" + img
						: "";
				detail.campaignTitle = CyveRiaUtils.decodeText(jo
						.getString("offerTitle"));
				detail.campaignDescription = CyveRiaUtils.decodeText(jo
						.getString("offerDescription"));
				detail.campaignTitleColor = jo.getString("offerTitleColor");
				detail.campaignDescriptionColor = jo
						.getString("offerDescriptionColor");
				detail.launchMessage = CyveRiaUtils.decodeText(jo
						.getString("launchMessage"));
				detail.launchIconId = Integer.parseInt(jo
						.getString("launchIconId"));
				detail.launchBgColor = jo.getString("launchBGColor");
				detail.launchMsgColor = jo.getString("launchMsgColor");
				detail.launchBtnBgColor = jo.getString("launchButtonBGColor");
				detail.launchBtnTxt = CyveRiaUtils.decodeText(jo
						.getString("launchButtonText"));
				detail.launchBtnTxtColor = jo
						.getString("launchButtonTextColor");
				detail.userWillChoose = !TextUtils.isEmpty(jo
						.getString("userWillChoose")) ? Boolean
						.parseBoolean(jo.getString("userWillChoose")) : false;
				detail.campaignBgColor = jo.getString("campaignBGColor");
				detail.customDomain = jo.getString("customDomain");
				detail.remindBtnTxt = CyveRiaUtils.decodeText(jo
						.getString("remindButtonText"));
				detail.enableMini = jo.getString("enableMini")
						.equalsIgnoreCase("True") ? true : false;
				detail.enablePopUp = jo.getString("enablePopup")
						.equalsIgnoreCase("True") ? true : false;
				detail.lastModifiedDate = jo.getString("lastModifiedDate");
				detail.shortCode = jo.getString("shortCode");
				detail.referralCode = jo.getString("referralCode");

				String tmp = jo.getString("rewardType");
				// Any non-empty reward type other than "0" counts as a reward.
				detail.isRewardExists = !TextUtils.isEmpty(tmp)
						&& !tmp.equals("0") ? true : false;

				// Share links use the custom domain's scheme and host only
				String baseUrl = detail.customDomain;
				// Without a custom domain, a fixed default base URL is used.
				if (TextUtils.isEmpty(baseUrl))
					baseUrl = "http://r.referral-links.example/";
				else {
					baseUrl = baseUrl.trim();
					if (!baseUrl.startsWith("http"))
						baseUrl = "http://" + baseUrl;
					if (baseUrl.length() > 9
							&& baseUrl.indexOf("/", 8) != -1)
						baseUrl = baseUrl.substring(0,
								baseUrl.indexOf("/", 8))
								+ "/";
					else if (!baseUrl.endsWith("/"))
						baseUrl = baseUrl + "/";
				}
				detail.shareUrl = baseUrl + detail.shortCode;
				
				detail = parseSocialActions(detail, CyveRiaUtils.getArray(jo, "socialActions"),
						detail.shortCode, baseUrl);
				
				if (jo.get("campaignUserTargettingDetails") != null)
					detail = parseTargeting(CyveRiaUtils.getArray(jo, "campaignUserTargettingDetails"), detail);

				// The full list follows showCustomLink; the campaign list below never adds
				// unconfigured apps. The string "null" counts as no colour, and white is used.
				detail.allSocialItems = buildSocialItems(
						detail.campaignSocialActions,
						!TextUtils.isEmpty(detail.campaignDescriptionColor)
								&& !detail.campaignDescriptionColor
										.equals("null") ? Color
								.parseColor(detail.campaignDescriptionColor)
								: Color.WHITE, detail.showCustomLink);

				detail.campaignSocialItems = buildSocialItems(
						detail.campaignSocialActions,
						!TextUtils.isEmpty(detail.campaignDescriptionColor)
								&& !detail.campaignDescriptionColor
										.equals("null") ? Color
								.parseColor(detail.campaignDescriptionColor)
								: Color.WHITE, false);
				// With no target found, the campaign is flagged and given a message asking the
				// user to copy the text.
				if (detail.allSocialItems.size() == 0) {
					detail.noSocialActionsFound = true;
					detail.noSocialActionsMessage = "You don't have any apps to share this message. \nPlease copy this message and share in any social medias.";
				}
				campaignDetails.add(detail);
			}
		} catch (Exception e) {
			e.printStackTrace();
			
		} 
		onCampaignsReady(null);
	}

	/**
	 * Unlike fetchCampaigns, this queues a sync even when one is already queued or running.
	 */
	protected final void sendCampaignRequest() {
		enqueue(new CampaignSyncRequest(context));
		processQueue();
	}

	/**
	 * Resets every in-memory session field and then clears all stored preferences, including the
	 * user key, the API key and the failed requests.
	 */
	public void logout() {
		// Set during the reset so that processQueue sends nothing, and cleared once the stored
		// preferences are committed.
		loggedOut = true;
		requestQueue.clear();
		CampaignSyncRequest.syncInProgress = false;
		userDetails = null;
		hasClickId = false;
		initRequested = false;
		isInitializing = false;
		referrerSessionReady = false;
		isRequestInFlight = false;
		campaignStatsId = null;
		pendingGrowthHackType = null;
		productAttributionCode = null;
		lastTskey = 0;
		campaignDetails.clear();
		synchronized (prefs.editor) {
			prefs.editor.clear();
			prefs.editor.commit();
			loggedOut = false;
		}
	}

	public interface CyveRiaSessionInitListener {
		public void onInitFinished(boolean status, JSONObject rewardDetails, String err);
	}

	public interface ConversionEventListener {
		public void onResponse(boolean status, String errRespMsg, String err);
	}

	public interface CheckAttributionListener {
		public void onResponse(JSONObject details, String err);
	}

	public interface ReferrerDetailsReadyListener {
		public void onReferrerDetailsReady(JSONObject details);
	}

	public interface SubmitReferralCodeListener {
		public void onResponse(boolean status, JSONObject details, String err);
	}

	public interface CampaignDetailsListener {
		public void onGetCampaignDetails(
				ArrayList<CampaignDetail> campaignDetails,
				boolean refreshImages, String error);
	}

	public interface CampaignTermsListener {
		public void onGetCampaignTerms(String tc, String err);
	}

	public interface ProductAttributionDataListener {
		public void onGetSharedProductData(JSONObject details);
	}

	public interface CustomizeRefCodeListener {
		public void onCustomRefCodeSet(boolean status, String err);
	}

	/**
	 * Waits while the executor's current request is the product-attribution one; the next call
	 * after that answers. The code is cleared along with the listener.
	 */
	protected final void notifyProductAttributionData() {
		if (productDataListener != null
				&& (requestExecutor.requestType == null
				|| !requestExecutor.requestType
								.equals(ApiEndpoints.RecordProductAttribution))) {
			productDataListener.onGetSharedProductData(CyveRiaUtils
					.getSharedProductData(prefs, productAttributionCode));
			productDataListener = null;
			productAttributionCode = null;
		}
	}

	String productAttributionCode;
	/**
	 * The code is kept until the listener is answered and is then passed to the stored
	 * shared-product lookup.
	 */
	public void getProductAttributionData(String productAttributionCode,
			ProductAttributionDataListener listener) {
		this.productAttributionCode = productAttributionCode;
		productDataListener = listener;
		notifyProductAttributionData();
	}

	public void getCouponPools(String campaignId,
			CouponPoolsListener listener) {
		couponPoolsListener = listener;
		enqueue(new CouponPoolRequest(context, campaignId));
		processQueue();
	}

	public interface CouponPoolsListener {
		public void onGetCouponPools(JSONObject result, String err);
	}

	public void redeemFromPool(String poolId, CouponRedeemListener listener) {
		couponRedeemListener = listener;
		if (TextUtils.isEmpty(poolId)) {
			onRedeemResponse(false, "Pool Id not given.");
			return;
		}
		enqueue(new RedeemPoolRequest(context, poolId));
		processQueue();
	}

	public interface CouponRedeemListener {
		public void onResponse(boolean status, String err);
	}

	protected final void sendAppStats() {
		if (utils.shouldSendDeviceProfile(prefs)) {
			// The request is queued on a pool thread, while processQueue runs on the main thread,
			// where the AsyncTask has to start.
			getExecutor().execute(new Runnable() {

				@Override
				public void run() {
					enqueue(new DeviceProfileRequest(context));
					CyveRiaUtils.runOnMainThread(new Runnable() {
						
						@Override
						public void run() {
							processQueue();
							
						}
					});
				}
			});
		}
	}

	public void getUserCoupons(UserCouponsListener listener) {
		userCouponsListener = listener;
		enqueue(new UserCouponsRequest(context));
		processQueue();
	}

	public interface UserCouponsListener {
		public void onGetCoupons(boolean status, JSONArray coupons, String err);
	}

	public interface UpdateUserInfoListener {
		public void onResponse(boolean status, String err);
	}

	public interface GetFriendsListener {
		public void onGetFriends(JSONObject result, String err);
	}

	public void getFriends(int limit, int offset,
			GetFriendsListener listener) {
		getFriendsListener = listener;
		// The request takes offset before limit, the reverse of this method's parameters.
		enqueue(new FriendsRequest(context, offset, limit));
		processQueue();
	}

	protected final void onFriendsResponse(JSONObject result, String err) {
		if (getFriendsListener == null) return;
		if (getFriendsListener != null) {
			getFriendsListener.onGetFriends(result, err);
			getFriendsListener = null;
		}
	}

	private JSONObject buildSocialActionParams(String socialActionId,
			String campaignid, String shortCode, String shareMessage) {
		JSONObject params = new JSONObject();
		try {
			params.put("userkey", prefs.getUserKey());
			params.put("socialActionId", socialActionId);
			params.put("campaignid", campaignid);
			params.put("shortcode", shortCode);
			// The share message is encoded before it is sent.
			params.put("shareMessage", CyveRiaUtils.encodeText(shareMessage));
		} catch (Exception e) { }
		return params;
	} 

	public String getClickId(String str) {
		return CyveRiaUtils.parseReferrerValue(str , true);
	}

	/**
	 * The campaign id comes from the first loaded campaign of the given type, and is null when
	 * none is loaded.
	 */
	public void recordSocialAction(String socialActionId, GrowthHackType type,
			String shortCode, String shareMessage) {
		try {
			CampaignDetail detail = CyveRiaUtils.findCampaign(type, campaignDetails);
			 String campaignId = null;
			 if(detail != null) campaignId = detail.campaignId;
			 enqueue(new RecordSocialActionRequest(context, buildSocialActionParams(socialActionId, campaignId, shortCode, shareMessage)));
				processQueue();
		} catch (Exception e) { }
	} 

	public boolean isAttributionConfirmed() {
		return prefs.isReferrerConfirmed();
	}

	public String getUserKey() {
		return prefs.getUserKey();
	}

	public String getReferrerRefCode() {
		return prefs.getReferrerRefCode();
	}

	public String getAttributionSetting() {
		return prefs.getAttributionSetting();
	}

	/**
	 * Only sets the stored flag; nothing is sent to the server.
	 */
	public void setExistingUser() {
		prefs.putBoolean("is_existing_user", true);
	}

	public void submitReferralCode(String referralCode, SubmitReferralCodeListener listener) {
		submitReferralListener = listener;
		if (TextUtils.isEmpty(referralCode)) {
			onSubmitReferralResponse(false, "Failed to apply Referral Code. Referral Code is empty.");
			return;
		} else if (!referralCode.matches("^[A-Za-z0-9]{1,10}(-[A-Za-z0-9]+)*")) {
			onSubmitReferralResponse(false,
					"Invalid Referral Code. Referral Code can contain characters from a-z, A-Z, 0-9 or - only.");
			return;
		} else if (!(TextUtils.isEmpty(prefs.getAttributionSetting()) || !prefs
				.getAttributionSetting().equals("0")) || prefs.isReferrerConfirmed()) {
			// Reached when the attribution setting is exactly "0" or the referrer is already
			// confirmed; an empty or any other setting lets the code through.
			onSubmitReferralResponse(false,
					"Failed to apply Referral Code : "
							+ (prefs.isReferrerConfirmed() ? "User already attributed."
									: "Attribution setting is Only Referral Link."));
			return;
		}

			enqueue(new SubmitReferralRequest(context, referralCode, null));
			processQueue();
	}

	protected final void onSubmitReferralResponse(boolean status, String err) {
		if (submitReferralListener != null) {
			submitReferralListener.onResponse(status,
					buildReferrerDetails(), err);
			submitReferralListener = null;
		}
	}

	public void updateAppUserInfo(UserDetails userDetails, UpdateUserInfoListener listener) {
		updateUserInfoListener = listener;
		if (userDetails == null) {
			onUpdateUserInfoResponse(false, "'UserDetails' is null.");
			return;
		} else if (CyveRiaUtils.hasUserDetailsChanged(userDetails, prefs)) {
			// A request is sent only when the details differ from those stored; otherwise the
			// listener is told of success at once.
			enqueue(new UpdateUserInfoRequest(context, userDetails));
			processQueue();
		} else
			onUpdateUserInfoResponse(true, null);
	}

	protected final void onUpdateUserInfoResponse(boolean status, String err) {
		if (updateUserInfoListener != null) {
			updateUserInfoListener.onResponse(status, err);
			updateUserInfoListener = null;
		}
	}

	/**
	 * Sent at most once per MILLIS_IN_DAY, measured from the stored last_user_stats_time; when no
	 * time is stored, the request is sent.
	 */
	protected final void sendUserStats() {
		if (System.currentTimeMillis() - prefs.preferences.getLong("last_user_stats_time",
				0) > Constants.MILLIS_IN_DAY) {
			getExecutor().execute(new Runnable() {

				@Override
				public void run() {
					enqueue(new AppUserStatsRequest(context));
					CyveRiaUtils.runOnMainThread(new Runnable() {
						
						@Override
						public void run() {
							processQueue();
							
						}
					});
				}
			});
		}
	}

	protected final void fetchReferrerInfo() {
		// Referrer info is fetched only when a referrer key was stored and the referrer is not yet
		// confirmed.
		if(prefs.isReferrerConfirmed() || prefs.getReferrerKey() == null) return;
		enqueue(new ReferrerInfoRequest(context, null));
		processQueue();
	}

	public void customizeReferralCode(String referralCode, CustomizeRefCodeListener listener) {
		customizeRefCodeListener = listener;
		if (TextUtils.isEmpty(referralCode)) {
			onCustomRefCodeResponse(false, "Empty Referral Code.");
			return;
		} else if(referralCode.matches("[A-Za-z0-9]{1,10}")) {
			// Only one to ten letters or digits are accepted; a hyphen is refused.
			enqueue(new CustomReferralCodeRequest(context, referralCode));
			processQueue();
		} else {
			onCustomRefCodeResponse(false, "Invalid Referral Code. Referral Code can contain characters from a-z, A-Z or 0-9 only.");
			return;
		}
	}

	protected final void onCustomRefCodeResponse(boolean status, String err) {
		if (customizeRefCodeListener != null) {
			customizeRefCodeListener.onCustomRefCodeSet(status, err);
			customizeRefCodeListener = null;
		}
	}
	
	/**
	 * Set by getCampaigns and cleared once onCampaignsReady has answered.
	 */
	GrowthHackType pendingGrowthHackType;

	protected final void clearQueue() {
		requestQueue.clear();
	}

	/**
	 * Resets each queued request in place; the queue order does not change.
	 */
	protected final void resetQueuedRequests() {
		for (int i = 0; i < requestQueue.size(); i++) {
			requestQueue.get(i).reset();
		}
	}
	
	// FileProvider is looked up by reflection so the support library stays optional
	private Uri getFileProviderUri(String path, String authority) {
		Method method;
		Class clazz;
		try {
			File file = new File(path);
			clazz = Class.forName("android.support.v4.content.FileProvider");
			method = clazz.getMethod("getUriForFile", Context.class, String.class, File.class);
			return (Uri) method.invoke(null, context, authority, file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Records the date and the count that the every-N-days, remind-later and show-limit checks
	 * read.
	 */
	public void popUpShown(String campaignId) {
		if(TextUtils.isEmpty(campaignId)) return;
		prefs.putString("popup_last_shown_date_"+campaignId, CyveRiaUtils.getCurrentDateString());
		prefs.putInt("popup_shown_count_"+campaignId, prefs.getPopupShownCount(campaignId)+1);
	}

	/**
	 * Entries are stored as "id&days&timestamp", separated by ":". An existing entry for this
	 * campaign is replaced with today's date; a campaign not yet stored is added.
	 */
	public void saveRemindLater(CampaignDetail campaignDetail) {
		try {
			String remindMeLater = campaignDetail.onRemindMeLater;
			if(remindMeLater != null) {
				String remindLaterStr = prefs.getRemindLaterCampaigns();
				// Nothing is stored when the campaign has no remind-later setting.
				String entry = campaignDetail.campaignId+"&"+remindMeLater+"&"+CyveRiaUtils.formatDate(new Date());
				if(remindLaterStr != null) {
					String[] remindLaterDetails = remindLaterStr.split(":");
					String updatedCampaigns = remindLaterStr + ":" + entry;
					for(String remindLaterDetail: remindLaterDetails) {
						String[] remindDetails = remindLaterDetail.split("&");
						// The first entry whose id matches is replaced. Example: "5&3&d1:9&2&d2"
						// saved again for campaign 9 becomes "5&3&d1:9&2&today". The old entry is
						// matched as a regular expression.
						if(remindDetails[0] != null && remindDetails[0].equals(campaignDetail.campaignId)) {
							updatedCampaigns = remindLaterStr.replaceAll(remindLaterDetail, entry);
							break;
						}
					}
					// When no entry matched, the stored string is the old value with the new entry
					// appended after ":".
					prefs.putString("remind_later_campaigns", updatedCampaigns);
				} else {
					prefs.putString("remind_later_campaigns", entry);
					
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}

	
}
