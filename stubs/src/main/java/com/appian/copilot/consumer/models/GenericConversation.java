// Stand-in for the platform: a conversation of messages and a context map.
package com.appian.copilot.consumer.models;

import java.util.List;
import java.util.Map;

public class GenericConversation implements Conversation {
    private final List<ChatMessage> messages;
    private final Map<String, String> context;

    public GenericConversation(List<ChatMessage> messages, Map<String, String> context) {
        this.messages = List.copyOf(messages);
        this.context = Map.copyOf(context);
    }

    @Override
    public List<ChatMessage> getMessages() {
        return messages;
    }
}
