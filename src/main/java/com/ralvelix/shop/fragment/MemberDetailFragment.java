/*
 * Shows one member's profile: name, phone, join date, level, current and lifetime points, total
 * spent, coupon counts and photo. onCreateView finds every view first and then starts a POST with
 * the merchantID from preferences and the static MemberRecordActivity.memberId. The response
 * listener writes straight into those views. Both callbacks check getActivity, because the reply
 * can arrive after the fragment has left its activity.
 */
package com.ralvelix.shop.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvelix.shop.MemberRecordActivity;
import com.ralvelix.shop.R;
import com.ralvelix.shop.utils.CommonMethod;
import com.ralvelix.shop.utils.Constant;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.utils.cache.ImageLoader;
import com.ralvelix.shop.volley.VolleySingleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员详情：the member of MemberRecordActivity.memberId.
 */
public class MemberDetailFragment extends Fragment {

    private TextView tvName, tvPhone, tvJoinDate, tvLevel, tvPoint, tvHisPoint, tvHisMoney,
            tvCouponSum, tvCouponUseNum;
    private ImageView ivPhoto;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_member_detail, container, false);
        tvName = (TextView) view.findViewById(R.id.tv_mem_name);
        tvPhone = (TextView) view.findViewById(R.id.tv_mem_phone);
        tvJoinDate = (TextView) view.findViewById(R.id.tv_join_date);
        tvLevel = (TextView) view.findViewById(R.id.tv_memLevel);
        tvPoint = (TextView) view.findViewById(R.id.tv_total_point);
        tvHisPoint = (TextView) view.findViewById(R.id.tv_his_total_point);
        tvHisMoney = (TextView) view.findViewById(R.id.tv_his_money);
        tvCouponSum = (TextView) view.findViewById(R.id.tv_mem_coupon_sum);
        tvCouponUseNum = (TextView) view.findViewById(R.id.tv_mem_coupon_use_num);
        ivPhoto = (ImageView) view.findViewById(R.id.iv_mem_photo);
        // Must stay after the findViewById calls, because the response writes into these fields.
        queryMemberInfo();
        return view;
    }

    private void queryMemberInfo() {
        // The request queue is taken from the activity present while the view is being created.
        RequestQueue requestQueue = VolleySingleton.getInstance(getActivity()).getRequestQueue();
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A reply that arrives after the fragment is detached finds getActivity null and
                // is dropped, so no Toast or image load runs without a context.
                if (getActivity() == null) {
                    return;
                }
                try {
                    // Only status "1" fills the fields; any other status leaves them blank and
                    // shows a failure toast.
                    if ("1".equals(response.getString("status"))) {
                        // optString yields an empty string for any missing field, so absent values
                        // show as blank text.
                        tvName.setText(response.optString("userName"));
                        tvPhone.setText(response.optString("cellPhone"));
                        tvJoinDate.setText(response.optString("joinDate"));
                        tvLevel.setText(response.optString("level"));
                        tvPoint.setText(response.optString("point"));
                        tvHisPoint.setText(response.optString("historyPoint"));
                        tvHisMoney.setText(response.optString("sumMoney"));
                        tvCouponSum.setText(response.optString("couponSum"));
                        tvCouponUseNum.setText(response.optString("couponUseNum"));
                        String photo = response.optString("photo");
                        // The photo is loaded only when CommonMethod.isEmpty rejects it; otherwise
                        // the image set in the layout stays.
                        if (!CommonMethod.isEmpty(photo)) {
                            ImageLoader.getInstance(getActivity()).DisplayImage(photo, ivPhoto, false);
                        }
                    } else {
                        Toast.makeText(getActivity(), "查询会员信息失败", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // Reached when the reply has no "status" key; the screen keeps its blank
                    // fields.
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same detach check as the success path, to avoid a Toast with a null context.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "网络连接不佳", Toast.LENGTH_LONG).show();
                }
            }
        };
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("merchantID", SharedPreferencesUtil.getInstance(getActivity()).getKey("merchantID"));
            // The static memberId is read when the request is built, so it must be set before this
            // fragment creates its view.
            jsonRequest.put("memberID", MemberRecordActivity.memberId);
            requestQueue.add(new JsonObjectRequest(Request.Method.POST, Constant.QUERY_MEMBER_INFO,
                    jsonRequest, listener, errorListener));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
