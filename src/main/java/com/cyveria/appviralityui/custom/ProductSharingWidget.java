/*
 * Shows a floating share button that, once the host supplies product details, fetches the first
 * product-sharing campaign and lets the user share through it. A click on the main button goes
 * through shareClicked. Without a session it asks the host to log in through LoginRequestListener.
 * With a campaign that lists its own social items, it fans out mini buttons by animating them
 * along the button's axis. With a campaign that lists none, it opens a full-screen grid popup of
 * all social items. With no campaign at all, it sends a plain-text share intent. Each item picked
 * in the fan or the popup ends in recordShare, and isAnimating blocks toggling while a fan
 * animation runs.
 */
package com.cyveria.appviralityui.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.cyveria.CyveRia;
import com.cyveria.CampaignDetail;
import com.cyveria.Constants;
import com.cyveria.ProductDetails;
import com.cyveria.SocialItem;
import com.cyveria.appviralityui.R;
import com.cyveria.appviralityui.Utils;
import com.cyveria.appviralityui.adapters.GridViewAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProductSharingWidget extends RelativeLayout {
	/**
	 * Sizes in dp of the main and mini buttons. hideButtons and showButtons convert them to pixels
	 * as densityDpi * size / 160, so at 480 dpi they become 168 and 120 px.
	 */
	private static final int FAB_SIZE = 56;
	private static final int MINI_FAB_SIZE = 40;
	Context context;
	CyveRia cyveRia;
	Utils utils;
	DisplayMetrics metrics;
	LayoutInflater inflater;
	FloatingActionButton fabShare;
	FrameLayout fabLayout;
	RelativeLayout shareBtnLayout;
	PopupWindow popupWindow;
	ProductDetails productDetails;
	JSONObject productRewardData;
	JSONObject replacementTokens;
	CampaignDetail psCampaignDetail;
	/**
	 * Set once setFabLayout has styled the fan buttons; later calls only re-enable them.
	 */
	boolean isFabLayoutSet = false;
	/**
	 * True from the start of a fan animation until the last button's animation ends; shareClicked
	 * ignores clicks meanwhile.
	 */
	boolean isAnimating = false;
	/**
	 * Chooses the sign of the fan offsets. showButtons moves buttons by a negative offset when
	 * this is false, and hideButtons always uses the opposite sign, so a show followed by a hide
	 * returns each button to its start.
	 */
	boolean isAnimDown;
	/**
	 * Number of fan buttons in use. It stays zero until setFabLayout runs, so the enable, disable
	 * and hide loops do nothing before then.
	 */
	int popUpActionsCount;
	LoginRequestListener loginRequestListener;

	public ProductSharingWidget(Context context) {
		super(context);
		init(context);
	}

	public ProductSharingWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ProductSharingWidget(Context context, AttributeSet attrs,
								int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * Refreshes isAnimDown from the main button's current layout top and bottom. The measure call
	 * does not change those positions, so the result depends on the last layout pass.
	 */
	private void calculateScrollDirection(){
		fabShare.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));
		isAnimDown = fabShare.getBottom() > fabShare.getTop();
	}

	private void disableBtnListeners(){
		// Covers every shown button, the "more" button included.
		for (int i = 0; i < popUpActionsCount; i++) {
			fabLayout.getChildAt(i).setEnabled(false);
		}
	}
	/**
	 * Undoes disableBtnListeners; it runs when setFabLayout is called again after the first setup.
	 */
	private void enableBtnListeners(){
		for (int i = 0; i < popUpActionsCount; i++) {
			fabLayout.getChildAt(i).setEnabled(true);
		}
	}
	/**
	 * Shared setup for all three constructors: inflates the widget's layout into this view, caches
	 * display metrics for the pixel maths, and routes main-button clicks to shareClicked.
	 */
	private void init(final Context context) {
		inflate(context, R.layout.product_sharing_widget_bg, this);
		this.context = context;
		utils = new Utils(context);
		metrics = context.getResources().getDisplayMetrics();
		inflater = LayoutInflater.from(context);
		shareBtnLayout = (RelativeLayout) findViewById(R.id.share_btn_layout);
		fabLayout = (FrameLayout) findViewById(R.id.fab_layout);
		// Initialize CyveRia instance.
		cyveRia = CyveRia.getInstance(context);
		// Setup Share button onclick listener.
		fabShare = (FloatingActionButton) findViewById(R.id.fab_share_ui);
		fabShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareClicked();
			}
		});
	}

	/**
	 * Runs asynchronously. psCampaignDetail stays null, and shareClicked keeps falling back to the
	 * plain share intent, until the callback returns a non-empty list; an empty list leaves any
	 * earlier campaign in place.
	 */
	private void initCampaignDetail(){
		// Fetch the product sharing campaigns and keep the first one.
		cyveRia.getCampaigns(Constants.GrowthHackType.Product_Sharing,
				new CyveRia.CampaignDetailsListener() {
					@Override
					public void onGetCampaignDetails(
							ArrayList<CampaignDetail> campaignDetails,
							boolean fromCache,
							String errorMessage) {
						if (campaignDetails.size() > 0) {
							psCampaignDetail = campaignDetails
									.get(0);
						}
					}
				});
	}
	/**
	 * Relies on setProductDetails having stored productRewardData. optBoolean yields false for a
	 * missing key, so an object with neither key records an unrewarded share.
	 */
	private void recordShare(final SocialItem curSocialItem){
		// The share is rewarded if either the referrer or the friend gets a reward
		boolean reward = (productRewardData.optBoolean("has_referrer_reward") || productRewardData
				.optBoolean("has_friend_reward"));
		cyveRia.invokeProductShare(
				curSocialItem, reward, productDetails,
				replacementTokens
		);
	}
	/**
	 * Perform convenience operations when share button is clicked.
	 */

	private void shareClicked(){
		// Sharing requires an initialized CyveRia session
		if (cyveRia.isSessionInitialized()) {
			// A campaign with its own social items gets the fan of mini buttons; one without them
			// gets the grid popup of every social item instead.
			if (psCampaignDetail != null) {
				if(psCampaignDetail.campaignSocialItems.size() > 0) {
					if(isAnimating){
						return;
					}
					// Toggle the campaign share buttons
					if (fabLayout.getChildAt(0).getVisibility() != View.VISIBLE) {
						showButtons();
					} else {
						hideButtons(null);
					}
				} else{
					showSocialItemsPopUp();
				}
			} else {
				// Execute default operations.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, "Hey checkout this awesome product.");
				intent.setType("text/plain");
				context.startActivity(intent);
			}
		} else {
			showLoginDialog();
		}
	}

	/**
	 * Login is left to the host through loginRequestListener; if none is set, the Login button
	 * just closes the dialog.
	 */
	private void showLoginDialog(){
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
		builder.setTitle("Alert").setMessage("You should login first to use Share & Earn").setPositiveButton("Login", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int j) {
				if(loginRequestListener != null){
					loginRequestListener.onLoginRequest();
				}
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing, but close the dialog
				dialog.dismiss();
			}
		}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}
	/**
	 * Builds a new popup each time and replaces popupWindow, so dismissPopup and isPopupShowing
	 * only see the latest one. Picking an item closes the popup and records the share.
	 */
	private void showSocialItemsPopUp(){
		View mView = inflater.inflate(
				R.layout.custom_share_dialog, null, false);
		GridView gridview = (GridView) mView
				.findViewById(R.id.cyveria_gridView);
		GridViewAdapter adapter = new GridViewAdapter(
				context, R.layout.grid_item, psCampaignDetail.allSocialItems);

		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(
					AdapterView<?> parent, View view,
					int position, long id) {
				popupWindow.dismiss();
				final SocialItem curSocialItem = psCampaignDetail.allSocialItems
						.get(position);
				recordShare(curSocialItem);
			}
		});
		// Looks up the system status bar height by resource name. If that resource is missing, the
		// popup uses the full screen height.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		int statusBarHeight = 0;
		if (resourceId > 0) {
			statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		}
		popupWindow = new PopupWindow(mView, metrics.widthPixels,
				metrics.heightPixels - statusBarHeight, false);
		popupWindow
				.setAnimationStyle(R.style.cyveria_slide_activity);
		popupWindow.setOutsideTouchable(true);
		// A transparent background gives the popup a background drawable, which its outside-touch
		// dismissal uses on older platform versions, without changing how the layout looks.
		Drawable d = new ColorDrawable(
				Color.TRANSPARENT);
		popupWindow.setBackgroundDrawable(d);
		popupWindow.showAtLocation(mView, Gravity.BOTTOM, 0,
				0);
	}
	private interface AnimationFinishedListener{
		public void onAnimFinished();
	}
	/**
	 * TranslateAnimation only moves where the view is drawn, so the end callback lays the view out
	 * again shifted by to, keeping it where the animation left it. Only the view flagged
	 * isLastView clears isAnimating and calls the listener, so each batch fires its listener once.
	 */
	public void animateContent(final View view, final int from, final int to, final boolean isLastView, final AnimationFinishedListener animationFinishedListener){
		TranslateAnimation anim = new TranslateAnimation(0, 0, from, to);
		anim.setDuration(200);
		anim.setFillEnabled(true);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.layout(view.getLeft(), view.getTop()
						+ to, view.getRight(), view.getBottom()
						+ to);
				if(isLastView) {
					isAnimating = false;
					if(animationFinishedListener != null){
						animationFinishedListener.onAnimFinished();
					}
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		view.startAnimation(anim);
		isAnimating = true;
	}
	public void dismissPopup(){
		if(popupWindow != null && popupWindow.isShowing()){
			popupWindow.dismiss();
		}
	}
	/**
	 * Moves every fan button back by the distance showButtons used and marks it invisible. The
	 * buttons are disabled first, so no second click lands mid-animation.
	 */
	public void hideButtons(final AnimationFinishedListener animationFinishedListener){
		disableBtnListeners();
		int fabSize = (metrics.densityDpi * FAB_SIZE / DisplayMetrics.DENSITY_DEFAULT);
		int miniFabSize = (metrics.densityDpi * MINI_FAB_SIZE / DisplayMetrics.DENSITY_DEFAULT);
		int toDiff = fabSize - miniFabSize;

		for(int i = 0; i< popUpActionsCount; i++){
			final View v = fabLayout.getChildAt(i);
			// With densityDpi 480 and four buttons, the offsets for i = 0 to 3 are 720, 552, 384
			// and 216 px. Each step is one full button size: 48 + 120 = 168.
			int to = ((fabSize + (popUpActionsCount - i)
					* toDiff + ((popUpActionsCount - i - 1) * miniFabSize)));
			if(isAnimDown){
				to = -to;
			}
			animateContent(v, 0, to, i == popUpActionsCount -1, animationFinishedListener);
			v.setVisibility(View.INVISIBLE);
		}
	}
	public boolean isPopupShowing(){
		return (popupWindow != null && popupWindow.isShowing());
	}
	/**
	 * Styles the fan the first time it opens: one button per campaign item, up to three, plus a
	 * final "more" button. popUpActionsCount is min(4, items + 1), so three or more items give 4
	 * and one item gives 2. fabLayout must hold at least that many FloatingActionButton children.
	 */
	public void setFabLayout(){
		if(!isFabLayoutSet) {
			popUpActionsCount = Math.min(4,psCampaignDetail.campaignSocialItems.size() + 1);
			for (int i = 0; i < popUpActionsCount; i++) {
				final boolean isFinal = i == (popUpActionsCount - 1);

				FloatingActionButton curView = (FloatingActionButton) fabLayout.getChildAt(i);
				int imgRes;
				int color;
				String curPackageName = "";
				if (!isFinal) {
					 curPackageName = psCampaignDetail.campaignSocialItems.get(i).packagename;
				}
				int socialItem = -1;
				// Known package names map to an index that picks the icon and tint below. An
				// unknown name, and the empty name given to the final button, falls to the default
				// branch.
				switch (curPackageName) {
					case "com.facebook.katana":
						socialItem = 0;
						break;
					case "com.google.android.gm":
						socialItem = 1;
						break;
					case "com.google.android.apps.plus":
						socialItem = 2;
						break;
					case "com.google.android.talk":
						socialItem = 3;
						break;
					case "com.instagram.android":
						socialItem = 4;
						break;
					case "jp.naver.line.android":
						socialItem = 5;
						break;
					case "com.android.email":
						socialItem = 6;
						break;
					case "com.facebook.orca":
						socialItem = 7;
						break;
					case "com.pinterest":
						socialItem = 8;
						break;
					case "com.twitter.android":
						socialItem = 9;
						break;
					case "com.tencent.mm":
						socialItem = 10;
						break;
					case "com.whatsapp":
						socialItem = 11;
						break;
					case "com.android.mms":
						socialItem = 12;
						break;
				}
				switch (socialItem) {
					case 0:
						imgRes = R.drawable.facebook;
						color = Color.parseColor("#3a589b");
						break;
					case 1:
						imgRes = R.drawable.gmail;
						color = Color.parseColor("#e04c40");
						break;
					case 2:
						imgRes = R.drawable.google_plus;
						color = Color.parseColor("#dd4b39");
						break;
					case 3:
						imgRes = R.drawable.hangouts;
						color = Color.parseColor("#4ea23b");
						break;
					case 4:
						imgRes = R.drawable.instagram;
						color = Color.parseColor("#833ab4");
						break;
					case 5:
						imgRes = R.drawable.line;
						color = Color.parseColor("#00c300");
						break;
					case 6:
						imgRes = R.drawable.mail;
						color = Color.parseColor("#666666");
						break;
					case 7:
						imgRes = R.drawable.messenger;
						color = Color.parseColor("#007fff");
						break;
					case 8:
						imgRes = R.drawable.pinterest;
						color = Color.parseColor("#bd2026");
						break;
					case 9:
						imgRes = R.drawable.twitter;
						color = Color.parseColor("#1da1f2");
						break;
					case 10:
						imgRes = R.drawable.wechat;
						color = Color.parseColor("#7bb32e");
						break;
					case 11:
						imgRes = R.drawable.whatsapp;
						color = Color.parseColor("#25d366");
						break;
					case 12:
						imgRes = R.drawable.messaging;
						color = Color.parseColor("#04aeda");
						break;
					// The final button gets the small "more" icon and a campaign item with an
					// unrecognised package gets the generic share icon; both are tinted blue.
					default:
						imgRes = isFinal ? R.drawable.more_small
								: android.R.drawable.ic_menu_share;
						color = Color.BLUE;
				}
				curView.setImageResource(imgRes);
				curView.setBackgroundTintList(ColorStateList.valueOf(color));
				// The tag equals the loop index, which is also the item's position in
				// campaignSocialItems.
				curView.setTag(i);
				curView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						// The share or popup waits for the hide animation to end, so the fan is
						// closed before the next step starts.
						AnimationFinishedListener animationFinishedListener = new AnimationFinishedListener() {
							@Override
							public void onAnimFinished() {
								int pos = (int) v.getTag();
								if (!isFinal) {
									final SocialItem curSocialItem = psCampaignDetail.campaignSocialItems
											.get(pos);
									recordShare(curSocialItem);
								} else {
									showSocialItemsPopUp();
								}
							}
						};
						hideButtons(animationFinishedListener);
					}
				});
			}
			isFabLayoutSet = true;
		} else{
			enableBtnListeners();
		}
	}
	public void setLoginRequestListener(LoginRequestListener loginRequestListener){
		this.loginRequestListener = loginRequestListener;
	}
	/**
	 * Stores the data that recordShare sends and starts the campaign fetch; until the fetch
	 * succeeds, sharing has no campaign to use.
	 */
	public void setProductDetails(ProductDetails productDetails, JSONObject productRewardData, JSONObject replacementTokens){
		this.productDetails = productDetails;
		this.productRewardData = productRewardData;
		this.replacementTokens = replacementTokens;
		initCampaignDetail();
	}
	/**
	 * Before Honeycomb this only reads the layout params, so nothing moves. Otherwise it places
	 * the button and puts every fan child at the main button's Y, so the fan starts stacked under
	 * it. Both paths then refresh the direction flag.
	 */
	public void setShareBtnPos(int x, int y) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			fabShare.getLayoutParams();
		} else {
			shareBtnLayout.setX(x);
			fabShare.setY(y);
			for(int i=0; i< fabLayout.getChildCount(); i++){
				fabLayout.getChildAt(i).setY(fabShare.getY());

			}
		}
		calculateScrollDirection();
	}
	/**
	 * Runs setFabLayout first so the styling and popUpActionsCount exist, then makes each button
	 * visible and slides it out. The offsets match hideButtons with the opposite sign.
	 */
	public void showButtons(){
		setFabLayout();
		int fabSize = (metrics.densityDpi * FAB_SIZE / DisplayMetrics.DENSITY_DEFAULT);
		int miniFabSize = (metrics.densityDpi * MINI_FAB_SIZE / DisplayMetrics.DENSITY_DEFAULT);
		int toDiff = fabSize - miniFabSize;
		for(int i = 0; i< popUpActionsCount; i++){
			final View v = fabLayout.getChildAt(i);
			v.setVisibility(View.VISIBLE);
			int to = ((fabSize + (popUpActionsCount - i)
					* toDiff + ((popUpActionsCount - i - 1) * miniFabSize)));
			if(!isAnimDown){
				to = -to;
			}
			animateContent(v, 0, to, i == popUpActionsCount -1, null);

		}
	}
	/**
	 * Implemented by the host to start its login flow when a user without a session presses Login
	 * in the dialog.
	 */
	public interface LoginRequestListener{
		public void onLoginRequest();
	}
}
