package com.talmevan;

import android.content.Context;
import android.widget.BaseAdapter;

import com.ralvelix.shop.R;
import com.talmevan.adapter.CallOPtionAdapter;
import com.talmevan.bean.CallOptionInfo;
import com.talmevan.utils.Constant;
import com.talmevan.utils.JsonUtil;

import java.util.List;

/**
 * The rising list (涨幅榜), DeclineActivity's twin: merchants by gain, biggest rise first, 10 rows
 * a page. Pulling down reloads page 1, and stopping a scroll at the bottom loads the next page.
 */
public class RoseActivity extends PagedListActivity<CallOptionInfo> {

	@Override
	protected int getLayoutId() {
		return R.layout.rose_activity;
	}

	@Override
	protected String getListUrl() {
		return Constant.getRoseUrl(this);
	}

	@Override
	protected List<CallOptionInfo> parseInfos(String result) {
		return JsonUtil.getCallOptionInfo(this, result);
	}

	@Override
	protected int parseTotal(String result) {
		return JsonUtil.getCallOptionTotalInfo(this, result);
	}

	@Override
	protected BaseAdapter newAdapter(Context context, List<CallOptionInfo> infos) {
		return new CallOPtionAdapter(context, infos);
	}
}
