// Stand-in for the platform: picks the first copilot that the host supports.
package com.appian.copilot.providers;

import java.util.List;
import java.util.Set;

public class CopilotIdPicker {
    private final Set<String> supportedIds;

    public CopilotIdPicker(Set<String> supportedIds) {
        this.supportedIds = supportedIds;
    }

    public String pickSupportedCopilotId(List<String> ids) {
        return ids.stream()
                .filter(supportedIds::contains)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No supported copilot among " + ids));
    }
}
