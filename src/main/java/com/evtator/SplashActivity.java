/*
 * Shows a splash layout and configures the CyveRia instance with emulator and root checks on.
 * After three seconds on a background thread it opens Home and finishes itself. If the sleep is
 * interrupted, Home is not started, but the finally block still finishes the splash.
 */
package com.evtator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyveria.CyveRia;
import com.cyveria.Config;

public class SplashActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
        
		Config settings = new Config();
		settings.runEmulatorChecks = true;
		settings.runRootChecks = true;

		CyveRia cyveRia = CyveRia.getInstance(this, settings);
		
		// init is called only when isSessionInitialized returns true.
		if (cyveRia.isSessionInitialized()) {
			cyveRia.init(null, null);
		}
        
		Thread splashThread = new Thread() {
			@Override
			public void run() {
				try {
					int waited = 0;
					// Splash screen pause time
					while (waited < 3000) {
						sleep(100);
						waited += 100;
					}
					Intent intent = new Intent(SplashActivity.this, Home.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					SplashActivity.this.finish();
				}
			}
		};
		splashThread.start();		
	}	
}
