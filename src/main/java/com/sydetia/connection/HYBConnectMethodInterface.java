package com.sydetia.connection;

import android.app.Activity;
import android.os.Handler;

import com.sydetia.pos.activity.MainFrameTask;
import com.sydetia.pos.adapter.BluetoothAdapter;
import com.sydetia.pos.data.DataFromCard;

/**
 * Contract for card reader connections. Asynchronous results come back as Message objects on the
 * given Handler instead of as return values.
 */
public interface HYBConnectMethodInterface {
	/**
	 * 查找蓝牙列表
	 * @param bluetoothAdapter
	 * @param mMainFrameTask 
	 * @param handler
	 * 
	 */
	public  void startSearchDevice(BluetoothAdapter bluetoothAdapter,MainFrameTask mMainFrameTask,Handler handler);
	/**
	 * @param bluetoothName
	 */
	public  void openDevice(String bluetoothName);
	/**
	 * 蓝牙配对完成后;停止搜索蓝牙列表
	 */
	public  void stopSearchDevice();


	/**
	 * 初次安装的软件，需要配对蓝牙
	 * @return
	 */
	public boolean isFirstConnect();
	
	/**
	 * 主密钥注入
	 * @param handler
	 * @param terminalMk
	 * @param terminalPik
	 * @param terminalMak
	 */
	public void loadKey(Handler handler, String terminalMk,
			String terminalPik, String terminalMak);
	
	/**
	 * 获取终端序列号
	 * @return
	 */
	public String getNativeSNCode();
	

	/**
	 * 连接终端
	 * @return
	 */
	public boolean connect();
	/**
	 * 超时未连接,提示重新绑定
	 */
	public void showConnectFailedMsg(); 
	/**
	 * 插卡或刷卡
	 * @param handler
	 */
	public  void swipeOrInsertCard(Handler handler);

	/**
	 * 获取刷卡数据
	 * @return
	 */
	public DataFromCard getDataFromCard();
	/**
	 * Handler-based counterpart of getNativeSNCode. Any result arrives as a message, and the base
	 * class posts none.
	 */
	public void getDeviceSNCode(Handler handler);
	
	
	/**
	 * 请求输入密码
	 * @param handler
	 * @param context
	 * @param panOrFileName 卡号
	 */
	public  void inputPwd(Handler handler, Activity context,String panOrFileName);
	/**
	 * 下载系统参数（ic卡）
	 * @param handler
	 */
	public  void downloadPBOCandPKI(Handler handler);
	/**
	 * 密码键盘显示文字
	 * @param posX
	 * @param posY
	 * @param Message
	 * @param timeOutS
	 */
	public  void showMessage(int posX, int posY, String Message, int timeOutS);
	/**
	 * 根据不同的密钥类型计算mac数据
	 * @param data
	 * @param keyFlag
	 * @param handler
	 */
	public void calculateMAC(byte[] data, String keyFlag, Handler handler);
	/**
	 * 取消交易
	 */
	public boolean cancelTransaction();
	/**
	 * 关闭设备
	 * @return 
	 */
	public boolean closeDevice();
}
