/*
 * Runs one card sale on an external card reader and an ISO 8583 host, then hands the outcome to
 * CompeleteActivity. The amount comes either from the keyboard or, for sale types 1 to 3, from the
 * launching intent, which presses the sale button automatically. Reader events arrive as messages
 * on the handler: card data and PIN fill srTxnObject, and connect() starts the sendable thread,
 * which sends any stored reversal first, then the 0200 sale built by performBCBSale, and posts the
 * raw reply back to the handler. iParseSaleISOMsg fills srTxn from the reply, and
 * transSuccessHandle or transFailedHandle stores the record, may post a follow-up JSON request
 * with Volley, and opens the result screen. The ISOMSGOperate field buffer is shared global state,
 * so each builder and the parser reset it before use.
 */
package com.sydetia.pos.activity;

import DorroVo.DatabseDao;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.ralvelix.shop.R;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.data.DataFromCard;
import com.sydetia.pos.data.PosTransactionInfo;
import com.sydetia.pos.data.T_REVERSAL_OBJECT;
import com.sydetia.pos.data.T_TRANS_OBJECT;
import com.sydetia.pos.utils.ISOMSGOperate;
import com.sydetia.pos.utils.PubString;
import com.sydetia.pos.utils.hexConvert;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the transaction objects, the socket exchange and the reader callbacks for one sale, and
 * also serves as the click listener for the cancel image.
 */
public class SaleActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Host address and port, read from parameter group 1 in onCreate and used by each socket
	 * connection in sendable.
	 */
	private String host1;
    private int port;
    /**
     * Request-side transaction: filled from the reader messages and from stored parameters in
     * performBCBSale, then read by both message builders and by the PAN check on the reply.
     */
    private T_TRANS_OBJECT srTxnObject = new T_TRANS_OBJECT();
    /**
     * Reply-side transaction filled by iParseSaleISOMsg; transSuccessHandle saves it to the
     * database and reads its invoice number.
     */
    private T_TRANS_OBJECT srTxn = new T_TRANS_OBJECT();  // struct for response
    private Button button;
    private ImageView imageCancel;
    DatabseDao dao;
    /**
     * Hex string of the last request built, carrying a four-hex-digit length prefix after
     * performBCBSale; transSuccessHandle passes it to the reply validation with those four
     * characters excluded from the length.
     */
    String sendMsg="";
    /**
     * Hex string of the raw host reply, beginning with a four-hex-digit byte count; reset to empty
     * at the start of each exchange and again after a stored reversal succeeds.
     */
    String retunScr="";
    String strPAN;
    String expDate;
    String strTrack2;
    String strAMT;
    /**
     * EMV data from the reader, sent as field 55 only for inserted cards.
     */
    String field55;
    /**
     * MAC value from the reader; the reversal builder uses it as field 64 only when it is exactly
     * 16 characters long.
     */
    String field64;
    TextView cardInfo,cidaoInfo;
    //是否传输成功
    boolean transResult=false;
    /**
     * Text for the result screen. The socket thread sets it to a stage-specific entry of
     * ISOMSGOperate.srISOMsg before each step, so a failure reports the stage it stopped at, and a
     * parsed reply replaces it with the entry indexed by the response code.
     */
    String errorMsgString="";
    Intent intent;
    double amt;
    /**
     * Amount in hundredths as an int, parsed from the amount text with its decimal point removed;
     * performBCBSale also uses it as the transaction amount.
     */
    int newamt;
    DecimalFormat df = new DecimalFormat("0.00");
    private EditText amText;
    /**
     * Toggle that lets the amount formatter ignore the text change caused by its own setText; see
     * onTextChanged.
     */
    private boolean changed=false;
    /**
     * Starts true and is false only while a stored reversal is in flight, so an exception in that
     * window makes the socket thread post message 2, the reversal-failed dialog, instead of a
     * plain receive failure.
     */
    private boolean reversalSuccess =true;
    private String cardID;
    /**
     * 交易类型：1 会员消费，2 储值卡充值，3 优惠券兑换
     */
    private String saleType = "";
    private String szField64;
    private String memberID = "";
    private String money = "";
    private String merchantID;
    private String couponID;
    private String uploadMoney = "";
    private boolean isreturnvoucher;

    /**
     * Hex-character length of the reply body, computed in the TRANS_RECEIVE_SUCCESS branch and
     * reused by transSuccessHandle to cut the same body out of retunScr.
     */
    int len;

    /**
     * Connects the reader before anything else and closes the screen if that fails. Otherwise it
     * binds the views and installs the sale button handler. It then either starts at once, for
     * sale types 1, 2 and 3 whose amount and ids come from the intent, or sets up manual entry
     * with an auto-formatting amount field.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mpos_sale);

        Intent intent = getIntent();
        saleType = intent.getStringExtra("sale_type");
        Log.d("king","saleType = "+saleType);
        //连接设备
        if (!PubString.mposConnect.connect()) {
            PubString.mposConnect.showConnectFailedMsg();
            this.finish();
        } else {
            // Group 1 of the parameters holds the host at index 0 and the port at index 1;
            // Integer.parseInt throws if the stored port is not a number.
            host1=PubString.getParamValue( this, 1,0);
            port=Integer.parseInt(PubString.getParamValue( this,1, 1));


            button = (Button) findViewById(R.id.salebtn);
            amText = (EditText) findViewById(R.id.amt);
            cardInfo = (TextView) findViewById(R.id.showcardinfo);
            cidaoInfo = (TextView) findViewById(R.id.showcidaoinfo);
            imageCancel = (ImageView) findViewById(R.id.hrt_home_sale_cancel);
            imageCancel.setOnClickListener(this);

            dao = new DatabseDao(this);

            // Validates the amount, locks the input so it cannot change mid-transaction, converts
            // it to a 12-digit field and asks the reader to wait for a swipe or insert. The reader
            // reports back through handler.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //消费
                    if (amText.getText().toString().equals("")){
                        Toast.makeText(SaleActivity.this,"请输入金额",Toast.LENGTH_SHORT).show();
                    }else {
                        // An empty field has already been rejected above; zero or negative amounts
                        // stop here with a toast.
                        amt = Double.parseDouble(amText.getText().toString());
                        if (amt <= 0) {
                            Toast.makeText(SaleActivity.this, "请输入有效金额", Toast.LENGTH_SHORT).show();
                        } else {
                            // Disabling the button and the field before the reader starts keeps a
                            // second tap or an edit from starting another transaction with a
                            // different amount.
                            button.setClickable(false);
                            amText.setFocusable(false);
                            amText.setEnabled(false);
                            button.setBackgroundResource(R.drawable.shape_gray);
                            button.setTextColor(Color.BLACK);
                            InputMethodManager imm = (InputMethodManager) amText.getContext().getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //强制隐藏键盘

                            // Removing the point yields the amount in hundredths only when the
                            // text has exactly two decimals, which the manual formatter produces:
                            // '12.50' becomes 1250 and then '000000001250' for the 12-digit amount
                            // field.
                            strAMT = amText.getText().toString().replace(".", "");
                            newamt = Integer.parseInt(strAMT);
                            strAMT = String.format("%012d", newamt);
                            // The reader link is checked again at each sale start; if it is down,
                            // the activity closes without reading a card.
                            if (!PubString.mposConnect.connect()) {
                                PubString.mposConnect.showConnectFailedMsg();
                                SaleActivity.this.finish();
                            } else {
                                // Details handed to the reader: sale type, the current STAN from
                                // parameter group 2, the padded amount, and the local date
                                // (yyyyMMdd) and time (HHmmss), both taken from one Date so they
                                // agree.
                                PosTransactionInfo posTxn = new PosTransactionInfo();
                                Date dt = new Date();
                                SimpleDateFormat Sdf = new SimpleDateFormat("yyyyMMdd");
                                posTxn.transType = PubString.TRANS_SALE;
                                posTxn.stanNUM = PubString.getParamValue(SaleActivity.this, 2, 0);
                                posTxn.transAmt = strAMT;

                                posTxn.transDate = Sdf.format(dt);
                                SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
                                posTxn.transTime = sdf.format(dt);

                                PubString.mposConnect.setTransactionInfo(posTxn);
                                // The reader reports card data, PIN entry, messages and errors
                                // through the handler cases below, not through a return value.
                                PubString.mposConnect.swipeOrInsertCard(handler);
                            }
                        }
                    }
                }
            });

            // For sale types 1, 2 and 3, performClick runs the button handler at once, so no
            // manual entry happens. Type 1 also reads isreturnvoucher, merchantID and couponID,
            // and type 2 reads the card id and upload amount used later by the recharge request.
            if ((saleType!=null)&&saleType.equals("1")) {
                memberID = intent.getStringExtra("memberID");
                    Log.d("king",memberID);
                merchantID = intent.getStringExtra("merchantID");
                couponID = intent.getStringExtra("couponID");
                money = intent.getStringExtra("sale_amt");

                isreturnvoucher = intent.getBooleanExtra("isreturnvoucher", false);

                amText.setText(money);
                button.performClick();
            }else if ((saleType!=null)&&saleType.equals("2")) {
                money = intent.getStringExtra("sale_amt");
                uploadMoney = intent.getStringExtra("sale_amt_upload");
                cardID = intent.getStringExtra("cardID");
                amText.setText(money);
                button.performClick();
            } else if ((saleType!=null)&&saleType.equals("3")) {
                merchantID = intent.getStringExtra("merchantID");
                couponID = intent.getStringExtra("couponID");
                money = intent.getStringExtra("sale_amt");
                memberID = intent.getStringExtra("memberID");
                amText.setText(money);
                button.performClick();
            } else {
                // Manual entry: the field is focused, and the soft keyboard is requested 100 ms
                // later from a Timer thread.
                amText.setFocusable(true);
                amText.setFocusableInTouchMode(true);
                amText.requestFocus();
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        InputMethodManager inputManager =
                                (InputMethodManager) amText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(amText, 0);
                    }
                }, 100);

                // Turns each keystroke into a fixed two-decimal amount by treating all digits as
                // hundredths. For example, typing 1 then 2 on '0.00' gives '0.001' → 1 → '0.01',
                // then '0.012' → 12 → '0.12'; deleting from '0.12' gives '0.1' → 1 → '0.01'.
                amText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        //定位光标
                        amText.setSelection(amText.getText().length());
                        // setText below re-enters onTextChanged. The flag flips on every call, so
                        // each second call, the one caused by setText, only flips it back and
                        // skips reformatting.
                        if (changed) {
                            changed = !changed;
                        } else {
                            changed = !changed;
                            String str = s.toString().replace(".", "");
                            // Empty text counts as zero, so clearing the field shows '0.00'; a
                            // digit string too large for an int makes Integer.parseInt throw.
                            int i = str.equals("") ? 0 : Integer.parseInt(str);
                            amText.setText(df.format((double) i / 100));
                            //定位光标
                            amText.setSelection(amText.getText().length());
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back cancels the reader's pending transaction before closing, then still passes the key
        // on to the default handling.
        if (keyCode==KeyEvent.KEYCODE_BACK)
        {
            PubString.mposConnect.cancelTransaction();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Runs on a worker thread started by connect(). It opens one socket, sends a stored reversal
     * first if one exists, then sends the sale, stores the reply in retunScr and posts
     * TRANS_RECEIVE_SUCCESS. Any exception posts 2 or TRANS_RECEIVE_FAILED, depending on
     * reversalSuccess. Each message goes out as hex converted to bytes, led by a two-byte length.
     */
    Runnable sendable=new Runnable(){
    	@Override
		public void run() {
           try {
        	   Log.d("debug", "开始执行socket");
        	   errorMsgString =ISOMSGOperate.srISOMsg[102];
                   Socket socket = new Socket();
                   // The same PubString.SOCKET_OUTTIME value bounds both the connect and, through
                   // setSoTimeout, each blocking read.
                   socket.connect(new InetSocketAddress(host1, port),PubString.SOCKET_OUTTIME);
                   OutputStream os = socket.getOutputStream();
                   InputStream is = socket.getInputStream();
                   BufferedReader strin = new BufferedReader(new InputStreamReader(System.in));
                   socket.setSoTimeout(PubString.SOCKET_OUTTIME);
                   // Each reply is taken from a single read of at most 1200 bytes into this
                   // buffer.
                   byte[] b=new byte[1200];
                   retunScr="";
                   Log.d("debug", "socket开始传输数据");
                   //如果冲正文件存在，先发送冲正
                   if(!ISOMSGOperate.emptyRVFile(SaleActivity.this)){
                	   Log.d("debug", "冲正文件存在");
                	   //发送冲正，并做8583包解析
                	   T_REVERSAL_OBJECT srRevObject =ISOMSGOperate.performReversal(SaleActivity.this);
                	   // The stored reversal message is hex. The prefix is its byte count in four
                	   // hex digits, e.g. 200 hex characters = 100 bytes → '0064'.
                	   sendMsg=srRevObject.szISOMsg;
                	   sendMsg=String.format("%04X", sendMsg.length()/2)+sendMsg;
                	   Log.d("debug", "sendMsg length = " + sendMsg.length());
	                   // Cleared before writing so that any exception from here until parseRV
	                   // succeeds is reported as a reversal failure.
	                   reversalSuccess =false;
	                   os.write(hexConvert.hexStringToByte(sendMsg));
	                   os.flush();
	                   //返回解析
	                   int n= is.read(b);   
	                   retunScr =hexConvert.bytesToHexString(b, n);
	                   // The first four hex characters give the byte count; doubling it gives the
	                   // hex length of the body that follows, e.g. '0064' → 200 characters, taken
	                   // from index 4 to 204.
	                   int len = Integer.parseInt(retunScr.substring(0, 4),16)*2;
	                   Log.d("debug", retunScr.substring(4, len+4));
	                   //判断冲正是否成功
	                   if(!ISOMSGOperate.parseRV(srRevObject.iTxnType,retunScr.substring(4, len+4))){
	                	   // If the host rejects the reversal, the sale is not sent and the stored
	                	   // reversal stays on disk.
	                	   transResult=false;
	                	   transFailedHandle();
	                	   socket.close();
	                	   return;
	                   }
	                   reversalSuccess =true;
	                   // The stored reversal is deleted only after the host accepted it, and
	                   // retunScr is cleared so the sale reply is read fresh.
	                   ISOMSGOperate.delRVFile(SaleActivity.this);
	                   retunScr="";
                   }
                   //发送消费请求
                     errorMsgString =ISOMSGOperate.srISOMsg[103];
        	         // performBCBSale also writes the new reversal record before returning. An
        	         // empty result means it has already reported the failure, so the socket is
        	         // closed without sending.
        	         sendMsg=performBCBSale();
                     if(sendMsg.equals("")){
                	   socket.close();
                	   return;
                     }
        	         Log.d("debug", "sendMsg length = " + sendMsg.length());
                     // The STAN counter is advanced before the sale is written, so the next
                     // transaction uses a new number even if this send fails.
                     ISOMSGOperate.increaseSTAN(SaleActivity.this);
                     os.write(hexConvert.hexStringToByte(sendMsg));
                     os.flush();
                     //返回解析
                     errorMsgString =ISOMSGOperate.srISOMsg[104];
                     // Only the raw reply is stored here; length parsing and field checks happen
                     // in the TRANS_RECEIVE_SUCCESS branch on the handler's thread.
                     int n= is.read(b);   
	                 retunScr =hexConvert.bytesToHexString(b, n);
                	   
                   is.close();
                   os.close();
                   socket.close();
                   // Posting through the handler moves the result from this worker thread to the
                   // thread that created the handler.
                   Message message = new Message();
                   message.what = PubString.TRANS_RECEIVE_SUCCESS;//通讯成功
                   handler.sendMessage(message);
           }  catch (Exception e) {
    	   e.printStackTrace();
    	   Log.d("debug", "挂了");
           Message message = new Message();
           // Which failure path runs depends on whether the exception happened during the
           // stored-reversal step.
           if(!reversalSuccess) {
        	   message.what=2;
           }else {
        	   message.what =PubString.TRANS_RECEIVE_FAILED;
           }
           transResult =false;
           handler.sendMessage(message);
          }
		}
    };
    
	/**
	 * Created during construction, so its messages run on the activity's main thread. It receives
	 * reader events and the socket thread's result, and every message first hides the progress
	 * dialog.
	 */
	private Handler handler=new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
			hideProgressDialog();
			switch (msg.what) {
			// Card read completed: stores the card data in srTxnObject, shows PAN and expiry, and
			// asks the reader for the PIN, passing this handler for the result.
			case PubString.READ_CARD_COMPLETE://读取卡数据成功
				DataFromCard card=PubString.mposConnect.getDataFromCard();
				srTxnObject.szPANSeqNum = card.cardSerial;
				field55 = card.emvDataInfo;
				srTxnObject.iEntryMode = PubString.currentEntryMode;
				field64=card.mac;
				srTxnObject.szExpDate=card.expDate;
				srTxnObject.szPAN=card.pan;
				srTxnObject.szTrack2=card.tracks;
				cardInfo.setText("卡号:\n" + card.pan);
				// Expects an expiry of at least four characters; '1234' is shown as '12/34'.
				expDate = card.expDate.substring(0,2) + "/" + card.expDate.substring(2,4);
				cidaoInfo.setText("有效期:\n"+expDate);
				PubString.mposConnect.inputPwd(handler,SaleActivity.this,card.pan);
				break;
			// The reader reported a cancellation: the reader transaction is stopped and the screen
			// closes.
			case PubString.TRANS_CANCEL://读卡异常
				PubString.mposConnect.cancelTransaction();
				finish();
				break;
			// Card data and PIN arrive together. After storing the card data, this case has no
			// break and falls through to the PIN case, which reads the PIN block from the same
			// message.
			case PubString.EMV_AND_PASSWORD_COMPLETE://读取卡信息成功
				card=PubString.mposConnect.getDataFromCard();
				srTxnObject.szPANSeqNum = card.cardSerial;
				field55 = card.emvDataInfo;
				srTxnObject.iEntryMode = PubString.currentEntryMode;
				field64=card.mac;
				srTxnObject.szExpDate=card.expDate;
				cardInfo.setText("卡号:\n" + card.pan);
				expDate = card.expDate.substring(0,2) + "/" + card.expDate.substring(2,4);
				cidaoInfo.setText("有效期:\n"+expDate);
				srTxnObject.szPAN=card.pan;
				srTxnObject.szTrack2=card.tracks;
				field55 = card.emvDataInfo;
			case PubString.INPUT_PASSWORD_COMPLETE://输入密码成功
				srTxnObject.szPINBlock = (String) msg.getData().get("password");
				// An empty PIN block means no PIN was entered. That sets fCVMPin to 0, which
				// leaves field 52 out of the sale message.
				srTxnObject.fCVMPin = srTxnObject.szPINBlock.equals("")?0:1;
				// The host exchange starts only once card data and PIN are both in srTxnObject.
				connect();//访问核心
				break;
			case PubString.SHOW_MESSAGE://提示信息
				String transMsg = (String) msg.getData().get("message");
				int message_type = msg.getData().getInt("message_type");

				// Error and timeout messages cancel the reader, show a centered long toast and
				// close the screen, and return skips super.handleMessage. Any other message type
				// only updates the progress text.
				if (PubString.SHOW_ERROR_MESSAGE==message_type
						||PubString.SHOW_TIMEOUT_MESSAGE==message_type) {
					PubString.mposConnect.cancelTransaction();
					Toast toast=Toast.makeText(SaleActivity.this,transMsg,
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER,0,0);
					toast.show();
					SaleActivity.this.finish();
					return;
				}
				showProgressDialog(transMsg);
				break;
			case PubString.READ_CARD_ERROR://交易失败
				transResult=false;
				errorMsgString = (String)msg.obj;
				transFailedHandle();
				break;
			case PubString.TRANS_SUCCESS:
				transSuccessHandle();//成功
				break;
			case PubString.SHOW_CARD_INFO:
				showProgressDialog("请输入密码...");
				break;
			case PubString.TRANS_FAILED://8583解析异常
				transResult=false;
				Log.d("king", "parse iso error");
				errorMsgString = "格式错误";
				transFailedHandle();
				break;
			// A reply was received: the four-hex-digit length prefix is stripped and the body
			// parsed, using the same arithmetic as in sendable.
			case PubString.TRANS_RECEIVE_SUCCESS:
				//判断是否成功，
		    	if (retunScr=="") {
					transResult=false;
					transFailedHandle();
				    return;
				}
		    	len = Integer.parseInt(retunScr.substring(0, 4),16)*2;
		    	Log.d("debug", retunScr.substring(4, len+4));
		        iParseSaleISOMsg(retunScr.substring(4, len+4),len);
				break;
			case PubString.TRANS_RECEIVE_FAILED: //发送或接收异常返回
	        	transFailedHandle();
				break;
			// Posted by sendable when the stored reversal could not be completed. 'Continue'
			// reruns connect(), which tries the reversal again before any sale. 'Cancel' just
			// closes, and 'delete' removes the reversal file so the next exchange skips it.
			case 2://冲正失败
			 
			    AlertDialog.Builder builder = new AlertDialog.Builder(SaleActivity.this);
			    builder.setTitle("提示：");
			    builder.setMessage("您的冲正失败");
			    builder.setPositiveButton("继续冲正",new DialogInterface.OnClickListener(){  
			    	public void onClick(DialogInterface dialog,int whichButton){
			    		connect();
			    	}
			    });  
			    builder.setNeutralButton("取消冲正",new DialogInterface.OnClickListener(){  
			    	public void onClick(DialogInterface dialog,int whichButton){
			    		finish();
			    	}
			    });  
			    builder.setNegativeButton("删除冲正",new DialogInterface.OnClickListener(){  
			    	public void onClick(DialogInterface dialog,int whichButton){
			    		// The toast reports whether File.delete removed a file; it returns false
			    		// when none exists or the delete fails.
			    		File file = new File(PubString.getRVFileName(SaleActivity.this));
			    		if(file.delete()){
			    			Toast.makeText(SaleActivity.this, "清除冲正文件成功！", Toast.LENGTH_SHORT).show();
			    		}else {
			    			Toast.makeText(SaleActivity.this, "无冲正文件！", Toast.LENGTH_SHORT).show();
						}
			    		finish();
			    	}
			    });  
			    builder.create().show();
				break;
			}
    		super.handleMessage(msg);
    	}
    };
    
    //启动交易，启动socket
    private void connect(){
    	// The dialog stays up until the handler's first message hides it. The socket work runs on
    	// a new thread so the main thread does not block on network I/O.
    	showProgressDialog("数据传输中...");
    	new Thread(sendable).start();
    }
    
    //交易成功处理
    private void transSuccessHandle(){
		//判断是否HRTPAY，HRTPAY  :删除 冲正文件，流水号减一
		if(PubString.currentProxy == PubString.PROXY.PROXY_HRT) {
			// For the PROXY_HRT host, the reversal written before the sale is discarded and the
			// STAN counter is stepped back by one.
			ISOMSGOperate.delRVFile(SaleActivity.this);
			ISOMSGOperate.decreaseSTAN(SaleActivity.this);
		}
		intent = new Intent(SaleActivity.this,CompeleteActivity.class); 
    	// ISOMSGOperate.iValidateISOMsg decides success from the reply body and the request
    	// without its length prefix. If it fails, the result screen gets result '1' with the
    	// current message.
    	if(ISOMSGOperate.iValidateISOMsg(retunScr.substring(4, len+4), len,sendMsg, sendMsg.length()-4)){
	   	   	int num;
	   	   	// The invoice counter wraps after 999999: an invoice of 999999 saves 1 as the next
	   	   	// number, and any lower value saves invoice plus one.
	   	   	if(srTxn.lInvNum+1>999999){
	   			num=1;
	   		}
	   		else{
	   			num=srTxn.lInvNum+1;
	   		}
	   	   	ISOMSGOperate.saveInvNum(num,SaleActivity.this);
	   	   	dao = new DatabseDao(SaleActivity.this);
			// Stores the approved sale locally with the member id. The last argument, the trans
			// code, starts empty, and the type 1 follow-up may fill it later by invoice number.
			dao.addInfoDao(srTxn.szPAN,srTxn.iTxnType,srTxn.szMID,srTxn.szTID,srTxn.lBatchNum,srTxn.lSTAN,srTxn.szTxnDate+srTxn.szTxnTime,srTxn.szRRN,srTxn.szApprovalCode,srTxn.lTxnAmt,srTxn.lInvNum,srTxn.fVoided,srTxn.szCardName,expDate,memberID,"");
	   		ISOMSGOperate.ulGetField(55);
	   		intent.putExtra("type", "1");
	   		intent.putExtra("code", errorMsgString);
	   		intent.putExtra("inv_num", srTxn.lInvNum);
	   		intent.putExtra("result", "0");
			// For sale types 1, 2 and 3, a Volley POST reports the approved card sale to the shop
			// backend. Its outcome only updates local data or shows a toast; it does not change
			// the result already decided here.
			if ((saleType!=null)&&saleType.equals("1")){
				PubString.VIP_SALE = true;
				intent.putExtra("isreturnvoucher", isreturnvoucher);
				intent.putExtra("memberID",memberID);
				intent.putExtra("sale_type","1");
				RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
				Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.d("king","response consume:"+response);
						try {
							// Only status '1' records the returned transCode against this invoice;
							// other statuses, parse errors and network errors are only logged.
							if (response.getString("status").equals("1")) {
								Log.d("king", "消费成功");
								String transCode = response.getString("transCode");
								dao.updateTransCode(srTxn.lInvNum, transCode);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				};
				Response.ErrorListener errorlistener =new Response.ErrorListener(){
					@Override
					public void onErrorResponse(VolleyError arg0) {
						Log.d("king",arg0.toString());
					}
				};

				Gson gson = new Gson();
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("memberID", memberID);
					jsonObject.put("money", money);
					jsonObject.put("merchantID", merchantID);
					jsonObject.put("couponID", couponID);
					jsonObject.put("deviceType", "0");
					jsonObject.put("payType","1");

					// Removing the quotes around bracketed values, and every backslash, turns
					// string-encoded arrays back into JSON arrays, e.g. "couponID":"[1,2]" becomes
					// "couponID":[1,2].
					String str = jsonObject.toString();
					String str2 = str.replace("\"[", "[");
					String str3 = str2.replace("]\"", "]");
					String str4 = str3.replace("\\", "");
					JSONObject jsonRequest = new JSONObject(str4);

					JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://shop.example/CubeCoreConsole/merchant/consumeManager/merConsumeMem.do", jsonRequest, listener, errorlistener);
					// DefaultRetryPolicy takes the timeout in ms, the retry count and the backoff;
					// zero retries means the POST goes out once. The later setRetryPolicy call
					// replaces this one, so the 30 s timeout applies.
					request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1.0f));

					Log.d("king","request confirm consume:"+jsonRequest);
					request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
					requestQueue.add(request);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if ((saleType!=null)&&saleType.equals("2")) {
				// Any failure of the recharge request, whether a network error, a status other
				// than '1' or an unreadable reply, shows the same toast: the sale went through but
				// the recharge did not.
				Response.ErrorListener el = new Response.ErrorListener(){
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						hideProgressDialog();
						Log.d("king",""+volleyError);
						Toast.makeText(SaleActivity.this,"消费成功，但充值失败！\n请用现金再次充值或者撤销交易",Toast.LENGTH_SHORT).show();

					}
				};

				Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						hideProgressDialog();
						Log.d("king", "response consume:" + jsonObject);
						try {
							String status = jsonObject.getString("status");
							if ("1".equals(status)) {
								PubString.CHARGE_CARD = true;
								Toast.makeText(SaleActivity.this, "充值成功", Toast.LENGTH_SHORT).show();
							} else {
								Log.d("king",jsonObject.getString("message"));
								Toast.makeText(SaleActivity.this,"消费成功，但充值失败！\n请用现金再次充值或者撤销交易",Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							Log.d("king",e.getMessage());
							Toast.makeText(SaleActivity.this,"消费成功，但充值失败！\n请用现金再次充值或者撤销交易",Toast.LENGTH_SHORT).show();
						}
					}
				};

				// The recharge carries the card id and the upload amount from the intent, which is
				// a separate extra from the amount charged on the card.
				JSONObject json = new JSONObject();
				try {
					json.put("accountID", cardID);
					json.put("balance", uploadMoney);
					json.put("rechargePayType", "1");

					Log.d("king","request confirm consume:"+json);
					RequestQueue mRequestQueue = com.ralvelix.shop.volley.VolleySingleton.getInstance(this).getRequestQueue();
					JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://shop.example/CubeCoreConsole/merchant/valuecard/recharge.do", json, listener, el) ;
					jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
							0,
							1.0f));
					mRequestQueue.add(jsonObjectRequest) ;
				} catch (Exception e) {
				}
			} else if ((saleType!=null)&&saleType.equals("3")) {
				// Same handling as the recharge request, here for the coupon redemption; status
				// '1' sets PubString.COUPONPAY.
				Response.ErrorListener el = new Response.ErrorListener(){
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						hideProgressDialog();
						Toast.makeText(SaleActivity.this,"消费成功，但兑换失败！\n请用现金再次兑换或者撤销交易",Toast.LENGTH_SHORT).show();
						Log.d("king",""+volleyError);
					}
				};

				Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						hideProgressDialog();

						Log.d("king", "response consume:" + jsonObject);
						try {
							String status = jsonObject.getString("status");
							if ("1".equals(status)) {
								PubString.COUPONPAY = true;
								Toast.makeText(SaleActivity.this, "兑换成功", Toast.LENGTH_SHORT).show();
							} else {
								Log.d("king",jsonObject.getString("message"));
								Toast.makeText(SaleActivity.this,"消费成功，但兑换失败！\n请用现金再次兑换或者撤销交易",Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							Log.d("king",e.getMessage());
							Toast.makeText(SaleActivity.this,"消费成功，但兑换失败！\n请用现金再次兑换或者撤销交易",Toast.LENGTH_SHORT).show();
						}
					}
				};
				JSONObject json = new JSONObject();
				try {
					// Only the coupon id is sent in this request.
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("couponID", couponID);

					Log.d("king","request confirm consume:"+jsonObject);
					RequestQueue mRequestQueue = com.ralvelix.shop.volley.VolleySingleton.getInstance(this).getRequestQueue();
					JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://shop.example/CubeCoreConsole/merchant/merMemConsumer/singleConsumerCoupon.do", jsonObject, listener, el) ;
					jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000,0,1.0f));
					mRequestQueue.add(jsonObjectRequest) ;
				} catch (Exception e) {
				}
			}
    	}else {
	   		// Validation failed: the screen shows a failure with whatever stage or response
	   		// message errorMsgString holds.
	   		intent.putExtra("type", "1");
	   		intent.putExtra("code", errorMsgString);
	   		intent.putExtra("result", "1");
    	}
   	 	handler=null;
   		// The queued Volley requests complete in the background after the result screen opens and
   		// this activity finishes.
   		startActivity(intent);
   		finish();
    }
    
    //交易失败处理
    private void transFailedHandle(){
    	// Opens the failure result only while transResult is false, with the same extras as a
    	// failed validation.
    	hideProgressDialog();
    	if(!transResult){
    		intent = new Intent(SaleActivity.this,CompeleteActivity.class);	
   		 	intent.putExtra("type", "1");
   		 	intent.putExtra("code", errorMsgString);
   		 	intent.putExtra("result", "1");
   		 	startActivity(intent);
   		 	finish();			
    	}
    }

    /**
     * Parses a hex reply body of i_ISOMsgSize characters into srTxn. It sends TRANS_FAILED for a
     * parse error or a PAN that differs from the request. For response code '00' it passes the MAC
     * data and the reply's field 64 to the reader's calculateMAC with this handler; for any other
     * code it sends TRANS_SUCCESS, so transSuccessHandle decides the outcome.
     */
    public void iParseSaleISOMsg(String psz_ISOMsg,int i_ISOMsgSize){
        String szError[] = {""};
        boolean iRetVal;
        Message message = new Message();

        // The single Message starts as TRANS_FAILED, so every early return reports a format error;
        // only the non-'00' branch changes it.
        message.what=PubString.TRANS_FAILED;

        // Clears the shared field buffer, which still holds the last request built, before parsing
        // the reply into it.
        ISOMSGOperate.resetAllFields();//清除数据
        srTxn.iTxnType=PubString.TRANS_SALE;//消费
        srTxn.fVoided = 0;

        iRetVal = ISOMSGOperate.ulParse(psz_ISOMsg, i_ISOMsgSize, szError);
        if (!iRetVal)
        {
            handler.sendMessage(message);
            return;
        }

        ISOMSGOperate.ulGetTPDU();
        if (!iRetVal)
        {
            handler.sendMessage(message);
            return;
        }

        ISOMSGOperate.ulGetMTI();
        if (true != iRetVal)
        {
            handler.sendMessage(message);
            return;
        }

        srTxn.szPAN = ISOMSGOperate.ulGetField(2);

        // The reply must carry the same PAN as the request; a missing field 2 also fails.
        if (srTxn.szPAN == null || !srTxn.szPAN.equals(srTxnObject.szPAN))
        {
            szError[0]="PAN is different";
            handler.sendMessage(message);
            return;
        }

        // Amount and STAN come back as decimal digit strings; a missing or non-numeric field makes
        // Integer.parseInt throw.
        srTxn.lTxnAmt = Integer.parseInt(ISOMSGOperate.ulGetField(4));
        srTxn.lSTAN = Integer.parseInt(ISOMSGOperate.ulGetField(11));
        srTxn.szRRN = ISOMSGOperate.ulGetField(37);
        srTxn.szApprovalCode = ISOMSGOperate.ulGetField(38);
        srTxn.szRespCode = ISOMSGOperate.ulGetField(39);

        if (srTxn.szRespCode!=null)
		{
			// The two-digit response code indexes the message table directly, e.g. '05' reads
			// entry 5.
			errorMsgString = ISOMSGOperate.srISOMsg[Integer.parseInt(srTxn.szRespCode)];
		}

        srTxn.szTID = ISOMSGOperate.ulGetField(41);
        srTxn.szMID = ISOMSGOperate.ulGetField(42);

        String szField61 = ISOMSGOperate.ulGetField(61);

        // Field 61 starts with the six-digit batch number, matching the batch + '001' + invoice
        // layout the builders send.
        srTxn.lBatchNum = Integer.parseInt(szField61.substring(0, 6));

        // The invoice number is taken from the request, not from the reply.
        srTxn.lInvNum = srTxnObject.lInvNum;

        // A card name is read only when field 61 is longer than 16 characters, and it starts at
        // index 17.
        if(szField61.length() > 16)
        {
            srTxn.szCardName = szField61.substring(17);
            Log.d("king",srTxn.szCardName);
        }

        szField64 = ISOMSGOperate.ulGetField(64);

        ISOMSGOperate.ulGetField(11);


        srTxn.szTxnTime = ISOMSGOperate.ulGetField(12);
        srTxn.szTxnDate= ISOMSGOperate.ulGetField(13);

        Log.d("king","length = "+(szField64 == null ? 0 : szField64.length()));
        // Only approved replies ('00') go through MAC calculation on the reader, using the data
        // formMacData builds from the parsed fields and the received field 64.
        if ("00".equals(srTxn.szRespCode)) {
            String macData = ISOMSGOperate.formMacData();
            Log.d("king","macdata = "+macData);
            PubString.mposConnect.calculateMAC(hexConvert.hexStringToByte(macData), szField64,handler);
        }else {

            message.what = PubString.TRANS_SUCCESS;
            handler.sendMessage(message);
        }
    }
    
    /**
     * Builds the 0200 sale request from the card data in srTxnObject and the stored parameters.
     * For the PROXY_HRT host it also writes the matching 0400 reversal to file before returning.
     * Returns the length-prefixed hex message, or '' after calling transFailedHandle when building
     * or saving fails.
     */
    private String performBCBSale(){
    	ISOMSGOperate.resetAllFields();
        SimpleDateFormat sDataFormat = new SimpleDateFormat("yyMMdd");
        String tmpDate = sDataFormat.format(new Date());

        String mti="";
        String procCode="";

        srTxnObject.iTxnType=PubString.TRANS_SALE;//消费
        mti = "0200";
        procCode = "000000";

        srTxnObject.szMTI = mti;
        ISOMSGOperate.g_acMTI = mti;
        srTxnObject.szProcCode = procCode;
        // The TPDU from parameter group 1, index 4, is set both on the object and in
        // ISOMSGOperate's global.
        srTxnObject.szTPDU=PubString.getParamValue( SaleActivity.this, 1,4);
        ISOMSGOperate.g_acTPDU = srTxnObject.szTPDU;
        srTxnObject.szNII="008";
        // Terminal and merchant ids come from parameter group 0. STAN, batch and invoice numbers
        // come from group 2 at indexes 0, 1 and 2.
        srTxnObject.szTID=PubString.getParamValue( SaleActivity.this, 0,0);
        srTxnObject.szMID=PubString.getParamValue( SaleActivity.this, 0,1);
        srTxnObject.lBatchNum=Integer.parseInt(PubString.getParamValue( SaleActivity.this, 2,1));
        srTxnObject.lSTAN =Integer.parseInt(PubString.getParamValue( SaleActivity.this, 2,0));
        srTxnObject.lInvNum=Integer.parseInt(PubString.getParamValue( SaleActivity.this, 2,2));
        // Card fields already set by the reader are kept; the fallbacks apply only when a field is
        // null or empty.
        if(srTxnObject.szPAN==null||srTxnObject.szPAN.equals("")){
        	srTxnObject.szPAN=strPAN;
        }
        if(srTxnObject.szExpDate==null||srTxnObject.szExpDate.equals("")){
        	srTxnObject.szExpDate=expDate;
        }
        srTxnObject.lTxnAmt=newamt;
        if(srTxnObject.szTrack2==null||srTxnObject.szTrack2.equals("")){
        	srTxnObject.szTrack2=strTrack2;
        }
        // The sale is built first, and building the reversal afterwards resets the shared field
        // buffer, so sendMsg must already hold the finished sale string.
        sendMsg = formSaleISOMsgGenerateMAC();
        if(sendMsg.equals("error")){
        	transResult =false;
        	errorMsgString="";
        	transFailedHandle();
        	return "";
        }
        //保存冲正信息
        if(PubString.currentProxy == PubString.PROXY.PROXY_HRT) {
            // The reversal is saved before the sale is sent, so if the sale reply never arrives,
            // the next exchange finds the file and sends it first. Failing to write the file
            // aborts the sale.
            String sendRVMsg=formSALERVSISOMsg();
            if(!ISOMSGOperate.writeFileRV(sendRVMsg, sendRVMsg.length(), srTxnObject.iTxnType, 0,SaleActivity.this)){
                Log.d("debug", "写冲正文件失败");
                transResult=false;
                errorMsgString="写冲正文件失败";
                transFailedHandle();
                return "";
            }
            Log.d("debug", "写冲正文件成功");
        }
		// The prefix is the byte count in four hex digits, e.g. a 300-character hex message is 150
		// bytes → '0096'.
		sendMsg=String.format("%04X", sendMsg.length()/2)+sendMsg;
		return sendMsg;
    }
      
    
    
    /**
     * Sets the sale fields one by one in ISOMSGOperate and returns the hex string from form(), or
     * 'error' as soon as any setField fails. Optional fields depend on entry mode, expiry, PIN use
     * and EMV data.
     */
    private String formSaleISOMsgGenerateMAC(){
    	 String tmpStr;
         String acErrMsg = "error";
         
         boolean iRetVal=ISOMSGOperate.setField(2, srTxnObject.szPAN, srTxnObject.szPAN.length());
         if (true != iRetVal){
             return acErrMsg;
         }

         iRetVal=ISOMSGOperate.setField(3, srTxnObject.szProcCode, srTxnObject.szProcCode.length());
         if (true != iRetVal){
             return acErrMsg;
         }

         // Field 4 is the sale amount plus tip as twelve zero-padded digits, e.g. 1250 + 0 →
         // '000000001250'.
         tmpStr = String.format("%012d", srTxnObject.lTxnAmt+srTxnObject.lTipAmt);
         
         iRetVal=ISOMSGOperate.setField(4, tmpStr, tmpStr.length());
         if (true != iRetVal){
             return acErrMsg;
         }

         tmpStr = String.format("%06d", srTxnObject.lSTAN);
         iRetVal=ISOMSGOperate.setField(11, tmpStr, 6);
         if (true != iRetVal){
             return acErrMsg;
         }

         
         // Expiry is sent only when present, with any '/' removed first.
         if ((null!=srTxnObject.szExpDate) && (srTxnObject.szExpDate.length( )>0) )
         {
        	 srTxnObject.szExpDate = srTxnObject.szExpDate.replaceAll("/", "");
         iRetVal=ISOMSGOperate.setField(14, srTxnObject.szExpDate, srTxnObject.szExpDate.length());
             if (true != iRetVal){
                 return acErrMsg;
             }
         }

         // getPOSEntryMode fills szPOSEntryMode from the entry mode before field 22 is set; the
         // reversal builder later copies that value.
         ISOMSGOperate.getPOSEntryMode(srTxnObject);
         iRetVal=ISOMSGOperate.setField(22, srTxnObject.szPOSEntryMode, srTxnObject.szPOSEntryMode.length());
         
         if (true != iRetVal){
             return acErrMsg;
         }

         // The PAN sequence number goes in field 23 only for inserted or swiped cards that have a
         // non-empty one.
         if (((srTxnObject.iEntryMode == PubString.ENTRY_MODE_INSERT) ||
                 (srTxnObject.iEntryMode == PubString.ENTRY_MODE_SWIPE)) &&
                 (srTxnObject.szPANSeqNum.length() > 0))
         {
             iRetVal=ISOMSGOperate.setField(23, srTxnObject.szPANSeqNum, srTxnObject.szPANSeqNum.length());
             if (true != iRetVal){
                 return acErrMsg;
             }
         }

         iRetVal=ISOMSGOperate.setField(24, srTxnObject.szNII, srTxnObject.szNII.length());
         if (true != iRetVal){
             return acErrMsg;
         }

         // The service code is stored on srTxnObject, and the reversal builder reads it from there
         // for its own field 25.
         srTxnObject.szServiceCode="14";
         iRetVal=ISOMSGOperate.setField(25, srTxnObject.szServiceCode, srTxnObject.szServiceCode.length());
         if (true != iRetVal){
             return acErrMsg;
         }


         // Track 2 data (field 35) is sent for every entry mode other than 2.
         if (srTxnObject.iEntryMode != 2)
         {
        	 iRetVal=ISOMSGOperate.setField(35, srTxnObject.szTrack2, srTxnObject.szTrack2.length());
        	 if (true != iRetVal){
                 return acErrMsg;
             }
         }

         iRetVal=ISOMSGOperate.setField(41, srTxnObject.szTID, srTxnObject.szTID.length());
         if (true != iRetVal){
             return acErrMsg;
         }

         iRetVal=ISOMSGOperate.setField(42, srTxnObject.szMID, srTxnObject.szMID.length());
         if (true != iRetVal){
             return acErrMsg;
         }

         iRetVal=ISOMSGOperate.setField(49, "156", 3);
         if (true != iRetVal){
             return acErrMsg;
         }

         // The PIN block is sent only when a PIN was entered, as set in the PIN handler case.
         if (1 == srTxnObject.fCVMPin)
         {
            		 iRetVal=ISOMSGOperate.setField(52, srTxnObject.szPINBlock, srTxnObject.szPINBlock.length());

                     if (true != iRetVal){
                         return acErrMsg;
                     }
         }
        // EMV data is sent only for inserted cards.
        if (PubString.ENTRY_MODE_INSERT == srTxnObject.iEntryMode)
         {
            		 iRetVal=ISOMSGOperate.setField(55, field55, field55.length());

                     if (true != iRetVal){
                         return acErrMsg;
                     }
         }

         tmpStr = String.format("%06d", srTxnObject.lBatchNum);
         String tmpInv = String.format("%06d", srTxnObject.lInvNum);

         // Field 61 is the six-digit batch, then '001', then the six-digit invoice: batch 3 and
         // invoice 42 give '000003001000042'.
         tmpStr = String.format("%s%s%s", tmpStr, "001", tmpInv);
         iRetVal=ISOMSGOperate.setField(61, tmpStr, tmpStr.length());
         if (true != iRetVal){
             return acErrMsg;
         }

         tmpStr = "88888888";
         iRetVal=ISOMSGOperate.setField(64, tmpStr, 8);
         if (true != iRetVal){
             return acErrMsg;
         }

         sendMsg=ISOMSGOperate.form();
         if (true != iRetVal){
             return acErrMsg;
         }else {
             acErrMsg=sendMsg;
         }
         return acErrMsg;
    }
    
    
    
	/**
	 * Builds the 0400 reversal for the sale in srTxnObject. It copies PAN, amount, entry data,
	 * track and EMV data from the sale but takes a new STAN, and adds field 62 with the original
	 * MTI and STAN. Returns the hex message, or 'error' on the first failing setField.
	 */
	private String formSALERVSISOMsg() {
    	
		String tmpStr;
	    String acErrMsg = "error";
	    T_TRANS_OBJECT ObjRV = new  T_TRANS_OBJECT(); 
	    
	    ISOMSGOperate.resetAllFields();
	    String mti = "0400";
	    String procCode = "000000";
	 
	    ObjRV.szMTI = mti;
	
	    ISOMSGOperate.g_acMTI = mti;
	    ObjRV.szProcCode = procCode;
	    
	   
	    
	    ObjRV.szTPDU=PubString.getParamValue( SaleActivity.this, 1,4);
        ISOMSGOperate.g_acTPDU = srTxnObject.szTPDU;
        ObjRV.szTID=PubString.getParamValue( SaleActivity.this, 0,0);
        ObjRV.szMID=PubString.getParamValue( SaleActivity.this, 0,1);
        ObjRV.lBatchNum=Integer.parseInt(PubString.getParamValue( SaleActivity.this, 2,1));
        // The counter is advanced before it is read, so the reversal's STAN is one above the
        // sale's, which performBCBSale read earlier.
        ISOMSGOperate.increaseSTAN(SaleActivity.this);
        ObjRV.lSTAN =Integer.parseInt(PubString.getParamValue( SaleActivity.this, 2,0));
        // The invoice number and entry mode must match the sale, so they are copied from
        // srTxnObject.
        ObjRV.lInvNum=srTxnObject.lInvNum;
        
        ObjRV.szPOSEntryMode = srTxnObject.szPOSEntryMode;
        ObjRV.szNII="008";
	   
	    // Construct Message
	    boolean iRetVal = ISOMSGOperate.setField(2, srTxnObject.szPAN, srTxnObject.szPAN.length());
	    if (true != iRetVal){
	        return acErrMsg;
	    }
	
	    iRetVal = ISOMSGOperate.setField(3, ObjRV.szProcCode, ObjRV.szProcCode.length());
	    if (true != iRetVal){
	        return acErrMsg;
	    }
	
	    tmpStr = String.format("%012d", srTxnObject.lTxnAmt+srTxnObject.lTipAmt);
	    iRetVal = ISOMSGOperate.setField(4, tmpStr, tmpStr.length());
	    if (true != iRetVal){
	        return acErrMsg;
	    }
	
	    tmpStr = String.format("%06d", ObjRV.lSTAN);
	 
	    iRetVal = ISOMSGOperate.setField(11, tmpStr, 6);
	    if (true != iRetVal){
	        return acErrMsg;
	    }
	
	 
	    iRetVal = ISOMSGOperate.setField(22, ObjRV.szPOSEntryMode, ObjRV.szPOSEntryMode.length());
	    if (true != iRetVal){
	        return acErrMsg;
	    }
	
	   if (((srTxnObject.iEntryMode == PubString.ENTRY_MODE_INSERT) ||
                (srTxnObject.iEntryMode == PubString.ENTRY_MODE_SWIPE)) &&
                (srTxnObject.szPANSeqNum.length() > 0))
        {
            iRetVal=ISOMSGOperate.setField(23, srTxnObject.szPANSeqNum, 3);
            if (true != iRetVal){
                return acErrMsg;
            }
        }
	
	    iRetVal = ISOMSGOperate.setField(24, ObjRV.szNII,
	    		ObjRV.szNII.length());
	    if (true != iRetVal){
	        return acErrMsg;
	    }
	
	    // Reuses the service code set on srTxnObject by the sale builder, so that builder must run
	    // first.
	    iRetVal = ISOMSGOperate.setField(25, srTxnObject.szServiceCode, 2);
	    if (true != iRetVal){
           return acErrMsg;
        }
	    
	    if (srTxnObject.iEntryMode != 2)
     	{
        	 iRetVal=ISOMSGOperate.setField(35, srTxnObject.szTrack2, srTxnObject.szTrack2.length());
        	 if (true != iRetVal){
                 return acErrMsg;
             }
     	}
	    iRetVal = ISOMSGOperate.setField(41, ObjRV.szTID, ObjRV.szTID.length());
	    if (true != iRetVal){
	      return acErrMsg;
	    }
	    iRetVal = ISOMSGOperate.setField(42, ObjRV.szMID, ObjRV.szMID.length());
	    if (true != iRetVal){
	      return acErrMsg;
	    }
	    	
	    iRetVal = ISOMSGOperate.setField(49, "156", 3);
	    if (true != iRetVal){
	        return acErrMsg;
	    }
	    

	    if (PubString.ENTRY_MODE_INSERT == srTxnObject.iEntryMode)
        {
           		 iRetVal=ISOMSGOperate.setField(55, field55, field55.length());

                    if (true != iRetVal){
                        return acErrMsg;
                    }
        }
	     tmpStr = String.format("%06d", ObjRV.lBatchNum);
	     String tmpInv = String.format("%06d", ObjRV.lInvNum);
	
	     tmpStr = String.format("%s%s%s", tmpStr, "001", tmpInv);
	     iRetVal=ISOMSGOperate.setField(61, tmpStr, tmpStr.length());
	     if (true != iRetVal){
	         return acErrMsg;
	     }
	     
	     // Field 62 records the original message: the sale MTI, its six-digit STAN and ten zeros,
	     // e.g. '0200' + '000123' + '0000000000'.
	     tmpStr = String.format("%s%06d%s", srTxnObject.szMTI,srTxnObject.lSTAN, "0000000000");
	     iRetVal = ISOMSGOperate.setField(62, tmpStr, tmpStr.length());
	     if (true != iRetVal){
	      return acErrMsg;
	     }
	     
	     // The reader's MAC is used only if it has exactly 16 characters; otherwise sixteen '8'
	     // characters are sent.
	     if(field64== null || field64.length() != 16){
		     field64 = "8888888888888888";
	     }
	     iRetVal=ISOMSGOperate.setField(64, field64, 16);
	     if (true != iRetVal){
	         return acErrMsg;
	     }
	
	    String sendMsg = ISOMSGOperate.form();
	    if (true != iRetVal){
	        return acErrMsg;
	    }
	    else{
	        acErrMsg = sendMsg;
	    }
	    return acErrMsg;
	}
	    
    
	/**
	 * The cancel image stops the reader transaction and closes the screen, the same as Back.
	 */
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.hrt_home_sale_cancel:
			PubString.mposConnect.cancelTransaction();
			finish();
			break;
		}		
	}
}
