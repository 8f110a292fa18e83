package com.talmevan;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvelix.shop.R;
import com.talmevan.bean.TowTwentyInfo;
import com.talmevan.utils.Constant;
import com.talmevan.utils.JsonUtil;
import com.talmevan.utils.MyHttp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The top twenty merchants by today's trade amount, highest first: rank, name, merchant number
 * and amount.
 */
public class TopTwentyActivity extends BaseActivity implements View.OnClickListener {

	private ImageView hrt_home_sale_cancel;
	private ListView listview;
	private List<TowTwentyInfo> towTwentyInfos = new ArrayList<TowTwentyInfo>();
	private TowTwentyAdapter mTowTwentyAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.top_twenty_activity);
		hrt_home_sale_cancel = (ImageView) findViewById(R.id.hrt_home_sale_cancel);
		hrt_home_sale_cancel.setOnClickListener(this);
		listview = (ListView) findViewById(R.id.listview);
		mTowTwentyAdapter = new TowTwentyAdapter(this);
		listview.setAdapter(mTowTwentyAdapter);
		new Task().execute();
	}

	public class Task extends AsyncTask<Void, Void, List<TowTwentyInfo>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog("正在加载...");
		}

		@Override
		protected List<TowTwentyInfo> doInBackground(Void... params) {
			try {
				String result = MyHttp.httpPost(Constant.getTowTwentysUrl(TopTwentyActivity.this), null);
				return JsonUtil.getTowTwentyInfos(TopTwentyActivity.this, result);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<TowTwentyInfo> result) {
			hideProgressDialog();
			if (result != null) {
				towTwentyInfos.clear();
				towTwentyInfos.addAll(result);
				mTowTwentyAdapter.notifyDataSetChanged();
				if (result.size() == 0) {
					Toast.makeText(TopTwentyActivity.this, "暂无排名", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(TopTwentyActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	class TowTwentyAdapter extends BaseAdapter {
		private Context context;

		TowTwentyAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return towTwentyInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return towTwentyInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.tow_twenty_item, null);
			}
			TowTwentyInfo info = towTwentyInfos.get(position);
			((TextView) convertView.findViewById(R.id.tv_num)).setText(String.valueOf(position + 1));
			((TextView) convertView.findViewById(R.id.tv_rname)).setText(info.getRNAME());
			((TextView) convertView.findViewById(R.id.tv_mid)).setText(info.getMID());
			((TextView) convertView.findViewById(R.id.tv_txnamount)).setText(info.getTXNAMOUNT());
			return convertView;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.hrt_home_sale_cancel:
			finish();
			break;
		}
	}
}
