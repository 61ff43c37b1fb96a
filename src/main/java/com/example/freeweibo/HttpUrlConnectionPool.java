/*
 * Downloads several URLs at once and passes each body to a subclass as it arrives, stopping at the
 * first one the subclass accepts. All the work happens inside the constructor, which blocks its
 * caller. Results are taken in completion order, not submission order, and afterwards every task
 * is cancelled and the pool shut down.
 */
package com.example.freeweibo;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class HttpUrlConnectionPool
{
	protected static final String TAG = "HttpsUrlConnectionPool";
	
	public HttpUrlConnectionPool(final String[] urls)
	{			
		// One thread per URL so all downloads run together; an empty array makes
		// newFixedThreadPool throw IllegalArgumentException.
		ExecutorService e = Executors.newFixedThreadPool(urls.length);
		CompletionService<String> ecs = new ExecutorCompletionService<String>(e);
		List<Future<String>> futures = new ArrayList<Future<String>>(urls.length);
		
		// add task
		try
		{
			for (final String url : urls)
			{
				Callable<String> task = new Callable<String>()
				{
					public String call() throws Exception
					{
						return getHttpsURLConnectionResponse(url);
					}
				};
				// submit to completion service
				futures.add(ecs.submit(task));
			}
			
			// Runs once per task; take blocks until the next download finishes, so the fastest one
			// is handled first. If every response is rejected the loop simply ends.
			for (int i = 0; i < futures.size(); i++)
			{
				try
				{
					Future<String> take_future = ecs.take();
					String response = take_future.get();
					
					// it is up to the handleResponse to decide to accept this
					// result and thus fire its callbacks etc...
					if (handleResponse(response))
						return;
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
				catch (ExecutionException e1)
				{	
					e1.printStackTrace();
				}
			}
		}
		finally
		{
			for (Future<String> f : futures)
			{
				// Interrupts downloads still running after an early return.
				f.cancel(true);
			}
			// let the threads end
			e.shutdown();
		}
	}
	
	/**
	 * Receives null for a failed download; returning true stops the remaining results from being
	 * handled.
	 */
	protected abstract boolean handleResponse(String data_encoded);
	
	private String getHttpsURLConnectionResponse(String url)
	{
		String data = null;
		try
		{
			URL data_url = new URL(url + "?" + System.currentTimeMillis());
			Log.i(TAG, url);
			HttpURLConnection conn = (HttpURLConnection) data_url.openConnection();
			
			// The property is process-wide, so it also affects the other downloads running in
			// parallel. The connection is only made by getInputStream, after this is set.
			if (data_url.getHost().equals("raw.githubusercontent.com"))
			{		
				// SNI is turned off for this host
				System.setProperty("jsse.enableSNIExtension", "false");
			}
			else
			{	
				System.setProperty("jsse.enableSNIExtension", "true");
			}
		
			conn.setUseCaches(false);
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			
			BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line = null;
			data = "";
			// Lines are joined without separators; any IOException turns the result into null.
			while ((line = r.readLine()) != null)
				data += line;		
			r.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			data = null;
		}
		
		return data;
	}
}
