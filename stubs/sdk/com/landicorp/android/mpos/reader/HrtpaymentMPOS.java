/*
 * Stand-in for the Landi M35 reader SDK's com.landicorp.android.mpos.reader.HrtpaymentMPOS (the
 * Bluetooth reader controller of the customer build): called members only. It drives the one
 * emulated reader of standin.reader.ReaderDevice (its name, test cards, keys and IC parameter
 * store come from settings, see there). Like the SDK, every call answers through its listener on
 * a worker thread.
 */
package com.landicorp.android.mpos.reader;

import android.content.Context;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.robert.comm.api.DeviceInfo;

import standin.reader.ReaderDevice;

public class HrtpaymentMPOS {
    private static HrtpaymentMPOS instance;
    private final ReaderDevice device = ReaderDevice.get();
    private volatile boolean searching;

    private HrtpaymentMPOS() {
    }

    public static synchronized HrtpaymentMPOS getInstance(Context context) {
        if (instance == null) {
            instance = new HrtpaymentMPOS();
        }
        return instance;
    }

    private static void later(Runnable r) {
        Thread t = new Thread(r, "landi-reader");
        t.setDaemon(true);
        t.start();
    }

    public void startSearchDev(final BasicReaderListeners.SearchDeviceListener listener, long timeoutMs) {
        searching = true;
        later(new Runnable() {
            public void run() {
                if (searching && ReaderDevice.present()) {
                    listener.discoverOneDevice(new DeviceInfo(ReaderDevice.name(), "00:11:22:33:44:55"));
                }
                if (searching) {
                    searching = false;
                    listener.discoverComplete();
                }
            }
        });
    }

    public void stopSearchDev() {
        searching = false;
    }

    public void openDevice(final String name, final BasicReaderListeners.OpenDeviceListener listener) {
        later(new Runnable() {
            public void run() {
                if (device.open(name)) {
                    listener.openSucc();
                } else {
                    listener.openFail();
                }
            }
        });
    }

    public boolean isConnected() {
        return device.isOpen();
    }

    public void closeDevice() {
        device.close();
    }

    public void loadMasterKey(final byte[] key16, final BasicReaderListeners.LoadKeyListener listener) {
        later(new Runnable() {
            public void run() {
                if (!device.isOpen()) {
                    listener.onError(1, "DEVICE_CLOSED");
                    return;
                }
                device.loadMasterKey(key16);
                listener.onLoadKeySucc();
            }
        });
    }

    /** Loads the PIN key (pinKey true) or the MAC key: 16 bytes under the master key + 4 bytes check value. */
    public void loadWorkKey(final boolean pinKey, final byte[] key20, final BasicReaderListeners.LoadKeyListener listener) {
        later(new Runnable() {
            public void run() {
                if (!device.isOpen()) {
                    listener.onError(1, "DEVICE_CLOSED");
                    return;
                }
                byte[] key = new byte[16];
                byte[] check = new byte[Math.max(0, key20.length - 16)];
                System.arraycopy(key20, 0, key, 0, 16);
                System.arraycopy(key20, 16, check, 0, check.length);
                if (device.loadWorkKey(pinKey, key, check)) {
                    listener.onLoadKeySucc();
                } else {
                    listener.onError(2, "CHECK_VALUE_ERROR");
                }
            }
        });
    }

    public void waitingCard(String amount, int timeoutSec, final BasicReaderListeners.WaitingCardListener listener) {
        device.setCancelled(false);
        later(new Runnable() {
            public void run() {
                if (!device.isOpen()) {
                    listener.onError(1, "DEVICE_CLOSED");
                    return;
                }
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
                    listener.onProgressMsg("正在读卡,请勿拔卡...");
                    listener.onICCard(card.pan, card.track2, card.expiry, card.panSeq, card.icc);
                } else {
                    listener.onSwipeCard(card.pan, card.track2, card.expiry);
                }
            }
        });
    }

    public void inputPin(final String pan, int timeoutSec, final BasicReaderListeners.InputPinListener listener) {
        later(new Runnable() {
            public void run() {
                String pin = ReaderDevice.typedPin();
                if (device.isCancelled() || "cancel".equals(pin)) {
                    listener.onCancel();
                } else if (pin.equals("")) {
                    listener.onInputPinSucc(new byte[0]);
                } else {
                    listener.onInputPinSucc(device.encryptPin(pin, pan));
                }
            }
        });
    }

    public void calculateMac(final byte[] data, final BasicReaderListeners.CalcMacListener listener) {
        later(new Runnable() {
            public void run() {
                listener.onCalcMacSucc(device.macOf(data));
            }
        });
    }

    public void cancelTrade() {
        device.setCancelled(true);
    }

    /** Shows text on the reader's screen (the stand-in keeps the last text). */
    public void displayLines(int x, int y, String text, int timeoutSec) {
        lastDisplay = text;
    }

    public static volatile String lastDisplay = "";

    public void getDeviceInfo(final BasicReaderListeners.GetDeviceInfoListener listener) {
        later(new Runnable() {
            public void run() {
                if (device.isOpen()) {
                    listener.onGetDeviceInfoSucc(ReaderDevice.sn());
                } else {
                    listener.onError(1, "DEVICE_CLOSED");
                }
            }
        });
    }

    public void clearPubKey(final BasicReaderListeners.ClearPubKeysListener listener) {
        later(new Runnable() {
            public void run() {
                if (!device.isOpen()) {
                    listener.onError(1, "DEVICE_CLOSED");
                    return;
                }
                device.pubKeys.clear();
                listener.onClearPubKeysSucc();
            }
        });
    }

    public void clearAids(final BasicReaderListeners.ClearAidsListener listener) {
        later(new Runnable() {
            public void run() {
                if (!device.isOpen()) {
                    listener.onError(1, "DEVICE_CLOSED");
                    return;
                }
                device.aids.clear();
                listener.onClearAidsSucc();
            }
        });
    }

    /** Called on the listener's thread, like the SDK's synchronous add calls. */
    public void addPubKey(byte[] key, BasicReaderListeners.AddPubKeyListener listener) {
        if (!device.isOpen()) {
            listener.onError(1, "DEVICE_CLOSED");
            return;
        }
        device.pubKeys.add(key);
        listener.onAddPubKeySucc();
    }

    public void AddAid(byte[] aid, BasicReaderListeners.AddAidListener listener) {
        if (!device.isOpen()) {
            listener.onError(1, "DEVICE_CLOSED");
            return;
        }
        device.aids.add(aid);
        listener.onAddAidSucc();
    }
}
