/*
 * Lists the readers that PubString.mposConnect finds, opens the one tapped and closes after a
 * successful connection. The connect object reports both search and open results to handler, which
 * first closes both dialogs and then reacts to the code. Stop and back end the search without
 * connecting.
 */
package com.sydetia.pos.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.ralvelix.shop.R;
import com.sydetia.pos.adapter.BluetoothAdapter;
import com.sydetia.pos.utils.PubString;

/**
 * 手动上传的SN: connects a reader and keeps its name under "bluetoothName", which the
 * certificate screens read the SN from on return.
 */
public class UplodSnActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	private ListView lvBluetooth;
	private BluetoothAdapter bluetoothAdapter;
	private Button stopsearchbtn;
	private View layoutNodata;
	private MainFrameTask mMainFrameTask;
	private String bluetoothName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choose_bond_blue_activity);
		bluetoothAdapter = new BluetoothAdapter(this);
		lvBluetooth = (ListView) findViewById(R.id.listview);
		layoutNodata = findViewById(R.id.layout_nodata);
		lvBluetooth.setEmptyView(layoutNodata);
		lvBluetooth.setAdapter(bluetoothAdapter);
		lvBluetooth.setOnItemClickListener(this);
		stopsearchbtn = (Button) findViewById(R.id.stopsearchbtn);
		stopsearchbtn.setOnClickListener(this);
		mMainFrameTask = new MainFrameTask(this);
		mMainFrameTask.startProgressDialog("正在搜索设备,请稍后...");
		// openDevice reports to the handler stored by this call, so one handler serves both the
		// search and the connection.
		PubString.mposConnect.startSearchDevice(bluetoothAdapter, mMainFrameTask, handler);
	}

	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The adapter returns the device name, which is the value openDevice takes.
		bluetoothName = bluetoothAdapter.getDeviceInfo(position);
		mMainFrameTask.startProgressDialog("正在链接。。。");
		PubString.mposConnect.openDevice(bluetoothName);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.stopsearchbtn) {
			PubString.mposConnect.stopSearchDevice();
			mMainFrameTask.stopProgressDialog();
			Toast.makeText(this, "停止搜索", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
		// The search and its dialog are stopped before the activity leaves.
		PubString.mposConnect.stopSearchDevice();
		mMainFrameTask.stopProgressDialog();
		super.onBackPressed();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every message closes both progress dialogs first, including codes the switch does
			// not handle.
			hideProgressDialog();
			mMainFrameTask.stopProgressDialog();
			switch (msg.what) {
			case PubString.CONNECT_BLUETOOTH_SUCCESS:
				// The global connect flag is set only in Bluetooth mode.
				if (PubString.currentConnectMode == PubString.CONNECT_MODE.BLUETOOTH_MODE) {
					PubString.BLUETOOTH_CONNECT = true;
				}
				Toast.makeText(UplodSnActivity.this, "获取SN成功", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case PubString.CONNECT_BLUETOOTH_FAILED:
			// Both failure codes show the same toast, and the activity stays open so another row
			// can be tapped.
			case PubString.CONNECT_BLUETOOTH_NOT_FOUND:
				Toast.makeText(UplodSnActivity.this, "没有找到设备, 请打开设备后重试", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
}
