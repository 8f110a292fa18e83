/*
 * Shows the outcome of sign-in, sale or void from the intent extras and, after a successful sale
 * or void, stores the slip picture and its record through UplodUtil for a later upload. A
 * successful member sale that returns a voucher also opens VoucherActivity on top.
 */
package com.sydetia.pos.activity;

import DorroVo.DatabseDao;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvelix.shop.R;
import com.ralvelix.shop.VoucherActivity;
import com.sydetia.pos.data.T_TRANS_OBJECT;
import com.sydetia.pos.utils.PubString;

/**
 * 交易结果: sign-in ("type" 0), sale (1) or void (2), success ("result" 0) or failure, with the
 * reason ("code"). A successful sale or void is kept as a slip (picture and transaction) for the
 * upload; a member sale that returns a coupon goes on to VoucherActivity.
 */
public class CompeleteActivity extends BaseActivity {

	private ImageView result;
	private TextView text_reuslt;
	private TextView text_reason;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mpos_complete);
		result = (ImageView) findViewById(R.id.result);
		text_reuslt = (TextView) findViewById(R.id.text_reuslt);
		text_reason = (TextView) findViewById(R.id.text_reason);

		Intent intent = getIntent();
		String type = intent.getStringExtra("type");
		boolean success = "0".equals(intent.getStringExtra("result"));
		// Any type other than "1" or "2", including a missing one, is shown as sign-in.
		String name = "1".equals(type) ? "消费" : "2".equals(type) ? "撤销" : "签到";
		text_reuslt.setText(name + (success ? "成功" : "失败"));
		result.setImageResource(success ? R.drawable.success : R.drawable.failed);
		String code = intent.getStringExtra("code");
		text_reason.setText(code == null ? "" : code);

		if (success && ("1".equals(type) || "2".equals(type))) {
			// inv_num defaults to 0 when the extra is missing.
			saveSlip(intent.getIntExtra("inv_num", 0));
		}
		if (success && "1".equals(intent.getStringExtra("sale_type"))
				&& intent.getBooleanExtra("isreturnvoucher", false)) {
			Intent voucher = new Intent(this, VoucherActivity.class);
			voucher.putExtra("memberID", intent.getStringExtra("memberID"));
			startActivity(voucher);
		}
	}

	/** 保存签购单图片和交易信息, 等待上传 */
	private void saveSlip(int invNum) {
		T_TRANS_OBJECT object = new T_TRANS_OBJECT();
		// Fills object and returns the slip text; an empty result means no record was found, and
		// then nothing is saved.
		String slip = new DatabseDao(this).getInfoByInvNum(invNum, PubString.getParamValue(this, 0, 1),
				PubString.getParamValue(this, 0, 0), object);
		if (slip.equals("")) {
			return;
		}
		String[] lines = ("商户名称:" + PubString.getParamValue(this, 0, 2) + "\n" + slip).split("\n");
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(24);
		// Each line gets 40 px plus a 40 px margin, so 12 lines give a height of 520 px, with
		// baselines from y=40 to y=480.
		Bitmap bitmap = Bitmap.createBitmap(640, 40 * lines.length + 40, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		for (int i = 0; i < lines.length; i++) {
			canvas.drawText(lines[i].replace("\t", " "), 20, 40 * (i + 1), paint);
		}
		// Batch and invoice are each padded to six digits, so batch 3 and invoice 27 give
		// "000003000027". The .jpg and the .obj share this name, which keeps them paired.
		String fileName = String.format("%06d%06d", object.lBatchNum, invNum);
		// Must run first, because it sets the folders that both writers below use.
		UplodUtil.initSdcard(this);
		UplodUtil.savePic(bitmap, fileName);
		UplodUtil.writeObjectToSDcard(object, fileName);
	}
}
