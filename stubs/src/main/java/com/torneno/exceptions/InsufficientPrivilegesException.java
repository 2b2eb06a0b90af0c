// Stand-in for the platform: thrown when the user may not read an object. Sign-in is not rebuilt,
// so nothing here throws it.
package com.torneno.exceptions;

public class InsufficientPrivilegesException extends Exception {
}
