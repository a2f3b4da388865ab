// Stand-in for the Corona engine's CoronaEnvironment (host engine, not served).
package com.ansca.corona;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The process-wide view of the engine: its runtime listeners and the running CoronaActivity. */
public final class CoronaEnvironment {
    private static final List<CoronaRuntimeListener> runtimeListeners = new CopyOnWriteArrayList<>();
    private static CoronaActivity coronaActivity;

    private CoronaEnvironment() {
    }

    public static void addRuntimeListener(CoronaRuntimeListener listener) {
        runtimeListeners.add(listener);
    }

    static List<CoronaRuntimeListener> getRuntimeListeners() {
        return runtimeListeners;
    }

    /** The running CoronaActivity, or null when none is. */
    public static CoronaActivity getCoronaActivity() {
        return coronaActivity;
    }

    static void setCoronaActivity(CoronaActivity activity) {
        coronaActivity = activity;
    }

    public static Context getApplicationContext() {
        return coronaActivity == null ? null : coronaActivity.getApplicationContext();
    }
}
