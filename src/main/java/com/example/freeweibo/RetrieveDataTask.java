/*
 * Fetches the proxy and app version data in the background from all data URLs in parallel and
 * keeps the first response that decodes and parses. A response is reversed, Base64-decoded as
 * UTF-8, reversed again and read as JSON. On the UI thread it then reports the live app version,
 * if complete, and either the proxy URL or that none was found.
 */
package com.example.freeweibo;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RetrieveDataTask extends AsyncTask<Void, Integer, Void>
{
	protected static final String TAG = "RetrieveDataTask";
	
	private String proxy_url;
	private String live_app_url;
	private int live_app_version_code;	
	private String[] data_urls;

	public RetrieveDataTask(String[] data_urls)
	{
		this.data_urls = data_urls;
	}
	
	@Override
	protected Void doInBackground(Void... params)
	{	
	    // The constructor blocks until a response is accepted or all have failed, so nothing else
	    // is needed here.
	    new HttpUrlConnectionPool(data_urls)
		{	
			@Override
			protected boolean handleResponse(String data_encoded)
			{
				boolean success = false;
				// a failed download gives no data
				if (data_encoded == null)
					return success;
				try
				{	
					Log.i(HttpUrlConnectionPool.TAG, "data_encoded: " + data_encoded);
					data_encoded = new StringBuilder(data_encoded).reverse().toString();
					Log.i(HttpUrlConnectionPool.TAG, data_encoded);
					data_encoded = new String(Base64.decode(data_encoded, Base64.DEFAULT), "UTF-8");
					Log.i(HttpUrlConnectionPool.TAG, data_encoded);
					data_encoded = new StringBuilder(data_encoded).reverse().toString();
					Log.i(HttpUrlConnectionPool.TAG, data_encoded);						
					JSONObject json_response = new JSONObject(data_encoded);
					success = setDataFromJson(json_response);
					if (success)
						Log.i(HttpUrlConnectionPool.TAG, "success");	
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				
				// A false result lets the pool try the next response; any decoding or parsing
				// failure gives false.
				return success;
			}
		};
		
		return null;
	}

	private synchronized boolean setDataFromJson(JSONObject json)
	throws JSONException, MalformedURLException
	{
		JSONArray proxy_urls = json.getJSONArray("proxy_urls");
		// Each entry must parse as a URL and the last one wins. An empty array still returns true,
		// which stops the pool with no proxy set.
		for (int i = 0; i < proxy_urls.length(); i++)
		{
			String proxy_url = proxy_urls.getString(i);
			Log.i(TAG, proxy_url);
			URL url = new URL(proxy_url);
			// the last one is kept
			this.proxy_url = url.toString();
		}
		
		// A missing key throws JSONException, so the response is rejected even though proxy_url
		// may already be set.
		live_app_version_code = json.getInt("live_app_version_code");
		live_app_url = json.getString("live_app_url");
		
		return true;
	}
	
	@Override
	protected void onPostExecute(Void v)
	{
		// turn SNI back on
		System.setProperty("jsse.enableSNIExtension", "true");
		
		// A zero version code or missing URL means no version data was accepted.
		if (live_app_version_code > 0 && live_app_url != null)
		{	
			useLiveAppVersion(live_app_version_code, live_app_url);
		}
		
		if (proxy_url != null)
		{	
			useProxyURL(proxy_url);
		}
		else
		{
			noProxyFound();
		}
	}
	
	protected abstract void useLiveAppVersion(
		int live_app_version_code,
		String live_app_url);
	
	protected abstract void useProxyURL(String proxy_url);
	
	protected abstract void noProxyFound();
}
