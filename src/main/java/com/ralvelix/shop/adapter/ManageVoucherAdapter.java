/*
 * Fills a list view with voucher rows taken from the public listVoucherMode list, which callers
 * fill and edit directly. getCount and getItem read that list. getView inflates or recycles a row,
 * keeps its text views in a ViewHolder stored as the view tag, then writes the voucher's name,
 * amount and code plus a one-based row number.
 */
package com.ralvelix.shop.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvelix.shop.R;
import com.ralvelix.shop.model.Voucher;

import java.util.ArrayList;

public class ManageVoucherAdapter extends BaseAdapter {
    /**
     * Every adapter method indexes into this list, so a position past its end makes get throw
     * IndexOutOfBoundsException.
     */
    public ArrayList<Voucher> listVoucherMode = new ArrayList<>();
    private Context context;
    private Handler handler;

    public ManageVoucherAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return listVoucherMode.size();
    }

    @Override
    public Object getItem(int position) {
        return listVoucherMode.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id, so ids follow list order rather than the voucher.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row is available, so the row is inflated and its
        // views are looked up once; reused rows get the holder back from the tag.
        if(convertView == null){
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_voucher_manage_mode,null);
            holder.tvVoucherName = (TextView) convertView.findViewById(R.id.tv_voucher_name);
            holder.tvVoucherMoney = (TextView) convertView.findViewById(R.id.tv_voucher_money);
            holder.tvVoucherCode = (TextView) convertView.findViewById(R.id.tv_voucher_code);
            holder.tvVoucherID = (TextView) convertView.findViewById(R.id.tv_id);
            holder.tvSendVoucher = (TextView) convertView.findViewById(R.id.bt_send_voucher);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        String Amount = listVoucherMode.get(position).getAmount();
        String couponName = listVoucherMode.get(position).getCouponName();
        String couponCode = listVoucherMode.get(position).getCouponCode();
        String tv_id = listVoucherMode.get(position).getTv_id();
        // The sum is evaluated before the concatenation, so position 0 shows "1"; the string form
        // matters because setText with a bare int is read as a resource id.
        holder.tvVoucherID.setText(position+1+"");
        holder.tvVoucherCode.setText(couponCode);
        holder.tvVoucherMoney.setText(Amount);
        holder.tvVoucherName.setText(couponName);
        return convertView;

    }

    class ViewHolder{
        private TextView tvVoucherID;
        private TextView tvSendVoucher;
        private TextView tvVoucherName;
        private TextView tvVoucherMoney;
        private TextView tvVoucherCode;
    }
}
