/*
 * Shows every record from DatabseDao in reverse of the order QueryAllInfo returns. Tapping a row
 * opens TodayTransFlowsInfo with that record's invoice number as the "inv_num" extra. The reversed
 * list is the one handed to the adapter and the one read on click, so positions line up.
 */
package com.sydetia.pos.activity;

import DorroVo.DatabseDao;
import DorroVo.MposInfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralvelix.shop.R;
import com.sydetia.pos.adapter.SearchAlladapter;

import java.util.ArrayList;
import java.util.List;

public class SearchAllActivity extends Activity implements View.OnClickListener{

	private  List<MposInfo> list ;
	private ListView listview;
	DatabseDao dao;
	MposInfo info;
	private Context mContext;
	private List<MposInfo> storedList;
	private SearchAlladapter searchAlladapter;
	int inv_num;
	private ImageView hrt_home_sale_cancel;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mpos_search_all);
		mContext = this;
		listview = (ListView) findViewById(R.id.listview);
		hrt_home_sale_cancel = (ImageView) findViewById(R.id.hrt_home_sale_cancel);
		hrt_home_sale_cancel.setOnClickListener(this);
		list = new ArrayList<MposInfo>();
		storedList = new ArrayList<MposInfo>();
		dao = new DatabseDao(this);
		// Replaces the empty list made just above with the DAO's result.
		storedList = dao.QueryAllInfo();
		// 倒序显示
		for (int i =storedList.size()-1; i>=0; i--) {
			list.add(storedList.get(i));
		}
		searchAlladapter = new SearchAlladapter(mContext, list);
		listview.setAdapter(searchAlladapter);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The position indexes the reversed list, which matches what the adapter shows.
				info = list.get(position);
				Intent intent = new Intent(SearchAllActivity.this,TodayTransFlowsInfo.class);
				inv_num = info.getInv_num();
				Log.i("lyj", "inv+num"+inv_num);
				intent.putExtra("inv_num", inv_num);
				startActivity(intent);
				
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hrt_home_sale_cancel:
			finish();
			break;
		}
		
	}
}
