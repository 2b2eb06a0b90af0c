// Stand-in for the platform: the audit of AI requests, kept in memory and logged.
package com.appian.aiservices.audit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class AiAuditor {
    private static final Logger LOG = Logger.getLogger(AiAuditor.class);
    private static final List<String> AUDITED = new CopyOnWriteArrayList<>();

    public enum Feature {
        TEST_CASE_GENERATION
    }

    public static void audit(Feature feature, String input) {
        AUDITED.add(input);
        LOG.info(feature + " request audited: " + input);
    }

    /** The audited inputs, oldest first. */
    public static List<String> getAudited() {
        return List.copyOf(AUDITED);
    }
}
