/*
 * Supplies the single-load list screen with notices. load posts to the notice URL with no
 * parameters, JsonUtil turns the reply into AccountInfo rows, and bind writes each row into three
 * text views.
 */
package com.talmevan;

import android.view.View;
import android.widget.TextView;

import com.ralvelix.shop.R;
import com.talmevan.bean.AccountInfo;
import com.talmevan.utils.Constant;
import com.talmevan.utils.JsonUtil;
import com.talmevan.utils.MyHttp;

import java.io.IOException;
import java.util.List;

/**
 * The reconciliation notices of the merchant: topic, time and text.
 */
public class NoticeItemActivity extends ListScreenActivity<AccountInfo> {

	@Override
	protected int layout() {
		return R.layout.activity_dz_notice;
	}

	@Override
	protected int rowLayout() {
		return R.layout.activity_notice_item;
	}

	@Override
	protected List<AccountInfo> load() throws IOException {
		String result = MyHttp.httpPost(Constant.getNoticeUrl(this), null);
		// If this returns null, the base screen shows its failure toast rather than the empty-list
		// text.
		return JsonUtil.getAccountInfos(this, result);
	}

	@Override
	protected String emptyText() {
		return "暂无公告";
	}

	@Override
	protected void bind(View row, AccountInfo info, int position) {
		((TextView) row.findViewById(R.id.tv_noticename)).setText(info.getMsgTopic());
		((TextView) row.findViewById(R.id.tv_notictime)).setText(info.getMsgSendTime());
		((TextView) row.findViewById(R.id.tv_noticecontext)).setText(info.getMsgDesc());
	}
}
