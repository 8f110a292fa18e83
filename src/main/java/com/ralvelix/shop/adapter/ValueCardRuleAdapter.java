/*
 * Holds the recharge rules as one JSONArray and draws each rule as a 充 line plus one 送 line per
 * gift. setRuleList swaps in a new array and refreshes the list. addItem and replace change the
 * array in place without refreshing.
 */
package com.ralvelix.shop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvelix.shop.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 储值卡充值规则列表。每条规则: {"rechargeAmount":"100","giftList":[{"giftAmount","cardName",
 * "cardType","cardImg","templateID"}]}。修改后须调用 notifyDataSetChanged。
 */
public class ValueCardRuleAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Starts as an empty array, so the list shows nothing until rules are set or added.
     */
    private JSONArray ruleList = new JSONArray();

    public ValueCardRuleAdapter(Context context) {
        mContext = context;
    }

    /**
     * Keeps the caller's array itself, so later changes the caller makes to it show after the next
     * refresh.
     */
    public void setRuleList(JSONArray ruleList) {
        this.ruleList = ruleList;
        notifyDataSetChanged();
    }

    /**
     * Returns the live array, so changes made through it change what the adapter shows.
     */
    public JSONArray getRuleList() {
        return ruleList;
    }

    public void addItem(JSONObject rule) {
        // Appends at the end without refreshing; call notifyDataSetChanged afterwards.
        ruleList.put(rule);
    }

    public void replace(JSONObject rule, int position) {
        try {
            // org.json replaces the entry at position and pads with nulls when position is past
            // the end; a negative position throws JSONException, which is printed and ignored.
            // This also does not refresh the list.
            ruleList.put(position, rule);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return ruleList.length();
    }

    @Override
    public JSONObject getItem(int position) {
        // optJSONObject returns null when the entry is missing or is not an object.
        return ruleList.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows have no holder, so findViewById runs on every bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_valuecard_rule, null);
        }
        JSONObject rule = getItem(position);
        ((TextView) convertView.findViewById(R.id.recharge_amount)).setText("充" + rule.optString("rechargeAmount"));
        StringBuilder sb = new StringBuilder();
        // When giftList is missing, the loop below does not run and the gift text is empty.
        JSONArray giftList = rule.optJSONArray("giftList");
        for (int i = 0; giftList != null && i < giftList.length(); i++) {
            JSONObject gift = giftList.optJSONObject(i);
            // Gifts after the first start on a new line.
            if (sb.length() > 0) sb.append("\n");
            // For example, a gift with cardName "A", giftAmount "50" and cardType "2" renders as 送
            // A 50元; with cardType "1" it would end in 次.
            sb.append("送 ").append(gift.optString("cardName")).append(" ")
                    .append(gift.optString("giftAmount"))
                    .append("1".equals(gift.optString("cardType")) ? "次" : "元");
        }
        ((TextView) convertView.findViewById(R.id.vc_gift)).setText(sb.toString());
        return convertView;
    }
}
