/*
 * Edits a coupon's usage rules: whether the issued count is limited and to what number, how often
 * it can be claimed, and whether repeat claims are allowed. Values arrive as string extras on the
 * launching intent and go back as extras on OK. Frequency is a one-character code: 0 to 3 select
 * frequnce_one, frequnce_day, frequnce_week and frequnce_month, and 4 selects frequnce_none. Back
 * returns result code 101 with the incoming intent, not RESULT_CANCELED.
 */
package com.ralvelix.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;
import com.sydetia.pos.activity.BaseActivity;

/*
 * 使用规则
 */
public class CouponCreateUseRulesActivity extends BaseActivity implements
		View.OnClickListener {
	private Switch isLimitGiveoutCount;
	private EditText limitCount;
	private RadioGroup frequencyRG;
	/**
	 * Frequency code shared between onCreate, which maps it to a radio button, and onClick, which
	 * maps the checked button back to it.
	 */
	private String getFrequnce = "0";
	private Switch isRepeatGet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_create_use_rules);
		HRTApplication application = (HRTApplication) this.getApplication();
		application.activies.add(this);
		isLimitGiveoutCount = (Switch) findViewById(R.id.is_limit_giveout_Count);
		limitCount = (EditText) findViewById(R.id.limit_count);
		isRepeatGet = (Switch) findViewById(R.id.is_repeat_get);
		frequencyRG = (RadioGroup) findViewById(R.id.frequnce_radio_group);

		isLimitGiveoutCount.setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);

		Intent intent = this.getIntent();
		if (intent != null) {
			Bundle data = intent.getExtras();

			// The switch is checked only when the key exists and equals "0"; a missing key leaves
			// it unchecked.
			isLimitGiveoutCount.setChecked(data
					.containsKey("isLimitGiveoutCount")
					&& data.getString("isLimitGiveoutCount").equals("0"));
			limitCount.setText(data.getString("limitCount"));
			getFrequnce = data.getString("getFrequnce");
			isRepeatGet.setChecked(data.containsKey("isRepeatGet")
					&& data.getString("isRepeatGet").equals("0"));
		}
		// The limit field is shown only while the limit switch is on. It is made invisible rather
		// than removed, so the layout does not shift.
		if (isLimitGiveoutCount.isChecked()) {
			limitCount.setVisibility(View.VISIBLE);
		} else {
			limitCount.setVisibility(View.INVISIBLE);
		}

		// Only a single digit passes the pattern. For example, "2" checks frequnce_week, "7"
		// reaches default and becomes "4", and "12" or "" fails the pattern and also becomes "4".
		if (getFrequnce.matches("\\d")) {
			switch (Integer.valueOf(getFrequnce)) {
			case 0:
				frequencyRG.check(R.id.frequnce_one);
				break;
			case 1:
				frequencyRG.check(R.id.frequnce_day);
				break;
			case 2:
				frequencyRG.check(R.id.frequnce_week);
				break;
			case 3:
				frequencyRG.check(R.id.frequnce_month);
				break;
			default:
				getFrequnce = "4";
				frequencyRG.check(R.id.frequnce_none);
				break;
			}
		} else {
			getFrequnce = "4";
			frequencyRG.check(R.id.frequnce_none);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			setResult(101, getIntent());
			finish();
			break;
		case R.id.btn_ok:
			Intent data = new Intent();
			data.putExtra("isLimitGiveoutCount",
					isLimitGiveoutCount.isChecked() ? "0" : "1");
			// The limit is sent as the raw text of the field, possibly empty; nothing here checks
			// that it is a number.
			data.putExtra("limitCount", limitCount.getEditableText().toString());
			// The checked button is mapped back to its code. When no button is checked,
			// getCheckedRadioButtonId gives -1, which falls to default and sends "4".
			switch (frequencyRG.getCheckedRadioButtonId()) {
			case R.id.frequnce_day:
				getFrequnce = "1";
				break;
			case R.id.frequnce_month:
				getFrequnce = "3";
				break;
			case R.id.frequnce_one:
				getFrequnce = "0";
				break;
			case R.id.frequnce_week:
				getFrequnce = "2";
				break;
			default:
				getFrequnce = "4";
				break;
			}
			data.putExtra("getFrequnce", getFrequnce);
			data.putExtra("isRepeatGet", isRepeatGet.isChecked() ? "0" : "1");

			setResult(RESULT_OK, data);
			finish();
			break;

		// Any tap on the limit switch resets the count to "0", whether the switch was turned on or
		// off. Focus is cleared first so the field does not keep input focus while it may be
		// hidden.
		case R.id.is_limit_giveout_Count:
			limitCount.clearFocus();
			if (isLimitGiveoutCount.isChecked()) {
				limitCount.setVisibility(View.VISIBLE);
				limitCount.setText("0");
			} else {
				limitCount.setVisibility(View.INVISIBLE);
				limitCount.setText("0");
			}
			break;
		}
	}
}
