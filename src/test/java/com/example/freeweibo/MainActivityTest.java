/*
 * Drives MainActivity under Robolectric against a fresh LocalServer per test. Each test launches
 * the activity, lets the main looper run until the web view shows a proxied page, then checks one
 * behaviour: the menu, proxy discovery, rewriting of main-site URLs to the proxy, link handling,
 * rediscovery after faults, or the update dialog. Pages are checked through the last
 * loadDataWithBaseURL call that Robolectric's shadow records, whose data is the line the server
 * sends.
 */
package com.example.freeweibo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebViewClient;
import android.webkit.WebViewProvider;
import android.widget.FrameLayout;

import java.lang.reflect.Proxy;
import java.net.ResponseCache;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private static final String MAIN_SITE = "https://main-site.example";
	private LocalServer server;
	private MainActivity activity;
	private MainWebView webview;

	@Before
	public void serve() throws Exception
	{
		server = new LocalServer();
	}

	@After
	public void stop()
	{
		server.stop();
	}

	private void launch()
	{
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Child 0 of the content layout is the splash screen and child 1 is the web view, as the
		// launcher test checks.
		webview = (MainWebView) ((FrameLayout) activity.getContentView()).getChildAt(1);
	}

	private ShadowWebView.LoadDataWithBaseURL page_shown()
	{
		return shadowOf(webview).getLastLoadDataWithBaseURL();
	}

	// the page's line comes with its line break
	private void await_page(String data) throws InterruptedException
	{
		// The null check covers the time before any page is loaded; a page that never matches
		// fails with timed out.
		LocalServer.serve_until(() -> page_shown() != null && (data + "\n").equals(page_shown().data));
	}

	private Menu menu()
	{
		return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	@Test
	public void launcher_starts_main_activity_with_splash_screen_under_web_view()
	{
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.example.freeweibo");
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		// Clearing the default cache first shows that the launch itself installs an
		// HttpResponseCache.
		ResponseCache.setDefault(null);
		launch();
		assertTrue(ResponseCache.getDefault() instanceof HttpResponseCache);
		assertEquals("", activity.getTitle().toString());
		FrameLayout layout = (FrameLayout) activity.getContentView();
		assertTrue(layout.getChildAt(0) instanceof SplashScreen);
		assertEquals(webview, layout.getChildAt(1));
	}

	@Test
	public void menu_back_shows_only_while_web_view_can_go_back() throws Exception
	{
		launch();
		MenuItem back = menu().findItem(R.id.action_back);
		assertFalse(back.isVisible());
		shadowOf(webview).setCanGoBack(true);
		// The test relies on a progress report of 100, after setCanGoBack(true), for the back item
		// to appear.
		shadowOf(webview).getWebChromeClient().onProgressChanged(webview, 100);
		assertTrue(back.isVisible());
		menu().performIdentifierAction(R.id.action_back, 0);
		assertEquals(1, shadowOf(webview).getGoBackInvocations());
	}

	@Test
	public void menu_about_shows_release_manufacturer_model_and_version_name()
	{
		launch();
		menu().performIdentifierAction(R.id.action_about, 0);
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message.startsWith(activity.getString(R.string.about_message)));
		// The about message must end with the release, manufacturer, model and the version name
		// 1.0, separated by "; ".
		assertTrue(message.endsWith(Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + "; " + Build.MODEL + "; 1.0"));
	}

	@Test
	public void discovery_passes_over_failed_and_undecodable_data_and_keeps_the_last_proxy() throws Exception
	{
		// Threads alive before launch, so the final wait only looks at pool threads started
		// afterwards.
		Set<Thread> threads = Thread.getAllStackTraces().keySet();
		// With one undecodable answer and /missing/mb2 a 404, the first round gets no usable data
		// and so finds no proxy.
		server.undecodable_answers = 1;
		launch();
		// the first round finds no proxy: discovery runs again, but not at once
		LocalServer.serve_until(() -> server.count("/mb2") == 1 && server.count("/missing/mb2") == 1);
		// One wall-clock second with the looper running shows that no second round follows at
		// once.
		long second = System.currentTimeMillis() + 1000;
		LocalServer.serve_until(() -> System.currentTimeMillis() > second);
		assertEquals(1, server.count("/mb2"));
		// Advancing the looper's clock by a minute lets the delayed second round run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		// the first proxy listed does not answer: only the last one serves the page
		await_page("page /");
		// Each round asks both data urls, the missing one first, so two rounds make two requests
		// of each.
		assertEquals(2, server.count("/missing/mb2"));
		assertEquals(2, server.count("/mb2"));
		// the rounds' threads end
		LocalServer.serve_until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("pool-") && !threads.contains(t)));
	}

	@Test
	public void browsing_fetches_path_and_query_from_the_proxy() throws Exception
	{
		launch();
		await_page("page /");
		webview.loadUrl(MAIN_SITE + "/a/b?c=d");
		await_page("page /a/b?c=d");
		// The page is loaded as data with the loopback host as base URL; the mime type and charset
		// come from the server's Content-Type header.
		assertEquals("http://127.0.0.1", page_shown().baseUrl);
		assertEquals("text/html", page_shown().mimeType);
		assertEquals("ISO-8859-1", page_shown().encoding);
	}

	@Test
	public void links_to_internal_hosts_stay_and_others_open_the_browser() throws Exception
	{
		launch();
		await_page("page /");
		WebViewClient client = shadowOf(webview).getWebViewClient();
		// Main-site and loopback links return false, so the web view loads them itself; any other
		// host returns true and starts a browser intent instead.
		assertFalse(client.shouldOverrideUrlLoading(webview, MAIN_SITE + "/x"));
		assertFalse(client.shouldOverrideUrlLoading(webview, "http://127.0.0.1/x"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(client.shouldOverrideUrlLoading(webview, "https://other.example/x"));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://other.example/x", browser.getDataString());
	}

	@Test
	public void posts_go_to_the_proxied_url() throws Exception
	{
		launch();
		await_page("page /");
		// the test plays the web view engine, which Robolectric leaves out
		Object engine = ReflectionHelpers.getField(webview, "mProvider");
		List<Object> posted = new ArrayList<>();
		// The proxy records postUrl's first argument, the URL the web view hands the engine, and
		// forwards every call to the real provider.
		ReflectionHelpers.setField(webview, "mProvider", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebViewProvider.class}, (proxy, method, args) ->
		{
			if (method.getName().equals("postUrl"))
				posted.add(args[0]);
			return method.invoke(engine, args);
		}));
		webview.postUrl(MAIN_SITE + "/login?next=1", "a=b".getBytes());
		// The main-site host is swapped for the server's url, keeping the path and query.
		assertEquals(List.of(server.url + "/login?next=1"), posted);
	}

	/**
	 * Shared by the three fault tests: after /p?q=1 has started, the fault must make the app fetch
	 * the data file again (a second /mb2) and then show that same page through the proxy.
	 */
	private void assert_discovers_again_and_reloads(Runnable fault) throws Exception
	{
		launch();
		await_page("page /");
		shadowOf(webview).getWebViewClient().onPageStarted(webview, MAIN_SITE + "/p?q=1", null);
		fault.run();
		await_page("page /p?q=1");
		assertEquals(2, server.count("/mb2"));
	}

	@Test
	public void load_error_blanks_the_view_discovers_again_and_reloads() throws Exception
	{
		assert_discovers_again_and_reloads(() ->
		{
			shadowOf(webview).getWebViewClient().onReceivedError(webview, WebViewClient.ERROR_CONNECT, "refused", MAIN_SITE + "/p?q=1");
			// Before the reload, the view is blanked with an empty loadData.
			assertEquals("", shadowOf(webview).getLastLoadData().data);
		});
	}

	@Test
	public void page_fetch_error_discovers_again_and_reloads() throws Exception
	{
		assert_discovers_again_and_reloads(() ->
		{
			// the proxy stops answering
			webview.setProxyUrl("http://localhost:1");
			webview.loadUrl(MAIN_SITE + "/p?q=1");
		});
	}

	@Test
	public void menu_reload_discovers_again_and_reloads() throws Exception
	{
		assert_discovers_again_and_reloads(() -> menu().performIdentifierAction(R.id.action_reload, 0));
	}

	private AlertDialog new_version_dialog() throws Exception
	{
		// The default of 1 shows no dialog, as no_new_version_no_dialog checks; 2 makes the data
		// announce an update once discovery has read it.
		server.live_app_version_code = 2;
		launch();
		await_page("page /");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.new_version), shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	@Test
	public void new_version_download_hands_the_apk_to_the_installer() throws Exception
	{
		new_version_dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LocalServer.serve_until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The installer's file URI points at the downloaded file, whose bytes must equal what the
		// server sent.
		assertArrayEquals(LocalServer.APK, Files.readAllBytes(Paths.get(installer.getData().getPath())));
	}

	@Test
	public void new_version_download_failing_opens_the_browser_on_the_app_url() throws Exception
	{
		// With apk false the server answers 404 for /app.apk, so the download fails and the app
		// opens the URL itself, with no type, in a browser.
		server.apk = false;
		new_version_dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LocalServer.serve_until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(server.url + "/app.apk", browser.getDataString());
		assertNull(browser.getType());
	}

	@Test
	public void no_new_version_no_dialog() throws Exception
	{
		launch();
		await_page("page /");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
