/*
 * Shows HistertorInfo rows in the activity_histertor_item layout from the caller's list, read
 * again on each call, so notifyDataSetChanged brings in added pages. Inflated rows cache their six
 * text views in a ViewHolder tag.
 */
package com.talmevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvelix.shop.R;
import com.talmevan.bean.HistertorInfo;

import java.util.List;

/**
 * Rows of the history list: card, date, amount, STAN, terminal and whether the receipt is
 * uploaded. The list passed in is the one shown, so callers clear it and add pages to it.
 */
public class HistertorAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Public and shared with the caller, never copied or replaced here.
	 */
	public List<HistertorInfo> histertorInfos;

	public HistertorAdapter(Context context, List<HistertorInfo> histertorInfos) {
		this.mContext = context;
		this.histertorInfos = histertorInfos;
	}

	@Override
	public int getCount() {
		return histertorInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return histertorInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id equals the position and changes when the list is reloaded.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are inflated and cached only for a new row; recycled rows reuse the holder from
		// their tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.activity_histertor_item, null);
			holder = new ViewHolder();
			holder.tv_CARDPAN = (TextView) convertView.findViewById(R.id.tv_CARDPAN);
			holder.tv_TXNDAY = (TextView) convertView.findViewById(R.id.tv_TXNDAY);
			holder.tv_TXNAMOUNT = (TextView) convertView.findViewById(R.id.tv_TXNAMOUNT);
			holder.tv_IFUPLOAD = (TextView) convertView.findViewById(R.id.tv_IFUPLOAD);
			holder.stans = (TextView) convertView.findViewById(R.id.stans);
			holder.terminal_id = (TextView) convertView.findViewById(R.id.terminal_id);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HistertorInfo info = histertorInfos.get(position);
		holder.tv_CARDPAN.setText(info.getCARDPAN());
		holder.tv_TXNDAY.setText(info.getTXNDAY());
		// The amount text is shown as received with 元 appended, so 12.50 becomes 12.50元.
		holder.tv_TXNAMOUNT.setText(info.getTXNAMOUNT() + "元");
		// Only an IFUPLOAD of exactly "1" shows the uploaded text; null or any other value shows
		// not uploaded.
		holder.tv_IFUPLOAD.setText("1".equals(info.getIFUPLOAD()) ? "小票已上传" : "小票未上传");
		holder.stans.setText(info.getSTAN());
		holder.terminal_id.setText(info.getTID());
		return convertView;
	}

	static class ViewHolder {
		TextView tv_CARDPAN, tv_TXNDAY, tv_TXNAMOUNT, tv_IFUPLOAD, stans, terminal_id;
	}
}
