/*
 * Shows one row per coupon template: image, title, original and current price, validity period,
 * remaining count and claimed count. Row views are recycled through a ViewHolder. Images go
 * through the ImageLoader returned by getInstance, and a built-in default image is used when a
 * template has no URL.
 */
package com.ralvelix.shop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvelix.shop.R;
import com.ralvelix.shop.model.CouponTemplate;
import com.ralvelix.shop.utils.cache.ImageLoader;

import java.util.ArrayList;

/**
 * Adapter for the merchant's coupon templates (unpublished or published lists). list is public and
 * filled by the caller, who must notify the adapter after changing it.
 */
public class CouponNoPublishAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Public and filled by the caller; getCount, getItem and getView all index it directly.
     */
    public ArrayList<CouponTemplate> list = new ArrayList<>();
    /**
     * Obtained through getInstance, so it is built from the context passed to the constructor.
     */
    private ImageLoader imageLoader;

    public CouponNoPublishAdapter(Context context) {
        imageLoader = ImageLoader.getInstance(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with no parent; the ListView gives the row its layout parameters when
            // attaching it.
            convertView = inflater.inflate(R.layout.item_no_publish_coupon, null);
            holder = new ViewHolder();
            holder.iv_coupon_img = (ImageView) convertView.findViewById(R.id.iv_coupon_img);
            holder.tv_coupon_title = (TextView) convertView.findViewById(R.id.tv_coupon_title);
            holder.tv_orig_amount = (TextView) convertView.findViewById(R.id.tv_orig_amount);
            holder.tv_curr_amount = (TextView) convertView.findViewById(R.id.tv_curr_amount);
            holder.tv_period = (TextView) convertView.findViewById(R.id.tv_period);
            holder.tv_remain_count = (TextView) convertView.findViewById(R.id.tv_remain_count);
            holder.tv_coupon_sold_count = (TextView) convertView.findViewById(R.id.tv_coupon_sold_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CouponTemplate coupon = list.get(position);
        // A null or empty URL takes the default drawable. Setting it in this branch matters
        // because a recycled ImageView would otherwise keep the previous row's image.
        if (coupon.getCouponURL() != null && !"".equals(coupon.getCouponURL())) {
            imageLoader.DisplayImage(coupon.getCouponURL(), holder.iv_coupon_img, false);
        } else {
            holder.iv_coupon_img.setImageResource(R.drawable.img_coupon_default);
        }
        holder.tv_coupon_title.setText(coupon.getCouponName());
        // Original and current price are shown side by side, the original labelled 原价 and both
        // prefixed with ￥.
        holder.tv_orig_amount.setText("原价：￥" + coupon.getCouponOrigAmount());
        holder.tv_curr_amount.setText("￥" + coupon.getCouponCurrAmount());
        // Start and end dates are joined with 至 in one field.
        holder.tv_period.setText(coupon.getCouponStartDate() + "至" + coupon.getCouponEndDate());
        // Remaining and claimed counts come straight from the template, labelled 剩余 and 已领.
        holder.tv_remain_count.setText("剩余：" + coupon.getRemainCount());
        holder.tv_coupon_sold_count.setText("已领：" + coupon.getAlreadySoldCount());
        return convertView;
    }

    /**
     * Holds the seven looked-up views so each recycled row skips findViewById.
     */
    static class ViewHolder {
        private ImageView iv_coupon_img;
        private TextView tv_coupon_title;
        private TextView tv_orig_amount;
        private TextView tv_curr_amount;
        private TextView tv_period;
        private TextView tv_remain_count;
        private TextView tv_coupon_sold_count;
    }
}
