/*
 * Requests to the events path that are not POST or lack a non-empty X-Insert-Key get 403. Accepted
 * bodies are parsed as JSON objects and appended to the list that events() returns.
 */
package apisim;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in of the insights collector, for tests and the example: takes POST /v1/accounts/ACCOUNT_ID/events with
 * a non-empty X-Insert-Key header on 127.0.0.1 and keeps each event's fields. Point the SDK at it with the
 * system property srpago.insights.url = url().
 */
public final class InsightsCollectorStandIn {
    private final HttpServer server;
    private final List<JsonObject> events = new CopyOnWriteArrayList<>();

    public InsightsCollectorStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/accounts/ACCOUNT_ID/events", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public List<JsonObject> events() {
        return events;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestHeaders().getFirst("X-Insert-Key");
        String answer;
        int status;
        if (!exchange.getRequestMethod().equals("POST") || key == null || key.isEmpty()) {
            status = 403;
            answer = "{\"result\":{\"message\":\"Falta la llave de inserci\u00f3n.\"}}";
        } else {
            events.add(new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class));
            status = 200;
            answer = "{\"success\":true}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
