// Stand-in for the platform: the host hands this bean to the functions, which keep it and don't
// use it. Sign-in is not rebuilt.
package com.torneno.security.auth;

public class SecurityContextProvider {
}
