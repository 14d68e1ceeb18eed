// Stand-in for com.baidu.location.BDLocation (Baidu location SDK).
package com.baidu.location;

/**
 * One location fix: where, when, how it was found (TypeGpsLocation or TypeNetWorkLocation) and,
 * if the client asked for it, the address.
 */
public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;

    private final String mTime;
    private final int mLocType;
    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;
    private String mProvince;
    private String mCity;
    private String mDistrict;
    private String mAddrStr;

    BDLocation(String time, int locType, double latitude, double longitude, float radius) {
        mTime = time;
        mLocType = locType;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
    }

    void setAddress(String province, String city, String district) {
        mProvince = province;
        mCity = city;
        mDistrict = district;
        mAddrStr = province.equals(city) ? city + district : province + city + district;
    }

    public String getTime() {
        return mTime;
    }

    public int getLocType() {
        return mLocType;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /**
     * Accuracy in metres.
     */
    public float getRadius() {
        return mRadius;
    }

    /**
     * Speed in km/h; known only for a GPS fix.
     */
    public float getSpeed() {
        // Always 0 in this stub, even for a GPS fix, for which the SDK gives the speed.
        return 0f;
    }

    /**
     * Satellites used; known only for a GPS fix.
     */
    public int getSatelliteNumber() {
        return 0;
    }

    public String getAddrStr() {
        return mAddrStr;
    }

    public String getProvince() {
        return mProvince;
    }

    public String getCity() {
        return mCity;
    }

    public String getDistrict() {
        return mDistrict;
    }
}
