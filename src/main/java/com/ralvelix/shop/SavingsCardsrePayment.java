/*
 * Credit-card repayment screen. A card is read through PubString.mposConnect, a PIN is collected,
 * and the repayment is posted as JSON. The card-number button sends the device a zero-amount
 * balance transaction with the current date and time, then starts swipe or insert. handler
 * receives the device's messages, fills srTxnObject, field55 and field64, asks for the PIN, and
 * derives the entry mode. The submit button checks that card and amount are filled, then calls
 * Repayment, which posts the collected data and opens RepaymentResults with the server's message.
 * A read error shows a toast and a device message, then closes the screen.
 */
package com.ralvelix.shop;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.data.DataFromCard;
import com.sydetia.pos.data.PosTransactionInfo;
import com.sydetia.pos.data.T_TRANS_OBJECT;
import com.sydetia.pos.utils.ISOMSGOperate;
import com.sydetia.pos.utils.PubString;
import com.sydetia.pos.activity.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class SavingsCardsrePayment extends BaseActivity implements View.OnClickListener{
	private LinearLayout ib_back;
	private EditText savings_cardsre;
	private EditText savings_cardsre_money;
	private Button bt_savings_cardsre;
	private Button bt_card_number;
	/**
	 * The intent's "cardNo" is sent as creditCardNo, while the card read on the device is sent as
	 * accountNo.
	 */
	private String cardNo;
	private String money;
	private String accountNo;
	private String entryMode;
	private String password;
	private String field55; // IC卡数据域
	private String field64; // MAC校验串
	/**
	 * Card data from several handler messages builds up here until Repayment reads it.
	 */
	private T_TRANS_OBJECT srTxnObject = new T_TRANS_OBJECT();
	private boolean transResult = true;
	private String errorMsgString;
	/**
	 * Repayment posts its JSON to this URL.
	 */
	private String path = "https://10.51.30.146:9491";
	private String status = "0";
	private String messages;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.savings_cardsre_payment);
		ib_back = (LinearLayout)findViewById(R.id.ib_back);
		ib_back.setOnClickListener(this);
		savings_cardsre = (EditText)findViewById(R.id.savings_cardsre);
		savings_cardsre_money = (EditText)findViewById(R.id.savings_cardsre_money);
		bt_savings_cardsre = (Button)findViewById(R.id.bt_savings_cardsre);
		bt_savings_cardsre.setOnClickListener(this);
		bt_card_number = (Button)findViewById(R.id.bt_card_number);
		bt_card_number.setOnClickListener(this);
		Intent intent = getIntent();
		cardNo = intent.getStringExtra("cardNo");
	}
	/**
	 * Every device message first hides the progress dialog, then the message type picks the
	 * branch.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
            hideProgressDialog();
			switch (msg.what) {
			// After a plain card read, PAN, track 2, sequence number, EMV data, MAC and expiry are
			// copied. PIN entry is then requested; a waiting dialog is shown only over Bluetooth.
			case PubString.READ_CARD_COMPLETE:
				DataFromCard dataFromCard = PubString.mposConnect.getDataFromCard();
				srTxnObject.szPAN = dataFromCard.pan;
				savings_cardsre.setText(srTxnObject.szPAN);
				srTxnObject.szTrack2 = dataFromCard.tracks;
				srTxnObject.szPANSeqNum = dataFromCard.cardSerial;

				// if the card is IC card,then must get field55 value
				field55 = dataFromCard.emvDataInfo;

				// get card entry mode 
				srTxnObject.iEntryMode = PubString.currentEntryMode;

				// 获取磁道数据MAC值
				field64 = dataFromCard.mac;
				srTxnObject.szExpDate = dataFromCard.expDate;

				if (PubString.currentConnectMode == PubString.CONNECT_MODE.BLUETOOTH_MODE) {
					showProgressDialog("请输入密码...");
				}
				PubString.mposConnect.inputPwd(handler,SavingsCardsrePayment.this, dataFromCard.pan);
				break;
			case PubString.EMV_AND_PASSWORD_COMPLETE:
				// IC模拟磁条卡
				DataFromCard dataFromCard_IC_simulate = PubString.mposConnect
				.getDataFromCard();
				srTxnObject.szPANSeqNum = dataFromCard_IC_simulate.cardSerial;
				field55 = dataFromCard_IC_simulate.emvDataInfo;

				// get card entry mode
				srTxnObject.iEntryMode = PubString.currentEntryMode;

				// 获取dataFromCard中的磁道数据MAC值
				field64 = dataFromCard_IC_simulate.mac;
				srTxnObject.szExpDate = dataFromCard_IC_simulate.expDate;
				srTxnObject.szPAN = dataFromCard_IC_simulate.pan;
				savings_cardsre.setText(srTxnObject.szPAN);
				srTxnObject.szTrack2 = dataFromCard_IC_simulate.tracks;
				field55 = dataFromCard_IC_simulate.emvDataInfo;
				// 继续处理密码输入结果
			case PubString.INPUT_PASSWORD_COMPLETE:
				// An empty password sets fCVMPin to 0 and any other sets it to 1. entryMode is
				// read from szPOSEntryMode after ISOMSGOperate.getPOSEntryMode has run on
				// srTxnObject.
				password = (String) msg.getData().get("password");
				Log.i("lyj", "pin entered");
				if (password.equals("")) {
					// 输入密码为空，表示无密码交易
					srTxnObject.fCVMPin = 0;
				} else {
					srTxnObject.fCVMPin = 1;
				}
				// 获取卡的进入方式
				ISOMSGOperate.getPOSEntryMode(srTxnObject);
				entryMode = srTxnObject.szPOSEntryMode;
				break;

			// 错误信息
			case PubString.READ_CARD_ERROR:
				transResult = false;
				// The error text travels in msg.obj and is shown by transFailedHandle.
				errorMsgString = (String) msg.obj;
				transFailedHandle();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void transFailedHandle(){
		// Shows the error both as a toast and on the device, then closes the screen.
		Toast.makeText(SavingsCardsrePayment.this, errorMsgString,
				Toast.LENGTH_LONG).show();
		PubString.mposConnect.showMessage(2, 3, errorMsgString, 5);
		finish();
	}
	
	/**********信用卡还款申请请求*************/
	private void Repayment(String accountNo){
		RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.i("lyj", "respionse========================" + response);
				try {
					// Both "status" and "msg" must be present. If either is missing, the exception
					// is caught here and no results screen opens.
					status = response.getString("status");
					Log.i("lyj", status+"几");
					messages = response.getString("msg");
					Log.i("lyj", messages+"===================");
					// RepaymentResults receives only the message text, whatever the status value.
					Intent intent = new Intent(SavingsCardsrePayment.this, RepaymentResults.class);
					intent.putExtra("messages", messages);
					Log.i("lyj", messages+"msg");
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				System.out.println("error");
				Toast.makeText(SavingsCardsrePayment.this, "网络连接不佳", Toast.LENGTH_LONG)
						.show();
			}
		};
		try {
			JSONObject jsonRequest = new JSONObject();
			// The account number is re-read from the text field, so any edit made after the card
			// read replaces the read PAN.
			srTxnObject.szPAN = savings_cardsre.getText().toString();
			money = savings_cardsre_money.getText().toString();
			jsonRequest.put("messageType", "creditCardRepayment");
			// mid and tid come from stored terminal parameters through getParamValue.
			jsonRequest.put("mid", PubString.getParamValue(this, 0, 1));
			jsonRequest.put("tid", PubString.getParamValue(this, 0, 0));
			jsonRequest.put("accountNo", srTxnObject.szPAN);
			jsonRequest.put("creditCardNo", cardNo);
			jsonRequest.put("password", password);
			jsonRequest.put("track2Data", srTxnObject.szTrack2);
			jsonRequest.put("track3Data", "");
			jsonRequest.put("amount",  money);
			jsonRequest.put("entryMode", entryMode );
			
			JsonObjectRequest request = new JsonObjectRequest(Method.POST, path, jsonRequest, listener, errorListener);
			// One attempt with a 10 000 ms timeout and no retries.
			request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1.0f));
			requestQueue.add(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.ib_back:
			finish();
			break;
		case R.id.bt_card_number:	
			PosTransactionInfo posTransactionInfo = new PosTransactionInfo();
			SimpleDateFormat sdf;
			Date dt = new Date();
			sdf = new SimpleDateFormat("yyyyMMdd");
			posTransactionInfo.transType = PubString.TRANS_BALANCE;
			posTransactionInfo.stanNUM = PubString.getParamValue(this, 2, 0);
			// A balance transaction carries an amount of twelve zeros. Date and time below come
			// from the same Date, so both describe one instant.
			posTransactionInfo.transAmt = "000000000000";
			posTransactionInfo.transDate = sdf.format(dt);
			sdf = new SimpleDateFormat("HHmmss");
			posTransactionInfo.transTime = sdf.format(dt);
			PubString.mposConnect.setTransactionInfo(posTransactionInfo);
			// 刷卡
			PubString.mposConnect.swipeOrInsertCard(handler);
			break;
		case R.id.bt_savings_cardsre:
			// Only empty text is rejected; the amount is sent exactly as typed.
			if(savings_cardsre.getText().toString().length()==0||savings_cardsre_money.getText().toString().length()==0){
				Toast.makeText(this, "卡号金额不能为空", Toast.LENGTH_SHORT).show();
			}else{
				Repayment(accountNo);
			}
			break;
		}
	}

	
	
}
