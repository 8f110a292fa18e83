/*
 * Multi-select member picker. Pages of the merchant's members from QUERY_ALL_MEMBER are appended
 * to MemberSelectAdapter. Selection is kept as member IDs in selectedIDs, seeded from the
 * alreadySelectedMember extra. Row taps toggle an ID, and scrolling to the bottom loads the next
 * page. The select-all box marks loaded rows and then chains page requests until none remain. The
 * loading flag keeps page requests from overlapping. Confirming returns the loaded Member objects
 * whose IDs are selected.
 */
package com.ralvelix.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralvelix.shop.model.Member;
import com.ralvelix.shop.pull.lib.PullToRefreshListView;
import com.ralvelix.shop.utils.Constant;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONObject;

/**
 * 选择会员（多选）：分页列出商户的全部会员，预先勾选 alreadySelectedMember 中的会员，
 * 确定后以 selectMember 返回所选会员
 */
public class SelectMemberMultiActivity extends BaseActivity implements View.OnClickListener {

	private PullToRefreshListView lv_data;
	private ListView listView;
	private TextView tv_nodata;
	private CheckBox cb_all;
	private MemberSelectAdapter adapter;
	/**
	 * A set, so an ID is never held twice; it may contain IDs for members not loaded yet.
	 */
	private LinkedHashSet<String> selectedIDs = new LinkedHashSet<>();
	/**
	 * While true, every page that arrives is selected and the following page is requested
	 * automatically.
	 */
	private boolean allChecked = false;
	/**
	 * Updated from the page number in each successful reply, not from the number that was
	 * requested.
	 */
	private int currentPage = 0;
	/**
	 * Starts false and is set only from the server's hasNextPage, so scrolling fetches nothing
	 * until the first page has arrived.
	 */
	private boolean hasNextPage = false;
	/**
	 * Set when a request is sent and cleared in both listeners, so scrolling and select-all cannot
	 * start a second request while one is pending.
	 */
	private boolean loading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_members);
		HRTApplication application = (HRTApplication) this.getApplication();
		application.activies.add(this);

		ArrayList<String> already = getIntent().getStringArrayListExtra("alreadySelectedMember");
		if (already != null) {
			selectedIDs.addAll(already);
		}
		findViewById(R.id.ib_back).setOnClickListener(this);
		findViewById(R.id.btn_sure).setOnClickListener(this);
		tv_nodata = (TextView) findViewById(R.id.tv_nodata);
		lv_data = (PullToRefreshListView) findViewById(R.id.lv_data);
		// Pull-to-refresh is off; new rows arrive only through scroll paging and select-all.
		lv_data.setPullToRefreshEnabled(false);
		listView = lv_data.getRefreshableView();
		adapter = new MemberSelectAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions past the member list are ignored.
				if (position < adapter.members.size()) {
					String memID = adapter.members.get(position).getMemID();
					// remove returns false when the ID was absent, so one tap toggles: selected
					// IDs are removed and unselected ones are added.
					if (!selectedIDs.remove(memID)) {
						selectedIDs.add(memID);
					}
					adapter.notifyDataSetChanged();
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// 滑到底部时加载下一页
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount
						&& hasNextPage && !loading) {
					// For example, 20 rows with 8 visible starting at row 12 gives 12 + 8 = 20, so
					// the next page is requested.
					queryMembers(currentPage + 1);
				}
			}
		});
		cb_all = (CheckBox) findViewById(R.id.cb_all);
		cb_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// 全选：勾选已加载的会员，并加载其余各页（加载到的会员同样勾选）
				allChecked = isChecked;
				// Only members already loaded change here; unchecking does not remove preselected
				// IDs of members not yet loaded.
				for (Member member : adapter.members) {
					if (isChecked) {
						selectedIDs.add(member.getMemID());
					} else {
						selectedIDs.remove(member.getMemID());
					}
				}
				adapter.notifyDataSetChanged();
				// Starts the page chain, which the response listener continues while allChecked
				// stays true.
				if (isChecked && hasNextPage && !loading) {
					queryMembers(currentPage + 1);
				}
			}
		});
		queryMembers(0);
	}

	private void queryMembers(final int page) {
		// Set before sending, so scroll events that fire during the request are ignored.
		loading = true;
		showProgressDialog(null);
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				hideProgressDialog();
				loading = false;
				try {
					String status = response.getString("status");
					if (status.equals("1")) {
						ArrayList<Member> list = new Gson().fromJson(response.getString("memberList"),
								new TypeToken<ArrayList<Member>>() {}.getType());
						// getInt and getBoolean throw if a key is missing; the catch below then
						// skips this page's rows.
						currentPage = response.getInt("page");
						hasNextPage = response.getBoolean("hasNextPage");
						adapter.members.addAll(list);
						// Pages are requested one after another, each only after the previous
						// reply, until hasNextPage is false.
						if (allChecked) {
							for (Member member : list) {
								selectedIDs.add(member.getMemID());
							}
							if (hasNextPage) {
								queryMembers(currentPage + 1);
							}
						}
						adapter.notifyDataSetChanged();
					} else if (status.equals("3")) {
						hasNextPage = false;
					}
					// Updated for every handled status.
					tv_nodata.setVisibility(adapter.members.isEmpty() ? View.VISIBLE : View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideProgressDialog();
				// Cleared on error too, so a later scroll can try the same page again.
				loading = false;
				Toast.makeText(getApplicationContext(), "网络连接不佳", Toast.LENGTH_LONG).show();
			}
		};
		try {
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("merchantID", SharedPreferencesUtil.getInstance(this).getKey("merchantID"));
			jsonRequest.put("page", page);
			jsonRequest.put("rowsPerPage", Constant.PAGE_SIZE);
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
					Constant.QUERY_ALL_MEMBER, jsonRequest, listener, errorListener);
			request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
			VolleySingleton.getInstance(this).getRequestQueue().add(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;
		case R.id.btn_sure:
			ArrayList<Member> selectMember = new ArrayList<>();
			// Only loaded members can be returned: preselected IDs whose members never loaded are
			// dropped, and the result follows list order.
			for (Member member : adapter.members) {
				if (selectedIDs.contains(member.getMemID())) {
					selectMember.add(member);
				}
			}
			Intent data = new Intent();
			// putParcelableArrayListExtra needs Member to be Parcelable, and the caller reads the
			// list back under selectMember.
			data.putParcelableArrayListExtra("selectMember", selectMember);
			setResult(RESULT_OK, data);
			finish();
			break;
		}
	}

	/** activity_item_select_member rows, checked when the member is selected. */
	class MemberSelectAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		ArrayList<Member> members = new ArrayList<>();

		MemberSelectAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return members.size();
		}

		@Override
		public Object getItem(int position) {
			return members.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.activity_item_select_member, null);
			}
			// The checkbox state is read from selectedIDs on every bind, so recycled rows show the
			// right state after toggles.
			Member member = members.get(position);
			((TextView) convertView.findViewById(R.id.tv_alias)).setText(member.getUserName());
			((TextView) convertView.findViewById(R.id.tv_telephone)).setText(member.getCellPhone());
			((TextView) convertView.findViewById(R.id.tv_point)).setText("积分：" + member.getPoint());
			((CheckBox) convertView.findViewById(R.id.cb_select_member)).setChecked(selectedIDs.contains(member.getMemID()));
			return convertView;
		}
	}
}
