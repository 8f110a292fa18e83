/*
 * Shows the merchant's value-card templates as rows of image, name, card type, default value and
 * issued count. Row views are reused through a ViewHolder, and each card's image is loaded through
 * the shared ImageLoader.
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
import com.ralvelix.shop.model.ValueCardTemplate;
import com.ralvelix.shop.utils.cache.ImageLoader;

import java.util.ArrayList;

/**
 * 商户已发布的储值卡列表。list 由调用者填充, 修改后须通知适配器。
 */
public class SelectValueCardAdapter extends BaseAdapter {
    public ArrayList<ValueCardTemplate> list = new ArrayList<>();
    private Context mContext;
    /**
     * Obtained through getInstance with the constructor's context.
     */
    private ImageLoader mImageLoader;

    public SelectValueCardAdapter(Context context) {
        mContext = context;
        mImageLoader = ImageLoader.getInstance(context);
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
            // Inflated with no parent only when no recycled row is given.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_select_valuecard, null);
            holder = new ViewHolder();
            holder.ivImage = (ImageView) convertView.findViewById(R.id.iv_valuecard_image);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_valuecard_name);
            holder.tvCardType = (TextView) convertView.findViewById(R.id.tv_valuecard_cardType);
            holder.tvDefaultValue = (TextView) convertView.findViewById(R.id.tv_default_value);
            holder.tvSoldCount = (TextView) convertView.findViewById(R.id.tv_valuecard_sold_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ValueCardTemplate card = list.get(position);
        // cardType "1" means a count card, with unit 次; any other value, including null, is
        // treated as an amount card with unit 元. For example, type "1" with default 10 shows
        // 默认：10次.
        String unit = "1".equals(card.getCardType()) ? "次" : "元";
        holder.tvName.setText(card.getCardName());
        holder.tvCardType.setText("1".equals(card.getCardType()) ? "次卡" : "金额卡");
        // The unit chosen above is appended to the default amount.
        holder.tvDefaultValue.setText("默认：" + card.getDefaultAmt() + unit);
        holder.tvSoldCount.setText("已发放：" + card.getSoldCount());
        // Called on every bind, so the image request always matches the row being shown, even on a
        // recycled view.
        mImageLoader.DisplayImage(card.getCardImgUrl(), holder.ivImage, false);
        return convertView;
    }

    /**
     * Holds the five looked-up views for reuse.
     */
    static class ViewHolder {
        private ImageView ivImage;
        private TextView tvName;
        private TextView tvCardType;
        private TextView tvDefaultValue;
        private TextView tvSoldCount;
    }
}
