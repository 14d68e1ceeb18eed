// Stand-in for com.baidu.location.LocationClient (Baidu location SDK).
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Finds the device's location and reports it to the registered listeners on the main thread:
 * once after start(), then every scan span until stop(). There is no location service here: the
 * position is a network fix read from the system properties stub.location.lat, stub.location.lng
 * and stub.location.city (Beijing if they are not set).
 */
public class LocationClient {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new ArrayList<>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;

    private final Runnable mLocate = new Runnable() {
        @Override
        public void run() {
            BDLocation location = locate();
            for (BDLocationListener listener : new ArrayList<>(mListeners)) {
                listener.onReceiveLocation(location);
            }
            if (mStarted && mOption.mScanSpan >= 1000) {
                mHandler.postDelayed(this, mOption.mScanSpan);
            }
        }
    };

    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        mListeners.remove(listener);
    }

    public void start() {
        if (!mStarted) {
            mStarted = true;
            mHandler.post(mLocate);
        }
    }

    public void stop() {
        mStarted = false;
        mHandler.removeCallbacks(mLocate);
    }

    public boolean isStarted() {
        return mStarted;
    }

    private BDLocation locate() {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        double latitude = Double.parseDouble(System.getProperty("stub.location.lat", "39.915"));
        double longitude = Double.parseDouble(System.getProperty("stub.location.lng", "116.404"));
        // Always a network fix with a 40 m radius; the mode and coordinate type in the option are
        // ignored, unlike the SDK.
        BDLocation location = new BDLocation(time, BDLocation.TypeNetWorkLocation, latitude,
                longitude, 40f);
        if (mOption.mIsNeedAddress) {
            String city = System.getProperty("stub.location.city", "北京市");
            // Only the city is configurable; it stands for its own province, as Beijing does.
            location.setAddress(city, city, "");
        }
        return location;
    }
}
