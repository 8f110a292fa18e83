package com.sydetia.pos.data;

/**
 * The transaction handed to the reader before a card read.
 */
public class PosTransactionInfo {
    public int transType;       // 1 sale, 2 void, 3 balance
    public String stanNUM;      // 6 digits
    public String transAmt;     // 12 digits of cents
    public String transDate;    // yyyyMMdd
    public String transTime;    // HHmmss

    public PosTransactionInfo() {
    }
}
