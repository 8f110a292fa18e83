/*
 * Sign-out and settlement screen. onCreate first requires PubString.mposConnect.connect() to
 * succeed; otherwise it shows the failure message and finishes. On success it asks DatabseDao for
 * the sum and count of sale and void records, filtered by the two parameter values at (0,1) and
 * (0,0). It shows each amount and the net of sale minus void. Confirming the dialog deletes those
 * same records, advances the batch number, resets the "get_total" counter, closes the device and
 * finishes. The dialog's positive slot carries the cancel label and does nothing; settlement runs
 * from the negative button labelled confirm.
 */
package com.sydetia.pos.fragment;

import DorroVo.DatabseDao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvelix.shop.R;
import com.sydetia.pos.utils.PubString;
import com.talmevan.view.SharedPreferencesManager;

/**
 * 签退
 */
public class SignOutActivity extends Activity implements View.OnClickListener {


    private Context mContext;
    /**
     * Amounts are integer minor units and are only divided by 100.0 when formatted for display.
     */
    private int signAmount;
    private int annulAmount;
    private int netAmount;
    private int signCount;
    private int annulCount;
    private int netCount;

    private TextView text_signout;
    private TextView text_annulsignout;
    private TextView text_annulcount;
    private TextView text_count;
    private TextView text_real_time;
    private TextView text_rt;
    private Button button_yes;
    DatabseDao dao;
    private LinearLayout ll_browse_back;


    /**
     * Scratch string reused for each of the three formatted amounts in turn.
     */
    private String newAmt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mpos_signout_layout);
        mContext = this;
        // mposConnect is dereferenced without a null check, so it must already be set before this
        // activity starts.
        if(!PubString.mposConnect.connect()){
            PubString.mposConnect.showConnectFailedMsg();
            // finish() does not return from onCreate; the else branch is what keeps the view
            // binding and queries from running after a failed connect.
            finish();
        } else {
            text_signout = (TextView) findViewById(R.id.text_signout);
            text_count = (TextView) findViewById(R.id.text_count);
            text_annulsignout = (TextView) findViewById(R.id.text_annulsignout);

            text_annulcount = (TextView) findViewById(R.id.text_annulcount);
            text_real_time = (TextView) findViewById(R.id.text_real_time);
            text_rt = (TextView) findViewById(R.id.text_rt);
            button_yes = (Button) findViewById(R.id.button_yes);
            ll_browse_back = (LinearLayout) findViewById(R.id.ll_browse_back);
            ll_browse_back.setOnClickListener(this);
            button_yes.setOnClickListener(this);

            dao = new DatabseDao(this);
            Log.i("lyj", "list22" + dao);

            // The same (0,1)/(0,0) parameter pair filters all four queries and the later delete,
            // so the cleared records are exactly the ones summarised here.
            signAmount = dao.sum(PubString.TRANS_SALE, PubString.getParamValue(mContext, 0, 1), PubString.getParamValue(mContext, 0, 0));
            signCount = dao.count(PubString.TRANS_SALE, PubString.getParamValue(mContext, 0, 1), PubString.getParamValue(mContext, 0, 0));

            // For example, 12345 becomes "123.45"; String.format uses the default locale, so some
            // locales show a comma as the decimal separator.
            newAmt = String.format("%.2f", signAmount/100.0);
            text_signout.setText(String.valueOf(newAmt));
            text_count.setText(String.valueOf(signCount));

            annulAmount = dao.sum(PubString.TRANS_VOID, PubString.getParamValue(mContext, 0, 1), PubString.getParamValue(mContext, 0, 0));
            annulCount = dao.count(PubString.TRANS_VOID, PubString.getParamValue(mContext, 0, 1), PubString.getParamValue(mContext, 0, 0));
            newAmt = String.format("%.2f", annulAmount/100.0);


            text_annulsignout.setText(String.valueOf(newAmt));

            text_annulcount.setText(String.valueOf(annulCount));


            // For example, sales of 50000 over 10 records and voids of 12000 over 2 records give a
            // net of "380.00" over 8.
            netAmount = signAmount - annulAmount;
            netCount = signCount - annulCount;
            newAmt = String.format("%.2f", netAmount/100.0);

            text_real_time.setText(String.valueOf(newAmt));
            text_rt.setText(String.valueOf(netCount));
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_browse_back:
                finish();
                break;
            case R.id.button_yes:
                //确定结算
                new AlertDialog.Builder(v.getContext())
                        .setTitle("确定结算?")
                        .setPositiveButton("取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).setNegativeButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Records are deleted before the batch number changes, using the same
                        // filter pair as the totals shown on screen.
                        dao.DeleteInfoDao(PubString.getParamValue(mContext, 0, 1), PubString.getParamValue(mContext, 0, 0));
                        //增加批次号
                        int batch_num = Integer.parseInt(PubString.getParamValue(SignOutActivity.this, 2, 1));
                        // The number wraps within six digits: 41 becomes 42, and 999999 becomes
                        // 1000000, which exceeds the limit and resets to 1; it is saved unpadded.
                        if (++batch_num > 999999)
                            batch_num = 1;
                        PubString.savaParamValue(SignOutActivity.this, 2, 1, batch_num+"");
                        //重置流水号
                        SharedPreferencesManager.setInt(mContext, "get_total", 0);
                        // Closing the device here means later screens must connect again before
                        // they can transact.
                        PubString.mposConnect.closeDevice();
                        finish();

                    }
                }).show();

                break;

        }
    }
}
