/*
 * Sets up the app process: at start it gets Firebase Analytics, registers a listener on the Corona
 * runtime and starts AppsFlyer tracking, whose conversion and attribution callbacks only write to
 * the log. When the runtime loads, the listener reads the launching activity's intent and fills
 * the static intendParams map with chosen string extras and the data URI's query parameters, for
 * other code to read later. The application also holds one lazily created AuthController and a
 * user id that is set from outside.
 */
package de.selrelix.megaslots;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.selrelix.megaslots.controller.AuthController;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CoronaApplication extends MultiDexApplication {

    private String userId;
    /**
     * Public and static, and replaced by a new map on each runtime load, so readers only see the
     * parameters of the latest load; it is null until the first onLoaded. Keys are kept in sorted
     * order.
     */
    public static TreeMap<String, String> intendParams;
    private FirebaseAnalytics mFirebaseAnalytics;
    private String appPackage;
    private AuthController authController;

    @Override
    public void onCreate() {
        super.onCreate();
        this.appPackage = getApplicationContext().getResources().getString(R.string.app_package);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Registered in onCreate, which runs before any activity, so the handler is in place when
        // the runtime first loads.
        CoronaEnvironment.addRuntimeListener(new CoronaRuntimeEventHandler());

        // Any exception from the AppsFlyer setup is sent to Crashlytics and swallowed, so app
        // startup goes on; Analytics and the runtime listener are already set up by this point.
        try {
            // All four callbacks only log what they receive; no attribution data is stored or
            // passed to the runtime.
            AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
                @Override
                public void onConversionDataSuccess(Map<String, Object> conversionData) {
                    Log.i("AppsFlyer", "onInstallConversionDataLoaded");
                    for (String attrName : conversionData.keySet()) {
                        Log.i("AppsFlyer", "key: " + attrName + " value: " + conversionData.get(attrName));
                    }
                }

                @Override
                public void onConversionDataFail(String errorMessage) {
                    Log.e("AppsFlyer", "onInstallConversionFailure " + errorMessage);
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> attributionData) {
                    Log.i("AppsFlyer", "onAppOpenAttribution");
                    for (String attrName : attributionData.keySet()) {
                        Log.i("AppsFlyer", "key: " + attrName + " value: " + attributionData.get(attrName));
                    }
                }

                @Override
                public void onAttributionFailure(String errorMessage) {
                    Log.e("AppsFlyer", "onAttributionFailure " + errorMessage);
                }
            };

            String appsFlyerDevKey = getApplicationContext().getResources().getString(R.string.appsflyer_dev_key);

            // AppsFlyer Initialisation
            AppsFlyerLib.getInstance().setCollectIMEI(true);
            AppsFlyerLib.getInstance().setCollectAndroidID(true);

            AppsFlyerLib.getInstance().registerConversionListener(getApplicationContext(), conversionDataListener);
            AppsFlyerLib.getInstance().startTracking(this, appsFlyerDevKey);
        } catch (Exception e) {
            Crashlytics.log("AppsFlyer Problem");
            Crashlytics.logException(e);
        }
    }

    private class CoronaRuntimeEventHandler implements CoronaRuntimeListener {

        @Override
        public void onLoaded(CoronaRuntime runtime) {
            Intent intent = CoronaEnvironment.getCoronaActivity().getIntent();
            // A fresh map per load means parameters from an earlier launch do not carry over.
            intendParams = new TreeMap<>();

            // Each of the extras dl, slug and rewardId is copied only when present, so a missing
            // extra leaves no key rather than a null value.
            if (intent != null) {
                System.out.println("intent found1");
                if (null != intent.getStringExtra("dl")) {
                    String dl = intent.getStringExtra("dl");
                    CoronaApplication.intendParams.put("dl", dl);
                }
                if (null != intent.getStringExtra("slug")) {
                    String deepLink = intent.getStringExtra("slug");
                    CoronaApplication.intendParams.put("slug", deepLink);
                }
                if (null != intent.getStringExtra("rewardId")) {
                    String rewardId = intent.getStringExtra("rewardId");
                    CoronaApplication.intendParams.put("rewardId", rewardId);
                }
            } else System.out.println("intent not found1");

            // Query parameters are added after the extras, so a same-named parameter wins: extra
            // dl=a with a URI ending ?dl=b&x=1 gives {dl=b, x=1}. For a repeated parameter
            // getQueryParameter returns its first value.
            if (intent != null && null != intent.getData()) {
                Log.i("Jackpot", "intent found");
                Uri uri = intent.getData();
                Set<String> params = uri.getQueryParameterNames();
                for (String param : params) {
                    CoronaApplication.intendParams.put(param, uri.getQueryParameter(param));
                }
            } else System.out.println("no intend found");
        }

        /**
         * The remaining lifecycle callbacks do nothing.
         */
        @Override
        public void onStarted(CoronaRuntime runtime) {
        }

        @Override
        public void onResumed(CoronaRuntime runtime) {
        }

        @Override
        public void onSuspended(CoronaRuntime runtime) {
        }

        @Override
        public void onExiting(CoronaRuntime runtime) {
        }
    }

    /**
     * Creates the controller on the first call and returns that same instance on later calls.
     */
    public AuthController getAuthController() {
        if (this.authController == null) {
            this.authController = new AuthController();
        }
        return this.authController;
    }

    /**
     * Returns the value last passed to setUserId, or null if none was set.
     */
    public String getUserId_2() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
