/*
 * Signs the terminal in to the host: onCreate checks that merchant, terminal and host parameters
 * exist, then connects the Bluetooth card reader through PubString.mposConnect (searching or
 * reopening a device) or goes straight on if it is already bound. A worker thread opens one TCP
 * socket, first sends any pending reversal, then an ISO 8583 0800 sign-in message, and reports to
 * handler with codes 0, 1 or 2. The Bluetooth layer posts its own codes to the same handler. On
 * code 0 the reply is parsed, the PIN and MAC working keys from field 48 go to the reader, and
 * CompeleteActivity shows the result. retunScr, sendMsg, errorMsgString and transResult are shared
 * between the worker thread and the main thread.
 */
package com.sydetia.pos.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.ralvelix.shop.R;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.sydetia.pos.adapter.BluetoothAdapter;
import com.sydetia.pos.data.T_REVERSAL_OBJECT;
import com.sydetia.pos.data.T_TRANS_OBJECT;
import com.sydetia.pos.utils.ISOMSGOperate;
import com.sydetia.pos.utils.PubString;
import com.sydetia.pos.utils.ShowBuilderPointer;
import com.sydetia.pos.utils.UIHelper;
import com.sydetia.pos.utils.hexConvert;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SignInActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
		ShowBuilderPointer {
	private static final String DEBUG_TAG = "SignInActivity";
	private SharedPreferencesUtil sharedPreferencesUtil;
	Intent intent;
	private BluetoothAdapter bluetoothAdapter;
	private ListView lvBluetooth;
	/**
	 * Loaded from preferences; when both this and bluetoothName are non-empty, a previously used
	 * reader is being searched for.
	 */
	private String firstConnect = "";
	private String bluetoothName = "";
	private MainFrameTask mMainFrameTask = null;

	/**
	 * srTxnObject carries the outgoing sign-in fields, while srTxn receives fields parsed from the
	 * reply.
	 */
	private T_TRANS_OBJECT srTxnObject = new T_TRANS_OBJECT();
	private T_TRANS_OBJECT srTxn = new T_TRANS_OBJECT();
	private String masterKey = "";
	private String macKey = "";
	private String pinKey = "";
	/**
	 * 20 bytes: 32 hex digits of key (16 bytes) plus the "00000000" padding (4 bytes) added when
	 * the key is decoded.
	 */
	byte[] uszPinkey = new byte[20];
	byte[] uszMackey = new byte[20];
	/**
	 * Hex text of the host reply, including its 4-hex-digit length prefix.
	 */
	String retunScr = "";
	String sendMsg = "";
	int bytesRead;
	private String host1;
	private int port;
	/**
	 * Set to a stage message before each network step, so the failure screen names the step that
	 * failed.
	 */
	String errorMsgString = "";
	boolean transResult = true;
	/**
	 * The reply is read with a single read call into this buffer.
	 */
	byte[] recvBuffer = new byte[1200];

	// 用于判断冲正有没有成功
	private boolean reversalSuccess = true;
	private Button stopsearchbtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mpos_signin);
		setTitle(R.string.sign_in);
		// Parameter layout used here: group 0 holds TID (child 0) and MID (1); group 1 holds host
		// (0), port (1) and TPDU (4); group 2 holds STAN (0) and batch (1).
		host1 = PubString.getParamValue(this, 1, 0);
		port = Integer.parseInt(PubString.getParamValue(this, 1, 1));
		bluetoothAdapter = new BluetoothAdapter(this);
		lvBluetooth = (ListView) findViewById(R.id.listview);
		lvBluetooth.setAdapter(bluetoothAdapter);
		lvBluetooth.setOnItemClickListener(this);

		stopsearchbtn = (Button) findViewById(R.id.stopsearchbtn);
		stopsearchbtn.setOnClickListener(this);

		mMainFrameTask = new MainFrameTask(this);
		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(this);

		srTxnObject.szMID = PubString.getParamValue(this, 0, 1);
		// Each missing parameter ends the activity with a toast before any connection is made.
		if (srTxnObject.szMID.equals("")) {
			Toast.makeText(SignInActivity.this, "未开通此功能，请联系管理员!", Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		srTxnObject.szTID = PubString.getParamValue(this, 0, 0);
		if (srTxnObject.szTID.equals("")) {
			Toast.makeText(SignInActivity.this, "请输入八位终端号!", Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		if (host1.equals("") || port == 0) {
			Toast.makeText(SignInActivity.this, "请先下载商户信息!", Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		// When the reader is already bound, networking starts at once; otherwise handler receives
		// a CONNECT_BLUETOOTH_* code once the search or connection ends.
		if (PubString.mposConnect.bindConnect()) {
			connect();
		} else {
			// 判断设备是否有首次连接的标记
			firstConnect = sharedPreferencesUtil.getKey("is_first_connect");
			bluetoothName = sharedPreferencesUtil.getKey("bluetoothName");
			PubString.mposConnect.startSearchDevice(bluetoothAdapter, mMainFrameTask, handler);
			if (!firstConnect.equals("") && !bluetoothName.equals("")) {
				mMainFrameTask.startProgressDialog("正在搜索上次连接的设备,请稍后...");
			}
		}
	}

	/** 做签到BCB签到消息 */
	public String performBCBSignIn() {
		/* 重置所有域 */
		ISOMSGOperate.resetAllFields();
		// 格式化当前日期
		SimpleDateFormat sDataFormat = new SimpleDateFormat("yyMMdd");
		sDataFormat.format(new Date());

		/* 设置交易类型为签到 */
		String szMTI = "0800";
		// MTI 0800 with processing code 990000 marks the message as a sign-in.
		String szProcessingCode = "990000";
		srTxnObject.szMTI = szMTI;
		ISOMSGOperate.g_acMTI = srTxnObject.szMTI;
		srTxnObject.szProcCode = szProcessingCode;
		/* 获取TPDU */
		srTxnObject.szTPDU = PubString.getParamValue(this, 1, 4);
		ISOMSGOperate.g_acTPDU = srTxnObject.szTPDU;
		srTxnObject.szNII = "009";
		srTxnObject.szTID = PubString.getParamValue(this, 0, 0);
		srTxnObject.szMID = PubString.getParamValue(this, 0, 1);
		srTxnObject.lBatchNum = Integer.parseInt(PubString.getParamValue(this, 2, 1));
		srTxnObject.lSTAN = Integer.parseInt(PubString.getParamValue(this, 2, 0));
		String sendMsg = formLogonISOMsgGenerateMAC();
		// "error" is the sentinel from formLogonISOMsgGenerateMAC; returning "" tells sendable to
		// close the socket and stop.
		if (sendMsg.equals("error")) {
			this.errorMsgString = "";
			transResult = false;
			transFailedHandle();
			return "";
		}
		// Prefixes the byte length (hex characters / 2) as four hex digits, for example 120 hex
		// characters gives "003C".
		return String.format("%04X", sendMsg.length() / 2) + sendMsg;
	}

	/** 组织签到报文并产生MAC */
	private String formLogonISOMsgGenerateMAC() {
		// Stays "error" unless every setField succeeds; each nested check stops at the first field
		// that fails.
		String acErrMsg = "error";
		boolean iRetVal = false;
		/* 设置域3--交易处理 */

		iRetVal = ISOMSGOperate.setField(3, srTxnObject.szProcCode, srTxnObject.szProcCode.length());
		if (true == iRetVal) {
			/* 设置域11--流水号 */

			iRetVal = ISOMSGOperate.setField(11, String.format("%06d", srTxnObject.lSTAN), 6);
			if (true == iRetVal) {
				/* 设置域24--国际机构代码 */
				iRetVal = ISOMSGOperate.setField(24, srTxnObject.szNII, srTxnObject.szNII.length());
				if (true == iRetVal) {
					/* 设置域41--终端代码 */
					iRetVal = ISOMSGOperate.setField(41, srTxnObject.szTID, srTxnObject.szTID.length());
					if (true == iRetVal) {
						/* 设置域42--商户代码 */

						iRetVal = ISOMSGOperate.setField(42, srTxnObject.szMID, srTxnObject.szMID.length());
						if (true == iRetVal) {
							/* 设置域61--用户域(批次号) */
							String szFld61Buf = String.format("%06d%s", srTxnObject.lBatchNum, "001");
							iRetVal = ISOMSGOperate.setField(61, szFld61Buf, szFld61Buf.length());
							if (true == iRetVal) {
								/* 组ISO8583消息,并生成MAC */
								String sendMessage = ISOMSGOperate.form();
								if (true == iRetVal) {
									acErrMsg = sendMessage;
								}

							}
						}

					}
				}
			}
		}
		return acErrMsg;
	}

	/**
	 * 做签到返回时用到，解析返回的报文
	 */
	private boolean iParseLogonISOMsg(String psz_ISOMsg, int i_ISOMsgSize) {
		boolean lRetVal = false;
		String[] szError = new String[1];
		szError[0] = "";
		// szError is a one-element array so ulParse can hand back an error text.
		lRetVal = ISOMSGOperate.ulParse(psz_ISOMsg, i_ISOMsgSize, szError);
		if (false == lRetVal) {
			lRetVal = false;
			return lRetVal;
		}

		/* 获取TPDU */
		ISOMSGOperate.ulGetTPDU();
		if (false == lRetVal) {
			lRetVal = false;
			return lRetVal;
		}

		/* 获取版本号(暂无用) */
		ISOMSGOperate.ulGetVersionNum();
		if (false == lRetVal) {
			lRetVal = false;
			return lRetVal;
		}
		/* 获取MTI */
		ISOMSGOperate.ulGetMTI();
		if (false == lRetVal) {
			lRetVal = false;
			return lRetVal;
		}
		/* 获取域39--应答码 */
		srTxn.szRespCode = ISOMSGOperate.ulGetField(39);
		if (srTxn.szRespCode != null) {
			// The response code is read as a decimal index into the srISOMsg message table, for
			// example "00" selects entry 0; a non-numeric or out-of-range code fails the parse.
			int respIndex = parseIndex(srTxn.szRespCode, ISOMSGOperate.srISOMsg.length);
			if (respIndex < 0) {
				return false;
			}
			errorMsgString = ISOMSGOperate.srISOMsg[respIndex];
		}
		/* 获取域41--TID */
		ISOMSGOperate.ulGetField(41);
		/* 获取域11--stan */
		ISOMSGOperate.ulGetField(11);
		/* 获取域12--当前时间 */
		srTxn.szTxnTime = ISOMSGOperate.ulGetField(12);
		/* 获取域13--当前日期 */
		srTxn.szTxnDate = ISOMSGOperate.ulGetField(13);
		/* 获取域48--签到工作密钥 */
		String szField48 = ISOMSGOperate.ulGetField(48);
		if (szField48 == null || szField48.length() < 2) {
			return false;
		}
		// Tag "98" carries the PIN key at characters 5–36 and the MAC key at 60–91 (32 hex digits
		// each), hence the minimum length of 92. Tag "97" is accepted without changing the stored
		// keys.
		if (szField48.substring(0, 2).equals("98")) {
			if (szField48.length() < 92) {
				return false;
			}
			String uszNewPinkey = szField48.substring(5, 37);
			uszPinkey = hexConvert.HexString2Bytes(uszNewPinkey + "00000000");
			String uszNewMackey = szField48.substring(60, 92);
			uszMackey = hexConvert.HexString2Bytes(uszNewMackey + "00000000");
		} else if (szField48.substring(0, 2).equals("97")) {

		}
		ISOMSGOperate.ulGetField(56);
		/* 获取域61 */
		String szField61 = ISOMSGOperate.ulGetField(61);
		if (szField61 == null || szField61.length() < 6) {
			return false;
		}
		/* 获取批次号 */
		String szBatchNo = szField61.substring(0, 6);
		try {
			Integer.parseInt(szBatchNo);
		} catch (NumberFormatException e) {
			return false;
		}
		lRetVal = true;

		return lRetVal;
	}

	/**
	 * Returns -1 instead of throwing, for example " 05 " with size 110 gives 5, while "A0" or
	 * "200" gives -1.
	 */
	private static int parseIndex(String text, int size) {
		try {
			int index = Integer.parseInt(text.trim());
			return (index >= 0 && index < size) ? index : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
		String address = bluetoothAdapter.getDeviceInfo(position);
		mMainFrameTask.startProgressDialog("正在链接。。。");
		// The result of opening the device arrives later at handler as a CONNECT_BLUETOOTH_* code.
		PubString.mposConnect.openDevice(address);
		/** 连接完成后，重连时使用 */
		bluetoothName = address;
	}

	/** 连接 */
	private void connect() {
		// handler hides this dialog when any message arrives.
		showProgressDialog("数据传输中...");
		new Thread(sendable).start();
	}

	Runnable sendable = new Runnable() {
		@Override
		public void run() {
			try {
				Log.d("debug", "开始执行socket");
				// srISOMsg[102], [103] and [104] are the stage messages for connecting, building
				// the sign-in and waiting for its reply.
				errorMsgString = ISOMSGOperate.srISOMsg[102];
				Socket socket = new Socket();
				socket.connect(new InetSocketAddress(host1, port), PubString.SOCKET_OUTTIME);
				OutputStream os = socket.getOutputStream();
				InputStream is = socket.getInputStream();
				// The read timeout makes a silent host throw, which reaches the catch block below.
				socket.setSoTimeout(PubString.SOCKET_OUTTIME);
				new BufferedReader(new InputStreamReader(System.in));
				Log.d("debug", "socket开始传输数据");
				if (!ISOMSGOperate.emptyRVFile(SignInActivity.this)) {
					Log.d("debug", "冲正文件存在");
					T_REVERSAL_OBJECT srRevObject = ISOMSGOperate.performReversal(SignInActivity.this);

					sendMsg = srRevObject.szISOMsg;
					sendMsg = String.format("%04X", sendMsg.length() / 2) + sendMsg;
					Log.d("debug", sendMsg);
					// 设置冲正标志为false，冲正不成功的话弹出冲正对话框
					reversalSuccess = false;
					os.write(hexConvert.hexStringToByte(sendMsg));
					os.flush();
					bytesRead = is.read(recvBuffer);
					retunScr = hexConvert.bytesToHexString(recvBuffer, bytesRead);
					// The first 4 hex digits give the byte length, doubled to count hex
					// characters; "0030" means 48 bytes, so the body is characters 4 to 100.
					int msglen = Integer.parseInt(retunScr.substring(0, 4), 16) * 2;
					Log.d("debug", retunScr.substring(4, msglen + 4));
					if (!ISOMSGOperate.parseRV(srRevObject.iTxnType, retunScr.substring(4, msglen + 4))) {
						transResult = false;
						transFailedHandle();
						socket.close();
						return;
					} else {
						reversalSuccess = true;
						// 冲正解析成功后清除冲正文件
						ISOMSGOperate.delRVFile(SignInActivity.this);
					}
				}
				errorMsgString = ISOMSGOperate.srISOMsg[103];
				sendMsg = performBCBSignIn().trim();
				if (sendMsg.equals("")) {
					socket.close();
					return;
				}
				// The STAN is advanced after the message is built, so the message carries the old
				// number and the next transaction uses the new one.
				ISOMSGOperate.increaseSTAN(SignInActivity.this);
				Log.d("debug", sendMsg);
				os.write(hexConvert.hexStringToByte(sendMsg));

				errorMsgString = ISOMSGOperate.srISOMsg[104];
				os.flush();
				bytesRead = is.read(recvBuffer);
				// The reply is only captured here; it is parsed on the main thread in
				// transSuccessHandle after code 0.
				retunScr = hexConvert.bytesToHexString(recvBuffer, bytesRead);

				is.close();
				os.close();
				socket.close();
				Message message = new Message();
				message.what = 0;
				handler.sendMessage(message);
			} catch (Exception e) {
				e.printStackTrace();
				Message message = new Message();
				// Code 2 means the failure happened while a reversal was outstanding.
				if (!reversalSuccess) {
					message.what = 2;
				} else {
					message.what = 1;
				}
				transResult = false;
				handler.sendMessage(message);
			}
		}
	};

	/**
	 * Created while the activity is constructed, so its messages are handled on the main thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			hideProgressDialog();
			switch (msg.what) {
			case 0:
				transSuccessHandle();
				break;
			case 1:
				transFailedHandle();
				break;
			case 2:
				// 冲正失败
				AlertDialog.Builder builder = new AlertDialog.Builder(SignInActivity.this);
				builder.setTitle("提示：");
				builder.setMessage("您的冲正失败");
				builder.setPositiveButton("继续冲正", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Runs the whole exchange again: reversal first, then sign-in.
						connect();
					}
				});
				builder.setNeutralButton("取消冲正", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SignInActivity.this.finish();
					}
				});
				builder.setNegativeButton("删除冲正", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						File delFile = new File(PubString.getRVFileName(SignInActivity.this));
						// delete returns false when there is no file, which selects the second
						// toast.
						if (delFile.delete()) {
							Toast.makeText(SignInActivity.this, "清除冲正文件成功！", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(SignInActivity.this, "无冲正文件！", Toast.LENGTH_SHORT).show();
						}
						SignInActivity.this.finish();
					}
				});
				builder.create().show();
				break;
			case PubString.CONNECT_BLUETOOTH_NOT_FOUND:
				// 蓝牙连接失败
				mMainFrameTask.stopProgressDialog();
				// The UIHelper dialog calls back PositiveButtonClick or NegativeButtonClick on
				// this activity.
				PubString.BLUETOOTH_CONNECT = false;
				UIHelper.showDialog(SignInActivity.this, "连接失败", "重新连接", "搜索新的设备", SignInActivity.this);
				break;
			case PubString.CONNECT_BLUETOOTH_SUCCESS:
				// 蓝牙连接成功
				mMainFrameTask.stopProgressDialog();
				PubString.BLUETOOTH_CONNECT = true;
				// Once the reader is connected, the network exchange starts.
				connect();
				break;
			case PubString.CONNECT_BLUETOOTH_FAILED:
				// 蓝牙配对失败
				mMainFrameTask.stopProgressDialog();
				Toast.makeText(getApplicationContext(), "手机与MPOS蓝牙配对失败，请重新配对!", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	private void transFailedHandle() {
		PubString.downloadParamSuccess = false;
		// Acts only when transResult is false; result "1" tells CompeleteActivity the sign-in
		// failed.
		if (!transResult) {
			intent = new Intent(SignInActivity.this, CompeleteActivity.class);
			intent.putExtra("type", "0");
			intent.putExtra("code", errorMsgString);
			intent.putExtra("result", "1");
			startActivity(intent);
			finish();
		}
	}

	private void transSuccessHandle() {
		// A reply shorter than 4 characters cannot even hold the length prefix.
		if (retunScr == null || retunScr.length() < 4) {
			transResult = false;
			errorMsgString = "格式错误";
			transFailedHandle();
			return;
		}
		int msglen;
		try {
			msglen = Integer.parseInt(retunScr.substring(0, 4), 16) * 2;
		} catch (NumberFormatException e) {
			msglen = -1;
		}
		// The declared length must fit the received text, for example "0030" needs at least 100
		// hex characters.
		if (msglen < 0 || msglen + 4 > retunScr.length()) {
			transResult = false;
			errorMsgString = "格式错误";
			transFailedHandle();
			return;
		}
		Log.d("debug", retunScr.substring(4, msglen + 4));
		if (!iParseLogonISOMsg(retunScr.substring(4, msglen + 4), msglen)) {
			transResult = false;
			errorMsgString = "格式错误";
			transFailedHandle();
			return;
		}
		intent = new Intent(SignInActivity.this, CompeleteActivity.class);
		// Checks the reply against the sent message, passing the sent length minus the
		// four-hex-digit prefix.
		if (ISOMSGOperate.iValidateISOMsg(retunScr.substring(4, msglen + 4), msglen, sendMsg, sendMsg.length() - 4)) {
			PubString.downloadParamSuccess = true;
			// 调用下载密钥
			PubString.mposConnect.loadPinKey(handler, uszPinkey, uszMackey);
			intent.putExtra("type", "0");
			intent.putExtra("code", errorMsgString);
			intent.putExtra("result", "0");
		} else {
			PubString.downloadParamSuccess = false;
			intent.putExtra("type", "0");
			intent.putExtra("code", errorMsgString);
			intent.putExtra("result", "1");
		}
		// Both outcomes open CompeleteActivity, with result "0" or "1", and close this screen.
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.stopsearchbtn:
			PubString.mposConnect.stopSearchDevice();
			Toast.makeText(getApplicationContext(), "停止搜索", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	/** 点击重新连接 */
	@Override
	public void PositiveButtonClick() {
		// Searches again with the remembered device still stored, so the previous reader can be
		// found.
		mMainFrameTask.startProgressDialog("正在搜索上次连接的设备,请稍后...");
		PubString.mposConnect.startSearchDevice(bluetoothAdapter, mMainFrameTask, handler);
	}

	/** 选择并扫描设备 */
	@Override
	public void NegativeButtonClick() {
		// Clearing the remembered device makes the new search pick a fresh reader; the current
		// search is stopped before restarting.
		sharedPreferencesUtil.putKey("bluetoothName", "");
		sharedPreferencesUtil.putKey("is_first_connect", "");
		bluetoothName = "";
		firstConnect = "";
		PubString.mposConnect.stopSearchDevice();// 先停止在搜索
		PubString.mposConnect.startSearchDevice(bluetoothAdapter, mMainFrameTask, handler);
	}
}
