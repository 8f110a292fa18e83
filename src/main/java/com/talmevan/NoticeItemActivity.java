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
import com.talmevan.bean.AccountInfo;
import com.talmevan.utils.Constant;
import com.talmevan.utils.JsonUtil;
import com.talmevan.utils.MyHttp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The reconciliation notices of the merchant: topic, time and text.
 */
public class NoticeItemActivity extends BaseActivity implements View.OnClickListener {

	private ImageView hrt_home_sale_cancel;
	private ListView listview;
	private List<AccountInfo> accountInfos = new ArrayList<AccountInfo>();
	private NoticeAdapter mNoticeAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dz_notice);
		hrt_home_sale_cancel = (ImageView) findViewById(R.id.hrt_home_sale_cancel);
		hrt_home_sale_cancel.setOnClickListener(this);
		listview = (ListView) findViewById(R.id.listview);
		mNoticeAdapter = new NoticeAdapter(this);
		listview.setAdapter(mNoticeAdapter);
		new Task().execute();
	}

	public class Task extends AsyncTask<Void, Void, List<AccountInfo>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog("正在加载...");
		}

		@Override
		protected List<AccountInfo> doInBackground(Void... params) {
			try {
				String result = MyHttp.httpPost(Constant.getNoticeUrl(NoticeItemActivity.this), null);
				return JsonUtil.getAccountInfos(NoticeItemActivity.this, result);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<AccountInfo> result) {
			hideProgressDialog();
			if (result != null) {
				accountInfos.clear();
				accountInfos.addAll(result);
				mNoticeAdapter.notifyDataSetChanged();
				if (result.size() == 0) {
					Toast.makeText(NoticeItemActivity.this, "暂无公告", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(NoticeItemActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	class NoticeAdapter extends BaseAdapter {
		private Context context;

		NoticeAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return accountInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return accountInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.activity_notice_item, null);
			}
			AccountInfo info = accountInfos.get(position);
			((TextView) convertView.findViewById(R.id.tv_noticename)).setText(info.getMsgTopic());
			((TextView) convertView.findViewById(R.id.tv_notictime)).setText(info.getMsgSendTime());
			((TextView) convertView.findViewById(R.id.tv_noticecontext)).setText(info.getMsgDesc());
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
