/*
 * Fetches one URL in the background, reporting progress as lines arrive, and on the UI thread
 * passes the body with its MIME type and encoding to the subclass. The body is null if the request
 * or the read failed.
 */
package com.example.freeweibo;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public abstract class MainUrlConnection extends AsyncTask<String, Integer, Void>
{
	protected static final String TAG = "MainUrlConnection";
	private String data;
	private String mime_type = "text/html", encoding = "UTF-8";
	
	@Override
	protected Void doInBackground(String... urls)
	{
		// Turned off for every page fetch; RetrieveDataTask turns it back on when it finishes.
		System.setProperty("jsse.enableSNIExtension", "false");
		
		AndroidHttpClient http_client = AndroidHttpClient.newInstance(System.getProperty("http.agent"));
		HttpGet request = new HttpGet(urls[0]);
		Log.i(TAG, "HttpGet: "+request.getURI().toString());
		try
		{
			HttpResponse response = http_client.execute(request);
			InputStream is = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			
			// take mime type and encoding from the Content-Type header
			if (response.getEntity().getContentType() != null
					&& response.getEntity().getContentType().getValue() != null)
			{
				mime_type = response.getEntity().getContentType().getValue();
				Log.i(TAG, "mime_type: " + mime_type);
				// Splits e.g. "text/html; charset=gbk" into MIME type "text/html" and encoding
				// "gbk". Without a header the defaults text/html and UTF-8 are kept; without a ';'
				// only the MIME type changes.
				if (mime_type.contains(";"))
				{
					String [] mime_type_chunks = mime_type.split(";", 2);
					mime_type = mime_type_chunks[0].trim();
					encoding = mime_type_chunks[1].trim();
					Log.i(TAG, "mime_type: " + mime_type);
					Log.i(TAG, "encoding: " + encoding);
					if (encoding.contains("="))
					{	
						encoding = encoding.split("=", 2)[1].trim();
						Log.i(TAG, "encoding: " + encoding);
					}
				}
			}
			
			try
			{
				long content_length = response.getEntity().getContentLength();
				float progress = 0;
				String line = null;
				data = "";
				while ((line = reader.readLine()) != null)
				{
					data += line + "\n";
					// content length is not positive when unknown
					if (content_length > 0) progress = (data.length()*100)/content_length;
					else progress+=0.02; // estimate progress
					publishProgress((int)progress);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// a page cut short is a failed fetch
				data = null;
			}
			finally
			{
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Closed on every path because each task creates its own client.
			http_client.close();
		}
		
		return null;
	}
	
	protected abstract void handleResponse(String data, String mime_type, String encoding);
	
	protected void onPostExecute(Void v)
	{
		// data is also null when execute itself threw, since it is only set once reading starts.
		handleResponse(data, mime_type, encoding);
	}
}
