package com.branerix.secconnect;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/** Lets page scripts fetch from the signed-in server, in its session, as window.lsconnect_internal. */
public class LsconnectTaskHelper {
	private final Activity activity;

	public LsconnectTaskHelper(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Fetches path from the signed-in server; the WebView calls it off the main thread. Answers
	 * {"status": …, "body": …}, or {"error": NAME, "message": …} with NAME an R.string's name.
	 */
	@JavascriptInterface
	public String runTask(String path) {
		// Read once, so a sign-out during the fetch does not change the server this call uses.
		String server = ClientAuthenticator.getInstance().signedInServer;
		if (server == null) {
			return error(R.string.AUTH_STILL_PROCESSING);
		}
		// Runs on the bridge thread; with no stored cookie the request goes without one and the
		// server decides.
		ClientAuthenticator.Response response = ClientAuthenticator.request(server, path, null, CookieManager.getInstance().getCookie(server));
		if (response.failure != 0) {
			return error(response.failure);
		}
		// Any HTTP status, 401 and 404 included, comes back as status rather than error; quote()
		// escapes the body for JSON.
		return "{\"status\": " + response.status + ", \"body\": " + JSONObject.quote(response.body) + "}";
	}

	private String error(int failure) {
		// The entry name is the R.string's name, for example "AUTH_STILL_PROCESSING".
		return "{\"error\": " + JSONObject.quote(activity.getResources().getResourceEntryName(failure))
				+ ", \"message\": " + JSONObject.quote(activity.getString(failure)) + "}";
	}
}
