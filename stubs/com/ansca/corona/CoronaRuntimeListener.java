// Stand-in for the Corona engine's CoronaRuntimeListener (host engine, not served).
package com.ansca.corona;

/** Told of each stage of the runtime's life; added with CoronaEnvironment.addRuntimeListener. */
public interface CoronaRuntimeListener {
    void onLoaded(CoronaRuntime runtime);

    void onStarted(CoronaRuntime runtime);

    void onSuspended(CoronaRuntime runtime);

    void onResumed(CoronaRuntime runtime);

    void onExiting(CoronaRuntime runtime);
}
