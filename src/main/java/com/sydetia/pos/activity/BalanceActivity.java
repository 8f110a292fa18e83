/*
 * Runs a card balance enquiry against the host set in the parameters, using ISO 8583 messages
 * carried as hex strings with a four-hex-digit byte-count prefix. The worker thread and the UI
 * thread share the fields srTxnObject, sendMsg, retunScr and errorMsgString: the worker writes
 * them and the handler reads them after a message is posted. performBCBBalance fills srTxnObject
 * from the parameters and the reader data, and formBalanceISOMsgGenerateMAC turns it into fields.
 * transSuccessHandle then parses the reply into srTxn through iParseBalanceISOMsg and checks it
 * against the sent request before showing the masked card number and the balance.
 */
package com.sydetia.pos.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvelix.shop.R;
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
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Balance enquiry screen. onCreate starts a card read, the handler collects the card data and then
 * the PIN, and connect() runs sendable off the UI thread. sendable first sends any pending
 * reversal, then the balance request, and posts the raw reply back as TRANS_RECEIVE_SUCCESS.
 */
public class BalanceActivity extends BaseActivity implements
        View.OnClickListener {

    private ImageView image_back;

    /**
     * Request-side record: card data from the reader and parameter values are gathered here and
     * read back when the fields are set.
     */
    private TextView text_card;
    // 定义存放一笔交易信息的结构的对象
    private T_TRANS_OBJECT srTxnObject = new T_TRANS_OBJECT();

    // 定义存放下载一笔有效交易信息的结构的对象
    private T_TRANS_OBJECT srTxn = new T_TRANS_OBJECT();

    // 交易结果，true为成功，false为失败
    private boolean transResult = true;

    private TextView amtText;

    /**
     * Length of the reply body in hex characters, which is twice the byte count read from the
     * prefix.
     */
    private int len = 0;

    /**
     * Last request as a hex string including its four-digit length prefix. transSuccessHandle also
     * needs it to validate the reply.
     */
    private String sendMsg = "";

    /**
     * Raw reply as hex. Its first four characters give the body length in bytes.
     */
    private String retunScr = "";

    /**
     * Receive area for a single read call, so a reply larger than 1024 bytes is cut off.
     */
    private byte[] recvBuffer = new byte[1024];

    private String errorMsgString;

    private String strPAN; // 用户输入的卡号

    private String strTrack2;

    private String expDate;

    private String field55; // emv数据

    private String field64; // mac

    private String host1; // 用户设置的服务器地址

    private int port; // 用户设置的服务器端口

    private int bytesRead;

    /** 冲正是否成功 */
    private boolean reversalSuccess = Boolean.TRUE;

    /** 计算mac是否成功 */
    private boolean calculateMacSuccess = Boolean.FALSE;

    /**
     * Runs on a worker thread. errorMsgString is moved forward before each stage, so the failure
     * text shown through TRANS_RECEIVE_FAILED names the last stage reached.
     */
    Runnable sendable = new Runnable() {

        @Override
        public void run() {
            try {
                Log.d("debug", "开始执行socket");
                errorMsgString = ISOMSGOperate.srISOMsg[102];
                Socket socket = new Socket();
                /* 超时时间 */
                SocketAddress ipAddr = new InetSocketAddress(host1, port);
                // Connect and read share PubString.SOCKET_OUTTIME, so a silent host ends in
                // SocketTimeoutException and the catch block.
                socket.connect(ipAddr, PubString.SOCKET_OUTTIME);

                final OutputStream os = socket.getOutputStream();
                final InputStream is = socket.getInputStream();
                final BufferedReader rd = new BufferedReader(
                        new InputStreamReader(System.in));
                // Without a read timeout, is.read below could block the worker thread
                // indefinitely.
                socket.setSoTimeout(PubString.SOCKET_OUTTIME);

                Log.d("debug", "socket开始传输数据");

                // 执行冲正动作
                if (!ISOMSGOperate.emptyRVFile(BalanceActivity.this)) {
                    Log.d("debug", "冲正文件存在");
                    // A stored reversal is sent ahead of the enquiry and must be cleared first.
                    // Its szISOMsg is already hex without the length prefix.
                    T_REVERSAL_OBJECT srRevObject = ISOMSGOperate
                            .performReversal(BalanceActivity.this);
                    sendMsg = srRevObject.szISOMsg;
                    // 组8583包
                    sendMsg = String.format("%04X", sendMsg.length() / 2)
                            + sendMsg;
                    Log.d("debug", sendMsg);
                    // 冲正前置为false
                    BalanceActivity.this.reversalSuccess = false;
                    // reversalSuccess was cleared just above, so any exception from here until
                    // parseRV accepts the reply reaches the catch with it false. The handler then
                    // gets code 2 and offers the reversal dialog.
                    os.write(hexConvert.hexStringToByte(sendMsg));
                    os.flush();
                    // Whatever this one read returns, up to 1024 bytes, is treated as the whole
                    // reply.
                    bytesRead = is.read(recvBuffer);
                    retunScr = hexConvert.bytesToHexString(recvBuffer,
                            bytesRead);
                    // Reads the prefix as a byte count. For example, "0040" is 64 bytes, so the
                    // body is hex characters 4 to 131 and the substring end is 64*2+4 = 132.
                    int returnLen = Integer.parseInt(
                            retunScr.substring(0, 4), 16);
                    Log.d("debug", retunScr.substring(4,
                            returnLen * 2 + 4));
                    if (!ISOMSGOperate.parseRV(srRevObject.iTxnType, retunScr
                            .substring(4, returnLen * 2 + 4))) {
                        // 冲正失败
                        transResult = false;
                        // errorMsgString still holds the connect-stage text here, which is what
                        // transFailedHandle shows.
                        handler.sendEmptyMessage(PubString.TRANS_RECEIVE_FAILED);
                        socket.close();
                        return;
                    } else {
                        BalanceActivity.this.reversalSuccess = true;
                        // The reversal file is deleted only after the host accepted the reversal,
                        // so a rejected or interrupted one is sent again next time.
                        ISOMSGOperate.delRVFile(BalanceActivity.this);
                    }
                }

                errorMsgString = ISOMSGOperate.srISOMsg[103];
                // performBCBBalance returns the message already prefixed with its length. It also
                // stores it in sendMsg as a side effect.
                sendMsg = performBCBBalance().trim();
                Log.d("debug", sendMsg);
                // STAN is advanced before the request is written, so a send that fails later still
                // uses up that trace number.
                ISOMSGOperate.increaseSTAN(BalanceActivity.this);
                os.write(hexConvert.hexStringToByte(sendMsg));
                errorMsgString = ISOMSGOperate.srISOMsg[104];
                os.flush();
                bytesRead = is.read(recvBuffer);
                // retunScr now holds the balance reply, which the UI thread parses in
                // transSuccessHandle.
                retunScr = hexConvert.bytesToHexString(recvBuffer, bytesRead);
                is.close();
                os.close();
                socket.close();
                Message message = new Message();
                message.what = PubString.TRANS_RECEIVE_SUCCESS;
                // Success is posted only after the socket is closed, so the handler never races
                // with socket cleanup.
                handler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("debug", "挂了");
                Message message = new Message();
                // Code 2 is also handled by the handler's reversal dialog. Any other exception
                // becomes a plain failure showing the current errorMsgString.
                if (!reversalSuccess) {
                    message.what = 2;// 冲正失败
                } else {
                    message.what = PubString.TRANS_RECEIVE_FAILED;// 交易失败
                }
                transResult = Boolean.FALSE;//交易失败
                handler.sendMessage(message);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mpos_balance);
        image_back = (ImageView) this.findViewById(R.id.image_back);
        text_card = (TextView) this.findViewById(R.id.text_card);
        image_back.setOnClickListener(this);

        // Without a reader connection nothing else can run, so the screen closes at once.
        if (!PubString.mposConnect.connect()) {
            // 连接失败
            PubString.mposConnect.showConnectFailedMsg();
            finish();
        } else {

            // Host and port are entries 0 and 1 of parameter group 1. A non-numeric port makes
            // parseInt throw here.
            host1 = PubString.getParamValue(BalanceActivity.this, 1, 0);
            port = Integer.parseInt(PubString.getParamValue(
                    BalanceActivity.this, 1, 1));

            amtText = (TextView) this.findViewById(R.id.text_balance);
            showProgressDialog("查询余额...");

            // Transaction info for the reader: a twelve-digit zero amount, and date and time both
            // formatted from the same Date so they describe one instant.
            PosTransactionInfo transInfo = new PosTransactionInfo();
            Date dt = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            transInfo.transType = PubString.TRANS_BALANCE;
            // Same parameter entry that performBCBBalance later reads as lSTAN, so the reader and
            // the host message share the trace number.
            transInfo.stanNUM = PubString.getParamValue(BalanceActivity.this,
                    2, 0);
            transInfo.transAmt = "000000000000";
            transInfo.transDate = sdf.format(dt);
            sdf = new SimpleDateFormat("HHmmss");
            transInfo.transTime = sdf.format(dt);

            PubString.mposConnect.setTransactionInfo(transInfo);
            // Reader results arrive on handler as the message codes of PubString.
            PubString.mposConnect.swipeOrInsertCard(handler);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The reader transaction is cancelled before finishing. The key event still goes to the
        // superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            PubString.mposConnect.cancelTransaction();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void transFailedHandle() {
        // errorMsgString comes either from the reader, for READ_CARD_ERROR, or from the last stage
        // reached in sendable.
        Toast.makeText(this, errorMsgString, Toast.LENGTH_LONG).show();
        PubString.mposConnect.showMessage(2, 3, errorMsgString, 5);

        finish();
    }

    /**
     * Runs on the UI thread through TRANS_RECEIVE_SUCCESS and interprets retunScr.
     */
    private void transSuccessHandle() {

        // -1 marks a missing or unparsable prefix, so both cases fall into the rejection below.
        int returnLen = -1;
        if (retunScr != null && retunScr.length() >= 4) {
            try {
                returnLen = Integer.parseInt(retunScr.substring(0, 4), 16);
            } catch (NumberFormatException e) {
                returnLen = -1;
            }
        }
        // When retunScr is null, returnLen stays -1 and the || stops before retunScr.length().
        // Otherwise the reply must hold the declared body. For example, "0030" needs 4 + 96 = 100
        // hex characters.
        if (returnLen < 0 || returnLen * 2 + 4 > retunScr.length()) {
            Toast.makeText(this, "返回数据有误,查询失败", Toast.LENGTH_LONG)
                    .show();
            PubString.mposConnect.showMessage(2, 3, "查询失败", 5);
            finish();
            return;
        }
        len = returnLen * 2;
        Log.d("debug", retunScr.substring(4, returnLen * 2 + 4));
        // 解析8583包
        iParseBalanceISOMsg(retunScr.substring(4, len + 4), len);

        // The request length minus 4 excludes its length prefix, so both sides compare bodies of
        // the same form.
        if (ISOMSGOperate.iValidateISOMsg(retunScr.substring(4, len + 4),
                len, sendMsg, (sendMsg.length() - 4))) {

            // Invoice number advances after a valid reply and wraps from 999999 back to 1.
            ISOMSGOperate.saveInvNum(srTxn.lInvNum + 1 > 999999 ? 1 : srTxn.lInvNum + 1,
                    BalanceActivity.this);

            // lTxnAmt is in minor units. For example, 123456 becomes "1234.56".
            String tempString = String.format("%.2f",
                    srTxn.lTxnAmt/100.0);
            String appType = "          ";
            String balanceString = "余额: " + tempString;
            // Shows only the first six and last four digits. For example, 1234567890123456 becomes
            // "123456******3456".
            String balanceMessage = "卡号:                   " + srTxnObject.szPAN.substring(0, 6)
                    + "******"
                    + srTxnObject.szPAN.substring(
                    srTxnObject.szPAN.length() - 4) + "  ";

            // Centres the balance within 21 columns, taking the padding from the ten spaces in
            // appType. For example, "余额: 12.34" is 9 characters, so (21-9)/2 = 6 spaces.
            balanceMessage = balanceMessage
                    + appType.substring(0, (21 - balanceString.length()) / 2)
                    + balanceString;
            Toast.makeText(this, "查询成功\n" + balanceString + "元", Toast.LENGTH_LONG)
                    .show();
            PubString.mposConnect.showMessage(1, 1, balanceMessage,
                    15);
            finish();

        } else if (srTxn.szRespCode != null) {
            // 校验失败
            int error = -1;
            try {
                // The response code is read as a decimal index into srISOMsg. For example, "05"
                // selects entry 5. A non-numeric code such as "A1" gives -1 and the generic text
                // with the raw code.
                error = Integer.parseInt(srTxn.szRespCode);
            } catch (NumberFormatException e) {
                error = -1;
            }
            String errorText;
            String errorCode;
            if (error >= 0 && error < ISOMSGOperate.srISOMsg.length) {
                errorText = ISOMSGOperate.srISOMsg[error];
                errorCode = String.valueOf(error);
            } else {
                errorText = "查询失败";
                errorCode = srTxn.szRespCode;
            }
            Toast.makeText(this, "<" + errorCode + ">"
                    + errorText, Toast.LENGTH_LONG)
                    .show();
            // 上送pos信息
            PubString.mposConnect.showMessage(2, 3,
                    errorText, 5);
            finish();
        } else {
            // Reached when validation failed and no response code was ever stored in srTxn.
            Toast.makeText(this, "返回数据有误,查询失败", Toast.LENGTH_LONG)
                    .show();
            PubString.mposConnect.showMessage(2, 3, "查询失败", 5);
            finish();
        }

    }

    /**
     * Returns true only when ulParse accepts the body. Field 54 is read only when it has at least
     * 20 characters, and characters 8 to 19 are taken as a twelve-digit amount. The invoice number
     * is copied from the request, not from the reply.
     */
    private boolean iParseBalanceISOMsg(String szISOMsg, int iBufLen) {
        boolean fRetCode = false;

        // ISOMSGOperate keeps one shared field table, so values set while building the request are
        // cleared before parsing.
        ISOMSGOperate.resetAllFields();
        String[] szError = {""};

        srTxn.iTxnType = PubString.TRANS_BALANCE;

        // 解包
        if (ISOMSGOperate.ulParse(szISOMsg, iBufLen, szError)) {
            // 流水号
            srTxn.lSTAN = Integer.parseInt(ISOMSGOperate.ulGetField(11));
            // rrn
            srTxn.szRRN = ISOMSGOperate.ulGetField(37);
            // 授权码
            srTxn.szApprovalCode = ISOMSGOperate.ulGetField(38);

            srTxn.szRespCode = ISOMSGOperate.ulGetField(39);
            // TID
            srTxn.szTID = ISOMSGOperate.ulGetField(41);
            // MID
            srTxn.szMID = ISOMSGOperate.ulGetField(42);

            // 余额
            String amountInfo = ISOMSGOperate.ulGetField(54);
            if (amountInfo.length() >= 20) {
                srTxn.lTxnAmt = Integer.parseInt(amountInfo.substring(8, 20));
            }
            // 凭证号
            srTxn.lInvNum = srTxnObject.lInvNum;
            fRetCode = true;
        }
        return fRetCode;
    }

    private void connect() {
        // Each call starts a new worker thread. The reversal dialog's retry button calls this
        // again to rerun the whole exchange.
        showProgressDialog("数据传输中...");
        new Thread(sendable).start();
    }

    private String performBCBBalance() {

        int nextStan;
        // Clears the shared field table so that only the fields set by
        // formBalanceISOMsgGenerateMAC go into this message.
        ISOMSGOperate.resetAllFields();

        String mti = "0200";
        String procCode = "310000";

        srTxnObject.iTxnType = PubString.TRANS_BALANCE;

        // 报文类型
        srTxnObject.szMTI = mti;

        // MTI and TPDU are placed on ISOMSGOperate's static fields as well as on srTxnObject,
        // before form() is called.
        ISOMSGOperate.g_acMTI = srTxnObject.szMTI;
        // 处理码
        srTxnObject.szProcCode = procCode;
        // 获取TPDU码
        srTxnObject.szTPDU = PubString.getParamValue(BalanceActivity.this, 1,
                4);
        ISOMSGOperate.g_acTPDU = srTxnObject.szTPDU;
        // NII
        srTxnObject.szNII = "008";
        // TID
        srTxnObject.szTID = PubString.getParamValue(BalanceActivity.this, 0, 0);
        // MID
        srTxnObject.szMID = PubString.getParamValue(BalanceActivity.this, 0, 1);
        // 批次号
        srTxnObject.lBatchNum = Integer.parseInt(PubString.getParamValue(
                BalanceActivity.this, 2, 1));
        // 流水号
        srTxnObject.lSTAN = Integer.parseInt(PubString.getParamValue(BalanceActivity.this, 2, 0));
        // 凭证号
        srTxnObject.lInvNum = Integer.parseInt(PubString.getParamValue(BalanceActivity.this, 2, 2));

        // 卡号
        if (srTxnObject.szPAN == null || srTxnObject.szPAN.length() == 0)
            srTxnObject.szPAN = strPAN;

        // 有效期
        if (srTxnObject.szExpDate == null || srTxnObject.szExpDate.length() == 0)
            srTxnObject.szExpDate = expDate;

        // 二磁道
        if (srTxnObject.szTrack2 == null || srTxnObject.szTrack2.length() == 0)
            srTxnObject.szTrack2 = strTrack2;
        sendMsg = formBalanceISOMsgGenerateMAC();

        // 组8583包
        sendMsg = String.format("%04X", sendMsg.length() / 2) + sendMsg;

        if (srTxnObject.lSTAN + 1 <= 999999) {
            nextStan = srTxnObject.lSTAN + 1;
        }

        return sendMsg;
    }

    /**
     * 组余额查询的8583包
     */
    private String formBalanceISOMsgGenerateMAC() {
        // Any setField failure returns the literal "error" instead of a message. Fields are set in
        // ascending field-number order.
        String acErrMsg = "error";
        boolean iRetVal = false;

        // Field 2 PAN
        iRetVal = ISOMSGOperate.setField(2, srTxnObject.szPAN,
                srTxnObject.szPAN.length());
        if (true != iRetVal) {
            return acErrMsg;
        }

        // Field 3 Proc Code
        iRetVal = ISOMSGOperate.setField(3, srTxnObject.szProcCode,
                srTxnObject.szProcCode.length());
        if (true != iRetVal) {
            return acErrMsg;
        }

        // Field 11 System trace audit number
        iRetVal = ISOMSGOperate.setField(11,
                String.format("%06d", srTxnObject.lSTAN), 6);
        if (true != iRetVal) {
            return acErrMsg;
        }

        // Field 14 Expiry date
        if ((srTxnObject.iEntryMode == PubString.ENTRY_MODE_INSERT || srTxnObject.iEntryMode == PubString.ENTRY_MODE_SWIPE)
                && (srTxnObject.szExpDate.length() > 0)) {
            iRetVal = ISOMSGOperate.setField(14, srTxnObject.szExpDate,
                    srTxnObject.szExpDate.length());
            if (true != iRetVal) {
                return acErrMsg;
            }
        }

        // Field 22 POS特点输入方式
        ISOMSGOperate.getPOSEntryMode(srTxnObject);
        iRetVal = ISOMSGOperate.setField(22, srTxnObject.szPOSEntryMode,
                srTxnObject.szPOSEntryMode.length());
        if (true != iRetVal) {
            return acErrMsg;
        }

        // Field 23 Card Serial Number
        if ((srTxnObject.iEntryMode == PubString.ENTRY_MODE_INSERT || srTxnObject.iEntryMode == PubString.ENTRY_MODE_SWIPE)
                && (srTxnObject.szPANSeqNum.length() > 0)) {
            iRetVal = ISOMSGOperate.setField(23, srTxnObject.szPANSeqNum,
                    srTxnObject.szPANSeqNum.length());
            if (true != iRetVal) {
                return acErrMsg;
            }
        }

        // Field 24 NII
        iRetVal = ISOMSGOperate.setField(24, srTxnObject.szNII,
                srTxnObject.szNII.length());
        if (true != iRetVal) {
            return acErrMsg;
        }

        // Field 25 Service Code
        srTxnObject.szServiceCode = "14";
        iRetVal = ISOMSGOperate.setField(25, srTxnObject.szServiceCode,
                srTxnObject.szServiceCode.length());
        if (true != iRetVal) {
            return acErrMsg;
        }

        // Field 35 Track 2 Data
        if (srTxnObject.iEntryMode != 2) {
            iRetVal = ISOMSGOperate.setField(35, srTxnObject.szTrack2,
                    srTxnObject.szTrack2.length());
            if (true != iRetVal) {
                return acErrMsg;
            }
        }


        // Field 41 Terminal ID
        iRetVal = ISOMSGOperate.setField(41, srTxnObject.szTID,
                srTxnObject.szTID.length());
        if (true != iRetVal) {
            return acErrMsg;
        }

        // Field 42 Merchant ID
        iRetVal = ISOMSGOperate.setField(42, srTxnObject.szMID,
                srTxnObject.szMID.length());
        if (true != iRetVal) {
            return acErrMsg;
        }

        // Field 49 貨幣代碼
        iRetVal = ISOMSGOperate.setField(49, "156", 3);
        if (true != iRetVal) {
            return acErrMsg;
        }


        // Field 52 PIN Data
        if (srTxnObject.fCVMPin == 1) {
            iRetVal = ISOMSGOperate.setField(52, srTxnObject.szPINBlock,
                    srTxnObject.szPINBlock.length());
            if (true != iRetVal) {
                return acErrMsg;
            }
        }

        // Field 55 IC data
        if (srTxnObject.iEntryMode == PubString.ENTRY_MODE_INSERT) {
            iRetVal = ISOMSGOperate.setField(55, field55, field55.length());
            if (true != iRetVal) {
                return acErrMsg;
            }
        }

        // Field 61
        // 批次号+001+凭证号
        String szBatchNo = String.format("%06d", srTxnObject.lBatchNum);
        String szInvNum = String.format("%06d", srTxnObject.lInvNum);
        String szFld61Buf = String.format("%s%s%s", szBatchNo, "001", szInvNum);
        iRetVal = ISOMSGOperate
                .setField(61, szFld61Buf, szFld61Buf.length());
        if (true != iRetVal) {
            return acErrMsg;
        }


        // Field 64 MAC
        if (field64 == null || field64.length() != 16)
            field64 = "8888888888888888";

        iRetVal = ISOMSGOperate.setField(64, field64, 16);
        if (true != iRetVal) {
            return acErrMsg;
        }

        // Builds the hex message from all fields set since resetAllFields, using the MTI and TPDU
        // placed on ISOMSGOperate earlier.
        sendMsg = ISOMSGOperate.form();

        if (true != iRetVal) {
            return acErrMsg;
        }

        acErrMsg = sendMsg;
        return acErrMsg;
    }

    /**
     * Created while the activity is constructed on the main thread, so every message from the
     * reader and the worker is handled on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 隐藏进度框
            hideProgressDialog();
            switch (msg.what) {
                // Card data arrives first, then the PIN is requested. The PIN comes back as
                // INPUT_PASSWORD_COMPLETE.
                case PubString.READ_CARD_COMPLETE:
                    // Copies the reader's card data into srTxnObject before asking for the PIN on
                    // the same handler.
                    DataFromCard mDataFromCard = PubString.mposConnect
                            .getDataFromCard();
                    srTxnObject.szPANSeqNum = mDataFromCard.cardSerial;
                    field55 = mDataFromCard.emvDataInfo;
                    srTxnObject.iEntryMode = PubString.currentEntryMode;

                    field64 = mDataFromCard.mac;
                    srTxnObject.szExpDate = mDataFromCard.expDate;
                    srTxnObject.szPAN = mDataFromCard.pan;
                    srTxnObject.szTrack2 = mDataFromCard.tracks;
                    // Only in Bluetooth mode is a PIN prompt shown on the phone while the reader
                    // collects the PIN.
                    if(PubString.currentConnectMode == PubString.CONNECT_MODE.BLUETOOTH_MODE){
                        showProgressDialog("请输入密码...");
                    }
                    PubString.mposConnect.inputPwd(handler,
                            BalanceActivity.this, mDataFromCard.pan);
                    break;
                // There is no break here: EMV_AND_PASSWORD_COMPLETE falls through into
                // INPUT_PASSWORD_COMPLETE, so it must carry a "password" extra.
                case PubString.EMV_AND_PASSWORD_COMPLETE:
                    DataFromCard cardData = PubString.mposConnect
                            .getDataFromCard();
                    srTxnObject.szPANSeqNum = cardData.cardSerial;
                    field55 = cardData.emvDataInfo;
                    srTxnObject.iEntryMode = PubString.currentEntryMode;
                    field64 = cardData.mac;
                    srTxnObject.szExpDate = cardData.expDate;
                    srTxnObject.szPAN = cardData.pan;
                    srTxnObject.szTrack2 = cardData.tracks;
                    field55 = cardData.emvDataInfo;
                    // 读卡数据后直接按密码输入完成处理
                case PubString.INPUT_PASSWORD_COMPLETE:
                    // An empty PIN block clears fCVMPin, so field 52 is left out of the request.
                    srTxnObject.szPINBlock = (String) msg.getData().get("password");
                    if (srTxnObject.szPINBlock.equals(""))
                        srTxnObject.fCVMPin = 0;
                    else
                        srTxnObject.fCVMPin = 1;
                    connect();
                    break;
                case PubString.TRANS_CANCEL:
                    PubString.mposConnect.cancelTransaction();
                    finish();
                    break;
                case PubString.SHOW_MESSAGE:
                    // Text and type come from the message's Bundle extras "message" and
                    // "message_type".
                    String message = (String) msg.getData().get("message");

                    int message_type = msg.getData().getInt("message_type");
                    // SHOW_ERROR_MESSAGE and SHOW_TIMEOUT_MESSAGE end the transaction. Any other type
                    // only updates the progress text.
                    if (PubString.SHOW_ERROR_MESSAGE == message_type || PubString.SHOW_TIMEOUT_MESSAGE == message_type) {
                        PubString.mposConnect.cancelTransaction();
                        Toast toast = Toast.makeText(BalanceActivity.this, message, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        finish();
                        return;
                    }
                    showProgressDialog(message);
                    break;
                case PubString.SHOW_CARD_INFO:
                    // Card details were shown on the reader, and the screen now only waits for PIN
                    // entry.
                    showProgressDialog("请输入密码...");
                    break;
                case 2:
                    // Posted by sendable when the reversal exchange threw an exception. Retry
                    // reruns connect() with the reversal file still in place, cancel leaves the
                    // file, and delete removes it.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(BalanceActivity.this);
                    dialog.setTitle("提示：");
                    dialog.setMessage("您的冲正失败");
                    dialog.setPositiveButton("继续冲正",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    connect();
                                }
                            }
                    );
                    dialog.setNeutralButton("取消冲正", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    });
                    dialog.setNegativeButton("删除冲正", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            File file = new File(PubString.getRVFileName(BalanceActivity.this));
                            // delete() returns false when the file does not exist, which is
                            // reported as no reversal file.
                            if (file.delete()) {
                                Toast.makeText(BalanceActivity.this,
                                        "清除冲正文件成功！", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(BalanceActivity.this,
                                        "无冲正文件！", Toast.LENGTH_SHORT).show();
                            }
                            finish();
                        }
                    });
                    AlertDialog alertDialog = dialog.create();
                    alertDialog.show();

                    break;
                case PubString.READ_CARD_ERROR:
                    transResult = Boolean.FALSE;
                    // The reader passes its error text in msg.obj, and transFailedHandle then
                    // shows it.
                    errorMsgString = (String) msg.obj;
                    transFailedHandle();
                    break;
                case PubString.TRANS_RECEIVE_SUCCESS:
                    transSuccessHandle();
                    break;
                case PubString.TRANS_RECEIVE_FAILED://交易失败
                    transFailedHandle();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The back icon does the same as the back key: cancel on the reader, then close.
            case R.id.image_back:
                PubString.mposConnect.cancelTransaction();
                finish();
                break;

            default:
                break;
        }
    }

}
