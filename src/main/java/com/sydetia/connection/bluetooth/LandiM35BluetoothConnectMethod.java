/*
 * Drives a card reader over Bluetooth through the shared HrtpaymentMPOS instance. It covers search
 * and open, key loading, card reads, PIN entry, the MAC check, reading the serial number and
 * closing. Every SDK call answers through a listener, and each listener turns its result into a
 * PubString message code that send delivers to a Handler, either the one passed in or one stored
 * earlier. startSearchDevice stores the adapter, progress task and handler that the later
 * connection callbacks use, and swipeOrInsertCard stores its own handler again. A successful open
 * saves the device name, so the next search can connect to that device without a tap.
 */
package com.sydetia.connection.bluetooth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.landicorp.android.mpos.reader.HrtpaymentMPOS;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.sydetia.connection.HYBConnectMethod;
import com.sydetia.pos.activity.MainFrameTask;
import com.sydetia.pos.adapter.BluetoothAdapter;
import com.sydetia.pos.data.DataFromCard;
import com.sydetia.pos.data.PosTransactionInfo;
import com.sydetia.pos.utils.PubString;
import com.sydetia.pos.utils.hexConvert;

/**
 * Landi M35 reader over Bluetooth, through HrtpaymentMPOS. Results go to the screen's Handler as
 * the message codes of PubString.
 */
public class LandiM35BluetoothConnectMethod extends HYBConnectMethod {
	private Context context;
	private HrtpaymentMPOS reader;
	/**
	 * Bound to the main looper, so adapter and dialog updates made from SDK listener callbacks are
	 * posted to the UI thread.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper());
	private Handler handler;
	private BluetoothAdapter bluetoothAdapter;
	private MainFrameTask mainFrameTask;
	private DataFromCard dataFromCard;
	/**
	 * Set by any discovery during the current search; discoverComplete uses it to tell an empty
	 * search from one that listed readers.
	 */
	private boolean found;

	public LandiM35BluetoothConnectMethod(Context context) {
		super(context);
		this.context = context;
		reader = HrtpaymentMPOS.getInstance(context);
	}

	private void showMessage(Handler h, String text, int type) {
		Bundle data = new Bundle();
		data.putString("message", text);
		data.putInt("message_type", type);
		send(h, PubString.SHOW_MESSAGE, data, null);
	}

	@Override
	public void startSearchDevice(BluetoothAdapter bluetoothAdapter, MainFrameTask mMainFrameTask, Handler handler) {
		this.bluetoothAdapter = bluetoothAdapter;
		this.mainFrameTask = mMainFrameTask;
		this.handler = handler;
		found = false;
		final String lastName = getBluetoothName();
		// Reconnect mode needs both a non-empty first-connect flag and a non-empty saved name,
		// which openSucc stores together.
		final boolean reconnect = !getFirstConnect().equals("") && !lastName.equals("");
		reader.startSearchDev(new BasicReaderListeners.SearchDeviceListener() {
			public void discoverOneDevice(final DeviceInfo device) {
				found = true;
				uiHandler.post(new Runnable() {
					public void run() {
						// Only the remembered device is marked as paired in the list; addDevice
						// drops a repeat with the same identifier.
						LandiM35BluetoothConnectMethod.this.bluetoothAdapter.addDevice(device.getName(), device.getIdentifier(), reconnect && device.getName().equals(lastName));
					}
				});
				// 上次连接的设备: 自动连接
				if (reconnect && device.getName().equals(lastName)) {
					// The search is stopped before the remembered device is opened; openDevice
					// also stops it again itself.
					reader.stopSearchDev();
					openDevice(lastName);
				}
			}

			public void discoverComplete() {
				// With no device found, NOT_FOUND is sent; with devices but no saved one, only the
				// dialog closes so the user can pick a row; with a saved device, completion sends
				// NOT_FOUND even if other readers were listed.
				if (!found) {
					send(LandiM35BluetoothConnectMethod.this.handler, PubString.CONNECT_BLUETOOTH_NOT_FOUND, null, null);
				} else if (!reconnect) {
					uiHandler.post(new Runnable() {
						public void run() {
							mainFrameTask.stopProgressDialog();
						}
					});
				} else {
					// 上次连接的设备没有找到
					send(LandiM35BluetoothConnectMethod.this.handler, PubString.CONNECT_BLUETOOTH_NOT_FOUND, null, null);
				}
			}
		}, PubString.BLUETOOTH_TIMEOUT);
	}

	@Override
	public void openDevice(final String bluetoothName) {
		reader.stopSearchDev();
		reader.openDevice(bluetoothName, new BasicReaderListeners.OpenDeviceListener() {
			public void openSucc() {
				// 记住这台设备, 下次自动连接
				setBluetoothName(bluetoothName);
				setFirstConnect("true");
				// Goes to the handler stored by the latest startSearchDevice or swipeOrInsertCard,
				// not to one passed to this method.
				send(handler, PubString.CONNECT_BLUETOOTH_SUCCESS, null, null);
			}

			public void openFail() {
				send(handler, PubString.CONNECT_BLUETOOTH_NOT_FOUND, null, null);
			}
		});
	}

	@Override
	public void stopSearchDevice() {
		reader.stopSearchDev();
	}

	@Override
	public void loadKey(final Handler handler, final String terminalMk, final String terminalPik, final String terminalMak) {
		// Only forwards errors; its success callback stays empty because the master-key success
		// path goes on to the working keys.
		final BasicReaderListeners.LoadKeyListener failed = new BasicReaderListeners.LoadKeyListener() {
			public void onError(int code, String message) {
				send(handler, PubString.TRANS_FAILED, null, "密钥下载失败:" + message);
			}

			public void onLoadKeySucc() {
			}
		};
		// Only the first 32 hex characters (16 bytes) are loaded, so a 40-character value that
		// carries an 8-hex check value loses the check part; terminalMk needs at least 32
		// characters.
		reader.loadMasterKey(hexConvert.HexString2Bytes(terminalMk.substring(0, 32)), new BasicReaderListeners.LoadKeyListener() {
			public void onError(int code, String message) {
				failed.onError(code, message);
			}

			public void onLoadKeySucc() {
				// Order is master key, then PIN key, then MAC key, then TRANS_SUCCESS; the working
				// keys are attempted only after the master key succeeds.
				loadWorkKeys(handler, hexConvert.HexString2Bytes(terminalPik), hexConvert.HexString2Bytes(terminalMak));
			}
		});
	}

	@Override
	public void loadPinKey(Handler handler, byte[] newPinKey, byte[] newMacKey) {
		loadWorkKeys(handler, newPinKey, newMacKey);
	}

	private void loadWorkKeys(final Handler handler, byte[] pik, final byte[] mak) {
		// The first call passes true for the PIN key and the nested one false for the MAC key. An
		// error at either step sends TRANS_FAILED with the SDK message and ends the chain.
		reader.loadWorkKey(true, pik, new BasicReaderListeners.LoadKeyListener() {
			public void onError(int code, String message) {
				send(handler, PubString.TRANS_FAILED, null, "密钥下载失败:" + message);
			}

			public void onLoadKeySucc() {
				reader.loadWorkKey(false, mak, new BasicReaderListeners.LoadKeyListener() {
					public void onError(int code, String message) {
						send(handler, PubString.TRANS_FAILED, null, "密钥下载失败:" + message);
					}

					public void onLoadKeySucc() {
						send(handler, PubString.TRANS_SUCCESS, null, null);
					}
				});
			}
		});
	}

	@Override
	public void swipeOrInsertCard(final Handler handler) {
		// Stored so that callbacks using the field, such as openDevice's, also report to this
		// screen.
		this.handler = handler;
		PosTransactionInfo info = getTransactionInfo();
		// Without a transaction the amount is twelve zeros, matching transAmt's 12-digit cents
		// format.
		String amount = info == null ? "000000000000" : info.transAmt;
		showMessage(handler, "请刷卡或插卡", PubString.SHOW_SWIPE_CARD_MESSAGE);
		// The SDK gets BLUETOOTH_TIMEOUT divided by 1000, for example 60000 becomes 60.
		reader.waitingCard(amount, PubString.BLUETOOTH_TIMEOUT / 1000, new BasicReaderListeners.WaitingCardListener() {
			public void onError(int code, String message) {
				send(handler, PubString.READ_CARD_ERROR, null, message);
			}

			public void onProgressMsg(String message) {
				showMessage(handler, message, PubString.SHOW_WAIT_CARD_MESSAGE);
			}

			public void onTimeout() {
				// A timeout only shows a message and sends no completion or error code.
				showMessage(handler, "刷卡超时", PubString.SHOW_TIMEOUT_MESSAGE);
			}

			public void onCancel() {
				send(handler, PubString.TRANS_CANCEL, null, null);
			}

			public void onSwipeCard(String pan, String track2, String expireDate) {
				dataFromCard = new DataFromCard();
				dataFromCard.pan = pan;
				dataFromCard.tracks = track2;
				dataFromCard.expDate = expireDate;
				// currentEntryMode is global state that is set before READ_CARD_COMPLETE goes out,
				// so it is already in place when the screen handles the message.
				PubString.currentEntryMode = PubString.ENTRY_MODE_SWIPE;
				send(handler, PubString.READ_CARD_COMPLETE, null, null);
			}

			public void onICCard(String pan, String track2, String expireDate, String panSeq, String iccData) {
				dataFromCard = new DataFromCard();
				dataFromCard.pan = pan;
				dataFromCard.tracks = track2;
				dataFromCard.expDate = expireDate;
				dataFromCard.cardSerial = panSeq;
				dataFromCard.emvDataInfo = iccData;
				// On the chip path, PIN entry on the device follows the card data, and the result
				// arrives as EMV_AND_PASSWORD_COMPLETE instead of READ_CARD_COMPLETE.
				PubString.currentEntryMode = PubString.ENTRY_MODE_INSERT;
				// 在设备上输入密码, 然后一起返回
				send(handler, PubString.SHOW_CARD_INFO, null, null);
				readPin(handler, pan, PubString.EMV_AND_PASSWORD_COMPLETE);
			}
		});
	}

	/**
	 * what is the code sent on success, so the same PIN entry serves both the chip flow and
	 * inputPwd.
	 */
	private void readPin(final Handler handler, String pan, final int what) {
		reader.inputPin(pan, PubString.BLUETOOTH_TIMEOUT / 1000, new BasicReaderListeners.InputPinListener() {
			public void onError(int code, String message) {
				send(handler, PubString.READ_CARD_ERROR, null, message);
			}

			public void onCancel() {
				send(handler, PubString.TRANS_CANCEL, null, null);
			}

			public void onInputPinSucc(byte[] pinBlock) {
				Bundle data = new Bundle();
				// An empty PIN block is sent as ""; otherwise every byte becomes two hex
				// characters, so 8 bytes give 16.
				data.putString("password", pinBlock.length == 0 ? "" : hexConvert.bytesToHexString(pinBlock, pinBlock.length));
				send(handler, what, data, null);
			}
		});
	}

	@Override
	public void inputPwd(Handler handler, Activity context, String panOrFileName) {
		// In Bluetooth mode the PIN is entered on the reader, with panOrFileName used as the PAN;
		// other modes fall back to the parent's entry.
		if (PubString.currentConnectMode == PubString.CONNECT_MODE.BLUETOOTH_MODE) {
			send(handler, PubString.SHOW_CARD_INFO, null, null);
			readPin(handler, panOrFileName, PubString.INPUT_PASSWORD_COMPLETE);
		} else {
			super.inputPwd(handler, context, panOrFileName);
		}
	}

	@Override
	public DataFromCard getDataFromCard() {
		return dataFromCard;
	}

	@Override
	public void calculateMAC(byte[] data, final String keyFlag, final Handler handler) {
		reader.calculateMac(data, new BasicReaderListeners.CalcMacListener() {
			public void onError(int code, String message) {
				send(handler, PubString.TRANS_FAILED, null, message);
			}

			public void onCalcMacSucc(byte[] mac) {
				String hex = hexConvert.bytesToHexString(mac, mac.length);
				// The computed MAC, as hex, is compared with keyFlag ignoring case; a match gives
				// TRANS_SUCCESS and anything else TRANS_FAILED, so keyFlag must hold the expected
				// MAC in hex.
				send(handler, hex.equalsIgnoreCase(keyFlag) ? PubString.TRANS_SUCCESS : PubString.TRANS_FAILED, null, null);
			}
		});
	}

	@Override
	public void downloadPBOCandPKI(Handler handler) {
		// The download only starts if PubString reports the reader as connected; otherwise it
		// fails at once.
		if (!PubString.cheakBluetoothConnectState(context, reader)) {
			send(handler, PubString.DOWNLOAD_PARAMETER_FAILED, null, null);
			return;
		}
		PubString.downLoadCardParam(reader, handler);
	}

	@Override
	public void getDeviceSNCode(final Handler handler) {
		reader.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {
			public void onError(int code, String message) {
				// An error still sends GET_SN_CODE_COMPLETE, with an empty "sncode", so the
				// receiver must treat "" as no serial number.
				Bundle data = new Bundle();
				data.putString("sncode", "");
				send(handler, PubString.GET_SN_CODE_COMPLETE, data, null);
			}

			public void onGetDeviceInfoSucc(String sn) {
				Bundle data = new Bundle();
				data.putString("sncode", sn);
				send(handler, PubString.GET_SN_CODE_COMPLETE, data, null);
			}
		});
	}

	@Override
	public void showMessage(int posX, int posY, String Message, int timeOutS) {
		reader.displayLines(posX, posY, Message, timeOutS);
	}

	@Override
	public boolean cancelTransaction() {
		reader.cancelTrade();
		// Returns true straight after asking the SDK to cancel, without waiting for a result.
		return true;
	}

	@Override
	public boolean closeDevice() {
		reader.closeDevice();
		// Clears the global connect flag that UplodSnActivity sets on a successful connection.
		PubString.BLUETOOTH_CONNECT = false;
		return true;
	}
}
