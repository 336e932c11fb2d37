package com.mivelor.acp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.function.Consumer;

/**
 * Remembers which bridge run each session drives, one JSON file per session, so that a later
 * process can reattach a loaded session to the same run.
 */
final class SessionStore {
    private final Path directory;
    private final ObjectMapper mapper;
    private final Consumer<String> log;

    SessionStore(Path directory, ObjectMapper mapper, Consumer<String> log) {
        this.directory = directory;
        this.mapper = mapper;
        this.log = log;
    }

    /**
     * ~/.maxquery/acp-sessions, beside the token file; null when there is no home directory.
     */
    static Path defaultDirectory() {
        String home = System.getProperty("user.home");
        return home == null || home.isBlank() ? null : Path.of(home, ".maxquery", "acp-sessions");
    }

    /**
     * Failures are logged and never thrown, because the run already exists when this is called.
     */
    void persist(String sessionId, String runId) {
        try {
            ObjectNode record = mapper.createObjectNode();
            record.put("sessionId", sessionId);
            record.put("runId", runId);
            Path file = file(sessionId);
            Files.createDirectories(file.getParent());
            Files.writeString(file, mapper.writeValueAsString(record), StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.accept("session store: persist " + sessionId + ": " + safeMessage(e));
        }
    }

    /**
     * Returns the stored run id, or null when there is none or it cannot be read.
     */
    String load(String sessionId) {
        try {
            Path file = file(sessionId);
            if (!Files.isRegularFile(file)) return null;
            JsonNode record = mapper.readTree(Files.readString(file, StandardCharsets.UTF_8));
            String runId = record.path("runId").asText("");
            return runId.isBlank() ? null : runId;
        } catch (Exception e) {
            log.accept("session store: load " + sessionId + ": " + safeMessage(e));
            return null;
        }
    }

    // Session ids come from the client, so the file is named by the id's SHA-256, never by the id.
    private Path file(String sessionId) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(sessionId.getBytes(StandardCharsets.UTF_8));
        return directory.resolve(HexFormat.of().formatHex(digest) + ".json");
    }

    private String safeMessage(Exception e) {
        return e.getMessage() == null || e.getMessage().isBlank() ? e.getClass().getSimpleName() : e.getMessage();
    }
}
