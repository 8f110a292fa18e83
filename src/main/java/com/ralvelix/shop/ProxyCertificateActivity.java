/*
 * Collects a merchant's registration details and four photos, posts them as a multipart form, then
 * registers the returned terminal with a second JSON service. onCreate wires up the form and fills
 * the SN from the stored Bluetooth name. Tapping a preview records its slot in order and opens the
 * camera; onActivityResult then scales that photo into a fixed cache file and shows it. The
 * confirm button checks each field and photo, asks for confirmation, and runs upload() on a new
 * thread, which calls sendResultToHyb() when the server reports success. Failures from the worker
 * thread reach the user through myHandler.
 */
package com.ralvelix.shop;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvelix.shop.utils.CommonMethod;
import com.ralvelix.shop.utils.Constant;
import com.ralvelix.shop.utils.FormFile;
import com.ralvelix.shop.utils.ImageTools;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.utils.cache.ImageLoader;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.UplodSnActivity;
import com.sydetia.pos.utils.PubString;
import com.sydetia.pos.activity.BaseActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener, so onClick tells sources apart only by view id.
 */
public class ProxyCertificateActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG=ProxyCertificateActivity.class.getSimpleName();
    private LinearLayout ibBack;
    private TextView tv_confirm;
    private TextView tv_sn;
    private EditText et_cardID, et_mer_name, et_js, et_bank_num, et_branch_bank, et_connect, et_connect_num;
    private ImageView ivPicture;
    /**
     * Request codes for startActivityForResult; both picker branches launch with CROP, and CROP is
     * the only code onActivityResult handles itself.
     */
    protected static final int CHOOSE_PICTURE = 13;
    protected static final int TAKE_PICTURE = 11;
    protected static final int CROP = 12;
    private static final int CROP_PICTURE = 14;
    private Context context;
    /**
     * Photo slot "1" to "4" picked by the last preview tap; onActivityResult parses it to decide
     * which file path and preview to fill.
     */
    private String order;
    private EditText etCode;
    private Button bt_sn;
    private Spinner spinner_bank, spinner_city;
    private Button btnNotice;
    String fileName;
    private String newPicUrl;
    private String certificationID = "";
    private InputMethodManager manager;
    private EditText etNotice;
    private Button btnUpload;
    private ImageLoader imageLoader;
    /**
     * Message codes for myHandler; FAILED messages carry the text to show in msg.obj.
     */
    private final int SUCCESS = 1, FAILED = 2;
    private static final int PHOTO_REQUEST_CUT = 0;
    /**
     * Absolute cache paths of the four scaled photos, set in onActivityResult; onClick refuses to
     * submit while any of them is empty, and upload() attaches each as a form file.
     */
    private String legalUploadFile;
    private String materialUpLoadFile;
    private String materialUpLoad1File;
    private String materialUpLoad2File;
    private String bluetoothName;
    private String sn;
    /**
     * Holds the text of the last validation toast.
     */
    private String flag;
    protected String merstatus;
    /**
     * Guard against starting a second post while one is running; upload() resets it to true on
     * both success and failure.
     */
    private boolean canUpload = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proxy_certificate);

        // Registers this screen in the application's activity list; onDestroy removes it again.
        HRTApplication hrtApp = (HRTApplication) getApplication();
        hrtApp.activies.add(this);
        context = this;
        if (savedInstanceState != null) {
            // 相机打开期间页面被重建时，恢复正在拍照的位置
            order = savedInstanceState.getString("order");
        }
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);
        tv_confirm.setOnClickListener(this);
        ibBack = (LinearLayout) findViewById(R.id.ib_back);
        ibBack.setOnClickListener(this);
        et_branch_bank = (EditText) findViewById(R.id.et_branch_bank);
        et_cardID = (EditText) findViewById(R.id.et_cardID);
        et_mer_name = (EditText) findViewById(R.id.et_mer_name);
        et_js = (EditText) findViewById(R.id.et_js);
        et_bank_num = (EditText) findViewById(R.id.et_bank_num);
        et_connect = (EditText) findViewById(R.id.et_connect);
        et_connect_num = (EditText) findViewById(R.id.et_connect_num);
        tv_sn = (TextView) findViewById(R.id.tv_sn);
        // 获取系统蓝牙名称，显示为SN
        bluetoothName = SharedPreferencesUtil.getInstance(context).getKey("bluetoothName");
        Log.d("king", "bluename = " + bluetoothName);
        if (bluetoothName != null) {
            // 从系统蓝牙名称中截取出SN号
            if (PubString.currentDevice == PubString.DEVICE.M35_BLUETOOTH){
                // For this device type the SN is the part after the last dash. For example,
                // "POS-12345" gives lastIndexOf 3 and substring(4) yields "12345". A name with no
                // dash gives -1 + 1 = 0, which keeps the whole name.
                sn = bluetoothName.substring(bluetoothName.lastIndexOf("-") + 1,
                        bluetoothName.length());
            }else{
                sn = bluetoothName;
            }
            Log.d("king", "bluename = " + sn);
            tv_sn.setText(sn);
        }

        bt_sn = (Button) findViewById(R.id.bt_sn);
        bt_sn.setOnClickListener(this);
        spinner_bank = (Spinner) findViewById(R.id.spinner_bank);
        spinner_city = (Spinner) findViewById(R.id.spinner_city);
        // Both spinners show plain string arrays, and upload() sends the selected text itself as
        // the bank and province codes.
        ArrayAdapter<CharSequence> saBanks = ArrayAdapter.createFromResource(this, R.array.banks,
                R.layout.simple_spinner_white_item);
        saBanks.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_bank.setAdapter(saBanks);
        saBanks = ArrayAdapter.createFromResource(this, R.array.provinces,
                R.layout.simple_spinner_white_item);
        saBanks.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_city.setAdapter(saBanks);
        et_branch_bank = (EditText) findViewById(R.id.et_branch_bank);
        findViewById(R.id.image_prev1).setOnClickListener(this);
        findViewById(R.id.image_prev2).setOnClickListener(this);
        findViewById(R.id.image_prev3).setOnClickListener(this);
        findViewById(R.id.image_prev4).setOnClickListener(this);

        imageLoader = ImageLoader.getInstance(context);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ib_back:
            finish();
            break;
        case R.id.tv_confirm: // 确定
            // Checks run in a fixed order and stop at the first empty value, so the user sees only
            // one toast per tap. Text fields come first, then the spinners, then the four photo
            // paths.
            if (TextUtils.isEmpty(tv_sn.getText().toString().trim())) {
                flag = "SN不能为空";
                Toast.makeText(getApplicationContext(), flag, Toast.LENGTH_LONG).show();

            } else if (TextUtils.isEmpty(et_branch_bank.getText().toString().trim())) {
                flag = "支行不能为空";
                Toast.makeText(getApplicationContext(), flag, Toast.LENGTH_LONG).show();

            } else if (TextUtils.isEmpty(et_cardID.getText().toString().trim())) {
                flag = "身份证号不能为空";
                Toast.makeText(getApplicationContext(), flag, Toast.LENGTH_LONG).show();

            } else if (TextUtils.isEmpty(et_mer_name.getText().toString().trim())) {
                flag = "商户名称不能为空";
                Toast.makeText(getApplicationContext(), flag, Toast.LENGTH_LONG).show();

            } else if (TextUtils.isEmpty(et_js.getText().toString().trim())) {
                flag = "结算账户名不能为空";
                Toast.makeText(getApplicationContext(), flag, Toast.LENGTH_LONG).show();

            } else if (TextUtils.isEmpty(et_bank_num.getText().toString().trim())) {
                flag = "银行卡号不能为空";
                Toast.makeText(getApplicationContext(), flag, Toast.LENGTH_LONG).show();

            } else if (TextUtils.isEmpty(et_connect.getText().toString().trim())) {
                flag = "联系人不能为空";
                Toast.makeText(getApplicationContext(), flag, Toast.LENGTH_LONG).show();

            } else if (TextUtils.isEmpty(et_connect_num.getText().toString().trim())) {
                flag = "联系电话不能为空";
                Toast.makeText(getApplicationContext(), flag, Toast.LENGTH_LONG).show();

            } else if (TextUtils.isEmpty(spinner_bank.getSelectedItem().toString())) {
                flag = "选择银行不能为空";
                Toast.makeText(getApplicationContext(), flag, Toast.LENGTH_LONG).show();

            } else if (TextUtils.isEmpty(spinner_city.getSelectedItem().toString())) {
                flag = "选择省市不能为空";
                Toast.makeText(getApplicationContext(), flag, Toast.LENGTH_LONG).show();

            } else if (TextUtils.isEmpty(legalUploadFile)) {
                flag = "身份证正面不能为空";
                Toast.makeText(getApplicationContext(), flag, Toast.LENGTH_LONG).show();

            } else if (TextUtils.isEmpty(materialUpLoadFile)) {
                flag = "身份证反面不能为空";
                Toast.makeText(getApplicationContext(), flag, Toast.LENGTH_LONG).show();

            } else if (TextUtils.isEmpty(materialUpLoad1File)) {
                flag = "个人照片不能为空";
                Toast.makeText(getApplicationContext(), flag, Toast.LENGTH_LONG).show();

            } else if (TextUtils.isEmpty(materialUpLoad2File)) {
                flag = "银行卡照片不能为空";
                Toast.makeText(getApplicationContext(), flag, Toast.LENGTH_LONG).show();

            } else {

                // Passing every check only opens a confirmation dialog; the upload starts from its
                // positive button.
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("温馨提示：");
                    builder.setMessage("报单信息只能上传一次，请仔细查看是否有误");
                    builder.setPositiveButton("确定上传", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // upload() does a blocking network post, so it runs on a new thread
                            // rather than the UI thread. Setting canUpload to false before the
                            // call means a second confirmation during the post does nothing.
                            new Thread(new Runnable() {
                                public void run() {
                                try {
                                        showProgressDialog("");
                                        if (canUpload) {
                                            canUpload = false;
                                                upload();
                                        }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                        }
                    });
                    builder.setNegativeButton("取消上传", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
            }

            break;
        case R.id.bt_sn:
            // 进入上传SN页面
            Intent intent = new Intent(this, UplodSnActivity.class);
            startActivity(intent);

            break;
        case R.id.image_prev1:
            // Each preview stores its slot before opening the picker, because the camera result
            // does not say which preview asked for it.
            order = "1";
            showPicturePicker(context, true);
            break;
        case R.id.image_prev2:
            order = "2";
            showPicturePicker(context, true);
            break;
        case R.id.image_prev3:
            order = "3";
            showPicturePicker(context, true);
            break;
        case R.id.image_prev4:
            order = "4";
            showPicturePicker(context, true);
            break;
        case R.id.image_prev5:
            order = "5";
            showPicturePicker(context, true);
            break;
        case R.id.iv_picture:
            showPicturePicker(this, true);
            break;
        }
    }

    /**
     * 选择图片相机
     * 
     * @param context
     * @param isCrop
     *            裁剪
     */
    public void showPicturePicker(Context context, boolean isCrop) {
        // The dialog lists only the camera entry, so item 0 is the normal path.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("图片来源");
        builder.setNegativeButton("取消", null);
        builder.setItems(new String[] { "拍照" }, new DialogInterface.OnClickListener() {
            int REQUEST_CODE;

            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                case 0:// 相机
                    Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    REQUEST_CODE = CROP;
                    // 将保存图片的路径作为Intent的Extra传递给相机
                    SharedPreferences settings = getSharedPreferences("temp", Context.MODE_PRIVATE);
                    // Deletes the previous temporary photo named in the "temp" preferences before
                    // choosing a new name, so old captures do not pile up in external storage.
                    ImageTools.deletePhotoAtPathAndName(Environment.getExternalStorageDirectory().getAbsolutePath(),
                            settings.getString("tempName", ""));
                    // A millisecond timestamp plus ".jpg" gives each capture a fresh name. It is
                    // committed to preferences before the camera starts, so onActivityResult can
                    // rebuild the path when the result intent carries no data.
                    String fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("tempName", fileName);
                    editor.commit();
                    Uri imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), fileName));
                    // EXTRA_OUTPUT tells the camera to write the full image to this file instead
                    // of returning a thumbnail in the result.
                    openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(openCameraIntent, REQUEST_CODE);
                    break;
                case 1:// 相册
                    Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    REQUEST_CODE = CROP;
                    openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(openAlbumIntent, REQUEST_CODE);
                    break;
                }
            }
        });
        builder.create().show();
    }

    /**
     * 上传商户进件图片信息
     */
    private void upload() {
        // Each photo is wrapped as a form part with its own field name; new File only builds a
        // path object here, and the files were written by onActivityResult.
        FormFile f1 = null, f2 = null, f3 = null, f4 = null;
        f1 = new FormFile("legalUploadFileName", new File(legalUploadFile), "legalUploadFile", null);
        f2 = new FormFile("materialUpLoad", new File(materialUpLoadFile), "materialUpLoadFile", null);
        f3 = new FormFile("materialUpLoad1", new File(materialUpLoad1File), "materialUpLoad1File", null);
        f4 = new FormFile("materialUpLoad2", new File(materialUpLoad2File), "materialUpLoad2File", null);
        Map<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("sn", tv_sn.getText().toString().trim());
        reqMap.put("legalNum", et_cardID.getText().toString().trim());
        reqMap.put("rname", et_mer_name.getText().toString().trim());
        reqMap.put("bankAccName", et_js.getText().toString().trim());
        reqMap.put("bankName", et_branch_bank.getText().toString().trim());
        reqMap.put("bankAccNo", et_bank_num.getText().toString().trim());
        reqMap.put("contactPerson", et_connect.getText().toString().trim());
        reqMap.put("contactPhone", et_connect_num.getText().toString().trim());
        reqMap.put("bankSendCode", spinner_bank.getSelectedItem().toString());
        reqMap.put("bankProvinceCode", spinner_city.getSelectedItem().toString());
        String result = null;
        try {
            // Blocks until the server answers. The reply must be JSON with a boolean "success"
            // and, on failure, a "msg" text. The progress dialog is hidden and canUpload reset
            // before parsing, so later errors still leave the screen usable.
            result = FormFile.post(Constant.uploadCertInfo(), reqMap, new FormFile[] { f1, f2, f3, f4 });
            hideProgressDialog();
            canUpload = true;
            Log.d("tester", result);
            JSONObject jobj = new JSONObject(result);
            boolean success = jobj.getBoolean("success");
            // A false "success" sends the server's own msg text to the UI thread through
            // myHandler.
            if (success) {
                // 发送数据给HYB
                sendResultToHyb(jobj);
            } else {
                Message msg = new Message();
                msg.what = FAILED;
                msg.obj = jobj.getString("msg");
                myHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            hideProgressDialog();
            canUpload = true;
            e.printStackTrace();
            // 在工作线程中，通过Handler在主线程提示
            Message msg = new Message();
            msg.what = FAILED;
            msg.obj = "网络连接不佳";
            myHandler.sendMessage(msg);
        }

    }

    /**
     * Called from the worker thread after a successful upload. It builds a second request from the
     * first record in the reply's "obj" array (MID, TID, SN), with agentId fixed at "0" and
     * merchantID from stored preferences.
     */
    private void sendResultToHyb(final JSONObject json) {
        JSONObject mRequestPkg = new JSONObject();
        try {
            JSONArray arrayObj = json.getJSONArray("obj");
            JSONObject obj = arrayObj.getJSONObject(0);
            mRequestPkg.put("mid", obj.getString("MID"));
            mRequestPkg.put("tid", obj.getString("TID"));
            mRequestPkg.put("terminateSn", obj.getString("SN"));
            mRequestPkg.put("agentId", "0");
            mRequestPkg.put("merchantID", SharedPreferencesUtil.getInstance(this).getKey("merchantID"));
        } catch (Exception e) {
            // Parse failures are reported through myHandler because this method runs off the UI
            // thread; returning here means no second request is sent.
            myHandler.sendMessage(myHandler.obtainMessage(FAILED, "返回参数解析出错"));
            hideProgressDialog();
            return;
        }
        // Volley delivers this listener and the error listener on the main thread, so they can
        // show toasts directly.
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String state;
                String msg;
                try {
                    //将mid存入SharePreference中
                    JSONArray arrayObj = json.getJSONArray("obj");
                    JSONObject obj = arrayObj.getJSONObject(0);
                    SharedPreferencesUtil.getInstance(ProxyCertificateActivity.this).putKey("mid", obj.getString("MID"));
                    state = response.getString("status");
                    msg = response.getString("message");
                } catch (Exception e) {
                    Toast.makeText(context, "返回信息解析错误", Toast.LENGTH_SHORT).show();
                    hideProgressDialog();
                    return;
                }
                // Status "0" counts as success. Any other status shows the service's "message"
                // text; for example, status "1" with message "X" shows "X".
                if ("0".equals(state)) {
                    Toast.makeText(context, "上传成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
                hideProgressDialog();
            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, "网络连接不佳", Toast.LENGTH_SHORT).show();
                hideProgressDialog();
            }
        };

        // Sends mRequestPkg as a JSON body; the request only runs once it is added to the shared
        // Volley queue.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "https://www.partner.example/CubeCoreConsole/mpos/insertTerminal.do",
                mRequestPkg, listener, errListener);
        VolleySingleton.getInstance(this).addRequestQueue(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // Handles the camera result; a cancelled capture skips straight to the return, leaving the
        // current paths and previews unchanged.
        case CROP:// 拍照、获取图片
            if (resultCode != RESULT_CANCELED) {
                Bitmap toSmall = null;
                Uri uri;
                // With EXTRA_OUTPUT set, the camera result usually has no data. In that case the
                // path is rebuilt from the "tempName" saved in showPicturePicker.
                if (data != null) {
                    uri = CommonMethod.imageuri(data.getData(), this);
                } else {
                    SharedPreferences settings = getSharedPreferences("temp", Context.MODE_PRIVATE);
                    String fileName = settings.getString("tempName", "");
                    uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), fileName));
                }
                String picDir = getCacheDir().getAbsolutePath();
                String path = CommonMethod.getPathFromPhoto(getApplicationContext(), uri);
                // The rotation angle is read from the original file before scaling, since it is
                // applied only to the preview further down.
                int degree = CommonMethod.readPictureDegree(path);
                toSmall = ImageTools.getimage(path, 400.0F, 480.0F);
                toSmall = ImageTools.compressImage(toSmall);
                // order must hold "1" to "4" here. It comes from the preview tap, or from saved
                // state if the screen was rebuilt while the camera was open.
                switch (Integer.parseInt(order)) {
                case 1:// 身份证正面
                    fileName = "legalUploadFileName";
                    // Each slot writes to a fixed name in the app cache directory, so retaking a
                    // photo for the same slot replaces the earlier file, and upload() always reads
                    // the latest one.
                    newPicUrl = picDir + "/" + "legalUploadFileName.jpg";
                    legalUploadFile = newPicUrl;
                    break;
                case 2:// 身份证反面
                    fileName = "materialUpLoad";
                    newPicUrl = picDir + "/" + "materialUpLoad.jpg";
                    materialUpLoadFile = newPicUrl;
                    break;
                case 3:// 个人照片
                    fileName = "materialUpLoad1";
                    newPicUrl = picDir + "/" + "materialUpLoad1.jpg";
                    materialUpLoad1File = newPicUrl;
                    break;
                case 4:// 银行卡照片
                    fileName = "materialUpLoad2";
                    newPicUrl = picDir + "/" + "materialUpLoad2.jpg";
                    materialUpLoad2File = newPicUrl;
                    break;
                }
                // The scaled bitmap is written under fileName in the cache directory and then read
                // back from newPicUrl, the same path stored for upload().
                ImageTools.savePhotoToSDCard(toSmall, picDir, fileName);
                Bitmap takebitmap = BitmapFactory.decodeFile(newPicUrl);
                // The rotation by degree is applied after the file was written, so it affects only
                // the bitmap shown in the preview, not the file sent to the server.
                toSmall = CommonMethod.rotaingImageView(degree, takebitmap);
                switch (Integer.parseInt(order)) {
                case 1:// 身份证正面
                    ImageView ivPic = (ImageView) findViewById(R.id.image_prev1);
                    ivPic.setImageBitmap(toSmall);
                    break;
                case 2:// 身份证反面
                    ivPic = (ImageView) findViewById(R.id.image_prev2);
                    ivPic.setImageBitmap(toSmall);
                    break;
                case 3:// 个人照片
                    ivPic = (ImageView) findViewById(R.id.image_prev3);
                    ivPic.setImageBitmap(toSmall);
                    break;
                case 4:// 银行卡照片
                    ivPic = (ImageView) findViewById(R.id.image_prev4);
                    ivPic.setImageBitmap(toSmall);
                    break;
                }
                break;
            }
            // Returning here keeps CROP results from reaching the base class; other request codes
            // fall through to super.
            return;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        HRTApplication hrtApp = (HRTApplication) getApplication();
        // Pairs with the add in onCreate so the application's list does not keep a destroyed
        // activity.
        hrtApp.activies.remove(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending photo slot so onCreate can restore it if the system destroys this
        // screen while the camera is in front.
        outState.putString("order", order);
    }

    @Override
    protected void onResume() {
        // 获取系统蓝牙名称
        super.onResume();
        // Re-reads the Bluetooth name on every resume, so an SN set on the SN screen appears when
        // the user comes back here.
        bluetoothName = SharedPreferencesUtil.getInstance(context).getKey("bluetoothName");
        if (bluetoothName != null) {
            // 从系统蓝牙名称中截取出SN号
            if (PubString.currentDevice == PubString.DEVICE.M35_BLUETOOTH){
                sn = bluetoothName.substring(bluetoothName.lastIndexOf("-") + 1,
                        bluetoothName.length());
            }else{
                sn = bluetoothName;
            }
              tv_sn.setText(sn);
             // Once the SN has been taken from the stored name, the shared device connection is
             // closed.
             PubString.mposConnect.closeDevice();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Created when the activity is constructed on the main thread, so handleMessage runs there and
     * can show toasts sent from the upload thread.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SUCCESS:
                Toast.makeText(ProxyCertificateActivity.this, "注册成功！", Toast.LENGTH_LONG).show();
                break;
            case FAILED:
                // FAILED messages always carry a String in obj, either the server's msg or a fixed
                // network or parse error text.
                Toast.makeText(ProxyCertificateActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
                break;

            }
            super.handleMessage(msg);
        }
    };

}
