/*
 * Shows coupons as rows with an image, name, member phone, code, validity dates and amount, plus
 * one action button whose label and action depend on the coupon status. Status "0" asks for
 * confirmation and then redeems the coupon. Status "2" offers cash, which sends the same
 * redemption request, or a card payment that starts SaleActivity with the sale details. The
 * redemption posts the coupon id with Volley; a status "1" reply removes the row from the public
 * list and sends message 0 to the constructor's Handler so its owner can refresh. The row position
 * travels from the button through the dialogs to that removal.
 */
package com.ralvelix.shop.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvelix.shop.R;
import com.ralvelix.shop.model.PayCoupon;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.utils.cache.ImageLoader;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.SaleActivity;
import com.sydetia.pos.utils.PubString;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PayCouponAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Callers fill this list; payCoupon removes from it by position after a successful reply.
     */
    public ArrayList<PayCoupon> list = new ArrayList<>();
    private ImageLoader imageLoader;
    private Handler handler;

    public PayCouponAdapter(Context context, Handler handler) {
        this.handler = handler;
        this.mContext = context;
        // The ImageLoader loads coupon images from their URL into each row's ImageView.
        imageLoader = ImageLoader.getInstance(context);
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_pay_coupon, null);
            viewHolder = new ViewHolder();
            viewHolder.iv_coupon_image = (ImageView) convertView.findViewById(R.id.iv_coupon_image);
            viewHolder.tv_coupon_name = (TextView) convertView.findViewById(R.id.tv_coupon_name);
            viewHolder.tv_mem_phone = (TextView) convertView.findViewById(R.id.tv_mem_phone);
            viewHolder.tv_coupon_code = (TextView) convertView.findViewById(R.id.tv_coupon_code);
            viewHolder.tv_coupon_date = (TextView) convertView.findViewById(R.id.tv_coupon_date);
            viewHolder.tv_coupon_amount = (TextView) convertView.findViewById(R.id.tv_coupon_amount);
            viewHolder.btn_pay = (Button) convertView.findViewById(R.id.btn_pay);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final PayCoupon payCoupon = list.get(position);
        // A null or empty URL falls back to the bundled default coupon image, and because one of
        // the two branches runs on every bind, a recycled row always gets a new image.
        if (payCoupon.getCouponURL() != null && !"".equals(payCoupon.getCouponURL())) {
            imageLoader.DisplayImage(payCoupon.getCouponURL(), viewHolder.iv_coupon_image, false);
        } else {
            viewHolder.iv_coupon_image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_coupon_default));
        }
        viewHolder.tv_coupon_amount.setText("￥" + payCoupon.getCouponCurrAmount());
        viewHolder.tv_coupon_code.setText("优惠券编码：" + payCoupon.getCouponCode());
        viewHolder.tv_coupon_date.setText(payCoupon.getCouponStartDate() + "至" + payCoupon.getCouponEndDate());
        viewHolder.tv_coupon_name.setText(payCoupon.getCouponName());
        viewHolder.tv_mem_phone.setText("手机号：" + payCoupon.getMemPhone());
        // Only statuses "0" and "2" set the label; other statuses leave the button text unchanged.
        if (payCoupon.getCouponStatus().equals("0")) {
            viewHolder.btn_pay.setText("销券");
        } else if (payCoupon.getCouponStatus().equals("2")) {
            viewHolder.btn_pay.setText("支付");
        }
        // The status is checked again at click time, so the action matches the PayCoupon's status
        // when tapped; other statuses do nothing on click.
        viewHolder.btn_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (payCoupon.getCouponStatus().equals("0")) {
                    consume(payCoupon, position);
                } else if (payCoupon.getCouponStatus().equals("2")) {
                    payAndConsume(payCoupon, position);
                }
            }
        });
        return convertView;
    }

    /**
     * Shows a confirm dialog; only the positive button sends the redemption request, and the
     * negative one just closes the dialog.
     */
    private void consume(final PayCoupon payCoupon, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("是否消费优惠券？");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                payCoupon(payCoupon, position);
            }
        });
        builder.create().show();
    }

    /**
     * Offers three choices: cancel, a card payment through SaleActivity, or cash, which sends the
     * same request as consume.
     */
    private void payAndConsume(final PayCoupon payCoupon, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("优惠券编码：" + payCoupon.getCouponCode());
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton("MPOS支付", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent payCouponIntent = new Intent(mContext,SaleActivity.class);
                // Sale type "3" and the extras that follow go to SaleActivity; the merchant id is
                // read from shared preferences under the key "merchantID".
                payCouponIntent.putExtra("sale_type","3");
                payCouponIntent.putExtra("merchantID",SharedPreferencesUtil.getInstance(mContext).getKey("merchantID"));
                payCouponIntent.putExtra("couponID",payCoupon.getCouponID());
                // The amount is reformatted to two decimals, so "12.5" becomes "12.50"; a value
                // that is not a number makes parseDouble throw NumberFormatException inside this
                // click handler.
                payCouponIntent.putExtra("sale_amt",String.format("%.2f", Double.parseDouble(payCoupon.getCouponCurrAmount())));
                payCouponIntent.putExtra("memberID",payCoupon.getMemberID());
                // The row position is kept in a static field rather than an intent extra, so it
                // remains available after SaleActivity starts.
                PubString.CONPONPOSITION = position;
                mContext.startActivity(payCouponIntent);
            }
        });
        builder.setPositiveButton("现金支付", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                payCoupon(payCoupon, position);
            }
        });
        builder.create().show();
    }

    /**
     * Shows a progress dialog, then posts the coupon id as JSON; the success and error listeners
     * both dismiss it. Volley runs these callbacks on the main thread, so editing the list and
     * showing toasts there is allowed.
     */
    private void payCoupon(final PayCoupon payCoupon, final int position) {
        final ProgressDialog progressDialog = new ProgressDialog(mContext);
        progressDialog.show();
        RequestQueue requestQueue = VolleySingleton.getInstance(mContext).getRequestQueue();
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    progressDialog.dismiss();
                    Log.d("PayCoupon", response.toString());
                    // A reply without a status key throws JSONException, caught below; the dialog
                    // is already gone because dismiss runs first.
                    String status = response.getString("status");
                    if (status.equals("1")) {
                        // Removing by the captured position shifts later items down by one;
                        // message 0 lets the Handler's owner redraw the list.
                        list.remove(position);
                        Toast.makeText(mContext, "支付成功,可进行消费！", Toast.LENGTH_LONG).show();
                        handler.sendEmptyMessage(0);
                    } else if(status.equals("0")) {
                        Toast.makeText(mContext, "支付失败，请重新支付！", Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(mContext, "其他异常！", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorlistener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
            }
        };
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("couponID", payCoupon.getCouponID());
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://shop.example/CubeCoreConsole/merchant/merMemConsumer/singleConsumerCoupon.do", jsonRequest, listener, errorlistener);
            // A 10000 ms timeout with 0 retries sends the request once; after ten seconds without
            // a reply, the error listener closes the progress dialog.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private class ViewHolder {
        private ImageView iv_coupon_image;
        private TextView tv_coupon_name;
        private TextView tv_mem_phone;
        private TextView tv_coupon_code;
        private TextView tv_coupon_date;
        private TextView tv_coupon_amount;
        private Button btn_pay;
    }
}
