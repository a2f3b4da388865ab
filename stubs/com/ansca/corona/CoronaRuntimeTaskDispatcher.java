// Stand-in for the Corona engine's runtime task dispatcher (host engine, not served).
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

/** Queues tasks to run with the runtime on the main thread, which runs this stand-in's Lua. */
public class CoronaRuntimeTaskDispatcher {
    private final CoronaRuntime runtime;
    private final Handler handler = new Handler(Looper.getMainLooper());

    CoronaRuntimeTaskDispatcher(CoronaRuntime runtime) {
        this.runtime = runtime;
    }

    public void send(final CoronaRuntimeTask task) {
        handler.post(() -> task.executeUsing(runtime));
    }
}
