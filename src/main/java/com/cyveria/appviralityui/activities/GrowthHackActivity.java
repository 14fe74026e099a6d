package com.cyveria.appviralityui.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveria.CampaignDetail;
import com.cyveria.Constants;
import com.cyveria.CyveRia;
import com.cyveria.SocialItem;
import com.cyveria.appviralityui.R;
import com.cyveria.appviralityui.adapters.GridViewAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * The Word of Mouth campaign page: the offer in the campaign's colours, its image once
 * downloaded, the referral link and the share options. Choosing one shares through CyveRia.
 * Closes at once when the given campaigns hold no Word of Mouth campaign.
 */
public class GrowthHackActivity extends AppCompatActivity {
	CyveRia cyveRia;
	CampaignDetail campaignDetail;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cyveRia = CyveRia.getInstance(this);
		ArrayList<CampaignDetail> campaigns = (ArrayList<CampaignDetail>) getIntent()
				.getSerializableExtra("campaign_details");
		campaignDetail = campaigns == null ? null
				: cyveRia.getCampaignDetail(Constants.GrowthHackType.Word_of_Mouth, campaigns);
		if (campaignDetail == null) {
			finish();
			return;
		}
		setContentView(R.layout.cyveria_growth_hack);
		setTitle(campaignDetail.campaignName);
		setBackground(findViewById(R.id.cyveria_campaign_root), campaignDetail.campaignBgColor);
		TextView title = (TextView) findViewById(R.id.cyveria_campaign_title);
		title.setText(campaignDetail.campaignTitle);
		setTextColor(title, campaignDetail.campaignTitleColor);
		TextView description = (TextView) findViewById(R.id.cyveria_campaign_desc);
		description.setText(campaignDetail.campaignDescription);
		setTextColor(description, campaignDetail.campaignDescriptionColor);

		String imagePath = cyveRia.getCampaignImagePath();
		if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
			ImageView image = (ImageView) findViewById(R.id.cyveria_campaign_image);
			image.setImageBitmap(BitmapFactory.decodeFile(imagePath));
			image.setVisibility(View.VISIBLE);
		}

		if (campaignDetail.showCustomLink) {
			final TextView link = (TextView) findViewById(R.id.cyveria_referral_link);
			link.setText(campaignDetail.shareUrl);
			setTextColor(link, campaignDetail.campaignDescriptionColor);
			link.setVisibility(View.VISIBLE);
			link.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setPrimaryClip(ClipData.newPlainText("referral link", campaignDetail.shareUrl));
					Toast.makeText(GrowthHackActivity.this, R.string.cyveria_referral_link_copied, Toast.LENGTH_SHORT).show();
					cyveRia.copiedToClipboard();
				}
			});
		}

		if (campaignDetail.noSocialActionsFound) {
			TextView noApps = (TextView) findViewById(R.id.cyveria_no_apps);
			noApps.setText(campaignDetail.noSocialActionsMessage);
			setTextColor(noApps, campaignDetail.campaignDescriptionColor);
			noApps.setVisibility(View.VISIBLE);
		}
		GridView grid = (GridView) findViewById(R.id.cyveria_share_grid);
		grid.setAdapter(new GridViewAdapter(this, R.layout.grid_item, campaignDetail.allSocialItems));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				cyveRia.invokeInvite((SocialItem) parent.getItemAtPosition(position));
			}
		});
	}

	/**
	 * Campaign colours may be empty or "null"; the layout's colour then stays.
	 */
	static void setTextColor(TextView view, String color) {
		try {
			view.setTextColor(Color.parseColor(color));
		} catch (Exception e) {
		}
	}

	static void setBackground(View view, String color) {
		try {
			view.setBackgroundColor(Color.parseColor(color));
		} catch (Exception e) {
		}
	}
}
