/*
 * Fetches an industry-type list from a remote endpoint when the screen opens, and asks the
 * CategoryList view to initialise itself if the JSON reply carries status "1". The background task
 * stores the raw reply in the static result field and the parsed status in the status field.
 * onPostExecute then reads status on the UI thread. The back button finishes the activity.
 */
package com.ralvelix.shop;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralvelix.shop.utils.QueryTypeBean;
import com.ralvelix.shop.view.CategoryList;
import com.talmevan.utils.MyHttp;

import org.json.JSONObject;

public class QueryTypeActivity extends Activity implements View.OnClickListener {
	private String status;
	protected QueryTypeBean category;
	public static String result = null;
	/**
	 * Set to the current activity in onCreate and never cleared in this class.
	 */
	public static QueryTypeActivity instance = null;
	private LinearLayout ib_back;
	private CategoryList categoryList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		instance = this;
		ib_back = (LinearLayout) findViewById(R.id.ib_back);
		ib_back.setOnClickListener(this);
		categoryList = (CategoryList) findViewById(R.id.categorylist);
		// The task starts after categoryList is looked up, because onPostExecute calls init on it.
		new Task().execute();

	}

	public class Task extends
			AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			try {
				result = MyHttp
						.httpPost("https://shop-api.example/CubeCoreConsole/parameterQuery/queryIndustryType.do", null);
				Log.i("QueryType", result+"这是......");
				if (result != null) {
					JSONObject jsonObject = new JSONObject(result);
					// status stays null when the reply is null or when parsing throws, since the
					// exception is only printed.
					status = jsonObject.getString("status");
				} else {
					Toast.makeText(QueryTypeActivity.this, "网络连接不佳", Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;

		}

		@Override
		protected void onPostExecute(Integer result) {
			System.out.println("这是返回的数据"+status);
			// Only the exact string "1" counts as success; a null status or any other value shows
			// the poor-connection toast instead.
			if (status != null && status.equals("1")) {
				categoryList.init();
				Log.i("QueryType", "跳转");
			} else {
				Toast.makeText(QueryTypeActivity.this, "网络连接不佳", Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(result);
		
		
	}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;
		default:
			break;
		}
	}
}
