// Stand-in for the platform: turns JSON text into a value.
package com.torneno.fromjson.json;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.stream.StreamSupport;

public class FromJson19r3Function {
    /**
     * An object becomes a dictionary, an array a list, a number an Integer or a Decimal, and text,
     * booleans and null stay what they are.
     */
    public Value convertFromJsonToValue(String json, AppianScriptContext context) {
        return toValue(JsonParser.parseString(json));
    }

    private static Value toValue(JsonElement json) {
        if (json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();
            String[] keys = object.keySet().toArray(String[]::new);
            Value[] values = object.entrySet().stream().map(entry -> toValue(entry.getValue())).toArray(Value[]::new);
            return Type.MAP.valueOf(new ImmutableDictionary(keys, values));
        }
        if (json.isJsonArray()) {
            return Type.LIST_OF_VARIANT.valueOf(StreamSupport.stream(json.getAsJsonArray().spliterator(), false)
                    .map(FromJson19r3Function::toValue).toArray(Value[]::new));
        }
        if (json.isJsonNull()) {
            return Value.getNull();
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean() ? Value.TRUE : Value.FALSE;
        }
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            return number.scale() <= 0 && number.abs().compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0
                    ? Type.INTEGER.valueOf(number.intValueExact())
                    : Type.DECIMAL.valueOf(number.doubleValue());
        }
        return Type.STRING.valueOf(primitive.getAsString());
    }
}
