// Stand-in for the platform: the messages sent to a copilot.
package com.appian.copilot.consumer.models;

import java.util.List;

public interface Conversation {
    List<ChatMessage> getMessages();
}
