// Stand-in for the Corona engine's CoronaActivity (host engine, not served): the launcher activity
// that runs the game. It lays out the overlay view, creates the runtime with its Lua state and
// tells the runtime listeners of each stage; it renders nothing and runs no Lua script.
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.naef.jnlua.LuaState;

import java.util.function.Consumer;

public class CoronaActivity extends Activity {
    private FrameLayout overlayView;
    private CoronaRuntime runtime;
    private CoronaRuntimeTaskDispatcher dispatcher;
    private boolean suspended;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overlayView = new FrameLayout(this);
        // Child 0 holds the native display objects, such as web views.
        overlayView.addView(new AbsoluteLayout(this), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(overlayView);
        runtime = new CoronaRuntime(new LuaState());
        dispatcher = new CoronaRuntimeTaskDispatcher(runtime);
        CoronaEnvironment.setCoronaActivity(this);
        tellListeners(listener -> listener.onLoaded(runtime));
        tellListeners(listener -> listener.onStarted(runtime));
    }

    @Override
    protected void onPause() {
        super.onPause();
        suspended = true;
        tellListeners(listener -> listener.onSuspended(runtime));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (suspended) {
            suspended = false;
            tellListeners(listener -> listener.onResumed(runtime));
        }
    }

    @Override
    protected void onDestroy() {
        tellListeners(listener -> listener.onExiting(runtime));
        if (CoronaEnvironment.getCoronaActivity() == this) {
            CoronaEnvironment.setCoronaActivity(null);
        }
        super.onDestroy();
    }

    private void tellListeners(Consumer<CoronaRuntimeListener> stage) {
        for (CoronaRuntimeListener listener : CoronaEnvironment.getRuntimeListeners()) {
            stage.accept(listener);
        }
    }

    /** The layer over the game's view; its child 0 is the AbsoluteLayout of native objects. */
    public ViewGroup getOverlayView() {
        return overlayView;
    }

    public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
        return dispatcher;
    }
}
