/*
 * Serves a fixed server-sent-events body from a loopback HttpServer and points BridgeClient's
 * event stream at it, checking both the events it delivers and the request path it sends.
 */
package com.mivelor.acp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BridgeClientTest {
    @Test
    void eventStreamJoinsDataLinesSkipsBadEventsAndKeepsAnUnterminatedLastOne() throws Exception {
        // Three blocks: a comment line plus an event field before a JSON object split over two
        // data lines, an unparsable block followed by an extra blank line, and a last block with
        // no closing blank line; only the first and last should arrive.
        String body = ": comment\nevent: progress\ndata: {\"seq\":1,\ndata:  \"type\":\"a\"}\n\n"
                + "data: not json\n\n\n"
                + "data: {\"seq\":3}";
        // Port 0 lets the system pick a free port, which the client URL reads back below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler runs on a server thread while the assertions run on the test thread, so both
        // lists are concurrent.
        List<String> queries = new CopyOnWriteArrayList<>();
        server.createContext("/", exchange -> {
            queries.add(exchange.getRequestURI().toString());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            ObjectMapper mapper = new ObjectMapper();
            BridgeClient client = new BridgeClient("http://127.0.0.1:" + server.getAddress().getPort() + "/", null,
                    mapper, HttpClient.newHttpClient(), Duration.ofSeconds(5), System.err::println);
            List<JsonNode> events = new CopyOnWriteArrayList<>();
            // The run id holds a space and a slash; the expected path shows both percent-encoded,
            // so the id stays one path segment, and the 4 is sent as the after query.
            Bridge.EventSubscription subscription = client.streamEvents("run 1/x", 4, events::add);
            subscription.await();
            assertEquals(List.of(mapper.readTree("{\"seq\":1,\"type\":\"a\"}"), mapper.readTree("{\"seq\":3}")), events);
            assertEquals(List.of("/api/openclaw/runs/run%201%2Fx/sse?after=4"), queries);
        } finally {
            server.stop(0);
        }
    }
}
