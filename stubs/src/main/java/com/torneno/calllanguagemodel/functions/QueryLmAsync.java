// Stand-in for the platform: runs a copilot request in the background and keeps its state in the
// LmAsyncResponseCache under a new id.
package com.torneno.calllanguagemodel.functions;

import com.appian.copilot.consumer.bridge.CopilotRequestBridge;
import com.appian.copilot.consumer.bridge.CopilotSendRequest;
import com.torneno.calllanguagemodel.functions.LmAsyncResponseCache.LmAsyncResponse;
import com.torneno.calllanguagemodel.functions.LmAsyncResponseCache.LmAsyncResponse.Status;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class QueryLmAsync {
    private final LmAsyncResponseCache cache;

    public QueryLmAsync(LmAsyncResponseCache cache) {
        this.cache = cache;
    }

    /**
     * Stores the new id as PENDING and returns it at once; the bridge then runs in the background
     * within the timeout, and the id ends as SUCCESS with the reply or ERROR with the message (the
     * exception also goes to the logger). The user is the one the request runs as: sign-in is not
     * rebuilt, so the stand-in does not use it.
     */
    public UUID queryAsyncCopilotCompletionRequest(String user, long timeoutMinutes, CopilotSendRequest request,
            CopilotRequestBridge bridge, Consumer<Exception> exceptionLogger) {
        UUID id = UUID.randomUUID();
        cache.put(id, new LmAsyncResponse(Status.PENDING, null, null));
        CompletableFuture.supplyAsync(() -> bridge.send(request))
                .orTimeout(timeoutMinutes, TimeUnit.MINUTES)
                .whenComplete((reply, failure) -> {
                    if (failure == null) {
                        cache.put(id, new LmAsyncResponse(Status.SUCCESS, reply, null));
                        return;
                    }
                    Throwable cause = failure instanceof CompletionException ? failure.getCause() : failure;
                    Exception exception = cause instanceof Exception e ? e : new RuntimeException(cause);
                    cache.put(id, new LmAsyncResponse(Status.ERROR, null, String.valueOf(exception)));
                    exceptionLogger.accept(exception);
                });
        return id;
    }
}
