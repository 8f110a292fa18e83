/*
 * Opens a dialog from the repayment entry, asks for a credit card number, and passes it to
 * SavingsCardsrePayment as the "cardNo" extra. The dialog is built from layout_repayment each time
 * the entry is tapped.
 */
package com.ralvelix.shop.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralvelix.shop.R;
import com.ralvelix.shop.SavingsCardsrePayment;

/**
 * 信用卡 tab: credit-card repayment. The credit card number is typed on layout_repayment, then
 * SavingsCardsrePayment reads the debit card and sends the repayment.
 */
public class CreditCardFragment extends Fragment implements View.OnClickListener {

	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated against the container but not attached; the fragment manager attaches the
		// returned view.
		rootView = inflater.inflate(R.layout.layout_creadit_card, container, false);
		((LinearLayout) rootView.findViewById(R.id.credit_card_repayment)).setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.credit_card_repayment) {
			// The dialog's layout is inflated anew on every tap, so it always opens with an empty
			// field.
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_repayment, null);
			final EditText etCardId = (EditText) view.findViewById(R.id.et_card_id);
			// Built before the button listener is set, so the listener can dismiss this same
			// dialog.
			final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(view).create();
			((Button) view.findViewById(R.id.bt_card_id)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Trimmed first, so input made only of spaces counts as empty.
					String cardNo = etCardId.getText().toString().trim();
					if (cardNo.length() == 0) {
						Toast.makeText(getActivity(), "请输入信用卡号", Toast.LENGTH_SHORT).show();
						return;
					}
					// Dismissed before the next activity starts, so the dialog is not left behind
					// this fragment.
					dialog.dismiss();
					Intent intent = new Intent(getActivity(), SavingsCardsrePayment.class);
					// Only checked for being non-empty; the repayment screen receives the number
					// exactly as typed, minus surrounding spaces.
					intent.putExtra("cardNo", cardNo);
					startActivity(intent);
				}
			});
			dialog.show();
		}
	}
}
