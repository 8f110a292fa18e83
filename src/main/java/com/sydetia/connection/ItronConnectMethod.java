/*
 * Bridges the HYBConnectMethod operations to an ItronController and reports back through a
 * Handler. Each operation stores the caller's handler and starts a reader command; the matching
 * listener callback then posts a PubString message with an optional Bundle or object. Card data
 * from onSwipe or onChip is kept for getDataFromCard. A chip read goes on to PIN entry through
 * inputChipPin, and pinMessage picks the message that carries the PIN block; the subclasses
 * override both.
 */
package com.sydetia.connection;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.itron.android.reader.ItronController;
import com.sydetia.pos.activity.MainFrameTask;
import com.sydetia.pos.data.DataFromCard;
import com.sydetia.pos.data.PosTransactionInfo;
import com.sydetia.pos.utils.PubString;
import com.sydetia.pos.utils.hexConvert;

/**
 * Itron reader, for the audio jack and Bluetooth alike: drives the ItronController and turns its
 * callbacks into handler messages. The subclasses search and connect over their link.
 */
public abstract class ItronConnectMethod extends HYBConnectMethod implements ItronController.Listener {
	protected ItronController controller;
	protected Handler uiHandler = new Handler(Looper.getMainLooper());
	/**
	 * Replaced by every operation that takes a Handler, so callbacks always go to the caller that
	 * set it last.
	 */
	protected Handler handler;
	protected MainFrameTask mainFrameTask;
	private DataFromCard dataFromCard;
	private String macKeyFlag;

	public ItronConnectMethod(Context context, int link) {
		super(context);
		controller = new ItronController(context, link, this);
	}

	protected void send(int what, Bundle data, Object obj) {
		send(handler, what, data, obj);
	}

	/**
	 * Receivers read the text under "message" and its kind under "message_type".
	 */
	protected void showMessage(String text, int type) {
		Bundle data = new Bundle();
		data.putString("message", text);
		data.putInt("message_type", type);
		send(PubString.SHOW_MESSAGE, data, null);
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
		// Without transaction info the reader gets an amount of twelve zeros. The timeout is
		// divided by 1000 because the reader takes seconds, e.g. 60000 becomes 60.
		controller.readCard(info == null ? "000000000000" : info.transAmt, PubString.BLUETOOTH_TIMEOUT / 1000);
	}

	@Override
	public DataFromCard getDataFromCard() {
		return dataFromCard;
	}

	@Override
	public void calculateMAC(byte[] data, String keyFlag, Handler handler) {
		this.handler = handler;
		// The flag is kept so that onMac can compare the reader's MAC with it.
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
		// The position arguments are ignored; the reader only gets the text and timeout.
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
		return true;
	}

	/** Asks the reader for the PIN of the chip card just read. */
	protected void inputChipPin(String pan) {
		controller.inputPin(pan);
	}

	/** The message that hands on a PIN block typed on the reader. */
	protected int pinMessage() {
		// The default hands a typed PIN on as the end of a chip read; the Bluetooth subclass
		// overrides this.
		return PubString.EMV_AND_PASSWORD_COMPLETE;
	}

	// ItronController.Listener -------------------------------------------------

	public void onKeysLoaded(boolean ok, String error) {
		if (ok) {
			send(PubString.TRANS_SUCCESS, null, null);
		} else {
			// The error text goes as the message object, after the prefix.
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
		// The entry mode is global, so it stays as set by the last card read.
		PubString.currentEntryMode = PubString.ENTRY_MODE_SWIPE;
		send(PubString.READ_CARD_COMPLETE, null, null);
	}

	public void onChip(String pan, String track2, String expiry, String panSeq, String iccData) {
		dataFromCard = new DataFromCard();
		dataFromCard.pan = pan;
		dataFromCard.tracks = track2;
		dataFromCard.expDate = expiry;
		dataFromCard.cardSerial = panSeq;
		dataFromCard.emvDataInfo = iccData;
		PubString.currentEntryMode = PubString.ENTRY_MODE_INSERT;
		// A chip read sends no READ_CARD_COMPLETE; it asks for the PIN, and onPin reports the
		// whole read.
		inputChipPin(pan);
	}

	public void onPin(byte[] pinBlock) {
		Bundle data = new Bundle();
		// An empty PIN block is passed on as ""; otherwise the bytes go as a hex string.
		data.putString("password", pinBlock.length == 0 ? "" : hexConvert.bytesToHexString(pinBlock, pinBlock.length));
		send(pinMessage(), data, null);
	}

	public void onCancel() {
		send(PubString.TRANS_CANCEL, null, null);
	}

	public void onTimeout() {
		// A timeout only shows a message and sends no failure or cancel message.
		showMessage("刷卡超时", PubString.SHOW_TIMEOUT_MESSAGE);
	}

	public void onError(int code, String message) {
		// The code is dropped; only the text reaches the handler, as the message object.
		send(PubString.READ_CARD_ERROR, null, message);
	}

	public void onMac(byte[] mac) {
		String hex = hexConvert.bytesToHexString(mac, mac.length);
		// Success only when the MAC's hex text matches the keyFlag given to calculateMAC, ignoring
		// case; a null keyFlag always gives TRANS_FAILED.
		send(hex.equalsIgnoreCase(macKeyFlag) ? PubString.TRANS_SUCCESS : PubString.TRANS_FAILED, null, null);
	}

	public void onIcParamsUpdated(boolean ok) {
		send(ok ? PubString.DOWNLOAD_PARAMETER_SUCCESS : PubString.DOWNLOAD_PARAMETER_FAILED, null, null);
	}
}
