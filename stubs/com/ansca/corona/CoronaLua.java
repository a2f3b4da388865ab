// Stand-in for the Corona engine's CoronaLua helpers (host engine, not served).
package com.ansca.corona;

import android.util.Log;

import com.naef.jnlua.LuaState;

/**
 * Events are tables with a "name" field. A listener is a function, or a table holding one under
 * the event's name. Runtime events go to the game's Lua side, which this stand-in does not run:
 * each one is logged with all its fields under the tag "CoronaRuntimeEvent".
 */
public final class CoronaLua {
    public static final String RUNTIME_EVENT_TAG = "CoronaRuntimeEvent";

    private CoronaLua() {
    }

    /** Pushes a new event table with the given name. */
    public static void newEvent(LuaState L, String eventName) {
        L.newTable();
        L.pushString(eventName);
        L.setField(-2, "name");
    }

    public static boolean isListener(LuaState L, int index, String eventName) {
        if (L.isJavaFunction(index)) {
            return true;
        }
        if (!L.isTable(index)) {
            return false;
        }
        L.getField(index, eventName);
        boolean listener = L.isJavaFunction(-1);
        L.pop(1);
        return listener;
    }

    /** Keeps the value at index in the registry and returns its reference. */
    public static int newRef(LuaState L, int index) {
        L.pushValue(index);
        return L.ref(LuaState.REGISTRYINDEX);
    }

    public static void deleteRef(LuaState L, int ref) {
        L.unref(LuaState.REGISTRYINDEX, ref);
    }

    /**
     * Calls the listener kept under ref with the event on top of the stack, which is popped: a
     * function as listener(event), a table as listener[event.name](listener, event).
     */
    public static void dispatchEvent(LuaState L, int ref, int nresults) {
        int event = L.getTop();
        L.rawGet(LuaState.REGISTRYINDEX, ref);
        int nargs = 1;
        if (L.isTable(-1)) {
            L.getField(event, "name");
            String name = L.toString(-1);
            L.pop(1);
            L.getField(-1, name);
            L.pushValue(-2);
            L.remove(-3);
            nargs = 2;
        }
        L.pushValue(event);
        L.remove(event);
        L.call(nargs, nresults);
    }

    /** Hands the event on top of the stack, which is popped, to the game's Lua side. */
    public static void dispatchRuntimeEvent(LuaState L, int nresults) {
        Log.i(RUNTIME_EVENT_TAG, String.valueOf(L.toJavaObject(-1)));
        L.pop(1);
        for (int i = 0; i < nresults; i++) {
            L.pushNil();
        }
    }
}
