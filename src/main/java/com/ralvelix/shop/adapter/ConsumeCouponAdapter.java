/*
 * Lists the member's coupons with name, code, current amount and validity period, plus one
 * checkbox per row. The checked state is not stored in the views but in a static map keyed by row
 * index. A tap on a checkbox does not change that map here; it only posts
 * CouponModeActivity.CLICK_VOUCHER with the row position to the handler. The map changes through
 * setCheckPosition, and getView reads it back on the next refresh.
 */
package com.ralvelix.shop.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralvelix.shop.CouponModeActivity;
import com.ralvelix.shop.R;
import com.ralvelix.shop.model.Voucher1;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Single-choice list of the member's coupons. The choice lives in the static map (row index as a
 * string to checked), which ConsumeActivity reads after CouponModeActivity closes.
 */
public class ConsumeCouponAdapter extends BaseAdapter {
    /**
     * Public and filled by the caller; its indexes are the keys used in the map.
     */
    public List<Voucher1> listCoupon1 = new ArrayList<Voucher1>();
    /**
     * Static, so every instance shares it and it outlives the adapter; keys are row indexes as
     * strings such as "0" and "1".
     */
    public static LinkedHashMap<String, Boolean> map;
    private Context context;
    private Handler handler;
    private String couponMemberID;

    public ConsumeCouponAdapter(Context context, Handler handler, String couponMemberID,
            LinkedHashMap<String, Boolean> map) {
        this.context = context;
        this.handler = handler;
        this.couponMemberID = couponMemberID;
        // Each construction replaces the shared map with the caller's, so the most recently built
        // adapter decides which map is read.
        ConsumeCouponAdapter.map = map;
    }

    /** Checks this row and unchecks all others. */
    public void setCheckPosition(int position) {
        // Writes one entry per row. For example, with 3 rows and position 1 the map becomes
        // {"0":false,"1":true,"2":false}; a position outside 0 to size-1 leaves every row false.
        for (int i = 0; i < listCoupon1.size(); i++) {
            map.put("" + i, i == position);
        }
    }

    @Override
    public int getCount() {
        return listCoupon1.size();
    }

    @Override
    public Object getItem(int position) {
        return listCoupon1.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with no parent, as in the other adapters here.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_consume_coupon, null);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_coupon_name);
            holder.tvCode = (TextView) convertView.findViewById(R.id.tv_coupon_codenum);
            holder.tvAmount = (TextView) convertView.findViewById(R.id.tv_curr_amount);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_coupon_date);
            holder.cbCoupon = (CheckBox) convertView.findViewById(R.id.cb_coupon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Voucher1 voucher = listCoupon1.get(position);
        holder.tvName.setText(voucher.getCouponName());
        holder.tvCode.setText("优惠券编码：" + voucher.getCouponCode());
        holder.tvAmount.setText("￥" + voucher.getCurrAmount());
        holder.tvDate.setText(voucher.getStartDate() + "至" + voucher.getEndDate());
        // A row never written by setCheckPosition has no key, so the lookup is null and the row
        // shows unchecked.
        Boolean checked = map.get("" + position);
        // Set on every bind because a recycled CheckBox keeps the previous row's state.
        holder.cbCoupon.setChecked(checked != null && checked);
        // A click toggles the CheckBox on screen by itself, but the map stays as it was until the
        // handler's side calls setCheckPosition and the list is redrawn.
        holder.cbCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = Message.obtain();
                msg.what = CouponModeActivity.CLICK_VOUCHER;
                msg.arg1 = position;
                handler.sendMessage(msg);
            }
        });
        return convertView;
    }

    /**
     * Caches the five looked-up views per inflated row.
     */
    private static class ViewHolder {
        TextView tvName;
        TextView tvCode;
        TextView tvAmount;
        TextView tvDate;
        CheckBox cbCoupon;
    }
}
