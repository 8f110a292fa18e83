/*
 * Looks up bank branches. Two spinners, filled from the banks and provinces arrays, plus a keyword
 * are posted to QUERY_BANK_ZFHH. Each reply rebuilds the visible list of branch names and the
 * parallel bankNums list. Tapping a row returns RESULT_OK with that row's name and number. The
 * activity registers itself in the application's activies list while it exists.
 */
package com.ralvelix.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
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

/**
 * 选择支行: finds the branches of the chosen bank and province whose name holds the typed text
 * (queryBankInfo.do). A tap returns RESULT_OK with payName (the branch) and payNum (its
 * payment-system bank number).
 */
public class SelectBankHHActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private Spinner spinnerBank, spinnerCity;
	private EditText etBranchBank;
	private ArrayAdapter<String> adapter;
	/**
	 * Parallel to the adapter: index i holds the number of the branch shown in row i.
	 */
	private ArrayList<String> bankNums = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_bank);
		HRTApplication app = (HRTApplication) getApplication();
		app.activies.add(this);
		findViewById(R.id.ib_back).setOnClickListener(this);
		findViewById(R.id.btn_search).setOnClickListener(this);
		etBranchBank = (EditText) findViewById(R.id.et_branch_bank);
		spinnerBank = (Spinner) findViewById(R.id.spinner_bank);
		spinnerCity = (Spinner) findViewById(R.id.spinner_city);
		ArrayAdapter<CharSequence> banks = ArrayAdapter.createFromResource(this, R.array.banks,
				R.layout.simple_spinner_white_item);
		banks.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerBank.setAdapter(banks);
		ArrayAdapter<CharSequence> provinces = ArrayAdapter.createFromResource(this,
				R.array.provinces, R.layout.simple_spinner_white_item);
		provinces.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCity.setAdapter(provinces);
		ListView listView = (ListView) findViewById(R.id.listview);
		// Starts empty and is filled only by search replies.
		adapter = new ArrayAdapter<String>(this, R.layout.category_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;
		case R.id.btn_search:
			queryBankInfo();
			// There is no default case; clicks from other views do nothing.
			break;
		}
	}

	private void queryBankInfo() {
		showProgressDialog(null);
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				hideProgressDialog();
				try {
					// Both lists are cleared together so their indexes stay aligned.
					adapter.clear();
					bankNums.clear();
					if ("1".equals(response.getString("status"))) {
						JSONArray list = response.getJSONArray("bankList");
						for (int i = 0; i < list.length(); i++) {
							// The name and the number are added in the same iteration, which keeps
							// row i matched to bankNums entry i.
							adapter.add(list.getJSONObject(i).getString("bankName"));
							bankNums.add(list.getJSONObject(i).getString("bankNum"));
						}
					} else {
						// On a non-"1" status the list stays empty after the clears above.
						Toast.makeText(getApplicationContext(), "没有查到支行", Toast.LENGTH_SHORT).show();
					}
					adapter.notifyDataSetChanged();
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
		try {
			JSONObject json = new JSONObject();
			// The visible text of the selected spinner entry is sent as is.
			json.put("bankName", spinnerBank.getSelectedItem().toString());
			json.put("province", spinnerCity.getSelectedItem().toString());
			// Trimmed, and an empty keyword is still sent.
			json.put("keyword", etBranchBank.getText().toString().trim());
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
					Constant.QUERY_BANK_ZFHH, json, listener, errorListener);
			// 10,000 ms timeout with no retry.
			request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
			VolleySingleton.getInstance(this).addRequestQueue(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		intent.putExtra("payName", adapter.getItem(position));
		// Looked up by the same position, relying on the parallel order.
		intent.putExtra("payNum", bankNums.get(position));
		// Leaving through back finishes without setResult, so the caller gets RESULT_CANCELED and
		// no extras.
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		HRTApplication app = (HRTApplication) getApplication();
		app.activies.remove(this);
		super.onDestroy();
	}
}
