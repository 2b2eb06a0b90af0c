// Stand-in for the platform: reads a path of text keys out of records and dictionaries.
package com.torneno.core;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.services.ServiceContext;

import java.util.Arrays;

public class Data {
    /**
     * Walks the keys through records and dictionaries; a key over a list gives the list of each
     * element's field. A missing key gives the default.
     */
    public static Value select(Value value, Value[] path, Value defaultValue, ServiceContext session) {
        Value current = value;
        for (Value key : path) {
            current = field(current, key.toString());
            if (current == null) {
                return defaultValue;
            }
        }
        return current;
    }

    private static Value field(Value value, String key) {
        Object storage = value.getValue();
        if (storage instanceof Object[] items) {
            return Type.LIST_OF_VARIANT.valueOf(Arrays.stream(items).map(item -> {
                Value element = field(item instanceof Value<?> held ? held : Type.VARIANT.valueOf(item), key);
                return element == null ? Value.getNull() : element;
            }).toArray(Value[]::new));
        }
        if (storage instanceof Record record) {
            return record.toDictionary().get(key);
        }
        return storage instanceof ImmutableDictionary dictionary ? dictionary.get(key) : null;
    }
}
