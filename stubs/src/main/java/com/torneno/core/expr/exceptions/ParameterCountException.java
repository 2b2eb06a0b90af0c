// Stand-in for the platform: a function called with the wrong number of arguments.
package com.torneno.core.expr.exceptions;

import com.torneno.core.expr.portable.Value;

public class ParameterCountException extends RuntimeException {
    private ParameterCountException(String message) {
        super(message);
    }

    public static void check(Value[] args, int min, int max) {
        if (args.length < min || args.length > max) {
            throw new ParameterCountException(
                    String.format("Expected %d to %d arguments, got %d", min, max, args.length));
        }
    }
}
