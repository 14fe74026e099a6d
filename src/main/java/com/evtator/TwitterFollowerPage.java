/*
 * Opens a fixed external profile page in a WebView inside the facebookfanpage layout, with a
 * progress dialog that stays up until the page finishes loading.
 */
package com.evtator;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TwitterFollowerPage extends BaseActivity 
{
	Toolbar toolbar;
	ProgressDialog loadingDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebookfanpage);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Twitter Follower Page");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
        WebView wb;
        wb = (WebView) findViewById(R.id.webPage);
        
        loadingDialog = new ProgressDialog(TwitterFollowerPage.this);
 	    loadingDialog.setCancelable(true);
 	    loadingDialog.setMessage("Please wait ...");
 	    loadingDialog.show();
	     
 	    // Replaced by the client set further down, which is the one whose page-finished callback
 	    // closes the dialog.
 	    wb.setWebViewClient(new WebViewClient());
        wb.loadUrl("https://twitter.com/example_account");
        wb.requestFocus();
        wb.getSettings().setJavaScriptEnabled(true);
        
 	    wb.setWebViewClient(new WebViewClient() 
	    {
	        // The isShowing check lets this run again for later pages, or after the user has
	        // cancelled the dialog, without error.
	        public void onPageFinished(WebView view, String url) 
	        {
	        	try
	        	{
	        		if (loadingDialog!=null && loadingDialog.isShowing())
	        		{
	        			loadingDialog.dismiss();
	        		}
	        	}
	        	catch(Exception e)
	        	{
	        		e.printStackTrace();
	        	}
	        }
	    });
	}
	
	@Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    	overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
    }
	
	/**
	 * The body is empty, so a view wired to this base-class handler does nothing on this page.
	 */
	@Override
	public void gotoTwitterPage(View v)
    {
    }
	
	/**
	 * Closes a dialog that is still showing so that it is not left attached to the destroyed
	 * activity.
	 */
	@Override
    public void onDestroy()
    {
    	super.onDestroy();
    	try
        {
    		if (loadingDialog!=null && loadingDialog.isShowing())
    			loadingDialog.dismiss();
        }
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
}
