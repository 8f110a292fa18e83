/*
 * On start, ListTask posts a two-day date range to the history address and copies the reply into
 * histertorInfos, which ReceiptAdapter draws. A row's button stores that row in current and shows
 * pop_layout, whose buttons launch the camera or the image picker. onActivityResult writes the
 * chosen picture to a file named after current's PKID and hands it to UploadTask. A successful
 * upload runs ListTask again, so the row's upload state comes from the server. current and
 * histertorInfos are touched only in click handlers, onActivityResult and onPostExecute, all on
 * the main thread.
 */
package com.talmevan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvelix.shop.HRTApplication;
import com.ralvelix.shop.R;
import com.talmevan.bean.HistertorInfo;
import com.talmevan.utils.Constant;
import com.talmevan.utils.JsonUtil;
import com.talmevan.utils.MyHttp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Yesterday's and today's transactions with their signed-receipt state. For a transaction the user
 * takes a photo or picks one from the album; it is stored under HRTApplication.cache_root_path and
 * uploaded for the transaction's PKID, and the list then shows it uploaded.
 */
public class ReceiptItemActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Request codes told apart in onActivityResult, where any code other than REQUEST_CAMERA takes
	 * the album path that reads a content URI.
	 */
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_ALBUM = 2;

	private ImageView hrt_home_sale_cancel;
	private ListView listview;
	private RelativeLayout pop_layout;
	private Button pop_camera_take_pic, pop_ablum_take_pic, pop_cancel_take_pic;
	/**
	 * Filled in place by ListTask and read by ReceiptAdapter, so both keep the same list object.
	 */
	private List<HistertorInfo> histertorInfos = new ArrayList<HistertorInfo>();
	private ReceiptAdapter mReceiptAdapter;
	// The transaction whose receipt is being taken.
	private HistertorInfo current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects a window feature requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_receipt_list);
		hrt_home_sale_cancel = (ImageView) findViewById(R.id.hrt_home_sale_cancel);
		hrt_home_sale_cancel.setOnClickListener(this);
		pop_layout = (RelativeLayout) findViewById(R.id.pop_layout);
		pop_layout.setOnClickListener(this);
		pop_camera_take_pic = (Button) findViewById(R.id.pop_camera_take_pic);
		pop_camera_take_pic.setOnClickListener(this);
		pop_ablum_take_pic = (Button) findViewById(R.id.pop_ablum_take_pic);
		pop_ablum_take_pic.setOnClickListener(this);
		pop_cancel_take_pic = (Button) findViewById(R.id.pop_cancel_take_pic);
		pop_cancel_take_pic.setOnClickListener(this);
		listview = (ListView) findViewById(R.id.listview);
		// The adapter starts on the empty list, and ListTask fills it when its reply arrives.
		mReceiptAdapter = new ReceiptAdapter(this);
		listview.setAdapter(mReceiptAdapter);
		new ListTask().execute();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.hrt_home_sale_cancel:
			finish();
			break;
		// Each picture button hides the pop first, so it is gone when the activity resumes with
		// the result.
		case R.id.pop_camera_take_pic:
			pop_layout.setVisibility(View.GONE);
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
			break;
		case R.id.pop_ablum_take_pic:
			pop_layout.setVisibility(View.GONE);
			startActivityForResult(new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_ALBUM);
			break;
		// A tap on the backdrop around the buttons dismisses the pop like the cancel button.
		case R.id.pop_layout:
		case R.id.pop_cancel_take_pic:
			pop_layout.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker, an empty result or no chosen row ends here with nothing written or
		// uploaded.
		if (resultCode != RESULT_OK || data == null || current == null) {
			return;
		}
		// One file per PKID under the cache root, so PKID 123 gives 123.jpg, and another photo for
		// the same transaction overwrites it.
		File file = new File(HRTApplication.cache_root_path, current.getPKID() + ".jpg");
		try {
			// Creates the cache root if missing; if that fails, the stream below throws and the
			// catch shows the failure toast.
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				if (requestCode == REQUEST_CAMERA) {
					// Without an output file the camera hands back its picture in "data".
					Bitmap bitmap = (Bitmap) data.getExtras().get("data");
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				} else {
					// The album path copies the picked item's bytes unchanged in 8 KB chunks, with
					// no re-encoding.
					InputStream in = getContentResolver().openInputStream(data.getData());
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
					}
					in.close();
				}
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "读取图片失败", Toast.LENGTH_SHORT).show();
			return;
		}
		// The PKID is read now, so a later tap that changes current does not change this upload.
		new UploadTask(current.getPKID(), file).execute();
	}

	/** Loads yesterday's and today's transactions. */
	public class ListTask extends AsyncTask<Void, Void, List<HistertorInfo>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog("正在加载...");
		}

		@Override
		protected List<HistertorInfo> doInBackground(Void... params) {
			// The range runs from yesterday to today in the device's time zone; on the first of a
			// month, startDay is the last day of the previous month, since Calendar.add rolls the
			// month and year.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Calendar cal = Calendar.getInstance();
			String endDay = format.format(cal.getTime());
			cal.add(Calendar.DATE, -1);
			String startDay = format.format(cal.getTime());
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			// Only the first page of up to 100 rows is asked for, so any further transactions in
			// the two days are not fetched.
			list.add(new BasicNameValuePair("page", "1"));
			list.add(new BasicNameValuePair("rows", "100"));
			list.add(new BasicNameValuePair("startDay", startDay));
			list.add(new BasicNameValuePair("endDay", endDay));
			list.add(new BasicNameValuePair("txnAmount", ""));
			try {
				String result = MyHttp.httpPost(Constant.getHistertoyUrl(ReceiptItemActivity.this), list);
				// JsonUtil returns an empty list rather than null on a bad reply, so null reaches
				// onPostExecute only from an IOException such as a non-2xx reply.
				return JsonUtil.getHistertor(ReceiptItemActivity.this, result);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<HistertorInfo> result) {
			hideProgressDialog();
			// Clearing and refilling keeps the list object the adapter reads, and
			// notifyDataSetChanged then redraws the rows; on failure the old rows stay.
			if (result != null) {
				histertorInfos.clear();
				histertorInfos.addAll(result);
				mReceiptAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(ReceiptItemActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** Uploads one receipt photo for a PKID, then reloads the list. */
	public class UploadTask extends AsyncTask<Void, Void, String> {
		private String pkid;
		private File file;

		UploadTask(String pkid, File file) {
			this.pkid = pkid;
			this.file = file;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog("正在上传...");
		}

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("PKID", pkid));
			try {
				String result = MyHttp.httpPostFile(
						Constant.getReceiptsUploadUrl(ReceiptItemActivity.this), list, "file", file);
				JSONObject json = new JSONObject(result);
				// A null result means success; otherwise the server's msg is returned, or the
				// generic failure text when msg is absent.
				return json.optBoolean("success") ? null : json.optString("msg", "上传失败");
			} catch (Exception e) {
				e.printStackTrace();
				return "上传失败";
			}
		}

		@Override
		protected void onPostExecute(String error) {
			hideProgressDialog();
			if (error == null) {
				Toast.makeText(ReceiptItemActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
				// Reloading lets the server's IFUPLOAD mark the row as uploaded, rather than the
				// row being changed locally.
				new ListTask().execute();
			} else {
				Toast.makeText(ReceiptItemActivity.this, error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	class ReceiptAdapter extends BaseAdapter {
		private Context context;

		ReceiptAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return histertorInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return histertorInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused but hold no view cache, so every bind looks up each view again.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.activity_receilpt_item, null);
			}
			final HistertorInfo info = histertorInfos.get(position);
			// Only an IFUPLOAD of exactly "1" counts as uploaded; null or any other value shows
			// the row as not uploaded, hides the MINFO1 panel and gives the first-upload button
			// text.
			boolean uploaded = "1".equals(info.getIFUPLOAD());
			((TextView) convertView.findViewById(R.id.tv_CARDPAN)).setText(info.getCARDPAN());
			((TextView) convertView.findViewById(R.id.tv_TXNDAY)).setText(info.getTXNDAY());
			((TextView) convertView.findViewById(R.id.tv_TXNAMOUNT)).setText(info.getTXNAMOUNT() + "元");
			((TextView) convertView.findViewById(R.id.tv_IFUPLOAD)).setText(uploaded ? "已上传" : "未上传");
			((TextView) convertView.findViewById(R.id.tv_minfo)).setText(info.getMINFO1());
			convertView.findViewById(R.id.ll_minfo).setVisibility(uploaded ? View.VISIBLE : View.GONE);
			Button btn_take_photo = (Button) convertView.findViewById(R.id.btn_take_photo);
			btn_take_photo.setText(uploaded ? "重新上传" : "上传小票");
			// A new listener on each bind captures this position's info, so a recycled row always
			// sets current to the row it now shows.
			btn_take_photo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// current is what onActivityResult reads once the picture comes back.
					current = info;
					pop_layout.setVisibility(View.VISIBLE);
				}
			});
			return convertView;
		}
	}
}
