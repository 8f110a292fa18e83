/*
 * Shows one member's records in a single frame that switches between three fragments: member
 * detail, consumption records and points records. onCreate registers the activity in the
 * application's activity list, reads memberId and alias from the launching intent, then init binds
 * the views and loads the member detail fragment with its tab styled as selected. Each tab click
 * restyles the three buttons, the column header row and the vertical dividers, then replaces
 * whatever fragment holds the frame. onDestroy removes the activity from the list it joined in
 * onCreate.
 */
package com.ralvelix.shop;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvelix.shop.fragment.ConsumRecordFragment;
import com.ralvelix.shop.fragment.MemberDetailFragment;
import com.ralvelix.shop.fragment.ScoreRecordFragment;

public class MemberRecordActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Hidden on the member detail tab and shown on the other two.
	 */
	private View v_line;// 下划线
	/**
	 * Only textView1 and textView2 are relabelled here, as column headers for the consumption and
	 * points tabs.
	 */
	private TextView textView1, textView2, textView3;
	private ViewPager mViewPager;
	/**
	 * Header row above the record columns; hidden for member detail, visible for consumption and
	 * points.
	 */
	private RelativeLayout relativeLayout;
	
	private Button btConsumeInfo;
	private Button btMemInfo;
	private Button btPointInfo;
	private FrameLayout frameLayout;
	private LinearLayout ibBack;
	
	//竖线
	private ImageView imageView1,imageView2;
	
	/**
	 * Static, so other classes can read it through the class name without a reference to this
	 * activity; every launch overwrites it with the intent's value, or with null when the extra is
	 * absent.
	 */
	public static String memberId;
	private String name;
	private String alias;
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_record);

        HRTApplication app = (HRTApplication) getApplication();
        // Paired with the removal in onDestroy, so this activity does not stay in the list after
        // it is destroyed.
        app.activies.add(this);
		
	    ibBack = (LinearLayout) 	super.findViewById(R.id.ib_back);
		ibBack.setOnClickListener(this);
		Intent intent = getIntent();
		if (intent != null) {
			memberId = intent.getStringExtra("memberId");
			alias = intent.getStringExtra("alias");
		}

		init();
	}

	private void init() {
		v_line =  findViewById(R.id.v_line);
		v_line.setVisibility(View.GONE);
		textView1 = (TextView) findViewById(R.id.hrt_querymem_tv_amount);
		textView2 = (TextView) findViewById(R.id.hrt_querymem_tv_name);
		textView3 = (TextView) findViewById(R.id.hrt_querymem_tv_cosumetime);
		imageView1 = (ImageView) findViewById(R.id.hrt_vertial1);
		imageView2 = (ImageView) findViewById(R.id.hrt_vertial2);
		relativeLayout = (RelativeLayout) findViewById(R.id.hrt_querymem_rl_title);
		btConsumeInfo = (Button) findViewById(R.id.hrt_querymem_bt_consumeinfo);
		btMemInfo = (Button) findViewById(R.id.hrt_querymem_bt_meminfo);
		btPointInfo = (Button) findViewById(R.id.hrt_querymem_bt_pointinfo);
		frameLayout = (FrameLayout) findViewById(R.id.hrt_querymem_fl_meminfo);
		
		ibBack = (LinearLayout) findViewById(R.id.ib_back);
		
		ibBack.setOnClickListener(this);
		
		btConsumeInfo.setOnClickListener(this);
		btMemInfo.setOnClickListener(this);
		btPointInfo.setOnClickListener(this);
		

		// 页装载 MemberDetailFragment
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (fragmentManager.findFragmentById(R.id.hrt_querymem_fl_meminfo) == null) // 重建时已恢复原页
			transaction.add(R.id.hrt_querymem_fl_meminfo, new MemberDetailFragment());
		
		// 隐藏标题栏
		relativeLayout.setVisibility(View.GONE);
		
		//撤销右边竖线
		imageView1.setVisibility(View.INVISIBLE);
		//调整字体颜色
		btConsumeInfo.setTextColor(Color.parseColor("#FF5816"));
		btMemInfo.setTextColor(Color.parseColor("#FFFFFF"));
		btPointInfo.setTextColor(Color.parseColor("#FF5816"));

		// If the frame already held a restored fragment, nothing was added and this commits an
		// empty transaction.
		transaction.commit();

	}

	/**
	 * Suppresses the lint warning for View.setBackground(Drawable), which needs API level 16.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		// Each tab case runs in the same order: restyle the header row and buttons, set the
		// dividers, then replace the frame's content with a new fragment instance, which discards
		// the previous fragment.
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;
		// when clicks 信息按钮
		case R.id.hrt_querymem_bt_meminfo:
			v_line.setVisibility(View.GONE);
			relativeLayout.setVisibility(View.GONE);
			btConsumeInfo.setTextColor(Color.parseColor("#FF5816"));
			btMemInfo.setTextColor(Color.parseColor("#FFFFFF"));
			btPointInfo.setTextColor(Color.parseColor("#FF5816"));
			
			// The selected tab gets its own background drawable, and the other two are cleared to
			// transparent.
			findViewById(R.id.hrt_querymem_bt_meminfo).setBackground(getResources().getDrawable(R.drawable.hrt_consume_searchbtn1));
			findViewById(R.id.hrt_querymem_bt_consumeinfo).setBackgroundColor(Color.TRANSPARENT);
			findViewById(R.id.hrt_querymem_bt_pointinfo).setBackgroundColor(Color.TRANSPARENT);
			// page replace MemberDetailFragment
			FragmentManager fragmentManager1 = getSupportFragmentManager();
			//设置右边竖线
			imageView1.setVisibility(View.INVISIBLE);
			imageView2.setVisibility(View.VISIBLE);
			FragmentTransaction transaction1 = fragmentManager1.beginTransaction();
			// replace removes whatever fragment is in the frame, including the one added by init;
			// a new MemberDetailFragment is created on every click, even when this tab is already
			// showing.
			transaction1.replace(R.id.hrt_querymem_fl_meminfo, new MemberDetailFragment());
			transaction1.commit();
			break;
		// when clicks 消费按钮
		case R.id.hrt_querymem_bt_consumeinfo:
			v_line.setVisibility(View.VISIBLE);
			relativeLayout.setVisibility(View.VISIBLE);
			
			// Relabels the first two header columns for consumption records: merchant name and
			// amount.
			textView1.setText("商户名");
			textView2.setText("金额");
			btConsumeInfo.setTextColor(Color.parseColor("#FFFFFF"));
			btMemInfo.setTextColor(Color.parseColor("#FF5816"));
			btPointInfo.setTextColor(Color.parseColor("#FF5816"));
			
			findViewById(R.id.hrt_querymem_bt_consumeinfo).setBackground(getResources().getDrawable(R.drawable.hrt_consume_searchbtn2));
			findViewById(R.id.hrt_querymem_bt_meminfo).setBackgroundColor(Color.TRANSPARENT);
			findViewById(R.id.hrt_querymem_bt_pointinfo).setBackgroundColor(Color.TRANSPARENT);
			
			// page replace ConsumRecordFragment
			FragmentManager fragmentManager = getSupportFragmentManager();
			//设置右边竖线
			imageView1.setVisibility(View.INVISIBLE);
			// Both dividers are hidden for this tab; member detail shows imageView2 and points
			// shows imageView1.
			imageView2.setVisibility(View.INVISIBLE);
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.hrt_querymem_fl_meminfo, new ConsumRecordFragment());
			transaction.commit();
			break;
		// when clicks 积分按钮
		case R.id.hrt_querymem_bt_pointinfo:
			v_line.setVisibility(View.VISIBLE);
			btConsumeInfo.setTextColor(Color.parseColor("#FF5816"));
			btMemInfo.setTextColor(Color.parseColor("#FF5816"));
			btPointInfo.setTextColor(Color.parseColor("#FFFFFF"));
			relativeLayout.setVisibility(View.VISIBLE);
			
			// Relabels the columns for points records: operation type and points.
			textView1.setText("操作类型");
			textView2.setText("积分");
			
			imageView2.setVisibility(View.INVISIBLE);
			imageView1.setVisibility(View.VISIBLE);
			
			findViewById(R.id.hrt_querymem_bt_pointinfo).setBackground(getResources().getDrawable(R.drawable.hrt_consume_searchbtn3));
			findViewById(R.id.hrt_querymem_bt_consumeinfo).setBackgroundColor(Color.TRANSPARENT);
			findViewById(R.id.hrt_querymem_bt_meminfo).setBackgroundColor(Color.TRANSPARENT);
			// page replace ScoreRecordFragment
			FragmentManager fragmentManager2 = getSupportFragmentManager();
			FragmentTransaction transaction2 = fragmentManager2.beginTransaction();
			transaction2.replace(R.id.hrt_querymem_fl_meminfo, new ScoreRecordFragment());
			transaction2.commit();
			break;
		}
	}
	


	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
        HRTApplication app = (HRTApplication) getApplication();
        // Removes the entry added in onCreate before the superclass tears the activity down.
        app.activies.remove(this);
		
		super.onDestroy();
	}

}
