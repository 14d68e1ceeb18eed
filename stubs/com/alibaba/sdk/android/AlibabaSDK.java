// Stand-in for com.alibaba.sdk.android.AlibabaSDK (Alibaba Baichuan SDK).
package com.alibaba.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.callback.InitResultCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Hosts the SDK's plugin services (the app uses Qupai's QupaiService). There is no server to sign
 * in to, so the set-up always succeeds; until it has, getService gives null, as the SDK's does.
 */
public class AlibabaSDK {
    private static final Map<Class<?>, Object> sServices = new HashMap<>();
    private static boolean sInited;

    /**
     * Sets the SDK up and reports success on the main thread once the call has returned.
     */
    public static void asyncInit(Context context, final InitResultCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sInited = true;
                callback.onSuccess();
            }
        });
    }

    /**
     * Returns the one instance of a service class (made with its no-argument constructor), or
     * null before the SDK is set up.
     */
    public static synchronized <T> T getService(Class<T> type) {
        if (!sInited) {
            return null;
        }
        Object service = sServices.get(type);
        if (service == null) {
            try {
                service = type.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            sServices.put(type, service);
        }
        return type.cast(service);
    }
}
