/*
 * Keeps an activity's web view hidden behind sign-in dialogs and holds one session for the whole
 * process in a shared singleton. initAssertForAuth reads the web view from a named field by
 * reflection and hides it. It then shows either the profile dialog, whose server name and port are
 * kept in shared preferences, or the password dialog. login sends one Basic-authenticated GET on a
 * background thread, and the main thread handles the reply: it either toasts a failure string, or
 * stores the session cookie, records the time and server and shows the web view. resume and stop
 * end the session by clearing session cookies and signedInServer, which bridge callers read to
 * find the server.
 */
package com.branerix.secconnect;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.cordova.CordovaWebView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Keeps an activity's web view hidden until the user has signed in to the server of the saved
 * profile, and ends the session once it has run out.
 */
public class ClientAuthenticator {
	/** A sign-in older than this (SystemClock.elapsedRealtime milliseconds) ends on resume(). */
	private static final long SESSION_TIMEOUT = 30 * 60 * 1000;
	private static final int NETWORK_TIMEOUT = 15000;
	/**
	 * Name of the private preferences file and the keys for the profile's three fields;
	 * initAssertForAuth takes a saved SERVER_NAME as a complete profile, since the save button
	 * stores all three together.
	 */
	private static final String PREFERENCES = "secconnect";
	private static final String PROFILE_NAME = "profileName", SERVER_NAME = "serverName", SERVER_PORT = "serverPort";
	/**
	 * Shared by every getInstance caller, so each initAssertForAuth call overwrites activity and
	 * webView for the whole process.
	 */
	private static ClientAuthenticator instance;

	/**
	 * login compares the reply's activity against this field, so a reply that arrives after stop()
	 * or after another activity took over is dropped.
	 */
	private Activity activity;
	private View webView;
	/**
	 * At most one sign-in dialog exists; showScreen dismisses the previous one before creating the
	 * next.
	 */
	private Dialog dialog;
	/** The signed-in server's URL ("http://server:port/"), null while nobody is signed in. */
	volatile String signedInServer;
	/**
	 * elapsedRealtime counts time spent asleep, so the session timeout still holds across device
	 * sleep.
	 */
	private long signedInAt;

	/** What one GET brought: the server's answer, or the R.string of the failure (0 if none). */
	static final class Response {
		/**
		 * failure is 0 whenever the GET completed, whatever its status; status, body and cookie
		 * only carry meaning then.
		 */
		int status, failure;
		String body, cookie;
	}

	public static synchronized ClientAuthenticator getInstance() {
		if (instance == null) {
			instance = new ClientAuthenticator();
		}
		return instance;
	}

	/** Hides the web view held by the activity's field and shows the sign-in over it. */
	public void initAssertForAuth(Activity activity, String field) {
		this.activity = activity;
		webView = webViewField(activity, field).getView();
		webView.setVisibility(View.INVISIBLE);
		if (preferences().contains(SERVER_NAME)) {
			showPasswordScreen();
		} else {
			showProfileScreen();
		}
	}

	/** Ends a sign-in that has run out and asks for the password again. */
	public void resume() {
		// Example: signed in at 1,000,000 ms and resumed at 2,800,000 ms gives 1,800,000, equal to
		// the timeout, so the session stays; one millisecond later it ends.
		if (signedInServer == null || SystemClock.elapsedRealtime() - signedInAt <= SESSION_TIMEOUT) {
			return;
		}
		signOut();
		webView.setVisibility(View.INVISIBLE);
		toast(R.string.timedoutAlert);
		showPasswordScreen();
	}

	/** Closes the sign-in, signs out and lets go of the activity; a sign-in under way is dropped. */
	public void stop() {
		// Clearing activity makes a pending login reply fail its identity check, so it is ignored.
		closeScreen();
		signOut();
		activity = null;
		webView = null;
	}

	/** One GET of path on server, with the given Authorization and Cookie headers (either may be null). */
	static Response request(String server, String path, String authorization, String cookie) {
		Response response = new Response();
		try {
			HttpURLConnection connection = (HttpURLConnection) URI.create(server).resolve(path).toURL().openConnection();
			connection.setConnectTimeout(NETWORK_TIMEOUT);
			connection.setReadTimeout(NETWORK_TIMEOUT);
			if (authorization != null) {
				connection.setRequestProperty("Authorization", authorization);
			}
			if (cookie != null) {
				connection.setRequestProperty("Cookie", cookie);
			}
			response.status = connection.getResponseCode();
			// Only one Set-Cookie value comes back here, even if the server sends several.
			response.cookie = connection.getHeaderField("Set-Cookie");
			// Error statuses carry their body on the error stream, where getInputStream would
			// throw; getErrorStream can be null, which yields an empty body.
			InputStream stream = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// stream as one token; an empty stream gives "".
			Scanner body = stream == null ? null : new Scanner(stream, "UTF-8").useDelimiter("\\A");
			response.body = body != null && body.hasNext() ? body.next() : "";
			connection.disconnect();
		} catch (MalformedURLException | IllegalArgumentException e) {
			// Each failure maps to an R.string id for the caller to toast or report; the specific
			// network exceptions come before IOException, which they extend.
			response.failure = R.string.INVALID_URL;
		} catch (UnknownHostException | ConnectException | NoRouteToHostException e) {
			response.failure = R.string.HOST_NOT_REACHABLE;
		} catch (SocketTimeoutException e) {
			response.failure = R.string.NETWORK_TIMEOUT;
		} catch (IOException e) {
			response.failure = R.string.NETWORK_FAILURE;
		}
		return response;
	}

	private static CordovaWebView webViewField(Activity activity, String field) {
		// getDeclaredField only sees a class's own fields, so the loop climbs the superclasses
		// until one declares the name.
		for (Class<?> type = activity.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field declared = type.getDeclaredField(field);
				declared.setAccessible(true);
				return (CordovaWebView) declared.get(activity);
			} catch (NoSuchFieldException e) {
				// declared further up
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException("No field " + field + " in " + activity.getClass());
	}

	private void showProfileScreen() {
		SharedPreferences preferences = preferences();
		showScreen(R.layout.profile_creation);
		// Prefilling from the saved profile lets a user who cancels the password screen edit the
		// profile instead of retyping it.
		input(R.id.profileNameInput).setText(preferences.getString(PROFILE_NAME, ""));
		input(R.id.serverNameInput).setText(preferences.getString(SERVER_NAME, ""));
		input(R.id.serverPortInput).setText(preferences.getString(SERVER_PORT, ""));
		dialog.findViewById(R.id.saveProfileButton).setOnClickListener(v -> {
			String name = text(R.id.profileNameInput), server = text(R.id.serverNameInput), port = text(R.id.serverPortInput);
			// Inputs are trimmed by text(), so " 8080 " passes as "8080", while "80a" or an empty
			// port fails the digits-only check.
			if (name.isEmpty() || server.isEmpty() || !port.matches("[0-9]+")) {
				toast(R.string.PROFILE_CREATE_FAILED);
				return;
			}
			// apply updates the in-memory preferences at once, so the password screen and login
			// read the new values.
			preferences.edit().putString(PROFILE_NAME, name).putString(SERVER_NAME, server).putString(SERVER_PORT, port).apply();
			showPasswordScreen();
		});
		dialog.findViewById(R.id.profileCancelButton).setOnClickListener(v -> activity.finish());
	}

	private void showPasswordScreen() {
		showScreen(R.layout.password_login);
		dialog.findViewById(R.id.loginButton).setOnClickListener(v -> login(text(R.id.userNameInput), text(R.id.passwordInput)));
		dialog.findViewById(R.id.loginCancelButton).setOnClickListener(v -> showProfileScreen());
	}

	/** Signs in off the main thread; the result is handled on it, unless stop() came first. */
	private void login(String user, String password) {
		if (user.isEmpty() || password.isEmpty()) {
			toast(R.string.EMPTY_CREDENTIAL);
			return;
		}
		SharedPreferences preferences = preferences();
		String server = "http://" + preferences.getString(SERVER_NAME, "") + ":" + preferences.getString(SERVER_PORT, "") + "/";
		// NO_WRAP keeps the Base64 on one line, since a line break would corrupt the header.
		String authorization = "Basic " + Base64.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		Activity signingIn = activity;
		new Thread(() -> {
			// Runs off the main thread because Android forbids network access on it.
			Response response = request(server, "/", authorization, null);
			signingIn.runOnUiThread(() -> {
				// stop() sets activity to null and a new initAssertForAuth replaces it; either way
				// a stale reply is ignored.
				if (signingIn == activity) {
					signedIn(server, response);
				}
			});
		}).start();
	}

	private void signedIn(String server, Response response) {
		// A network failure wins, then 401 means wrong credentials, then any other status but 200
		// counts as a general failure.
		int failure = response.failure != 0 ? response.failure
				: response.status == HttpURLConnection.HTTP_UNAUTHORIZED ? R.string.INVALID_CREDENTIAL
				: response.status != HttpURLConnection.HTTP_OK ? R.string.GENERAL_FAILURE : 0;
		if (failure != 0) {
			toast(failure);
			return;
		}
		if (response.cookie != null) {
			CookieManager.getInstance().setCookie(server, response.cookie);
		}
		signedInAt = SystemClock.elapsedRealtime();
		// Set after the cookie and time; because it is volatile, bridge threads that read it also
		// see those writes.
		signedInServer = server;
		closeScreen();
		webView.setVisibility(View.VISIBLE);
	}

	private void signOut() {
		if (signedInServer != null) {
			// Clears every session cookie in the WebView store, not just this server's.
			CookieManager.getInstance().removeSessionCookies(null);
			signedInServer = null;
		}
	}

	private void showScreen(int layout) {
		closeScreen();
		dialog = new Dialog(activity);
		// Not cancelable, so Back or an outside tap cannot close the sign-in while the web view
		// stays hidden.
		dialog.setCancelable(false);
		dialog.setContentView(layout);
		dialog.show();
	}

	private void closeScreen() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	private TextView input(int id) {
		return (TextView) dialog.findViewById(id);
	}

	private String text(int id) {
		return input(id).getText().toString().trim();
	}

	private void toast(int message) {
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}

	private SharedPreferences preferences() {
		return activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
