package com.sydetia.connection.bluetooth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.itron.android.reader.ItronController;
import com.sydetia.connection.HYBConnectMethod;
import com.sydetia.pos.activity.MainFrameTask;
import com.sydetia.pos.adapter.BluetoothAdapter;
import com.sydetia.pos.data.DataFromCard;
import com.sydetia.pos.data.PosTransactionInfo;
import com.sydetia.pos.utils.PubString;
import com.sydetia.pos.utils.hexConvert;

/**
 * Itron reader over Bluetooth: the PIN is typed on the reader for swiped and chip cards alike.
 */
public class ItronBluetoothConnectMethod extends HYBConnectMethod implements ItronController.Listener {
	private ItronController controller;
	private Handler uiHandler = new Handler(Looper.getMainLooper());
	private Handler handler;
	private BluetoothAdapter bluetoothAdapter;
	private MainFrameTask mainFrameTask;
	private DataFromCard dataFromCard;
	private String macKeyFlag;
	private String openName = "";
	private boolean found;
	private boolean reconnect;
	private boolean chip;

	public ItronBluetoothConnectMethod(Context context) {
		super(context);
		controller = new ItronController(context, ItronController.LINK_BLUETOOTH, this);
	}

	private void send(int what, Bundle data, Object obj) {
		Handler h = handler;
		if (h == null) {
			return;
		}
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		if (data != null) {
			msg.setData(data);
		}
		h.sendMessage(msg);
	}

	private void showMessage(String text, int type) {
		Bundle data = new Bundle();
		data.putString("message", text);
		data.putInt("message_type", type);
		send(PubString.SHOW_MESSAGE, data, null);
	}

	@Override
	public void startSearchDevice(BluetoothAdapter bluetoothAdapter, MainFrameTask mMainFrameTask, Handler handler) {
		this.bluetoothAdapter = bluetoothAdapter;
		this.mainFrameTask = mMainFrameTask;
		this.handler = handler;
		found = false;
		reconnect = !getFirstConnect().equals("") && !getBluetoothName().equals("");
		controller.searchDevice(PubString.BLUETOOTH_TIMEOUT);
	}

	@Override
	public void openDevice(String bluetoothName) {
		openName = bluetoothName;
		controller.stopSearch();
		controller.connect(bluetoothName);
	}

	@Override
	public void stopSearchDevice() {
		controller.stopSearch();
	}

	@Override
	public void loadKey(Handler handler, String terminalMk, String terminalPik, String terminalMak) {
		this.handler = handler;
		controller.loadKeys(terminalMk, terminalPik, terminalMak);
	}

	@Override
	public void swipeOrInsertCard(Handler handler) {
		this.handler = handler;
		PosTransactionInfo info = getTransactionInfo();
		showMessage("请刷卡或插卡", PubString.SHOW_SWIPE_CARD_MESSAGE);
		controller.readCard(info == null ? "000000000000" : info.transAmt, PubString.BLUETOOTH_TIMEOUT / 1000);
	}

	@Override
	public void inputPwd(Handler handler, Activity context, String panOrFileName) {
		this.handler = handler;
		chip = false;
		send(PubString.SHOW_CARD_INFO, null, null);
		controller.inputPin(panOrFileName);
	}

	@Override
	public DataFromCard getDataFromCard() {
		return dataFromCard;
	}

	@Override
	public void calculateMAC(byte[] data, String keyFlag, Handler handler) {
		this.handler = handler;
		macKeyFlag = keyFlag;
		controller.calcMac(data);
	}

	@Override
	public void downloadPBOCandPKI(Handler handler) {
		this.handler = handler;
		controller.updateIcParams(PubString.getCardParam(), PubString.getAIDParam());
	}

	@Override
	public void getDeviceSNCode(Handler handler) {
		this.handler = handler;
		controller.getKsn();
	}

	@Override
	public void showMessage(int posX, int posY, String Message, int timeOutS) {
		controller.display(Message, timeOutS);
	}

	@Override
	public boolean cancelTransaction() {
		controller.cancel();
		return true;
	}

	@Override
	public boolean closeDevice() {
		controller.close();
		PubString.BLUETOOTH_CONNECT = false;
		return true;
	}

	// ItronController.Listener -------------------------------------------------

	public void onDeviceFound(final String name, final String address) {
		found = true;
		uiHandler.post(new Runnable() {
			public void run() {
				bluetoothAdapter.addDevice(name, address, reconnect && name.equals(getBluetoothName()));
			}
		});
		if (reconnect && name.equals(getBluetoothName())) {
			openDevice(name);
		}
	}

	public void onSearchFinished() {
		if (!found || reconnect) {
			send(PubString.CONNECT_BLUETOOTH_NOT_FOUND, null, null);
		} else {
			uiHandler.post(new Runnable() {
				public void run() {
					mainFrameTask.stopProgressDialog();
				}
			});
		}
	}

	public void onConnected() {
		setBluetoothName(openName);
		setFirstConnect("true");
		send(PubString.CONNECT_BLUETOOTH_SUCCESS, null, null);
	}

	public void onConnectFailed() {
		send(PubString.CONNECT_BLUETOOTH_NOT_FOUND, null, null);
	}

	public void onKsn(String sn) {
		Bundle data = new Bundle();
		data.putString("sncode", sn);
		send(PubString.GET_SN_CODE_COMPLETE, data, null);
	}

	public void onKeysLoaded(boolean ok, String error) {
		if (ok) {
			send(PubString.TRANS_SUCCESS, null, null);
		} else {
			send(PubString.TRANS_FAILED, null, "密钥下载失败:" + error);
		}
	}

	public void onWaitingForCard() {
		showMessage("等待刷卡...", PubString.SHOW_WAIT_CARD_MESSAGE);
	}

	public void onSwipe(String pan, String track2, String expiry) {
		dataFromCard = new DataFromCard();
		dataFromCard.pan = pan;
		dataFromCard.tracks = track2;
		dataFromCard.expDate = expiry;
		PubString.currentEntryMode = 1;
		send(PubString.READ_CARD_COMPLETE, null, null);
	}

	public void onChip(String pan, String track2, String expiry, String panSeq, String iccData) {
		dataFromCard = new DataFromCard();
		dataFromCard.pan = pan;
		dataFromCard.tracks = track2;
		dataFromCard.expDate = expiry;
		dataFromCard.cardSerial = panSeq;
		dataFromCard.emvDataInfo = iccData;
		PubString.currentEntryMode = 8;
		chip = true;
		send(PubString.SHOW_CARD_INFO, null, null);
		controller.inputPin(pan);
	}

	public void onPin(byte[] pinBlock) {
		Bundle data = new Bundle();
		data.putString("password", pinBlock.length == 0 ? "" : hexConvert.bytesToHexString(pinBlock, pinBlock.length));
		send(chip ? PubString.EMV_AND_PASSWORD_COMPLETE : PubString.INPUT_PASSWORD_COMPLETE, data, null);
	}

	public void onCancel() {
		send(PubString.TRANS_CANCEL, null, null);
	}

	public void onTimeout() {
		showMessage("刷卡超时", PubString.SHOW_TIMEOUT_MESSAGE);
	}

	public void onError(int code, String message) {
		send(PubString.READ_CARD_ERROR, null, message);
	}

	public void onMac(byte[] mac) {
		String hex = hexConvert.bytesToHexString(mac, mac.length);
		send(hex.equalsIgnoreCase(macKeyFlag) ? PubString.TRANS_SUCCESS : PubString.TRANS_FAILED, null, null);
	}

	public void onIcParamsUpdated(boolean ok) {
		send(ok ? PubString.DOWNLOAD_PARAMETER_SUCCESS : PubString.DOWNLOAD_PARAMETER_FAILED, null, null);
	}
}
