// Stand-in for the platform: how a copilot request is audited, its feature and the formatter that
// turns the conversation into the audited text.
package com.appian.copilot.consumer.bridge;

import com.appian.aiservices.audit.AiAuditor;
import com.appian.copilot.consumer.models.Conversation;

import java.util.function.Function;

public class AuditConfig {
    private final AiAuditor.Feature feature;
    private final Function<Conversation, String> inputFormatter;

    public AuditConfig(AiAuditor.Feature feature) {
        this(feature, null);
    }

    private AuditConfig(AiAuditor.Feature feature, Function<Conversation, String> inputFormatter) {
        this.feature = feature;
        this.inputFormatter = inputFormatter;
    }

    public Builder builder() {
        return new Builder();
    }

    public AiAuditor.Feature getFeature() {
        return feature;
    }

    public Function<Conversation, String> getInputFormatter() {
        return inputFormatter;
    }

    public class Builder {
        private Function<Conversation, String> inputFormatter;

        public Builder inputFormatter(Function<Conversation, String> inputFormatter) {
            this.inputFormatter = inputFormatter;
            return this;
        }

        public AuditConfig build() {
            return new AuditConfig(feature, inputFormatter);
        }
    }
}
