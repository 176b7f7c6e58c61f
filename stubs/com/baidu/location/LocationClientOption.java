// Stand-in for Baidu location SDK's LocationClientOption: only the scan span and GPS switch change anything here.
package com.baidu.location;

public class LocationClientOption {
    int scanSpan;
    boolean openGps;

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setCoorType(String coorType) {
    }

    public void setAddrType(String addrType) {
    }

    public void disableCache(boolean disable) {
    }

    public void setProdName(String prodName) {
    }

    public void setPriority(int priority) {
    }
}
