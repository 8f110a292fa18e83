/*
 * Binds the phone to a card terminal over Bluetooth or audio, then downloads the terminal's
 * parameters and keys and stores them. onCreate either finishes early, downloads right away for an
 * already bound Bluetooth device, or starts a device search that fills the list adapter and posts
 * results to the handler. On a successful connection the handler sends a request through
 * SyncDownloadHelper. The helper calls back into ResponseHandler or ErrorResponseHandler, which
 * check and save the reply through PubString and pass the keys to the connector. Connection mode,
 * the connector, flags and the selected platform are shared through static fields of PubString.
 */
package com.sydetia.pos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ralvelix.shop.R;
import com.ralvelix.shop.utils.Constant;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.sydetia.pos.adapter.BluetoothAdapter;
import com.sydetia.pos.data.MposInfo;
import com.sydetia.pos.utils.PubString;
import com.sydetia.pos.utils.ShowBuilderPointer;
import com.sydetia.pos.utils.SyncDownloadHandlePointer;
import com.sydetia.pos.utils.SyncDownloadHelper;
import com.sydetia.pos.utils.UIHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ProxySignInActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener,ShowBuilderPointer,SyncDownloadHandlePointer {
	private ListView lvBluetooth;
	private BluetoothAdapter bluetoothAdapter;
	private Button stopsearchbtn;
	private Intent intent;
	private boolean searchLasttimeBluetooth = false; // 是否为搜索上次的设备
	/**
	 * Both values are read from preferences; when both are non-empty a device from an earlier
	 * session is remembered, and the search is shown as looking for that device.
	 */
	private String firstConnect = "";
	private String bluetoothName = "";

	/**
	 * Owns the progress dialog shown during search and connection, and is also handed to
	 * startSearchDevice.
	 */
	private MainFrameTask mMainFrameTask = null;
	

	private SharedPreferencesUtil sharedPreferencesUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mpos_signin);
		setTitle(R.string.sign_in);

		this.bluetoothAdapter = new BluetoothAdapter(this);
		this.lvBluetooth = ((ListView) findViewById(R.id.listview));
		this.lvBluetooth.setAdapter(this.bluetoothAdapter);
		this.lvBluetooth.setOnItemClickListener(this);
		stopsearchbtn = (Button) findViewById(R.id.stopsearchbtn);
		stopsearchbtn.setOnClickListener(this);
		mMainFrameTask = new MainFrameTask(this);
		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(ProxySignInActivity.this);
		
		// An empty parameter (0, 1) means the function is not enabled, so the screen closes; the
		// same value is later sent as "mid" in the request.
		if (PubString.getParamValue(this, 0, 1).equals("")) {
			Toast.makeText(ProxySignInActivity.this, "未开通此功能，请联系管理员!", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// When Bluetooth is already bound, no search is needed: finish at once if parameters
			// were already downloaded, otherwise only download them.
			if (PubString.currentConnectMode == PubString.CONNECT_MODE.BLUETOOTH_MODE && PubString.mposConnect.bindConnect()) {
				if(PubString.downloadParamSuccess) {
					Toast.makeText(ProxySignInActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					DownloadMposData();
				}
			} else if (PubString.currentConnectMode == PubString.CONNECT_MODE.AUDIO_MODE && !PubString.AUDIO_CONNECT) {
				PubString.mposConnect.showConnectFailedMsg();
				finish();
			} else {	
			firstConnect = sharedPreferencesUtil.getKey("is_first_connect");
			
			bluetoothName = sharedPreferencesUtil.getKey("bluetoothName");
			// In audio mode a generic progress dialog covers the search; the handler hides it on
			// any message it gets.
			if(PubString.currentConnectMode == PubString.CONNECT_MODE.AUDIO_MODE) {
				showProgressDialog("");
			}

				PubString.mposConnect.startSearchDevice(bluetoothAdapter,mMainFrameTask, handler);

				// Only a remembered device gets the "searching last device" dialog; a fresh search
				// shows just the list.
				if (!firstConnect.equals("") && !bluetoothName.equals("")) {
					mMainFrameTask.startProgressDialog("正在搜索上次连接的设备,请稍后...");
					}
				}

			}

		}

	/** 点击列表项，连接所选设备 */

	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

		String name = this.bluetoothAdapter.getDeviceInfo(position);

		mMainFrameTask.startProgressDialog("正在链接。。。");

		PubString.mposConnect.openDevice(name);

		// Remembers the chosen device name for this screen only; preferences are not written here.
		bluetoothName = name;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.stopsearchbtn:

			PubString.mposConnect.stopSearchDevice();
			Toast.makeText(this.getApplicationContext(), "停止搜索", Toast.LENGTH_SHORT)
					.show();
			break;

		}

	}

	/**
	 * Back stops the running search before the activity closes, and the key is still passed on to
	 * the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			PubString.mposConnect.stopSearchDevice();
			finish();

		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Built on the thread that creates the activity, so every branch can touch views and toasts;
	 * each message first hides the generic progress dialog.
	 */
	private Handler handler = new Handler() { // 处理子线程消息
		public void handleMessage(Message msg) {
			hideProgressDialog();
			switch (msg.what) {

			case PubString.CONNECT_BLUETOOTH_SUCCESS: // 蓝牙配对成功

				mMainFrameTask.stopProgressDialog();
				
				// Records the connection globally before asking the server for this terminal's
				// parameters.
				PubString.BLUETOOTH_CONNECT = true;
				
				JSONObject JsonRequest = PackageJsonRequest();
			
				showProgressDialog(null);

				SyncDownloadHelper.DownloadData(ProxySignInActivity.this, JsonRequest, Constant.GET_MPOS_DATA, ProxySignInActivity.this);
				
				break;

			case PubString.CONNECT_BLUETOOTH_FAILED: // 蓝牙配对失败

				mMainFrameTask.stopProgressDialog();

				Toast.makeText(getApplicationContext(),
						"手机与MPOS蓝牙配对失败，请重新配对!", Toast.LENGTH_SHORT)
						.show();
				finish();
				break;

			case PubString.CONNECT_BLUETOOTH_NOT_FOUND: // 连接失败

				mMainFrameTask.stopProgressDialog();

				PubString.BLUETOOTH_CONNECT = false;
				
				// Offers a retry or a new search; this activity is passed as the listener, so the
				// buttons lead to PositiveButtonClick and NegativeButtonClick.
				UIHelper.showDialog(ProxySignInActivity.this, "连接失败", "重新连接", "搜索新的设备", (ProxySignInActivity.this));
				
				break;
			case PubString.TRANS_SUCCESS: // 参数下载成功
				
				hideProgressDialog();
				
				// Setting this flag makes the next Bluetooth-mode onCreate finish at once instead
				// of downloading again.
				PubString.downloadParamSuccess = true;
				
				Toast.makeText(ProxySignInActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case PubString.TRANS_FAILED: // 参数下载失败
				hideProgressDialog();
				
				PubString.downloadParamSuccess = false;
				String errMsg = (String) msg.obj;
				Toast.makeText(ProxySignInActivity.this, errMsg, Toast.LENGTH_SHORT).show();
				finish();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Builds {"mid", "posSN"}, turns it into text, drops the quotes around bracketed values and
	 * every backslash, then parses it again, so a value "[1,2]" stored as a string becomes a real
	 * array. On a JSONException the object built so far is returned.
	 */
	private JSONObject PackageJsonRequest(){
		JSONObject JsonRequest = new JSONObject();
		
		try {
			Log.d("king", "sn = " + sharedPreferencesUtil.getKey("bluetoothName"));
			
			JsonRequest.put("mid", PubString.getParamValue(this, 0, 1));
			JsonRequest.put("posSN", PubString.mposConnect.getNativeSNCode());
			
			String tmp = JsonRequest.toString();
			Log.d("king", tmp);
			tmp = tmp.replace("\"[", "[");
			tmp = tmp.replace("]\"", "]");
			tmp = tmp.replace("\\", "");
			JsonRequest = new JSONObject(tmp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return JsonRequest;
	}

	/**
	 * Same request as the connection-success branch, used when the device is already bound but
	 * parameters are missing.
	 */
	private void DownloadMposData() {
		
		JSONObject JsonRequest = PackageJsonRequest();
		 
		showProgressDialog(null);

		 SyncDownloadHelper.DownloadData(ProxySignInActivity.this, JsonRequest, Constant.GET_MPOS_DATA, ProxySignInActivity.this);
	}

	@Override
	public void PositiveButtonClick() {
		// Retries the search with the remembered device still in place.
		mMainFrameTask.startProgressDialog("正在搜索上次连接的设备,请稍后...");
		PubString.mposConnect.startSearchDevice(bluetoothAdapter,mMainFrameTask, handler);
	}

	@Override
	public void NegativeButtonClick() {
		// Clears the remembered device in preferences and in the fields, then restarts the search,
		// so it no longer looks for the old device.
		sharedPreferencesUtil.putKey("bluetoothName", "");
		sharedPreferencesUtil.putKey("is_first_connect", "");
		bluetoothName = "";
		firstConnect = "";
		PubString.mposConnect.stopSearchDevice();
		PubString.mposConnect.startSearchDevice(bluetoothAdapter, mMainFrameTask, handler);
	}

	/**
	 * Filled from the server reply and handed together to loadKey once every check passes.
	 */
	private String masterKey = "";
	private String macKey = "";
	private String pinKey = "";
	
	@Override
	public void ResponseHandler(JSONObject response) {
		
		try {
			String status = response.getString("status");
			Log.i("king", status);
			
			// Parameter (0, 1) is written back with its own value before the status is checked.
			PubString.savaParamValue(this, 0, 1, PubString.getParamValue(this, 0, 1));
			
			// Status "0" means success; any other value sends the server's message through
			// TRANS_FAILED.
			if(status.equals("0")) {
				MposInfo mposInfo = new MposInfo();
				mposInfo.ip = response.getString("ip");
				mposInfo.port = response.getString("port");
				mposInfo.tpdu = response.getString("tpdu");
				mposInfo.batachNo = response.getString("batachNo");
				mposInfo.transFlowNo = response.getString("transFlowNo");
				mposInfo.invNum = response.getString("invnum");
				mposInfo.tid = response.getString("tid");
				mposInfo.agentId = response.getString("agentId");
				masterKey = response.getString("masterKey");
				pinKey =response.getString("pinKey");
				macKey = response.getString("macKey");
				
				// Rejects a missing value, the text "null" or a wrong length: port 1–5 chars,
				// batch, flow and invoice numbers 1–6, tid exactly 8, each key exactly 40. For
				// example, port "8080" passes and "123456" fails.
				if((mposInfo.ip==null || "null".equals(mposInfo.ip) || mposInfo.ip.length()<1) ||
						(mposInfo.port==null || "null".equals(mposInfo.port) || mposInfo.port.length()>5 || mposInfo.port.length()<1) ||
						(mposInfo.tpdu==null || "null".equals(mposInfo.tpdu) || mposInfo.tpdu.length()<1) ||
						(mposInfo.batachNo==null || "null".equals(mposInfo.batachNo) || mposInfo.batachNo.length()>6 || mposInfo.batachNo.length()<1) ||
						(mposInfo.transFlowNo==null || "null".equals(mposInfo.transFlowNo) || mposInfo.transFlowNo.length()>6 ||  mposInfo.transFlowNo.length()<1) ||
						(mposInfo.invNum==null || "null".equals(mposInfo.invNum) || mposInfo.invNum.length()>6 || mposInfo.invNum.length()<1) ||
						(mposInfo.tid==null || "null".equals(mposInfo.tid) || mposInfo.tid.length() != 8) ||
						(masterKey==null || masterKey.length() != 40) ||
						(pinKey==null || pinKey.length() != 40) ||
						(macKey==null || macKey.length() != 40) 
						) {
					Log.d("king", "参数校验失败");
					Toast.makeText(this, "商户信息下载失败！", Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				
				/*以下参数都是数字*/
				Pattern pattern = Pattern.compile("[0-9]*");
				Matcher isNum1 = pattern.matcher(mposInfo.batachNo);
				Matcher isNum2 = pattern.matcher(mposInfo.transFlowNo);
				Matcher isNum3 = pattern.matcher(mposInfo.invNum);
				Matcher isNum4 = pattern.matcher(mposInfo.port);

				if( !isNum1.matches() || !isNum2.matches() || !isNum3.matches() || !isNum4.matches()) {
					Toast.makeText(this, "商户信息下载失败！", Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				
				String currentTid = PubString.getParamValue(this, 0, 0);
				// A different tid means a different terminal, so the host, port and the three
				// counters are reset, starting the counters at "000001" rather than carrying over
				// old values.
				if( !currentTid.equals(mposInfo.tid)) {
					PubString.savaParamValue(this, 1, 0, "");
					PubString.savaParamValue(this, 1, 1, "0");
					PubString.savaParamValue(this, 2, 0, "000001");//STAN_NUM
					PubString.savaParamValue(this, 2, 1, "000001");//BACH_NUM
					PubString.savaParamValue(this, 2, 2, "000001");//INV_NUM
				}
				PubString.savaParamValue(this, 0, 0, mposInfo.tid);
				
				// Read after any reset, so these are the counters that apply to the new tid.
				int batachNum = Integer.parseInt(PubString.getParamValue(this, 2, 1));
				int stanNum = Integer.parseInt(PubString.getParamValue(this, 2, 0));
				int invNum = Integer.parseInt(PubString.getParamValue(this, 2, 2));
				

				if((mposInfo.ip != null) && !mposInfo.ip.equals("")) {
					// Host goes to (1, 0), port to (1, 1) and TPDU to (1, 4).
					PubString.savaParamValue(this, 1, 0, mposInfo.ip);
				}
				
				if((mposInfo.port!=null) && !mposInfo.port.equals("")) {
					PubString.savaParamValue(this, 1, 1, mposInfo.port);
				}
				
				if((mposInfo.tpdu !=null ) && !mposInfo.tpdu.equals("")) {
					PubString.savaParamValue(this, 1, 4, mposInfo.tpdu);//TPDU
				}
				
				// Counters only move forward: the server value is saved only if it is larger. With
				// a local batch of 5, "000003" is ignored and "000010" is stored; six digits
				// always fit an int.
				if((mposInfo.batachNo!=null) && (mposInfo.batachNo.length()<=6)){
					if(Integer.parseInt(mposInfo.batachNo)>batachNum ) {
						PubString.savaParamValue(this, 2, 1, mposInfo.batachNo);
					}
				}
				
				if((mposInfo.transFlowNo!=null) && (mposInfo.transFlowNo.length()<=6)) {
					if(Integer.parseInt(mposInfo.transFlowNo)>stanNum) {
						PubString.savaParamValue(this, 2, 0, mposInfo.transFlowNo);
					}
				}
				
				if((mposInfo.invNum !=null )&& (mposInfo.invNum.length()<=6) ) {
					if(Integer.parseInt(mposInfo.invNum)>invNum) {
						PubString.savaParamValue(this, 2, 2, mposInfo.invNum);
					}
				}
				
				// Any agentId other than "0" or "1" leaves currentProxy as it was.
				if(mposInfo.agentId.equals("0")) {
					//hrt平台
					PubString.currentProxy = PubString.PROXY.PROXY_HRT;
				} else if(mposInfo.agentId.equals("1")){
					//玖玖平台
					PubString.currentProxy = PubString.PROXY.PROXY_JIUJIU;
				}

				// The handler is passed along so the connector can post its result back to this
				// screen.
				PubString.mposConnect.loadKey(handler, masterKey, pinKey, macKey);

			} else {
				// Failures go through TRANS_FAILED, so one branch shows the message and
				// finishes. An empty message falls back to the default text.
				String msg = response.getString("message");
				if(msg==null || msg.equals("")) {
					msg = "商户信息下载失败！";
				}
				Message message = new Message();
				message.what = PubString.TRANS_FAILED;
				message.obj  = msg;
				handler.sendMessage(message);
			}
			
		} catch (JSONException e) {
			// This path sends TRANS_FAILED with obj left null.
			e.printStackTrace();
			Toast.makeText(this, "商户信息下载失败！", Toast.LENGTH_SHORT).show();
			Message message = new Message();
			message.what = PubString.TRANS_FAILED;
			handler.sendMessage(message);
		}
	}

	@Override
	public void ErrorResponseHandler(VolleyError error) {
		// Uses the same TRANS_FAILED path as the other failures.
		hideProgressDialog();
		Toast.makeText(this, "商户信息下载失败！", Toast.LENGTH_SHORT).show();
		Message message = new Message();
		message.what = PubString.TRANS_FAILED;
		handler.sendMessage(message);
	}
}
