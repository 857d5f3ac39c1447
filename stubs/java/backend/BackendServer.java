/*
 * Stand-in for the app's backend, on this machine: it answers the materials, synonyms, dropoffs
 * and reminders endpoints that the app's strings name, from the data file stubs/backend/data.json.
 * Start: mvn -q compile exec:java -Dexec.mainClass=backend.BackendServer [-Dexec.args="PORT DATA"]
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackendServer {
    public static final int PORT = 8089;
    public static final String DATA = "stubs/backend/data.json";

    private final HttpServer server;
    private final JsonObject data;
    private final List<JsonObject> reminders = new ArrayList<>();

    public BackendServer(int port, String dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/materials", exchange -> send(exchange, 200, data.get("materials")));
        server.createContext("/synonyms", exchange -> send(exchange, 200, data.get("synonyms")));
        server.createContext("/dropoffs", exchange -> send(exchange, 200,
                dropoffs(query(exchange.getRequestURI().getRawQuery()))));
        server.createContext("/reminders", this::keepReminder);
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT,
                args.length > 1 ? args[1] : DATA);
        backend.start();
        System.out.println("Backend stand-in on http://localhost:" + backend.server.getAddress().getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The reminders posted so far.
     */
    public synchronized List<JsonObject> reminders() {
        return new ArrayList<>(reminders);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    /**
     * The dropoffs that take the asked class and material, nearest to lat/lng first.
     */
    private JsonArray dropoffs(Map<String, String> params) {
        double lat = Double.parseDouble(params.getOrDefault("lat", "0"));
        double lng = Double.parseDouble(params.getOrDefault("lng", "0"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("dropoffs")) {
            JsonObject dropoff = element.getAsJsonObject();
            JsonArray materials = dropoff.getAsJsonObject("takes").getAsJsonArray(params.get("class"));
            if (materials != null && materials.contains(new Gson().toJsonTree(params.get("material")))) {
                found.add(dropoff);
            }
        }
        found.sort(Comparator.comparingDouble(d -> squaredDistance(d, lat, lng)));
        JsonArray answer = new JsonArray();
        for (JsonObject dropoff : found) {
            JsonObject sent = dropoff.deepCopy();
            sent.remove("takes");
            answer.add(sent);
        }
        return answer;
    }

    /**
     * Enough to order places by distance: longitude degrees shrink with the cosine of latitude.
     */
    private static double squaredDistance(JsonObject dropoff, double lat, double lng) {
        double dLat = dropoff.get("lat").getAsDouble() - lat;
        double dLng = (dropoff.get("lng").getAsDouble() - lng) * Math.cos(Math.toRadians(lat));
        return dLat * dLat + dLng * dLng;
    }

    private void keepReminder(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, new JsonObject());
            return;
        }
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonObject reminder = JsonParser.parseReader(reader).getAsJsonObject();
            synchronized (this) {
                reminders.add(reminder);
            }
            send(exchange, 201, reminder);
        }
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
