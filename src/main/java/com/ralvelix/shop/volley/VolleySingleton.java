/*
 * Keeps one Volley request queue and one image loader for the whole process, built on the first
 * getInstance call. Plain requests go through addRequestQueue or getRequestQueue. displayImage
 * sends image fetches through an ImageLoader backed by a small in-memory bitmap cache keyed by
 * URL.
 */
package com.ralvelix.shop.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class VolleySingleton{
    private static VolleySingleton mInstance;
    private RequestQueue mRequestQueue;
    private ImageLoader imageLoader;
	private LruCache<String, Bitmap> mCache;
	private ImageLoader.ImageCache imageCache;
    
	private VolleySingleton(Context context){
		 mRequestQueue = Volley.newRequestQueue(context);
		 mRequestQueue.start();
		 // LruCache counts entries by default, since its sizeOf returns 1, so this holds at most
		 // 30 bitmaps whatever their byte size, and the least recently used one is dropped first.
		 mCache = new LruCache<String, Bitmap>(30);
		  imageCache=new ImageLoader.ImageCache() {
			            public void putBitmap(String url, Bitmap bitmap) {
			                    mCache.put(url, bitmap);
			            }
			           
			            public Bitmap getBitmap(String url) {
			                    return mCache.get(url);
			            }
			        };
		 imageLoader = new ImageLoader(mRequestQueue, imageCache);

	}
	    
	public static VolleySingleton getInstance(Context context) {
		// Only the first caller's context is used, and it is reduced to the application context;
		// contexts passed on later calls are ignored.
		if (mInstance == null){
			mInstance = new VolleySingleton(context.getApplicationContext());
		}
        return mInstance;
    }
	
	public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public void addRequestQueue(Request request) {
    	mRequestQueue.add(request);
    }

    /**
     * imageUrl is also the cache key. placeHolderImg shows while loading and
     * errorImg shows on failure.
     */
    public void displayImage(ImageView imageView,String imageUrl,int placeHolderImg,int errorImg){
    	ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView,placeHolderImg,errorImg);
        imageLoader.get(imageUrl,listener);
    }
   
}
