// Stand-in for AppsFlyer's SDK (an ad attribution service whose SDK reports to its own servers,
// which no run here may reach): it logs what it is given under the tag "AppsFlyerLib", and
// starting tracking answers the conversion listener from what it has.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private AppsFlyerConversionListener conversionListener;
    private String customerUserId;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setCollectIMEI(boolean collect) {
        Log.i(TAG, "collect IMEI: " + collect);
    }

    public void setCollectAndroidID(boolean collect) {
        Log.i(TAG, "collect Android ID: " + collect);
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        conversionListener = listener;
    }

    /** No dev key fails; this stand-in knows no campaign, so every install is organic. */
    public void startTracking(Application application, String devKey) {
        Log.i(TAG, "start tracking " + application.getPackageName() + " with dev key " + devKey);
        if (conversionListener == null) {
            return;
        }
        if (devKey == null || devKey.isEmpty()) {
            conversionListener.onConversionDataFail("no dev key");
            return;
        }
        Map<String, Object> conversionData = new HashMap<>();
        conversionData.put("af_status", "Organic");
        conversionListener.onConversionDataSuccess(conversionData);
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
        Log.i(TAG, "customer user id: " + id);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "event " + eventName + " " + new TreeMap<>(eventValues) + " customer user id: " + customerUserId);
    }
}
