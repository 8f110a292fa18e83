/*
 * Base of single-load list screens. onCreate builds an adapter over a private list and starts one
 * Task, whose doInBackground calls the subclass's load off the main thread. onPostExecute, back on
 * the main thread, replaces the list and refreshes the adapter, and items is changed only there.
 * Only IOException becomes the failure toast, and a failure leaves any rows already shown.
 */
package com.talmevan;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.ralvelix.shop.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A reconciliation screen that loads one list from the server when it opens and shows it in
 * R.id.listview, with R.id.hrt_home_sale_cancel as its back button. Each screen gives its layout,
 * its request, the text for an empty list, and how a row is filled in.
 */
public abstract class ListScreenActivity<T> extends BaseActivity implements View.OnClickListener {

	private final List<T> items = new ArrayList<T>();
	private BaseAdapter adapter;

	protected abstract int layout();

	protected abstract int rowLayout();

	/** Posts the request and parses the reply (on a worker thread). */
	protected abstract List<T> load() throws IOException;

	protected abstract String emptyText();

	/**
	 * bind receives recycled row views, so it must set every view it uses for each item.
	 */
	protected abstract void bind(View row, T item, int position);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layout());
		ImageView back = (ImageView) findViewById(R.id.hrt_home_sale_cancel);
		back.setOnClickListener(this);
		ListView listview = (ListView) findViewById(R.id.listview);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// Inflating with a null parent drops the layout params of the row's root view.
					convertView = LayoutInflater.from(ListScreenActivity.this).inflate(rowLayout(), null);
				}
				bind(convertView, items.get(position), position);
				return convertView;
			}
		};
		listview.setAdapter(adapter);
		// The task starts after the adapter exists, because onPostExecute notifies it.
		new Task().execute();
	}

	public class Task extends AsyncTask<Void, Void, List<T>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog("正在加载...");
		}

		@Override
		protected List<T> doInBackground(Void... params) {
			try {
				return load();
			} catch (IOException e) {
				e.printStackTrace();
				// null marks a failed load. It is kept apart from an empty list, which shows
				// emptyText instead.
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<T> result) {
			hideProgressDialog();
			if (result != null) {
				// A result replaces the rows rather than being appended to them.
				items.clear();
				items.addAll(result);
				adapter.notifyDataSetChanged();
				if (result.size() == 0) {
					Toast.makeText(ListScreenActivity.this, emptyText(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(ListScreenActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.hrt_home_sale_cancel) {
			finish();
		}
	}
}
