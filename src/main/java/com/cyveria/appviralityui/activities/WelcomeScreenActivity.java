package com.cyveria.appviralityui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cyveria.appviralityui.R;

import org.json.JSONObject;

/**
 * Welcomes a user who came through a friend's referral: the welcome message and the referrer's
 * code from the attribution details, in the campaign's colours when they are given.
 */
public class WelcomeScreenActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cyveria_welcome_screen);
		JSONObject details;
		try {
			details = new JSONObject(getIntent().getStringExtra("referrer_details"));
		} catch (Exception e) {
			details = new JSONObject();
		}
		GrowthHackActivity.setBackground(findViewById(R.id.cyveria_welcome_root), details.optString("campaignBGColor"));
		TextView message = (TextView) findViewById(R.id.cyveria_welcome_message);
		message.setText(details.optString("welcomeMessage"));
		GrowthHackActivity.setTextColor(message, details.optString("offerTitleColor"));
		TextView code = (TextView) findViewById(R.id.cyveria_referrer_code);
		String referrerCode = details.optString("referrerCode");
		if (TextUtils.isEmpty(referrerCode) || referrerCode.equals("null"))
			code.setVisibility(View.GONE);
		else
			code.setText(getString(R.string.cyveria_referral_code, referrerCode));
		GrowthHackActivity.setTextColor(code, details.optString("offerDescriptionColor"));
		findViewById(R.id.cyveria_welcome_continue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
