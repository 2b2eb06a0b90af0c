// Stand-in for the platform: the user that a call runs as.
package com.torneno.services;

public class ServiceContext {
    private final String name;

    public ServiceContext(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
