// Stand-in for the platform: an expression that does not evaluate.
package com.torneno.core.expr.exceptions;

public class ScriptException extends Exception {
    public ScriptException(String message) {
        super(message);
    }
}
