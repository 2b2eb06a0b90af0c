// Stand-in for the platform: who takes part in a copilot chat.
package com.appian.copilot.consumer.models;

public enum ChatParticipant {
    USER, LLM
}
