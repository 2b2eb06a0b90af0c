// Stand-in for the platform: the system types, and the custom data types and record types that the
// host registers. Each type has an integer id and a list type.
package com.torneno.core.expr.portable;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.services.ServiceContext;
import com.torneno.core.expr.AppianScriptContext;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Type<T> {
    private static final Map<Object, Type> REGISTRY = new ConcurrentHashMap<>();
    private static final AtomicInteger LAST_ID = new AtomicInteger();

    public static final Type<Integer> INTEGER = new Type<>("Integer", null, null, null, null, true);
    public static final Type<Double> DECIMAL = new Type<>("Decimal", null, null, null, null, true);
    public static final Type<String> STRING = new Type<>("Text", null, null, null, null, true);
    public static final Type<Boolean> BOOLEAN = new Type<>("Boolean", null, null, null, null, true);
    public static final Type<Object> DATE = new Type<>("Date", null, null, null, null, true);
    public static final Type<Object> VARIANT = new Type<>("Variant", null, null, null, null, true);
    public static final Type<Object> NULL = new Type<>("Null", null, null, null, null, true);
    public static final Type<Type> TYPE = new Type<>("Type", null, null, null, null, true);
    /** Storage: the expression text. */
    public static final Type<String> EXPRESSION = new Type<>("Expression", null, null, null, null, true);
    public static final Type<ImmutableDictionary> MAP = new Type<>("Dictionary", null, null, null, null, true);
    public static final Type<Record> RECORD = new Type<>("Record", null, null, null, null, true);
    public static final Type<ImmutableDictionary[]> LIST_OF_MAP = MAP.listType();
    public static final Type<Value[]> LIST_OF_VARIANT = VARIANT.listType();

    private final int id;
    private final String name;
    private final String namespace;
    private final String uuid;
    private final List<String> keys;
    private final List<Type> keyTypes;
    private final boolean system;
    private final Type element;
    private final Type list;

    private Type(String name, String namespace, String uuid, String[] keys, Type[] keyTypes, boolean system) {
        this.id = LAST_ID.incrementAndGet();
        this.name = name;
        this.namespace = namespace;
        this.uuid = uuid;
        this.keys = keys == null ? List.of() : List.of(keys);
        this.keyTypes = keyTypes == null ? List.of() : List.of(keyTypes);
        this.system = system;
        this.element = this;
        REGISTRY.put(id, this);
        REGISTRY.put(name, this);
        REGISTRY.put(toString(), this);
        this.list = new Type(this);
    }

    private Type(Type element) {
        this.id = LAST_ID.incrementAndGet();
        this.name = "List of " + element.name;
        this.namespace = element.namespace;
        this.uuid = null;
        this.keys = List.of();
        this.keyTypes = List.of();
        this.system = element.system;
        this.element = element;
        this.list = this;
        REGISTRY.put(id, this);
        REGISTRY.put(name, this);
    }

    /** Registers a custom data type (uuid null) or a record type (namespace null). */
    public static Type register(String name, String namespace, String uuid, String[] keys, Type[] keyTypes) {
        return new Type<>(name, namespace, uuid, keys, keyTypes, false);
    }

    /** The type with this id or name (a record type also by its UUID), or the one a value holds. */
    public static Type getType(Object idOrName) {
        Object key = idOrName instanceof Value<?> value ? value.getValue() : idOrName;
        return REGISTRY.get(key instanceof Number number ? (Object) number.intValue() : key);
    }

    public int getId() {
        return id;
    }

    public String getTypeName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    /** The stand-in's types are their own data types. */
    public Type<T> getDatatype() {
        return this;
    }

    public boolean isSystemType() {
        return system;
    }

    public boolean isListType() {
        return element != this;
    }

    /** The element type of a list type; any other type is its own. */
    public Type typeOf() {
        return element;
    }

    public Type listType() {
        return list;
    }

    public List<String> keys() {
        return keys;
    }

    public String getKey(int index) {
        return keys.get(index);
    }

    public Type getKeyType(int index) {
        return keyTypes.get(index);
    }

    public Value<T> valueOf(T storage) {
        return new Value<>(this, storage);
    }

    public Value<T> nullValue() {
        return new Value<>(this, null);
    }

    /** To Expression: the value's text; to a list of dictionaries: records become dictionaries. */
    @SuppressWarnings("unchecked")
    public Value<T> cast(Value value, ServiceContext session) {
        if (value.getType() == this) {
            return value;
        }
        if (this == EXPRESSION) {
            return valueOf((T) value.toString());
        }
        if (this == LIST_OF_MAP) {
            Object storage = value.getValue();
            Object[] items = storage instanceof Object[] array ? array : new Object[] {storage};
            return valueOf((T) Arrays.stream(items).map(Type::toDictionary).toArray(ImmutableDictionary[]::new));
        }
        // Every other cast throws ClassCastException here, such as Integer to Decimal or Text to
        // Integer. The platform's cast converts between such types.
        throw new ClassCastException("Cannot cast " + value.getType() + " to " + this);
    }

    public Object castStorage(Value value, AppianScriptContext context) {
        return cast(value, context.getSession()).getValue();
    }

    private static ImmutableDictionary toDictionary(Object item) {
        Object storage = item instanceof Value<?> value ? value.getValue() : item;
        return storage instanceof Record record ? record.toDictionary() : (ImmutableDictionary) storage;
    }

    /** A record type prints its record type UUID, any other type its name. */
    @Override
    public String toString() {
        return uuid == null ? name : uuid;
    }
}
