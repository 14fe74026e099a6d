/*
 * Downloads an RSS feed on a worker thread and lists each item in a table as title, date, summary
 * and "More" rows, followed by a black divider. Tapping any of an item's four rows opens its link
 * in a full-screen dialog that holds a WebView. Each row's view id is the item's index in
 * feedItems, which is how a tap finds its link. One progress dialog is reused: it shows while the
 * feed loads, closes once the rows are drawn, shows again when a post opens and closes when that
 * page finishes. If the feed cannot be read, a toast appears and the activity finishes.
 */
package com.evtator;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class UpdatesOnMmtsBlog extends BaseActivity 
{
	/**
	 * The post dialog that is open or was last opened; openPostInDialog replaces it on each tap,
	 * and both the close button and onDestroy dismiss it.
	 */
	private Dialog webDialog;
	/**
	 * Replaced with the parsed list when the feed arrives; the row ids index into it.
	 */
	List<FeedItem> feedItems = new ArrayList<FeedItem>();
	TableLayout feedTable;
	/**
	 * Scratch references reused for every item; each listener receives the tapped view, so it does
	 * not depend on what these point at later.
	 */
	TableRow titleRow,dateRow,summaryRow,moreRow;
	TextView titleView,dateView,summaryView;
	/**
	 * Set to true once all rows have been added.
	 */
	boolean loaded =false;
	ProgressDialog loadingDialog;
	WebView webView;
	ImageView closeButton;
	AppUtils helper = new AppUtils();
	Toolbar toolbar;
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updatesonmmtsblog);
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("News and Updates");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setupInviteButton();
		
		FeedLoadTask feedTask = new FeedLoadTask();
		
		loadingDialog = new ProgressDialog(UpdatesOnMmtsBlog.this);
	    loadingDialog.setCancelable(true);
	    loadingDialog.setMessage("Loading...");
	    loadingDialog.show();
	    
        // The feed address reaches doInBackground as params[0].
        feedTask.execute("http://feeds.feedburner.com/examplefeed?format=xml");
	}
	
	@Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    	overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
    }

	/**
	 * Parses the feed off the UI thread; any exception is logged and gives a null result, which
	 * onFeedLoaded treats as a network failure.
	 */
	private class FeedLoadTask extends AsyncTask<String, String, List<FeedItem>> 
    {
        // Runs on a worker thread.
        @Override
        protected List<FeedItem> doInBackground(String... params) 
        {
            Log.d("ITCRssReader",""+Thread.currentThread().getName());
            try 
            {
                RssParser fetcher = new RssParser(params[0]);
                List<FeedItem> items = fetcher.fetchItems();
                return items;
            } 
            catch (Exception e) 
            {
                Log.e("ITCRssReader", "" + e.getMessage());
            }
            return null;
        }

        /*
         * onPostExecute runs on the UI thread.
         */
        protected void onPostExecute(List<FeedItem> feed) 
        {
            onFeedLoaded(feed);
        }

	    /**
	     * A null list shows a toast and closes the page. An empty list draws no rows, but
	     * showFeedItems still closes the progress dialog.
	     */
	    protected void onFeedLoaded(List<FeedItem> feed) 
	    {
	    	feedItems=feed;
	        // The table is looked up before showFeedItems, which adds rows to it.
	        feedTable = (TableLayout) findViewById(R.id.listMainView);
	        if (feedItems!=null)
	        {
	        	showFeedItems();
	        }
	        else
	        {
	        	if (loadingDialog!=null && loadingDialog.isShowing())
	        		loadingDialog.dismiss();
	        	
	        	Toast.makeText(getApplicationContext(),"Please check your network connection or try again later.", Toast.LENGTH_SHORT).show();
	        	UpdatesOnMmtsBlog.this.finish();
	        }
	    }
    }
	
	public void showFeedItems()
	{
	    // Screen width in pixels, used to push the "More" label toward the right edge.
	    int width = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
	    
	    for(int i =0;i<feedItems.size();i++)
	    {
	    	titleRow = new TableRow(this);
	    	titleRow.setPadding(5, 2, 5, 2 );
	    	// All four rows of item i get id i, so a tap on any of them resolves to the same feed
	    	// item.
	    	titleRow.setId(i);
	    	titleRow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    
	    	titleView = new TextView(this);
	    	titleView.setTextColor(Color.RED);
	    	titleView.setText(feedItems.get(i).getTitle());
	    	titleRow.addView(titleView);
	    
	    	feedTable.addView(titleRow);
	    
	    	dateRow = new TableRow(this);
	    	dateRow.setPadding(5, 2, 5, 2 );
	    	dateRow.setId(i);
	    	dateRow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	        
	    	dateView = new TextView(this);
	    	dateView.setTextColor(Color.parseColor("#069C33"));
	    	dateView.setText(feedItems.get(i).getPubDate());
	    	dateRow.addView(dateView);
	    
	    	feedTable.addView(dateRow);
	    
	    	summaryRow = new TableRow(this);
	    	summaryRow.setPadding(5, 2, 5, 0 );
	    	summaryRow.setId(i);
	    	summaryRow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	        
	    	summaryView = new TextView(this);
	    	summaryView.setTextColor(Color.BLACK);
	    	summaryView.setText(feedItems.get(i).getDescription());
	    	summaryRow.addView(summaryView);
	    
	    	feedTable.addView(summaryRow);
	    	
	    	// Width 0 with weight 1 lets the label take the row's free width.
	    	TableRow.LayoutParams params = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
	    	// The left margin is 85% of the screen width: on a 720-pixel-wide screen, (int) (0.85
	    	// * 720) = 612 pixels, with a 7-pixel bottom margin.
	    	params.setMargins((int) (0.85*width), 0, 0, 7); 
	    	
	    	moreRow = new TableRow(this);
	        moreRow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

	        TextView more = new TextView(this);
	        more.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	        more.setText("More");
	        more.setPadding(5, 2, 5, 2);
	        more.setTextColor(Color.WHITE);
	        more.setBackgroundColor(Color.RED);
	        more.setLayoutParams(params);

	        moreRow.setId(i);
	        moreRow.addView(more);

	        feedTable.addView(moreRow);
	        
	        View l = new View(this);
	    	l.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 1));
	    	l.setBackgroundColor(Color.BLACK);
	    	feedTable.addView(l);		    

	    	// Taps on the title, date, summary and More rows all go to openPostInDialog.
	    	titleRow.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v){
	            	UpdatesOnMmtsBlog.this.openPostInDialog(v);
	            }
	        });
	    
	    	dateRow.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v){
	            	UpdatesOnMmtsBlog.this.openPostInDialog(v);
	            }
	        });
	    
	    	summaryRow.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v){
	            	UpdatesOnMmtsBlog.this.openPostInDialog(v);
	            }
	        });
	    	
	    	moreRow.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v){
	            	UpdatesOnMmtsBlog.this.openPostInDialog(v);
	            }
	        });
	    }
	
	    loaded=true;
	    if (loadingDialog!=null && loadingDialog.isShowing())
			loadingDialog.dismiss();
	}
	
	/**
	 * Builds a fresh view, WebView and dialog on each tap and loads the link of the item at the
	 * tapped row's id; exceptions are only printed.
	 */
	private void openPostInDialog(View v)
	{
		try
		{
			LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	        @SuppressLint("InflateParams") View dimview = layoutInflater.inflate(R.layout.webview_feeddialog, null);
	        
	        webView = (WebView) dimview.findViewById(R.id.webPage);
	        // Replaced by the client set below, which also closes the progress dialog when the
	        // page finishes.
	        webView.setWebViewClient(new WebViewClient());
	        webView.getSettings().setJavaScriptEnabled(true);
	        
	        TextView title = (TextView) dimview.findViewById(R.id.title);
	        title.setText("News and Updates");
	        
	        webView.setWebViewClient(new WebViewClient() 
    	    {
    	        public void onPageFinished(WebView view, String url) 
    	        {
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
    	    });

	        closeButton = (ImageView) dimview.findViewById(R.id.close);
	        // Dismisses only the post dialog; the list underneath stays as drawn.
	        closeButton.setOnClickListener(new View.OnClickListener() {
	             public void onClick(View view) 
	             {
	             	try
	         		{
	         			if (webDialog!=null && webDialog.isShowing())
	         				webDialog.dismiss();
	         		}
	         		catch(Exception e)
	         		{
	         			e.printStackTrace();
	         		}
	             }
	        });
	        
	        // Full-screen theme without a title bar; because the dialog is cancelable, back also
	        // closes it.
	        webDialog = new Dialog(this,android.R.style.Theme_Black_NoTitleBar);        
	        webDialog.setCancelable(true);
	        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
	        // LOAD_NO_CACHE makes the WebView fetch each post from the network instead of using a
	        // cached copy.
	        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	        webDialog.addContentView(dimview, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	        // Copies the window's current attributes, sets width and height to fill the parent,
	        // and applies them back.
	        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
	        layoutParams.copyFrom(webDialog.getWindow().getAttributes());
	        layoutParams.width = LayoutParams.FILL_PARENT;
	        layoutParams.height = LayoutParams.FILL_PARENT;
	        webDialog.getWindow().setAttributes(layoutParams);
	        // The tapped row's id is the item index set in showFeedItems.
	        String url = feedItems.get(v.getId()).getLink();
	        webView.loadUrl(url);
	        
	        webDialog.show(); 
	        
	        // Show the progress dialog until the page has loaded
	        if (loadingDialog!=null)
	        	loadingDialog.show();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Dismisses both dialogs if they are still showing, so neither is left attached to the
	 * destroyed activity.
	 */
	@Override
    public void onDestroy()
    {
    	super.onDestroy();
    	try
        {
    		if (loadingDialog!=null && loadingDialog.isShowing())
    			loadingDialog.dismiss();
    		
    		if (webDialog!=null && webDialog.isShowing())
    			webDialog.dismiss();
        }
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
}
