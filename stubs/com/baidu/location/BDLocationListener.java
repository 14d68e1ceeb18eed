// Stand-in for com.baidu.location.BDLocationListener (Baidu location SDK).
package com.baidu.location;

/**
 * Receives each location the LocationClient finds.
 */
public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
