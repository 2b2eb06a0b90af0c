// Stand-in for the platform: makes the service context of a user. Sign-in is not rebuilt.
package com.torneno.services;

public class ServiceContextFactory {
    public static ServiceContext getServiceContext(String username) {
        return new ServiceContext(username);
    }

    /** The stand-in keeps no locale or time zone: nothing it evaluates depends on them. */
    public static void populateServiceContextI18nSettings(ServiceContext serviceContext) {
    }
}
