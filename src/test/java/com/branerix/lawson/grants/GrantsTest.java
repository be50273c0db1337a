/*
 * Robolectric tests drive the Grants activity through its sign-in dialogs against a local HTTP
 * server started per test with one user and a temporary folder holding grant.txt. Helpers type
 * into and click views of the latest dialog. Sign-ins run on a real background thread, so await
 * polls and idles the main looper until the result shows. The tests cover profile checks, failed
 * credentials, the timeout on resume, sign-out on destroy and the page bridge fetching files in
 * the session.
 */
package com.branerix.lawson.grants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.branerix.secconnect.LsconnectTaskHelper;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.SignInServer;

/**
 * PageWebView replaces the WebView shadow in every test here, so pageBridge can be checked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GrantsTest.PageWebView.class)
public class GrantsTest {
	/** Keeps the bridge that the loaded page gets: on a device, only objects injected before loadUrl. */
	@Implements(WebView.class)
	public static class PageWebView extends ShadowWebView {
		/**
		 * The interface registered as lsconnect_internal at the last loadUrl; null if none was
		 * added by then.
		 */
		Object pageBridge;

		@Implementation protected void loadUrl(String url) {
			pageBridge = getJavascriptInterface("lsconnect_internal");
			super.loadUrl(url);
		}
	}

	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;
	private String serverUrl;
	private ActivityController<Grants> controller;
	private Grants activity;
	private WebView webView;
	private LsconnectTaskHelper helper;

	@Before public void start() throws Exception {
		Files.writeString(folder.getRoot().toPath().resolve("grant.txt"), "grant 7");
		// Port 0 lets the system pick a free port, which is read back for the profile and
		// serverUrl.
		server = SignInServer.start(0, "ann", "secret", folder.getRoot().toPath());
		serverUrl = "http://localhost:" + server.getAddress().getPort() + "/";
		controller = Robolectric.buildActivity(Grants.class).setup();
		activity = controller.get();
		webView = activity.findViewById(100);
		// The bridge registered on the web view; tests call runTask on it directly, as page
		// scripts would.
		helper = (LsconnectTaskHelper) shadowOf(webView).getJavascriptInterface("lsconnect_internal");
	}

	@After public void stop() {
		// Skips teardown for tests that already destroyed the activity themselves.
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		server.stop(0);
	}

	@Test public void startsWithTheLaunchPageAndTheSignInShown() {
		assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
		assertNotNull(helper);
		// The bridge was in place before the launch page loaded, so that page can reach it.
		assertEquals(helper, ((PageWebView) Shadow.extract(webView)).pageBridge);
		assertEquals(View.INVISIBLE, webView.getVisibility());
		assertTrue(screen().isShowing());
		assertNotNull(screen().findViewById(R.id.profileNameInput));
	}

	@Test public void profileIsKeptOnlyWhenComplete() {
		// An empty server name, then a non-numeric port, each toast PROFILE_CREATE_FAILED and
		// leave the profile screen showing.
		saveProfile("", "8080");
		assertEquals(activity.getString(R.string.PROFILE_CREATE_FAILED), ShadowToast.getTextOfLatestToast());
		saveProfile("localhost", "port");
		assertEquals(2, ShadowToast.shownToastCount());
		assertNotNull(screen().findViewById(R.id.saveProfileButton));

		saveProfile("localhost", "8080");
		// Cancelling the password screen reopens the profile screen, prefilled with the saved
		// port.
		click(R.id.loginCancelButton);
		assertEquals("8080", ((TextView) screen().findViewById(R.id.serverPortInput)).getText().toString());
		click(R.id.profileCancelButton);
		assertTrue(activity.isFinishing());
	}

	@Test public void signsInToTheServer() throws Exception {
		signIn();
		assertFalse(screen().isShowing());
		assertTrue(CookieManager.getInstance().getCookie(serverUrl).startsWith("SESSION="));
	}

	@Test public void failedSignInsKeepThePasswordScreen() throws Exception {
		saveProfile("localhost", String.valueOf(server.getAddress().getPort()));
		login("ann", "wrong");
		// The wrong password reaches the server, which answers 401; that maps to
		// INVALID_CREDENTIAL.
		await(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(activity.getString(R.string.INVALID_CREDENTIAL), ShadowToast.getTextOfLatestToast());

		// An empty password is refused before any request is sent, so the toast shows without
		// waiting.
		login("ann", "");
		assertEquals(activity.getString(R.string.EMPTY_CREDENTIAL), ShadowToast.getTextOfLatestToast());

		click(R.id.loginCancelButton);
		int closedPort;
		// Binding port 0 and then closing the socket leaves a port with no listener, so connecting
		// there is refused and maps to HOST_NOT_REACHABLE.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		saveProfile("localhost", String.valueOf(closedPort));
		login("ann", "secret");
		// Three toasts by now: wrong credential, empty credential, then unreachable host.
		await(() -> ShadowToast.shownToastCount() == 3);
		assertEquals(activity.getString(R.string.HOST_NOT_REACHABLE), ShadowToast.getTextOfLatestToast());
		assertTrue(screen().isShowing());
		assertEquals(View.INVISIBLE, webView.getVisibility());
	}

	@Test public void resumeEndsTheSessionOnceItHasRunOut() throws Exception {
		signIn();
		// Idling the looper 29 minutes advances Robolectric's SystemClock while staying under the
		// 30-minute limit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
		controller.pause().resume();
		assertEquals(View.VISIBLE, webView.getVisibility());

		// Two more minutes makes 31, past the limit, so resume signs out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		controller.pause().resume();
		assertEquals(View.INVISIBLE, webView.getVisibility());
		assertEquals(activity.getString(R.string.timedoutAlert), ShadowToast.getTextOfLatestToast());
		assertNotNull(screen().findViewById(R.id.loginButton));
		assertTrue(new JSONObject(helper.runTask("/grant.txt")).has("error"));
	}

	@Test public void stopSignsOutAndDropsASignInUnderWay() throws Exception {
		signIn();
		controller.pause().stop().destroy();
		assertFalse(screen().isShowing());
		assertNull(CookieManager.getInstance().getCookie(serverUrl));
		// The helper outlives its activity but reads the shared singleton, which now has no
		// signed-in server.
		assertEquals("AUTH_STILL_PROCESSING", new JSONObject(helper.runTask("/grant.txt")).getString("error"));

		// A second activity takes over the singleton; its login is clicked and the activity
		// destroyed before the reply is handled.
		ActivityController<Grants> next = Robolectric.buildActivity(Grants.class).setup();
		login("ann", "secret");
		next.pause().stop().destroy();
		// Gives the sign-in thread time to answer; idling then runs its posted reply, which is
		// dropped because the activity is gone.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals("AUTH_STILL_PROCESSING", new JSONObject(helper.runTask("/grant.txt")).getString("error"));
	}

	@Test public void runTaskFetchesFromTheServerInTheSession() throws Exception {
		JSONObject before = new JSONObject(helper.runTask("/grant.txt"));
		assertEquals("AUTH_STILL_PROCESSING", before.getString("error"));
		assertEquals(activity.getString(R.string.AUTH_STILL_PROCESSING), before.getString("message"));

		signIn();
		JSONObject grant = new JSONObject(helper.runTask("/grant.txt"));
		assertEquals(200, grant.getInt("status"));
		assertEquals("grant 7", grant.getString("body"));
		// A missing file comes back as an ordinary 404 status, not as an error object.
		assertEquals(404, new JSONObject(helper.runTask("/missing.txt")).getInt("status"));
	}

	private void signIn() throws Exception {
		saveProfile("localhost", String.valueOf(server.getAddress().getPort()));
		login("ann", "secret");
		await(() -> webView.getVisibility() == View.VISIBLE);
	}

	private void saveProfile(String serverName, String port) {
		type(R.id.profileNameInput, "grants");
		type(R.id.serverNameInput, serverName);
		type(R.id.serverPortInput, port);
		click(R.id.saveProfileButton);
	}

	private void login(String user, String password) {
		type(R.id.userNameInput, user);
		type(R.id.passwordInput, password);
		click(R.id.loginButton);
	}

	private static Dialog screen() {
		// Each screen dismisses the last before showing, so the latest dialog is the current
		// sign-in screen.
		return ShadowDialog.getLatestDialog();
	}

	private static void type(int id, String text) {
		((TextView) screen().findViewById(id)).setText(text);
	}

	private static void click(int id) {
		screen().findViewById(id).performClick();
	}

	/** Lets the sign-in thread answer and the main looper handle it. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 10 ms for up to 10 s, idling the main looper so posted replies run, and
		// fails with "timed out" otherwise.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
