/*
 * Runs the void of an earlier card sale on a point-of-sale terminal. The user picks a sale by
 * invoice number and confirms, then presents the card and PIN on the card reader. The activity
 * then sends an ISO 8583 void request over a raw socket and records the outcome. Control moves
 * through the reader callbacks in the handler to a worker thread started by connect(), which first
 * replays any stored reversal, then sends the void built by performBCBVoid and posts the raw hex
 * reply back to the handler. The handler checks the reply length, iParseVOIDSALEISOMsg parses it,
 * and transSuccessHandle or transFailedHandle stores the result and opens CompeleteActivity.
 * srTxnObject, retunScr, sendMsg, errorMsgString and transResult are shared by the main thread and
 * the worker, and message building uses static ISOMSGOperate state, so each message is reset,
 * filled and formed in one pass before the next one starts.
 */
package com.sydetia.pos.activity;

import DorroVo.DatabseDao;
import DorroVo.MposInfo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.adapter.SearchAlladapter;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen and controller for the void flow, and also its own click listener for the back image.
 */
public class VoidActivity extends BaseActivity implements OnClickListener {
    private ListView listview;
    private int invNum;
    private SearchAlladapter searchAlladapter;
    private List<MposInfo> list;
    private String invText;
    private String transInfo;
    private TextView msg;
    private EditText inv_num;
    private ImageView image_back;
    /**
     * Invoice number of the sale being voided, kept from the lookup because performBCBVoid
     * overwrites srTxnObject.lInvNum with the next invoice number; after success it is used to
     * mark the original sale.
     */
    private int currentInvNum;
    private Context mContext;
    int inv_number;
    /**
     * Starts as the original sale filled by getInfoByInvNum, then takes the card data and PIN from
     * the reader, and finally the void's own STAN, batch and invoice numbers, so what it holds
     * depends on how far the flow has gone.
     */
    private T_TRANS_OBJECT srTxnObject = new T_TRANS_OBJECT();
    /**
     * Filled from the host's reply in iParseVOIDSALEISOMsg and written to the database as the void
     * record.
     */
    private T_TRANS_OBJECT srTxn = new T_TRANS_OBJECT();
    private Button button;
    private String pwdString;
    private String host1;
    private int port;
    String field55;
    String field64;
    int n;
    private String szField64;
    MposInfo info;
    Intent intent;
    DatabseDao dao;
    String strPAN;
    String strTrack2;
    /**
     * Raw host reply as a hex string, written by the worker thread before it posts
     * TRANS_RECEIVE_SUCCESS; its first four hex characters give the body length in bytes.
     */
    String retunScr = "";
    /**
     * Last message sent, including its four-character hex length prefix; transSuccessHandle
     * validates the reply against it.
     */
    String sendMsg;
    byte[] b = new byte[1200];
    /**
     * Code shown on the completion screen. The worker moves it through staged srISOMsg entries so
     * that a socket failure reports how far sending got, and a parsed reply replaces it with the
     * entry for its response code.
     */
    String errorMsgString = "";
    /**
     * Set to false on any failure; transFailedHandle only leaves the screen while this is false.
     */
    boolean transResult = true;
    /**
     * Length of the reply body in hex characters, set when TRANS_RECEIVE_SUCCESS is handled and
     * reused by transSuccessHandle to cut the same body out of retunScr.
     */
    int len = 0;
    private boolean isConformPAN = true;
    /**
     * False only while a stored reversal has been sent and not yet accepted; if the worker fails
     * in that window, it posts message 2 instead of a plain receive failure.
     */
    private boolean reversalSuccess = true;
    /**
     * Expiry date of the original sale, kept before card reading overwrites srTxnObject.szExpDate,
     * and stored with the void record.
     */
    String expDate;
    /**
     * Original amount as a 12-digit zero-padded string for the reader, e.g. 1234 gives
     * 000000001234.
     */
    String strAMT;
    //获取电子钱包的数据

    private String memberID = "";
    private String transCode = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mpos_reversal);
        // The reader must connect before anything else; on failure the screen closes without
        // setting up any view.
        if (!PubString.mposConnect.connect()) {
            PubString.mposConnect.showConnectFailedMsg();
            finish();
        } else {
            // Host address and port for the transaction socket come from parameter group 1; a
            // non-numeric port makes parseInt throw here.
            host1 = PubString.getParamValue(this, 1, 0);
            port = Integer.parseInt(PubString.getParamValue(this, 1, 1));
            button = (Button) findViewById(R.id.reversalbtn);
            inv_num = (EditText) findViewById(R.id.inv_num);
            image_back = (ImageView) findViewById(R.id.image_back);
            image_back.setOnClickListener(this);
            dao = new DatabseDao(this);
            msg = (TextView) findViewById(R.id.msg);
            inv_num.setFocusable(true);
            inv_num.setFocusableInTouchMode(true);
            inv_num.requestFocus();
            mContext = this;

            listview = (ListView) findViewById(R.id.listview);
            //新建一个装数据的集合
            list = new ArrayList<>();
            //查询所有数据，并显示，在没有点击搜索按钮的情况下就会显示

            dao = new DatabseDao(this);
            // Loads the voidable transactions, passing parameter (0,1) and then (0,0);
            // performBCBVoid uses the same two values as MID and TID.
            list = dao.QueryVoidAllInfo(PubString.getParamValue(mContext, 0, 1),
                    PubString.getParamValue(mContext, 0, 0));
            Log.i("lyj", "" + list);
            searchAlladapter = new SearchAlladapter(mContext, list);
            listview.setAdapter(searchAlladapter);
            listview.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping a row only opens the detail screen for that transaction's invoice
                    // number; it does not start a void.
                    info = list.get(position);
                    Intent intent = new Intent(VoidActivity.this, TodayTransFlowsInfo.class);
                    inv_number = info.getInv_num();
                    Log.i("lyj", "inv+num" + inv_num);
                    intent.putExtra("inv_num", inv_number);
                    startActivity(intent);

                }
            });

            //输入框自动弹出软键盘
            Timer timer = new Timer();
            // Waits 100 ms before asking for the soft keyboard, giving the focused field time to
            // be attached to the window.
            timer.schedule(new TimerTask() {

                public void run() {
                    InputMethodManager inputManager = (InputMethodManager) inv_num.getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(inv_num, 0);
                }

            }, 100);
            button.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    msg.setVisibility(View.GONE);
                    // An empty field stops here; otherwise the text must parse as an integer from
                    // 1 to 999999, so 0 or 1000000 both get the invalid-number toast.
                    if (inv_num.getText().toString().equals("")) {
                        Toast.makeText(VoidActivity.this, "请输入查询号", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        int queryNum = Integer.parseInt(inv_num.getText().toString());
                        if (queryNum > 0 && queryNum <= 999999) {
                            invText = inv_num.getText().toString();
                            invNum = Integer.parseInt(invText);
                            // Looks up the sale by invoice number, merchant and terminal. Besides
                            // returning the text shown in the confirm dialog, it fills
                            // srTxnObject, which the checks below read.
                            transInfo = dao.getInfoByInvNum(invNum,
                                    PubString.getParamValue(mContext, 0, 1),
                                    PubString.getParamValue(mContext, 0, 0),
                                    srTxnObject);

                            Log.i("lyj", transInfo + "transInfo");
                            if ("" == transInfo) {
                                Toast.makeText(VoidActivity.this, "无此交易！", Toast.LENGTH_SHORT).show();
                            } else if (srTxnObject.iTxnType == PubString.TRANS_SALE && srTxnObject.fVoided == 1) {
                                Toast.makeText(VoidActivity.this, "不能重复处理", Toast.LENGTH_SHORT).show();
                            } else if (srTxnObject.iTxnType == PubString.TRANS_VOID) {
                                Toast.makeText(VoidActivity.this, "原交易非消费， 不能撤销", Toast.LENGTH_SHORT).show();
                            } else {

                                // Captures the sale's invoice number and expiry date now, because
                                // building the void and reading the card overwrite both in
                                // srTxnObject.
                                currentInvNum = srTxnObject.lInvNum;
                                expDate = srTxnObject.szExpDate;
                                Log.i("lyj", currentInvNum + "查询号");
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setMessage(transInfo)
                                        .setTitle("确认撤销吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Disabled so that a second tap cannot start another
                                                // card read while this one runs.
                                                button.setClickable(false);
                                                // Reconnects to the reader in case the link dropped
                                                // while the user was choosing.
                                                if (!PubString.mposConnect.connect()) {
                                                    PubString.mposConnect.showConnectFailedMsg();
                                                    finish();
                                                } else {
                                                    strAMT= String.format("%012d",srTxnObject.lTxnAmt);
                                                    PosTransactionInfo info = new PosTransactionInfo();
                                                    // Date and time are formatted from one Date
                                                    // instance, so both describe the same moment.
                                                    Date dt = new Date();
                                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                                                    info.transType = PubString.TRANS_VOID;
                                                    // The reader gets the current STAN from parameter
                                                    // group 2, index 0, which is the same counter
                                                    // performBCBVoid later reads for field 11.
                                                    info.stanNUM = PubString.getParamValue(VoidActivity.this, 2, 0);
                                                    info.transAmt = strAMT;
                                                    info.transDate =sdf.format(dt);
                                                    SimpleDateFormat sdf1 = new SimpleDateFormat("HHmmss");
                                                    info.transTime =sdf1.format(dt);
                                                    PubString.mposConnect.setTransactionInfo(info);
                                                    // Starts the card read; the reader reports progress
                                                    // and results through handler, which drives the rest
                                                    // of the flow.
                                                    PubString.mposConnect.swipeOrInsertCard(handler);
                                                }
                                            }
                                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                                builder.create().show();
                            }
                        } else {
                            Toast.makeText(VoidActivity.this, "请输入有效查询号", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Receives both card-reader callbacks and worker-thread results on the main thread. Every
     * message first hides the progress dialog, and cases that continue the flow show a new one.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg1) {
            hideProgressDialog();
            switch (msg1.what) {
                // Posted by the worker when it fails after sending a stored reversal but before
                // that reversal is accepted. The user can retry the whole send, give up, or delete
                // the stored reversal and leave.
                case 2:
                    AlertDialog.Builder builder = new AlertDialog.Builder(VoidActivity.this);
                    builder.setTitle("提示：");
                    builder.setMessage("您的冲正失败");
                    builder.setPositiveButton("继续冲正", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Retries from the start, so the stored reversal is sent again before
                            // the void.
                            connect();
                        }
                    });

                    builder.setNeutralButton("取消冲正", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    });
                    builder.setNegativeButton("删除冲正",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Removes the stored reversal so that the next send goes
                                    // straight to the void; delete returns false when no such file
                                    // exists, which shows the second toast.
                                    File file = new File(PubString.getRVFileName(VoidActivity.this));
                                    if (file.delete()) {
                                        Toast.makeText(VoidActivity.this,"清除冲正文件成功！",Toast.LENGTH_SHORT ).show();
                                    } else {
                                        Toast.makeText(VoidActivity.this,"无冲正文件！",Toast.LENGTH_SHORT ).show();
                                    }
                                    finish();
                                    }
                    });
                    builder.create().show();
                    break;
                case PubString.SHOW_MESSAGE: {
                    String message = (String) msg1.getData().get("message");

                    int type = msg1.getData().getInt("message_type");
                    // Error and timeout messages end the flow: the reader transaction is cancelled
                    // and the screen closes. Any other message is shown in the progress dialog.
                    if (PubString.SHOW_ERROR_MESSAGE == type
                            || PubString.SHOW_TIMEOUT_MESSAGE == type) {
                        PubString.mposConnect.cancelTransaction();
                        Toast toast = Toast.makeText(VoidActivity.this, message, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        finish();
                        return;
                    }
                    showProgressDialog(message);
                }
                break;
                case PubString.SHOW_CARD_INFO: {
                    showProgressDialog("请输入密码...");
                }
                break;
                case PubString.READ_CARD_COMPLETE: {
                    // On this path card data arrives before the PIN, so it is copied into
                    // srTxnObject and the PIN pad is opened; the PIN comes back later as
                    // INPUT_PASSWORD_COMPLETE.
                    DataFromCard info = PubString.mposConnect.getDataFromCard();

                    srTxnObject.szPANSeqNum = info.cardSerial;
                    field55 = info.emvDataInfo;
                    srTxnObject.iEntryMode = PubString.currentEntryMode;
                    field64 = info.mac;
                    srTxnObject.szExpDate = info.expDate;
                    srTxnObject.szPAN = info.pan;
                    srTxnObject.szTrack2 = info.tracks;//手工输入密码，卡的一系列数据都有传过来
                    PubString.mposConnect.inputPwd(handler, VoidActivity.this,info.pan);


                }
                break;
                // Here card data and PIN arrive together. With no break, the case falls through
                // into INPUT_PASSWORD_COMPLETE, which reads the PIN from the same message and
                // starts sending.
                case PubString.EMV_AND_PASSWORD_COMPLETE: {

                    DataFromCard info = PubString.mposConnect.getDataFromCard();
                    srTxnObject.szPANSeqNum = info.cardSerial;
                    field55 = info.emvDataInfo;
                    srTxnObject.iEntryMode = PubString.currentEntryMode;
                    field64 = info.mac;
                    srTxnObject.szExpDate = info.expDate;
                    srTxnObject.szPAN = info.pan;
                    srTxnObject.szTrack2 = info.tracks;
                    field55 = info.emvDataInfo;


                }
                case PubString.INPUT_PASSWORD_COMPLETE: {
                    // An empty PIN block clears fCVMPin, which keeps field 52 out of the void
                    // message.
                    srTxnObject.szPINBlock = (String) msg1.getData().get("password");
                    srTxnObject.fCVMPin = srTxnObject.szPINBlock.equals("") ? 0 : 1;
                    // Shows the progress dialog and sends on a worker thread.
                    connect();
                }
                break;
                // Cancelled on the reader side; the reader transaction is ended before the screen
                // closes.
                case PubString.TRANS_CANCEL: {
                    PubString.mposConnect.cancelTransaction();
                    finish();
                }
                break;
                case PubString.READ_CARD_ERROR: {
                    // The reader's error text arrives in msg1.obj and becomes the code shown on
                    // the completion screen.
                    transResult = false;
                    errorMsgString = (String) msg1.obj;
                    transFailedHandle();
                }
                break;
                case PubString.TRANS_FAILED: {
                    // Posted by iParseVOIDSALEISOMsg when the reply cannot be parsed or its PAN
                    // differs from the card's.
                    transResult = false;
                    Log.d("king", "parse iso error");
                    errorMsgString = "格式错误";
                    transFailedHandle();
                }
                break;
                case PubString.TRANS_RECEIVE_SUCCESS: {
                    // The first four hex characters give the body length in bytes, so an empty or
                    // shorter reply fails at once.
                    if (retunScr == "" || retunScr.length() < 4) {
                        transResult = false;
                        transFailedHandle();
                        return;
                    }
                    // Bytes times two gives hex characters. For example, a prefix of 0032 is 50
                    // bytes, so len is 100 and the body is retunScr characters 4 to 104; a reply
                    // shorter than that fails instead of being cut short.
                    len = Integer.parseInt(retunScr.substring(0, 4), 16) * 2;
                    if (len + 4 > retunScr.length()) {
                        transResult = false;
                        transFailedHandle();
                        return;
                    }

                    Log.d("debug", retunScr.substring(4, len + 4));
                    iParseVOIDSALEISOMsg(retunScr.substring(4, len + 4), len);
                }
                break;

                // Posted by the worker after a socket or send error when no reversal is pending;
                // transResult is already false.
                case PubString.TRANS_RECEIVE_FAILED: {
                    transFailedHandle();
                }
                break;
                // Leads to transSuccessHandle, which validates the reply against the sent message
                // and stores the void only if that check passes.
                case PubString.TRANS_SUCCESS: {
                    transSuccessHandle();
                }
                default:
                    break;
            }
            super.handleMessage(msg1);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back cancels any reader transaction before closing, and the key is still passed on to
        // the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            PubString.mposConnect.cancelTransaction();
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs on its own thread started by connect(). It opens one socket, sends any stored reversal
     * and waits for its reply, then sends the void, reads one reply and posts the result to
     * handler, because views can only be changed on the main thread.
     */
    Runnable sendable = new Runnable() {
        @Override
        public void run() {
            try {
                Log.d("debug", "开始执行socket");
                // Each stage sets errorMsgString first, so an exception reports the stage that was
                // reached.
                errorMsgString = ISOMSGOperate.srISOMsg[102];
                Socket socket = new Socket();
                // The connect and every later read each wait at most PubString.SOCKET_OUTTIME; a
                // timeout throws and ends in the catch below.
                socket.connect(new InetSocketAddress(host1, port), PubString.SOCKET_OUTTIME);
                OutputStream os = socket.getOutputStream();
                InputStream is = socket.getInputStream();
                new BufferedReader(new InputStreamReader(System.in));

                socket.setSoTimeout(PubString.SOCKET_OUTTIME);
                byte[] b = new byte[1200];
                int n;
                Log.d("debug", "socket开始传输数据");

                // A non-empty reversal file means an earlier transaction was not confirmed; it is
                // sent on the same socket before the void.
                if (!ISOMSGOperate.emptyRVFile(VoidActivity.this)) {
                    Log.d("debug", "冲正文件存在");
                    T_REVERSAL_OBJECT srRevObject = ISOMSGOperate.performReversal(VoidActivity.this);
                    sendMsg = srRevObject.szISOMsg;

                    // Prefixes the byte length as four hex digits. The message is hex text, so 200
                    // characters are 100 bytes and the prefix is 0064.
                    sendMsg = String.format("%04X", sendMsg.length() / 2) + sendMsg;
                    Log.d("debug", sendMsg);
                    // Cleared until the host accepts the reversal, so a failure in between makes
                    // the catch post message 2 instead of a receive failure.
                    reversalSuccess = false;
                    os.write(hexConvert.hexStringToByte(sendMsg));
                    os.flush();
                    // A single read is taken as the whole reply, into a buffer of up to 1200
                    // bytes.
                    n = is.read(b);
                    retunScr = hexConvert.bytesToHexString(b, n);

                    int len = Integer.parseInt(retunScr.substring(0, 4), 16) * 2;
                    Log.d("debug", retunScr.substring(4, len + 4));
                    // A rejected reversal stops the flow before any void is sent; an accepted one
                    // deletes the file so it is not sent again.
                    if (!ISOMSGOperate.parseRV(srRevObject.iTxnType, retunScr.substring(4, len + 4))) {
                        transResult = false;
                        transFailedHandle();
                        socket.close();
                        return;
                    } else {
                        reversalSuccess = true;
                        ISOMSGOperate.delRVFile(VoidActivity.this);
                    }


                }

                errorMsgString = ISOMSGOperate.srISOMsg[103];
                // performBCBVoid returns an empty string only after it has already reported the
                // failure, so here the socket is just closed.
                sendMsg = performBCBVoid();
                if (sendMsg.equals("")) {
                    socket.close();
                    return;
                }
                Log.d("debug", sendMsg);
                // Under the HRT proxy, the reversal builder has already stepped the STAN once, and
                // transSuccessHandle takes that step back on success; either way, each successful
                // void advances the STAN by one.
                ISOMSGOperate.increaseSTAN(VoidActivity.this);
                os.write(hexConvert.hexStringToByte(sendMsg));
                errorMsgString = ISOMSGOperate.srISOMsg[104];
                os.flush();
                n = is.read(b);
                retunScr = hexConvert.bytesToHexString(b, n);
                is.close();
                os.close();
                socket.close();
                // The reply reaches the main thread through handler; retunScr is written before
                // the message is posted.
                Message message = new Message();
                message.what = PubString.TRANS_RECEIVE_SUCCESS;
                handler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("debug", "挂了");
                Message message = new Message();
                // A failure while a reversal is pending offers the retry dialog; any other failure
                // ends on the completion screen showing errorMsgString.
                if (reversalSuccess == false) {
                    message.what = 2;
                } else {
                    message.what = PubString.TRANS_RECEIVE_FAILED;
                }
                transResult = false;
                handler.sendMessage(message);
            }
        }
    };

    /**
     * Each call, including the retry from the reversal dialog, starts a fresh worker thread and a
     * fresh socket.
     */
    private void connect() {
        showProgressDialog("数据传输中...");
        new Thread(sendable).start();
    }

    /**
     * Turns srTxnObject from the stored sale into the void request. The sale's STAN becomes the
     * original STAN, and the current STAN, batch and next invoice number come from parameter group
     * 2. Under the HRT proxy a matching reversal is written to file, and the message is returned
     * with its length prefix.
     */
    private String performBCBVoid() {
        // Must run before lSTAN is replaced below, because field 62 carries this original STAN.
        srTxnObject.lOrigSTAN = srTxnObject.lSTAN;
        // ISOMSGOperate holds one message at a time, so earlier fields are cleared first.
        ISOMSGOperate.resetAllFields();

        SimpleDateFormat sDataFormat = new SimpleDateFormat("yyMMdd");
        sDataFormat.format(new java.util.Date());

        srTxnObject.iTxnType = PubString.TRANS_VOID;

        String mti = "0200";
        String procCode = "200000";

        srTxnObject.szMTI = mti;
        ISOMSGOperate.g_acMTI = mti;

        srTxnObject.szProcCode = procCode;

        srTxnObject.szTPDU = PubString.getParamValue(this, 1, 4);
        ISOMSGOperate.g_acTPDU = srTxnObject.szTPDU;
        srTxnObject.szNII = "008";
        srTxnObject.szTID = PubString.getParamValue(this, 0, 0);
        srTxnObject.szMID = PubString.getParamValue(this, 0, 1);

        srTxnObject.lBatchNum = Integer.parseInt(PubString.getParamValue(this, 2, 1));
        srTxnObject.lSTAN = Integer.parseInt(PubString.getParamValue(this, 2, 0));
        // The void gets the terminal's next invoice number; the sale's own number was kept in
        // currentInvNum.
        srTxnObject.lInvNum = Integer.parseInt(PubString.getParamValue(this, 2, 2));


        // Falls back to strPAN and strTrack2 only when the reader gave no PAN or track 2.
        if (srTxnObject.szPAN == null || srTxnObject.szPAN.equals(""))
            srTxnObject.szPAN = strPAN;
        if (srTxnObject.szTrack2 == null || srTxnObject.szTrack2.equals(""))
            srTxnObject.szTrack2 = strTrack2;
        String sendMsg = formVoidISOMsgGenerateMAC();

        // The builder returns the literal error when any field is rejected, and then the failure
        // screen is shown with an empty code.
        if (sendMsg.equals("error")) {
            transResult = false;
            errorMsgString = "";
            transFailedHandle();
            return "";
        }

        // The reversal is built after the void because it copies the szPOSEntryMode and
        // szServiceCode that the void builder set. Resetting the shared message fields is also
        // only done once the void string has been formed.
        if (PubString.currentProxy == PubString.PROXY.PROXY_HRT) {
            String sendRVMsg = formVOIDSALERVSISOMsg();
            if (!ISOMSGOperate.writeFileRV(sendRVMsg, sendRVMsg.length(), srTxnObject.iTxnType, 0, this)) {
                Log.d("debug", "冲正失败");

                transResult = false;
                errorMsgString = "写冲正文件失败";
                transFailedHandle();
                return "";
            } else {
                Log.d("debug", "写冲正文件成功");
            }
        }
        // For example, a 180-character hex message is 90 bytes, which gives the prefix 005A.
        sendMsg = String.format("%04X", sendMsg.length() / 2) + sendMsg;
        return sendMsg;

    }

    /**
     * Sets the void's fields in ascending order and forms the message only if every set succeeds;
     * any failure leaves the result as error. Field 23 is added for inserted or swiped cards that
     * have a sequence number, field 35 unless the entry mode is 2, field 38 only for a 6-character
     * approval code, and field 52 only when a PIN was entered.
     */
    private String formVoidISOMsgGenerateMAC() {
        String acErrMsg = "error";
        boolean iRetVal;

        iRetVal = ISOMSGOperate.setField(2, srTxnObject.szPAN, srTxnObject.szPAN.length());
        if (iRetVal == true) {
            iRetVal = ISOMSGOperate.setField(3, srTxnObject.szProcCode, srTxnObject.szProcCode.length());
            if (iRetVal == true) {
                // The tip is included in the amount, zero-padded to 12 digits, e.g. 1000 plus 200
                // gives 000000001200.
                String szTxnAmt = String.format("%012d", srTxnObject.lTxnAmt + srTxnObject.lTipAmt);
                iRetVal = ISOMSGOperate.setField(4, szTxnAmt, szTxnAmt.length());
                if (iRetVal == true) {
                    iRetVal = ISOMSGOperate.setField(11, String.format("%06d", srTxnObject.lSTAN), 6);
                    if (iRetVal == true) {

                        // Derives szPOSEntryMode from srTxnObject before field 22 reads it.
                        ISOMSGOperate.getPOSEntryMode(srTxnObject);
                        iRetVal = ISOMSGOperate.setField(22, srTxnObject.szPOSEntryMode, srTxnObject.szPOSEntryMode.length());
                        if (iRetVal == true) {

                            if ((PubString.ENTRY_MODE_INSERT == srTxnObject.iEntryMode || PubString.ENTRY_MODE_SWIPE == srTxnObject.iEntryMode)
                                    && srTxnObject.szPANSeqNum.length() > 0) {
                                iRetVal = ISOMSGOperate.setField(23, srTxnObject.szPANSeqNum, srTxnObject.szPANSeqNum.length());
                                if (iRetVal != true) {
                                    return acErrMsg;
                                }
                            }
                            iRetVal = ISOMSGOperate.setField(24, srTxnObject.szNII, srTxnObject.szNII.length());
                            if (iRetVal == true) {
                                srTxnObject.szServiceCode = "14";
                                iRetVal = ISOMSGOperate.setField(25, srTxnObject.szServiceCode, srTxnObject.szServiceCode.length());
                                if (iRetVal == true) {
                                    if (2 != srTxnObject.iEntryMode) {
                                        iRetVal = ISOMSGOperate.setField(35, srTxnObject.szTrack2, srTxnObject.szTrack2.length());
                                        if (iRetVal != true)
                                            return acErrMsg;
                                    }
                                    // The approval code comes from the stored sale.
                                    if (srTxnObject.szApprovalCode.length() == 6) {
                                        iRetVal = ISOMSGOperate.setField(38, srTxnObject.szApprovalCode, 6);
                                        if (iRetVal != true)
                                            return acErrMsg;
                                    }

                                    iRetVal = ISOMSGOperate.setField(41, srTxnObject.szTID, srTxnObject.szTID.length());
                                    if (iRetVal == true) {
                                        iRetVal = ISOMSGOperate.setField(42, srTxnObject.szMID, srTxnObject.szMID.length());
                                        if (iRetVal == true) {
                                            iRetVal = ISOMSGOperate.setField(49, "156", 3);
                                            if (iRetVal == true) {
                                                if (1 == srTxnObject.fCVMPin) {
                                                    iRetVal = ISOMSGOperate.setField(52, srTxnObject.szPINBlock,
                                                            srTxnObject.szPINBlock.length());
                                                    if (iRetVal != true)
                                                        return acErrMsg;
                                                }
                                                // Field 61 is batch, 001 and invoice, with each
                                                // number in 6 digits, e.g. batch 12 and invoice 345
                                                // give 000012001000345.
                                                String szBatchNo = String.format("%06d", srTxnObject.lBatchNum);
                                                String szInvNum = String.format("%06d", srTxnObject.lInvNum);
                                                String szFld61Buf = String.format("%s%s%s", szBatchNo, "001",
                                                        szInvNum);
                                                iRetVal = ISOMSGOperate.setField(61, szFld61Buf, szFld61Buf.length());
                                                if (iRetVal == true) {
                                                    // Field 62 identifies the sale being voided: the
                                                    // MTI, which is already 0200 here, then the sale's
                                                    // 6-digit STAN and its stored date and time.
                                                    String szFld62Buf = String.format("%s%06d%s%s", srTxnObject.szMTI,
                                                            srTxnObject.lOrigSTAN, srTxnObject.szTxnDate,
                                                            srTxnObject.szTxnTime);


                                                    iRetVal = ISOMSGOperate.setField(62, szFld62Buf, szFld62Buf.length());
                                                    if (iRetVal == true) {
                                                        iRetVal = ISOMSGOperate.setField(64, "8888888888888888", 16);
                                                        if (iRetVal == true) {

                                                            String sendMsg = ISOMSGOperate.form();
                                                            if (iRetVal == true) {
                                                                acErrMsg = sendMsg;
                                                            }
                                                        }
                                                    }
                                                }

                                            }
                                        }
                                    }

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
     * Builds the reversal, with MTI 0400, for the void about to be sent, so that a void whose
     * reply never arrives is reversed by the next send. It steps the STAN and uses the new value
     * in field 11, and it takes PAN, amount, entry data and track 2 from srTxnObject, so it must
     * run after formVoidISOMsgGenerateMAC.
     */
    private String formVOIDSALERVSISOMsg() {
        String acErrMsg = "error";
        boolean iRetVal;
        T_TRANS_OBJECT object = new T_TRANS_OBJECT();

        ISOMSGOperate.resetAllFields();

        String mti = "0400";
        String procCode = "200000";
        object.szMTI = mti;
        ISOMSGOperate.g_acMTI = mti;
        object.szProcCode = procCode;

        object.szTPDU = PubString.getParamValue(this, 1, 4);
        // The TPDU is read from srTxnObject, which performBCBVoid set from the same parameter.
        ISOMSGOperate.g_acTPDU = srTxnObject.szTPDU;
        object.szTID = PubString.getParamValue(this, 0, 0);
        object.szMID = PubString.getParamValue(this, 0, 1);

        object.lBatchNum = Integer.parseInt(PubString.getParamValue(this, 2, 1));
        // Steps the STAN before reading it, so the reversal does not reuse the void's STAN.
        ISOMSGOperate.increaseSTAN(VoidActivity.this);
        object.lSTAN = Integer.parseInt(PubString.getParamValue(this, 2, 0));
        object.lInvNum = srTxnObject.lInvNum;
        object.szPOSEntryMode = srTxnObject.szPOSEntryMode;
        object.szNII = "008";

        iRetVal = ISOMSGOperate.setField(2, srTxnObject.szPAN, srTxnObject.szPAN.length());
        if (iRetVal == true) {
            iRetVal = ISOMSGOperate.setField(3, object.szProcCode, object.szProcCode.length());
            if (iRetVal == true) {
                String szTxnAmt = String.format("%012d", srTxnObject.lTxnAmt + srTxnObject.lTipAmt);
                iRetVal = ISOMSGOperate.setField(4, szTxnAmt, szTxnAmt.length());
                if (iRetVal == true) {
                    iRetVal = ISOMSGOperate.setField(11, String.format("%06d", object.lSTAN), 6);
                    if (iRetVal == true) {
                        iRetVal = ISOMSGOperate.setField(22, object.szPOSEntryMode, object.szPOSEntryMode.length());
                        if (iRetVal == true) {
                            if ((PubString.ENTRY_MODE_INSERT == srTxnObject.iEntryMode || PubString.ENTRY_MODE_SWIPE == srTxnObject.iEntryMode)
                                    && srTxnObject.szPANSeqNum.length() > 0) {
                                iRetVal = ISOMSGOperate.setField(23, srTxnObject.szPANSeqNum, 3);
                                if (iRetVal != true)
                                    return acErrMsg;
                            }
                            iRetVal = ISOMSGOperate.setField(24, object.szNII, object.szNII.length());
                            if (iRetVal == true) {
                                // Reuses the service code that the void builder set in
                                // srTxnObject.
                                iRetVal = ISOMSGOperate.setField(25, srTxnObject.szServiceCode, 2);
                                if (iRetVal == true) {
                                    if (2 != srTxnObject.iEntryMode) {
                                        iRetVal = ISOMSGOperate.setField(35, srTxnObject.szTrack2, srTxnObject.szTrack2.length());
                                        if (iRetVal != true)
                                            return acErrMsg;
                                    }

                                    iRetVal = ISOMSGOperate.setField(41, object.szTID, object.szTID.length());
                                    if (iRetVal == true) {
                                        iRetVal = ISOMSGOperate.setField(42, object.szMID, object.szMID.length());
                                        if (iRetVal == true) {

                                            iRetVal = ISOMSGOperate.setField(49, "156", 3);
                                            if (iRetVal == true) {

                                                String szBatchNo = String.format("%06d", object.lBatchNum);
                                                String szInvNum = String.format("%06d", object.lInvNum);
                                                String szFld61Buf = String.format("%s%s%s", szBatchNo, "001",
                                                        szInvNum);
                                                iRetVal = ISOMSGOperate.setField(61, szFld61Buf, szFld61Buf.length());
                                                if (iRetVal == true) {
                                                    // Field 62 pairs MTI 0200 with the void's own STAN
                                                    // from srTxnObject, followed by ten zeros.
                                                    String szFld62Buf = String.format("%s%06d%s", srTxnObject.szMTI, srTxnObject.lSTAN,
                                                            "0000000000");

                                                    iRetVal = ISOMSGOperate.setField(62, szFld62Buf, szFld62Buf.length());
                                                    if (iRetVal == true) {
                                                        iRetVal = ISOMSGOperate.setField(64, "88888888", 8);
                                                        if (iRetVal == true) {
                                                            String sendMsg = ISOMSGOperate.form();
                                                            if (iRetVal == true)
                                                                acErrMsg = sendMsg;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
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
     * Parses a reply body of sz hex characters into srTxn. A parse error or a PAN that differs
     * from the card's posts TRANS_FAILED. Otherwise the response code selects errorMsgString, and
     * for code 00 the MAC data goes to the reader along with handler.
     */
    private void iParseVOIDSALEISOMsg(String src, int sz) {
        boolean lRetVal = true;
        String[] szError = {""};
        Message message = new Message();
        // One Message is prepared as TRANS_FAILED and retagged only further down, so early exits
        // post it unchanged.
        message.what = PubString.TRANS_FAILED;
        //解析接收的数据
        ISOMSGOperate.resetAllFields();
        srTxn.iTxnType = PubString.TRANS_VOID;

        lRetVal = ISOMSGOperate.ulParse(src, sz, szError);
        if (!lRetVal) {
            handler.sendMessage(message);
            return;
        }

        src = ISOMSGOperate.ulGetTPDU();

        if (!lRetVal) {
            handler.sendMessage(message);
        }

        src = ISOMSGOperate.ulGetMTI();
        if (!lRetVal) {
            handler.sendMessage(message);
        }

        src = ISOMSGOperate.ulGetField(2);
        srTxn.szPAN = src;
        // The reply must carry the same PAN as the card just read.
        if (!srTxn.szPAN.equals(srTxnObject.szPAN)) {
            szError[0] = "PAN is different";
            handler.sendMessage(message);
            return;
        }


        src = ISOMSGOperate.ulGetField(4);
        // Amount and STAN are parsed as decimal integers, e.g. 000000001200 gives 1200.
        srTxn.lTxnAmt = Integer.parseInt(src);

        src = ISOMSGOperate.ulGetField(11);
        srTxn.lSTAN = Integer.parseInt(src);

        src = ISOMSGOperate.ulGetField(12);
        srTxn.szTxnTime = src;

        src = ISOMSGOperate.ulGetField(13);
        srTxn.szTxnDate = src;


        src = ISOMSGOperate.ulGetField(37);
        srTxn.szRRN = src;

        src = ISOMSGOperate.ulGetField(38);
        srTxn.szApprovalCode = src;

        src = ISOMSGOperate.ulGetField(39);
        srTxn.szRespCode = src;

        // The two-digit response code is used as an index into srISOMsg, e.g. 05 reads entry 5.
        if (srTxn.szRespCode != null)
            errorMsgString = ISOMSGOperate.srISOMsg[Integer.parseInt(srTxn.szRespCode)];

        src = ISOMSGOperate.ulGetField(41);
        srTxn.szTID = src;

        src = ISOMSGOperate.ulGetField(42);
        srTxn.szMID = src;

        src = ISOMSGOperate.ulGetField(11);
        src = ISOMSGOperate.ulGetField(12);
        srTxn.szTxnTime = src;
        src = ISOMSGOperate.ulGetField(13);
        srTxn.szTxnDate = src;

        src = ISOMSGOperate.ulGetField(61);
        // The void keeps the invoice number assigned in performBCBVoid, not one taken from the
        // reply.
        srTxn.lInvNum = srTxnObject.lInvNum;
        // Field 61 starts with the 6-digit batch, and text from position 17 onward is taken as the
        // card name, e.g. a 20-character value yields its last three characters.
        srTxn.lBatchNum = Integer.parseInt(src.substring(0, 6));
        if (src.length() > 16)
            srTxn.szCardName = src.substring(17);

        src = ISOMSGOperate.ulGetField(64);
        szField64 = src;
        src = ISOMSGOperate.ulGetField(11);
        src = ISOMSGOperate.ulGetField(12);
        srTxn.szTxnTime = src;
        src = ISOMSGOperate.ulGetField(13);
        srTxn.szTxnDate = src;
        Log.d("king", "length = " + szField64.length());
        if (!srTxn.szRespCode.equals("00")) {
            message.what = PubString.TRANS_SUCCESS;
            handler.sendMessage(message);
        } else {
            // The MAC input is built from the parsed message and sent with the received field 64
            // to the reader, which reports back through handler.
            String macData = ISOMSGOperate.formMacData();
            Log.d("king", "macdata = " + macData);
            PubString.mposConnect.calculateMAC(hexConvert.hexStringToByte(macData), szField64, handler);
        }
    }

    /**
     * Opens the completion screen with result 1 and errorMsgString as the code, then closes this
     * one; it does nothing while transResult is still true.
     */
    private void transFailedHandle() {
        if (!transResult) {
            intent = new Intent(this, CompeleteActivity.class);
            intent.putExtra("type", "2");
            intent.putExtra("code", errorMsgString);
            intent.putExtra("result", "1");
            startActivity(intent);
            finish();
        }
    }

    /**
     * Under the HRT proxy, deletes the stored reversal for this void and takes back the extra STAN
     * step. It then validates the reply against the sent message, and only a valid reply advances
     * the invoice counter, stores the void, marks the original sale and, for wallet cards,
     * notifies the wallet service.
     */
    private void transSuccessHandle() {
        int num;
        if (PubString.currentProxy == PubString.PROXY.PROXY_HRT) {
            ISOMSGOperate.delRVFile(this);
            ISOMSGOperate.decreaseSTAN(this);
        }
        intent = new Intent(this, CompeleteActivity.class);
        // Both lengths exclude the four-character prefix: the reply body runs from position 4 for
        // len characters, and the sent message's length is passed minus 4.
        if (ISOMSGOperate.iValidateISOMsg(retunScr.substring(4, len + 4), len, sendMsg, sendMsg.length() - 4)) {
            //insert db
            if (srTxn.lInvNum + 1 > 999999)
                num = 1;
            else
                num = srTxn.lInvNum + 1;
            // The next invoice number wraps after 999999 back to 1, e.g. 999999 saves 1 and 500
            // saves 501.
            ISOMSGOperate.saveInvNum(num, this);
            dao = new DatabseDao(VoidActivity.this);
            // Stores the void as a new record, with date and time joined into one string and the
            // expiry date kept from the original sale.
            dao.addInfoDao(srTxn.szPAN, srTxn.iTxnType, srTxn.szMID, srTxn.szTID, srTxn.lBatchNum,
                    srTxn.lSTAN, srTxn.szTxnDate + srTxn.szTxnTime, srTxn.szRRN,
                    srTxn.szApprovalCode, srTxn.lTxnAmt, srTxn.lInvNum, 0,
                    srTxn.szCardName, expDate, "", "");
            // Passes 1 with the original sale's invoice number; the lookup refuses to void a sale
            // whose fVoided is 1.
            dao.UpdateInfoDao(1, currentInvNum);
            // 电子钱包


            if (!srTxnObject.szTrack3.equals("") && !srTxnObject.szTrack1.equals("")) {
                // Instantiate the RequestQueue.
                RequestQueue requestQueue;
                // The wallet request is sent only when both the track 1 and track 3 fields are
                // non-empty; track 3 goes out as memberID and track 1 as transCode.
                Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Replies are only logged, and the completion screen opens without waiting
                        // for them.
                        Log.d("king", "response consume:" + response);
                        try {
                            if (response.getString("status").equals("1"))
                                Log.d("king", "消费成功");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                Response.ErrorListener errorlistener = new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        Log.d("king", error.toString());
                        Log.d("king", error.getMessage(), error);
                        if (error.networkResponse != null) {
                            byte[] htmlBodyBytes = error.networkResponse.data;
                            Log.e("king", new String(htmlBodyBytes), error);
                        }
                    }
                };
                requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
                SharedPreferencesUtil sharedPreferencesUtil = SharedPreferencesUtil.getInstance(this);
                String merchantID = sharedPreferencesUtil.getKey("merchantID");
                new Gson();
                try {
                    JSONObject jsonRequest = new JSONObject();
                    jsonRequest.put("memberID", srTxnObject.szTrack3);
                    // The amount is stored in minor units and sent with two decimals, e.g. 1234
                    // becomes 12.34.
                    jsonRequest.put("money", String.format("%.2f", (double) (srTxnObject.lTxnAmt) / 100.00));
                    jsonRequest.put("merchantID", merchantID);
                    jsonRequest.put("deviceType", "0");
                    jsonRequest.put("payType", "1");
                    jsonRequest.put("transType", "2");
                    jsonRequest.put("transCode", srTxnObject.szTrack1);
                    String str = jsonRequest.toString();
                    Log.d("king", str);
                    // Strips quotes around bracketed values and all backslashes from the JSON
                    // text, then parses it again into the body that is actually sent.
                    str = str.replace("\"[", "[");
                    str = str.replace("]\"", "]");
                    str = str.replace("\\", "");
                    JSONObject jsonRequest1 = new JSONObject(str);
                    JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                            "https://wallet.example/CubeCoreConsole/refundManager/merCallRefund.do", jsonRequest1, listener, errorlistener);
                    request.setRetryPolicy(new DefaultRetryPolicy(
                            10000,
                            0,
                            1.0f));
                    Log.d("king", "request confirm consume:" + jsonRequest1);
                    // This later policy is the one in effect: a 30-second timeout with no retries.
                    request.setRetryPolicy(new DefaultRetryPolicy(
                            30000,
                            0,
                            1.0f));
                    requestQueue.add(request);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Result 0 marks success; the failure branch sends the same extras with result 1.
            intent.putExtra("type", "2");
            intent.putExtra("code", errorMsgString);
            intent.putExtra("inv_num", srTxn.lInvNum);
            intent.putExtra("result", "0");

        } else {
            intent.putExtra("type", "2");
            intent.putExtra("code", errorMsgString);
            intent.putExtra("inv_num", srTxn.lInvNum);
            intent.putExtra("result", "1");
        }

        handler = null;
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Only the back image is registered with this listener; it cancels the reader transaction
        // and closes.
        switch (v.getId()) {
            case R.id.image_back:
                PubString.mposConnect.cancelTransaction();
                finish();
                break;
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // When the static VOID flag is set on return to this screen, it is cleared and this screen
        // closes as well.
        if (PubString.VOID) {
            PubString.VOID = false;
            finish();
        }
    }
}
