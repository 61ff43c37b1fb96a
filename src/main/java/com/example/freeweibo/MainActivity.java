/*
 * Shows a splash screen under a transparent web view, then asks RetrieveDataTask for a proxy
 * address before loading the main site through it. When no proxy is found it retries every five
 * seconds. A load error or the reload menu item fetches the proxy data again and reloads the last
 * started page. The same fetch reports an app version code, and if it is higher than the installed
 * one a dialog offers a download through SelfUpdateAppTask, falling back to the browser on
 * failure.
 */
package com.example.freeweibo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends ActionBarActivity
{
	protected static final String TAG = "MyActivity";
	private Menu menu;
	private MainWebView webview;
	private String main_url = "https://main-site.example";
	private String[] data_urls = {
		"https://raw.githubusercontent.com/example/z/master/mb2",
		"https://s3.amazonaws.com/_._/mb2"
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// the data urls can be set, e.g. to a server on this machine
		if (System.getProperty("data_urls") != null)
			data_urls = System.getProperty("data_urls").split(",");

		// hide title
		setTitle("");

		// placeholder to later display splashscreen graphic
		FrameLayout layout = new FrameLayout(this);

		// display the splashscreen
		SplashScreen splash_screen = new SplashScreen(this, R.drawable.freeweibo, R.drawable.freeweibo_bg);
		// Added first, so it lies beneath the web view and shows through until the page draws.
		layout.addView(splash_screen);

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_PROGRESS);

		webview = new MainWebView(this, main_url)
		{
			@Override
			protected void externalUrlActivity(String url)
			{
				// external url activity
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}

			@Override
			protected void onProgressChanged(int progress)
			{
				// Window progress runs from 0 to 10000, so page progress 0 to 100 is scaled, e.g.
				// 37 becomes 3700. Back-button visibility is refreshed here because navigation
				// history changes as pages load.
				MainActivity.this.setProgress(progress * 100);
				MainActivity.this.setBackButtonVisibility();
			}

			@Override
			protected void onPageStarted(String url)
			{
			}

			@Override
			protected void onPageFinished(String url)
			{
			}

			@Override
			protected void onReceivedError(String failing_url)
			{
				Log.i(TAG, "onReceivedError: " + failing_url);
				// The failed page is replaced by an empty one before the proxy data is fetched
				// again.
				MainActivity.this.webview.loadData("", "text/html", "UTF-8");
				MainActivity.this.webview.clearView();
				
				// set data from scratch after error (e.g. from a blocked proxy)
				retrieveData(MainActivity.this.webview.getLastPageStartedUrl());
			}
		};
		
		// Colour 0 is fully transparent.
		webview.setBackgroundColor(0);
		layout.addView(webview);
		setContentView(layout);
		retrieveData(main_url);
		installHttpCache();
	}
	
	public View getContentView()
	{
        // The first child of the content frame, which is the FrameLayout set in onCreate.
        return ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    }

	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	protected void setBackButtonVisibility()
	{
		// menu stays null until onCreateOptionsMenu has run, and this is also called from progress
		// updates before then.
		if (menu != null)
		{
			MenuItem action_back = menu.findItem(R.id.action_back);
			action_back.setVisible(webview != null && webview.canGoBack());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		this.menu = menu;
		setBackButtonVisibility();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;
		int id = item.getItemId();

		switch (id)
		{
		case R.id.action_back:
			// should be visible only when the webview can go back
			webview.goBack();
			Log.i(TAG, "goBack, now at: " + webview.getUrl());
			break;
		case R.id.action_reload:
			webview.stopLoading();
			webview.clearView();
			// re-retrieve the proxy url and reload with it
			retrieveData(webview.getLastPageStartedUrl());
			break;
		case R.id.action_about:
			String message = getString(R.string.about_message);
			message += "\r\n";
			message += "\r\n" + Build.VERSION.RELEASE;
			message += "; " + Build.MANUFACTURER;
			message += "; " + Build.MODEL;
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				message += "; " + pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			new AlertDialog.Builder(this)
			.setTitle(R.string.action_about)
			.setMessage(message)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener()
                {
					public void onClick(DialogInterface dialog, int which)
					{
						/* nothing */
					}
                }).setIcon(R.drawable.ic_menu_info_details)
                .show();
			// fall through
		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}
	
	private void installHttpCache() {
	    try {
	        long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
	        File httpCacheDir = new File(getCacheDir(), "http");
	        // Looked up by reflection so that a missing class only logs a message instead of
	        // failing.
	        Class.forName("android.net.http.HttpResponseCache")
	            .getMethod("install", File.class, long.class)
	            .invoke(null, httpCacheDir, httpCacheSize);
	    } catch (Exception httpResponseCacheNotAvailable) {		    	
	    	Log.i(TAG, "HTTP response cache installation failed:" + httpResponseCacheNotAvailable);
	    }
	}
	
	private void retrieveData(final String url_to_proxy)
	{
		// Each call starts a new background fetch; its callbacks run on the UI thread after it
		// finishes.
		new RetrieveDataTask(data_urls)
		{
			@Override
			protected void useLiveAppVersion(
				int live_app_version_code,
				final String live_app_url)
			{
				Log.i(TAG, "live_app_version_code: " + live_app_version_code);
				// get the current version code
				try
				{
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					int my_version_code = pInfo.versionCode;

					Log.i(TAG, "versionCode: " + my_version_code);
					
					// Only a strictly higher remote version code shows the dialog.
					if (my_version_code < live_app_version_code)
					{	
						// there is new app version available
						new AlertDialog.Builder(MainActivity.this)
						.setTitle(R.string.new_version)
						.setMessage(R.string.new_version_message)
						.setPositiveButton(R.string.download,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								SelfUpdateAppTask self_update = new SelfUpdateAppTask(MainActivity.this)
								{		
									@Override
									protected void onFailure()
									{
										// external url activity (to browser)
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(live_app_url));
										startActivity(intent);
									}
								};
								
								self_update.execute(live_app_url);
							}
						})
						.setNegativeButton(R.string.later,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								/* nothing */
							}
						}).setIcon(R.drawable.ic_menu_info_details)
						.show();
					}
				}
				catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}		
			}
			
			@Override
			protected void useProxyURL(String proxy_url)
			{
				MainActivity.this.setProgressBarIndeterminateVisibility(false);
				// The proxy must be set first so that loadUrl rewrites the page address onto it.
				MainActivity.this.webview.setProxyUrl(proxy_url);
				MainActivity.this.webview.loadUrl(url_to_proxy);
			}
			
			@Override
			protected void noProxyFound()
			{
				// try again after a while
				MainActivity.this.webview.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						retrieveData(url_to_proxy);
					}
				}, 5000);
			}
		}.execute();
	}

}
