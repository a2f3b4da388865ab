package de.selrelix.megaslots;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaLua;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import plugin.library.LuaLoader;

/**
 * Plays the host's part: launches the launcher activity from an intent, requires "plugin.library"
 * as the engine does and calls its functions as main.lua would.
 */
public final class LaunchedGame {
    public final ActivityController<CoronaActivity> controller;
    public final CoronaActivity activity;
    public LuaState L;

    public LaunchedGame(Intent intent) {
        controller = Robolectric.buildActivity(CoronaActivity.class, intent).setup();
        activity = controller.get();
        activity.getRuntimeTaskDispatcher().send(runtime -> L = runtime.getLuaState());
        idle();
        // require "plugin.library": the loader gets the module name as argument 1.
        L.pushJavaFunction(new LuaLoader());
        L.pushString("plugin.library");
        L.call(1, 1);
    }

    public LaunchedGame() {
        this(new Intent(Intent.ACTION_MAIN));
    }

    /** Calls library.function(args...) and returns every value it returns. */
    public List<Object> call(String function, Object... args) {
        int top = L.getTop();
        L.getField(1, function);
        for (Object arg : args) {
            if (arg == null) {
                L.pushNil();
            } else if (arg instanceof Boolean) {
                L.pushBoolean((Boolean) arg);
            } else if (arg instanceof JavaFunction) {
                L.pushJavaFunction((JavaFunction) arg);
            } else {
                L.pushString(arg.toString());
            }
        }
        L.call(args.length, -1);
        List<Object> results = new ArrayList<>();
        for (int i = top + 1; i <= L.getTop(); i++) {
            results.add(L.toJavaObject(i));
        }
        L.pop(results.size());
        return results;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread's tasks until the condition holds, for up to the given seconds. */
    public static boolean await(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                return condition.getAsBoolean();
            }
            Thread.sleep(20);
        }
    }

    public static List<String> logs(String tag) {
        idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The runtime events that reached the game's Lua side, each with all its fields. */
    public static List<String> runtimeEvents() {
        return logs(CoronaLua.RUNTIME_EVENT_TAG);
    }
}
