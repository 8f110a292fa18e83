/*
 * Runs one screen for creating, editing or disabling a merchant coupon, with the mode chosen by
 * the "from" intent extra: ADD, NO_PUBLISH or ALREADY_PUBLISH. The coupon's fields live as strings
 * in the coupon Bundle. That Bundle is filled from defaults or from the details query, merged with
 * results from the fetch-ways and use-rules screens, and drawn into the text fields by updateView.
 * Saving or publishing runs submit, which checks dates and image, then sendRequest, which posts a
 * multipart form on a background thread. Volley calls handle details, delete and disable, and
 * every result goes to the handler, which shows toasts and navigates. Picking an image goes camera
 * or album, then crop, then a saved file recorded in imagePath.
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
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralvelix.shop.utils.CommonMethod;
import com.ralvelix.shop.utils.FormFile;
import com.ralvelix.shop.utils.ImageTools;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.ralvelix.shop.utils.cache.ImageLoader;
import com.ralvelix.shop.volley.VolleySingleton;
import com.sydetia.pos.activity.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for every registered view itself, dispatching on the view id in onClick.
 */
public class CouponCreateMainActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Endpoint chosen in onCreate for the current mode; sendRequest posts to it only in the ADD
	 * and NO_PUBLISH modes.
	 */
	private String requestURL = "";
	private EditText couponName;
	private EditText couponOrigAmount;
	private EditText couponCurrAmount;
	private EditText startDate;
	private EditText endDate;
	private EditText fetchWays;
	private EditText useRules;
	private EditText couponContent;
	private ImageView couponImg;
	/**
	 * Every value is a string under a key equal to the server parameter name. It is the only store
	 * for the fetch-way flags and rule values; names, amounts, dates and description are read back
	 * from the EditTexts when sending.
	 */
	private Bundle coupon = new Bundle();
	/**
	 * Stays null until a crop result or the default-image branch of submit writes a file; submit
	 * tests it for null in ADD mode.
	 */
	private String imagePath;
	/**
	 * Set to true only by the crop result; in NO_PUBLISH mode it decides whether the image file is
	 * uploaded along with the form.
	 */
	private boolean bImgChanged = false;
	/**
	 * Mode string from the intent; the handler, submit and sendRequest compare it with equals to
	 * pick navigation and the upload form.
	 */
	private String from;
	private TextView title;
	/**
	 * Used by submit to parse both date fields; text that does not match the pattern throws, and
	 * submit turns that into an error toast.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Lets the anonymous listeners and the handler reach the activity without qualifying this.
	 */
	private Context context = this;
	/**
	 * These request codes and CROP, TAKE_PICTURE and CHOOSE_PICTURE below have distinct values, so
	 * onActivityResult can switch on them.
	 */
	private static final int CROP_PICTURE = 14;
	private static final int GET_FETCH_WAYS = 15;
	private static final int GET_USE_RULES = 16;
	
	/**
	 * Handler message codes start at 1001 so they stay apart from the plain codes 0 and 1 that the
	 * handler also handles.
	 */
	private static final int MSG_GOT_COUPON_DETAILS     = 1001;
	private static final int MSG_DELETE_COUPON 			= 1002;						//删除优惠券结束
	private static final int MSG_LOAD_COUPON_IMG_SUCCESS = 1003;					//载入图片结束
	private static final int MSG_LOAD_COUPON_IMG_WRONGURL= 1004;                    //图片地址不正确
	private static final int MSG_LOAD_COUPON_IMG_IOEXCEPTION= 1005;                 //图片输出IO错误
	private static final int MSG_COUPON_SUBMIT_SUCCESS    = 1006;					//保存/发布优惠券成功
	private static final int MSG_FOBBIDEN_COUPON        = 1008;						//优惠券禁用成功

	/**
	 * Built during construction on the main thread, so messages sent from the worker thread in
	 * sendRequest are handled on the UI thread, where views and toasts may be touched.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs before every case, so each result, success or failure, ends whatever progress
			// display is showing.
			hideProgressDialog();
			switch(msg.what){
			case 0:
				finish();
				break;
			case 1:
				Toast.makeText(CouponCreateMainActivity.this,"网络传输出错",Toast.LENGTH_SHORT).show();
				break;
			case MSG_GOT_COUPON_DETAILS:
				// Server fields overwrite the same keys in the Bundle. updateView runs first, then
				// loadCouponImg reads the couponImage key that was just merged.
				coupon.putAll(msg.getData());
				updateView();
				loadCouponImg();
				break;
			case MSG_DELETE_COUPON:
				Toast.makeText(getApplicationContext(),"删除成功",Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_LOAD_COUPON_IMG_SUCCESS:
				try {
					// msg.obj must be a Bitmap; a wrong type or a failed set is only printed, not
					// shown to the user.
					couponImg.setImageBitmap((Bitmap)msg.obj);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
				case MSG_LOAD_COUPON_IMG_WRONGURL:
					Toast.makeText(getApplicationContext(),"优惠券图片地址错误",Toast.LENGTH_SHORT).show();
					break;
				case MSG_LOAD_COUPON_IMG_IOEXCEPTION:
					Toast.makeText(getApplicationContext(),"载入优惠券图片出错",Toast.LENGTH_SHORT).show();
					break;
			case MSG_COUPON_SUBMIT_SUCCESS:
				// sendRequest sets arg1 from couponPublishType: 0 after a save, 1 after a publish.
				if(msg.arg1 ==0){
					Toast.makeText(getApplicationContext(),"保存成功",Toast.LENGTH_SHORT).show();
				}else if(msg.arg1 ==1){
					Toast.makeText(getApplicationContext(),"发布成功",Toast.LENGTH_SHORT).show();
				}
				// CLEAR_TOP brings back the list screen for the mode; if it is already in the
				// task, it and everything above it, this screen included, are closed. An unknown
				// mode just finishes.
				if(from.equals("ADD")){
					Intent intent = new Intent(context, CouponManagementActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}else if (from.equals("NO_PUBLISH")) {
					Intent intent = new Intent(context, NoPublishCouponActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}else if (from.equals("ALREADY_PUBLISH")) {
					Intent intent = new Intent(context, AlreadyPublishCouponActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}else {
					finish();
				}
				break;
			case MSG_FOBBIDEN_COUPON:
				Toast.makeText(getApplicationContext(),"优惠券禁用完成",Toast.LENGTH_SHORT).show();
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_create_main);
		// Adds this activity to the application's activies list before any view is set up.
		HRTApplication hrtApplication = (HRTApplication)getApplication();
		hrtApplication.activies.add(this);

		title = (TextView) findViewById(R.id.title);
		couponName = (EditText) findViewById(R.id.coupon_name);
		couponOrigAmount = (EditText) findViewById(R.id.coupon_orig_amount);
		couponCurrAmount = (EditText) findViewById(R.id.coupon_curr_amount);
		startDate = (EditText) findViewById(R.id.start_date);
		endDate = (EditText) findViewById(R.id.end_date);
		fetchWays = (EditText) findViewById(R.id.fetch_ways);
		useRules = (EditText) findViewById(R.id.use_rules);
		couponContent = (EditText) findViewById(R.id.coupon_content);
		couponImg = (ImageView) findViewById(R.id.coupon_img);

		findViewById(R.id.btn_back).setOnClickListener(this);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Without a from extra, or with an unknown value, only a toast is shown: no endpoint,
		// listeners or data are set.
		if(bundle.containsKey("from")){
			from = bundle.getString("from");
			if (from.equals("NO_PUBLISH")) {  //从未发布优惠券列表单击进入

				// Edit mode uses the update endpoint and loads the existing coupon by id; the stop
				// button is hidden and every edit control gets a listener.
				requestURL = "https://www.shop-api.example/CubeCoreConsole/merchant/coupon/updateMerchantCoupon.do";

				String couponID = bundle.getString("couponID");
				queryCouponInfo(couponID);

				title.setText("编辑优惠券");
				findViewById(R.id.btn_delete).setOnClickListener(this);
				findViewById(R.id.coupon_save).setOnClickListener(this);
				findViewById(R.id.coupon_publish).setOnClickListener(this);
				findViewById(R.id.coupon_stop).setVisibility(View.GONE);
				fetchWays.setOnClickListener(this);
				useRules.setOnClickListener(this);
				startDate.setOnClickListener(this);
				endDate.setOnClickListener(this);
				couponImg.setOnClickListener(this);


			}else if(from.equals("ADD")) { //新建优惠券进入
				// Create mode hides delete and stop and fills coupon with defaults, so updateView
				// and the summary builders find every key they read.
				requestURL = "https://www.shop-api.example/CubeCoreConsole/merchant/coupon/addMerchantCoupon.do";
				findViewById(R.id.btn_delete).setVisibility(View.GONE);
				findViewById(R.id.coupon_save).setOnClickListener(this);
				findViewById(R.id.coupon_publish).setOnClickListener(this);
				findViewById(R.id.coupon_stop).setVisibility(View.GONE);
				fetchWays.setOnClickListener(this);
				useRules.setOnClickListener(this);
				startDate.setOnClickListener(this);
				endDate.setOnClickListener(this);
				couponImg.setOnClickListener(this);
                /*
                 * 初始化值
                 */
				coupon.putString("limitCount", "0");
				coupon.putString("isMerselfGiveout", "0");
				coupon.putString("startDate","");
				coupon.putString("isLimitGiveoutCount", "1");
				coupon.putString("couponName","");
				coupon.putString("couponPublishType", "");
				coupon.putString("isAmountBuy","1");
				coupon.putString("couponType",bundle.getString("couponType"));
				coupon.putString("getFrequnce", "0");
				coupon.putString("isPointExchange", "1");
				coupon.putString("merchantID", "");
				coupon.putString("endDate","");
				coupon.putString("couponContent","");
				coupon.putString("couponOrigAmount","");
				coupon.putString("isDonation", "1");
				coupon.putString("isAfterConsume","1");
				coupon.putString("couponID","");
				coupon.putString("couponImage","");
				coupon.putString("isFree","0");
				coupon.putString("couponCurrAmount","");
				coupon.putString("isRepeatGet","1");
				// Draws the blank fields and builds both summaries from the defaults. It also
				// applies the couponType rule that may hide the original amount.
				updateView();

			}else if (from.equals("ALREADY_PUBLISH")) { //从已发布优惠券列表进入,禁用
				// Read-only mode: save, publish and delete are hidden and every field is disabled.
				// The image gets no click listener, so only the stop button acts, through
				// fobiddenCoupon.
				requestURL = "https://www.shop-api.example/CubeCoreConsole/merchant/coupon/forbiddenCoupon.do";

				findViewById(R.id.btn_delete).setVisibility(View.GONE);
				findViewById(R.id.coupon_save).setVisibility(View.GONE);
				findViewById(R.id.coupon_publish).setVisibility(View.GONE);
				findViewById(R.id.coupon_stop).setOnClickListener(this);
				fetchWays.setEnabled(false);
				useRules.setEnabled(false);
				startDate.setEnabled(false);
				endDate.setEnabled(false);
				couponName.setEnabled(false);
				couponOrigAmount.setEnabled(false);
				couponCurrAmount.setEnabled(false);
				couponContent.setEnabled(false);

				title.setText("优惠券详情");

				String couponID = bundle.getString("couponID");
				queryCouponInfo(couponID);
			}
			else {
				Toast.makeText(getApplicationContext(), "未知from", Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(getApplicationContext(), "传入参数错误",Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_delete:
			// Uses the id stored in coupon, which only the details query fills; in ADD mode the
			// delete button is hidden.
			deleteCouponInfo(coupon.getString("couponID"));
			break;
		case R.id.coupon_img:
			showPicturePicker(this, true);
			break;
		case R.id.start_date:
			showDateDialog(startDate);
			break;
		case R.id.end_date:
			showDateDialog(endDate);
			break;
		case R.id.fetch_ways:
			Intent intent = new Intent(this,CouponCreateFetchWaysActivity.class);
			// Sends the whole coupon Bundle to the sub-screen; its result extras are merged back
			// in onActivityResult.
			intent.putExtras(coupon);
			startActivityForResult(intent, GET_FETCH_WAYS);
			break;
		case R.id.use_rules:
			Intent urIntent = new Intent(this,CouponCreateUseRulesActivity.class);
			urIntent.putExtras(coupon);
			startActivityForResult(urIntent, GET_USE_RULES);
			break;
		case R.id.coupon_save:
			// The publish type must be set before submit, since sendRequest sends it and maps it
			// to the success message.
			coupon.putString("couponPublishType","0");
			submit();
			break;
		case R.id.coupon_publish:
			coupon.putString("couponPublishType","1");
			submit();
			break;
		case R.id.coupon_stop:
			fobiddenCoupon(coupon.getString("couponID"));
			break;

		}
	}

	/**
	 * 查询审核状态
	 */
	private void VerifyMerStatus() {
		showProgressDialog(null);
		final SharedPreferencesUtil sharedPreferencesUtil = SharedPreferencesUtil.getInstance(this);
		final String uniqueId = sharedPreferencesUtil.getKey("merchantID");
		RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
		Listener<JSONObject> listener = new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				hideProgressDialog();
				try {
					if(response.getString("status").equals("1")){
						if(!response.getString("merstatus").equals("1")){
							String  msg ="";
							// 0:不通过 1:通过 3:未审核 2:审核中
							if ( response.getString("merstatus").equals("3")){
								msg="1、请上传证件：设置->上传证件\n2、请上传定位信息：设置->定位当前位置" +
										"\n3、审核通过后，优惠券功能、储值卡功能才能使用";
							}else if (response.getString("merstatus").equals("2")){
								msg="1、商户信息处于审核中，请耐心等待" +
										"\n2、如有问题请咨询，010-55550100";
							} else if (response.getString("merstatus").equals("0")){
						  	  msg = "审核未通过，未通过原因："+response.getString("returnReason")+"如有问题请咨询：010-55550100";
							  }
							AlertDialog.Builder builder = new AlertDialog.Builder(CouponCreateMainActivity.this );
							builder.setMessage( msg);
							builder.setNegativeButton("随便转转", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
								}
							});
							builder.setPositiveButton("联系客服", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
									Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:010-55550100" ));
									startActivity(intent);   //自动拨打电话
								}
							});
							builder.create().show();

						}else{
							sharedPreferencesUtil.putKey("merstatus",uniqueId+"1");  //缓存审核状态
							coupon.putString("couponPublishType", "1");
							submit();  //审核通过后提交
						}
					}else{
						Toast.makeText(getApplicationContext(),"查询失败！", 2).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					hideProgressDialog();
				}
			}
		};
		ErrorListener errorlistener = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				hideProgressDialog();
				System.out.println("error");
				Toast.makeText(getApplicationContext(), "网络连接不佳", Toast.LENGTH_LONG).show();
			}
		};
		try{
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("merchantID", uniqueId);
			Log.d("zwl",jsonRequest.toString());
			
			JsonObjectRequest request = new JsonObjectRequest(Method.POST, "https://www.shop-api.example/CubeCoreConsole/merchant/queryStatus.do", jsonRequest, listener, errorlistener);
			request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
			requestQueue.add(request);
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	protected static final int CHOOSE_PICTURE = 13;
	protected static final int TAKE_PICTURE = 11;
	/**
	 * CROP is the request code for both camera and album picks; its result is turned into a URI
	 * and handed to crop().
	 */
	protected static final int CROP = 12;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Cancel stops the chain. With a data intent, the album URI is resolved through
		// CommonMethod.imageuri. With null data, the URI is rebuilt from the temp file name that
		// showPicturePicker saved in the "temp" preferences.
		case CROP:
			// 裁剪
			if(resultCode==RESULT_CANCELED)
				return;
			Uri uri  = null;
			if (data != null) {
				uri = CommonMethod.imageuri(data.getData(),this);

			} else {
				SharedPreferences settings = getSharedPreferences("temp", MODE_PRIVATE);
				String tempName = settings.getString("tempName", "");
				File temp = new File(Environment.getExternalStorageDirectory(), tempName);

				uri=Uri.fromFile(temp);
			}
			crop(uri);
			break;
		// The cropped image is read from the path of the returned URI if present, else from the
		// "data" extra that crop() asked for with return-data.
		case CROP_PICTURE:// 取得裁剪后的图片
			Bitmap photo = null;

			if(resultCode==RESULT_CANCELED)
				return;
			if(data !=null){
				Uri photoUri = data.getData();
				if (photoUri != null) {
					photo = BitmapFactory.decodeFile(photoUri.getPath());
				}
				if (photo == null) {
					Bundle extra = data.getExtras();
					if (extra != null) {
						photo = (Bitmap) extra.get("data");
						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						photo.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
					}
				}
				// External storage is used when mounted, else the app cache directory. imagePath
				// is built from the same path and name passed to savePhotoToSDCard, the same name
				// that submit's default-image branch writes.
				String SDState = Environment.getExternalStorageState();
				String path = null;
				if(SDState.equals(Environment.MEDIA_MOUNTED))
				{
					path =Environment.getExternalStorageDirectory().getAbsolutePath();
				}else{
					path = getCacheDir().getAbsolutePath();
				}
				String name = "update";
				ImageTools.savePhotoToSDCard(photo,path,name);
				imagePath =path+ "/"+name+".jpg";

				couponImg.setImageBitmap(photo);
				// Marks the image for upload in NO_PUBLISH mode; the preview is set at once from
				// the decoded bitmap.
				bImgChanged = true;
			}
			break;
		case GET_FETCH_WAYS:
			// Only an OK result is merged; the returned extras overwrite coupon keys, then the
			// summary text is rebuilt.
			if(RESULT_OK==resultCode){
				coupon.putAll(data.getExtras());
				updateFetchWays();
			}
			break;
		case GET_USE_RULES:
			if(RESULT_OK==resultCode){
				coupon.putAll(data.getExtras());
				updateUseRules();
			}
			break;
		}
	}
	/**
	 * Copies coupon text into the fields and rebuilds both summaries. couponType must be present:
	 * "0" hides the original-amount field and its label, and submit later copies the current
	 * amount into it.
	 */
	private void updateView(){
		couponName.setText(coupon.getString("couponName"));
		couponCurrAmount.setText(coupon.getString("couponCurrAmount"));
		couponOrigAmount.setText(coupon.getString("couponOrigAmount"));
		startDate.setText(coupon.getString("startDate"));
		endDate.setText(coupon.getString("endDate"));
		couponContent.setText(coupon.getString("couponContent"));
		updateFetchWays();
		updateUseRules();
		if(coupon.getString("couponType").equals("0")){
			findViewById(R.id.coupon_orig_amount).setVisibility(View.GONE);
			findViewById(R.id.coupon_orig_amount_label).setVisibility(View.GONE);
			title.setText("代金券管理");
		}else if(coupon.getString("couponType").equals("1")){
			title.setText("特价券管理");
		}
	}
	/**
	 * Builds a comma-joined rule summary and drops the trailing comma. For example,
	 * isLimitGiveoutCount "0", limitCount "50" and getFrequnce "2" give the max-50 label, then the
	 * weekly label. A getFrequnce outside 0 to 3 is rewritten to "4" in coupon, so "4" is what
	 * gets sent.
	 */
	private void updateUseRules() {
		StringBuffer sb = new StringBuffer();
		//0：限制发放数量；1：不限制
		if(coupon.getString("isLimitGiveoutCount").equals("0") && coupon.getString("limitCount")!=null){
			sb.append("发放数量最大").append(coupon.getString("limitCount")).append("张,");
		}else{
			sb.append("发放数量不限").append(",");
		}
        //0：限领1张；1：每天限领1张；2：每周限领1张；3：每月限领1张；4：任意
		if(coupon.getString("getFrequnce").equals("0")){
			sb.append("限领1张").append(",");
		}else if(coupon.getString("getFrequnce").equals("1")){
			sb.append("每天限领1张").append(",");
		}else if(coupon.getString("getFrequnce").equals("2")){
			sb.append("每周限领1张").append(",");
		}else if(coupon.getString("getFrequnce").equals("3")){
			sb.append("每月限领1张").append(",");
		}else{
			coupon.putString("getFrequnce", "4");
			sb.append("任意领取").append(",");
		}
		if(sb.length()>0){
			sb.deleteCharAt(sb.length()-1);
		}
		useRules.setText(sb.toString());
	}
	/**
	 * Lists each fetch way whose flag is "0", in a fixed order. For example, isFree "0" and
	 * isDonation "0" give two labels joined by one comma. With no flag on, the field is empty. All
	 * six keys must exist in coupon.
	 */
	private void updateFetchWays() {
		StringBuffer sb = new StringBuffer();
		if(coupon.getString("isFree").equals("0")){
			sb.append("免费领取").append(",");
		}
		if(coupon.getString("isAmountBuy").equals("0")){
			sb.append("购买").append(",");
		}
		if(coupon.getString("isPointExchange").equals("0")){
			sb.append("积分换购").append(",");
		}
		if(coupon.getString("isAfterConsume").equals("0")){
			sb.append("消费返券").append(",");
		}
		if(coupon.getString("isMerselfGiveout").equals("0")){
			sb.append("商家赠送").append(",");
		}
		if(coupon.getString("isDonation").equals("0")){
			sb.append("会员转赠").append(",");
		}
		if(sb.length()>0){
			sb.deleteCharAt(sb.length()-1);
		}
		fetchWays.setText(sb.toString());
	}

	public void submit(){//提交保存修改
		// Start must be strictly before end. Equal dates fail the before test and are rejected,
		// and empty or unparsable text lands in the catch.
		String sd = startDate.getText().toString();
		String ed = endDate.getText().toString();
		try {
			if(!dateFormat.parse(sd).before(dateFormat.parse(ed))){
				Toast.makeText(this,"生效日期必须在失效日期之前", Toast.LENGTH_SHORT).show();
				return;
			}
		} catch (Exception e1) {
			Toast.makeText(this,"日期输入错误", Toast.LENGTH_SHORT).show();
			return;
		}

		// Merchant id and name come from the stored preferences at each submit, overwriting
		// whatever the details query put in coupon.
		final SharedPreferencesUtil sharedPreferencesUtil = SharedPreferencesUtil.getInstance(this);
		coupon.putString("merchantID", sharedPreferencesUtil.getKey("merchantID"));
		coupon.putString("creator",sharedPreferencesUtil.getKey("merchantName"));  //创造者
		// For type "0" the hidden original amount is set equal to the current amount, so
		// sendRequest still sends both values.
		if("0".equals(coupon.getString("couponType"))){
			couponOrigAmount.setText(couponCurrAmount.getEditableText().toString().trim());
		}

		// An empty description blocks sending, with only a toast.
		if("".equals(couponContent.getText().toString())){
			Toast.makeText(getApplicationContext(), "请输入优惠券描述", Toast.LENGTH_LONG).show();
		}
		else{
			// In create mode with no cropped image, the user is asked about a default. Yes writes
			// the default drawable to the same update.jpg location, then sends. No sends nothing.
			if(null==imagePath && from.equals("ADD")){
				new AlertDialog.Builder(this)
						.setTitle("提示")
						.setMessage("您还没设置优惠券的图片,是否使用默认的优惠券图片?")
						.setPositiveButton("是", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								//1.如果未选择优惠券图片使用默认
								//2.将默认的图片保存到sd卡
								String SDState = Environment.getExternalStorageState();
								String path = null;
								if(SDState.equals(Environment.MEDIA_MOUNTED))
								{
									path =Environment.getExternalStorageDirectory().getAbsolutePath();
								}else{
									path = context.getCacheDir().getAbsolutePath();
								}

								String name = "update";
								ImageTools.savePhotoToSDCard(BitmapFactory.decodeResource(
										getResources(),
										R.drawable.img_coupon_default),path,name);

								imagePath =path+"/"+name+".jpg";
								sendRequest();
							}
						})
						.setNegativeButton("否", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			}else{
				sendRequest();
			}
		}
	}

	/**
	 * Shows progress, then does the blocking upload on a new thread. The result is sent to the
	 * handler, which hides progress and reacts.
	 */
	private void sendRequest(){
		showProgressDialog(null);
		new Thread(
				new Runnable() {
					@Override
					public void run() {
						// Text fields are read from the views, trimmed; all flags and ids come
						// from coupon, so its keys must have been filled by defaults or the
						// details query.
						HashMap<String , String> params =new HashMap<String , String>();
						params.put("merchantID",coupon.getString("merchantID"));
						params.put("couponName",couponName.getEditableText().toString().trim());
						params.put("couponType",coupon.getString("couponType"));
						params.put("couponOrigAmount",couponOrigAmount.getEditableText().toString().trim());
						params.put("couponCurrAmount",couponCurrAmount.getEditableText().toString().trim());
						params.put("startDate",startDate.getEditableText().toString().trim());
						params.put("endDate",endDate.getEditableText().toString().trim());
						params.put("couponContent",couponContent.getEditableText().toString().trim());
						params.put("isFree",coupon.getString("isFree"));
						params.put("isAfterConsume",coupon.getString("isAfterConsume"));
						params.put("isMerselfGiveout",coupon.getString("isMerselfGiveout"));
						params.put("isPointExchange",coupon.getString("isPointExchange"));
						params.put("isAmountBuy",coupon.getString("isAmountBuy"));
						params.put("isLimitGiveoutCount",coupon.getString("isLimitGiveoutCount"));
						params.put("limitCount",coupon.getString("limitCount"));
						params.put("isDonation",coupon.getString("isDonation"));
						params.put("isRepeatGet",coupon.getString("isRepeatGet"));
						params.put("getFrequnce",coupon.getString("getFrequnce"));
						params.put("couponPublishType",coupon.getString("couponPublishType"));
						params.put("creator",coupon.getString("creator"));
						params.put("couponID",coupon.getString("couponID"));

						try {
							// Create always attaches the file at imagePath. Edit attaches it only
							// when bImgChanged, else posts the fields alone.
							if(from.equals("ADD")){
								FormFile formfile = new FormFile("update.jpg", new File(imagePath),"image" , null);
								FormFile.post(requestURL, params, formfile);
							}else if(from.equals("NO_PUBLISH")){
								if(bImgChanged){
									FormFile formfile = new FormFile("update.jpg", new File(imagePath),"image" , null);
									FormFile.post(requestURL, params, formfile);
								}else{
									FormFile.post(requestURL, params);
								}
							}
							// what is set only for publish types "0" and "1"; both map to
							// MSG_COUPON_SUBMIT_SUCCESS, with arg1 telling save from publish.
							Message msg=new Message();
							if("0".equals(coupon.getString("couponPublishType"))) {
								msg.what=MSG_COUPON_SUBMIT_SUCCESS;
								msg.arg1 =0;	//保存成功
							}else if ("1".equals(coupon.getString("couponPublishType"))){
								msg.what=MSG_COUPON_SUBMIT_SUCCESS;
								msg.arg1 =1;	//发布成功
							}

							handler.sendMessage(msg);
						} catch (Exception e) {
							// Any exception from the post, including a bad file, is reported as
							// message 1, the network-error toast.
							Message msg=new Message();
							msg.what=1;
							handler.sendMessage(msg);
						}
					}
				}
		).start();
	}
	/**
	 * 选择图片种类dialog
	 * @param context
	 * @param flag 是否剪切
	 */
	public void showPicturePicker(Context context,boolean flag) {

		// Both choices start with the CROP request code, so the chosen image always goes through
		// crop() before use.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle("图片来源");

		builder.setNegativeButton("取消", null);

		builder.setItems(new String[] { "拍照", "相册" },
				new DialogInterface.OnClickListener() {
			int REQUEST_CODE;

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// The camera writes to a new file named from the current time in milliseconds.
					// The previous temp file is deleted first, and the new name is committed
					// before the launch so the CROP branch can rebuild the URI when no data comes
					// back.
					Intent openCameraIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					REQUEST_CODE = CROP;
					SharedPreferences preferences = getSharedPreferences("temp", MODE_PRIVATE);
					String path = Environment.getExternalStorageDirectory().getAbsolutePath();
					String tempName = preferences.getString("tempName","");
					ImageTools.deletePhotoAtPathAndName(path,tempName);
					String fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("tempName", fileName);
					editor.commit();
					Uri imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), fileName));
					openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					startActivityForResult(openCameraIntent, REQUEST_CODE);
					break;

				case 1:
					// The album pick returns its URI in the result intent, which the CROP branch
					// resolves through CommonMethod.imageuri.
					Intent openAlbumIntent = new Intent(
							Intent.ACTION_GET_CONTENT);
					REQUEST_CODE = CROP;
					openAlbumIntent.setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							"image/*");
					startActivityForResult(openAlbumIntent, REQUEST_CODE);
					break;

				default:
					break;
				}

			}
		});

		builder.create().show();

	}
	/**
	 * Asks for a 4:3 crop at 400 by 300 pixels, the same ratio. return-data puts the bitmap in the
	 * "data" extra that the CROP_PICTURE branch falls back on.
	 */
	private void crop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");

		 // aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 4);
		intent.putExtra("aspectY", 3);

		 // outputX outputY 是裁剪图片宽高
		 intent.putExtra("outputX", 400);
		 intent.putExtra("outputY", 300);

		 intent.putExtra("outputFormat", "JPEG");
		 intent.putExtra("noFaceDetection", true);
		 intent.putExtra("return-data", true);

		 startActivityForResult(intent, CROP_PICTURE);
	}
	/**
	 * 查询优惠券详情
	 */
	private void queryCouponInfo(final String couponID){
		// Posts the coupon id and waits up to 30000 ms with no retry. Volley delivers the response
		// on the main thread, and the details are passed through the handler as
		// MSG_GOT_COUPON_DETAILS.
		final String url = "https://www.shop-api.example/CubeCoreConsole/merchant/coupon/queryMerCouponDetails.do";
		RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

		Listener<JSONObject> listener = new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					if(response.getString("status").equals("1")){
						JSONArray data=response.getJSONArray("data");     //对应返回的data节点
						// Only the first element of the data array is used; an empty array or a
						// missing key throws JSONException, which is only printed, so no details
						// message is sent.
						JSONObject coupon = (JSONObject) data.get(0);

						hideProgressDialog();
						Bundle gotCoupon = new Bundle();

						// Maps 21 Bundle keys to JSON keys; each pair is identical here, but the
						// table would allow renaming a server field.
						String[][] keysMap = {
								{"limitCount","limitCount"},                      //发放规则里优惠券总发放数量
								{"isMerselfGiveout","isMerselfGiveout"},
								{"startDate","startDate"},
								{"isLimitGiveoutCount","isLimitGiveoutCount"},
								{"couponName","couponName"},
								{"couponPublishType","couponPublishType"},
								{"isAmountBuy","isAmountBuy"},
								{"couponType","couponType"},                     //0 代金券, 1 特价券
								{"getFrequnce","getFrequnce"},                   //领取频率
								{"isPointExchange","isPointExchange"},
								{"merchantID","merchantID"},
								{"endDate","endDate"},
								{"couponContent","couponContent"},
								{"couponOrigAmount","couponOrigAmount"},
								{"isDonation","isDonation"},
								{"isAfterConsume","isAfterConsume"},
								{"couponID","couponID"},
								{"couponImage","couponImage"},                  //优惠券图片路径
								{"isFree","isFree"},
								{"couponCurrAmount","couponCurrAmount"},
								{"isRepeatGet","isRepeatGet"}
						};
						for(int i=0;i<keysMap.length;i++){
							// Each value is turned into a string by concatenation. For example, a
							// numeric 50 becomes "50", and a JSON null becomes "null".
							gotCoupon.putString(keysMap[i][0], ""+coupon.get(keysMap[i][1]));
						}
						Message msg = new Message();
						msg.what = MSG_GOT_COUPON_DETAILS;
						msg.setData(gotCoupon);
						handler.sendMessage(msg);
					}else{
						hideProgressDialog();
						Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		ErrorListener errorlistener = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				hideProgressDialog();
				Toast.makeText(getApplicationContext(), "未知错误", Toast.LENGTH_SHORT).show();
			}
		};
		try{
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("couponID", couponID);

			JsonObjectRequest request = new JsonObjectRequest(Method.POST, url, jsonRequest, listener, errorlistener);
			request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
			requestQueue.add(request);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 删除优惠券详情
	 */
	private void deleteCouponInfo(final String couponID){
		// On status "1" the handler shows the success toast and finishes; any other status shows
		// the server's message.
		String url = "https://www.shop-api.example/CubeCoreConsole/merchant/coupon/deleteCoupon.do";
		RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if(response.getString("status").equals("1")){
						Message msg = new Message();
						msg.what = MSG_DELETE_COUPON;
						handler.sendMessage(msg);
					}else{
						hideProgressDialog();
						Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		ErrorListener errorlistener = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				hideProgressDialog();
				Toast.makeText(getApplicationContext(), "未知错误", Toast.LENGTH_SHORT).show();
			}
		};
		try{
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("couponID", couponID);

			JsonObjectRequest request = new JsonObjectRequest(Method.POST, url, jsonRequest, listener, errorlistener);
			request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
			requestQueue.add(request);
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 载入优惠券对应的图片
	 */
	private void loadCouponImg(){
		// Hands the couponImage URL from the details to the shared ImageLoader, which fills
		// couponImg.
		ImageLoader loader = ImageLoader.getInstance(getApplicationContext());
		loader.DisplayImage(coupon.getString("couponImage"), couponImg, false);

	}
	/**
	 * 优惠券禁用
	 */
	private void fobiddenCoupon(final String couponID) {
		// Posts the coupon id to the forbid endpoint with a 30000 ms timeout and no retry. On
		// success, MSG_FOBBIDEN_COUPON makes the handler toast and finish.
		String url = "https://www.shop-api.example/CubeCoreConsole/merchant/coupon/forbiddenCoupon.do";
		RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if(response.getString("status").equals("1")){
                        hideProgressDialog();

						Message msg = new Message();
						msg.what = MSG_FOBBIDEN_COUPON;
						handler.sendMessage(msg);

					}else{
						hideProgressDialog();
						Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		ErrorListener errorlistener = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				hideProgressDialog();
				Toast.makeText(getApplicationContext(), "未知错误", Toast.LENGTH_SHORT).show();
			}
		};
		try{
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("couponID", couponID);

			JsonObjectRequest request = new JsonObjectRequest(Method.POST, url, jsonRequest, listener, errorlistener);
			request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
			requestQueue.add(request);
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
