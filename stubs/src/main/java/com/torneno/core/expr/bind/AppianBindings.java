// Stand-in for the platform: the values that the names of each domain are bound to.
package com.torneno.core.expr.bind;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.Value;

import java.util.HashMap;
import java.util.Map;

public class AppianBindings {
    private final Map<String, Value> values = new HashMap<>();

    /** A Java null is bound as the null value. */
    public void set(Domain domain, String name, Value value) {
        values.put(domain + "!" + name, value == null ? Value.getNull() : value);
    }

    /** The bound value, or Java null when the name is not bound. */
    public Value get(Domain domain, String name) {
        return values.get(domain + "!" + name);
    }
}
