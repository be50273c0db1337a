/*
 * Hosts a Cordova web app whose JavaScript can reach a task helper as lsconnect_internal, and ties
 * the shared ClientAuthenticator to the activity lifecycle: started after loading begins, resumed
 * on each resume, stopped before teardown.
 */
package com.branerix.lawson.grants;

import android.os.Bundle;
import android.webkit.WebView;

import com.branerix.secconnect.ClientAuthenticator;
import com.branerix.secconnect.LsconnectTaskHelper;

import org.apache.cordova.CordovaActivity;

public class Grants extends CordovaActivity {
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.init();
		WebView wv = (WebView) super.appView.getEngine().getView();
		// Must precede loadUrl, because WebView exposes added interfaces only to pages loaded
		// afterwards.
		wv.addJavascriptInterface(new LsconnectTaskHelper(this), "lsconnect_internal");
		super.loadUrl(launchUrl);
		ClientAuthenticator.getInstance().initAssertForAuth(this, "appView");
	}
	
    @Override public void onResume() {
        super.onResume();
        ClientAuthenticator.getInstance().resume();
     }
     
    @Override public void onDestroy() {
        ClientAuthenticator.getInstance().stop();
        super.onDestroy();
    }

}
