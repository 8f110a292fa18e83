package com.ralvelix.shop.utils.cache;

import android.content.Context;
import android.widget.ImageView;

import com.ralvelix.shop.volley.VolleySingleton;

/**
 * Loads an image URL into an ImageView, through VolleySingleton's request queue and bitmap cache.
 */
public class ImageLoader {

	private static ImageLoader instance;

	private Context context;

	private ImageLoader(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized ImageLoader getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new ImageLoader(context);
		}
		return instance;
	}

	/**
	 * Shows the image at url in imageView once it has loaded. onlyFromCache is not used: a
	 * cached image shows at once, any other is fetched.
	 */
	public void DisplayImage(String url, ImageView imageView, boolean onlyFromCache) {
		VolleySingleton.getInstance(context).displayImage(imageView, url, 0, 0);
	}
}
