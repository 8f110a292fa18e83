/*
 * Lists industry types parsed from QueryTypeActivity.result and lets the user drill down. init
 * parses the obj array with Gson into QueryTypeBean trees. show replaces the adapter's names with
 * one level and keeps that level in shown, so a clicked position maps back to its bean. A leaf
 * click sets the result on QueryTypeActivity.instance and finishes it, so both statics must be set
 * before init and clicks.
 */
package com.ralvelix.shop.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralvelix.shop.QueryTypeActivity;
import com.ralvelix.shop.R;
import com.ralvelix.shop.utils.QueryTypeBean;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The industry types of QueryTypeActivity.result ("obj": [{ID, name, children}]). A type with
 * sub-types opens them; a type without returns its "name" and "ID" to QueryTypeActivity's caller.
 */
public class CategoryList extends ListView implements AdapterView.OnItemClickListener {

	/**
	 * Kept in the same order as the adapter's rows; the position in onItemClick indexes this list.
	 */
	private ArrayList<QueryTypeBean> shown = new ArrayList<QueryTypeBean>();
	private ArrayAdapter<String> adapter;

	public CategoryList(Context context, AttributeSet attrs) {
		super(context, attrs);
		adapter = new ArrayAdapter<String>(context, R.layout.category_list);
		setAdapter(adapter);
		setOnItemClickListener(this);
	}

	public void init() {
		try {
			// A missing or unparsable result, or no "obj" key, is caught here and leaves the list
			// empty.
			String obj = new JSONObject(QueryTypeActivity.result).getString("obj");
			ArrayList<QueryTypeBean> list = new Gson().fromJson(obj,
					new TypeToken<ArrayList<QueryTypeBean>>() {
					}.getType());
			show(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void show(ArrayList<QueryTypeBean> list) {
		// The previous level is not kept: showing children replaces it, so this view offers no way
		// back up.
		shown = list;
		adapter.clear();
		for (QueryTypeBean bean : list) {
			adapter.add(bean.name);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		QueryTypeBean bean = shown.get(position);
		// Both null and an empty children list count as a leaf.
		if (bean.children != null && bean.children.size() > 0) {
			show(bean.children);
			return;
		}
		Activity activity = QueryTypeActivity.instance;
		Intent intent = new Intent();
		intent.putExtra("name", bean.name);
		intent.putExtra("ID", bean.ID);
		// The caller reads the extras "name" and "ID" with RESULT_OK.
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
}
