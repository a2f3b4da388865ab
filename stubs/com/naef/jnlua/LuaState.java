// Stand-in for the Corona engine's copy of JNLua's LuaState (host engine, not served): a plain
// Lua value stack with tables, Java functions and a registry, and no Lua interpreter. Values are
// null (nil), Boolean, Double, String, a table (a Map) and JavaFunction.
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class LuaState {
    /** Pseudo-index of the registry table. */
    public static final int REGISTRYINDEX = -10000;

    /** A Lua table; keys keep their insertion order. */
    private static final class Table extends LinkedHashMap<Object, Object> {
    }

    private final List<Object> stack = new ArrayList<>();
    private final Table registry = new Table();
    /** Stack position of index 1 in the running Java function's frame. */
    private int base = 0;
    private int nextRef = 1;

    public int getTop() {
        return stack.size() - base;
    }

    public void pop(int n) {
        for (int i = 0; i < n; i++) {
            stack.remove(stack.size() - 1);
        }
    }

    private int position(int index) {
        return index > 0 ? base + index - 1 : stack.size() + index;
    }

    private Object get(int index) {
        if (index == REGISTRYINDEX) {
            return registry;
        }
        int position = position(index);
        return position >= base && position < stack.size() ? stack.get(position) : null;
    }

    private Table table(int index) {
        Object value = get(index);
        if (!(value instanceof Table)) {
            throw new IllegalArgumentException("table expected at " + index + ", got " + typeName(value));
        }
        return (Table) value;
    }

    private static String typeName(Object value) {
        if (value == null) return "nil";
        if (value instanceof Boolean) return "boolean";
        if (value instanceof Double) return "number";
        if (value instanceof String) return "string";
        if (value instanceof Table) return "table";
        return "function";
    }

    /** Lua numbers are doubles, so a key 1 and a key 1.0 are one key. */
    private static Object key(Object key) {
        return key instanceof Number ? (Object) ((Number) key).doubleValue() : key;
    }

    public void pushNil() {
        stack.add(null);
    }

    public void pushBoolean(boolean value) {
        stack.add(value);
    }

    public void pushInteger(int value) {
        stack.add((double) value);
    }

    public void pushString(String value) {
        stack.add(value);
    }

    public void pushJavaFunction(JavaFunction function) {
        stack.add(function);
    }

    public void pushValue(int index) {
        stack.add(get(index));
    }

    public void newTable() {
        stack.add(new Table());
    }

    /** Removes the value at index, moving the ones above it down. */
    public void remove(int index) {
        stack.remove(position(index));
    }

    /** The value at index as this state holds it; a table is a Map. */
    public Object toJavaObject(int index) {
        return get(index);
    }

    public boolean isNoneOrNil(int index) {
        return get(index) == null;
    }

    public boolean isTable(int index) {
        return get(index) instanceof Table;
    }

    public boolean isJavaFunction(int index) {
        return get(index) instanceof JavaFunction;
    }

    /** Lua truthiness: only nil and false are false. */
    public boolean toBoolean(int index) {
        Object value = get(index);
        return value != null && !Boolean.FALSE.equals(value);
    }

    /** Strings as they are, numbers converted as Lua does; any other type gives null. */
    public String toString(int index) {
        Object value = get(index);
        if (value instanceof Double) {
            double number = (Double) value;
            return number == Math.rint(number) && !Double.isInfinite(number)
                    ? Long.toString((long) number) : Double.toString(number);
        }
        return value instanceof String ? (String) value : null;
    }

    /** Like toString, but raises an error for an argument that is neither string nor number. */
    public String checkString(int index) {
        String value = toString(index);
        if (value == null) {
            throw new IllegalArgumentException("bad argument #" + index + " (string expected, got "
                    + typeName(get(index)) + ")");
        }
        return value;
    }

    /** t[key] = value, with t at index and the value on top, which is popped. */
    public void setField(int index, String key) {
        Table table = table(index);
        Object value = stack.remove(stack.size() - 1);
        if (value == null) {
            table.remove(key);
        } else {
            table.put(key, value);
        }
    }

    /** Pushes t[key] for the table at index. */
    public void getField(int index, String key) {
        stack.add(table(index).get(key));
    }

    /** Pushes t[key] for the table at index and a number key. */
    public void rawGet(int index, int key) {
        stack.add(table(index).get(key(key)));
    }

    /** Pops the top value into the table at index under a new number, which it returns. */
    public int ref(int index) {
        Table table = table(index);
        Object value = stack.remove(stack.size() - 1);
        if (value == null) {
            return -1;
        }
        int ref = nextRef++;
        table.put(key(ref), value);
        return ref;
    }

    public void unref(int index, int ref) {
        table(index).remove(key(ref));
    }

    /**
     * Makes a table of the functions, each under its name, and leaves it on the stack as the
     * module. The name is the module's; this plain state keeps no globals.
     */
    public void register(String moduleName, NamedJavaFunction[] functions) {
        Table module = new Table();
        for (NamedJavaFunction function : functions) {
            module.put(function.getName(), function);
        }
        stack.add(module);
    }

    /**
     * Calls the function below the nargs arguments on top. The function sees them at 1..n; the
     * values it returns replace it and them, adjusted to nresults (-1 keeps them all).
     */
    public void call(int nargs, int nresults) {
        int functionPosition = stack.size() - nargs - 1;
        Object function = stack.get(functionPosition);
        int callerBase = base;
        base = functionPosition + 1;
        List<Object> results;
        try {
            if (!(function instanceof JavaFunction)) {
                throw new IllegalStateException("attempt to call a " + typeName(function) + " value");
            }
            int returned = ((JavaFunction) function).invoke(this);
            results = new ArrayList<>(stack.subList(Math.max(base, stack.size() - returned), stack.size()));
        } finally {
            base = callerBase;
            stack.subList(functionPosition, stack.size()).clear();
        }
        for (int i = 0; i < (nresults < 0 ? results.size() : nresults); i++) {
            stack.add(i < results.size() ? results.get(i) : null);
        }
    }
}
