/*
 * Shows the merchant's member comments with their replies and lets the user reply or delete.
 * refresh sends two independent requests: queryComments for the list and queryCommentCount for the
 * today and all-time counts. Every successful reply or delete goes through change, which calls
 * refresh again. All requests use post, which shares one error listener. CommentAdapter binds each
 * comment and its replyList from the comments list and routes its buttons to reply and
 * confirmDelete.
 */
package com.ralvelix.shop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvelix.shop.utils.CommonMethod;
import com.ralvelix.shop.utils.Constant;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论查看：the members' comments with the merchant's replies; reply to a comment, delete a
 * comment or a reply. Today's and all comments are counted on top.
 */
public class CommentActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout ib_back;
	private ListView lvComment;
	private TextView tvNodata, tvToday, tvHistory;
	/**
	 * Holds the raw comment objects from commentList; the adapter reads commentID, userName,
	 * content, time and replyList from each.
	 */
	private ArrayList<JSONObject> comments = new ArrayList<JSONObject>();
	private CommentAdapter adapter;
	private String merchantID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		HRTApplication hrtApplication = (HRTApplication) getApplication();
		hrtApplication.activies.add(this);
		merchantID = SharedPreferencesUtil.getInstance(this).getKey("merchantID");
		ib_back = (LinearLayout) findViewById(R.id.ib_back);
		ib_back.setOnClickListener(this);
		lvComment = (ListView) findViewById(R.id.lv_comment_data);
		tvNodata = (TextView) findViewById(R.id.tv_comment_nodata);
		tvToday = (TextView) findViewById(R.id.tv_todayCommentData);
		tvHistory = (TextView) findViewById(R.id.tv_historyCommentData);
		adapter = new CommentAdapter();
		lvComment.setAdapter(adapter);
		refresh();
	}

	/** Reloads the comments and the counts. */
	private void refresh() {
		queryComments();
		// The two requests are not ordered, so the counts and the list may arrive in either order.
		queryCommentCount();
	}

	/**
	 * No retry policy is set here, so Volley's default applies. The shared error listener hides
	 * the progress dialog even for the count request, which never opened one.
	 */
	private void post(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener) {
		RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideProgressDialog();
				Toast.makeText(CommentActivity.this, "网络连接不佳", Toast.LENGTH_LONG).show();
			}
		};
		requestQueue.add(new JsonObjectRequest(Request.Method.POST, url, jsonRequest, listener, errorListener));
	}

	private void queryComments() {
		showProgressDialog(null);
		try {
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("merchantID", merchantID);
			jsonRequest.put("page", 0);
			// Only page 0 is requested, with PAGE_SIZE * 10 rows, so comments past that count are
			// not loaded.
			jsonRequest.put("rowsPerPage", Constant.PAGE_SIZE * 10);
			post(Constant.URL_QUERY_COMMENT, jsonRequest, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					hideProgressDialog();
					try {
						// Cleared before the status check, so a failed status shows an empty list
						// and the no-data text.
						comments.clear();
						if ("1".equals(response.getString("status"))) {
							JSONArray array = response.getJSONArray("commentList");
							for (int i = 0; i < array.length(); i++) {
								comments.add(array.getJSONObject(i));
							}
						}
						adapter.notifyDataSetChanged();
						tvNodata.setVisibility(comments.isEmpty() ? View.VISIBLE : View.GONE);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void queryCommentCount() {
		try {
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("merchantID", merchantID);
			post(Constant.QUERY_COMMENT_COUNT, jsonRequest, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						// On failure the counts keep their previous text.
						if ("1".equals(response.getString("status"))) {
							tvToday.setText(response.getString("todayCount"));
							tvHistory.setText(response.getString("allCount"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Posts a change (reply or delete); on status 1 shows the toast and reloads. */
	private void change(String url, JSONObject jsonRequest, final String done) {
		showProgressDialog(null);
		post(url, jsonRequest, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				hideProgressDialog();
				// On failure the list is not reloaded, so it still shows the state from before the
				// change.
				if ("1".equals(response.optString("status"))) {
					Toast.makeText(CommentActivity.this, done, Toast.LENGTH_SHORT).show();
					refresh();
				} else {
					Toast.makeText(CommentActivity.this, "操作失败", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void reply(String commentID, String content) {
		// Whitespace-only input is rejected here before any request is made; the trimmed text is
		// what gets sent.
		if (CommonMethod.isEmpty(content.trim())) {
			Toast.makeText(this, "回复内容不能为空", Toast.LENGTH_LONG).show();
			return;
		}
		try {
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("merchantID", merchantID);
			jsonRequest.put("commentID", commentID);
			jsonRequest.put("content", content.trim());
			change(Constant.ADD_REPLY_URL, jsonRequest, "回复成功");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Asks, then deletes the comment (key commentID) or the reply (key replyID). */
	private void confirmDelete(final String url, final String key, final String id) {
		new AlertDialog.Builder(this).setTitle("提示").setMessage("确定删除吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							JSONObject jsonRequest = new JSONObject();
							// Only the id goes in the request, under commentID or replyID as the
							// caller chose; merchantID is not added.
							jsonRequest.put(key, id);
							change(url, jsonRequest, "删除成功");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}).setNegativeButton("取消", null).create().show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		HRTApplication hrtApplication = (HRTApplication) getApplication();
		hrtApplication.activies.remove(this);
		super.onDestroy();
	}

	private class CommentAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return comments.size();
		}

		@Override
		public Object getItem(int position) {
			return comments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(CommentActivity.this);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_member_comment, null);
			}
			JSONObject comment = comments.get(position);
			final String commentID = comment.optString("commentID");
			((TextView) convertView.findViewById(R.id.tv_item_comment_name)).setText(comment.optString("userName"));
			((TextView) convertView.findViewById(R.id.tv_item_comment_content)).setText(comment.optString("content"));
			((TextView) convertView.findViewById(R.id.tv_item_comment_time)).setText(comment.optString("time"));
			LinearLayout llReply = (LinearLayout) convertView.findViewById(R.id.ll_comment_reply);
			// A recycled row still holds the previous comment's reply views; clearing them first
			// stops replies from piling up across rows.
			llReply.removeAllViews();
			JSONArray replies = comment.optJSONArray("replyList");
			// A comment without replyList gets no reply rows.
			for (int i = 0; replies != null && i < replies.length(); i++) {
				final JSONObject reply = replies.optJSONObject(i);
				View sub = inflater.inflate(R.layout.item_member_subcomment, llReply, false);
				((TextView) sub.findViewById(R.id.tv_item_member_sub_name)).setText("商家回复：");
				((TextView) sub.findViewById(R.id.tv_item_member_sub_content)).setText(reply.optString("content"));
				// Tapping a reply asks whether to delete it; the listener captures this reply's
				// replyID.
				sub.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmDelete(Constant.DELETE_REPLY_URL, "replyID", reply.optString("replyID"));
					}
				});
				llReply.addView(sub);
			}
			final EditText etReply = (EditText) convertView.findViewById(R.id.et_item_comment_content);
			// Cleared because a recycled row keeps text typed for another comment; as a result,
			// any notifyDataSetChanged also empties the reply boxes.
			etReply.setText("");
			((Button) convertView.findViewById(R.id.btn_item_comment_send)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// reply trims and checks the text itself, so the raw field value is passed.
					reply(commentID, etReply.getText().toString());
				}
			});
			((Button) convertView.findViewById(R.id.btn_item_comment_delete)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDelete(Constant.DELETE_COMMENT_URL, "commentID", commentID);
				}
			});
			return convertView;
		}
	}
}
