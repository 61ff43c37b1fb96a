/*
 * Downloads the file at the first URL given into update.apk in the external cache directory on a
 * background thread. Then, on the main thread, it starts the package installer on that file, or
 * calls the subclass's onFailure when an IOException left no file.
 */
package com.example.freeweibo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public abstract class SelfUpdateAppTask extends AsyncTask<String, Void, File>
{
	private Context context;

	public SelfUpdateAppTask(Context context)
	{
		this.context = context;
	}

	@Override
	protected File doInBackground(String... urls)
	{
		// the package installer must be able to read the file
		File apk = new File(context.getExternalCacheDir(), "update.apk");
		try
		{
			// a bad status throws here
			InputStream is = new URL(urls[0]).openStream();
			try
			{
				OutputStream os = new FileOutputStream(apk);
				try
				{
					byte[] buffer = new byte[8192];
					int length;
					// Copies 8 KB at a time until read returns -1; the finally blocks close the
					// output, then the input, even when a write throws.
					while ((length = is.read(buffer)) != -1)
						os.write(buffer, 0, length);
				}
				finally
				{
					os.close();
				}
			}
			finally
			{
				is.close();
			}
			return apk;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(File apk)
	{
		if (apk == null)
		{
			onFailure();
			return;
		}

		// hand the downloaded app to the package installer
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// The context may be any Context, not only an Activity, and starting an activity from
		// outside an Activity needs a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	protected abstract void onFailure();
}
