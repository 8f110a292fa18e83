/*
 * Settings screen for a mobile POS terminal. It switches between two layouts chosen by the stored
 * "version" key, picks the device type, tests an audio reader, and downloads IC card parameters
 * through PubString.mposConnect. It also binds a terminal by SN code with two chained Volley POSTs
 * (query tid, then update bind state) and downloads merchant network and counter parameters.
 * Stored receipt images and their transaction records are uploaded one pair at a time: a worker
 * thread posts each pair and reports back through uploadHandler. The shared fields position,
 * selectedIndex and inputSNCode carry state across these callbacks.
 */
package com.sydetia.pos.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvelix.shop.R;
import com.ralvelix.shop.utils.Constant;
import com.ralvelix.shop.utils.FormFile;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.connection.HYBConnectMethod;
import com.sydetia.pos.data.MposInfo;
import com.sydetia.pos.data.T_TRANS_OBJECT;
import com.sydetia.pos.utils.PubString;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout imageBack;
    private LinearLayout llBind;
    private LinearLayout ll_audio_test;
    private LinearLayout ll_tid;
    private LinearLayout ll_sync;
    private LinearLayout ll_original_bind;
    private LinearLayout ll_pos_type;
    private LinearLayout ll_card_param_download;
    private LinearLayout ll_card_name;
    private Context context;
    private int groupPosition;
    private int childPosition;
    private TextView syncTextView;
    private TextView text_version;
    private TextView text_readme;
    private TextView text;
    private SharedPreferencesUtil sharedPreferencesUtil;
    /**
     * Index into both list_pic and list_obj of the pair being uploaded; only the next_upload
     * message in uploadHandler increments it.
     */
    private int position = 0;
    /**
     * Index into PubString.type for the device-type dialog; it is seeded from the stored POSTYPE,
     * or 1 when none is stored, each time the dialog opens.
     */
    private int selectedIndex = 0;
    /**
     * Saved SN code; it is replaced by inputSNCode and persisted only after the bind-state update
     * succeeds.
     */
    private String SNCode;
    /**
     * SN code returned for request 10; updateMposBindSuccessState reads it again, so it must be
     * set before that request is sent.
     */
    private String inputSNCode;
    private static final String VERSION = "version";
    /**
     * Value "1" selects the original layout; any other stored value selects the new one.
     */
    private String version = "";

    /**
     * The picture and object lists are paired by index: the same position selects one image and
     * its transaction record.
     */
    private List<String> list_pic, list_obj;
    private File pic, obj;
    /**
     * Written by the upload worker thread when the transaction date parses, then formatted into
     * the txnDate field.
     */
    private Date timeDate;
    /**
     * Transaction record read from the current obj file; the worker thread reads its fields.
     */
    T_TRANS_OBJECT object;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除title标题
        setContentView(R.layout.mpos_activity_set);
        //获取key
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(this);
        SNCode = sharedPreferencesUtil.getKey("SNCode");
        version = sharedPreferencesUtil.getKey(VERSION);
        context = this;
        ll_card_param_download = (LinearLayout) findViewById(R.id.ll_card_param_download);
        imageBack = (LinearLayout) findViewById(R.id.hrt_set_back);
        ll_card_name = (LinearLayout) findViewById(R.id.ll_card_name);
        text = (TextView) findViewById(R.id.text_pos_type);
        text_version = (TextView) findViewById(R.id.text_old_version);
        text_readme = (TextView) findViewById(R.id.text_read_me);

        //商户信息下载控件
        ll_tid = (LinearLayout) findViewById(R.id.ll_tid);
        ll_sync = (LinearLayout) findViewById(R.id.ll_sync);
        ll_original_bind = (LinearLayout) findViewById(R.id.ll_original_bind_pos);
        ll_tid.setOnClickListener(this);
        ll_sync.setOnClickListener(this);
        ll_original_bind.setOnClickListener(this);

        //音频设备控件
        ll_audio_test = (LinearLayout) findViewById(R.id.ll_audio_test);
        ll_pos_type = (LinearLayout) findViewById(R.id.ll_pos_type);
        llBind = (LinearLayout) findViewById(R.id.ll_bind_m35);
        ll_audio_test.setOnClickListener(this);
        ll_pos_type.setOnClickListener(this);
        llBind.setOnClickListener(this);

        //判断是哪个版本(版本1 原版本   版本0 新版[音频接口显示])
        if (version.equals("1")) {
            initOriginalVersion();
        } else {
            initNewVersion();
        }
        //获取当前pos类型
        String postype = sharedPreferencesUtil.getKey(PubString.POSTYPE);
        // With no stored type the label shows PubString.type[1], the same default the device-type
        // dialog uses.
        if (postype == null || postype.equals("")) {
            //如果没获取到默认是蓝牙
            text.setText(PubString.type[1]);
        } else {
            // The stored type is the decimal index saved by the device-type dialog, so it maps
            // straight back into PubString.type.
            text.setText(PubString.type[Integer.parseInt(postype)]);
        }

        ll_card_param_download.setOnClickListener(this);
        imageBack.setOnClickListener(this);
        ll_card_name.setOnClickListener(this);
        text_version.setOnClickListener(this);
        //初始化，获取路径
        UplodUtil.initSdcard(context);
        // Both lists are gathered once here; later uploads work from these lists, not from a fresh
        // folder scan.
        list_pic = UplodUtil.Getpic(UplodUtil.picFolder);
        list_obj = UplodUtil.Getobj(UplodUtil.objFolder);
    }

    /**
     * 初始化旧版本
     */
    private void initOriginalVersion() {
        // The two initializers toggle the same six rows in opposite directions and relabel the
        // switch text, so each layout shows exactly three of them.
        text_version.setText("切换到新版本");
        ll_tid.setVisibility(View.VISIBLE);
        ll_sync.setVisibility(View.VISIBLE);
        ll_original_bind.setVisibility(View.VISIBLE);
        ll_audio_test.setVisibility(View.GONE);
        ll_pos_type.setVisibility(View.GONE);
        llBind.setVisibility(View.GONE);
    }

    /**
     * 初始化新版本
     */
    private void initNewVersion() {
        text_version.setText("切换到旧版本");
        ll_tid.setVisibility(View.GONE);
        ll_sync.setVisibility(View.GONE);
        ll_original_bind.setVisibility(View.GONE);
        ll_audio_test.setVisibility(View.VISIBLE);
        ll_pos_type.setVisibility(View.VISIBLE);
        llBind.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 comes back from SettingDialogActivity (the ll_tid row); request 10 returns an
        // "snCode" extra used for terminal binding.
        switch (requestCode) {
            /**
             * 商户信息下载
             */
            case 1:
                if (data != null) {
                    String keyStr = data.getStringExtra("key");
                    // Key "1" carries an edited parameter at group/child; key "2" leaves the
                    // parameters unchanged.
                    if ("1".equals(keyStr)) {
                        groupPosition = data.getIntExtra("group", -1);
                        childPosition = data.getIntExtra("child", -1);
                        // The method returns early only when both positions are -1; if just one is
                        // -1, the value is still saved.
                        if (groupPosition == -1 && childPosition == -1)
                            return;
                        // The edited value is saved first, then the host entries and the three
                        // group-2 counters are reset. So an edit to group 2 child 1, for example,
                        // is overwritten with "000001".
                        PubString.savaParamValue(this, groupPosition, childPosition, data.getStringExtra("value"));
                        PubString.savaParamValue(this, 1, 0, "");
                        PubString.savaParamValue(this, 1, 1, "0");
                        PubString.savaParamValue(this, 2, 0, "000001");
                        PubString.savaParamValue(this, 2, 1, "000001");
                        PubString.savaParamValue(this, 2, 2, "000001");
                    } else if ("2".equals(keyStr)) {
                    }
                }
                break;

            case 10:
                if (data != null) {
                    // Cancelled results are ignored, and so is any SN code whose length is not
                    // exactly 8; no message is shown for either.
                    if (resultCode != RESULT_CANCELED) {
                        inputSNCode = data.getStringExtra("snCode");
                        if (inputSNCode.length() == 8) {
                            showProgressDialog("");
                            // The merchant number is stored at parameter group 0 child 1; the tid
                            // from the reply goes to group 0 child 0.
                            final String merchantID = PubString.getParamValue(this, 0, 1);
                            RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
                            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    hideProgressDialog();
                                    try {
                                        Log.i("king", response + "");
                                        String status = response.getString("status");
                                        Log.i("king", status);
                                        // Status "1" means a tid was found; it is saved, and then
                                        // the second request marks the terminal as bound.
                                        if (status.equals("1")) {
                                            String tid = response.getString("tid");
                                            PubString.savaParamValue(SettingActivity.this, 0, 0, tid);
                                            updateMposBindSuccessState();
                                        } else {
                                            Toast.makeText(SettingActivity.this, "没有查询到对应的tid,请输入其他SN码或者联系示例通客服！", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(SettingActivity.this, PubString.BIND_FAILED, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            };
                            Response.ErrorListener errorlistener = new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.d("king", error.getMessage(), error);
                                    // When the server answered, the raw response body is logged,
                                    // decoded with the platform default charset.
                                    if (error.networkResponse != null) {
                                        byte[] htmlBodyBytes = error.networkResponse.data;
                                        Log.e("king", new String(htmlBodyBytes), error);
                                    }
                                    hideProgressDialog();
                                    Toast.makeText(SettingActivity.this, PubString.BIND_FAILED, Toast.LENGTH_SHORT).show();
                                }
                            };
                            try {
                                JSONObject jsonRequest = new JSONObject();
                                jsonRequest.put("mid", merchantID);
                                jsonRequest.put("terminateSn", inputSNCode);
                                jsonRequest.put("deviceId","1234567890");
                                jsonRequest.put("deviceType","0");
                                String str = jsonRequest.toString();
                                Log.d("king", str);
                                // The JSON text is rewritten and parsed again. Quoted array text
                                // such as "[1,2]" becomes a real array, and every backslash is
                                // removed. A JSONException from the parse is caught below, and no
                                // request is sent.
                                String src = str.replace("\"[", "[").replace("]\"", "]");
                                JSONObject jsonRequest1 = new JSONObject(src.replace("\\", ""));
                                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Constant.QUERY_MPOS_TID, jsonRequest1, listener, errorlistener);
                                //超时的情况
                                request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1.0f));
                                requestQueue.add(request);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Each clickable row is dispatched by view id; the layout rows, the version label and the
        // back button all share this one listener.
        switch (v.getId()) {
            case R.id.hrt_set_back:
                finish();
                break;
            case R.id.text_old_version:
                // The version is re-read so that the toggle acts on the stored value rather than
                // the one loaded in onCreate.
                version = sharedPreferencesUtil.getKey(VERSION);
                // Switching to the new layout is always allowed; switching back to the original
                // one is allowed only when the current device is M35_BLUETOOTH, otherwise the
                // method returns without saving.
                if (version.equals("1")) {
                    //切换到新版本
                    sharedPreferencesUtil.putKey(VERSION, "0");
                } else {
                    if (PubString.currentDevice == PubString.DEVICE.M35_BLUETOOTH) {
                        sharedPreferencesUtil.putKey(VERSION, "1");
                    } else {
                        Toast.makeText(SettingActivity.this, "旧版本为M35老用户提供,音频设备无法使用", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                //开启一个新的Activity后，关闭当前Activity（finish掉当前Activity）
                Intent currentIntent = new Intent(SettingActivity.this, SettingActivity.class);
                // Restarting this activity lets onCreate re-run initOriginalVersion or
                // initNewVersion with the new stored value.
                startActivity(currentIntent);
                finish();
                break;
            /**
             * 商户信息下载
             */
            case R.id.ll_tid:
                Intent intent = new Intent(this, SettingDialogActivity.class);
                // The clicked view id is passed so the dialog knows which row opened it; the
                // result returns through request code 1.
                intent.putExtra("id", v.getId());
                startActivityForResult(intent, 1);
                break;
            case R.id.ll_sync:
                getMposData();
                break;
            case R.id.ll_original_bind_pos:
                Intent intent1 = new Intent(this, SignInActivity.class);
                startActivity(intent1);
                break;
            /**
             * 音频设备
             **/
            case R.id.ll_pos_type:
                String type = sharedPreferencesUtil.getKey(PubString.POSTYPE);
                if (type == null || type.equals("")) {
                    selectedIndex = 1;
                } else {
                    selectedIndex = Integer.parseInt(type);
                }
                // Nothing is saved until the positive button is pressed; the single-choice list
                // only updates selectedIndex.
                Dialog dialog = new AlertDialog.Builder(SettingActivity.this)
                        .setTitle("你使用的移动pos类型?")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //蓝牙名字相关
                                sharedPreferencesUtil.putKey(PubString.POSTYPE, "" + selectedIndex);
                                // The stored bluetooth name and first-connect flag are cleared to
                                // empty strings whenever a type is confirmed, even if it is
                                // unchanged.
                                sharedPreferencesUtil.putKey("bluetoothName", "");
                                sharedPreferencesUtil.putKey("is_first_connect", "");
                                // Indexes 1 and 2 set the same mode and device; index 0 selects
                                // audio; any other index leaves both unchanged.
                                switch (selectedIndex) {
                                    case 0:
                                        PubString.currentConnectMode = PubString.CONNECT_MODE.AUDIO_MODE;
                                        PubString.currentDevice = PubString.DEVICE.ITRON_AUDIO;
                                        break;
                                    case 1:
                                        PubString.currentConnectMode = PubString.CONNECT_MODE.BLUETOOTH_MODE;
                                        PubString.currentDevice = PubString.DEVICE.M35_BLUETOOTH;
                                        break;
                                    case 2:
                                        PubString.currentConnectMode = PubString.CONNECT_MODE.BLUETOOTH_MODE;
                                        PubString.currentDevice = PubString.DEVICE.M35_BLUETOOTH;
                                        break;
                                }
                                // 换成所选类型的设备
                                if (PubString.mposConnect != null)
                                    PubString.mposConnect.onDestroy();
                                PubString.BLUETOOTH_CONNECT = PubString.AUDIO_CONNECT = PubString.downloadParamSuccess = false;
                                PubString.mposConnect = HYBConnectMethod.getInstance(getApplicationContext());
                                PubString.mposConnect.initController();
                                text.setText(PubString.type[selectedIndex]);
                                Toast.makeText(SettingActivity.this, "当前移动pos类型为:" + PubString.type[selectedIndex], Toast.LENGTH_SHORT).show();
                                //重新启动App
                                Intent i = getBaseContext().getPackageManager()
                                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                            }
                        }).setSingleChoiceItems(PubString.type, selectedIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The tapped index is only held here; Cancel does not roll it
                                // back, but the next opening reseeds it from preferences.
                                selectedIndex = which;
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();
                dialog.show();
                break;
            case R.id.ll_audio_test:
                // The test only runs in audio mode and with AUDIO_CONNECT set; the SN code comes
                // back to handler as GET_SN_CODE_COMPLETE.
                if (PubString.currentConnectMode != PubString.CONNECT_MODE.AUDIO_MODE) {
                    Toast toast = Toast.makeText(this, "当前pos为蓝牙连接，无需测试", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                } else {
                    if (PubString.AUDIO_CONNECT) {
                        showProgressDialog("正在与设备通信,请稍候...");
                        PubString.mposConnect.getDeviceSNCode(handler);
                    } else {
                        Toast.makeText(this, "请插入音频设备", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.ll_bind_m35:
                Intent intent2 = new Intent(this, ProxySignInActivity.class);
                startActivity(intent2);
                break;
            case R.id.ll_card_param_download:
                downLoadICCardParam();
                break;
            case R.id.ll_card_name:
                //上传流水信息
                Message message = new Message();
                message.what = R.id.start_upload;
                uploadHandler.sendMessage(message);
                break;


        }
    }

    //开始上传
    public void start_upload() {
        // Both lists must be non-empty; the file at the current position is taken from each.
        if (list_pic.size() != 0 && list_obj.size() != 0) {
            pic = new File(list_pic.get(position).toString());
            obj = new File(list_obj.get(position).toString());
            saveBitmap();
        } else {
            Toast.makeText(this, "没有可上传的文件", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The transaction object is read on the calling thread; building the form fields and the
     * network post run on a new thread. The outcome returns to uploadHandler as message 1
     * (success) or 2 (failure).
     */
    protected void saveBitmap() {
        try {
            Log.i("lyj", "图片的路径，，，=" + pic.getAbsolutePath());
            final String paramsName = pic.getAbsolutePath();
            Log.i("lyj", "文件的路径，，，=" + obj.getAbsolutePath());
            object = UplodUtil.readObjectFromSDcard(obj);
            Log.i("lyj", "得到的object=" + object);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> params = new HashMap<String, String>();

                    // 金额
                    String newAmt = String.format("%.2f",((double) object.lTxnAmt / 100));

                    // 日期时间
                    SimpleDateFormat sdf;
                    sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Calendar calendar = java.util.Calendar.getInstance();
                    String year = String.valueOf(calendar.get(Calendar.YEAR));
                    // The stored date and time carry no year, so the current calendar year is
                    // prepended to form the 14-digit yyyyMMddHHmmss text that sdf expects. A
                    // month-day of 0315 with time 142530 gives year + "0315142530".
                    String date = year + object.szTxnDate + object.szTxnTime;
                    try {
                        timeDate = sdf.parse(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    String newTransType;
                    // Any transaction type other than TRANS_SALE is labelled as a void.
                    if (object.iTxnType == PubString.TRANS_SALE) {
                        newTransType = "消费";
                    } else {
                        newTransType = "撤销";
                    }
                    params.put("amount", newAmt);//金额
                    Log.i("lyj", newAmt + "");
                    params.put("authCode", object.szApprovalCode);//授权码
                    // Batch and trace numbers are zero-padded to six digits: 12 becomes "000012".
                    params.put("batchNo", String.format("%06d",object.lBatchNum ));//批次号
                    params.put("cardNum", object.szPAN);//卡号
                    params.put("cardType", object.szCardName);//卡类型（借记卡/信用卡名字）
                    params.put("expireDate", object.szExpDate);//有效期
                    // The merchant name comes from local parameter group 0 child 2, not from the
                    // transaction record.
                    params.put("merName", PubString.getParamValue(SettingActivity.this, 0, 2));//商家名字
                    params.put("mid", object.szMID);//商户号
                    params.put("refNo", object.szRRN);//交易参考号
                    params.put("tid", object.szTID);//终端号
                    params.put("traceNo", String.format("%06d",object.lInvNum));//交易凭证号
                    params.put("txnDate", df.format(timeDate));//交易时间
                    params.put("txnType", newTransType);//交易类型（消费，撤销）

                    try {
                        showProgressDialog("正在上传.....");
                        FormFile formFile = new FormFile("update.jpg",
                                new File(paramsName), "image", null);
                        // 将签购单照片和交易信息上传至服务器
                        FormFile.post("https://www.upload.example/" + "CubeCoreConsole/mpos/syncMpos.do", params, formFile);
                        Message msgMessage = new Message();
                        msgMessage.what = 1;
                        uploadHandler.sendMessage(msgMessage);

                    } catch (Exception e) {
                        Message msgMessage = new Message();
                        msgMessage.what = 2;
                        uploadHandler.sendMessage(msgMessage);
                    }
                }
            }).start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The handler is created with the activity on the main thread, so every case runs on the UI
     * thread. This includes results sent from the upload worker.
     */
    private final Handler uploadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // 处理上传线程与UI间通讯
            super.handleMessage(msg);
            switch (msg.what) {
                // After a success both files are deleted. If more pairs remain, next_upload
                // continues the chain. With three pairs, positions 0, 1 and 2 are sent in turn,
                // and the success at position 2 ends the run.
                case 1:
                    hideProgressDialog();
                    Toast.makeText(SettingActivity.this, "上传成功", Toast.LENGTH_SHORT).show();

                    // 删除文件
                    pic.delete();
                    obj.delete();
                    Log.i("lyj", "文件删除成功");
                    if (position != list_pic.size() - 1) {
                        Message msgMessage = new Message();
                        msgMessage.what = R.id.next_upload;
                        uploadHandler.sendMessage(msgMessage);
                    } else {
                        // Clearing the lists after the last pair means a later tap reports nothing
                        // to upload until the activity is recreated.
                        list_pic.clear();
                        list_obj.clear();
                        Toast.makeText(SettingActivity.this, "上传完毕", Toast.LENGTH_LONG).show();
                    }

                    break;
                case 2:
                    hideProgressDialog();
                    // On failure the files and position are kept, so tapping the row again retries
                    // the same pair.
                    Toast.makeText(SettingActivity.this, "上传失败， 请重新上传！", Toast.LENGTH_SHORT).show();
                    break;
                case R.id.start_upload:
                    start_upload();
                    break;
                case R.id.next_upload:
                    // Position advances only while it is below the last index, so start_upload
                    // never reads past the end of list_pic.
                    if (position != list_pic.size() - 1) {
                        position++;
                        start_upload();
                    } else {
                        return;
                    }
            }
        }
    };


    /**
     * ic参数下载
     */
    private void downLoadICCardParam() {
        // Parameters are requested only after connect() succeeds; the result arrives in handler as
        // DOWNLOAD_PARAMETER_SUCCESS or DOWNLOAD_PARAMETER_FAILED.
        if (!PubString.mposConnect.connect()) {
            PubString.mposConnect.showConnectFailedMsg();
        } else {
            showDialog("参数下载中, 请稍候...");
            PubString.mposConnect.downloadPBOCandPKI(handler);
        }
    }


    /**
     * Shared by the audio test and the IC parameter download; every message first hides the
     * progress dialog, then shows a toast for its result.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideProgressDialog();
            switch (msg.what) {
                case PubString.GET_SN_CODE_COMPLETE:
                    String snCode = msg.getData().getString("sncode");
                    // A non-empty SN code from the device counts as a passed test; null or empty
                    // counts as no device.
                    if (snCode != null && !snCode.equals("")) {
                        Toast.makeText(SettingActivity.this, "测试成功，可正常使用!", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(SettingActivity.this, "设备未插入或者此手机不支持此设备!", Toast.LENGTH_LONG).show();
                    }
                    break;
                case PubString.DOWNLOAD_PARAMETER_SUCCESS:
                    Toast.makeText(SettingActivity.this, "IC卡参数下载成功", Toast.LENGTH_SHORT).show();
                    break;
                case PubString.DOWNLOAD_PARAMETER_FAILED:
                    Toast.makeText(SettingActivity.this, "IC卡参数下载失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Second step of binding: it posts the merchant number, inputSNCode and status "0" to the
     * bind-state endpoint, and opens SignInActivity only when the reply status is "1".
     */
    private void updateMposBindSuccessState() {
        showProgressDialog(null);
        final String mid = PubString.getParamValue(SettingActivity.this, 0, 1);
        RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hideProgressDialog();
                try {
                    Log.i("king", response + "");
                    String status = response.getString("status");
                    Log.i("king", status);

                    if (status.equals("1")) {
                        // The SN code is persisted only at this point, so a failure at either step
                        // keeps the previously saved SN.
                        SNCode=inputSNCode;
                        sharedPreferencesUtil.putKey("SNCode", SNCode);
                        Intent intent1 = new Intent(SettingActivity.this, SignInActivity.class);
                        startActivity(intent1);

                    } else {
                        Toast.makeText(SettingActivity.this, PubString.BIND_FAILED, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(SettingActivity.this, PubString.BIND_FAILED, Toast.LENGTH_SHORT).show();
                }
            }
        };
        Response.ErrorListener errorlistener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("king", error.getMessage(), error);
                if (error.networkResponse != null) {
                    byte[] htmlBodyBytes = error.networkResponse.data;
                    Log.e("king", new String(htmlBodyBytes), error);
                }
                hideProgressDialog();
                Toast.makeText(SettingActivity.this, PubString.BIND_FAILED, Toast.LENGTH_SHORT).show();
            }
        };
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("mid", mid);
            jsonRequest.put("terminateSn", inputSNCode);
            jsonRequest.put("status", "0");
            String str = jsonRequest.toString();
            Log.d("king", str);
            String src = str.replace("\"[", "[").replace("]\"", "]");
            JSONObject jsonRequest1 = new JSONObject(src.replace("\\", ""));
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Constant.UPDATE_MPOS_BAND_STATE, jsonRequest1, listener, errorlistener);
            //超时的情况
            request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1.0f));
            requestQueue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the stored merchant number and tid. A status "1" reply is validated, and its host,
     * port and TPDU are then saved together with any counters higher than the local ones.
     */
    private void getMposData() {
        showProgressDialog(null);
        sharedPreferencesUtil.getKey("merchantID");
        RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hideProgressDialog();
                try {
                    Log.i("king", response + "");
                    String status = response.getString("status");
                    Log.i("king", status);
                    if (status.equals("1")) {
                        MposInfo posInfo = new MposInfo();
                        posInfo.ip = response.getString("ip");
                        posInfo.port = response.getString("port");
                        posInfo.tpdu = response.getString("tpdu");
                        posInfo.batachNo = response.getString("batachNo");
                        posInfo.transFlowNo = response.getString("transFlowNo");
                        posInfo.invNum = response.getString("invNum");
                        // The reply is rejected unless the port has 1 to 5 characters, batachNo,
                        // transFlowNo and invNum have 1 to 6, and tpdu is non-empty.
                        if (posInfo.ip == null || posInfo.ip == "null" || posInfo.invNum.length() > 15 || posInfo.invNum.length() < 1
                                || posInfo.port == null || posInfo.port == "null" || posInfo.port.length() > 5 || posInfo.port.length() < 1
                                || posInfo.tpdu == null || posInfo.tpdu == "null" || posInfo.tpdu.length() < 1
                                || posInfo.batachNo == null || posInfo.batachNo == "null" || posInfo.batachNo.length() > 6 || posInfo.batachNo.length() < 1
                                || posInfo.transFlowNo == null || posInfo.transFlowNo == "null" || posInfo.transFlowNo.length() > 6 || posInfo.transFlowNo.length() < 1
                                || posInfo.invNum == null || posInfo.invNum == "null" || posInfo.invNum.length() > 6 || posInfo.invNum.length() < 1) {
                            Toast.makeText(SettingActivity.this, "商户信息下载失败！", Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            // matches() requires the whole string to be digits. With the length
                            // limits above, this lets the parseInt calls below succeed on at most
                            // six digits.
                            Pattern pattern = Pattern.compile("[0-9]*");
                            Matcher isNum1 = pattern.matcher(posInfo.batachNo);
                            Matcher isNum2 = pattern.matcher(posInfo.transFlowNo);
                            Matcher isNum3 = pattern.matcher(posInfo.invNum);
                            Matcher isNum4 = pattern.matcher(posInfo.port);
                            if (!isNum1.matches() || !isNum2.matches() || !isNum3.matches() || !isNum4.matches()) {
                                Toast.makeText(SettingActivity.this, "商户信息下载失败！", Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                // The local counters sit at group 2 children 1 (batch), 0 (trace)
                                // and 2 (invoice); they are parsed as decimal so they can be
                                // compared with the server values.
                                int batchNum = Integer.parseInt(PubString.getParamValue(SettingActivity.this, 2, 1));
                                int stanNum = Integer.parseInt(PubString.getParamValue(SettingActivity.this, 2, 0));
                                int invNum = Integer.parseInt(PubString.getParamValue(SettingActivity.this, 2, 2));
                                if (posInfo.ip != null && !posInfo.ip.equals("")) {
                                    // Host parameters go to group 1: ip to child 0, port to child
                                    // 1 and tpdu to child 4.
                                    PubString.savaParamValue(SettingActivity.this, 1, 0, posInfo.ip);
                                }
                                if (posInfo.port != null && !posInfo.port.equals("")) {
                                    PubString.savaParamValue(SettingActivity.this, 1, 1, posInfo.port);
                                }
                                if (posInfo.tpdu != null && !posInfo.tpdu.equals("")) {
                                    PubString.savaParamValue(SettingActivity.this, 1, 4, posInfo.tpdu);
                                }
                                // Counters only move forward: with local batch 000005, a server
                                // value of 000003 is ignored, while 000010 replaces it.
                                if (posInfo.batachNo != null && posInfo.batachNo.length() <= 6 && Integer.parseInt(posInfo.batachNo) > batchNum) {
                                    PubString.savaParamValue(SettingActivity.this, 2, 1, posInfo.batachNo);
                                }
                                if (posInfo.transFlowNo != null && posInfo.transFlowNo.length() <= 6 && Integer.parseInt(posInfo.transFlowNo) > stanNum) {
                                    PubString.savaParamValue(SettingActivity.this, 2, 0, posInfo.transFlowNo);
                                }
                                if (posInfo.invNum != null &&  posInfo.invNum.length() <= 6 && Integer.parseInt(posInfo.invNum) > invNum) {
                                    PubString.savaParamValue(SettingActivity.this, 2, 2, posInfo.invNum);
                                }
                            }
                        }

                        // The proxy is switched only when validation passed, because each failed
                        // check returns before this line.
                        PubString.currentProxy = PubString.PROXY.PROXY_HRT;
                        Toast.makeText(SettingActivity.this, "商户信息下载完成！", Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(SettingActivity.this, "商户信息下载失败！", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(SettingActivity.this, "商户信息下载失败！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        Response.ErrorListener errorlistener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {
                System.out.println("error");
                hideProgressDialog();
                Toast.makeText(SettingActivity.this, "商户信息下载失败！", Toast.LENGTH_SHORT).show();
            }
        };

        try {
            JSONObject jsonRequest = new JSONObject();
            // The request carries the merchant number from group 0 child 1 and the tid from group
            // 0 child 0, which binding stored earlier.
            jsonRequest.put("mid", PubString.getParamValue(this, 0, 1));
            jsonRequest.put("tid", PubString.getParamValue(this, 0, 0));
            String str = jsonRequest.toString();
            Log.d("king", str);
            String src = str.replace("\"[", "[").replace("]\"", "]");
            JSONObject jsonRequest1 = new JSONObject(src.replace("\\", ""));
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Constant.QUERY_MPOS_DATA, jsonRequest1, listener, errorlistener);
            //超时的情况
            request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1.0f));
            requestQueue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
