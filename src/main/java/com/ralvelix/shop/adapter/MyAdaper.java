/*
 * Lists value cards held as JSONObject items, one row per card with its name, a type label, its
 * recharge rules and either an activate or an already-active button. The caller passes the list
 * and a Handler to the constructor. Tapping an activate button sends a Message whose arg1 is the
 * row position to that Handler, which carries out the activation. All JSON reading in getView sits
 * in one try block, so a missing key stops filling that row but the view is still returned.
 */
package com.ralvelix.shop.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ralvelix.shop.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class MyAdaper extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * The constructor replaces this empty list with the caller's list, so both share the same
     * items.
     */
    private ArrayList<JSONObject> list = new ArrayList<>();
    private Handler handler;
    public MyAdaper(Context context,ArrayList<JSONObject> list,Handler handler){
        this.handler = handler;
        this.context = context;
        this.list = list;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if(convertView==null){
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_valuecard_list, null);
            viewHolder.tv_valuecard_name= (TextView) convertView.findViewById(R.id.tv_valuecard_name);
            viewHolder.tv_rules = (TextView) convertView.findViewById(R.id.tv_valuecard_rules);
            viewHolder.btn_active = (Button) convertView.findViewById(R.id.btn_active);
            viewHolder.btn_already_active = (Button) convertView.findViewById(R.id.btn_already_active);
            viewHolder.position = position;
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The listener is set on every bind, replacing the one left from the row's earlier
        // position, so a recycled row reports the position it now shows.
        viewHolder.btn_active.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message message = new Message();
                message.arg1 = position;
                MyAdaper.this.handler.sendMessage(message);
            }
        });
        try {
            JSONObject jsonObject = list.get(position);
            viewHolder.tv_valuecard_name.setText(jsonObject.getString("cardName"));
            // A cardID of "0" shows only the activate button; any other value shows only the
            // already-active button. Both visibilities are set because recycled rows keep the
            // previous state.
            if("0".equals(jsonObject.getString("cardID"))){
                viewHolder.btn_already_active.setVisibility(View.GONE);
                viewHolder.btn_active.setVisibility(View.VISIBLE);
            }else {
                viewHolder.btn_already_active.setVisibility(View.VISIBLE);
                viewHolder.btn_active.setVisibility(View.GONE);
            }
            // Builds one line per rule: base amount in yuan, gift name, then gift amount whose
            // unit is "次" when giftCardType is "1" and yuan otherwise; baseAmt 100, giftAmt 5 and
            // giftCardType "1" end a line in "5次".
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < jsonObject.getJSONArray("cardRules").length(); i++) {
                JSONObject json = jsonObject.getJSONArray("cardRules").getJSONObject(i);
                String unit = "元";
                if (json.has("giftCardType")) {
                    if (json.getString("giftCardType").equals("1"))
                        unit = "次";
                    else
                        unit = "元";
                }
                sb.append("充值 ").append(json.getString("baseAmt") + "元 ，赠送")
                        .append(json.getString("giftCardName"))
                        .append(json.getString("giftAmt") + unit + "\n");
            }
            // cardType "0" and "1" set a type label that replaces the rules text before the rule
            // lines are appended below it.
            if (jsonObject.getString("cardType") != null) {
                if (jsonObject.getString("cardType").equals("0"))
                    viewHolder.tv_rules.setText("金额卡");
                else if (jsonObject.getString("cardType").equals("1"))
                    viewHolder.tv_rules.setText("次卡");
            }
            // trim removes the newline left after the last rule.
            viewHolder.tv_rules.append("\n" + sb.toString().trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    private class ViewHolder {
        private TextView tv_valuecard_name;
        private TextView tv_rules;
        private Button btn_active;
        private Button btn_already_active;
        private int position;
    }
}
