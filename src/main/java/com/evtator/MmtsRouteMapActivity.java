/*
 * Shows the MMTS route map, decoded from a bundled drawable into a zoomable image view, under a
 * "Route Map" toolbar with up navigation and the invite button.
 */
package com.evtator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

public class MmtsRouteMapActivity extends BaseActivity {
    Toolbar toolbar;
	
	@Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Back plays the same slide animation used when screens open.
        overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mmts_route_map);
        ZoomableImageView view = (ZoomableImageView) findViewById(R.id.iv_zoomable);
        Bitmap b = BitmapFactory.decodeResource(this.getResources(), R.drawable.mmts_route_map);
        view.setImageBitmap(b);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Route Map");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
     // Setup invite button
    	setupInviteButton();
    }
}
