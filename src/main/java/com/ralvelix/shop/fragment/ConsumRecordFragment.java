package com.ralvelix.shop.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvelix.shop.MemberRecordActivity;
import com.ralvelix.shop.R;
import com.ralvelix.shop.utils.Constant;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员消费记录：the consumptions of MemberRecordActivity.memberId, newest first.
 */
public class ConsumRecordFragment extends Fragment {

    private ListView lvData;
    private TextView tvNodata;
    private ArrayList<JSONObject> records = new ArrayList<JSONObject>();
    private RecordAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_consume_record, container, false);
        lvData = (ListView) view.findViewById(R.id.lv_consume_record_data);
        tvNodata = (TextView) view.findViewById(R.id.tv_consume_record_nodata);
        adapter = new RecordAdapter();
        lvData.setAdapter(adapter);
        queryRecords();
        return view;
    }

    private void queryRecords() {
        RequestQueue requestQueue = VolleySingleton.getInstance(getActivity()).getRequestQueue();
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) {
                    return;
                }
                try {
                    records.clear();
                    if ("1".equals(response.getString("status"))) {
                        JSONArray array = response.getJSONArray("consumeList");
                        for (int i = 0; i < array.length(); i++) {
                            records.add(array.getJSONObject(i));
                        }
                    }
                    adapter.notifyDataSetChanged();
                    tvNodata.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
                    lvData.setVisibility(records.isEmpty() ? View.GONE : View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "网络连接不佳", Toast.LENGTH_LONG).show();
                }
            }
        };
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("merchantID", SharedPreferencesUtil.getInstance(getActivity()).getKey("merchantID"));
            jsonRequest.put("memberID", MemberRecordActivity.memberId);
            requestQueue.add(new JsonObjectRequest(Request.Method.POST, Constant.MEMBER_CONSUME_RECORD_URL,
                    jsonRequest, listener, errorListener));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class RecordAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_consume_record, null);
            }
            JSONObject record = records.get(position);
            ((TextView) convertView.findViewById(R.id.tv_name_item_consume_record)).setText(record.optString("merchantName"));
            ((TextView) convertView.findViewById(R.id.tv_money_item_consume_record)).setText(record.optString("payAmount"));
            ((TextView) convertView.findViewById(R.id.tv_time_item_consume_record)).setText(record.optString("time"));
            return convertView;
        }
    }
}
