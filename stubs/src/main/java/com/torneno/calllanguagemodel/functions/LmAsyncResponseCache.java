// Stand-in for the platform: the state of each asynchronous language-model request, by id.
package com.torneno.calllanguagemodel.functions;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LmAsyncResponseCache {
    private final Map<UUID, LmAsyncResponse> responses = new ConcurrentHashMap<>();

    public LmAsyncResponse get(UUID id) {
        return responses.get(id);
    }

    void put(UUID id, LmAsyncResponse response) {
        responses.put(id, response);
    }

    public static class LmAsyncResponse {
        public enum Status {
            PENDING, SUCCESS, ERROR
        }

        private final Status status;
        private final String lmOutput;
        private final String errorMessage;

        LmAsyncResponse(Status status, String lmOutput, String errorMessage) {
            this.status = status;
            this.lmOutput = lmOutput;
            this.errorMessage = errorMessage;
        }

        public Status getStatus() {
            return status;
        }

        public String getLmOutput() {
            return lmOutput;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
