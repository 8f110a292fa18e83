/*
 * Collects a merchant's registration details, a device serial and five photos, checks that each
 * one is filled, then posts them as a multipart form on a background thread. A tap on a preview
 * slot records the slot number in `order` and opens the camera. The capture result is scaled,
 * compressed and saved under a fixed per-slot name, and that path fills one of five path fields
 * that the submit step reads. The bank branch and its number come back from SelectBankHHActivity
 * through onActivityResult. When the form call reports success, the returned MID, TID and SN go
 * out in a second JSON request through Volley, and its answer is shown in a dialog or toast; the
 * `canUpload` flag keeps a second submit from starting while one is running.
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
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificateActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = CertificateActivity.class
			.getSimpleName();
	private LinearLayout ibBack;
	private TextView tv_confirm;//确定上传
	private Context context;


	protected static final int TAKE_PICTURE = 11;
	/**
	 * Request code for every picture request made in showPicturePicker; onActivityResult handles
	 * photo results only under this code.
	 */
	protected static final int CROP = 12;
	protected static final int CHOOSE_PICTURE = 13;
	private static final int CROP_PICTURE = 14;
	private static final int PHOTO_REQUEST_CUT = 0;
	
	/** 支付机构行号选择 */
	
	private List<String> myStr = new ArrayList<String>();
	private AutoCompleteTextView actv_auto_zhifuxitonghanghao;
	private ArrayAdapter<String> aa;
	/**
	 * Request code for the branch selection screen; its result fills tv_select_zhihang,
	 * tv_zhifuxitonghanghao and yinhanxitonghanghao.
	 */
	private static final int PAY_NUM = 1001;
	private TextView tv_zhifuxitonghanghao;//支付系统行号
	/** 查询 选择支付行号  */
	private TextView tv_select_zhihang;//支付机构
	
	/** 选择支付支行信号 */
	private RelativeLayout rl_select_zhifuhanghao;
	
	private ImageLoader imageLoader;// 图片加载类

	private String newPicUrl;
	String fileName;

	private InputMethodManager manager;
	/**
	 * Raw payment system bank number taken from the payNum extra and sent as payBankId; it stays
	 * at its initial value until a branch is chosen.
	 */
	private String yinhanxitonghanghao = "";
	/**
	 * Message codes for myHandler; this class only ever sends FAILED.
	 */
	private final int SUCCESS = 1;
	private final int FAILED = 2;
	/**
	 * Holds the message of the last validation check that failed.
	 */
	private String flag;

	private Button bt_sn;//手动上传sn号
	private Button btnUpload;

	private EditText et_js;//结算账户
	private EditText et_branch_bank;

	private String bluetoothName;
	private String sn;
	private EditText et_bank_num;//银行账号
	private EditText et_connect;//联系人
	private EditText et_connect_num;//联系电话
	protected String merstatus;
	private TextView tv_sn;//SN号
	private EditText et_mer_name;//商户名称
	/**
	 * Photo slot, "1" to "5", that the pending camera result belongs to. It is saved in
	 * onSaveInstanceState because the activity may be rebuilt while the camera is open.
	 */
	private String order;
	private EditText et_cardID;//身份证号

	/**
	 * Saved photo paths, one per slot, set only in onActivityResult; submit refuses while any of
	 * them is null or empty.
	 */
	private String legalUploadFile;
	private String materialUpLoadFile;
	private String materialUpLoad1File;
	private String materialUpLoad2File;
	private String bupLoadFile;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_certificate);

		// Registers this screen in the application's activity list; onDestroy removes it again.
		HRTApplication hrtApp = (HRTApplication) getApplication();
		hrtApp.activies.add(this);

		context = this;
		if (savedInstanceState != null) {
			// 相机打开期间页面被重建时，恢复正在拍照的位置
			order = savedInstanceState.getString("order");
		}
		
		tv_zhifuxitonghanghao = (TextView) findViewById(R.id.tv_zhifuxitonghanghao);
		tv_select_zhihang = (TextView) findViewById(R.id.tv_select_zhihang);

		/**  确定 返回*/
		tv_confirm = (TextView) findViewById(R.id.tv_confirm);
		tv_confirm.setOnClickListener(this);
		ibBack = (LinearLayout) findViewById(R.id.ib_back);
		ibBack.setOnClickListener(this);
		
		/**  支付行号 选择*/
		rl_select_zhifuhanghao = (RelativeLayout) findViewById(R.id.rl_select_zhifuhanghao);
		rl_select_zhifuhanghao.setOnClickListener(this);

		/** 联系地址*/
		et_connect_address = (EditText) findViewById(R.id.et_connect_address);
		
		/** 营业执照注册号*/
		et_yingyezhizhaozhucehao = (EditText) findViewById(R.id.et_yingyezhizhaozhucehao);

		/** 身份证号*/
		et_cardID = (EditText) findViewById(R.id.et_cardID);
		/** 商户名称*/
		et_mer_name = (EditText) findViewById(R.id.et_mer_name);
		/** 结算账户名*/
		et_js = (EditText) findViewById(R.id.et_js);
		/** 银行账号*/
		et_bank_num = (EditText) findViewById(R.id.et_bank_num);
		/** 联系人*/
		et_connect = (EditText) findViewById(R.id.et_connect);
		/** 联系电话*/
		et_connect_num = (EditText) findViewById(R.id.et_connect_num);
		/** SN号*/
		tv_sn = (TextView) findViewById(R.id.tv_sn);
		/**获取SN号*/
		bluetoothName = SharedPreferencesUtil.getInstance(context).getKey("bluetoothName");
		// For the M35 bluetooth device the serial is the text after the last '-', so "M35-ABC123"
		// gives "ABC123"; with no '-', lastIndexOf returns -1 and the whole name is kept. The
		// device connection is closed once the serial has been read.
		if(bluetoothName != null){
			if(PubString.currentDevice == PubString.DEVICE.M35_BLUETOOTH) {
				sn = bluetoothName.substring(bluetoothName.lastIndexOf("-") + 1, bluetoothName.length());
			} else {
				sn = bluetoothName;
			}
			tv_sn.setText(sn);
			
			/**关闭连接*/
			PubString.mposConnect.closeDevice();
		}
		
		
		/**手动上传的sn*/
		bt_sn = (Button) findViewById(R.id.bt_sn);
		bt_sn.setOnClickListener(this);
		
		//图片展示处
		findViewById(R.id.image_prev1).setOnClickListener(this);
		findViewById(R.id.image_prev2).setOnClickListener(this);
		findViewById(R.id.image_prev3).setOnClickListener(this);
		findViewById(R.id.image_prev4).setOnClickListener(this);
		findViewById(R.id.image_prev5).setOnClickListener(this);
		imageLoader = ImageLoader.getInstance(context);

	}
	

	@Override
	public void onClick(View v) {
		// Routes every click on this screen: back, submit, manual SN, branch selection and the
		// five photo slots.
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;
		case R.id.tv_confirm:
			// The checks run in a fixed order and stop at the first empty one, showing its
			// message. The confirm dialog appears only after all sixteen text and photo checks
			// pass.
			if (TextUtils.isEmpty(tv_select_zhihang.getText().toString().trim())) {
				flag = "支付银行不能为空";
				Toast.makeText(getApplicationContext(), flag, Toast.LENGTH_LONG).show();
			} else if (TextUtils.isEmpty(tv_zhifuxitonghanghao.getText().toString().trim())) {
				flag = "支付系统行号不能为空";
				Toast.makeText(getApplicationContext(), flag, Toast.LENGTH_LONG).show();
			} else if (TextUtils.isEmpty(tv_sn.getText().toString().trim())) {
				flag = "SN不能为空";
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
			} else if (TextUtils.isEmpty(et_connect_num.getText().toString()
					.trim())) {
				flag = "联系电话不能为空";
				Toast.makeText(getApplicationContext(), flag, Toast.LENGTH_LONG)
						.show();
			} else if (TextUtils.isEmpty(legalUploadFile)) {
				flag = "身份证正面不能为空";
				Toast.makeText(getApplicationContext(), flag, Toast.LENGTH_LONG).show();
			} else if (TextUtils.isEmpty(materialUpLoadFile)) {
				flag = "身份证反面不能为空";
				Toast.makeText(getApplicationContext(), flag, Toast.LENGTH_LONG).show();
			} else if (TextUtils.isEmpty(materialUpLoad1File)) {
				flag = "个人照片不能为空";
				Toast.makeText(getApplicationContext(), flag, Toast.LENGTH_LONG).show();
			}else if (TextUtils.isEmpty(materialUpLoad2File)) {
				flag = "银行卡照片不能为空";
				Toast.makeText(getApplicationContext(), flag, Toast.LENGTH_LONG).show();
			} else if (TextUtils.isEmpty(bupLoadFile)) {
				flag = "营业执照照片不能为空";
				Toast.makeText(getApplicationContext(), flag, Toast.LENGTH_LONG).show();
			} else if (TextUtils.isEmpty(et_connect_address.getText().toString().trim())) {
				flag = "联系地址不能为空";
				Toast.makeText(getApplicationContext(), flag, Toast.LENGTH_LONG).show();
			} else if (TextUtils.isEmpty(et_yingyezhizhaozhucehao.getText().
					toString().trim())) {
				flag = "营业执照注册号不能为空";
				Toast.makeText(getApplicationContext(), flag, Toast.LENGTH_LONG).show();
			}else {
				/**提交*/
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("温馨提示：");
				builder.setMessage("报单信息只能上传一次，请仔细查看是否有误");
				builder.setPositiveButton("确定上传",new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Upload runs on its own thread because FormFile.post is called
						// synchronously inside upload(), and Android does not allow network calls
						// on the main thread.
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								try {
									showProgressDialog("");
									// canUpload blocks a second upload while one is running.
									// upload() sets it back to true on both the normal and the
									// exception path.
									if(canUpload){
										canUpload =false;
										upload();
									}
								} catch (Exception e) {
									canUpload = true;
									hideProgressDialog();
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
		case R.id.bt_sn://手动上传的SN
			// When this screen comes back to the foreground, onResume rereads the stored device
			// name and refreshes tv_sn.
			Intent intent = new Intent(this,UplodSnActivity.class);
			startActivity(intent);
			break;

		case R.id.rl_select_zhifuhanghao:
			/**  跳转选择行号页面*/
			Intent intentBank = new Intent(this, SelectBankHHActivity.class);
			// The chosen branch returns in onActivityResult under PAY_NUM.
			startActivityForResult(intentBank, PAY_NUM);
			break;
		case R.id.image_prev1:
			// The slot must be recorded before the picker opens, because the camera result carries
			// no slot of its own.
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
		// This path leaves `order` as it was, so its result lands in the last slot chosen.
		case R.id.iv_picture:
			showPicturePicker(this, true);
			break;
		default:
			break;
		}
	}

	/**
	 * 选择照片来源
	 */
	public void showPicturePicker(Context context, boolean isCrop) {
		// The dialog offers a single "拍照" item, which starts the camera with the output file fixed
		// in advance.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("图片来源");
		builder.setNegativeButton("取消", null);
		builder.setItems(new String[] { "拍照" }, new DialogInterface.OnClickListener() {
			int REQUEST_CODE;// 请求码

			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// 系统常量， 启动相机的关键
					Intent openCameraIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// Both sources use CROP, so onActivityResult handles their results the same
					// way.
					REQUEST_CODE = CROP;
					// 删除上一次拍照的临时照片
					SharedPreferences sharedPreferences = getSharedPreferences("temp", Context.MODE_PRIVATE);
					// Deletes the file named by the previous capture before a new name replaces
					// it, so at most one temporary photo stays in external storage.
					ImageTools.deletePhotoAtPathAndName(Environment.getExternalStorageDirectory().getAbsolutePath(), sharedPreferences.getString("tempName", ""));
					// A millisecond timestamp keeps each capture's temporary name distinct.
					String fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("tempName", fileName);
					// commit() writes synchronously, so the name is stored before the camera
					// starts. onActivityResult reads it back when the returned intent is null.
					editor.commit();
					Uri imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), fileName));
					openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri); // 指定调用相机拍照后照片的储存路径
					startActivityForResult(openCameraIntent, REQUEST_CODE);
					break;
				case 1:// 相册中获取
					Intent openAlbumIntent = new Intent(
							Intent.ACTION_GET_CONTENT);
					REQUEST_CODE = CROP;
					openAlbumIntent.setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							"image/*");
					startActivityForResult(openAlbumIntent, REQUEST_CODE);
					break;
				}
			}
		});
		builder.create().show();
	}
	/// 拼接的参数值
	private void upload() {
		// One FormFile per photo path. new File throws NullPointerException on a null path, but
		// onClick calls here only after all five paths have passed the empty check.
		FormFile formfile1 = new FormFile("legalUploadFileName", new File(
				legalUploadFile),
				"legalUploadFile",
				null);
		FormFile formfile2 = new FormFile("materialUpLoad", new File(
				materialUpLoadFile),
				"materialUpLoadFile",
				null);
		FormFile formfile3 = new FormFile("materialUpLoad1", new File(
				materialUpLoad1File),
				"materialUpLoad1File",
				null);
		FormFile formfile4 = new FormFile("materialUpLoad2", new File(
				materialUpLoad2File),
				"materialUpLoad2File",
				null);
		FormFile formfile5 = new FormFile("bupLoadFile", new File(
				bupLoadFile),
				"bupLoadFile",
				null);

		// Text values are trimmed the same way the validation in onClick trimmed them; the keys
		// are the server's form field names.
		Map<String, String> params = new HashMap<String, String>();
		params.put("sn", tv_sn.getText().toString().trim());
		params.put("legalNum", et_cardID.getText().toString().trim());
		params.put("rname", et_mer_name.getText().toString().trim());
		params.put("bankAccName", et_js.getText().toString().trim());
		params.put("bankAccNo", et_bank_num.getText().toString().trim());
		params.put("contactPerson", et_connect.getText().toString().trim());
		params.put("contactPhone", et_connect_num.getText().toString().trim());
		params.put("bankBranch", tv_select_zhihang.getText().toString().trim());
		params.put("payBankId", yinhanxitonghanghao);
		params.put("raddr", et_connect_address.getText().toString().trim());//联系地址
		params.put("bno", et_yingyezhizhaozhucehao.getText().toString().trim());//营业执照注册号
		try {
			Log.d("zwl",params.toString());
			// 申请证书
			String data = FormFile.post(
					Constant.uploadCertInfo(), params,
					new FormFile[] { formfile1, formfile2,formfile3, formfile4,formfile5

					});

			// The flag is reset and the progress dialog hidden before parsing, so a malformed
			// reply still allows the next submit.
			canUpload = true;
			hideProgressDialog();
			Log.d("aibing",data);
			JSONObject jsonObject = new JSONObject(data);
			// A reply without a boolean "success" throws JSONException, which the catch below
			// reports as "网络连接不佳".
			boolean status = jsonObject.getBoolean("success");
			if (status) {
				// On success the terminal data goes to the second request, whose Volley callbacks
				// run on the main thread.
				this.sendResultToHyb(jsonObject);
			}else {
				// The failure text goes through myHandler because this code runs on the worker
				// thread, and the toast must be shown on the main thread.
				Message m = new Message();
				m.what = FAILED;
				m.obj = jsonObject.getString("msg");
				myHandler.sendMessage(m);
			}
		} catch (Exception e) {
			canUpload = true;
			hideProgressDialog();
			e.printStackTrace();
			myHandler.sendMessage(myHandler.obtainMessage(FAILED, "网络连接不佳"));
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there,
	 * and the upload thread can post its toasts through it.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				Toast.makeText(CertificateActivity.this, "注册成功！",Toast.LENGTH_LONG).show();
				break;
			case FAILED:
				// FAILED messages always carry a String in obj, either the server's "msg" or a
				// fixed text.
				Toast.makeText(CertificateActivity.this, msg.obj.toString(),Toast.LENGTH_LONG).show();
				break;
			}
			super.handleMessage(msg);
		}
	};
	private EditText et_yingyezhizhaozhucehao;//营业执照注册号
	private EditText et_connect_address;//联系地址
	
	private EditText etCode;
	private Button btnNotice;
	private EditText etNotice;
	private ImageView ivPicture;
	private String certificationID = "";
	/**
	 * Starts true; it is set false when an upload begins and back to true on every exit path of
	 * upload().
	 */
	private boolean canUpload = true;

	
	/**
	 * 将申请结果中的终端信息提交到终端登记接口
	 * @param json
	 */
	private void sendResultToHyb(JSONObject json) {
		// The request is built from the first element of the reply's "obj" array: MID, TID and SN
		// become mid, tid and terminateSn, agentId is fixed at "0", and merchantID comes from
		// stored preferences. If any key is missing, an error is shown and no request is sent.
		JSONObject rqJson = new JSONObject();
		try {
			JSONObject obj = json.getJSONArray("obj").getJSONObject(0);
			rqJson.put("mid", obj.getString("MID"));
			rqJson.put("tid", obj.getString("TID"));
			rqJson.put("terminateSn", obj.getString("SN"));

			rqJson.put("agentId", "0");
			rqJson.put("merchantID", SharedPreferencesUtil.getInstance(this).getKey("merchantID"));

		} catch (Exception e1) {
			myHandler.sendMessage(myHandler.obtainMessage(FAILED, "返回参数解析出错"));
			hideProgressDialog();
			return;
		}

		// Before checking status, the listener stores MID from the first reply under "mid". A
		// status of "0" means success and opens a dialog; any other value shows the returned
		// message.
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				String status = "";
				String message = "";
				try {
					JSONObject obj = json.getJSONArray("obj").getJSONObject(0);
					SharedPreferencesUtil.getInstance(CertificateActivity.this).putKey("mid", obj.getString("MID"));
					// The second reply must carry string "status" and "message" keys, or the
					// parse-error toast is shown instead.
					status = jsonObject.getString("status");
					message = jsonObject.getString("message");
				} catch (Exception e) {
					Toast.makeText(context, "返回信息解析错误", Toast.LENGTH_SHORT).show();
					hideProgressDialog();
					return;
				}
				if ("0".equals(status)) {
					// 上传成功
					JSONObject obj = null;
					try {
						obj = json.getJSONArray("obj").getJSONObject(0);

						SharedPreferencesUtil.getInstance(CertificateActivity.this).putKey("mid", obj.getString("MID"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(
							CertificateActivity.this);
					builder.setMessage("上传成功");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				} else {
					// 上传失败
					Toast.makeText(context, message, Toast.LENGTH_SHORT)
							.show();
				}
				hideProgressDialog();
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Toast.makeText(context, "网络连接不佳", Toast.LENGTH_SHORT).show();
				hideProgressDialog();
			}
		};
		// The request is queued on the shared Volley queue, which delivers listener or
		// errorListener on the main thread; both of them hide the progress dialog.
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.POST, "https://www.terminal-service.example/CubeCoreConsole/mpos/insertTerminal.do", rqJson,
				listener, errorListener);
		VolleySingleton.getInstance(this).addRequestQueue(
				jsonObjectRequest);
	}

	/**
	 * 拍照后回调，压缩保存并显示图片
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		case CROP://拍照
			// Any result other than RESULT_CANCELED is treated as a photo. A cancelled capture
			// leaves every stored path and preview unchanged.
			if (resultCode != RESULT_CANCELED) {
				Uri uri = null;
				// A result that carries data is resolved through CommonMethod.imageuri; when the
				// intent is null, the photo is read from the temporary file named in the "temp"
				// preferences.
				if (data != null) {
					uri = CommonMethod.imageuri(data.getData(),this);
				} else {
					// 从临时SharedPreferences里面取出保存的文件名
					SharedPreferences sharedPreferences = getSharedPreferences("temp", Context.MODE_PRIVATE);
					String tempName = sharedPreferences.getString("tempName", "");
					uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), tempName));
				}
				
				// 图片保存目录
				String picDir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? Environment.getExternalStorageDirectory().getAbsolutePath() : getCacheDir().getAbsolutePath();
				String picPath = CommonMethod.getPathFromPhoto(getApplicationContext(), uri);
				// 读取图片旋转角度信息，用于修正图片方向
				int degree = CommonMethod.readPictureDegree(picPath);
				// The image is decoded through ImageTools.getimage with the arguments 400 and 480,
				// then compressed again before it is saved.
				Bitmap bm = ImageTools.getimage(picPath, 400, 480);
				bm = ImageTools.compressImage(bm);

				// The slot chooses a fixed file name and path field. For example, order "3" gives
				// materialUpLoad1, the path picDir + "/materialUpLoad1.jpg" and
				// materialUpLoad1File, so retaking a slot writes to the same name again.
				switch(Integer.parseInt(order)) {
				case 1:
					fileName= "legalUploadFileName";
					// 生成新的图片地址
					newPicUrl = picDir + "/"+fileName+".jpg";
					legalUploadFile = newPicUrl;
					break;
				case 2:
					fileName = "materialUpLoad";
					// 生成新的图片地址
					newPicUrl = picDir + "/"+fileName+".jpg";
					materialUpLoadFile = newPicUrl;
					break;
				case 3:
					fileName= "materialUpLoad1";
					// 生成新的图片地址
					newPicUrl = picDir + "/"+fileName+".jpg";
					materialUpLoad1File = newPicUrl;
					break;
				case 4:
					fileName = "materialUpLoad2";
					// 生成新的图片地址
					newPicUrl = picDir + "/"+fileName+".jpg";
					materialUpLoad2File = newPicUrl;
					break;
				case 5:
					fileName = "bupLoadFile";
					// 生成新的图片地址
					newPicUrl = picDir + "/"+fileName+".jpg";
					bupLoadFile = newPicUrl;
					break;
				}
				// The preview is decoded back from newPicUrl, the path now held by the slot's
				// field. It is rotated by the degree read from the original photo; this rotation
				// is applied only to the preview bitmap.
				ImageTools.savePhotoToSDCard(bm, picDir, fileName);
				Bitmap bitmap = BitmapFactory.decodeFile(newPicUrl);
				bm =CommonMethod.rotaingImageView(degree, bitmap);
				// 显示
				switch(Integer.parseInt(order)) {
				case 1:
					((ImageView) findViewById(R.id.image_prev1)).setImageBitmap(bm);
					break;
				case 2:
					((ImageView) findViewById(R.id.image_prev2)).setImageBitmap(bm);
					break;
				case 3:
					((ImageView) findViewById(R.id.image_prev3)).setImageBitmap(bm);
					break;
				case 4:
					((ImageView) findViewById(R.id.image_prev4)).setImageBitmap(bm);
					break;
				case 5:
					((ImageView) findViewById(R.id.image_prev5)).setImageBitmap(bm);
					break;
				}
				break;
			}
			// Returning here skips super.onActivityResult for camera results, whether they were
			// cancelled or not.
			return;
		case PAY_NUM:
			// Only RESULT_OK updates the screen. The raw payNum is kept for payBankId, and the
			// label shows it after a prefix.
			if (resultCode == RESULT_OK) {
				tv_select_zhihang.setText(data.getStringExtra("payName"));
				tv_zhifuxitonghanghao.setVisibility(View.VISIBLE);
				yinhanxitonghanghao = data.getStringExtra("payNum");
				tv_zhifuxitonghanghao.setText("银行系统行号："+data.getStringExtra("payNum"));
			}
			break;
		default:
			break;
		}
		// Reached only for PAY_NUM and for request codes this class does not handle.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 从应用的页面列表中移除当前页面
	 */
   @Override
	protected void onDestroy() {
		// Pairs with the add in onCreate, so a destroyed screen does not stay in the application's
		// list.
		HRTApplication hrtApp = (HRTApplication) getApplication();
		hrtApp.activies.remove(this);

		super.onDestroy();
	}
	
   /**
    * Keeps the slot number so that a camera result arriving after the screen is recreated still
    * reaches the right slot; onCreate restores it.
    */
   @Override
   protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	outState.putString("order", order);
   }

   @Override
   protected void onResume() {
	super.onResume();

	// Repeats the serial derivation from onCreate each time the screen returns to the foreground,
	// and closes the device connection again whenever a name is stored.
	bluetoothName = SharedPreferencesUtil.getInstance(context).getKey("bluetoothName");
	if(bluetoothName != null){
		if(PubString.currentDevice == PubString.DEVICE.M35_BLUETOOTH) {
			sn = bluetoothName.substring(bluetoothName.lastIndexOf("-") + 1, bluetoothName.length());
		} else {
			sn = bluetoothName;
		}
		tv_sn.setText(sn);
		
		/**关闭连接*/
		PubString.mposConnect.closeDevice();
	}

   }
   
   /**
    * Adds nothing beyond the base behaviour.
    */
   @Override
   protected void onStart() {
	super.onStart();
   }

}
