/*
 * A web view that keeps links to internal hosts inside itself and hands all others to the
 * subclass. It fetches pages itself through MainUrlConnection rather than letting the web view
 * load them. Internal hosts start as the main site; once setProxyUrl is called the proxy host
 * joins them and internal addresses are rewritten onto the proxy. Page events and errors are
 * forwarded to abstract hooks, and the last started URL is kept so a failed page can be requested
 * again.
 */
package com.example.freeweibo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("SetJavaScriptEnabled")
public abstract class MainWebView extends WebView
{
	protected static final String TAG = "MainWebView";
	protected String last_page_started_url;
	private String proxy_url;
	private List<String> internal_hosts;
	private String main_url;
	
	public MainWebView(Context context, String main_url)
	{
		super(context);
		
		// save settings we might need later
		this.main_url = main_url;
		
		// hosts that are loaded inside this webview
		setInternalHosts(new String[] {main_url});
		
		// get settings object to allow configuration
		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);
		setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				MainWebView.this.onProgressChanged(progress);
			}
		});

		// keep internal links in this webview, send others to the browser
		setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				// Recorded for MainActivity, which reloads this URL after an error or a reload.
				last_page_started_url = url;
				MainWebView.this.onPageStarted(url);
			}
			
			@Override
			public void onPageFinished(WebView view, String url)
			{
				MainWebView.this.onPageFinished(url);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failing_url)
			{
				MainWebView.this.onReceivedError(failing_url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				Uri uri = Uri.parse(url);

				boolean externalUrl = true;
				// Returning false lets the web view load the URL itself; true means it was handed
				// to externalUrlActivity. A URL without a host is treated as external.
				if (internal_hosts.contains(uri.getHost()))
				{
					// allow webview to go anywhere within an internal host
					
					// clear view even if we let it handle this url
					clearView();					
					externalUrl = false;
				}
				else
				{
					// external url (to browser)
					externalUrlActivity(url);
				}

				return externalUrl;
			}
			
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url)
			{
				// requests are not intercepted
				return null;
			}
		});
	}
	
	protected abstract void onProgressChanged(int progress);
	
	protected abstract void onPageStarted(String url);
	
	protected abstract void onPageFinished(String url);
	
	protected abstract void onReceivedError(String failing_url);
	
	protected abstract void externalUrlActivity(String url);
	
	public String getLastPageStartedUrl()
	{
		return last_page_started_url;
	}
	
	public void setProxyUrl(String proxy_url)
	{
		this.proxy_url = proxy_url;
		
		// the proxy host is internal too
		setInternalHosts(new String[] {main_url, proxy_url});
	}
	
	@Override
	public void loadUrl(String in_url)
	{
		String url = getProxiedURL(in_url);
		Uri uri = Uri.parse(url);
		// Used as base URL so relative links in the page resolve against the proxy host, which
		// setProxyUrl has made internal.
		final String base_url = uri.getScheme() + "://" + uri.getHost();
		
		Log.i(TAG, "loadUrl: " + url);
		
		new MainUrlConnection()
		{
			@Override
			protected void handleResponse(String data, String mime_type, String encoding)
			{
				// a failed fetch is a load error of the page it was for
				if (data == null)
				{
					// The original, unrewritten URL is stored so that a retry rewrites it again
					// with whatever proxy is then current.
					last_page_started_url = in_url;
					MainWebView.this.onReceivedError(url);
					return;
				}
				// forward this to the webview
				loadDataWithBaseURL(base_url, data, mime_type, encoding, null);
			}
			
			@Override
			protected void onProgressUpdate(Integer... progress)
			{
				MainWebView.this.onProgressChanged(progress[0]);
			}
		}.execute(url);
	}

	@Override
	public void postUrl (String in_url, byte[] postData)
	{
		String url = getProxiedURL(in_url);
		// Posts go through the web view directly, without MainUrlConnection; only the address is
		// rewritten.
		super.postUrl(url, postData);
	}

	private String getProxiedURL(String in_url)
	{
		// only rewrite once a proxy is known
		if (proxy_url != null)
		{	
			// does the url point to an internal host?
			try {
				URL url = new URL(in_url);
				if (internal_hosts.contains(url.getHost()))
				{
					// rebuild it like proxy_url + path [+ query]
					// this method always rewrites scheme and host (this is
					// really the purpose )
					String proxied_url = proxy_url;
					proxied_url += url.getPath();
					if (url.getQuery() != null)
					{	
						proxied_url += "?" + url.getQuery();
					}
					in_url = proxied_url;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return in_url;
	}
	
	private void setInternalHosts(String[] internal_urls) {
		// The list is replaced, not extended, so only the main site and the current proxy are ever
		// internal.
		internal_hosts = new ArrayList<String>();
		for (int i = 0; i < internal_urls.length; i++) {
			internal_hosts.add(Uri.parse(internal_urls[i]).getHost());
		}
	}
}
