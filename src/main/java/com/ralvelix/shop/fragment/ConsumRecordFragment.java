/*
 * Shows a member's consumption records by giving RecordListFragment the layout ids, the request
 * URL and the "consumeList" array key; bindRow fills one row from one record.
 */
package com.ralvelix.shop.fragment;

import android.view.View;
import android.widget.TextView;

import com.ralvelix.shop.R;
import com.ralvelix.shop.utils.Constant;

import org.json.JSONObject;

/**
 * 会员消费记录：the consumptions of MemberRecordActivity.memberId, newest first.
 */
public class ConsumRecordFragment extends RecordListFragment {

    public ConsumRecordFragment() {
        super(R.layout.fragment_consume_record, R.id.lv_consume_record_data, R.id.tv_consume_record_nodata,
                R.layout.item_consume_record, Constant.MEMBER_CONSUME_RECORD_URL, "consumeList");
    }

    /**
     * optString yields an empty string for a missing key, so a record with missing fields shows
     * blank text instead of throwing.
     */
    @Override
    protected void bindRow(View row, JSONObject record) {
        ((TextView) row.findViewById(R.id.tv_name_item_consume_record)).setText(record.optString("merchantName"));
        ((TextView) row.findViewById(R.id.tv_money_item_consume_record)).setText(record.optString("payAmount"));
        ((TextView) row.findViewById(R.id.tv_time_item_consume_record)).setText(record.optString("time"));
    }
}
