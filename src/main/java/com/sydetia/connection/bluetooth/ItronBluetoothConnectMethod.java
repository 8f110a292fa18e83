/*
 * Adapts the shared Itron bridge to Bluetooth. startSearchDevice lists each found reader in the
 * BluetoothAdapter and, when a name from an earlier connection is saved, opens that reader as soon
 * as it appears. openDevice remembers the name, stops searching and connects, and onConnected
 * saves that name for next time. PIN entry runs on the reader for swiped cards through inputPwd
 * and for chip cards through inputChipPin. The chip flag set there makes pinMessage send
 * INPUT_PASSWORD_COMPLETE or EMV_AND_PASSWORD_COMPLETE.
 */
package com.sydetia.connection.bluetooth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.itron.android.reader.ItronController;
import com.sydetia.connection.ItronConnectMethod;
import com.sydetia.pos.activity.MainFrameTask;
import com.sydetia.pos.adapter.BluetoothAdapter;
import com.sydetia.pos.utils.PubString;

/**
 * Itron reader over Bluetooth: the PIN is typed on the reader for swiped and chip cards alike.
 */
public class ItronBluetoothConnectMethod extends ItronConnectMethod {
	private BluetoothAdapter bluetoothAdapter;
	private String openName = "";
	private boolean found;
	/**
	 * True when both the first-connect mark and a device name are saved, i.e. after an earlier
	 * successful connection.
	 */
	private boolean reconnect;
	/**
	 * Set by whichever PIN request ran last, and read when the PIN block arrives.
	 */
	private boolean chip;

	public ItronBluetoothConnectMethod(Context context) {
		super(context, ItronController.LINK_BLUETOOTH);
	}

	@Override
	public void startSearchDevice(BluetoothAdapter bluetoothAdapter, MainFrameTask mMainFrameTask, Handler handler) {
		this.bluetoothAdapter = bluetoothAdapter;
		this.mainFrameTask = mMainFrameTask;
		this.handler = handler;
		found = false;
		// Both saved values must be non-empty to reconnect automatically.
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
	public void inputPwd(Handler handler, Activity context, String panOrFileName) {
		this.handler = handler;
		chip = false;
		send(PubString.SHOW_CARD_INFO, null, null);
		controller.inputPin(panOrFileName);
	}

	@Override
	public boolean closeDevice() {
		super.closeDevice();
		// Also clears the global Bluetooth flag, which the base close leaves as it is.
		PubString.BLUETOOTH_CONNECT = false;
		return true;
	}

	@Override
	protected void inputChipPin(String pan) {
		chip = true;
		send(PubString.SHOW_CARD_INFO, null, null);
		controller.inputPin(pan);
	}

	@Override
	protected int pinMessage() {
		return chip ? PubString.EMV_AND_PASSWORD_COMPLETE : PubString.INPUT_PASSWORD_COMPLETE;
	}

	// ItronController.Listener -------------------------------------------------

	public void onDeviceFound(final String name, final String address) {
		found = true;
		uiHandler.post(new Runnable() {
			public void run() {
				// The list is changed on the main thread; the last argument marks the saved
				// reader.
				bluetoothAdapter.addDevice(name, address, reconnect && name.equals(getBluetoothName()));
			}
		});
		// In reconnect mode the saved reader is opened as soon as it is found, without waiting for
		// the user.
		if (reconnect && name.equals(getBluetoothName())) {
			openDevice(name);
		}
	}

	public void onSearchFinished() {
		// In reconnect mode the end of the search sends NOT_FOUND whatever was found. Otherwise
		// NOT_FOUND is sent only when nothing was found, and a found list just closes the progress
		// dialog so the user can pick.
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
		// openName is the name last passed to openDevice, saved so that the next search can
		// reconnect.
		setBluetoothName(openName);
		setFirstConnect("true");
		send(PubString.CONNECT_BLUETOOTH_SUCCESS, null, null);
	}

	public void onConnectFailed() {
		send(PubString.CONNECT_BLUETOOTH_NOT_FOUND, null, null);
	}

	public void onKsn(String sn) {
		// Every KSN answers getDeviceSNCode; unlike the audio link, a connection here needs no
		// KSN.
		Bundle data = new Bundle();
		data.putString("sncode", sn);
		send(PubString.GET_SN_CODE_COMPLETE, data, null);
	}
}
