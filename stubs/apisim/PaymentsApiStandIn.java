/*
 * A request other than login needs a Bearer token from a login with the constructor's key and
 * secret; the token lasts 3600 seconds, and without a valid one the answer is 401. A charge passes
 * only for a 12-to-19-digit number with a valid Luhn sum and a four-digit YYMM expiration not
 * before the current month. Passing charges are stored by reference. A cancel marks a stored
 * charge refunded once; a repeat gets 404. A signature is stored under a transaction token only
 * when that transaction's ext also matches.
 */
package apisim;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in of the payments API server, for tests and the example: a small HTTP server on 127.0.0.1 that keeps
 * its state in memory and computes each answer from the request. Point the SDK at it with the system property
 * srpago.api.url = url(). Error answers are {"result": {"message": "..."}}.
 */
public final class PaymentsApiStandIn {
    private static final long TOKEN_SECONDS = 3600;

    private final String key;
    private final String secret;
    private final HttpServer server;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> transactions = new ConcurrentHashMap<>();
    private final Map<String, String> signatures = new ConcurrentHashMap<>();
    private final AtomicInteger logins = new AtomicInteger();
    private volatile JsonObject lastCharge;

    /**
     * Starts on a free port of 127.0.0.1; the key and secret are the app credentials it accepts.
     */
    public PaymentsApiStandIn(String key, String secret) throws IOException {
        this.key = key;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public int logins() {
        return logins.get();
    }

    /** The body of the last charge it was sent. */
    public JsonObject lastCharge() {
        return lastCharge;
    }

    /** The Base64 signature stored for the transaction with this token, or null. */
    public String signatureOf(String transactionToken) {
        return signatures.get(transactionToken);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject body = null;
        if (exchange.getRequestMethod().equals("POST")) {
            body = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        }
        if (path.equals("/auth/login/application")) {
            login(exchange, body);
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Long expires = authorization == null ? null : tokens.get(authorization.replace("Bearer ", ""));
        if (expires == null || expires < System.currentTimeMillis() / 1000) {
            error(exchange, 401, "Token inv\u00e1lido o expirado.");
        } else if (path.equals("/payment/card/months")) {
            months(exchange, Double.parseDouble(query(exchange, "amount")));
        } else if (path.equals("/payment/card")) {
            charge(exchange, body);
        } else if (path.startsWith("/payment/cancel/")) {
            refund(exchange, path.substring("/payment/cancel/".length()));
        } else if (path.equals("/payment/signature")) {
            signature(exchange, body);
        } else {
            error(exchange, 404, "Recurso desconocido.");
        }
    }

    private void login(HttpExchange exchange, JsonObject body) throws IOException {
        if (body == null || !body.has("key") || !body.has("secret")
                || !key.equals(body.get("key").getAsString()) || !secret.equals(body.get("secret").getAsString())) {
            error(exchange, 401, "Credenciales inv\u00e1lidas.");
            return;
        }
        logins.incrementAndGet();
        String token = UUID.randomUUID().toString();
        long expires = System.currentTimeMillis() / 1000 + TOKEN_SECONDS;
        tokens.put(token, expires);
        JsonObject result = new JsonObject();
        result.addProperty("token", token);
        result.addProperty("expires", expires);
        send(exchange, 200, result);
    }

    /** None under 300.00; 3 and 6 from 300.00; also 9 and 12 from 1000.00. */
    private void months(HttpExchange exchange, double amount) throws IOException {
        JsonArray months = new JsonArray();
        for (int m : amount >= 1000 ? new int[]{3, 6, 9, 12} : amount >= 300 ? new int[]{3, 6} : new int[0]) {
            JsonObject month = new JsonObject();
            month.addProperty("months", m);
            months.add(month);
        }
        send(exchange, 200, months);
    }

    private void charge(HttpExchange exchange, JsonObject body) throws IOException {
        lastCharge = body;
        JsonObject card = body.getAsJsonObject("card");
        String number = card.has("number") ? card.get("number").getAsString() : "";
        String expiration = card.has("expiration") ? card.get("expiration").getAsString() : "";
        if (!luhn(number)) {
            error(exchange, 402, "Tarjeta declinada: n\u00famero inv\u00e1lido.");
        } else if (!expiration.matches("\\d{4}") || YearMonth.of(2000 + Integer.parseInt(expiration.substring(0, 2)),
                Integer.parseInt(expiration.substring(2))).isBefore(YearMonth.now())) {
            error(exchange, 402, "Tarjeta declinada: tarjeta vencida.");
        } else {
            JsonObject transaction = new JsonObject();
            transaction.addProperty("token", UUID.randomUUID().toString());
            transaction.addProperty("ext", UUID.randomUUID().toString().substring(0, 8));
            transaction.addProperty("authorization_code", String.format("%06d", (int) (Math.random() * 1000000)));
            transaction.add("amount", body.get("amount"));
            transaction.add("tip", body.get("tip"));
            transaction.addProperty("reference", body.get("reference").getAsString());
            transaction.addProperty("refunded", false);
            transactions.put(body.get("reference").getAsString(), transaction);
            send(exchange, 200, transaction);
        }
    }

    private void refund(HttpExchange exchange, String reference) throws IOException {
        JsonObject transaction = transactions.get(URLDecoder.decode(reference, "UTF-8"));
        if (transaction == null || transaction.get("refunded").getAsBoolean()) {
            error(exchange, 404, transaction == null ? "Operaci\u00f3n desconocida." : "La operaci\u00f3n ya fue cancelada.");
            return;
        }
        transaction.addProperty("refunded", true);
        send(exchange, 200, transaction);
    }

    private void signature(HttpExchange exchange, JsonObject body) throws IOException {
        String token = body.get("token").getAsString();
        for (JsonObject transaction : transactions.values()) {
            if (transaction.get("token").getAsString().equals(token) && transaction.get("ext").getAsString().equals(body.get("ext").getAsString())) {
                signatures.put(token, body.get("signature").getAsString());
                JsonObject result = new JsonObject();
                result.addProperty("stored", true);
                send(exchange, 200, result);
                return;
            }
        }
        error(exchange, 404, "Transacci\u00f3n desconocida.");
    }

    private static boolean luhn(String number) {
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static String query(HttpExchange exchange, String name) throws IOException {
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return "";
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        send(exchange, status, error);
    }

    private static void send(HttpExchange exchange, int status, com.google.gson.JsonElement result) throws IOException {
        JsonObject answer = new JsonObject();
        answer.add("result", result);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
