// Stand-in for com.baidu.location.LocationClientOption (Baidu location SDK).
package com.baidu.location;

/**
 * How a LocationClient locates: mode, coordinate system, how often (scan span, in ms; under 1000
 * means once) and whether to look up the address.
 */
public class LocationClientOption {
    int mScanSpan;
    boolean mIsNeedAddress;
    /**
     * Stored but never read by this stub's LocationClient.
     */
    private LocationMode mLocationMode;
    private String mCoorType;
    private boolean mNeedDeviceDirect;

    public void setLocationMode(LocationMode mode) {
        mLocationMode = mode;
    }

    public void setCoorType(String coorType) {
        mCoorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        mScanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        mIsNeedAddress = isNeedAddress;
    }

    public void setNeedDeviceDirect(boolean needDeviceDirect) {
        mNeedDeviceDirect = needDeviceDirect;
    }

    public enum LocationMode {
        Battery_Saving
    }
}
