/*
 * Base connection layer for a card-reader terminal. getInstance acts as a factory: it reads the
 * stored POS type, sets the global connect mode and device in PubString, and returns the subclass
 * built for that device. State is split between static PubString flags for mode, links and
 * parameter download, shared preferences holding pairing info, and static fields for the
 * application context and headset receiver. initController must run before the preference-based
 * getters, and onDestroy clears the instance so the next getInstance builds a new one. Results of
 * handler-based calls arrive as Messages carrying PubString codes.
 */
package com.sydetia.connection;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.ralvelix.shop.utils.CommonMethod;
import com.ralvelix.shop.utils.CommonMethod.ConfirmListener;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.sydetia.connection.audio.ItronAudioConnectMethod;
import com.sydetia.connection.bluetooth.ItronBluetoothConnectMethod;
import com.sydetia.connection.bluetooth.LandiM35BluetoothConnectMethod;
import com.sydetia.pos.activity.MainFrameTask;
import com.sydetia.pos.adapter.BluetoothAdapter;
import com.sydetia.pos.data.DataFromCard;
import com.sydetia.pos.data.PosTransactionInfo;
import com.sydetia.pos.utils.DESUtil;
import com.sydetia.pos.utils.PubString;
import com.sydetia.pos.utils.PubString.CONNECT_MODE;
import com.sydetia.pos.utils.PubString.DEVICE;
import com.itron.android.lib.Logger;
import com.landicorp.robert.comm.api.DeviceInfo;

public class HYBConnectMethod implements HYBConnectMethodInterface {
	/**
	 * Shared instance built by getInstance; onDestroy sets it back to null so the device choice is
	 * made again on the next call.
	 */
	private static HYBConnectMethod hybConnectMethod = null;
	private static Context mcontext = null;

	/**
	 * Static so that one headset receiver is registered per process, however many instances exist.
	 */
	private static ServiceReceiver serviceReceiver;
	private static Context serviceContext = null;
	private DeviceInfo deviceInfo;
	private Logger logger;
	private SharedPreferencesUtil sharedPreferencesUtil;
	private BluetoothAdapter bluetoothAdapter;
	private ListView lvBluetooth;
	private boolean thrun = false;

	/**
	 * Cached copies of the pairing preferences; each getter reloads them from preferences before
	 * returning.
	 */
	private String firstConnect = "";
	private String bluetoothName = "";
	private PosTransactionInfo info;

	public HYBConnectMethod(Context context) {
		// The constructor leaves sharedPreferencesUtil null; initController assigns it.
		logger = Logger.getInstance(context.getClass());
		logger.setDebug(true);
	}

	// implement HYBConnectMethodInterface-------start---------------------------

	/**
	 * @param bluetoothAdapter
	 * @param mMainFrameTask 
	 * @param handler
	 * 
	 */
	public  void startSearchDevice(BluetoothAdapter bluetoothAdapter,
			MainFrameTask mMainFrameTask,Handler handler) {

	}

	/**
	 * @param bluetoothName
	 */
	public  void openDevice(String bluetoothName) {
	}

	public  void stopSearchDevice() {

	}



	/**
	 * 蓝牙是否需要初始化配对
	 * @return
	 */
	public boolean isFirstConnect() {
		// Needs initController to have run first. Pairing is needed when either value is the empty
		// string, so a saved name with no is_first_connect flag still returns true.
		firstConnect = sharedPreferencesUtil.getKey("is_first_connect");
		bluetoothName = sharedPreferencesUtil.getKey("bluetoothName");
		if (firstConnect.equals("")||bluetoothName.equals("")) {
			return true;
		} else {
			return false;
		}
	}

	public String getFirstConnect() {
		firstConnect = sharedPreferencesUtil.getKey("is_first_connect");
		return firstConnect;
	}

	/**
	 * 主密钥注入
	 * @param handler
	 * @param terminalMk
	 * @param terminalPik
	 * @param terminalMak
	 */
	public void loadKey(Handler handler, String terminalMk,
			String terminalPik, String terminalMak) {

		Message msg = new Message();
		// The key arguments are ignored here. The only effect is posting TRANS_SUCCESS to the handler.
		msg.what = PubString.TRANS_SUCCESS;
		handler.sendMessage(msg);

	}

	/**
	 * Like loadKey, posts TRANS_SUCCESS without using the key bytes.
	 */
	public void loadPinKey(Handler handler, byte[] newPinKey, byte[] newMacKey) {
		Message msg = new Message();
		msg.what = PubString.TRANS_SUCCESS;
		handler.sendMessage(msg);
	}
	/**
	 * 获取蓝牙名称
	 * @return
	 */
	public String getBluetoothName() {
		bluetoothName = sharedPreferencesUtil.getKey("bluetoothName");
		return bluetoothName;
	}
	/**
	 * 设置蓝牙名称
	 * @param name
	 */
	public void setBluetoothName(String name) {
		sharedPreferencesUtil.putKey("bluetoothName", name);
	}
	/**
	 * 设置蓝牙是否需要初始化配对
	 * @param needFirstConnect 需要为“true”
	 */
	public void setFirstConnect(String needFirstConnect) {
		sharedPreferencesUtil.putKey("is_first_connect", needFirstConnect);

	}
	/**
	 * 获取终端序列号
	 * @return
	 */
	public String getNativeSNCode() {

		// The serial number reported here is the stored Bluetooth name.
		return getBluetoothName();
	}
	
	/**
	 * 判断是否连接上了蓝牙
	 * @return
	 */
	public  boolean bindConnect(){
		// Bluetooth mode answers with the BLUETOOTH_CONNECT flag, audio mode returns false here,
		// and any other mode returns true.
		return PubString.currentConnectMode == CONNECT_MODE.BLUETOOTH_MODE?PubString.BLUETOOTH_CONNECT:(PubString.currentConnectMode == CONNECT_MODE.AUDIO_MODE?false:true);
	}

	/**
	 * 连接终端
	 * @return
	 */
	public boolean connect() {
		// True only when the link flag for the current mode and downloadParamSuccess are both set;
		// for example, a linked Bluetooth device whose parameters are not yet downloaded gives
		// false.
		if(PubString.currentConnectMode == CONNECT_MODE.BLUETOOTH_MODE){
			if (PubString.BLUETOOTH_CONNECT&&PubString.downloadParamSuccess) {
				return true;
			}
			
		}else if(PubString.currentConnectMode == CONNECT_MODE.AUDIO_MODE){
			if (PubString.AUDIO_CONNECT&&PubString.downloadParamSuccess) {
				return true;
			}

		}
		return false;
	}
	/** Sends what, data and obj to h as one message; nothing when h is null. */
	protected static void send(Handler h, int what, Bundle data, Object obj) {
		if (h == null) {
			return;
		}
		// Message.obtain takes a message from the shared pool; data is attached only when it is
		// non-null.
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		if (data != null) {
			msg.setData(data);
		}
		h.sendMessage(msg);
	}

	public static HYBConnectMethod getInstance(Context context) {
		// Only the first call builds the instance. The application context is kept in mcontext
		// and serviceContext for toasts and the headset receiver, so no screen is held.
		if (hybConnectMethod == null) {
			mcontext = context.getApplicationContext();
			// serviceContext is set only once. It keeps the application context even after
			// onDestroy clears the instance.
			if (serviceContext == null)
				serviceContext = mcontext;
			String postype_str = SharedPreferencesUtil.getInstance(mcontext).getKey(PubString.POSTYPE);
			// A missing or empty POSTYPE falls back to 1, which selects Bluetooth mode with the
			// M35 device.
			if(postype_str == null || postype_str.equals("")){
				postype_str = "1";
			}
			// parseInt throws NumberFormatException if the stored value is not a decimal integer.
			int postype = Integer.parseInt(postype_str);
			switch (postype) {
			case 0 :
				
				PubString.currentConnectMode = CONNECT_MODE.AUDIO_MODE;
				PubString.currentDevice = DEVICE.ITRON_AUDIO;
				
				break;
			case 1:
				PubString.currentConnectMode = CONNECT_MODE.BLUETOOTH_MODE;
				PubString.currentDevice = DEVICE.M35_BLUETOOTH;
				
				break;

			// Other values leave currentConnectMode and currentDevice as they were, so the
			// subclass chosen below depends on earlier state.
			default:
				break;
			}
			// If currentDevice matches none of the three branches, hybConnectMethod stays null and
			// null is returned. The subclasses receive the caller's context, not the application
			// context.
			if(PubString.currentDevice == DEVICE.ITRON_AUDIO){
				
				hybConnectMethod = new ItronAudioConnectMethod(context);
			}else if(PubString.currentDevice == DEVICE.ITRON_BLUETOOTH){
				
				hybConnectMethod = new ItronBluetoothConnectMethod(context);
			}else if(PubString.currentDevice == DEVICE.M35_BLUETOOTH){
				hybConnectMethod = new LandiM35BluetoothConnectMethod(context);
			}
			
		}
		return hybConnectMethod;
	}

	
	/**
	 * 超时未连接,提示重新绑定
	 */
	public void showConnectFailedMsg() {
		// Nothing is shown when the mode is neither Bluetooth nor audio. Uses mcontext, so
		// getInstance must have run first.
		if(PubString.currentConnectMode == CONNECT_MODE.BLUETOOTH_MODE)
			Toast.makeText(mcontext, PubString.BIND_POS,
					Toast.LENGTH_SHORT).show();
		else if(PubString.currentConnectMode == CONNECT_MODE.AUDIO_MODE)
			Toast.makeText(mcontext, PubString.BIND_AUDIO,
					Toast.LENGTH_SHORT).show();
	}
	/**
	 * 插卡或刷卡
	 * @param handler
	 */
	public  void swipeOrInsertCard(Handler handler){

	}
	/**
	 * 获取交易数据
	 * @return
	 */
	public PosTransactionInfo getTransactionInfo() {
		
		// Null until setTransactionInfo is called.
		return info;
	}
	public void setTransactionInfo(PosTransactionInfo info) {
		this.info = info;
	}
	/**
	 * 获取刷卡数据
	 * @return
	 */
	public DataFromCard getDataFromCard() {
		
		return null;
	}
	public void getDeviceSNCode(Handler handler) {
		
		
	}
	
	/**
	 * 请求输入密码
	 * @param handler
	 * @param context
	 * @param panOrFileName 卡号
	 */
	public  void inputPwd(final Handler handler, Activity context,final String panOrFileName) {
		
		// Only audio mode shows the on-screen PIN pad; in any other mode no message reaches the
		// handler.
		if (PubString.currentConnectMode == PubString.CONNECT_MODE.AUDIO_MODE) {
			EditText etPwd = new EditText(context);
			
			final CommonMethod commonMethod = new CommonMethod();
			commonMethod.setOnConfirmListener(new ConfirmListener() {
				public void confirm(String password) {
					Message message = new Message();
					// 获取pik
					String termPik = SharedPreferencesUtil.getInstance(mcontext).getKey(PubString.PIN_KEY);
					String mainPin = SharedPreferencesUtil.getInstance(mcontext).getKey(PubString.MASTER_KEY);

					String special_pwd = password;
					// A null or empty entry is passed on as an empty string without encoding;
					// otherwise DESUtil.des3EncodePwd combines the PIN with the card number,
					// master key and PIN key.
					if (special_pwd != null && !special_pwd.equals(""))
						special_pwd = DESUtil.des3EncodePwd(password, panOrFileName, mainPin, termPik);
					else
						special_pwd = "";
					// 将加密后的密码传回
					Bundle data = new Bundle();
					data.putString("password", special_pwd);
					message.what = PubString.INPUT_PASSWORD_COMPLETE;
					message.setData(data);
					// The handler gets INPUT_PASSWORD_COMPLETE with the encoded PIN under the key
					// "password"; cancel sends TRANS_CANCEL instead.
					handler.sendMessage(message);

				}

				public void cancel() {
					Message message = new Message();
					// 用户取消了交易
					message.what = PubString.TRANS_CANCEL;
					handler.sendMessage(message);
				}
			});
			commonMethod.showPassWdPadView(context, etPwd);
			
		}
	}
	/**
	 * 下载系统参数（ic卡）
	 * @param handler
	 */
	public  void downloadPBOCandPKI(Handler handler){

	}
	/**
	 * 密码键盘显示文字
	 * @param posX
	 * @param posY
	 * @param Message
	 * @param timeOutS
	 */
	public  void showMessage(int posX, int posY, String Message, int timeOutS){

	}
	/**
	 * 根据不同的密钥类型计算mac数据
	 * @param data
	 * @param keyFlag
	 * @param handler
	 */
	public void calculateMAC(byte[] data, String keyFlag, Handler handler){
		// Posts TRANS_SUCCESS at once without computing anything over data.
		Message msg = Message.obtain();
		msg.what = PubString.TRANS_SUCCESS;
		handler.sendMessage(msg);
	}
	/**
	 * 取消交易
	 */
	public boolean cancelTransaction() {
		
		return true;
	}
	/**
	 * 关闭设备
	 * @return 
	 */
	public boolean closeDevice() {
		
		return true;
	}
	/**
	 * 注册耳机插拔监听并读取配对信息
	 */
	public void  initController() {
		// Registration uses serviceContext, which is set by getInstance.
		registerServiceReceiver();
		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mcontext);
		firstConnect = sharedPreferencesUtil.getKey("is_first_connect");
		bluetoothName = sharedPreferencesUtil.getKey("bluetoothName");
		
	}
	public void  onDestroy() {
	
		unregisterServiceReceiver();
		// Clearing the static instance and PubString.mposConnect lets the next getInstance read
		// POSTYPE again; serviceContext is kept.
		hybConnectMethod = null;
		PubString.mposConnect = null;
	}
	public void registerServiceReceiver() {

		// The null check means repeated calls register only once.
		if (null == HYBConnectMethod.serviceReceiver) {
			HYBConnectMethod.serviceReceiver = new ServiceReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			serviceContext.registerReceiver(HYBConnectMethod.serviceReceiver,
					filter);
			logger.debug("register ServiceReceiver");

		}
	}

	public void unregisterServiceReceiver() {
		if (null != serviceReceiver) {
			// Unregisters through the same serviceContext used to register, then clears the field
			// so registerServiceReceiver can register again.
			serviceContext.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
			logger.debug("unregister ServiceReceiver");
		}
	}
	
	/**
	 * Inner class, so it logs through the logger of the instance that created it and shows toasts
	 * through mcontext.
	 */
	private class ServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				// 表示是否插入
				int state = intent.getExtras().getInt("state");
				// 表示是否有麦克风
				int microphone = intent.getExtras().getInt("microphone");
				logger.error("----state:" + state + "microphone"
						+ microphone);
				// Only in audio mode do plug events change AUDIO_CONNECT: unplugging sets it
				// false, and a plug with a microphone sets it true. A plug without a microphone
				// only shows a toast, in any mode.
				if (state == 0) {
					logger.error("未检测到耳机插入");
					if (PubString.currentConnectMode == CONNECT_MODE.AUDIO_MODE) {
						PubString.AUDIO_CONNECT = false;
						Toast.makeText(mcontext, "设备拔出", Toast.LENGTH_SHORT)
								.show();
					}
				} else if (state == 1) {
					if (microphone == 1) {
						logger.error("带麦克风的耳机插入");
						if (PubString.currentConnectMode == CONNECT_MODE.AUDIO_MODE) {
							PubString.AUDIO_CONNECT = true;
							Toast.makeText(mcontext, "设备插入", Toast.LENGTH_SHORT)
							.show();
						}

					} else {
						logger.error("无麦克风的耳机插入");
						Toast.makeText(mcontext, "耳机插入", Toast.LENGTH_SHORT)
								.show();

					}
				}
			}

		}

	}
}
