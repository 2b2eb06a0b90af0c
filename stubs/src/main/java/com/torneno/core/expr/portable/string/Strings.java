// Stand-in for the platform: text helpers.
package com.torneno.core.expr.portable.string;

public class Strings {
    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
