/* Stand-in for the Baidu Location SDK (not served): a location result; by default "no location" (type 62), as this machine has no GPS; a position set on it is a GPS fix (type 61). */
package com.baidu.location;

public class BDLocation {
    /** A failed fix: no usable location could be determined. */
    public static final int TypeCriteriaException = 62;
    /** A GPS fix. */
    public static final int TypeGpsLocation = 61;

    private int locType = TypeCriteriaException;
    private double latitude;
    private double longitude;
    private String addrStr;
    private String country;
    private String province;
    private String city;
    private String district;
    private String street;
    private String locationDescribe;

    public BDLocation() {
    }

    /** A GPS fix at the place: its coordinates and its address parts. */
    public BDLocation(double latitude, double longitude, String province, String city, String district, String street) {
        this.locType = TypeGpsLocation;
        this.latitude = latitude;
        this.longitude = longitude;
        this.country = "中国";
        this.province = province;
        this.city = city;
        this.district = district;
        this.street = street;
        this.addrStr = country + province + city + district + street;
        this.locationDescribe = "在" + street + "附近";
    }

    public int getLocType() {
        return locType;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return 0;
    }

    public String getCoorType() {
        return null;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getLocationDescribe() {
        return locationDescribe;
    }
}
