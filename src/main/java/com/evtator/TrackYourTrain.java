/*
 * Shows a web enquiry page inside a WebView, under a train-number banner when the launching intent
 * carries one. onCreate sets up the toolbar, shows a cancelable progress dialog and starts the
 * page load. The web client set last dismisses that dialog when a page finishes, and onDestroy
 * dismisses it if it is still up.
 */
package com.evtator;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class TrackYourTrain extends BaseActivity {
	WebView webView;
	ProgressDialog progressDialog;
	/**
	 * Stays empty when the intent has no "trainid" extra; in that case the banner row is hidden
	 * instead of filled.
	 */
	String trainId = "";
	Toolbar toolbar;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.trackyourtrain);
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			toolbar.setTitle("Track Your Train");
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setupInviteButton();

			Bundle bundle = getIntent().getExtras();
			if (bundle != null && bundle.getString("trainid") != null) {
				trainId = bundle.getString("trainid");
				TextView tvTrainId = (TextView) findViewById(R.id.txtTrainId);
				tvTrainId.setText("Train No : " + trainId);
			} else {
				findViewById(R.id.train_id_layout).setVisibility(View.GONE);
			}

			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(true);
			progressDialog.setMessage("Please wait ...");
			progressDialog.show();

			webView = (WebView) findViewById(R.id.webview1);
			webView.setWebViewClient(new TrackWebViewClient());
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setBuiltInZoomControls(true);
			// Starts at 50% scale; the built-in zoom controls let the user enlarge the page.
			webView.setInitialScale(50);
			webView.loadUrl("https://enquiry.indianrail.gov.in/ntes/");
			webView.requestFocus();
			// Runs for each finished page load; the null and isShowing checks keep a second
			// finish, or a dialog the user already cancelled, from being dismissed again.
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					try {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
		}
	}

	private class TrackWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// The dialog is still up if the user leaves before the page finishes.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
