package com.ralvelix.shop.fragment;

import android.view.View;
import android.widget.TextView;

import com.ralvelix.shop.R;
import com.ralvelix.shop.utils.Constant;

import org.json.JSONObject;

/**
 * 会员积分记录：the point changes of MemberRecordActivity.memberId, newest first.
 */
public class ScoreRecordFragment extends RecordListFragment {

    public ScoreRecordFragment() {
        super(R.layout.fragment_score_record, R.id.lv_score_record_data, R.id.tv_score_record_nodata,
                R.layout.item_score_record, Constant.MEMBER_SCORE_RECORD_URL, "pointList");
    }

    @Override
    protected void bindRow(View row, JSONObject record) {
        ((TextView) row.findViewById(R.id.tv_type_item_score_record)).setText(record.optString("type"));
        ((TextView) row.findViewById(R.id.tv_money_item_score_record)).setText(record.optString("point"));
        ((TextView) row.findViewById(R.id.tv_time_item_score_record)).setText(record.optString("time"));
    }
}
