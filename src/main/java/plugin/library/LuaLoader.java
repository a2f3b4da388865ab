/*
 * Exposes a Lua library to a Corona app. When require() runs, invoke registers a table of named
 * functions, and each is a small NamedJavaFunction wrapper that forwards to a public method of
 * this class. Those methods read arguments from the Lua stack and call Android services, analytics
 * and crash-reporting libraries, Firebase auth through the application's AuthController, or the
 * WebViews found in the Corona overlay, then push any return values back. Work that must touch
 * views is posted to the UI thread with runOnUiThread. Results produced later on other threads
 * return to the Lua thread as CoronaRuntimeTasks that dispatch events. The listener reference from
 * init and the WebView fullscreen fields are the state shared between calls.
 */
package plugin.library;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaWebView;
import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import de.selrelix.megaslots.CoronaApplication;
import de.selrelix.megaslots.R;
import de.selrelix.megaslots.controller.AuthController;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// This corresponds to the name of the Lua library,
// e.g. [Lua] require "plugin.library"
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    /**
     * Toggled by the fullscreen button that setWebViewSettings adds. It is true after the button
     * last requested fullscreen and false after normal screen. There is one flag for the whole
     * loader, so every WebView given the button shares this state.
     */
    private Boolean webviewFullscreen = false;
    /**
     * Width and height from the WebView's layout params, captured when the button switches into
     * fullscreen. Both stay null until that first happens.
     */
    private Integer webviewWidth;
    private Integer webviewHeight;
    /**
     * Event name the init listener must accept. init checks the listener against it, and
     * dispatchEvent builds its event tables with it.
     */
    private static final String EVENT_NAME = "pluginlibraryevent";
    /**
     * Lua registry reference to the listener passed to init. It is -1 while none is held, which
     * covers both the time before init and the time after onExiting.
     */
    private int fListener;
    /**
     * Created once in the constructor and shared by the analytics methods and by the WebView alert
     * handler.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Constructor
     */
    public LuaLoader() {
        // Set up this plugin to listen for Corona runtime events to be received by methods
        // onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
        CoronaEnvironment.addRuntimeListener(this);
        // Initialize member variables.
        fListener = -1;
        // Taken from the application context, so that context has to exist when the loader is
        // constructed. The same instance serves every later analytics call.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(CoronaEnvironment.getApplicationContext());
    }

    /**
     * Called when this plugin is being loaded via the Lua require() function.
     *
     * @param L Reference to the Lua state that the require() function was called from.
     * @return Returns the number of values that the require() function will return.
     * <p>
     * Expected to return 1, the library that the require() function is loading.
     */
    @Override
    public int invoke(LuaState L) {
        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
                new InitWrapper(),
                new ShowWrapper(),
                new setCrashlyticsIdentifierWrapper(),
                new GetDeviceIdWrapper(),
                new getDeviceSizeWrapper(),
                new GetBundleIdWrapper(),
                new InitUserIdWrapper(),
                new ShowIntercomWrapper(),
                new HideSystemUIWrapper(),
                new DeleteStartingParamsWrapper(),
                new GetTotalDeviceMemoryWrapper(),
                new GetConnectionTypeWrapper(),
                new SetWebViewSettingsWrapper(),
                new TrackAppsFlyerEventWrapper(),
                new CallJSGetGameSessionGamomatWrapper(),
                new CallJSStartCasinoFreespinsGamomatWrapper(),
                new CallJSReloadCoinsGamomatWrapper(),
                new GetFCMTokenWrapper(),
                new TrackAppsFlyerPaymentEventWrapper(),
                new TrackFirebaseEventWrapper(),
                new TrackFirebaseUserProperty(),
                new TrackFirebaseSetCurrentScreen(),
                new GetSpecialLocaleWrapper(),
                new GetStartingParamsWrapper(),
                new GetIdentifierForAdvertisingWrapper(),
                new GetFirebaseUserWrapper(),
                new SignInAnonymouslyWrapper(),
                new SignInWithCustomTokenWrapper(),
                new SignInWithFacebookWrapper(),
                new SignInWithEmailWrapper(),
                new LinkWithFacebookWrapper(),
                new LinkWithEmailWrapper(),
                new SetFirebaseAnalyticsEnabledWrapper(),
                new IsFacebookConnectedWrapper(),
                new HasNotchWrapper(),
                new trackCrashlyticErrorWrapper()
        };

        // Argument 1 is the module name that require() passes in, so the table is registered under
        // whatever name Lua required.
        String libName = L.toString(1);
        // register builds the table with one entry per wrapper, keyed by its getName() value, and
        // leaves it on top of the stack as the single value require() returns.
        L.register(libName, luaFunctions);
        // Returning 1 indicates that the Lua require() function will return the above Lua library.
        return 1;
    }

    /**
     * The load, start, suspend and resume hooks have no work. Only onExiting does something, and
     * it releases the listener reference.
     */
    @Override
    public void onLoaded(CoronaRuntime runtime) {
    }

    @Override
    public void onStarted(CoronaRuntime runtime) {
    }

    @Override
    public void onSuspended(CoronaRuntime runtime) {
    }

    @Override
    public void onResumed(CoronaRuntime runtime) {
    }

    @Override
    public void onExiting(CoronaRuntime runtime) {
        // Remove the Lua listener reference.
        CoronaLua.deleteRef(runtime.getLuaState(), fListener);
        // Reset so that a later dispatchEvent finds no listener instead of a freed reference.
        fListener = -1;
    }
    // Sends a Lua event to the listener registered by library.init().
    public void dispatchEvent(final String message) {
        // Callers can be on any thread; show calls this from a background thread. Sending a
        // CoronaRuntimeTask makes executeUsing run on the thread that owns the Lua state, the only
        // place the stack may be touched.
        CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime runtime) {
                LuaState L = runtime.getLuaState();
                // newEvent pushes a table whose name field is the plugin event name. The message
                // is then stored in it, so Lua receives a table with both name and message fields.
                CoronaLua.newEvent(L, EVENT_NAME);

                L.pushString(message);
                L.setField(-2, "message");

                try {
                    // fListener is -1 when init was never called or after exit. Any exception from
                    // dispatching, that case included, is swallowed so the runtime task itself
                    // never fails.
                    CoronaLua.dispatchEvent(L, fListener, 0);
                }
                catch (Exception ignored) {
                }
            }
        });
    }

    // [Lua] library.init( listener )
    public int init(LuaState L) {

        // Only a function or table that CoronaLua accepts as a listener for this event name is
        // stored. Any other argument leaves the previous reference untouched.
        if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
            // newRef stores the listener in the Lua registry so it survives after this call
            // returns. The reference is released in onExiting.
            fListener = CoronaLua.newRef(L, 1);
        }

        // Returns no values to Lua.
        return 0;
    }

    /**
     * Returns one integer: total RAM in megabytes, rounded down to a multiple of ten. If anything
     * throws, it returns -1 instead.
     */
    public int getTotalDeviceMemory(LuaState L) {
        int result = -1;
        try {
            int currentApiVersion = android.os.Build.VERSION.SDK_INT;
            // MemoryInfo.totalMem exists from API 16. Older devices go to the /proc/meminfo
            // fallback.
            if (currentApiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                ActivityManager activityManager = (ActivityManager) CoronaEnvironment.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.getMemoryInfo(mi);
                // Bytes to megabytes with 1048576 bytes each; for example 3,000,000,000 bytes
                // gives 2861.02.
                double availableMegs = mi.totalMem / 1048576.0;
                // Floors to a multiple of ten: 2861.02 / 10 = 286.102, floored to 286, times 10
                // gives 2860.
                availableMegs = Math.floor(availableMegs / 10.0) * 10.0;
                result = (int)availableMegs;
            }
            else {
                result = getTotalRAMFallback();
            }
        } catch (Exception ex) {
            // Any failure, such as a missing ActivityManager, keeps result at -1, and that value
            // is still pushed.
            Log.e("Error DeviceMemory ", ex.getMessage(), ex);
        }
        L.pushInteger(result);
        return 1;
    }
    /**
     * Reads the first line of /proc/meminfo, which is expected in kB, and returns megabytes
     * floored to a multiple of ten. It returns -1 when an IOException occurs.
     */
    public int getTotalRAMFallback() {
        DecimalFormat df = new DecimalFormat("#.##");
        double resultInternal = -1;
        int result = -1;
        try {
            try {
                RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
                String load = reader.readLine();
                // The loop keeps the last run of digits on the line, so a line such as MemTotal:
                // 3915848 kB yields 3915848.
                Pattern p = Pattern.compile("(\\d+)");
                Matcher m = p.matcher(load);
                String value = "";
                while (m.find()) {
                    value = m.group(1);
                }
                reader.close();
                resultInternal = Double.parseDouble(value);
                // kB to MB
                resultInternal = resultInternal / 1024;
                // Example: 3915848 kB / 1024 is about 3824.07 MB. Divided by ten that is 382.407,
                // floored to 382, which gives 3820.
                result = (int) (Math.floor(resultInternal/ 10.0) * 10.0);
            } catch (IOException ex) {
                // On a read error the method falls through with result still -1.
                ex.printStackTrace();
            }
        } finally {

        }
        return result;
    }

    /**
     * Returns one table holding the launch parameters from CoronaApplication.intendParams, or no
     * values at all when the map is null. Lua reads the no-value case as nil.
     */
    public int getStartingParams(LuaState L) {
        int result = 0;
        if(CoronaApplication.intendParams != null){
            result = 1;
            L.newTable();
            Set<String> keys = CoronaApplication.intendParams.keySet();
            // Each map entry becomes a table field of the same key holding its string value.
            for(String key:keys){
                L.pushString(CoronaApplication.intendParams.get(key));
                L.setField(-2,key);
            }
        }
        return result;
    }

    /**
     * Each wrapper class binds a Lua function name (getName) to a method of the outer loader. The
     * int that invoke returns is the number of results Lua receives.
     */
    private class GetTotalDeviceMemoryWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getTotalDeviceMemory";
        }
        @Override
        public int invoke( LuaState L ) {
            return getTotalDeviceMemory( L );
        }
    }

    /**
     * Exposed as library.init(listener). It must run before show's delayed event can reach a
     * listener.
     */
    private class InitWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "init";
        }
        @Override
        public int invoke( LuaState L ) {
            return init( L );
        }
    }

    /**
     * Opens a WebView on the overlay showing a dictionary lookup page for the word in argument 1.
     * Five seconds later it sends the message Hello! to the init listener. Returns no values.
     */
    public int show(LuaState L) {
        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        // Without a Corona activity nothing is shown and no event is sent.
        if (null == activity) {
            return 0;
        }

        // checkString raises a Lua error when argument 1 is neither a string nor a number, so a
        // call without a word stops here.
        String word = L.checkString(1);
        if ( word == null )
        {
            word = "corona";
        }
        final String url = "http://dictionary.reference.com/browse/" + word;
        // Views may only be created and attached on the UI thread, so the WebView is built inside
        // a posted Runnable.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity is looked up again because it may be gone by the time the Runnable
                // runs.
                CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
                if (coronaActivity == null) {
                    return;
                }

                WebView webView = new WebView(coronaActivity);
                // Returning false lets this WebView load every link the page navigates to, instead
                // of handing the link to another app.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return false;
                    }
                });
                // The view is added to the overlay without explicit layout params. Nothing in this
                // class removes it again.
                coronaActivity.getOverlayView().addView(webView);
                webView.loadUrl(url);
            }
        });

        // Start a new Thread to prevent these calls from blocking the UI.
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // The wait happens on its own thread so the Lua call returns at once. An
                    // interrupt only cuts the wait short.
                    Thread.sleep(5000);
                }
                catch (InterruptedException ignored) {}

                // dispatchEvent moves back to the Lua thread itself, so calling it from this
                // thread is allowed.
                dispatchEvent("Hello!");
            }
        };
        thread.start();

        return 0;
    }

    /**
     * Sets the user id for Firebase Analytics, Crashlytics, the application and AppsFlyer.
     *
     * @param L userId
     * @callby Lua Script
     */
    public int initUserId(LuaState L) {
        // Argument 1 is read with toString, so a numeric id arrives as text and nil arrives as
        // null. The same id then goes to analytics, crash reporting, the application and
        // attribution, in that order.
        try{
            String userId = L.toString(1);
            Log.i("Corona","native <initUserId> userId: " + userId);
            CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            // The application must be a CoronaApplication. Any other class, or a missing activity,
            // throws here; the catch below logs and reports it, and the remaining setters are
            // skipped.
            CoronaApplication app = (CoronaApplication) activity.getApplication();

            mFirebaseAnalytics.setUserId(userId);
            Crashlytics.setUserIdentifier(userId);

            // By this point analytics and Crashlytics already hold the id. A failure from here on
            // leaves them set while the later targets are not.
            app.setUserId(userId);

            AppsFlyerLib.getInstance().setCustomerUserId(userId);

        }
        catch(Exception e){
            Log.i("Corona","native <initUserId> error!");
            Crashlytics.logException(e);
        }
        return 0;
    }

    /**
     * Sets the Crashlytics user identifier.
     *
     * @param L userId
     * @callby Lua Script
     */
    public int setCrashlyticsIdentifier(LuaState L) {
        // toString turns a number into its text and nil into null before the value is handed to
        // Crashlytics.
        try{
            String userId = L.toString(1);
            Log.i("Corona","native <setCrashlyticsIdentifier> userId: " + userId);
            Crashlytics.setUserIdentifier(userId);
        }
        catch(Exception e){
            Log.i("Corona","native <setCrashlyticsIdentifier> error!");
            Crashlytics.logException(e);
        }
        return 0;
    }

    /**
     * Reports a Lua-side error as a non-fatal Crashlytics exception. Argument 1 is the message,
     * argument 2 the Lua class name and argument 3 the method name. Returns no values.
     */
    public int trackCrashlyticError(LuaState L) {
        try{
            String message = L.toString(1);
            String luaClassName = L.toString(2);
            String luaMethodName = L.toString(3);
            Log.i("Corona","native <trackCrashlyticError> className:"+luaClassName+" methodName:"+luaMethodName+" message: " + message);
            // A coronaSDKException carries the message, so the reported type is this inner class
            // rather than a generic Exception.
            coronaSDKException ex = new coronaSDKException(message);
            StackTraceElement[] stackTrace = new StackTraceElement[1];
            stackTrace[0] = new StackTraceElement(luaClassName,luaMethodName,luaClassName+".lua",0);
            ex.setStackTrace(stackTrace);
            // The cause repeats the message and the frame. initCause succeeds because the
            // exception was created without a cause.
            Throwable cause = new Throwable(message);
            cause.setStackTrace(stackTrace);
            ex.initCause(cause);
            // Recorded as a non-fatal report; the same exception is also written to logcat just
            // after.
            Crashlytics.logException(ex);
            Log.e("trackCrashlyticError", ex.getMessage(), ex);

        }
        catch(Exception e){
            Log.i("Corona","native <trackCrashlyticError> error!");
            Crashlytics.logException(e);
        }
        return 0;
    }


    private class InitUserIdWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "initUserId";
        }
        @Override
        public int invoke( LuaState L ) {
            return initUserId( L );
        }
    }

    private class setCrashlyticsIdentifierWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "setCrashlyticsIdentifier";
        }
        @Override
        public int invoke( LuaState L ) {
            return setCrashlyticsIdentifier( L );
        }
    }

    private class trackCrashlyticErrorWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "trackCrashlyticError";
        }
        @Override
        public int invoke( LuaState L ) {
            return trackCrashlyticError( L );
        }
    }

    /**
     * Tracks an AppsFlyer event with optional user parameters.
     *
     * @param L event name followed by the optional parameters
     * @callby Lua Script
     */
    public int trackAppsFlyerEvent(LuaState L) {
        Log.i("Corona","native <trackAppsFlyerEvent>");
        try{
            // Argument 1 is the event name. Arguments 2 to 8 are optional and become null when
            // absent or nil. For example, calling it with login and 42 tracks login with only
            // af_customer_user_id set to 42.
            String event = L.toString(1);
            String uid = L.isNoneOrNil(2) ? null : L.toString(2);
            String level = L.isNoneOrNil(3) ? null : L.toString(3);
            String chips = L.isNoneOrNil(4) ? null : L.toString(4);
            String appVersion = L.isNoneOrNil(5) ? null : L.toString(5);
            String premium = L.isNoneOrNil(6) ? null : L.toString(6);
            String adv_id = L.isNoneOrNil(7) ? null : L.toString(7);
            String payuser = L.isNoneOrNil(8) ? null : L.toString(8);

            // The parameter map sent with the event. The user id, level, chips, app version,
            // premium and advertising id entries are left out when null or empty.
            Map<String, Object> eventValue = new HashMap<String, Object>();
            if (uid != null && !"".equals(uid)) {
                eventValue.put("af_customer_user_id", uid);
            }
            if (level != null && !"".equals(level)) {
                eventValue.put("af_level", level);
            }
            if (chips != null && !"".equals(chips)) {
                eventValue.put("chips", chips);
            }
            if (appVersion != null && !"".equals(appVersion)) {
                eventValue.put("appversion", appVersion);
            }
            if (premium != null && !"".equals(premium)) {
                eventValue.put("premium", premium);
            }

            if (adv_id != null && !"".equals(adv_id) ) {
                eventValue.put("af_param_1", adv_id);
            }

            // payuser is added whenever it was passed, even as an empty string.
            if (payuser != null) {
                eventValue.put("payuser",  payuser);
            }

            Log.i("AppsFlyer","UserID: " + uid);

            // The application context is passed, so no visible activity is needed to track.
            AppsFlyerLib.getInstance().trackEvent(CoronaEnvironment.getApplicationContext(), event, eventValue);
        }
        catch(Exception e){
            // Failures are only printed and reported. Lua gets no values either way.
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return 0;
    }

    private class TrackAppsFlyerEventWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "trackAppsFlyerEvent";
        }
        @Override
        public int invoke( LuaState L ) {
            return trackAppsFlyerEvent( L );
        }
    }

    /**
     * Tracks a purchase under the fixed event name af_purchase. Argument 1 is the revenue.
     * Arguments 2 to 11 are optional: user id, level, chips, app version, premium, advertising id,
     * currency, payuser, content id and content type. Returns no values.
     */
    public int trackAppsFlyerPaymentEvent(LuaState L) {
        Log.i("Corona","trackAppsFlyerPaymentEvent");
        try {
            String revenue = L.toString(1);
            String uid = L.isNoneOrNil(2) ? null : L.toString(2);
            Log.i("Corona","xxx");
            String level = L.isNoneOrNil(3) ? null : L.toString(3);
            Log.i("Corona","xxx");
            String chips = L.isNoneOrNil(4) ? null : L.toString(4);
            Log.i("Corona","xxx");
            String appVersion = L.isNoneOrNil(5) ? null : L.toString(5);
            Log.i("Corona","xxx");
            String premium = L.isNoneOrNil(6) ? null : L.toString(6);
            Log.i("Corona","xxx");
            String adv_id = L.isNoneOrNil(7) ? null : L.toString(7);
            Log.i("Corona","xxx");
            String currency = L.isNoneOrNil(8) ? null : L.toString(8);
            Log.i("Corona","xxx");
            String payuser = L.isNoneOrNil(9) ? null : L.toString(9);
            String contentId = L.isNoneOrNil(10) ? null : L.toString(10);
            String contentType = L.isNoneOrNil(11) ? null : L.toString(11);
            Log.i("Corona","xxx");
            Map<String, Object> eventValue = new HashMap<String, Object>();
            // The first six optional fields follow the same rule as in trackAppsFlyerEvent: null
            // or empty strings are left out.
            if (uid != null && !"".equals(uid)) {
                eventValue.put("af_customer_user_id", uid);
            }
            if (level != null && !"".equals(level)) {
                eventValue.put("af_level", level);
            }
            if (chips != null && !"".equals(chips)) {
                eventValue.put("chips", chips);
            }
            if (appVersion != null && !"".equals(appVersion)) {
                eventValue.put("appversion", appVersion);
            }
            if (premium != null && !"".equals(premium)) {
                eventValue.put("premium", premium);
            }

            if (adv_id != null && !"".equals(adv_id) ) {
                eventValue.put("af_param_1", adv_id);
            }

            // Revenue, currency, payuser and the two content fields are added whenever they are
            // non-null, so an empty string is still sent. For example, revenue 4.99 with EUR as
            // argument 8 yields af_revenue 4.99 and af_currency EUR.
            if (revenue != null) {
                eventValue.put("af_revenue", revenue);
            }
            if (currency != null) {
                eventValue.put("af_currency", currency);
            }
            if (payuser != null) {
                eventValue.put("payuser",  payuser);
            }
            if (contentId != null) {
                eventValue.put("af_content_id", contentId);
            }
            if (contentType != null) {
                eventValue.put("af_content_type", contentType);
            }

            Log.i("Corona", "AppsFlyerPaymenData Revenue: " + revenue+ " Currency: " + currency);

            AppsFlyerLib.getInstance().trackEvent(CoronaEnvironment.getApplicationContext(), "af_purchase", eventValue);
        }
        catch(Exception e){
            Log.e("Corona","AppsFlyerPayment Exception ");
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return 0;
    }

    private class TrackAppsFlyerPaymentEventWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "trackAppsFlyerPaymentEvent";
        }
        @Override
        public int invoke( LuaState L ) {
            return trackAppsFlyerPaymentEvent( L );
        }
    }

    /**
     * Returns nothing at once. The Play services lookup must not run on the main thread, so it
     * runs on an AsyncTask. The id arrives later as a Runtime event named onAdvertisingIdSet, with
     * the id in its msg field.
     */
    public int getIdentifierForAdvertising(LuaState L){
        Log.i("Corona","getIdentifierForAdvertising");
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                AdvertisingIdClient.Info adInfo  = null;
                try {
                    // Each of the three checked failures is only printed and leaves adInfo null.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(CoronaEnvironment.getApplicationContext());
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // With adInfo null this line throws NullPointerException, which is caught
                    // below. In that case no event is dispatched, so Lua never hears about the
                    // failure.
                    final String id = adInfo.getId();
                    CoronaRuntimeTask task = new CoronaRuntimeTask() {
                        @Override
                        public void executeUsing(CoronaRuntime runtime) {
                            try{
                                LuaState L = runtime.getLuaState();
                                String eventName = "onAdvertisingIdSet";
                                CoronaLua.newEvent( L, eventName );
                                L.pushString( eventName );
                                L.setField( -2, "name" );
                                L.pushString( id );
                                L.setField( -2, "msg" );
                                Log.d("Corona AdvertisingId",id);
                                // dispatchRuntimeEvent delivers the table to Runtime listeners
                                // registered for onAdvertisingIdSet, not to the init listener.
                                CoronaLua.dispatchRuntimeEvent(L, 0);
                            }
                            catch(Exception e){
                                Log.e("Corona","advertisingId error", e);
                                e.printStackTrace();
                            }
                        }
                    };
                    // The event table is built on the Lua thread through the task dispatcher,
                    // because this code is still on the background thread.
                    CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send( task );
                }catch(NullPointerException e){
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
                // The task result is not used; the id travels only through the event.
                return "";
            }

        };
        task.execute();
        return  0;

    }

    private class GetIdentifierForAdvertisingWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getIdentifierForAdvertising";
        }
        @Override
        public int invoke( LuaState L ) {
            return getIdentifierForAdvertising( L );
        }
    }

    /**
     * Lua entry point. It posts the work to the UI thread and returns no values.
     */
    public int hideSystemUI(LuaState L) {
        this.hideSystemUI();
        return 0;
    }

    /**
     * Hides the system bars on the UI thread.
     */
    private void hideSystemUI() {
        // System UI visibility flags must be set on the UI thread, so the change is posted.
        CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
                    if (activity == null) {
                        return;
                    }
                    // API 19 and later get immersive sticky mode: the layout extends under the
                    // bars, the bars are hidden, and a swipe shows them only for a moment. API 16
                    // to 18 only hide the status bar. Below API 16 nothing changes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Immersive Fullscreen available in Android > 4.4 (level 19)
                        activity.getOverlayView().setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                                        View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // Fullscreen available in Android > 4.1
                        activity.getOverlayView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                    }

                }
                catch (Exception ex) {
                    // Failures are logged and reported. The system bars then simply stay as they
                    // were.
                    Log.e("Corona","Error in hideSystemUI" , ex);
                    Crashlytics.logException(ex);
                }

            }
        });
    }

    private class HideSystemUIWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "hideSystemUI";
        }
        @Override
        public int invoke( LuaState L ) {
            return hideSystemUI( L );
        }
    }

    /**
     * Forwards a string to Lua as a Runtime event named onWebViewMessage, with name and msg
     * fields. The fullscreen button uses it for fullscreen and normalscreen, and the alert handler
     * uses it for page messages. It can be called from any thread because the event is built
     * inside a runtime task.
     */
    public void sendWebLayerCommand(final String message) {
        final String eventName = "onWebViewMessage";
        try {
            CoronaRuntimeTask task = new CoronaRuntimeTask() {
                @Override
                public void executeUsing(CoronaRuntime runtime) {
                    try{
                        LuaState L = runtime.getLuaState();
                        CoronaLua.newEvent( L, eventName );
                        L.pushString( eventName );
                        L.setField( -2, "name" );
                        L.pushString( message );
                        L.setField( -2, "msg" );
                        CoronaLua.dispatchRuntimeEvent(L, 0);
                    }
                    catch(Exception e){
                        // Errors while building or dispatching the event on the Lua thread are
                        // logged and reported, and the message is lost.
                        Log.e("Corona Plugin",e.getMessage(),e);
                        Crashlytics.logException(e);
                    }
                }
            };
            CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send( task );
        }
        catch(Exception e){
            // Failures while queuing, such as a missing activity, are logged and reported; the
            // message is then dropped.
            Log.e("Corona Plugin",e.getMessage(),e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Returns one string: a device identifier followed directly by the server_bundle_id resource.
     * For example, id a1b2 with bundle xyz gives a1b2xyz.
     */
    public int getDeviceId(LuaState L) {
        String impei = null;

        // Name der Bundle-Id abfragen
        String bundleId = CoronaEnvironment.getApplicationContext().getResources().getString(R.string.server_bundle_id);

        //IMEI holen
        Context context = CoronaEnvironment.getApplicationContext();
        try {
            // The telephony device id is tried first. A missing permission or service throws here
            // and leaves the id null.
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            impei = telephonyManager.getDeviceId();
        } catch (Exception e) {
            Log.i("SlotsApp", "Cannot get DeviceId from Telephony service");
        }

        // The candidate ids are written to logcat whether or not they are used.
        Log.i("LuaLoader","Device-Id (TELEPHONY_SERVICE):" + impei);

        String androidId = Settings.Secure.getString(CoronaEnvironment.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.i("LuaLoader","Device-Id Build Serial:" + android.os.Build.SERIAL);
        Log.i("LuaLoader","Device-Id Android Id:" + androidId);
        Log.i("LuaLoader","Device-Id Build.VERSION.SDK_INT:" + android.os.Build.VERSION.SDK_INT);

        // Wenn die IMEI nicht vorhanden ist, dann
        if (impei == null) {
            // Without a telephony id, API 26 and later use the Android ID directly. Older versions
            // use Build.SERIAL unless it equals one of the listed values, in which case they take
            // the Android ID.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                impei = androidId;
            }
            else {
                if ("unknown".equals(android.os.Build.SERIAL) ||
                        "0123456789ABCDEF".equals(android.os.Build.SERIAL) ||
                        "0123456789abcdef".equals(android.os.Build.SERIAL) ||
                        "0123456789012345".equals(android.os.Build.SERIAL) ||
                        "0123456789U101".equals(android.os.Build.SERIAL) ||
                        "0123456789K706WXGA".equals(android.os.Build.SERIAL) ||
                        "0123456789012345678901234567890".equals(android.os.Build.SERIAL) ||
                        "SONGJIE789ABCDEF".equals(android.os.Build.SERIAL) ||
                        "1234567890ABCDEF".equals(android.os.Build.SERIAL)
                ) {
                    // fake serial numbers
                    impei = androidId;
                } else {
                    impei = android.os.Build.SERIAL;
                }
            }
        }
        L.pushString(impei + bundleId);
        return 1;
    }

    private class GetDeviceIdWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getDeviceId";
        }
        @Override
        public int invoke( LuaState L ) {
            return getDeviceId( L );
        }
    }

    /**
     * Returns the server_bundle_id string resource as one value. It is the same suffix getDeviceId
     * appends.
     */
    public int getBundleId(LuaState L) {
        // Name der Bundle-Id abfragen
        String bundleId = CoronaEnvironment.getApplicationContext().getResources().getString(R.string.server_bundle_id);
        L.pushString(bundleId);
        return 1;
    }

    private class GetBundleIdWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getBundleId";
        }
        @Override
        public int invoke( LuaState L ) {
            return getBundleId( L );
        }
    }

    /**
     * Returns the current FCM registration token, or nil while none has been issued yet. The call
     * does not wait for a token.
     */
    private int getFCMToken(LuaState L) {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            L.pushString(token);
        } else {
            L.pushNil();
        }
        Log.i("Firebase", "FCM Token: " + token);
        return 1;
    }

    /**
     * Runs the page function appCall_startCasinoFreespins() in each CoronaWebView on the overlay,
     * except those whose URL contains the game marker substring. The work happens later on the UI
     * thread, and Lua gets no values.
     */
    public int callJSStartCasinoFreespinsGamomat(LuaState L) {
        CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Treats the overlay's first child as the AbsoluteLayout holding the native
                    // views. If it is not, the cast throws, the catch logs it, and no page is
                    // called.
                    AbsoluteLayout layer = (AbsoluteLayout) CoronaEnvironment.getCoronaActivity().getOverlayView().getChildAt(0);
                    for (int i = 0; i < layer.getChildCount(); i++) {
                        Log.i("Corona Plugin", "Checking Child @" + layer.getChildAt(i));
                        if (layer.getChildAt(i) instanceof CoronaWebView) {
                            Log.i("Corona Plugin", "Corona WebView found Child @" + layer.getChildAt(i));
                            CoronaWebView web = (CoronaWebView) layer.getChildAt(i);
                            String gamePath = web.getUrl();
                            Log.i("Corona", "WebView-URL:" + gamePath);
                            // A WebView whose URL is null is not excluded, so it still receives
                            // the call.
                            if (gamePath != null && gamePath.contains("lt.games.example")) {
                                // do not call casino-javascripts on games
                            } else {
                                // Loading a javascript: URL evaluates the script inside the
                                // current page instead of navigating away. Its return value is not
                                // read here.
                                web.loadUrl("javascript:appCall_startCasinoFreespins()");
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.e("webview", ex.getMessage(), ex);
                    Crashlytics.logException(ex);
                }
            }
        });
        return 0;
    }

    /**
     * Exposed to Lua under the name returned below. The wrapper adds no argument checks of its
     * own.
     */
    private class CallJSStartCasinoFreespinsGamomatWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "callJSStartCasinoFreespinsGamomat";
        }

        @Override
        public int invoke(LuaState L) {
            return callJSStartCasinoFreespinsGamomat(L);
        }
    }

    /**
     * Same traversal and exclusion as callJSStartCasinoFreespinsGamomat, but it calls
     * appCall_getGameSession() in each matching WebView.
     */
    public int callJSGetGameSessionGamomat(LuaState L) {
        CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AbsoluteLayout layer = (AbsoluteLayout) CoronaEnvironment.getCoronaActivity().getOverlayView().getChildAt(0);
                    for (int i = 0; i < layer.getChildCount(); i++) {
                        Log.i("Corona Plugin", "Checking Child @" + layer.getChildAt(i));
                        if (layer.getChildAt(i) instanceof CoronaWebView) {
                            Log.i("Corona Plugin", "Corona WebView found Child @" + layer.getChildAt(i));
                            CoronaWebView web = (CoronaWebView) layer.getChildAt(i);
                            String gamePath = web.getUrl();
                            Log.i("Corona", "WebView-URL:" + gamePath);
                            // Pages whose URL contains the game marker are skipped; a null URL
                            // still gets the call.
                            if (gamePath != null && gamePath.contains("lt.games.example")) {
                                // do not call casino-javascripts on games
                            } else {
                                web.loadUrl("javascript:appCall_getGameSession()");
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.e("webview", ex.getMessage(), ex);
                    Crashlytics.logException(ex);
                }
            }
        });
        return 0;
    }

    private class CallJSGetGameSessionGamomatWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "callJSGetGameSessionGamomat";
        }

        @Override
        public int invoke(LuaState L) {
            return callJSGetGameSessionGamomat(L);
        }
    }

    /**
     * Same traversal and exclusion again, calling appCall_reloadCoins() in each matching WebView.
     */
    public int callJSReloadCoinsGamomat(LuaState L) {
        CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AbsoluteLayout layer = (AbsoluteLayout) CoronaEnvironment.getCoronaActivity().getOverlayView().getChildAt(0);
                    for (int i = 0; i < layer.getChildCount(); i++) {
                        Log.i("Corona Plugin", "Checking Child @" + layer.getChildAt(i));
                        if (layer.getChildAt(i) instanceof CoronaWebView) {
                            Log.i("Corona Plugin", "Corona WebView found Child @" + layer.getChildAt(i));
                            CoronaWebView web = (CoronaWebView) layer.getChildAt(i);
                            String gamePath = web.getUrl();
                            Log.i("Corona", "WebView-URL:" + gamePath);
                            if (gamePath != null && gamePath.contains("lt.games.example")) {
                                // do not call casino-javascripts on games
                            } else {
                                web.loadUrl("javascript:appCall_reloadCoins()");
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Here the report is sent to Crashlytics before the logcat entry; the other
                    // two callJS methods log first.
                    Crashlytics.logException(ex);
                    Log.e("webview", ex.getMessage(), ex);
                }
            }
        });
        return 0;
    }
    /**
     * getFCMToken is private, yet this inner class can still call it and expose it to Lua.
     */
    private class GetFCMTokenWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getFCMToken";
        }

        @Override
        public int invoke(LuaState L) {
            return getFCMToken(L);
        }
    }
    private class CallJSReloadCoinsGamomatWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "callJSReloadCoinsGamomat";
        }

        @Override
        public int invoke(LuaState L) {
            return callJSReloadCoinsGamomat(L);
        }
    }


    /**
     * Returns the real width and height of the display in pixels.
     */

    public int getDeviceSize(LuaState L) {
        // Returns two integers, width then height in pixels. Where the API allows, the system bars
        // are counted in.
        int realWidth = -1;
        int realHeight = -1;

        //getRealMetrics causes the status bar & soft menu to count into the widthPixels and heightPixels for devices running Android 4.2+
        //use that to get the real display size without subtracting the staus bar and soft menu.


        Display display = CoronaEnvironment.getCoronaActivity().getWindowManager().getDefaultDisplay();
        // API 17 and later read getRealMetrics directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            //new pleasant way to get real metrics
            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            realWidth = realMetrics.widthPixels;
            realHeight = realMetrics.heightPixels;
            Log.i("Corona", "getDeviceSize 17 - realWidth: " + realWidth + " realHeight: " + realHeight);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            //reflection for this weird in-between time
            try {
                // API 14 to 16 call getRawWidth and getRawHeight through reflection. If either
                // method is missing, the catch below falls back to getWidth and getHeight.
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                boolean hasMenuKey = ViewConfiguration.get(CoronaEnvironment.getApplicationContext()).hasPermanentMenuKey();
                realWidth = (Integer) mGetRawW.invoke(display);
                realHeight = (Integer) mGetRawH.invoke(display);
                // Without a hardware menu key, the raw height includes an on-screen navigation
                // bar. The system navigation_bar_height dimension is therefore subtracted; for
                // example, raw 1280 minus 96 gives 1184.
                if (!hasMenuKey) {
                    //this is for devices without a menu item (which seems to appear again in soft menu on android 4.2+ devices)
                    try {
                        Resources resources = CoronaEnvironment.getApplicationContext().getResources();
                        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen","android");
                        if (resourceId > 0) {
                            realHeight -= resources.getDimensionPixelSize(resourceId);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Crashlytics.logException(ex);
                    }
                }
            }
            //this may not be 100% accurate, but it's all we've got
            catch (Exception ex) {
                // Fallback after a reflection failure. The nav-bar adjustment is skipped and the
                // failure is reported.
                realWidth = display.getWidth();
                realHeight = display.getHeight();
                Crashlytics.logException(ex);
                Log.e("Display Info", "Couldn't use reflection to get the real display metrics.");
            }
            Log.i("Corona", "getDeviceSize 14 - realWidth: " + realWidth + " realHeight: " + realHeight);
        }
        else {
            // Before API 14 only getWidth and getHeight are available.
            realWidth = display.getWidth();
            realHeight = display.getHeight();
            Log.i("Corona", "getDeviceSize ELSE - realWidth: " + realWidth + " realHeight: " + realHeight);
        }

        L.pushInteger(realWidth);
        L.pushInteger(realHeight);
        return 2;
    }

    /**
     * Exposed as getDeviceSize. Lua receives two numbers from one call.
     */
    private class getDeviceSizeWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getDeviceSize";
        }
        @Override
        public int invoke( LuaState L ) {
            return getDeviceSize( L );
        }
    }

    /**
     * Clears the launch intent on the activity and the static parameter map. After this,
     * getStartingParams returns no values. Returns nothing.
     */
    public int deleteStartingParams(LuaState L){
        CoronaEnvironment.getCoronaActivity().setIntent(null);
        CoronaApplication.intendParams = null;
        return 0;
    }
    private class DeleteStartingParamsWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "deleteStartingParams";
        }
        @Override
        public int invoke( LuaState L ) {
            return deleteStartingParams( L );
        }
    }

    /**
     * getStartingParams can return zero values, which Lua reads as nil.
     */
    private class GetStartingParamsWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getStartingParams";
        }
        @Override
        public int invoke( LuaState L ) {
            return getStartingParams( L );
        }
    }

    /**
     * Sets a Firebase Analytics user property and mirrors it as a Crashlytics key.
     *
     * @param L property name and value
     * @callby Lua Script
     */
    public int trackFirebaseUserProperty(LuaState L) {
        // Both arguments are read with toString, so nil becomes null. The Crashlytics mirror has
        // its own try, so a failure there is reported separately while the analytics property
        // stays set.
        try {
            String property = L.toString(1);
            String value = L.toString(2);

            mFirebaseAnalytics.setUserProperty(property,value);
            Log.i("Corona","native <trackFirebaseUserProperty> mFirebaseAnalytics - property: " + property + " value: " + value);

            try{
                Crashlytics.setString(property,value);
                Log.i("Corona","native <trackFirebaseUserProperty> Crashlytics - property: " + property + " value: " + value);
            }
            catch(Exception e){
                Crashlytics.logException(e);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return 0;
    }


    private class TrackFirebaseUserProperty implements NamedJavaFunction {

        @Override
        public String getName() {
            return "trackFirebaseUserProperty";
        }

        @Override
        public int invoke(LuaState L) {
            return trackFirebaseUserProperty(L);
        }
    }
    /**
     * Screen tracking is disabled; the requested screen is only logged.
     *
     * @param L main screen and sub screen
     * @callby Lua Script
     */
    public int trackFirebaseSetCurrentScreen(LuaState L) {
        // Both names are only logged; nothing is sent to analytics. Lua gets no values.
        try {
            String mainScreen = L.toString(1);
            String subScreen = L.toString(2);
            CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

            Log.i("Corona","native <trackFirebaseSetCurrentScreen> setCurrentScreen DISABLED - mainScreen: " + mainScreen + " subScreen: " + subScreen);

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return 0;
    }


    private class TrackFirebaseSetCurrentScreen implements NamedJavaFunction {
        @Override
        public String getName() {
            return "trackFirebaseSetCurrentScreen";
        }

        @Override
        public int invoke(LuaState L) {
            return trackFirebaseSetCurrentScreen(L);
        }
    }

    /**
     * Logs a Firebase Analytics event; string and number values of the JSON parameters are passed on.
     *
     * @param L event name and JSON parameters
     * @callby Lua Script
     */
    public int trackFirebaseEvent(LuaState L) {
        // Argument 1 is the event name. Argument 2 is a JSON object string that Gson parses into a
        // plain Map, where every JSON number becomes a Double.
        try {
            String eventName = L.toString(1);
            String eventJsonParams = L.toString(2);
            Gson gson = new GsonBuilder().create();
            // Example: the object with coins 5, src shop and vip true yields coins as the double
            // 5.0 and src as a string. vip is dropped because booleans, arrays and nested objects
            // match neither branch. A nil argument makes fromJson return null, and the loop then
            // throws; the outer catch only reports it, so no event is logged.
            Map<String, Object> myMap = gson.fromJson(eventJsonParams, Map.class);
            Bundle bundle = new Bundle();
            for (Map.Entry<String, Object> entry : myMap.entrySet()) {
                if (entry.getValue() instanceof String) {
                    bundle.putString(entry.getKey(), (String) entry.getValue());
                }
                if (entry.getValue() instanceof Double) {
                    bundle.putDouble(entry.getKey(), (Double) entry.getValue());
                }
            }

            mFirebaseAnalytics.logEvent(eventName, bundle);
            Log.i("Corona","native <trackFirebaseEvent> setEvent - eventName: " + eventName);
            try{
                // The event name alone, without parameters, is also written to the Crashlytics log
                // so it appears in later reports.
                Crashlytics.log(eventName);
                Log.i("Corona","native <trackFirebaseEvent> Crashlytics log - eventName: " + eventName + " eventJsonParams" + eventJsonParams);
            }
            catch(Exception e){
                Crashlytics.logException(e);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return 0;
    }

    private class TrackFirebaseEventWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "trackFirebaseEvent";
        }

        @Override
        public int invoke(LuaState L) {
            return trackFirebaseEvent(L);
        }
    }


    /**
     * Reaches the app's AuthController through the activity's application. This needs a live
     * Corona activity whose application is a CoronaApplication; otherwise it throws.
     */
    private AuthController getAuthController() {
        return ((CoronaApplication) CoronaEnvironment.getCoronaActivity().getApplication()).getAuthController();
    }

    /**
     * Returns three values in every case. With a signed-in user they are the uid, then the token
     * if the token task had already completed (otherwise nil), then isAnonymous. With no user all
     * three are nil. Separately, once the token arrives, a Runtime event named authData carries
     * userId, idToken and isAnonymous.
     */
    public int getFirebaseUser(LuaState L) {
        final FirebaseUser user = getAuthController().getFirebaseUser();
        String tokenId = null;
        Boolean isAnonymous = null;
        String uid = null;
        if (user != null) {
            try{
                // getIdToken(false) may hand back a cached token without a refresh. The success
                // listener runs when the task succeeds, which can be after this method has
                // returned.
                Task<GetTokenResult> task = user.getIdToken(false).addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                    @Override
                    public void onSuccess(final GetTokenResult result) {
                        try {
                            CoronaRuntimeTask task = new CoronaRuntimeTask() {
                                @Override
                                public void executeUsing(CoronaRuntime runtime) {
                                    try{
                                        LuaState L = runtime.getLuaState();
                                        CoronaLua.newEvent( L, "authData" );
                                        L.pushString( "authData" );
                                        L.setField( -2, "name" );
                                        L.pushString( user.getUid());
                                        L.setField( -2, "userId" );
                                        L.pushString( result.getToken() );
                                        L.setField( -2, "idToken" );
                                        L.pushBoolean(user.isAnonymous());
                                        L.setField( -2, "isAnonymous" );
                                        CoronaLua.dispatchRuntimeEvent(L, 0);
                                    }
                                    catch(Exception e){
                                        Log.e("Corona Plugin",e.getMessage(),e);
                                    }
                                }
                            };
                            CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send( task );
                        }
                        catch(Exception ex){
                            Log.e("Corona Plugin",ex.getMessage(),ex);
                            Crashlytics.logException(ex);
                        }
                    }
                });
                // getResult throws IllegalStateException while the task is unfinished. That leaves
                // tokenId null, and Lua must then wait for the authData event.
                GetTokenResult result = task.getResult();
                tokenId = result.getToken();
            }
            catch(IllegalStateException ex){
                Log.i("Firebase_Auth","TokenId not ready");
            }

            uid = user.getUid();
            isAnonymous = user.isAnonymous();
            // uid is pushed first. The token and isAnonymous pushes below complete the three
            // results in that order.
            L.pushString(uid);
        }
        if (tokenId == null) {
            L.pushNil();
        }else {
            L.pushString(tokenId);
        }
        if (isAnonymous == null){
            L.pushNil();
        } else{
            L.pushBoolean(isAnonymous);
        }
        // When there was no user, this third nil completes the results as nil, nil, nil.
        if (uid == null){
            L.pushNil();
        }

        return 3;
    }


    private class GetFirebaseUserWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getFirebaseUser";
        }

        @Override
        public int invoke(LuaState L) {
            return getFirebaseUser(L);
        }
    }

    /**
     * This and the other sign-in and link functions forward their arguments to AuthController and
     * return no values. Nothing here reports the outcome to Lua.
     */
    public int signInAnonymously(LuaState L) {
        this.getAuthController().signInAnonymously();
        return 0;
    }

    private class SignInAnonymouslyWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "signInAnonymously";
        }

        @Override
        public int invoke(LuaState L) {
            return signInAnonymously(L);
        }
    }

    public int signInWithCustomToken(LuaState L) {
        // A nil argument reaches the controller as null.
        String token = L.toString(1);
        this.getAuthController().signInWithCustomToken(token);
        return 0;
    }

    private class SignInWithCustomTokenWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "signInWithCustomToken";
        }

        @Override
        public int invoke(LuaState L) {
            return signInWithCustomToken(L);
        }
    }

    public int signInWithFacebook(LuaState L) {
        // The Facebook access token comes from the Lua side as argument 1.
        String fbAccessToken = L.toString(1);
        this.getAuthController().signInWithFacebook(fbAccessToken);
        return 0;
    }

    private class SignInWithFacebookWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "signInWithFacebook";
        }

        @Override
        public int invoke(LuaState L) {
            return signInWithFacebook(L);
        }
    }

    public int signInWithEmail(LuaState L) {
        String email = L.toString(1);
        // Email and password are arguments 1 and 2, passed on unchanged.
        String password = L.toString(2);

        this.getAuthController().signInWithEmail(email,password);
        return 0;
    }

    private class SignInWithEmailWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "signInWithEmail";

        }

        @Override
        public int invoke(LuaState L) {
            return signInWithEmail(L);
        }
    }

    public int linkWithFacebook(LuaState L) {
        // Links the current Firebase user with the given Facebook access token through the
        // controller.
        String accessToken = L.toString(1);

        this.getAuthController().linkWithFacebook(accessToken);
        return 0;
    }

    private class LinkWithFacebookWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "linkWithFacebook";

        }

        @Override
        public int invoke(LuaState L) {
            return linkWithFacebook(L);
        }
    }
    public int linkWithEmail(LuaState L) {
        String email = L.toString(1);
        String password = L.toString(2);

        this.getAuthController().linkInWithEmail(email,password);
        return 0;
    }

    private class LinkWithEmailWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "linkWithEmail";

        }

        @Override
        public int invoke(LuaState L) {
            return linkWithEmail(L);
        }
    }

    /**
     * Returns one string. It is normally an upper-case two-letter country code from the SIM, so a
     * SIM code of de gives DE. If no two-letter code is found, it returns the first configured
     * locale's toString instead, such as en_US, which is a different format.
     */
    public int getSpecialLocale(LuaState L) {
        Context context = CoronaEnvironment.getApplicationContext();
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String countryCode = tm.getSimCountryIso();
            String country = null;
            if (countryCode != null && countryCode.length() == 2){
                country = countryCode.toUpperCase(Locale.getDefault());
            }else
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // network country is not used on CDMA phones
                // The network country is consulted only when the SIM code was missing or not two
                // letters long, and never on CDMA phones.
                countryCode = tm.getNetworkCountryIso();
                if (countryCode != null && countryCode.length() == 2) {
                    country = countryCode.toUpperCase(Locale.getDefault());
                }
            }
            if (country == null){
                // API 24 and later read the first entry of the locale list; older versions read
                // the single configuration locale.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    country = context.getResources().getConfiguration().getLocales().get(0).toString();
                }else{
                   country =context.getResources().getConfiguration().locale.toString();
                }
            }
            L.pushString(country);
        }catch (Exception e){
            Crashlytics.logException(e);
        }
        return 1;
    }

    private class GetSpecialLocaleWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getSpecialLocale";

        }

        @Override
        public int invoke(LuaState L) {
            return getSpecialLocale(L);
        }
    }

    /**
     * toBoolean follows Lua truthiness: nil and false disable collection, and any other value
     * enables it.
     */
    public int setFirebaseAnalyticsEnabled(LuaState L){
        Boolean enabled = L.toBoolean(1);
        Log.i("Corona Plugin", "setFirebaseAnalyticsEnabled: " + enabled);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
        return 0;
    }

    public int setWebViewSettings(LuaState L){
        // Argument 1 turns on blocking of drag gestures and argument 2 adds the fullscreen button.
        // Both follow Lua truthiness, so leaving them out means false.
        final Boolean prevent = L.toBoolean(1);
        final Boolean addFullscreenOption =  L.toBoolean(2);
        // All WebView changes happen on the UI thread. Lua gets no values and no confirmation that
        // any WebView was found.
        CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {

                try {
                    // Scans the same AbsoluteLayout as the callJS methods and configures each
                    // CoronaWebView in it.
                    AbsoluteLayout layer = (AbsoluteLayout)CoronaEnvironment.getCoronaActivity().getOverlayView().getChildAt(0);
                    for (int i=0; i<layer.getChildCount();i++){
                        Log.i("Corona Plugin","Checking Child @" + layer.getChildAt(i));
                        if(layer.getChildAt(i) instanceof CoronaWebView){
                            Log.i("Corona Plugin","Corona WebView found Child @" + layer.getChildAt(i));
                            final CoronaWebView web = (CoronaWebView) layer.getChildAt(i);
                            String gamePath = web.getUrl();
                            // The fullscreen button goes only on WebViews whose URL is null or
                            // lacks the game marker substring. The settings that follow apply to
                            // every CoronaWebView found.
                            if(gamePath == null || (gamePath != null && !gamePath.contains("lt.games.example"))) {
                                if (addFullscreenOption){
                                    LayoutInflater layoutInflater = CoronaEnvironment.getCoronaActivity().getLayoutInflater();
                                    // The layout is inflated with the WebView as parent for its
                                    // layout params, then attached explicitly. Each call with the
                                    // option adds another overlay and button.
                                    View overlay = layoutInflater.inflate(R.layout.webview1,web,false);
                                    web.addView(overlay);
                                    final ImageView fsBtn = (ImageView) overlay.findViewById(R.id.imageView1);
                                    fsBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // A click flips the shared webviewFullscreen flag and
                                            // swaps the icon between the max and min images. The
                                            // WebView is not resized here; Lua is told which mode
                                            // to use through sendWebLayerCommand.
                                            if (LuaLoader.this.webviewFullscreen){
                                                LuaLoader.this.webviewFullscreen = false;
                                                sendWebLayerCommand("normalscreen");
                                                fsBtn.setImageDrawable(CoronaEnvironment.getApplicationContext().getDrawable(R.mipmap.fs_btn_max));
                                            }else{
                                                // The current layout size is saved before the
                                                // switch. It can be a pixel size or a layout
                                                // constant such as match-parent.
                                                LuaLoader.this.webviewHeight = web.getLayoutParams().height;
                                                LuaLoader.this.webviewWidth = web.getLayoutParams().width;
                                                LuaLoader.this.webviewFullscreen = true;

                                                Display display = CoronaEnvironment.getCoronaActivity().getWindowManager().getDefaultDisplay();
                                                DisplayMetrics realMetrics = new DisplayMetrics();
                                                display.getRealMetrics(realMetrics);
                                                int realWidth = realMetrics.widthPixels;
                                                int realHeight = realMetrics.heightPixels;
                                                sendWebLayerCommand("fullscreen");
                                                fsBtn.setImageDrawable(CoronaEnvironment.getApplicationContext().getDrawable(R.mipmap.fs_btn_min));
                                            }
                                        }
                                    });
                                }
                            }
                            Log.i("Corona Plugin","Corona WebView set webview settings");
                            // Opaque black background. Zoom, zoom controls, wide viewport and both
                            // scroll bars are turned off.
                            web.setBackgroundColor(0xFF000000);
                            web.getSettings().setSupportZoom(false);
                            web.getSettings().setBuiltInZoomControls(false);
                            web.getSettings().setDisplayZoomControls(false);
                            web.getSettings().setUseWideViewPort(false);
                            web.setVerticalScrollBarEnabled(false);
                            web.setHorizontalScrollBarEnabled(false);
                            // Consumes every ACTION_MOVE so the page cannot be dragged or
                            // scrolled. Other actions, such as taps, return false and still reach
                            // the page.
                            if (prevent){
                                web.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View view, MotionEvent motionEvent) {
                                        boolean eventConsumed = false;
                                        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                                            //do nothing, to disable scrolling
                                            eventConsumed = true;
                                        }
                                        return eventConsumed;
                                    }
                                });
                            }
                            // Replaces the chrome client so alert() never shows a dialog. A
                            // non-null message goes to Lua as an onWebViewMessage event; for
                            // example, alert('reload') arrives with msg reload.
                            web.setWebChromeClient(new WebChromeClient() {
                                @Override
                                public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
                                {
                                    Log.v("JSALERT",view+" "+url+" "+message+" "+ result);
                                    if(message != null){
                                        sendWebLayerCommand(message);
                                        // cancel() completes the pending JS alert call. Returning
                                        // true tells the WebView that this client handled it.
                                        result.cancel();
                                    }
                                    else{
                                        // A null message instead logs a ga_event analytics event
                                        // with the URL, then dispatches a bare webviewalert
                                        // Runtime event.
                                        String label = "URL: " + url + " Message " + message;
                                        Bundle bundle = new Bundle();
                                        bundle.putString("action", "WebView" );
                                        bundle.putString("label", label);
                                        bundle.putLong("value", 0);
                                        mFirebaseAnalytics.logEvent("ga_event", bundle);

                                        final String eventName = "webviewalert";
                                        CoronaRuntimeTask task = new CoronaRuntimeTask() {
                                            @Override
                                            public void executeUsing(CoronaRuntime runtime) {
                                                try{
                                                    LuaState L = runtime.getLuaState();
                                                    CoronaLua.newEvent( L, eventName );
                                                    CoronaLua.dispatchRuntimeEvent(L, 0);
                                                }
                                                catch(Exception e){
                                                    e.printStackTrace();
                                                }
                                            }
                                        };
                                        CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send( task );
                                        result.cancel();
                                    }
                                    return true;
                                }
                            });
                        }
                    }
                }
                catch(Exception e){
                    // An exception here stops the scan, so WebViews after the failing one stay
                    // unconfigured.
                    Crashlytics.logException(e);
                    Log.e("Error Webview Settings",e.getMessage(),e);
                }
            }
        });
        return 0;
    }

    private class SetFirebaseAnalyticsEnabledWrapper implements NamedJavaFunction {

        @Override
        public String getName() {
            return "setFirebaseAnalyticsEnabled";
        }

        @Override
        public int invoke(LuaState L) {
            return setFirebaseAnalyticsEnabled(L);
        }
    }
    private class SetWebViewSettingsWrapper implements NamedJavaFunction {

        @Override
        public String getName() {
            return "setWebViewSettings";
        }

        @Override
        public int invoke(LuaState L) {
            return setWebViewSettings(L);
        }
    }

    public int getConnectionType(LuaState L){
        // The value stays -1 when anything throws, for example when getNetworkInfo returns null
        // because the device lacks that network type.
        int connectionType = -1; // 0: no connection; 1 : 3G, LTE, GPRS, etc.; 2: WIFI;
        try {
            ConnectivityManager connMan = (ConnectivityManager) CoronaEnvironment.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo mNetworkInfo = connMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            android.net.NetworkInfo mobileNetworkInfo = connMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Priority for WIFI
            if (mNetworkInfo.isAvailable() && mNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED){
                // Wi-Fi counts only when it is both available and in the CONNECTED detailed state.
                // Otherwise mobile data is checked by the same test.
                connectionType = 2;
            }
            else{
                // Then mobile data
                if (mobileNetworkInfo.isAvailable() && mobileNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED){
                    connectionType = 1;
                }
                else{
                    // No Internet Connection
                    connectionType = 0;
                }

            }
        }
        catch(Exception e){
            Crashlytics.logException(e);
        }

        L.pushInteger(connectionType);
        return 1;

    }

    public int isFacebookConnected(LuaState L){
        // Returns one boolean from the AuthController.
        L.pushBoolean(this.getAuthController().isFacebookConnected());
        return 1;
    }

    /**
     * Registered with Lua but does nothing; returns no values.
     */
    public int showIntercom(LuaState L) {
        return 0;
    }

    /**
     * Returns one boolean. API 28 and later read the decor view's DisplayCutout directly, and API
     * 27 reaches the same methods through reflection. In both cases only the left safe inset
     * counts, so a cutout whose left inset is 0 gives false. Below API 27, or on any reflection
     * failure, the result is false.
     */
    public int hasNotch(LuaState L) {
        boolean hasNotch = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // DisplayCutout is public from API level 28
                final View rootView = CoronaEnvironment.getCoronaActivity().getWindow().getDecorView();
                DisplayCutout displayCutout = rootView.getRootWindowInsets().getDisplayCutout();
                if (displayCutout != null) {
                    int notchWidth = displayCutout.getSafeInsetLeft();
                    hasNotch = (notchWidth > 0) ? true : false;
                }
                else { hasNotch = false; }
            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            try {
                //using reflection API to call restricted API
                final View rootView = CoronaEnvironment.getCoronaActivity().getWindow().getDecorView();
                WindowInsets rootWindowInsets = rootView.getRootWindowInsets();
                //getDisplayCutout() is restricted
                Method getDisplayCutoutMethod = WindowInsets.class.getMethod("getDisplayCutout");
                Object displayCutout = getDisplayCutoutMethod.invoke(rootWindowInsets);
                if (displayCutout != null) {
                    //the whole displayCutout class and its functions like getSafeInsetTop() are restricted
                    Class cls = Class.forName("android.view.DisplayCutout");
                    int insetTop = (int) cls.getMethod("getSafeInsetTop").invoke(displayCutout);
                    int insetLeft = (int) cls.getMethod("getSafeInsetLeft").invoke(displayCutout);
                    int insetRight = (int) cls.getMethod("getSafeInsetRight").invoke(displayCutout);
                    int insetBottom = (int) cls.getMethod("getSafeInsetBottom").invoke(displayCutout);
                    // A Rect is built from all four insets, but only its left value decides the
                    // result.
                    Rect safeInset = new Rect(insetLeft, insetTop, insetRight, insetBottom);
                    int notchWidth = safeInset.left;
                    hasNotch = (notchWidth > 0) ? true : false;
                }
                else { hasNotch = false; }
            }
            catch (Exception ex) {
            }
        }
        L.pushBoolean(hasNotch);
        return 1;
    }

    private class IsFacebookConnectedWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "isFacebookConnected";
        }
        @Override
        public int invoke( LuaState L ) {
            return isFacebookConnected( L );
        }
    }

    private class GetConnectionTypeWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getConnectionType";
        }
        @Override
        public int invoke( LuaState L ) {
            return getConnectionType( L );
        }
    }

    private class ShowIntercomWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "showIntercom";
        }
        @Override
        public int invoke( LuaState L ) {
            return showIntercom( L );
        }
    }

    /**
     * Exposed as show(word). Its delayed message is delivered only if init registered a listener.
     */
    private class ShowWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "show";
        }
        @Override
        public int invoke( LuaState L ) {
            return show( L );
        }
    }

    /**
     * Exposed as hasNotch. Lua receives one boolean.
     */
    private class HasNotchWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "hasNotch";
        }
        @Override
        public int invoke( LuaState L ) {
            return hasNotch( L );
        }
    }

    /**
     * Exception type that trackCrashlyticError reports. Its constructor is package-private, so it
     * can be created only from this package.
     */
    public class coronaSDKException extends Exception {
        coronaSDKException(String message)
        {
            super(message);
        }
    }
}
