/* Stand-in for the Baidu Location SDK (not served): a location result; by default "no location" (type 62), as this machine has no GPS. */
package com.baidu.location;

public class BDLocation {
    /** A failed fix: no usable location could be determined. */
    public static final int TypeCriteriaException = 62;

    private int locType = TypeCriteriaException;

    public int getLocType() {
        return locType;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }

    public double getLatitude() {
        return 0;
    }

    public double getLongitude() {
        return 0;
    }

    public float getRadius() {
        return 0;
    }

    public String getCoorType() {
        return null;
    }

    public String getAddrStr() {
        return null;
    }

    public String getCountry() {
        return null;
    }

    public String getProvince() {
        return null;
    }

    public String getCity() {
        return null;
    }

    public String getDistrict() {
        return null;
    }

    public String getStreet() {
        return null;
    }

    public String getLocationDescribe() {
        return null;
    }
}
