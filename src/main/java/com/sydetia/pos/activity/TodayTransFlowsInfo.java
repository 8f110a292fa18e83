/*
 * Loads one stored transaction by its invoice number from the intent and fills the detail fields
 * with formatted values. If the lookup returns nothing, the screen keeps its layout defaults; the
 * close icon finishes the activity.
 */
package com.sydetia.pos.activity;

import DorroVo.DatabseDao;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvelix.shop.R;
import com.sydetia.pos.data.T_TRANS_OBJECT;
import com.sydetia.pos.utils.PubString;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 交易详情: one stored transaction, found by its invoice number ("inv_num") for the current
 * merchant and terminal.
 */
public class TodayTransFlowsInfo extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mpos_information);
		ImageView cancel = (ImageView) findViewById(R.id.hrt_home_searchdetail_cancel);
		cancel.setOnClickListener(this);

		// A missing extra looks up invoice 0.
		int invNum = getIntent().getIntExtra("inv_num", 0);
		T_TRANS_OBJECT object = new T_TRANS_OBJECT();
		String info = new DatabseDao(this).getInfoByInvNum(invNum, PubString.getParamValue(this, 0, 1),
				PubString.getParamValue(this, 0, 0), object);
		if (info.equals("")) {
			return;
		}
		String date = object.szTxnDate + object.szTxnTime;
		try {
			// The record keeps only MMdd, so the current year is prefixed before parsing: "0315"
			// and "142530" become "<year>-03-15 14:25:30". On a parse error the raw MMddHHmmss
			// string is kept.
			date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new SimpleDateFormat("yyyyMMddHHmmss")
					.parse(Calendar.getInstance().get(Calendar.YEAR) + object.szTxnDate + object.szTxnTime));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Keeps the first 6 and last 4 digits, so a 16-digit PAN shows as 6 digits, ******, then 4
		// digits; szPAN needs at least 10 characters.
		String pan = object.szPAN.substring(0, 6) + "******" + object.szPAN.substring(object.szPAN.length() - 4);

		show(R.id.detail_merchantName, PubString.getParamValue(this, 0, 2));
		show(R.id.detail_mid, object.szMID);
		show(R.id.detail_tid, object.szTID);
		show(R.id.detail_cardType, object.szCardName);
		show(R.id.detail_expDate, object.szExpDate);
		show(R.id.detail_batch, String.format("%06d", object.lBatchNum));
		show(R.id.detail_rrn, object.szRRN);
		show(R.id.detail_date, date);
		show(R.id.detail_pan, pan);
		// Any type other than TRANS_SALE is shown as a void.
		show(R.id.detail_trans_type, object.iTxnType == PubString.TRANS_SALE ? "消费" : "撤销");
		show(R.id.detail_inv_num, String.format("%06d", invNum));
		show(R.id.detail_provalcode, object.szApprovalCode);
		// Cents to two decimals: 12345 shows as "123.45".
		show(R.id.detail_amt, String.format("%.2f", object.lTxnAmt / 100.0));
	}

	private void show(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.hrt_home_searchdetail_cancel) {
			finish();
		}
	}
}
