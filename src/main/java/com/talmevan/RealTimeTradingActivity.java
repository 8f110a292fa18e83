/*
 * Supplies the paged list base with today's transactions. getListUrl names the endpoint,
 * parseInfos and parseTotal read the rows and the overall count from the same JSON reply, and
 * newAdapter wraps the base's own list in a RealTimeAdapter.
 */
package com.talmevan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvelix.shop.R;
import com.talmevan.bean.RealTimeInfo;
import com.talmevan.utils.Constant;
import com.talmevan.utils.JsonUtil;

import java.util.List;

/**
 * Today's transactions of the merchant, newest first, 10 rows a page. Pulling down reloads page 1,
 * and stopping a scroll at the bottom loads the next page.
 */
public class RealTimeTradingActivity extends PagedListActivity<RealTimeInfo> {

	@Override
	protected int getLayoutId() {
		return R.layout.real_time_trading;
	}

	@Override
	protected String getListUrl() {
		return Constant.getRealtimeUrl(this);
	}

	@Override
	protected List<RealTimeInfo> parseInfos(String result) {
		return JsonUtil.getRealTimeInfos(this, result);
	}

	@Override
	protected int parseTotal(String result) {
		// This must be the count across all pages. With 25, the footer and next-page loading stay
		// on until 25 rows are shown.
		return JsonUtil.getRealTimeTotalInfo(this, result);
	}

	@Override
	protected BaseAdapter newAdapter(Context context, List<RealTimeInfo> infos) {
		// The adapter keeps the list it is given, not a copy, so the rows the base appends and
		// clears show up here.
		return new RealTimeAdapter(context, infos);
	}

	/** Rows of today's transactions: card, amount, date and time, type, STAN and terminal. */
	class RealTimeAdapter extends BaseAdapter {
		private Context context;
		List<RealTimeInfo> realTimeInfos;

		RealTimeAdapter(Context context, List<RealTimeInfo> realTimeInfos) {
			this.context = context;
			this.realTimeInfos = realTimeInfos;
		}

		@Override
		public int getCount() {
			// The size is read on each call, so appended pages count once notifyDataSetChanged
			// runs.
			return realTimeInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return realTimeInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.real_time_item, null);
			}
			// Every text view is set on each call, so a recycled row never keeps text from another
			// transaction; the amount gets the 元 suffix.
			RealTimeInfo info = realTimeInfos.get(position);
			((TextView) convertView.findViewById(R.id.tv_CARDPAN)).setText(info.getCARDPAN());
			((TextView) convertView.findViewById(R.id.tv_TXNAMOUNT)).setText(info.getTXNAMOUNT() + "元");
			((TextView) convertView.findViewById(R.id.tv_TXNDAY)).setText(info.getTXNDAY());
			((TextView) convertView.findViewById(R.id.tv_time)).setText(info.getTXNDATE());
			((TextView) convertView.findViewById(R.id.tv_PROCCODE)).setText(info.getTXNTTPE());
			((TextView) convertView.findViewById(R.id.stans)).setText(info.getSTAN());
			((TextView) convertView.findViewById(R.id.terminal_id)).setText(info.getTID());
			return convertView;
		}
	}
}
