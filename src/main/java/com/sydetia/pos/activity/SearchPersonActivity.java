/*
 * Looks up one stored record by the number the user types and shows it, prefixed with the merchant
 * name from parameter (0, 2). The query also passes parameters (0, 1) and (0, 0) to the DAO. An
 * empty result is reported as no such transaction and clears the text.
 */
package com.sydetia.pos.activity;

import DorroVo.DatabseDao;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvelix.shop.R;
import com.sydetia.pos.utils.PubString;

public class SearchPersonActivity extends Activity implements View.OnClickListener{
  
	private TextView text_info;
	private EditText invNum;
	private Button yes;
	DatabseDao dao ;
	private int queryNum;
	private String invText;
	private String info;
	private ImageView hrt_home_sale_cancel;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mpos_searchperson);
		invNum = (EditText) findViewById(R.id.invNum);
		text_info = (TextView) findViewById(R.id.text_info);
		hrt_home_sale_cancel = (ImageView) findViewById(R.id.hrt_home_sale_cancel);
		hrt_home_sale_cancel.setOnClickListener(this);
		yes = (Button) findViewById(R.id.yes);
		yes.setOnClickListener(this);
		dao = new DatabseDao(this);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.hrt_home_sale_cancel:
			finish();
			break;
		case R.id.yes:
			// The result view is made visible before the input is checked, so a rejected entry
			// leaves it shown with its previous text.
			text_info.setVisibility(View.VISIBLE);
			invText=invNum.getText().toString();
			// The entered text must be a number of one to nine digits, which an int holds; anything
			// else is refused.
			if(!invText.matches("[0-9]{1,9}")) {
				Toast.makeText(this, "请输入有效查询号", Toast.LENGTH_SHORT).show();
				break;
			}
			queryNum=Integer.parseInt(invText);
			// The last argument is passed as null; the two parameters are read fresh on each
			// search.
			info = dao.getInfoByInvNum(queryNum,PubString.getParamValue(this, 0, 1),PubString.getParamValue(this,0,0),null);
			if(info=="") {
				Toast.makeText(this, "无此交易", Toast.LENGTH_SHORT).show();
				text_info.setText("");
			}else {
				// The merchant name goes on its own line above the returned text.
				info="商户名称:"+PubString.getParamValue(this, 0, 2)+'\n'+info;
				text_info.setText(info);
			}
			break;
			
		}		
	}
}
