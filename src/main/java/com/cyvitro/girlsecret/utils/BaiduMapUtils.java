package com.cyvitro.girlsecret.utils;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * One-shot location with the Baidu client: request() starts the client (or asks again when it
 * already runs) and the listener gets the result, with the city. Callers stop locationClient when
 * done.
 */
public class BaiduMapUtils {

    public LocationClient locationClient;

    public BaiduMapUtils(Context context, BDLocationListener listener) {
        locationClient = new LocationClient(context);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // bd09ll makes results come in Baidu's own latitude/longitude system, not raw GPS
        // coordinates.
        option.setCoorType("bd09ll");
        option.setIsNeedAddress(true);
        // A span under 1000 ms means a single fix per request.
        option.setScanSpan(0);
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(listener);
    }

    /**
     * The first call starts the client, which then delivers a fix by itself. Calls made while the
     * client runs ask for one more fix.
     */
    public void request() {
        if (locationClient.isStarted()) {
            locationClient.requestLocation();
        } else {
            locationClient.start();
        }
    }
}
