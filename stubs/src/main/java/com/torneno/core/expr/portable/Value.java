// Stand-in for the platform: a typed value, a Type plus its storage object.
package com.torneno.core.expr.portable;

import java.util.Arrays;

public class Value<T> {
    public static final Value<Boolean> TRUE = new Value<>(Type.BOOLEAN, true);
    public static final Value<Boolean> FALSE = new Value<>(Type.BOOLEAN, false);

    private final Type<T> type;
    private final T storage;

    Value(Type<T> type, T storage) {
        this.type = type;
        this.storage = storage;
    }

    public static Value getNull() {
        return Type.NULL.nullValue();
    }

    public Type<T> getType() {
        return type;
    }

    public T getValue() {
        return storage;
    }

    /** The stand-in's values are never wrapped in a Variant, so each is its own runtime value. */
    public Value getRuntimeValue() {
        return this;
    }

    /** True for no storage and for an empty list. */
    public boolean isNull() {
        return storage == null || storage instanceof Object[] items && items.length == 0;
    }

    /** The storage as text: a Text value prints its raw string, a null value prints "". */
    @Override
    public String toString() {
        if (storage instanceof Object[] items) {
            return Arrays.toString(items);
        }
        return storage == null ? "" : storage.toString();
    }
}
