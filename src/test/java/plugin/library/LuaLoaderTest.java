/*
 * Checks the library table that requiring "plugin.library" returns, one group of functions per
 * test. The groups are: the listener and show, device and network facts, identifiers, analytics,
 * crash and attribution tracking, the FCM token, and web views in the overlay. Each test launches
 * the game with LaunchedGame and calls library functions as Lua would. Results are read from
 * return values, Robolectric shadows, log tags or the runtime events logged for the game's Lua
 * side. Tests set system-service shadows on the shared application object before or between calls.
 */
package plugin.library;

import static de.selrelix.megaslots.LaunchedGame.logs;
import static de.selrelix.megaslots.LaunchedGame.runtimeEvents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ansca.corona.CoronaWebView;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import de.selrelix.megaslots.CoronaApplication;
import de.selrelix.megaslots.LaunchedGame;
import de.selrelix.megaslots.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void requireReturnsTheLibraryOfAllFunctions() {
        LaunchedGame game = new LaunchedGame();
        Map<?, ?> library = (Map<?, ?>) game.L.toJavaObject(1);
        // require leaves the library at stack index 1. It must hold exactly 36 entries, all Java
        // functions, so adding or removing a function changes this count.
        assertEquals(36, library.size());
        for (Object function : library.values()) {
            assertTrue(function instanceof JavaFunction);
        }
        assertEquals(Collections.emptyList(), game.call("showIntercom"));
    }

    @Test
    public void showOpensTheDictionaryAndTellsTheListenerFiveSecondsLater() throws Exception {
        LaunchedGame game = new LaunchedGame();
        List<Object> events = new ArrayList<>();
        JavaFunction listener = L -> {
            events.add(new java.util.HashMap<>((Map<?, ?>) L.toJavaObject(1)));
            return 0;
        };
        game.call("init", listener);
        // A second init with a string instead of a listener must leave the first listener in
        // place, because the event below still reaches it.
        game.call("init", "not a listener");
        long start = System.currentTimeMillis();
        game.call("show", "jackpot");
        LaunchedGame.idle();

        // The page opened by show is the overlay's child 1, added after child 0, the layout of
        // native objects.
        WebView page = (WebView) game.activity.getOverlayView().getChildAt(1);
        assertEquals("http://dictionary.reference.com/browse/jackpot", shadowOf(page).getLastLoadedUrl());
        // The listener is told only after a delay. await runs the main looper for up to 8 seconds,
        // and at least 5000 ms must have passed since show was called.
        assertTrue(LaunchedGame.await(() -> !events.isEmpty(), 8));
        assertTrue(System.currentTimeMillis() - start >= 5000);
        assertEquals(Map.of("name", "pluginlibraryevent", "message", "Hello!"), events.get(0));

        // init keeps the listener in the Lua registry under reference 1. After pause, stop and
        // destroy that slot is nil, so the plugin frees it when the activity exits.
        game.L.rawGet(LuaState.REGISTRYINDEX, 1);
        assertTrue(game.L.isJavaFunction(-1));
        game.controller.pause().stop().destroy();
        game.L.rawGet(LuaState.REGISTRYINDEX, 1);
        assertTrue(game.L.isNoneOrNil(-1));
    }

    @Test
    public void deviceIdPrefersTheTelephonyIdOverAndroidId() {
        // With only ANDROID_ID set, getDeviceId appends the package name to it: "a1b2c3" gives
        // "a1b2c3de.selrelix.megaslots".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        LaunchedGame game = new LaunchedGame();
        assertEquals(Collections.singletonList("a1b2c3de.selrelix.megaslots"), game.call("getDeviceId"));
        // Once the telephony manager reports a device id, that id replaces ANDROID_ID as the
        // prefix. getBundleId returns the package name alone.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        assertEquals(Collections.singletonList("356938035643809de.selrelix.megaslots"), game.call("getDeviceId"));
        assertEquals(Collections.singletonList("de.selrelix.megaslots"), game.call("getBundleId"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void deviceFacts() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 3_000_000_000L;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        LaunchedGame game = new LaunchedGame();

        // The size is in pixels: 360x640 dp at xhdpi density 2 gives 720x1280. Lua numbers come
        // back as Double.
        assertEquals(Arrays.asList(720.0, 1280.0), game.call("getDeviceSize"));
        // Total memory of 3,000,000,000 bytes is expected to come back as 2860.0.
        assertEquals(Collections.singletonList(2860.0), game.call("getTotalDeviceMemory"));
        assertEquals(Collections.singletonList(false), game.call("hasNotch"));
    }

    @Test
    public void connectionTypePrefersWifiThenMobile() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LaunchedGame game = new LaunchedGame();
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, true));
        assertEquals(Collections.singletonList(2.0), game.call("getConnectionType"));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
        assertEquals(Collections.singletonList(1.0), game.call("getConnectionType"));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
        assertEquals(Collections.singletonList(0.0), game.call("getConnectionType"));
    }

    /**
     * Builds a NetworkInfo of the given type whose detailed and plain states are both CONNECTED or
     * both DISCONNECTED, with subtype 0 and marked available.
     */
    private static NetworkInfo network(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /**
     * The SIM country ISO comes first, upper-cased. An empty SIM country falls back to the network
     * country. With a CDMA phone type the network country is not used, and the locale string en_US
     * comes back instead.
     */
    @Test
    public void specialLocaleTriesSimThenNetworkThenLocale() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        LaunchedGame game = new LaunchedGame();
        shadowOf(telephony).setSimCountryIso("de");
        assertEquals(Collections.singletonList("DE"), game.call("getSpecialLocale"));
        shadowOf(telephony).setSimCountryIso("");
        shadowOf(telephony).setNetworkCountryIso("at");
        assertEquals(Collections.singletonList("AT"), game.call("getSpecialLocale"));
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertEquals(Collections.singletonList("en_US"), game.call("getSpecialLocale"));
    }

    /**
     * The advertising id is not returned. It arrives later as one onAdvertisingIdSet runtime
     * event, hence await, and a second call sends the identical id.
     */
    @Test
    public void advertisingIdArrivesAsRuntimeEventAndStaysTheSame() throws Exception {
        LaunchedGame game = new LaunchedGame();
        game.call("getIdentifierForAdvertising");
        assertTrue(LaunchedGame.await(() -> runtimeEvents().size() == 1, 5));
        String event = runtimeEvents().get(0);
        // The message must be 36 characters of lowercase hex digits and dashes.
        assertTrue(event, event.matches("\\{name=onAdvertisingIdSet, msg=[0-9a-f-]{36}}"));
        game.call("getIdentifierForAdvertising");
        assertTrue(LaunchedGame.await(() -> runtimeEvents().size() == 2, 5));
        assertEquals(event, runtimeEvents().get(1));
    }

    @Test
    public void userIdReachesEveryServiceAndLuaErrorsAreReportedWithTheirFrame() {
        LaunchedGame game = new LaunchedGame();
        // initUserId stores the id on the application and passes it to Firebase Analytics,
        // Crashlytics and AppsFlyer. Each of these is checked under its own log tag.
        game.call("initUserId", "u42");
        assertEquals("u42", ((CoronaApplication) app).getUserId_2());
        assertTrue(logs("FirebaseAnalytics").contains("user id: u42"));
        assertTrue(logs("Crashlytics").contains("user identifier: u42"));
        assertTrue(logs("AppsFlyerLib").contains("customer user id: u42"));

        game.call("setCrashlyticsIdentifier", "c7");
        game.call("trackCrashlyticError", "timeout", "Lobby", "open");
        List<String> crashlytics = logs("Crashlytics");
        assertEquals("user identifier: c7", crashlytics.get(crashlytics.size() - 2));
        assertEquals("non-fatal: plugin.library.LuaLoader$coronaSDKException: timeout at Lobby.open(Lobby.lua:0)",
                crashlytics.get(crashlytics.size() - 1));
    }

    @Test
    public void attributionEventsLeaveOutNilAndEmptyValuesButNotEmptyPaymentFields() {
        LaunchedGame game = new LaunchedGame();
        game.call("initUserId", "u1");
        // LaunchedGame.call pushes 1200 as the string "1200". Nil and empty arguments are left out
        // of the value map, except payuser, which is kept even when empty. The customer user id
        // from initUserId is logged after the map.
        game.call("trackAppsFlyerEvent", "af_login", "u1", "", 1200, null, "yes", "", "");
        game.call("trackAppsFlyerPaymentEvent", "4.99", "u1", null, null, "1.2.21", null, "", "EUR", "", "c1", "coins");
        assertEquals(Arrays.asList(
                "event af_login {af_customer_user_id=u1, chips=1200, payuser=, premium=yes} customer user id: u1",
                "event af_purchase {af_content_id=c1, af_content_type=coins, af_currency=EUR, af_customer_user_id=u1,"
                        + " af_revenue=4.99, appversion=1.2.21, payuser=} customer user id: u1"),
                logs("AppsFlyerLib").subList(logs("AppsFlyerLib").size() - 2, logs("AppsFlyerLib").size()));
    }

    @Test
    public void firebaseEventsKeepStringAndNumberValuesWhileCollectionIsEnabled() {
        LaunchedGame game = new LaunchedGame();
        // Only string and number values from the JSON survive: level becomes 5.0 and mode stays,
        // while the boolean vip and the array tags are dropped. A nil params argument logs no
        // event at all.
        game.call("trackFirebaseEvent", "spin", "{\"level\":5,\"mode\":\"fast\",\"vip\":true,\"tags\":[1]}");
        game.call("trackFirebaseEvent", "broken", null);
        // A user property is also set as a Crashlytics key.
        game.call("trackFirebaseUserProperty", "tier", "gold");
        game.call("setFirebaseAnalyticsEnabled", false);
        // Once collection is disabled this event logs nothing, so events are passed on only while
        // collection is enabled.
        game.call("trackFirebaseEvent", "dropped", "{}");
        assertEquals(Arrays.asList("event spin {level=5.0, mode=fast}", "user property tier: gold",
                "collection enabled: false"), logs("FirebaseAnalytics"));
        assertTrue(logs("Crashlytics").contains("key tier: gold"));
    }

    @Test
    public void fcmTokenIsIssuedOnceAndKept() {
        LaunchedGame game = new LaunchedGame();
        List<Object> token = game.call("getFCMToken");
        assertNotNull(token.get(0));
        // A second call returns the same token, so the token is issued once and kept.
        assertEquals(token, game.call("getFCMToken"));
    }

    /** A native web view as the engine places it in the overlay layer. */
    private static CoronaWebView webView(LaunchedGame game, String url) {
        // Added to overlay child 0, where the plugin looks for native web views. A null url leaves
        // the view with no page loaded.
        CoronaWebView view = new CoronaWebView(game.activity);
        if (url != null) {
            view.loadUrl(url);
        }
        ((ViewGroup) game.activity.getOverlayView().getChildAt(0)).addView(view);
        return view;
    }

    @Test
    public void webViewSettingsAddTheFullscreenButtonToNonGamePagesAndPassAlerts() {
        LaunchedGame game = new LaunchedGame();
        CoronaWebView casino = webView(game, "https://casino.test/lobby");
        CoronaWebView slot = webView(game, "https://lt.games.example/slot");

        // Both views get the settings, but only the non-game page gets the fullscreen button; the
        // slot page gains no child views. idle runs the main-looper work before the checks.
        game.call("setWebViewSettings", true, true);
        LaunchedGame.idle();
        assertEquals(0, slot.getChildCount());
        View.OnTouchListener touch = shadowOf(casino).getOnTouchListener();
        // The touch listener consumes ACTION_MOVE, returning true, but not ACTION_DOWN.
        assertTrue(touch.onTouch(casino, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0)));
        assertFalse(touch.onTouch(casino, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        ImageView button = casino.findViewById(R.id.imageView1);
        // Each click toggles the mode. The first switches to the fs_btn_min icon and sends
        // msg=fullscreen; the second restores fs_btn_max and sends normalscreen.
        button.performClick();
        assertEquals(R.mipmap.fs_btn_min, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertEquals(Arrays.asList("{name=onWebViewMessage, msg=fullscreen}", "{name=onWebViewMessage, msg=normalscreen}"),
                runtimeEvents());
        assertEquals(R.mipmap.fs_btn_max, shadowOf(button.getDrawable()).getCreatedFromResId());

        // onJsAlert handles both alerts and returns true. A non-null message reaches Lua as
        // onWebViewMessage. A null one sends a bare webviewalert event and logs a ga_event with
        // the page URL to Firebase Analytics.
        JsResult result = new JsResult(done -> { });
        assertTrue(shadowOf(casino).getWebChromeClient().onJsAlert(casino, "https://casino.test/lobby", "coins:5", result));
        assertEquals("{name=onWebViewMessage, msg=coins:5}", runtimeEvents().get(2));
        assertTrue(shadowOf(casino).getWebChromeClient().onJsAlert(casino, "https://casino.test/lobby", null, result));
        assertEquals("{name=webviewalert}", runtimeEvents().get(3));
        assertTrue(logs("FirebaseAnalytics").contains(
                "event ga_event {action=WebView, label=URL: https://casino.test/lobby Message null, value=0}"));
    }

    @Test
    public void javascriptCallsSkipGamePages() {
        LaunchedGame game = new LaunchedGame();
        CoronaWebView casino = webView(game, null);
        CoronaWebView slot = webView(game, "https://lt.games.example/slot");
        // Each callJS function loads its javascript: URL into the view with no page. The slot view
        // keeps its game page URL.
        String[][] calls = {{"callJSGetGameSessionGamomat", "javascript:appCall_getGameSession()"},
                {"callJSStartCasinoFreespinsGamomat", "javascript:appCall_startCasinoFreespins()"},
                {"callJSReloadCoinsGamomat", "javascript:appCall_reloadCoins()"}};
        for (String[] call : calls) {
            game.call(call[0]);
            LaunchedGame.idle();
            assertEquals(call[1], shadowOf(casino).getLastLoadedUrl());
            assertEquals("https://lt.games.example/slot", shadowOf(slot).getLastLoadedUrl());
        }
    }

    @Test
    public void hideSystemUiMakesTheOverlayImmersive() {
        LaunchedGame game = new LaunchedGame();
        // hideSystemUI sets six flags on the overlay view: layout stable, layout hide navigation,
        // layout fullscreen, hide navigation, fullscreen and immersive sticky. They are set by
        // work on the main looper, hence idle first.
        game.call("hideSystemUI");
        LaunchedGame.idle();
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                game.activity.getOverlayView().getSystemUiVisibility());
    }
}
