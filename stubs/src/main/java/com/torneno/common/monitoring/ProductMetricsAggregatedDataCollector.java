// Stand-in for the platform: counts each recorded metric key in memory.
package com.torneno.common.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProductMetricsAggregatedDataCollector {
    private static final Map<String, Integer> COUNTS = new ConcurrentHashMap<>();

    public static void recordData(String key) {
        COUNTS.merge(key, 1, Integer::sum);
    }

    public static Map<String, Integer> getData() {
        return Map.copyOf(COUNTS);
    }
}
