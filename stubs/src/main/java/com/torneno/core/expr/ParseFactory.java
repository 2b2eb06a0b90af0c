// Stand-in for the platform: makes a parse of an expression text.
package com.torneno.core.expr;

public class ParseFactory {
    public static Parse create(String expression) {
        return new Parse(expression);
    }
}
