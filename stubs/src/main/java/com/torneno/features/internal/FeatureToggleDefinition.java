// Stand-in for the platform: a feature toggle's key and whether it is on by default. The platform's
// toggle service, which reads it, is not here.
package com.torneno.features.internal;

public class FeatureToggleDefinition {
    private final String key;
    private final boolean enabledByDefault;

    public FeatureToggleDefinition(String key, boolean enabledByDefault) {
        this.key = key;
        this.enabledByDefault = enabledByDefault;
    }
}
