/*
 * A vertical layout with a background, 10 px padding, the given image and below it an
 * indeterminate spinner, shown while the first page loads.
 */
package com.example.freeweibo;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class SplashScreen extends LinearLayout
{
	public SplashScreen(Context context, int image, int background)
	{
		super(context);

		this.setBackgroundResource(background);
		this.setOrientation(VERTICAL);
		this.setPadding(10, 10, 10, 10);

		// the image
		ImageView iv = new ImageView(context);
		iv.setImageResource(image);
		this.addView(iv);

		ProgressBar progressBar =
				new ProgressBar(context);
		this.addView(progressBar);
	}
}
