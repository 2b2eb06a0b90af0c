// Stand-in for the platform: the user that the host set for the current thread.
package com.torneno.security.auth;

public class SpringSecurityContextHelper {
    private static final ThreadLocal<String> CURRENT_USERNAME = new ThreadLocal<>();

    public static void setCurrentUsername(String username) {
        CURRENT_USERNAME.set(username);
    }

    public static String getCurrentUsername() {
        return CURRENT_USERNAME.get();
    }
}
