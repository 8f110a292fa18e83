/*
 * Edits one setting, picked by the integer "id" extra, in a dialog-style screen and hands the new
 * value back to the caller. onCreate reads the id. getValue then maps it to a group/child pair,
 * sets the input type and shows the stored old value. onClick sends that pair back with the
 * trimmed text. Both buttons set RESULT_OK, and the "key" extra tells confirm ("1") apart from
 * cancel ("2").
 */
package com.sydetia.pos.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvelix.shop.R;
import com.sydetia.pos.utils.PubString;

/**
 * 类描述：设置值对话框
 */
public class SettingDialogActivity extends Activity implements View.OnClickListener {

    private int id;
    private Button btn_queding;
    private Button btn_quxiao;
    private EditText editText;
    private TextView oldValue;

    private int group;
    private int child;
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mpos_setvalue);

        // 获取上一个Activity传递过来的值
        intent = getIntent();
        // Defaults to 0 when the caller passes no id; onClick treats 0 as "nothing to edit" and
        // finishes.
        id = intent.getIntExtra("id", 0);

        btn_queding = (Button) findViewById(R.id.btn_queding);
        btn_quxiao = (Button) findViewById(R.id.btn_quxiao);
        editText = (EditText) findViewById(R.id.editvalue);
        oldValue = (TextView) findViewById(R.id.hrt_set_old_value);

        // getValue must run after editText is looked up, because it also sets the edit box's input
        // type.
        oldValue.setText(getValue());

        btn_queding.setOnClickListener(this);
        btn_quxiao.setOnClickListener(this);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Only the terminal-number item limits typing: a ninth character makes the text
                // length 9, so the box is reset to the first 8 characters and the cursor moved to
                // the end. The setText call re-enters this watcher, but with length 8 it does
                // nothing more.
                switch (id) {
                    case R.id.ll_tid:
                        if (s.length() > 8) {
                            CharSequence subSequence = s.toString().subSequence(0, 8);
                            editText.setText(subSequence);
                            editText.setSelection(subSequence.length());
                        }
                        break;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 根据ID获取要填入的值
     */
    private String getValue() {
        String value = null;
        // -1 in both coordinates means the id maps to no known parameter.
        group = -1;
        child = -1;

        switch (id) {
            case R.id.ll_tid:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                group = 0;
                child = 0;
                break;
        }

        // 根据group和child,获取设置项的旧值
        if (group != -1 || child != -1) {
            value = PubString.getParamValue(this, group, child);

            // 特殊格式处理
            if (group != 0 || child != 0) {
                value = String.format("%06d", Integer.parseInt(value));
            }
        } else {
            // Unknown ids show an empty old value.
            value = "";
        }
        return value;
    }

    /**
     * 验证新值是否符合要求 如果符合返回true，否则返回false
     */
    private boolean validateNewValue() {

        boolean checklength = true;
        String value = editText.getText().toString();
        int length = value.length();

        // 判断长度是否正确
        switch (id) {
            // The terminal number must be exactly 8 characters; other ids pass with any length,
            // including empty.
            case R.id.ll_tid:
                // 判断终端号长度是否为8位
                if (length != 8) {
                    checklength = false;
                }
                break;
        }

        if (!checklength) {

            return false;
        } else {
            return true;
        }

    }

    @Override
    public void onClick(View view) {
        if (id == 0)
            finish();
        switch (view.getId()) {
            case R.id.btn_queding:
                if (validateNewValue()) {
                    intent = new Intent();
                    intent.putExtra("key", "1");
                    // group and child from getValue go back so the caller knows which parameter
                    // the value belongs to.
                    intent.putExtra("group", group);
                    intent.putExtra("child", child);
                    intent.putExtra("value", editText.getText().toString().trim()); /* 获取编辑框的值 */
                    setResult(RESULT_OK, intent);
                    this.finish();
                } else {
                    Toast.makeText(this, "输入有误， 请重新输入!", Toast.LENGTH_SHORT).show();
                    // Returning keeps the dialog open so the user can retype.
                    return;
                }
                break;
            case R.id.btn_quxiao:
                // Cancel returns only key "2", with no value extras.
                intent = new Intent();
                intent.putExtra("key", "2");
                setResult(RESULT_OK, intent);
                this.finish();
                break;
            default:
                break;
        }
    }
}
