// Stand-in for the Corona engine's copy of JNLua's JavaFunction (host engine, not served).
package com.naef.jnlua;

/** A function callable from Lua: it sees its arguments at 1..n and returns how many values it left. */
public interface JavaFunction {
    int invoke(LuaState L);
}
