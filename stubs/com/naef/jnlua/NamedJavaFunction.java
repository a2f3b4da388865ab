// Stand-in for the Corona engine's copy of JNLua's NamedJavaFunction (host engine, not served).
package com.naef.jnlua;

/** A Java function with the name it is registered under. */
public interface NamedJavaFunction extends JavaFunction {
    String getName();
}
