/*
 * Binds a card reader to the signed-in merchant in two steps. On confirm, once the MID, merchant
 * name and SN fields pass their empty checks, upload posts them with FormFile on a worker thread
 * and reports through myHandler, while canUpload blocks a second submit. On success, the handler
 * passes the first element of the returned obj array to bindTerminal. bindTerminal posts that
 * terminal to INSERT_OLD_TERMINAL with merchantID. The SN field is refilled from the bluetoothName
 * preference in every onResume, so it reflects that preference after returning from
 * UplodSnActivity.
 */
package com.ralvelix.shop;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvelix.shop.utils.Constant;
import com.ralvelix.shop.utils.FormFile;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;
import com.sydetia.pos.activity.UplodSnActivity;
import com.sydetia.pos.utils.PubString;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 老用户报单: a merchant already filed through an agent binds its reader. The MID, the merchant
 * name and the reader's SN go to the filing server; the terminal it answers with (obj[0]: MID,
 * TID, SN) is then bound to the signed-in merchant, and the MID is kept under "mid".
 */
public class OldUserBDActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Message codes from the upload thread; FAILED carries the text to toast as msg.obj.
	 */
	private static final int SUCCESS = 1;
	private static final int FAILED = 2;

	private EditText etMid, etMerName;
	private TextView tvSn;
	/**
	 * Set false just before upload starts and back to true by the worker when it finishes, whether
	 * it succeeds or fails.
	 */
	private boolean canUpload = true;

	/**
	 * Runs on the main thread, hides the dialog shown in onClick, and either starts the binding
	 * step or toasts the failure text.
	 */
	private final Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			hideProgressDialog();
			switch (msg.what) {
			case SUCCESS:
				bindTerminal((JSONObject) msg.obj);
				break;
			case FAILED:
				Toast.makeText(OldUserBDActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_old_user);
		HRTApplication app = (HRTApplication) getApplication();
		app.activies.add(this);
		etMid = (EditText) findViewById(R.id.et_mid);
		etMerName = (EditText) findViewById(R.id.et_mer_name);
		tvSn = (TextView) findViewById(R.id.tv_sn);
		findViewById(R.id.ib_back).setOnClickListener(this);
		findViewById(R.id.bt_sn).setOnClickListener(this);
		findViewById(R.id.tv_confirm).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		String name = SharedPreferencesUtil.getInstance(this).getKey("bluetoothName");
		// For an M35 Bluetooth reader only the text after the last "-" is shown, e.g. "ABC-123"
		// becomes "123"; other readers show the full name.
		if (PubString.currentDevice == PubString.DEVICE.M35_BLUETOOTH) {
			name = name.substring(name.lastIndexOf("-") + 1);
		}
		tvSn.setText(name);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;
		case R.id.bt_sn:
			startActivity(new Intent(this, UplodSnActivity.class));
			break;
		case R.id.tv_confirm:
			// Fields are checked in order, and the first empty one is reported on its own.
			if (TextUtils.isEmpty(etMid.getText().toString().trim())) {
				Toast.makeText(this, "MID不能为空", Toast.LENGTH_LONG).show();
			} else if (TextUtils.isEmpty(etMerName.getText().toString().trim())) {
				Toast.makeText(this, "商户名称不能为空", Toast.LENGTH_LONG).show();
			} else if (TextUtils.isEmpty(tvSn.getText().toString().trim())) {
				Toast.makeText(this, "SN不能为空", Toast.LENGTH_LONG).show();
			} else if (canUpload) {
				canUpload = false;
				showProgressDialog("");
				upload(etMid.getText().toString().trim(), etMerName.getText().toString().trim(),
						tvSn.getText().toString().trim());
			}
			break;
		}
	}

	private void upload(final String mid, final String rname, final String sn) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message m = new Message();
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("mid", mid);
					params.put("rname", rname);
					params.put("sn", sn);
					// The reply signals success with the boolean success rather than a status
					// string.
					JSONObject json = new JSONObject(FormFile.post(Constant.uploadOldUserInfo(), params));
					if (json.getBoolean("success")) {
						m.what = SUCCESS;
						// Only the first terminal of the returned array is bound.
						m.obj = json.getJSONArray("obj").getJSONObject(0);
					} else {
						m.what = FAILED;
						m.obj = json.getString("msg");
					}
				} catch (Exception e) {
					e.printStackTrace();
					m.what = FAILED;
					// Any exception, including missing keys in the reply, ends in the same network
					// message.
					m.obj = "网络连接不佳";
				}
				// Re-enabled before the message is sent, so the user can retry as soon as the
				// result is shown.
				canUpload = true;
				myHandler.sendMessage(m);
			}
		}).start();
	}

	private void bindTerminal(final JSONObject terminal) {
		// A second dialog covers the binding request; both callbacks hide it.
		showProgressDialog("");
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				hideProgressDialog();
				if ("1".equals(response.optString("status"))) {
					// The MID is stored only after the binding succeeds, and it is taken from the
					// server's terminal rather than from the typed field.
					SharedPreferencesUtil.getInstance(OldUserBDActivity.this).putKey("mid",
							terminal.optString("MID"));
					new AlertDialog.Builder(OldUserBDActivity.this).setMessage("绑定成功")
							.setPositiveButton("确定", null).show();
				} else {
					Toast.makeText(getApplicationContext(), response.optString("message"),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideProgressDialog();
				Toast.makeText(getApplicationContext(), "网络连接不佳", Toast.LENGTH_SHORT).show();
			}
		};
		try {
			// The terminal keys are renamed for this endpoint: MID to mid, TID to tid and SN to
			// terminateSn, and agentId is always "0" from this screen.
			JSONObject json = new JSONObject();
			json.put("mid", terminal.getString("MID"));
			json.put("tid", terminal.getString("TID"));
			json.put("terminateSn", terminal.getString("SN"));
			json.put("agentId", "0");
			json.put("merchantID", SharedPreferencesUtil.getInstance(this).getKey("merchantID"));
			VolleySingleton.getInstance(this).addRequestQueue(new JsonObjectRequest(
					Request.Method.POST, Constant.INSERT_OLD_TERMINAL, json, listener, errorListener));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		HRTApplication app = (HRTApplication) getApplication();
		app.activies.remove(this);
		super.onDestroy();
	}
}
