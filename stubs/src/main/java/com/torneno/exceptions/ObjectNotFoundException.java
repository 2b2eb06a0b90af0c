// Stand-in for the platform: thrown when no object has the given identifier.
package com.torneno.exceptions;

public class ObjectNotFoundException extends Exception {
    public ObjectNotFoundException(String message) {
        super(message);
    }
}
