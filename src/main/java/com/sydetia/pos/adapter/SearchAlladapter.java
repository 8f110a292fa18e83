/*
 * Binds a list of stored transactions to rows showing the masked card number, time and invoice
 * number, and the type with its amount. The adapter reads the list it was given.
 */
package com.sydetia.pos.adapter;

import DorroVo.MposInfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvelix.shop.R;
import com.sydetia.pos.utils.PubString;

import java.util.List;

/**
 * Rows of stored transactions: masked card number, time and invoice, type and amount.
 */
public class SearchAlladapter extends BaseAdapter {

	private Context context;
	private List<MposInfo> list;

	public SearchAlladapter(Context context, List<MposInfo> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with parent and false so the layout params come from the list without being
			// added to it.
			convertView = LayoutInflater.from(context).inflate(R.layout.mpos_activity_searchall_item, parent, false);
		}
		// Invoice is padded to six digits (27 becomes 000027), and the cents amount is shown with
		// two decimals (5000 becomes 50.00); any type other than TRANS_SALE is labelled as a void.
		MposInfo info = list.get(position);
		// The mask keeps the first 6 and last 4 characters, so the PAN needs at least 10.
		String pan = info.getPan();
		// _time is "MMddHHmmss"
		String time = info.getTime();
		// Only a 10-character value is reformatted, so "0315142530" becomes "03-15 14:25:30";
		// other values are shown unchanged.
		if (time != null && time.length() == 10) {
			time = time.substring(0, 2) + "-" + time.substring(2, 4) + " " + time.substring(4, 6) + ":"
					+ time.substring(6, 8) + ":" + time.substring(8, 10);
		}
		((TextView) convertView.findViewById(R.id.pan)).setText(pan.substring(0, 6) + "******"
				+ pan.substring(pan.length() - 4));
		((TextView) convertView.findViewById(R.id.date)).setText(time + "  查询号:"
				+ String.format("%06d", info.getInv_num()));
		((TextView) convertView.findViewById(R.id.account)).setText((info.getType() == PubString.TRANS_SALE ? "消费" : "撤销")
				+ "  " + String.format("%.2f", info.getAmt() / 100.0));
		return convertView;
	}
}
