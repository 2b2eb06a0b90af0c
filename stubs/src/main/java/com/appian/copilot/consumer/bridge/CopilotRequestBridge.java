// Stand-in for the platform's copilot: no language model can be had here. It audits the request
// through its AuditConfig, then answers with the text of the reply file that the host named; it
// never makes a reply up. A missing reply file fails the request.
package com.appian.copilot.consumer.bridge;

import com.appian.aiservices.audit.AiAuditor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.log4j.Logger;

public class CopilotRequestBridge {
    private static final Logger LOG = Logger.getLogger(CopilotRequestBridge.class);
    private final Path replyFile;

    public CopilotRequestBridge(Path replyFile) {
        this.replyFile = replyFile;
    }

    public String send(CopilotSendRequest request) {
        AuditConfig audit = request.getAudit();
        AiAuditor.audit(audit.getFeature(), audit.getInputFormatter().apply(request.getConversation()));
        LOG.info("Copilot " + request.getCopilotId() + " answers with " + replyFile);
        try {
            return Files.readString(replyFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
