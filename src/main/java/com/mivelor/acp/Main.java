/*
 * Starts the process: builds a bridge client for MAXQUERY_BRIDGE_URL or the local default, serves
 * JSON-RPC on stdin and stdout until stdin closes, and the try-with-resources then closes the
 * connection.
 */
package com.mivelor.acp;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        ObjectMapper mapper = new ObjectMapper();
        String baseUrl = System.getenv().getOrDefault("MAXQUERY_BRIDGE_URL",
                "http://127.0.0.1:8899");
        BridgeClient bridge = new BridgeClient(baseUrl, mapper, Main::log);
        try (JsonRpcConnection connection =
                     new JsonRpcConnection(System.in, System.out, mapper, Main::log)) {
            OdpsAcpAgent agent = new OdpsAcpAgent(connection, bridge, mapper, Main::log);
            log("ready (bridge=" + baseUrl + ")");
            connection.run(agent);
            log("stdin closed — exiting");
        } catch (Exception e) {
            log("fatal: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        }
    }

    /**
     * Writes to stderr with a prefix and timestamp because stdout carries JSON-RPC lines; print
     * failures are ignored.
     */
    private static void log(String message) {
        try {
            System.err.println("[odps-acp-sidecar] " + Instant.now() + " " + message);
        } catch (Exception ignored) {
        }
    }
}
