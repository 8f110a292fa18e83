/*
 * Stand-in for the Itron reader SDK's controller (audio-jack and Bluetooth readers): called
 * members only. It drives the one emulated reader of standin.reader.ReaderDevice (name, SN, test
 * cards, keys and IC parameter store from settings, see there). Results come back through the
 * Listener on a worker thread, as from the SDK.
 */
package com.itron.android.reader;

import android.content.Context;

import standin.reader.ReaderDevice;

public class ItronController {
    public static final int LINK_AUDIO = 0;
    public static final int LINK_BLUETOOTH = 1;

    /** The SDK's callbacks. */
    public interface Listener {
        void onDeviceFound(String name, String address);

        void onSearchFinished();

        void onConnected();

        void onConnectFailed();

        void onKsn(String sn);

        void onKeysLoaded(boolean ok, String error);

        void onWaitingForCard();

        void onSwipe(String pan, String track2, String expiry);

        void onChip(String pan, String track2, String expiry, String panSeq, String iccData);

        void onPin(byte[] pinBlock);

        void onCancel();

        void onTimeout();

        void onError(int code, String message);

        void onMac(byte[] mac);

        void onIcParamsUpdated(boolean ok);
    }

    private final ReaderDevice device = ReaderDevice.get();
    private final int link;
    private final Listener listener;
    private volatile boolean searching;

    public ItronController(Context context, int link, Listener listener) {
        this.link = link;
        this.listener = listener;
    }

    private static void later(Runnable r) {
        Thread t = new Thread(r, "itron-reader");
        t.setDaemon(true);
        t.start();
    }

    /** Audio: wakes the reader up; Bluetooth: searches for readers. */
    public void searchDevice(long timeoutMs) {
        searching = true;
        later(new Runnable() {
            public void run() {
                if (link == LINK_AUDIO) {
                    if (device.open(null)) {
                        listener.onConnected();
                    } else {
                        listener.onConnectFailed();
                    }
                    return;
                }
                if (searching && ReaderDevice.present()) {
                    listener.onDeviceFound(ReaderDevice.name(), "00:11:22:33:44:66");
                }
                if (searching) {
                    searching = false;
                    listener.onSearchFinished();
                }
            }
        });
    }

    public void stopSearch() {
        searching = false;
    }

    public void connect(final String name) {
        later(new Runnable() {
            public void run() {
                if (device.open(name)) {
                    listener.onConnected();
                } else {
                    listener.onConnectFailed();
                }
            }
        });
    }

    public void getKsn() {
        later(new Runnable() {
            public void run() {
                listener.onKsn(ReaderDevice.present() ? ReaderDevice.sn() : "");
            }
        });
    }

    /** The master key in clear (32 hex), the PIN and MAC keys under it (32 hex each, check value ignored). */
    public void loadKeys(final String tmk, final String pik, final String mak) {
        later(new Runnable() {
            public void run() {
                if (!ReaderDevice.present()) {
                    listener.onKeysLoaded(false, "DEVICE_CLOSED");
                    return;
                }
                device.loadMasterKey(ReaderDevice.hex(tmk.substring(0, 32)));
                boolean ok = device.loadWorkKey(true, ReaderDevice.hex(pik.substring(0, 32)), ReaderDevice.hex(pik.substring(32)))
                        && device.loadWorkKey(false, ReaderDevice.hex(mak.substring(0, 32)), ReaderDevice.hex(mak.substring(32)));
                listener.onKeysLoaded(ok, ok ? "" : "CHECK_VALUE_ERROR");
            }
        });
    }

    public void readCard(String amount, int timeoutSec) {
        device.setCancelled(false);
        later(new Runnable() {
            public void run() {
                if (!ReaderDevice.present()) {
                    listener.onError(1, "DEVICE_CLOSED");
                    return;
                }
                listener.onWaitingForCard();
                String entry = ReaderDevice.entry();
                ReaderDevice.Card card = ReaderDevice.card();
                if (device.isCancelled()) {
                    return;
                }
                if ("cancel".equals(entry)) {
                    listener.onCancel();
                } else if ("timeout".equals(entry)) {
                    listener.onTimeout();
                } else if ("error".equals(entry)) {
                    listener.onError(3, "IC_TRADE_FAILED");
                } else if ("chip".equals(entry)) {
                    listener.onChip(card.pan, card.track2, card.expiry, card.panSeq, card.icc);
                } else {
                    listener.onSwipe(card.pan, card.track2, card.expiry);
                }
            }
        });
    }

    /** The holder types the PIN on the reader (empty block: no PIN). */
    public void inputPin(final String pan) {
        later(new Runnable() {
            public void run() {
                String pin = ReaderDevice.typedPin();
                if (device.isCancelled() || "cancel".equals(pin)) {
                    listener.onCancel();
                } else {
                    listener.onPin(pin.equals("") ? new byte[0] : device.encryptPin(pin, pan));
                }
            }
        });
    }

    public void calcMac(final byte[] data) {
        later(new Runnable() {
            public void run() {
                listener.onMac(device.macOf(data));
            }
        });
    }

    /** Replaces the reader's CA public keys and AIDs (hex TLV records). */
    public void updateIcParams(final String[] pubKeys, final String[] aids) {
        later(new Runnable() {
            public void run() {
                if (!ReaderDevice.present()) {
                    listener.onIcParamsUpdated(false);
                    return;
                }
                device.pubKeys.clear();
                device.aids.clear();
                for (String k : pubKeys) {
                    device.pubKeys.add(ReaderDevice.hex(k));
                }
                for (String a : aids) {
                    device.aids.add(ReaderDevice.hex(a));
                }
                listener.onIcParamsUpdated(true);
            }
        });
    }

    public void display(String text, int timeoutSec) {
        lastDisplay = text;
    }

    public static volatile String lastDisplay = "";

    public void cancel() {
        device.setCancelled(true);
    }

    public void close() {
        device.close();
    }
}
