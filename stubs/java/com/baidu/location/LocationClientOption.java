/* Stand-in for the Baidu Location SDK (not served): the settings of a location request, kept as given. */
package com.baidu.location;

public class LocationClientOption {
    private String coorType;
    private int scanSpan;
    private boolean openGps;
    private boolean needAddress;
    private boolean needLocationDescribe;

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public String getCoorType() {
        return coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public int getScanSpan() {
        return scanSpan;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setIsNeedLocationDescribe(boolean needLocationDescribe) {
        this.needLocationDescribe = needLocationDescribe;
    }
}
