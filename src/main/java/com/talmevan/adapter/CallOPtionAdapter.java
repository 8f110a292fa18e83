/*
 * Shows CallOptionInfo rows as text in the activity_call_option layout, reading the given list on
 * every call, so changes appear after notifyDataSetChanged. Each row keeps a ViewHolder in its
 * tag, so reused rows skip the view lookups.
 */
package com.talmevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvelix.shop.R;
import com.talmevan.bean.CallOptionInfo;

import java.util.List;

/**
 * Rows of the rising and falling lists: merchant name, today's and yesterday's volume, and the
 * gain. The list passed in is the one shown, so callers clear it and add pages to it.
 */
public class CallOPtionAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Public and shared with the caller; the adapter never copies or replaces it.
	 */
	public List<CallOptionInfo> callOptionInfos;

	public CallOPtionAdapter(Context context, List<CallOptionInfo> callOptionInfos) {
		this.mContext = context;
		this.callOptionInfos = callOptionInfos;
	}

	@Override
	public int getCount() {
		return callOptionInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return callOptionInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids do not stay with an item across reloads.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its four text views are cached in a holder set as its tag; a
		// recycled row takes the holder back from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.activity_call_option, null);
			holder = new ViewHolder();
			holder.tv_MER_NAME = (TextView) convertView.findViewById(R.id.tv_MER_NAME);
			holder.tv_TODAYTRAING = (TextView) convertView.findViewById(R.id.tv_TODAYTRAING);
			holder.tv_YESTERDAYTRADING = (TextView) convertView
					.findViewById(R.id.tv_YESTERDAYTRADING);
			holder.tv_GAINS = (TextView) convertView.findViewById(R.id.tv_GAINS);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every field is rebound, so no text from the row's previous item survives.
		CallOptionInfo info = callOptionInfos.get(position);
		holder.tv_MER_NAME.setText(info.getMER_NAME());
		holder.tv_TODAYTRAING.setText(info.getTODAYTRAING());
		holder.tv_YESTERDAYTRADING.setText(info.getYESTERDAYTRADING());
		holder.tv_GAINS.setText(info.getGAINS());
		return convertView;
	}

	static class ViewHolder {
		TextView tv_MER_NAME, tv_TODAYTRAING, tv_YESTERDAYTRADING, tv_GAINS;
	}
}
