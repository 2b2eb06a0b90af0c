// Stand-in for the platform: a typed record whose fields hold values. Keys match without regard
// to case.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class Record {
    private final ImmutableDictionary fields;

    public Record(String[] keys, Value[] values) {
        this.fields = new ImmutableDictionary(keys, values);
    }

    /** The raw storage of the field, or Java null when the field is absent. */
    public Object get(String key) {
        Value value = fields.get(key);
        return value == null ? null : value.getValue();
    }

    /** The value of the field, or the null value when the field is absent. */
    public Value getValue(String key) {
        return fields.getValue(key);
    }

    public Type<Record> getType() {
        return Type.RECORD;
    }

    public ImmutableDictionary toDictionary() {
        return fields;
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
