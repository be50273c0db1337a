/*
 * Runs a Cordova web app from the configured start URL and ties the shared ClientAuthenticator to
 * the activity: started once loading begins, resumed on each resume, stopped before teardown.
 */
package com.branerix.s3.grants;

import android.os.Bundle;

import com.branerix.secconnect.ClientAuthenticator;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

public class Grants extends CordovaActivity {
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.init();
		super.loadUrl(Config.getStartUrl());
		ClientAuthenticator.getInstance().initAssertForAuth(this, "appView");
	}
   
    @Override public void onResume() {
        super.onResume();
        ClientAuthenticator.getInstance().resume();
     }
    
    @Override public void onDestroy() {
        // Called ahead of super.onDestroy, which tears down the Cordova web view.
        ClientAuthenticator.getInstance().stop();
        super.onDestroy();
    }

}
