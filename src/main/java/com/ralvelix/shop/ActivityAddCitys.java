/*
 * Loads a city list from the server, sorts it and returns the tapped city to the caller. queryCity
 * posts an empty JSON body, turns each entry into a {cityName, upper-case pinyin} pair in cities,
 * and sorts the pairs by pinyin. CityAdapter reads the same list, so the sort order also decides
 * where the letter headings fall. onItemClick puts the chosen name in the result intent and
 * finishes.
 */
package com.ralvelix.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvelix.shop.utils.Constant;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 城市选择: the cities of queryCity.do sorted by their pinyin, under a letter heading each. A tap
 * returns RESULT_OK with result "success" and resultname, the city.
 */
public class ActivityAddCitys extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ListView lvCity;
	private CityAdapter adapter;
	/**
	 * Index 0 is shown and returned; index 1 only orders the list and supplies the heading letter.
	 */
	private ArrayList<String[]> cities = new ArrayList<String[]>();// {cityName, pinyin}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friends);
		HRTApplication app = (HRTApplication) getApplication();
		app.activies.add(this);
		findViewById(R.id.ib_back_city).setOnClickListener(this);
		lvCity = (ListView) findViewById(R.id.country_lvcountry);
		adapter = new CityAdapter(this);
		lvCity.setAdapter(adapter);
		lvCity.setOnItemClickListener(this);
		queryCity();
	}

	private void queryCity() {
		showProgressDialog(null);
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				hideProgressDialog();
				try {
					if ("1".equals(response.getString("status"))) {
						JSONArray list = response.getJSONArray("cityList");
						cities.clear();
						for (int i = 0; i < list.length(); i++) {
							JSONObject city = list.getJSONObject(i);
							// Pinyin is upper-cased so that compareTo, which orders by character
							// code, does not place every capitalised entry before every lower-case
							// one, as it would for "Baoding" and "beijing".
							cities.add(new String[] { city.getString("cityName"),
									city.getString("pinyin").toUpperCase() });
						}
						// Example: BEIJING, BAODING and CHENGDU sort to BAODING, BEIJING, CHENGDU.
						Collections.sort(cities, new Comparator<String[]>() {
							@Override
							public int compare(String[] a, String[] b) {
								return a[1].compareTo(b[1]);
							}
						});
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(getApplicationContext(), "城市查询失败", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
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
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
				Constant.QUERY_CITY, new JSONObject(), listener, errorListener);
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
		VolleySingleton.getInstance(this).addRequestQueue(request);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		intent.putExtra("result", "success");
		// The position maps straight to cities, the same list the adapter counts and draws.
		intent.putExtra("resultname", cities.get(position)[0]);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ib_back_city) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		HRTApplication app = (HRTApplication) getApplication();
		// Removes the activity from activies, the list onCreate added it to.
		app.activies.remove(this);
		super.onDestroy();
	}

	private class CityAdapter extends BaseAdapter {
		private Context context;

		CityAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return cities.size();
		}

		@Override
		public Object getItem(int position) {
			return cities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A recycled row is reused as it is; both text views are rewritten below, so no
				// old city shows through.
				convertView = LayoutInflater.from(context).inflate(R.layout.address_item_layout, null);
			}
			TextView tvCatalog = (TextView) convertView.findViewById(R.id.catalog);
			TextView tvTitle = (TextView) convertView.findViewById(R.id.city_item_title);
			// Because the list is sorted, comparing with the previous row is enough. With BAODING,
			// BEIJING, CHENGDU, position 0 shows B, position 1 hides it, and position 2 shows C.
			String letter = cities.get(position)[1].substring(0, 1);
			// The letter heading shows above the first city of each letter.
			if (position == 0 || !cities.get(position - 1)[1].startsWith(letter)) {
				tvCatalog.setVisibility(View.VISIBLE);
				tvCatalog.setText(letter);
			} else {
				// GONE is set explicitly because a recycled row may still show the heading of an
				// earlier position.
				tvCatalog.setVisibility(View.GONE);
			}
			tvTitle.setText(cities.get(position)[0]);
			return convertView;
		}
	}
}
