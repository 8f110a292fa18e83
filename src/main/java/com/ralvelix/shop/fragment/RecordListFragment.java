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
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A member's records (ConsumRecordFragment, ScoreRecordFragment): the list that the given URL
 * returns under listKey for MemberRecordActivity.memberId, newest first; subclasses bind a row.
 */
public abstract class RecordListFragment extends Fragment {

    private final int layoutId, listId, nodataId, itemLayoutId;
    private final String url, listKey;

    private ListView lvData;
    private TextView tvNodata;
    private ArrayList<JSONObject> records = new ArrayList<JSONObject>();
    private RecordAdapter adapter;

    protected RecordListFragment(int layoutId, int listId, int nodataId, int itemLayoutId,
                                 String url, String listKey) {
        this.layoutId = layoutId;
        this.listId = listId;
        this.nodataId = nodataId;
        this.itemLayoutId = itemLayoutId;
        this.url = url;
        this.listKey = listKey;
    }

    protected abstract void bindRow(View row, JSONObject record);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId, container, false);
        lvData = (ListView) view.findViewById(listId);
        tvNodata = (TextView) view.findViewById(nodataId);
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
                        JSONArray array = response.getJSONArray(listKey);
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
            requestQueue.add(new JsonObjectRequest(Request.Method.POST, url,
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
                convertView = LayoutInflater.from(getActivity()).inflate(itemLayoutId, null);
            }
            bindRow(convertView, records.get(position));
            return convertView;
        }
    }
}
