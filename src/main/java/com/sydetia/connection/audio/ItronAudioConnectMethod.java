/*
 * Adapts the shared Itron bridge to the audio jack. A connection counts as made only once the
 * reader's KSN has been read, and that KSN is saved as the device name. The connecting flag tells
 * apart the two uses of onKsn: onConnected sets it, so the next KSN completes the connection,
 * while a KSN that arrives with the flag clear answers getDeviceSNCode. loadKey also saves the
 * keys in SharedPreferencesUtil before loading them into the reader.
 */
package com.sydetia.connection.audio;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.itron.android.reader.ItronController;
import com.ralvelix.shop.utils.SharedPreferencesUtil;
import com.sydetia.connection.ItronConnectMethod;
import com.sydetia.pos.activity.MainFrameTask;
import com.sydetia.pos.adapter.BluetoothAdapter;
import com.sydetia.pos.utils.PubString;

/**
 * Itron reader on the audio jack. The PIN of a swiped card is typed on the phone (inputPwd of the
 * base class, with the keys kept in the preferences); a chip card takes its PIN on the reader.
 */
public class ItronAudioConnectMethod extends ItronConnectMethod {
	private Context context;
	/**
	 * True only between onConnected and the KSN that answers it.
	 */
	private boolean connecting = false;

	public ItronAudioConnectMethod(Context context) {
		super(context, ItronController.LINK_AUDIO);
		this.context = context;
	}

	@Override
	public void startSearchDevice(BluetoothAdapter bluetoothAdapter, MainFrameTask mMainFrameTask, Handler handler) {
		this.handler = handler;
		this.mainFrameTask = mMainFrameTask;
		// The audio search uses the same timeout constant as a Bluetooth search.
		controller.searchDevice(PubString.BLUETOOTH_TIMEOUT);
	}

	@Override
	public void openDevice(String bluetoothName) {
		controller.connect(bluetoothName);
	}

	@Override
	public void loadKey(Handler handler, String terminalMk, String terminalPik, String terminalMak) {
		// 音频设备在手机上输密码, 密钥保存在本地
		SharedPreferencesUtil prefs = SharedPreferencesUtil.getInstance(context);
		// Saved before the reader load, so the keys are stored even if loading then fails.
		prefs.putKey(PubString.MASTER_KEY, terminalMk);
		prefs.putKey(PubString.PIN_KEY, terminalPik);
		prefs.putKey(PubString.MAC_KEY, terminalMak);
		super.loadKey(handler, terminalMk, terminalPik, terminalMak);
	}

	// ItronController.Listener -------------------------------------------------

	public void onDeviceFound(String name, String address) {
	}

	/**
	 * The audio link lists no devices and sends no message when the search ends.
	 */
	public void onSearchFinished() {
	}

	public void onConnected() {
		// 设备应答: 读出序列号, 作为设备名保存
		connecting = true;
		controller.getKsn();
	}

	public void onConnectFailed() {
		// The progress dialog is stopped on the main thread, since callbacks may arrive on another
		// one.
		uiHandler.post(new Runnable() {
			public void run() {
				if (mainFrameTask != null) {
					mainFrameTask.stopProgressDialog();
				}
			}
		});
		send(PubString.CONNECT_BLUETOOTH_NOT_FOUND, null, null);
	}

	public void onKsn(String ksn) {
		if (!connecting) {
			Bundle data = new Bundle();
			data.putString("sncode", ksn);
			send(PubString.GET_SN_CODE_COMPLETE, data, null);
			return;
		}
		connecting = false;
		// An empty KSN counts as a failed connection; the flag is already cleared, so a later KSN
		// goes to getDeviceSNCode.
		if (ksn.equals("")) {
			onConnectFailed();
			return;
		}
		setBluetoothName(ksn);
		setFirstConnect("true");
		// The global flag marks the audio reader as connected.
		PubString.AUDIO_CONNECT = true;
		send(PubString.CONNECT_BLUETOOTH_SUCCESS, null, null);
	}
}
