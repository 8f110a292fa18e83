/*
 * Shows one row per coupon with its issued, used and usable counts. onCreate builds the screen
 * through the inherited initStatsView and starts the GROUP_QUERY request through queryStats. The
 * overridden onStatsResponse turns the reply's data array into JSONObject rows held by
 * ReportAdapter, which binds them by field name.
 */
package com.ralvelix.shop;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvelix.shop.utils.Constant;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 报表：每种优惠券的发放数、已使用数、可使用数
 */
public class ReportFormsActivity extends StatsQueryActivity {

	private ListView listView;
	private TextView tv_nodata;
	private ReportAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before the findViewById calls, because the list and the empty label live
		// in this layout.
		initStatsView(R.layout.activity_repor_form);
		listView = (ListView) findViewById(R.id.listview);
		tv_nodata = (TextView) findViewById(R.id.tv_nodata);
		adapter = new ReportAdapter(this);
		listView.setAdapter(adapter);
		queryStats(Constant.GROUP_QUERY);
	}

	@Override
	protected void onStatsResponse(JSONObject response) throws Exception {
		// A status other than "1" keeps the previous rows. A missing status key throws, and the
		// exception leaves this method, as its throws clause allows.
		if (response.getString("status").equals("1")) {
			JSONArray data = response.getJSONArray("data");
			// Rows are replaced only on success, so a reply whose data array is empty still ends
			// with no rows.
			adapter.rows.clear();
			for (int i = 0; i < data.length(); i++) {
				adapter.rows.add(data.getJSONObject(i));
			}
			adapter.notifyDataSetChanged();
		}
		// Runs for every reply, whatever its status, so the label follows the rows that are
		// actually kept.
		tv_nodata.setVisibility(adapter.rows.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/** One report_form_item row per coupon: name, sent, used, usable. */
	static class ReportAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		ArrayList<JSONObject> rows = new ArrayList<>();

		ReportAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, and all four text fields are set again below.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.report_form_item, null);
			}
			// optString yields an empty string for a missing field, so a row without a count shows
			// a blank cell.
			JSONObject row = rows.get(position);
			((TextView) convertView.findViewById(R.id.tv_coupon_name)).setText(row.optString("couponName"));
			((TextView) convertView.findViewById(R.id.sendcount)).setText(row.optString("sendCount"));
			((TextView) convertView.findViewById(R.id.hasUsecount)).setText(row.optString("hasUseCount"));
			((TextView) convertView.findViewById(R.id.canUsecount)).setText(row.optString("canUseCount"));
			return convertView;
		}
	}
}
