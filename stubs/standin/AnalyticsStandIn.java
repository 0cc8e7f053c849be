// Part of the stand-in server (StandInServer): see that file. Stand-in for the analytics server
// (Settings.SERVER_URL). ValidateClientSecretKey answers 200 only for a game id and key it was
// started with (accept), 401 otherwise; SendMetricsMultiple checks each batch's id and key the same
// way, keeps every accepted batch (batches()) and answers with what it counted in them.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AnalyticsStandIn {
    private static final Set<String> accepted = new HashSet<>();
    private static final List<JsonObject> batches = new ArrayList<>();
    private static final String[] LISTS = {"EventMessage", "SessionMessage", "TransactionMessage", "CustomSessionMessage"};

    private AnalyticsStandIn() {}

    /** The server accepts only the game id and key pairs given here (in addition to earlier ones). */
    public static synchronized void accept(String gameId, String gameKey) {
        accepted.add(gameId + "\n" + gameKey);
    }

    /** Forgets every accepted id/key pair and every kept batch. */
    public static synchronized void reset() {
        accepted.clear();
        batches.clear();
    }

    /** Every batch SendMetricsMultiple accepted so far, oldest first. */
    public static synchronized List<JsonObject> batches() {
        return new ArrayList<>(batches);
    }

    private static synchronized boolean known(JsonObject message) {
        return accepted.contains(text(message, "AnalyticID") + "\n" + text(message, "ClientSecretKey"));
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static void register(HttpsServer server) {
        server.createContext("/analytics/index/ValidateClientSecretKey", AnalyticsStandIn::validate);
        server.createContext("/analytics/index/SendMetricsMultiple", AnalyticsStandIn::metrics);
    }

    private static JsonObject parse(HttpExchange exchange) throws IOException {
        try {
            return JsonParser.parseString(StandInServer.body(exchange)).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void validate(HttpExchange exchange) throws IOException {
        JsonObject message = parse(exchange);
        if (!"POST".equals(exchange.getRequestMethod()) || message == null) {
            StandInServer.send(exchange, 400, "{\"error\":\"bad request\"}");
        } else if (known(message)) {
            StandInServer.send(exchange, 200, "{\"valid\":true,\"AnalyticID\":\"" + text(message, "AnalyticID") + "\"}");
        } else {
            StandInServer.send(exchange, 401, "{\"valid\":false}");
        }
    }

    private static void metrics(HttpExchange exchange) throws IOException {
        JsonObject message = parse(exchange);
        JsonElement list = message == null ? null : message.get("Message");
        if (!"POST".equals(exchange.getRequestMethod()) || list == null || !list.isJsonArray()) {
            StandInServer.send(exchange, 400, "{\"error\":\"bad request\"}");
            return;
        }
        JsonArray received = list.getAsJsonArray();
        for (JsonElement batch : received) {
            if (!batch.isJsonObject() || !known(batch.getAsJsonObject())) {
                StandInServer.send(exchange, 401, "{\"error\":\"unknown game id or key\"}");
                return;
            }
        }
        JsonObject counted = new JsonObject();
        counted.addProperty("Batches", received.size());
        for (String name : LISTS) {
            int count = 0;
            for (JsonElement batch : received) {
                JsonElement entries = batch.getAsJsonObject().get(name);
                count += entries != null && entries.isJsonArray() ? entries.getAsJsonArray().size() : 0;
            }
            counted.addProperty(name, count);
        }
        synchronized (AnalyticsStandIn.class) {
            for (JsonElement batch : received) {
                batches.add(batch.getAsJsonObject());
            }
        }
        StandInServer.send(exchange, 200, counted.toString());
    }
}
