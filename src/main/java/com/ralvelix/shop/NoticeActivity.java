/*
 * Edits the shop notice: its text and up to five images. onCreate reads merchantID and calls
 * queryNotice, which fills etNotice and the imgUrls list that the inner ImageAdapter shows in the
 * grid. updateNotice saves the text through Volley. Adding an image opens the gallery;
 * onActivityResult compresses the picked photo into a cache file, and uploadImage posts it with
 * FormFile on a worker thread and reports back through handler. A successful upload also triggers
 * queryNotice, so the grid picks up the new image.
 */
package com.ralvelix.shop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvelix.shop.utils.CommonMethod;
import com.ralvelix.shop.utils.Constant;
import com.ralvelix.shop.utils.FormFile;
import com.ralvelix.shop.utils.ImageTools;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.utils.cache.ImageLoader;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 店铺公告: the shop's notice text and its images (at most five, shown by the home carousel).
 * Every saved change sets the preference noticeChanged to "true", so that home reloads them.
 */
public class NoticeActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code that ties the gallery pick in onClick to its result in onActivityResult.
	 */
	private static final int CHOOSE_PICTURE = 13;
	/**
	 * Compared with imgUrls.size() before the gallery opens; with five images loaded, the picture
	 * button only shows a toast.
	 */
	private static final int MAX_IMAGES = 5;

	private EditText etNotice;
	private GridView gridView;
	/**
	 * Image URLs from the last queryNotice response; the grid reads it, and uploadImage derives
	 * the next urlOrder from its size.
	 */
	private ArrayList<String> imgUrls = new ArrayList<String>();
	private ImageAdapter adapter;
	private String merchantID;

	/**
	 * Receives uploadImage's outcome on the main thread: what 0 means the server answered status
	 * "1", and any other value means failure. On success it marks noticeChanged and reloads the
	 * notice.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			hideProgressDialog();
			if (msg.what == 0) {
				SharedPreferencesUtil.getInstance(NoticeActivity.this).putKey("noticeChanged", "true");
				Toast.makeText(NoticeActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
				queryNotice();
			} else {
				Toast.makeText(NoticeActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);
		HRTApplication app = (HRTApplication) getApplication();
		app.activies.add(this);
		merchantID = SharedPreferencesUtil.getInstance(this).getKey("merchantID");
		etNotice = (EditText) findViewById(R.id.et_notice);
		findViewById(R.id.ib_back).setOnClickListener(this);
		findViewById(R.id.btn_notice).setOnClickListener(this);
		findViewById(R.id.iv_picture).setOnClickListener(this);
		gridView = (GridView) findViewById(R.id.gridview);
		adapter = new ImageAdapter(this);
		gridView.setAdapter(adapter);
		queryNotice();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;
		case R.id.btn_notice:
			updateNotice();
			break;
		case R.id.iv_picture:
			// Blocks a sixth image before the gallery is even opened.
			if (imgUrls.size() >= MAX_IMAGES) {
				Toast.makeText(this, "最多上传" + MAX_IMAGES + "张图片", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT);
			// Asks for any image from the device's external media.
			openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(openAlbumIntent, CHOOSE_PICTURE);
			break;
		}
	}

	private void queryNotice() {
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if ("1".equals(response.getString("status"))) {
						// optString gives an empty text when introduce is missing instead of
						// throwing.
						etNotice.setText(response.optString("introduce"));
						// If imgList is missing, this throws after the text is already set, so the
						// old images stay in the grid.
						JSONArray imgList = response.getJSONArray("imgList");
						// Cleared before refilling, so reloading after each upload does not
						// duplicate URLs.
						imgUrls.clear();
						for (int i = 0; i < imgList.length(); i++) {
							imgUrls.add(imgList.getJSONObject(i).getString("imgUrl"));
						}
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(getApplicationContext(), "网络连接不佳", Toast.LENGTH_SHORT).show();
			}
		};
		try {
			JSONObject json = new JSONObject();
			// The notice requests send the merchant under the key merchanId.
			json.put("merchanId", merchantID);
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
					Constant.URL_QUERY_NOTICE, json, listener, errorListener);
			// 10 s timeout and zero retries, so a slow save is not sent twice.
			request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
			VolleySingleton.getInstance(this).addRequestQueue(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateNotice() {
		String introduce = etNotice.getText().toString().trim();
		// Empty text is rejected before any request or dialog.
		if (CommonMethod.isEmpty(introduce)) {
			Toast.makeText(this, "公告内容不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		showProgressDialog("");
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				hideProgressDialog();
				// optString means a missing status counts as a failed save instead of throwing.
				if ("1".equals(response.optString("status"))) {
					SharedPreferencesUtil.getInstance(NoticeActivity.this).putKey("noticeChanged", "true");
					Toast.makeText(getApplicationContext(), "保存成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideProgressDialog();
				Toast.makeText(getApplicationContext(), "网络连接不佳", Toast.LENGTH_SHORT).show();
			}
		};
		try {
			JSONObject json = new JSONObject();
			json.put("merchanId", merchantID);
			json.put("introduce", introduce);
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
					Constant.UPDATE_NOTICE_INTRODUCE_URL, json, listener, errorListener);
			request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
			VolleySingleton.getInstance(this).addRequestQueue(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CHOOSE_PICTURE && resultCode == RESULT_OK && data != null) {
			// Turns the picked content URI into a file path through the CommonMethod helpers.
			String path = CommonMethod.getPathFromPhoto(getApplicationContext(),
					CommonMethod.imageuri(data.getData(), this));
			Bitmap bitmap = ImageTools.compressImage(ImageTools.getimage(path, 400.0F, 480.0F));
			// The photo is staged in the app cache directory under the fixed name notice, and
			// uploadImage is given dir + "/notice.jpg"; each pick reuses that name.
			String dir = getCacheDir().getAbsolutePath();
			ImageTools.savePhotoToSDCard(bitmap, dir, "notice");
			uploadImage(dir + "/notice.jpg");
			return;
		}
		// Results that are not a successful gallery pick go to the default handling.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void uploadImage(final String path) {
		showProgressDialog("正在上传..");
		// The new image's position is one past the current count: with three images loaded,
		// urlOrder is "4". It is computed on the main thread before the worker starts.
		final String urlOrder = String.valueOf(imgUrls.size() + 1);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("merchanId", merchantID);
					params.put("urlOrder", urlOrder);
					// Multipart post of the params plus the staged file; the call blocks, which is
					// why it runs off the main thread.
					String response = FormFile.post(Constant.ADD_NOTICE_IMG_URL, params,
							new FormFile("notice.jpg", new File(path), "qwe", null));
					String status = new JSONObject(response).getString("status");
					handler.sendEmptyMessage("1".equals(status) ? 0 : 1);
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception, including an unparsable reply, is reported as a failed
					// upload.
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		HRTApplication app = (HRTApplication) getApplication();
		app.activies.remove(this);
		super.onDestroy();
	}

	/**
	 * Reads the outer imgUrls directly, so calling notifyDataSetChanged after the list changes is
	 * enough to refresh the grid.
	 */
	private class ImageAdapter extends BaseAdapter {
		private Context context;

		ImageAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return imgUrls.size();
		}

		@Override
		public Object getItem(int position) {
			return imgUrls.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled view when there is one; new cells are full width, 200 px high
			// and centre-cropped.
			ImageView iv = (ImageView) convertView;
			if (iv == null) {
				iv = new ImageView(context);
				iv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			ImageLoader.getInstance(context).DisplayImage(imgUrls.get(position), iv, false);
			return iv;
		}
	}
}
