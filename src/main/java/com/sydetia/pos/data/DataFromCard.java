package com.sydetia.pos.data;

/**
 * The data of the last card read, filled by the reader class.
 */
public class DataFromCard {
    public String pan = "";
    public String expDate = "";     // YYMM
    public String tracks = "";      // track 2
    public String cardSerial = "";  // PAN sequence number, "" for swipe
    public String emvDataInfo = ""; // F55 TLV hex, "" for swipe
    public String mac = "";

    public DataFromCard() {
    }
}
