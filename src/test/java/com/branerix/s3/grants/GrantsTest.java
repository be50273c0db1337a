/*
 * Checks that this package's Grants activity loads the launch page with its web view hidden and
 * the profile dialog shown, and registers no lsconnect_internal bridge.
 */
package com.branerix.s3.grants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.branerix.secconnect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GrantsTest {
	@Test public void startsWithTheStartPageAndTheSignInShown() {
		Grants activity = Robolectric.buildActivity(Grants.class).setup().get();
		WebView webView = activity.findViewById(100);
		assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
		// Without the bridge, page scripts here have no way to fetch from the signed-in server.
		assertNull(shadowOf(webView).getJavascriptInterface("lsconnect_internal"));
		assertEquals(View.INVISIBLE, webView.getVisibility());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.profileNameInput));
	}
}
