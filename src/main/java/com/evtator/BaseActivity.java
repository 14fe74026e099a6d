/*
 * Base activity that FaceBookFanPage and FaresActivity extend. It records which screen launched
 * it, fetches Word_of_Mouth campaigns from CyveRia on creation, and runs the invite flow. An
 * invite either opens GrowthHackActivity with the shared campaign list, asks for an email first,
 * or falls back to a plain-text share intent when there is no session or no campaign. The static
 * campaigns list is the state shared between onCreate, initSession and the invite handlers. The
 * cyveRia field is set in onCreate, so onInviteClicked and the email dialog need onCreate to have
 * run first.
 */
package com.evtator;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyveria.CyveRia;
import com.cyveria.CampaignDetail;
import com.cyveria.Constants;
import com.cyveria.UserDetails;
import com.cyveria.appviralityui.Utils;
import com.cyveria.appviralityui.activities.GrowthHackActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {
	/**
	 * Simple class name of the launching screen, taken from the "activity" extra in onCreate. It
	 * stays empty when that extra is absent, and gotoHomePage then starts Home anew instead of
	 * going back.
	 */
	String	callerActivity	= "";
	
	/**
	 * Shared by every activity that extends this class. Each onCreate and each session init
	 * replaces it with the latest list from CyveRia, and the invite flows branch on whether it
	 * is empty.
	 */
	static ArrayList<CampaignDetail>	campaigns	= new ArrayList<CampaignDetail>();
	
	/**
	 * Set in onCreate before any invite handler can run; initSession assigns it again from the
	 * same getInstance call.
	 */
	CyveRia							cyveRia;
	
	/**
	 * Passes the whole shared list as the "campaign_details" extra, so the campaign screen shows
	 * whatever the latest fetch stored. Every call site is reached only after a check that
	 * campaigns is non-empty.
	 */
	private void openCampaignPage() {
		// Open Campaign page
		Intent intent = new Intent(this, GrowthHackActivity.class);
		intent.putExtra("campaign_details", campaigns);
		intent.putExtra("is_earnings", false);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * Starts an CyveRia session for this email. On success it shows the campaigns; if the
	 * session fails or there are no campaigns, it falls back to the plain share sheet.
	 */
	private void initSession(final String email) {
		cyveRia = CyveRia.getInstance(this);
		// The dialog stays up until the init callback, which dismisses it before branching, so it
		// closes on failure as well as success.
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading");
		progressDialog.show();
		final UserDetails userDetails = new UserDetails();
		userDetails.setUserEmail(email);
		cyveRia.init(userDetails, new CyveRia.CyveRiaSessionInitListener() {
			@Override
			public void onInitFinished(boolean responseStatus, JSONObject details, String errorText) {
				progressDialog.dismiss();
				if(responseStatus) {
					// The email is saved only after a successful init, so later invite taps find
					// it and skip the email dialog.
					AppUtils.saveUserEmail(getApplicationContext(), email);
					// The install conversion is recorded only when the init response marks the
					// session as new.
					if(details.optBoolean("isNewSession")) {
						cyveRia.saveConversionEvent("install", null, null, null, Constants.GrowthHackType.Word_of_Mouth, null);
					}
					cyveRia.getCampaigns(Constants.GrowthHackType.Word_of_Mouth, new CyveRia.CampaignDetailsListener() {
						@Override
						public void onGetCampaignDetails(ArrayList<CampaignDetail> campaignDetails, boolean success, String message) {
							// The shared list is replaced whatever success says. Images for the
							// first campaign are refreshed only when success is true and the list
							// is non-empty.
							campaigns = campaignDetails;
							if(campaignDetails.size() > 0 && success) {
								// Download Images
								Utils utils = new Utils(BaseActivity.this);
								utils.refreshImages(campaignDetails.get(0));
							}
							// Routing depends only on size: a non-empty list opens the campaign
							// page even when success is false, and an empty one falls back to
							// sharing.
							if(campaignDetails.size() > 0) {
								openCampaignPage();
							} else {
								shareApp();
							}
						}
					});
				} else {
					// On a failed init the email is not saved, and the user gets the plain share
					// sheet.
					shareApp();
				}
			}
		});
	}
	
	/**
	 * initSessionOnProceed decides what Proceed does with a valid email. True starts a new session
	 * with it; false sends it to the existing session as user info and opens the campaigns at
	 * once.
	 */
	private void showEmailDialog(final boolean initSessionOnProceed) {
		final EditText emailInput = new EditText(this);
		emailInput.setGravity(Gravity.CENTER);
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Enter Email")
				.setMessage("Please enter your email which will be used to process referral rewards.").setView(emailInput)
				.setPositiveButton("Proceed", null).setNegativeButton("Not Interested In Rewards", null).create();
		// Buttons were created with null listeners and are wired here, after the dialog is shown.
		// AlertDialog closes itself on a default button click, so replacing the listener on the
		// shown button lets an invalid email keep the dialog open.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialogInterface) {
				Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						final String email = emailInput.getText().toString().trim();
						if(TextUtils.isEmpty(email)) {
							emailInput.setError("Required");
						} else if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
							Toast.makeText(getApplicationContext(), "Please enter a valid email address", Toast.LENGTH_SHORT).show();
						} else {
							dialogInterface.dismiss();
							if(initSessionOnProceed) {
								initSession(email);
							} else {
								final UserDetails userDetails = new UserDetails();
								userDetails.setUserEmail(email);
								// The update reply arrives through the listener, and the campaign
								// page is opened without waiting for it. The email is stored
								// locally only if the update reports success; otherwise the invite
								// button keeps asking for it.
								cyveRia.updateAppUserInfo(userDetails, new CyveRia.UpdateUserInfoListener() {
									@Override
									public void onResponse(boolean status, String errorTxt) {
										if(status) {
											AppUtils.saveUserEmail(getApplicationContext(), email);
										}
									}
								});
								openCampaignPage();
							}
						}
					}
				});
				negativeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogInterface.dismiss();
						// Declining rewards logs out an initialised session before offering the
						// plain share sheet.
						if(cyveRia.isSessionInitialized()) {
							cyveRia.logout();
						}
						shareApp();
					}
				});
			}
		});
		dialog.show();
	}
	
	/**
	 * Explains a permission in a dialog. Try Again re-requests only ACCESS_FINE_LOCATION, with
	 * request code 104; for any other permission it just closes the dialog. Dismiss finishes the
	 * activity for location and only closes the dialog otherwise.
	 */
	protected void showPermissionDialog(final String permission, final String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
		builder.setTitle("Permissions Usage");
		builder.setMessage(text);
		// With cancel disabled, the dialog closes only through one of its two buttons.
		builder.setCancelable(false);
		builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (permission) {
					case Manifest.permission.ACCESS_FINE_LOCATION:
						ActivityCompat.requestPermissions(BaseActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 104);
						break;
						
					default:
						break;
				}
			}
		});
		builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
					BaseActivity.this.finish();
				}
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Hides btnfbshare and btntweet and shows btninvitefriend only when campaigns already holds
	 * entries; with an empty list the layout is left as it is. The list is read as it stands at
	 * call time, and the views must exist in the current layout.
	 */
	public void setupInviteButton() {
		if(campaigns.size() > 0) {
			findViewById(R.id.btnfbshare).setVisibility(View.GONE);
			findViewById(R.id.btntweet).setVisibility(View.GONE);
			
			findViewById(R.id.btninvitefriend).setVisibility(View.VISIBLE);
			findViewById(R.id.btninvitefriend).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A saved email opens the campaigns directly. Without one, the email dialog
					// collects an address for the existing session.
					if(!TextUtils.isEmpty(AppUtils.getUserEmail(BaseActivity.this))) {
						openCampaignPage();
					} else {
						showEmailDialog(false);
					}
				}
			});
		}
	}
	
	/**
	 * Without a session, the email dialog is shown with initSessionOnProceed true, so a valid
	 * email starts one. With a session, it opens the campaigns (asking for an email first if none
	 * is saved) or shares the app when the list is empty. The early return stops the dialog at the
	 * end from also showing.
	 */
	public void onInviteClicked() {
		boolean initSessionOnProceed = false;
		if(!cyveRia.isSessionInitialized()) {
			initSessionOnProceed = true;
		} else {
			if(campaigns.size() > 0) {
				if(!TextUtils.isEmpty(AppUtils.getUserEmail(this))) {
					openCampaignPage();
				} else {
					showEmailDialog(false);
				}
			} else {
				shareApp();
			}
			return;
		}
		
		showEmailDialog(initSessionOnProceed);
	}
	
	/**
	 * Sends an ACTION_SEND text/plain intent. The store link in the text is built from
	 * getPackageName(), so it follows the installed package id.
	 */
	protected void shareApp() {
		String sharebody = "Hey, MMTS Train Timings app is very helpful, install it using the link: https://play.google.com/store/apps/details?id=" + getPackageName();
		Intent share = new Intent();
		share.setAction(android.content.Intent.ACTION_SEND);
		share.putExtra(android.content.Intent.EXTRA_TEXT, sharebody);
		share.putExtra(Intent.EXTRA_SUBJECT, "Check out MMTS Train Timings App");
		share.setType("text/plain");
		startActivity(share);
	}
	
	/**
	 * The local class name goes in the "activity" extra, which the target's onCreate stores in
	 * callerActivity.
	 */
	public void gotoFacebook(View view) {
		Intent intent = new Intent(BaseActivity.this, FaceBookFanPage.class);
		intent.putExtra("activity", this.getLocalClassName());
		startActivity(intent);
		overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
	}
	
	/**
	 * Only shows the rate dialog from AppUtils.
	 */
	public void gotoHelpPage(View view) {
		AppUtils.ShowRateDialog(this);
	}
	
	/**
	 * If Home launched this screen, going back returns to it. Otherwise a new Home is started and
	 * this screen finishes, so it does not stay in the back stack. The match needs the caller to
	 * have sent Home's simple name.
	 */
	public void gotoHomePage(View view) {
		if(callerActivity.equals(Home.class.getSimpleName())) {
			onBackPressed();
		} else {
			Intent intent = new Intent(BaseActivity.this, Home.class);
			intent.putExtra("activity", this.getLocalClassName());
			startActivity(intent);
			overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			finish();
		}
	}
	
	public void gotoTwitterPage(View view) {
		Intent intent = new Intent(BaseActivity.this, TwitterFollowerPage.class);
		intent.putExtra("activity", this.getLocalClassName());
		startActivity(intent);
		overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String caller = getIntent().getStringExtra("activity");
		if(caller != null) {
			callerActivity = caller;
		}
		
		cyveRia = CyveRia.getInstance(this);
		// Refreshes the shared campaign list each time a screen is created, without routing
		// anywhere, so later invite taps see the newest list.
		cyveRia.getCampaigns(Constants.GrowthHackType.Word_of_Mouth, new CyveRia.CampaignDetailsListener() {
			@Override
			public void onGetCampaignDetails(ArrayList<CampaignDetail> campaignDetails, boolean success, String message) {
				campaigns = campaignDetails;
				if(campaignDetails.size() > 0 && success) {
					// Download Images
					Utils utils = new Utils(BaseActivity.this);
					utils.refreshImages(campaignDetails.get(0));
				}
			}
		});
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar's up arrow acts like the back button, so subclass onBackPressed
			// overrides, such as added transitions, apply to it too.
			case android.R.id.home:
				onBackPressed();
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
