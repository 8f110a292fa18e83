/* Stand-in for the Baidu location SDK's options: the setters the app calls. */
package com.baidu.location;

public class LocationClientOption {
    public static final int GpsFirst = 1;
    public static final int NetWorkFirst = 2;

    String prodName;
    boolean openGps;
    int priority = NetWorkFirst;
    int scanSpan;
    /**
     * Stored only: the stub's fixes stay in android.location's coordinates, unlike the SDK, which
     * converts them to the requested type.
     */
    String coorType;
    String addrType;

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setAddrType(String addrType) {
        this.addrType = addrType;
    }
}
