/*
 * Wraps one Baidu LocationClient built on the application context. start registers the listener
 * and begins locating; stop unregisters it and stops, so the two calls should be paired with the
 * same listener.
 */
package xyz.welrara.tibet.util;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import xyz.welrara.tibet.application.MyApplication;

/**
 * 定位：start注册监听并开始定位，stop注销监听并停止
 */
public class LocationUtil {
    private LocationClient locationClient = new LocationClient(MyApplication.getInstance());

    public void start(BDLocationListener listener) {
        locationClient.registerLocationListener(listener);
        locationClient.start();
    }

    public void stop(BDLocationListener listener) {
        locationClient.unRegisterLocationListener(listener);
        locationClient.stop();
    }
}
