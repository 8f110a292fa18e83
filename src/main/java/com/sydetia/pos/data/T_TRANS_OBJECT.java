package com.sydetia.pos.data;

import java.io.Serializable;

/**
 * One transaction record: the request built from the card read and the host's reply fields.
 */
public class T_TRANS_OBJECT implements Serializable {
    private static final long serialVersionUID = 1L;

    public int iTxnType;        // 1 sale, 2 void, 3 balance
    public int iEntryMode;      // 8 chip, 1 swipe, 2 no track 2
    public int fCVMPin;         // 1 PIN present
    public int fVoided;
    public int lBatchNum;
    public int lSTAN;
    public int lInvNum;
    public int lTxnAmt;         // cents
    public int lTipAmt;
    public int lOrigSTAN;

    public String szPAN = "";
    public String szExpDate = "";
    public String szTrack1 = "";
    public String szTrack2 = "";
    public String szTrack3 = "";
    public String szPANSeqNum = "";
    public String szPINBlock = "";
    public String szPOSEntryMode = "";

    public String szMID = "";
    public String szTID = "";
    public String szTPDU = "";
    public String szNII = "";

    public String szMTI = "";
    public String szProcCode = "";
    public String szServiceCode = "";

    public String szRRN = "";
    public String szApprovalCode = "";
    public String szRespCode = "";
    public String szCardName = "";

    public String szTxnDate = "";  // MMdd
    public String szTxnTime = "";  // HHmmss
}
