/*
 * Builds a LocalServer, whose constructor points data_urls at itself, then looks up the launcher's
 * activity class through the package manager and sets it up under Robolectric. It prints which
 * view lies under the web view, waits through serve_until for the first page loaded as data, and
 * prints that page with its base URL, type and encoding before stopping the server.
 */
package com.example.freeweibo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/*
 * Starts the app as the launcher does, under Robolectric, which stands in for
 * the phone here, with its data urls on a LocalServer, and prints what it shows.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		LocalServer server = new LocalServer();
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> activity_class = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(activity_class, launcher).setup().get();
		// The cast holds only while the launcher activity is MainActivity, which provides
		// getContentView.
		ViewGroup layout = (ViewGroup) ((MainActivity) activity).getContentView();
		ShadowWebView webview = shadowOf((android.webkit.WebView) layout.getChildAt(1));
		System.out.println(activity_class.getSimpleName() + " shows " + layout.getChildAt(0).getClass().getSimpleName()
			+ " under its web view, finding the proxy at " + server.url);
		// Fails with timed out if no page comes within about 20 seconds.
		LocalServer.serve_until(() -> webview.getLastLoadDataWithBaseURL() != null);
		ShadowWebView.LoadDataWithBaseURL page = webview.getLastLoadDataWithBaseURL();
		System.out.println("the web view shows (" + page.baseUrl + ", " + page.mimeType + ", " + page.encoding + "): " + page.data);
		server.stop();
	}
}
