/*
 * Supplies ListScreenActivity with the screen and row layouts, a fetch from the tow_twentys
 * address, the text for an empty result and the binding of one ranked row.
 */
package com.talmevan;

import android.view.View;
import android.widget.TextView;

import com.ralvelix.shop.R;
import com.talmevan.bean.TowTwentyInfo;
import com.talmevan.utils.Constant;
import com.talmevan.utils.JsonUtil;
import com.talmevan.utils.MyHttp;

import java.io.IOException;
import java.util.List;

/**
 * The top twenty merchants by today's trade amount, highest first: rank, name, merchant number
 * and amount.
 */
public class TopTwentyActivity extends ListScreenActivity<TowTwentyInfo> {

	@Override
	protected int layout() {
		return R.layout.top_twenty_activity;
	}

	@Override
	protected int rowLayout() {
		return R.layout.tow_twenty_item;
	}

	@Override
	protected List<TowTwentyInfo> load() throws IOException {
		// Sends no parameters, which MyHttp posts as an empty form; a failed request throws
		// IOException to the caller.
		String result = MyHttp.httpPost(Constant.getTowTwentysUrl(this), null);
		return JsonUtil.getTowTwentyInfos(this, result);
	}

	@Override
	protected String emptyText() {
		return "暂无排名";
	}

	/**
	 * The rank is the row position plus one, so it follows the order of the server's reply.
	 */
	@Override
	protected void bind(View row, TowTwentyInfo info, int position) {
		((TextView) row.findViewById(R.id.tv_num)).setText(String.valueOf(position + 1));
		((TextView) row.findViewById(R.id.tv_rname)).setText(info.getRNAME());
		((TextView) row.findViewById(R.id.tv_mid)).setText(info.getMID());
		((TextView) row.findViewById(R.id.tv_txnamount)).setText(info.getTXNAMOUNT());
	}
}
