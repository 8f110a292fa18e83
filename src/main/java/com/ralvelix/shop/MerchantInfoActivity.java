/*
 * Shows and edits a merchant's shop profile, and lets the user replace the shop logo and the
 * business-licence image. On creation it loads the saved profile with a Volley POST keyed by the
 * merchantID from SharedPreferencesUtil and fills the form. The licence bitmap is fetched on a
 * worker thread and handed back through the main-thread handler. City and industry type come back
 * from child activities through onActivityResult, and the save button sends the whole form as a
 * Gson-built JSON body. Picking an image chains three results (source picker, system crop, then a
 * background multipart upload), and the shared flag field, set when one of the two image views is
 * tapped, decides the target view and endpoint.
 */
package com.ralvelix.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.ralvelix.shop.model.MerchantInfo;
import com.ralvelix.shop.utils.CommonMethod;
import com.ralvelix.shop.utils.FormFile;
import com.ralvelix.shop.utils.ImageTools;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.utils.cache.ImageLoader;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself in the application's activies list while alive, so showDialog can finish every
 * listed activity at once. It is the click listener for every tappable view it wires in onCreate.
 */
public class MerchantInfoActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Request code for the crop activity's result. It has to differ from CROP (12) and from the 1
     * and 2 used by the city and industry pickers, because onActivityResult tells results apart by
     * this number alone.
     */
    private static final int CROP_PICTURE = 14;

    /**
     * Text link that opens NoticeActivity when tapped.
     */
    private TextView btn_notice;

    /**
     * Save button; its click runs addInfo.
     */
    private Button btnConfirmSetup;

    // 商铺名
    private EditText etMerchantName;
    // 联系人姓名
    private EditText etContacterName;

    // 联系人电话
    private EditText etContacterPhone;

    // QQ
    private EditText etQQ;

    // 所在地标
    private EditText etLandmark;

    // 经营范围
    private EditText etMerInfoDetail;

    // 经营地址
    private EditText etAddress;

    // 经营约定
    private EditText etMemrules;

    // 日志标签
    private static final String TAG = MerchantInfoActivity.class.getSimpleName();

    /**
     * Loads the merchant logo from its URL into iv_head in queryInfo; obtained once in onCreate
     * from the application context.
     */
    private ImageLoader imageLoader;

    // 行业类别
    private Button etIndustryType;

    // 行业类别
    private String industryType;
    // 行业类别ID
    private String industryTypeId;
    // 城市
    private Button sp_city;

    /**
     * Set from the city picker result. addInfo reads the city from the sp_city button text into a
     * local variable of the same name, which shadows this field inside that method.
     */
    private String city;

    private List<String> listCity;

    private ImageView iv_img;

    /**
     * Its click only checks that a cropped image path exists; the upload itself is started from
     * the crop result in onActivityResult.
     */
    private Button btn_upload;

    /**
     * Local path of the last cropped image. The CROP_PICTURE branch sets it before uploadImg opens
     * it, and it is null until a crop has finished, which the upload button checks.
     */
    private String newPicUrl;

    /**
     * Kept as a field so the addInfo success listener, which runs later, can store the exact name
     * that was sent.
     */
    private String merchantName;

    private RelativeLayout pop_layout;

    private Button pop_ablum_take_pic;

    private Button pop_camera_take_pic;

    private Button pop_cancel_take_pic;

    /**
     * Used by onTouchEvent to hide the soft keyboard when the user touches outside a field.
     */
    private InputMethodManager manager;

    protected static final int CHOOSE_PICTURE = 13;

    protected static final int TAKE_PICTURE = 11;

    private ImageView iv_head;

    /**
     * Request code shared by the camera and the album intents. Its result is always forwarded to
     * crop, so both sources end in the same crop step.
     */
    protected static final int CROP = 12;

    private LinearLayout ibBack;

    /**
     * Sent as the imgType form field of every upload; nothing in this class changes it from "1".
     */
    private String imgType = "1";

    private boolean isShowPop = false;

    /**
     * Which image is being replaced: 1 for the business licence, 2 for the shop logo, 0 before
     * either is tapped. It is set on tap, saved across recreation by onSaveInstanceState, and read
     * after cropping to choose the saved file name, the target view and the upload endpoint.
     */
    private int flag = 0;

    private ImageView iv_merchant_info_license;

    /**
     * Industry type id, filled both by queryInfo and by the industry picker result. addInfo copies
     * it into industryTypeId, so a loaded profile can be saved without picking the type again.
     */
    private String ID;

    private ArrayList<String> mList;

    /**
     * Downloads an image on a new thread and posts the decoded bitmap to handler with what 1001,
     * which puts it on the licence view. The handoff is needed because only the main thread may
     * change views. A malformed URL or an I/O error only logs and posts nothing, leaving the view
     * as it was.
     */
    public void returnBitMap(final String url) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                URL myFileUrl = null;
                try {
                    myFileUrl = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    // Returning here ends the thread before any connection is opened.
                    return;
                }
                try {
                    HttpURLConnection conn = (HttpURLConnection) myFileUrl
                            .openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    // decodeStream gives null when the bytes are not an image, and that null is
                    // still posted with what 1001.
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    conn.disconnect();
                    // The bitmap rides in obj, and what 1001 keeps this message apart from the
                    // upload result codes 0 and 1.
                    Message msg = new Message();
                    msg.obj = bitmap;
                    msg.what = 1001;
                    handler.sendMessage(msg);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers this activity in the application's activies list (undone in onDestroy),
        // restores flag, binds and wires each clickable view to onClick, and only then queries the
        // profile.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_info);
        this.imageLoader = ImageLoader.getInstance(getApplicationContext());
        HRTApplication hrtApp = (HRTApplication) getApplication();
        hrtApp.activies.add(this);
        if (savedInstanceState != null) {
            // 裁剪打开期间页面被重建时，恢复正在选择的图片类型
            flag = savedInstanceState.getInt("flag");
        }
        ibBack = (LinearLayout) findViewById(R.id.ib_back);
        btn_notice = (TextView) findViewById(R.id.hrt_myshop_tonotice);
        btn_notice.setOnClickListener(this);
        btnConfirmSetup = (Button) findViewById(R.id.btn_confirm_setup);

        etMerchantName = (EditText) findViewById(R.id.et_merchant_name1);

        iv_merchant_info_license = (ImageView) findViewById(R.id.iv_merchant_info_license);
        iv_merchant_info_license.setOnClickListener(this);
        etContacterName = (EditText) findViewById(R.id.et_contacter_name);
        etContacterPhone = (EditText) findViewById(R.id.et_contacter_phone);
        etQQ = (EditText) findViewById(R.id.et_qq);
        etLandmark = (EditText) findViewById(R.id.et_landmark);
        etIndustryType = (Button) findViewById(R.id.et_industryType);
        etIndustryType.setOnClickListener(this);
        sp_city = (Button) findViewById(R.id.sp_city);
        sp_city.setOnClickListener(this);
        etMerInfoDetail = (EditText) findViewById(R.id.et_merInfo_detail);
        etAddress = (EditText) findViewById(R.id.et_address);
        etMemrules = (EditText) findViewById(R.id.et_memrules);
        btnConfirmSetup.setOnClickListener(this);
        iv_head = (ImageView) findViewById(R.id.iv_merchant_info_head);
        pop_layout = (RelativeLayout) findViewById(R.id.pop_layout);
        pop_ablum_take_pic = (Button) findViewById(R.id.pop_ablum_take_pic);
        pop_ablum_take_pic.setOnClickListener(this);
        pop_camera_take_pic = (Button) findViewById(R.id.pop_camera_take_pic);
        pop_camera_take_pic.setOnClickListener(this);
        pop_cancel_take_pic = (Button) findViewById(R.id.pop_cancel_take_pic);
        pop_cancel_take_pic.setOnClickListener(this);
        iv_head.setOnClickListener(this);
        btn_upload = (Button) findViewById(R.id.btn_info_send_img);
        btn_upload.setOnClickListener(this);
        ibBack.setOnClickListener(this);
        // Must be ready before the first touch, because onTouchEvent calls it.
        manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Runs last so the response listener fills views that are already bound.
        queryInfo();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A finger going down on an area no child view consumes hides the keyboard of the focused
        // view. The focus and window-token checks skip the call when nothing is focused or the
        // view is not attached.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null
                    && getCurrentFocus().getWindowToken() != null) {
                manager.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view id, so every view given this listener in onCreate needs a case here
        // or falls into default.
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
            case R.id.hrt_myshop_tonotice:
                Intent intent = new Intent(MerchantInfoActivity.this,
                        NoticeActivity.class);
                startActivity(intent);
                break;
            case R.id.sp_city:
                Intent cityintent = new Intent(this, ActivityAddCitys.class);
                // Request code 1 routes the result to the city branch of onActivityResult, which
                // reads the "result" and "resultname" extras.
                startActivityForResult(cityintent, 1);
                break;
            case R.id.et_industryType:
                Intent typeintent = new Intent(this, QueryTypeActivity.class);
                // Request code 2 routes the result to the industry branch, which reads the "name"
                // and "ID" extras.
                startActivityForResult(typeintent, 2);
                break;
            case R.id.iv_merchant_info_head:
                // flag has to be set before the picker opens, because the crop result reads it to
                // know that this image is the logo.
                flag = 2;
                showPicturePicker(MerchantInfoActivity.this, true);
                break;
            case R.id.btn_info_send_img:
                // Only warns when no image has been cropped yet; there is no upload call on this
                // path.
                if (CommonMethod.isEmpty(newPicUrl)) {
                    Toast.makeText(MerchantInfoActivity.this, "请先选择图片！", Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case R.id.iv_merchant_info_license:
                // flag 1 marks the licence image for the crop result and selects the licence
                // endpoint in uploadImg.
                flag = 1;
                showPicturePicker(MerchantInfoActivity.this, true);
                break;
            case R.id.btn_confirm_setup:
                addInfo();
                break;

            default:
                break;
        }
    }

    public void showPicturePicker(Context context, boolean isCrop) {
        // Offers camera or album in a dialog. Both choices launch with request code CROP, so
        // either result is sent on to crop.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("图片来源");
        builder.setNegativeButton("取消", null);
        builder.setItems(new String[]{"拍照", "相册"},
                new DialogInterface.OnClickListener() {
                    // Lives on the listener instance; each branch sets it to CROP before
                    // launching.
                    int REQUEST_CODE;

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // 拍照
                                Intent openCameraIntent = new Intent(
                                        MediaStore.ACTION_IMAGE_CAPTURE);
                                REQUEST_CODE = CROP;
                                // The "temp" preferences hold the name of the last camera file.
                                // onActivityResult treats a null data intent as a camera shot and
                                // rebuilds the file URI from this stored name.
                                SharedPreferences sharedPreferences = getSharedPreferences("temp", Context.MODE_PRIVATE);
                                // 删除上一次截图的临时照片
                                ImageTools.deletePhotoAtPathAndName(Environment.getExternalStorageDirectory()
                                        .getAbsolutePath(), sharedPreferences.getString("tempName", ""));
                                // The millisecond timestamp gives each shot a new file name, so a
                                // new photo never lands on the file that was just deleted.
                                String fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
                                SharedPreferences.Editor editor = sharedPreferences
                                        .edit();
                                editor.putString("tempName", fileName);
                                // commit writes synchronously, so the name is stored before the
                                // camera activity can return.
                                editor.commit();
                                // With EXTRA_OUTPUT the camera writes the full picture to this
                                // file on external storage instead of returning it in the intent.
                                Uri imageUri = Uri.fromFile(new File(Environment
                                        .getExternalStorageDirectory(), fileName));
                                openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                        imageUri);
                                startActivityForResult(openCameraIntent,
                                        REQUEST_CODE);
                                break;
                            case 1:
                                // 相册
                                Intent openAlbumIntent = new Intent(
                                        Intent.ACTION_GET_CONTENT);
                                REQUEST_CODE = CROP;
                                // Asks for any image type; the chosen item's URI comes back
                                // through data.getData() in the CROP branch.
                                openAlbumIntent
                                        .setDataAndType(
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                "image/*");
                                startActivityForResult(openAlbumIntent,
                                        REQUEST_CODE);
                                break;
                            default:
                                break;
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * Built on the main thread with the default constructor, so messages from the worker threads
     * run here, where toasts and view changes are allowed. 0 shows upload success, 1 shows upload
     * failure, and 1001 places a downloaded licence bitmap.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    Toast.makeText(MerchantInfoActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(MerchantInfoActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                    break;
                case 1001:
                    Bitmap bitmap = (Bitmap) msg.obj;
                    // Same white background the crop result sets before it shows a new licence
                    // image.
                    iv_merchant_info_license.setBackgroundColor(Color.WHITE);
                    iv_merchant_info_license.setImageBitmap(bitmap);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sends newPicUrl as a multipart file on a new thread, together with the merchant id and
     * imgType. flag picks the endpoint and even the id field name: merchantid for the licence (1),
     * merchanId for the logo (2). The reply must be JSON whose status is "1" for success; any
     * other status or any exception posts message 1 instead.
     */
    private void uploadImg() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                final SharedPreferencesUtil sharedPreferencesUtil = SharedPreferencesUtil
                        .getInstance(getApplicationContext());
                String merchantID = sharedPreferencesUtil.getKey("merchantID");

                File file = new File(newPicUrl);
                // The last path segment becomes the upload's file name, for example logo.jpg or
                // bisiness.jpg from the crop step.
                String name = file.getName();
                FormFile formfile = new FormFile(name, new File(newPicUrl), "qwe", null);
                String response;
                Map<String, String> params = new HashMap<String, String>();
                params.put("imgType", imgType);

                try {
                    // If flag is neither 1 nor 2, no request is made, and the empty string makes
                    // new JSONObject throw, which ends in the failure message.
                    response = "";
                    Log.d("zwl", "" + flag);
                    if (flag == 1) {
                        params.put("merchantid", merchantID);
                        response = FormFile.post(
                                "https://api.merchant.example/CubeCoreConsole/merchant/modifyBusinessLicence.do",
                                params, formfile);
                    } else if (flag == 2) {
                        params.put("merchanId", merchantID);
                        response = FormFile.post(
                                "https://api.merchant.example/CubeCoreConsole/MerchantNotice/updateImage.do",
                                params, formfile);
                    }
                    Log.d("zwl", response);
                    JSONObject result = new JSONObject(response);
                    String status = null;
                    status = result.getString("status");
                    // The progress dialog opened before uploadImg is hidden on the success path
                    // here and again in the catch block.
                    hideProgressDialog();
                    Log.d("zwl", status);
                    if (status.equals("1")) {
                        handler.sendEmptyMessage(0);
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    hideProgressDialog();
                    handler.sendEmptyMessage(1);
                }

            }
        }).start();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 处理上传图片

        Log.i("lyj", requestCode + "...........");
        Log.i("lyj", resultCode + "..........++++++++++++++.");
        // Dispatches on request code: 1 is the city, 2 the industry type, CROP forwards a picked
        // or shot image to crop, and CROP_PICTURE shows, saves and uploads the cropped result.
        switch (requestCode) {
            case 1:
                // Only RESULT_OK together with a "success" result updates the button and city; any
                // other outcome keeps the old text.
                if (RESULT_OK == resultCode) {
                    String result = data.getStringExtra("result");
                    String resultname = data.getStringExtra("resultname");
                    Log.i("lyj", result + "结果");
                    Log.i("lyj", "resultname=" + resultname);
                    if (result.equals("success")) {
                        sp_city.setText(resultname);
                        Log.i("lyj", sp_city + "");
                        city = resultname;
                        Log.i("lyj", city + ":");
                    }
                }
                break;
            case 2:

                if (RESULT_OK == resultCode) {

                    String queryTypeName = data.getStringExtra("name");
                    ID = data.getStringExtra("ID");
                    Log.i("lyj", ID + "................");
                    // ID is stored before this check, so it changes even when the returned name is
                    // empty and the button text stays as it was.
                    if (!queryTypeName.equals("")) {
                        etIndustryType.setText(queryTypeName);
                        Log.i("lyj", etIndustryType + "");
                        industryTypeId = ID;
                        Log.i("lyj", industryTypeId + "industryTypeId:");

                    }
                }
                break;
            case CROP:
                // Any result other than cancel is sent on to the crop step.
                if (resultCode != RESULT_CANCELED) {
                    Uri uri;
                    // A non-null data intent is taken as an album pick. The camera, given
                    // EXTRA_OUTPUT, is expected to return none, so its file is found by the name
                    // saved in showPicturePicker.
                    if (data != null) {
                        // 相册返回的uri
                        uri = CommonMethod.imageuri(data.getData(), this);
                    } else {
                        // 拍照返回的uri
                        SharedPreferences sharedPreferences = getSharedPreferences("temp", Context.MODE_PRIVATE);
                        String fileName = sharedPreferences.getString("tempName", "");
                        uri = Uri.fromFile(new File(Environment
                                .getExternalStorageDirectory(), fileName));
                    }
                    crop(uri);
                }
                break;
            case CROP_PICTURE:
                if (resultCode != RESULT_CANCELED) {
                    Bitmap photo = null;
                    // The cropped image is tried first as a file path taken from the returned URI,
                    // then as the "data" bitmap extra that return-data true asks for. If both
                    // fail, the break skips saving and uploading.
                    if (data != null) {
                        Uri photoUri = data.getData();

                        if (photoUri != null) {
                            photo = BitmapFactory.decodeFile(photoUri.getPath());
                        }
                        if (photo == null) {
                            Bundle extra = data.getExtras();
                            if (extra != null && extra.get("data") != null) {
                                photo = (Bitmap) extra.get("data");
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            }
                            if (photo == null) {
                                break;
                            }

                        }
                        String cachePath;
                        // External storage is used when mounted, otherwise the app cache
                        // directory; newPicUrl is built from the same cachePath, so uploadImg
                        // opens the directory the image was saved to.
                        if (Environment.MEDIA_MOUNTED.equals(Environment
                                .getExternalStorageState()))
                            cachePath = Environment.getExternalStorageDirectory()
                                    .getAbsolutePath();
                        else
                            cachePath = getCacheDir().getAbsolutePath();

                        if (flag == 2) {
                            // 将处理过的图片显示在界面上，并保存到本地
                            ImageTools.savePhotoToSDCard(photo, cachePath,
                                    "logo");
                            iv_head.setImageBitmap(photo);
                            // The path is cachePath plus /logo.jpg, matching the "logo" name
                            // passed to savePhotoToSDCard with a .jpg suffix; uploadImg opens
                            // exactly this path.
                            newPicUrl = cachePath + "/logo.jpg";
                        } else if (flag == 1) {
                            ImageTools.savePhotoToSDCard(photo, cachePath,
                                    "bisiness");
                            iv_merchant_info_license.setBackgroundColor(Color.WHITE);
                            iv_merchant_info_license.setImageBitmap(photo);
                            Log.i("lyj", "这是营业执照" + iv_head);
                            // Same rule as the logo: the "bisiness" name given to
                            // savePhotoToSDCard plus .jpg, under the same cachePath.
                            newPicUrl = cachePath + "/bisiness.jpg";
                        }
                        // The dialog shown here is hidden later by the uploadImg worker, on both
                        // success and failure.
                        showProgressDialog("正在上传..");
                        uploadImg();

                    }
                }
                break;
            default:
                break;
        }
    }

    // 保存商铺信息
    public void addInfo() {
        // Reads and trims every field, then requires the stored merchant id and a non-empty name,
        // contact name, phone, landmark, city, industry type, industry type id and address. Only
        // then does it POST the Gson form of MerchantInfo. QQ, business scope and rules may be
        // left empty.
        showProgressDialog("");
        final SharedPreferencesUtil sharedPreferencesUtil = SharedPreferencesUtil
                .getInstance(this);
        String id = sharedPreferencesUtil.getKey("merchantID");
        merchantName = etMerchantName.getText().toString().trim();
        String contacterName = etContacterName.getText().toString().trim();
        String contacterPhone = etContacterPhone.getText().toString().trim();
        String qq = etQQ.getText().toString().trim();
        String landmark = etLandmark.getText().toString().trim();
        String merInfoDetail = etMerInfoDetail.getText().toString().trim();
        String address = etAddress.getText().toString().trim();
        String memRules = etMemrules.getText().toString().trim();
        // The city comes from the button text, which both queryInfo and the city picker set, not
        // from the city field.
        final String city = sp_city.getText().toString().trim();
        industryType = etIndustryType.getText().toString().trim();
        // ID holds either the loaded or the newly picked type id; with neither, the check below
        // fails and the empty-input toast shows.
        industryTypeId = ID;
        Log.i("lyj", industryTypeId + "多少多少");
        if (!CommonMethod.isEmpty(id) && !CommonMethod.isEmpty(merchantName)
                && !CommonMethod.isEmpty(contacterName)
                && !CommonMethod.isEmpty(contacterPhone)
                && !CommonMethod.isEmpty(landmark)
                && !CommonMethod.isEmpty(city)
                && !CommonMethod.isEmpty(industryType)
                && !CommonMethod.isEmpty(industryTypeId)
                && !CommonMethod.isEmpty(address)) {

            RequestQueue requestQueue = VolleySingleton.getInstance(this)
                    .getRequestQueue();
            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    Log.d(TAG, "response addInfo:" + response);
                    try {
                        // On status "1" it stores hasAddMerInfo and the saved name in preferences,
                        // then closes the activity.
                        if (response.getString("status").equals("1")) {
                            hideProgressDialog();
                            SharedPreferencesUtil sharedPreferencesUtil = SharedPreferencesUtil
                                    .getInstance(MerchantInfoActivity.this);
                            sharedPreferencesUtil.putKey(
                                    "hasAddMerInfo", "true");
                            sharedPreferencesUtil.putKey(
                                    "merchantName", merchantName);
                            // A FROM_ACI extra of "2" finishes here; the toast and finish below
                            // run on every success anyway.
                            if ("2"
                                    .equals(getIntent()
                                            .getStringExtra(
                                                    "FROM_ACI"))) {
                                finish();
                            }
                            Toast.makeText(getApplicationContext(), "保存成功", Toast.LENGTH_SHORT)
                                    .show();
                            finish();
                        } else {
                            hideProgressDialog();
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            Response.ErrorListener errorlistener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideProgressDialog();
                    System.out.println("error");
                    Toast.makeText(getApplicationContext(), "网络连接不佳", Toast.LENGTH_LONG).show();
                }
            };
            MerchantInfo info = new MerchantInfo(merchantName, id,
                    contacterName, contacterPhone, qq, "", landmark, city,
                    industryType, merInfoDetail, address, memRules, null,
                    industryTypeId);
            Gson gson = new Gson();
            // Gson turns the model's fields into JSON text, which is parsed again into a
            // JSONObject because JsonObjectRequest takes one as its body.
            String strInfo = gson.toJson(info);
            try {
                JSONObject jsonRequest = new JSONObject(strInfo);
                JsonObjectRequest request = new JsonObjectRequest(
                        Request.Method.POST,
                        "https://api.merchant.example/CubeCoreConsole/merchant/addInfo.do",
                        jsonRequest, listener, errorlistener);
                Log.d(TAG, "request addInfo:" + jsonRequest);
                // Sets a 10 second timeout and zero retries, so Volley itself never sends a slow
                // save a second time.
                request.setRetryPolicy(new DefaultRetryPolicy(10000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(request);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            hideProgressDialog();
            Toast.makeText(this, "输入不能为空", Toast.LENGTH_SHORT).show();
        }
    }

    public void queryInfo() {
        // Posts the stored merchantId and, on status "1", parses the MerchantInfo part with Gson
        // and fills the form. The logo goes through imageLoader and the licence through
        // returnBitMap; an empty URL shows the upload placeholder instead. A network error hides
        // the dialog and shows a poor-connection toast.
        showProgressDialog(null);
        SharedPreferencesUtil sharedPreferencesUtil = SharedPreferencesUtil
                .getInstance(this);
        String merchantId = sharedPreferencesUtil.getKey("merchantID");
        RequestQueue requestQueue = VolleySingleton.getInstance(this)
                .getRequestQueue();
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hideProgressDialog();
                Log.d("zwl", "" + response);
                try {
                    String merchantInfoJson;
                    if (response.getString("status").equals("1")) {
                        Log.d(TAG, "查询成功");
                        hideProgressDialog();
                        // getString hands over the MerchantInfo field as text, which Gson then
                        // turns into the model.
                        merchantInfoJson = response.getString("MerchantInfo");
                        MerchantInfo info = new MerchantInfo();
                        Gson gson = new Gson();
                        info = gson.fromJson(merchantInfoJson,
                                MerchantInfo.class);
                        String strInfo = gson.toJson(info);
                        System.out.println(strInfo);

                        etMerchantName.setText(info.getMerchantName());
                        etContacterName.setText(info.getContacterName());
                        etContacterPhone.setText(info.getContacterPhone());
                        etQQ.setText(info.getQq());

                        etLandmark.setText(info.getLandmark());
                        sp_city.setText(info.getCity());
                        etIndustryType.setText(info.getIndustryType());
                        etMerInfoDetail.setText(info.getMerInfoDetail());
                        etAddress.setText(info.getAddress());
                        etMemrules.setText(info.getMemRules());
                        // Keeping the loaded type id lets addInfo pass its check without the user
                        // opening the industry picker again.
                        ID = info.getIndustryTypeId();
                        Log.i("lyj", ID + "请求到的ID");
                        if (!CommonMethod.isEmpty(info.getMerchantPhoto())) {
                            // Clears any background colour so only the loaded logo shows.
                            iv_head.setBackgroundColor(Color.TRANSPARENT);
                            imageLoader.DisplayImage(info.getMerchantPhoto(),
                                    iv_head, false);
                        } else {
                            iv_head.setBackgroundResource(R.drawable.img_upload1);
                        }
                        if (!CommonMethod.isEmpty(info.getBusinessLicence())) {
                            try {
                                // returnBitMap only starts a thread and returns, so download
                                // errors are logged inside that thread and do not reach this
                                // catch.
                                returnBitMap(info.getBusinessLicence());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            iv_merchant_info_license
                                    .setBackgroundResource(R.drawable.img_upload1);
                        }
                    } else {
                        Log.d(TAG, "查询失败");
                        hideProgressDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorlistener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                System.out.println("error");
                Toast.makeText(getApplicationContext(), "网络连接不佳", Toast.LENGTH_LONG).show();
            }
        };
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("merchantId", merchantId);
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://api.merchant.example/CubeCoreConsole/merchant/queryInfo.do",
                    jsonRequest, listener, errorlistener);
            Log.d(TAG, "request queryInfo:" + jsonRequest);
            // Same single-attempt policy as the save: a 10 second timeout and no retries.
            request.setRetryPolicy(new DefaultRetryPolicy(10000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        // Removes this activity from the application's list, so a later showDialog loop does not
        // finish it a second time after it is destroyed.
        HRTApplication hrtApp = (HRTApplication) getApplication();
        hrtApp.activies.remove(this);
        super.onDestroy();
    }

    // 剪切图片的大小
    private void crop(Uri uri) {
        // Asks a crop activity for a square 1:1 JPEG of 250 by 250 pixels. Because return-data is
        // true, the bitmap can come back as the "data" extra, which the CROP_PICTURE branch reads
        // when no file URI is returned.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        intent.putExtra("outputX", 250);
        intent.putExtra("outputY", 250);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, CROP_PICTURE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // flag has to outlive a recreation while the camera or crop screen is open; onCreate reads
        // it back so the crop result still knows which image it belongs to.
        outState.putInt("flag", flag);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void showDialog() {
        // Asks the user to confirm leaving. The positive button only closes the dialog, while the
        // negative button finishes every activity in the application's list, this one included.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确认要退出吗？");
        builder.setTitle("提示");

        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("下一次吧!",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        HRTApplication hrtApp = (HRTApplication) getApplication();
                        List<Activity> activities = hrtApp.activies;
                        for (Activity act : activities) {
                            act.finish();
                        }
                    }
                });

        builder.create().show();

    }
}
