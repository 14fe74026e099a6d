/*
 * Shows the app's fan page in a WebView on a toolbar screen, with a progress dialog that closes
 * when the page finishes loading or when the activity is destroyed. It overrides gotoFacebook with
 * an empty body, so the fan-page button does nothing on this screen. It also adds the slide
 * transition to back navigation.
 */
package com.evtator;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FaceBookFanPage extends BaseActivity {
	Toolbar toolbar;
	ProgressDialog	progressDialog;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
	}
	
	@Override
	public void gotoFacebook(View view) {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebookfanpage);
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("Facebook Fan Page");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		WebView web = (WebView) findViewById(R.id.webPage);
		progressDialog = new ProgressDialog(FaceBookFanPage.this);
		progressDialog.setCancelable(true);
        progressDialog.setMessage("Please wait ...");
        progressDialog.show();
        
		web.loadUrl("https://m.facebook.com/pg/evtator.in/posts");
	    web.requestFocus();
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				try {
					if(progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the dialog if it is still showing when the screen goes away, for example when
		// leaving before the page has finished.
		try {
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
