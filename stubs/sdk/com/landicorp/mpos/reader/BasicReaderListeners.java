/*
 * Stand-in for the Landi SDK's com.landicorp.mpos.reader.BasicReaderListeners: the callback
 * interfaces of the reader calls that the project uses (called members only).
 */
package com.landicorp.mpos.reader;

import com.landicorp.robert.comm.api.DeviceInfo;

public class BasicReaderListeners {

    public interface ClearPubKeysListener {
        void onError(int code, String message);

        void onClearPubKeysSucc();
    }

    public interface ClearAidsListener {
        void onError(int code, String message);

        void onClearAidsSucc();
    }

    public interface AddPubKeyListener {
        void onError(int code, String message);

        void onAddPubKeySucc();
    }

    public interface AddAidListener {
        void onError(int code, String message);

        void onAddAidSucc();
    }

    public interface SearchDeviceListener {
        void discoverOneDevice(DeviceInfo device);

        void discoverComplete();
    }

    public interface OpenDeviceListener {
        void openSucc();

        void openFail();
    }

    public interface LoadKeyListener {
        void onError(int code, String message);

        void onLoadKeySucc();
    }

    public interface WaitingCardListener {
        void onError(int code, String message);

        void onProgressMsg(String message);

        void onTimeout();

        void onCancel();

        /** A magnetic stripe was swiped. */
        void onSwipeCard(String pan, String track2, String expireDate);

        /** A chip card was read (PBOC): PAN, track 2 equivalent, expiry, PAN sequence number, ICC data. */
        void onICCard(String pan, String track2, String expireDate, String panSeq, String iccData);
    }

    public interface InputPinListener {
        void onError(int code, String message);

        void onCancel();

        /** The encrypted PIN block; empty when the holder entered no PIN. */
        void onInputPinSucc(byte[] pinBlock);
    }

    public interface CalcMacListener {
        void onError(int code, String message);

        void onCalcMacSucc(byte[] mac);
    }

    public interface GetDeviceInfoListener {
        void onError(int code, String message);

        void onGetDeviceInfoSucc(String sn);
    }
}
