// Stand-in for the platform: a dictionary of values. Keys match without regard to case.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.util.StringJoiner;

public class ImmutableDictionary {
    private final String[] keys;
    private final Value[] values;

    public ImmutableDictionary(String[] keys, Value[] values) {
        this.keys = keys.clone();
        this.values = values.clone();
    }

    /** The value under the key, or Java null when the key is absent. */
    public Value get(String key) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equalsIgnoreCase(key)) {
                return values[i];
            }
        }
        return null;
    }

    /** The value under the key, or the null value when the key is absent. */
    public Value getValue(String key) {
        Value value = get(key);
        return value == null ? Value.getNull() : value;
    }

    @Override
    public String toString() {
        StringJoiner text = new StringJoiner(", ", "{", "}");
        for (int i = 0; i < keys.length; i++) {
            text.add(keys[i] + ": " + values[i]);
        }
        return text.toString();
    }
}
