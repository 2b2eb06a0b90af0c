// Stand-in for the platform: a request to a copilot.
package com.appian.copilot.consumer.bridge;

import com.appian.copilot.consumer.models.ChatParticipant;
import com.appian.copilot.consumer.models.Conversation;

public class CopilotSendRequest {
    private final Conversation conversation;
    private final String copilotId;
    private final ChatParticipant to;
    private final AuditConfig audit;

    private CopilotSendRequest(Builder builder) {
        this.conversation = builder.conversation;
        this.copilotId = builder.copilotId;
        this.to = builder.to;
        this.audit = builder.audit;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public String getCopilotId() {
        return copilotId;
    }

    public AuditConfig getAudit() {
        return audit;
    }

    public static class Builder {
        private Conversation conversation;
        private String copilotId;
        private ChatParticipant to;
        private AuditConfig audit;

        public Builder conversation(Conversation conversation) {
            this.conversation = conversation;
            return this;
        }

        public Builder copilot(String copilotId) {
            this.copilotId = copilotId;
            return this;
        }

        public Builder to(ChatParticipant to) {
            this.to = to;
            return this;
        }

        public Builder audit(AuditConfig audit) {
            this.audit = audit;
            return this;
        }

        public CopilotSendRequest build() {
            return new CopilotSendRequest(this);
        }
    }
}
