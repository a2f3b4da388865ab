// Stand-in for the Corona engine's CoronaRuntimeTask (host engine, not served).
package com.ansca.corona;

/** Work sent to the runtime's dispatcher, run on the runtime's thread. */
public interface CoronaRuntimeTask {
    void executeUsing(CoronaRuntime runtime);
}
