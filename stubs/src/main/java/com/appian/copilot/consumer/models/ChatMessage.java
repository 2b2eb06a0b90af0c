// Stand-in for the platform: one message of a copilot chat.
package com.appian.copilot.consumer.models;

public class ChatMessage {
    private final ChatParticipant from;
    private final ChatParticipant to;
    private final String text;

    public ChatMessage(ChatParticipant from, ChatParticipant to, String text) {
        this.from = from;
        this.to = to;
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
