/*
 * Stand-in for the app's servers (news feeds, app notifications, login, version check, device
 * registration and feedback), which can't be had here. One small HTTP server computes every answer
 * from the request and a data file: feeds and notifications with their UTC dates, the known user
 * ids and the version rules. Image URLs in its answers point back at it; it serves a placeholder
 * PNG for them. Requests, and the registrations and feedback it receives, are kept and printed.
 *
 * Start: java -cp <classes and gson> com.pelvono.stubserver.StubServer <port> <data file>
 */
package com.pelvono.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

public class StubServer {

    private final HttpServer server;
    /** The data file's content; what is added to it is served from then on. */
    public final JsonObject data;
    /**
     * Encoded once in the constructor and returned unchanged for every path under /images/,
     * whatever file name it asks for.
     */
    private final byte[] placeholderImage;
    /** What register_user and submit_feedback received, in order. */
    public final List<Map<String, String>> registrations = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> feedbacks = new CopyOnWriteArrayList<>();
    /** Every request's path and query, as sent. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /**
     * Takes exactly two arguments, the port and the data file, and exits with status 2 otherwise;
     * a port that is not a number makes Integer.parseInt throw before anything starts.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: StubServer <port> <data file>");
            System.exit(2);
        }
        StubServer stubServer = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Stub server listening on " + stubServer.getUrl());
    }

    /** Starts the server on the port (0 takes a free one) with the data file's content. */
    public static StubServer start(int port, Path dataFile) throws IOException {
        // The whole file is parsed into one JsonObject and the reader closed before any socket is
        // opened, so a missing or malformed file fails here without binding a port.
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            return new StubServer(port, new Gson().fromJson(reader, JsonObject.class));
        }
    }

    private StubServer(int port, JsonObject data) throws IOException {
        this.data = data;
        this.placeholderImage = placeholderPng();
        // Bound to the loopback address only, so only clients on the same machine can reach it; a
        // backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // One context for the root catches every path; handle decides between the image, a JSON
        // answer, 404 and 400.
        server.createContext("/", this::handle);
        // A cached pool serves each request on its own thread, which is why the recorded lists are
        // copy-on-write and parseDate builds a new formatter per call.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * A delay of 0 closes the listener at once without waiting for exchanges still in progress.
     */
    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // Parameters are read first, body included, so that the log line below shows POST
            // fields too; the requests list keeps only the URI, not the body.
            Map<String, String> params = parameters(exchange);
            String path = exchange.getRequestURI().getPath();
            System.out.println(exchange.getRequestMethod() + " " + path + " " + params);
            requests.add(exchange.getRequestURI().toString());
            // Images are matched before the JSON routes, so any path under /images/ is answered
            // with the PNG.
            if (path.startsWith("/images/")) {
                send(exchange, 200, "image/png", placeholderImage);
                return;
            }
            JsonObject answer = answer(path, params);
            if (answer == null) {
                send(exchange, 404, "application/json", "{\"error\":\"Not found\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            // Any runtime failure while answering, such as a missing or non-numeric integer
            // parameter or a bad date in the data file, becomes a 400 whose error field is the
            // exception message, for example "Missing parameter limit".
            send(exchange, 400, "application/json", ("{\"error\":\"" + e.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject answer(String path, Map<String, String> params) {
        switch (path) {
            case "/admin/news_feed_retriever_by_date": {
                // An absent or unparseable feed_date gives null, which keeps every feed of the
                // category; otherwise "recent" keeps feeds strictly after it and any other loader
                // strictly before it.
                Date date = parseDate(params.get("feed_date"));
                boolean recent = "recent".equals(params.get("feed_loader"));
                List<JsonObject> feeds = select("news_feeds", "feed_date", inCategory(params)
                        .and(item -> date == null || (recent ? itemDate(item, "feed_date").after(date) : itemDate(item, "feed_date").before(date))));
                // This route always starts at offset 0 and requires limit, so with limit 2 and
                // five matching feeds only the two newest come back.
                return result("news_feeds", page(feeds, 0, intParam(params, "limit")), "feed");
            }
            case "/admin/recent_news_feed_retriever": {
                // Given an id, category and paging are ignored: every feed with a larger id is
                // returned, newest first.
                if (params.containsKey("recent_news_feed_id")) {
                    int lastId = intParam(params, "recent_news_feed_id");
                    return result("latest_news_feeds", select("news_feeds", "feed_date", item -> id(item) > lastId), "feed");
                }
                Date date = parseDate(params.get("recent_news_feed_date"));
                List<JsonObject> feeds = select("news_feeds", "feed_date", inCategory(params)
                        .and(item -> date == null || itemDate(item, "feed_date").after(date)));
                return result("latest_news_feeds", page(feeds, intParam(params, "offset"), intParam(params, "limit")), "feed");
            }
            case "/admin/old_news_feed_retriever": {
                // No date filter here: the category's feeds, newest first, cut to the requested
                // page.
                List<JsonObject> feeds = select("news_feeds", "feed_date", inCategory(params));
                return result("old_news_feeds", page(feeds, intParam(params, "offset"), intParam(params, "limit")), "feed");
            }
            case "/admin/recent_app_notification_retriever": {
                // Same choice as for feeds: an id returns every later notification unpaged;
                // otherwise the date filter applies and offset and limit are required.
                if (params.containsKey("recent_app_notification_id")) {
                    int lastId = intParam(params, "recent_app_notification_id");
                    return result("latest_app_notifications", select("app_notifications", "posted_at", item -> id(item) > lastId), "notification");
                }
                Date date = parseDate(params.get("recent_app_notification_date"));
                List<JsonObject> notifications = select("app_notifications", "posted_at",
                        item -> date == null || itemDate(item, "posted_at").after(date));
                return result("latest_app_notifications", page(notifications, intParam(params, "offset"), intParam(params, "limit")), "notification");
            }
            case "/admin/old_app_notification_retriever": {
                List<JsonObject> notifications = select("app_notifications", "posted_at", item -> true);
                return result("old_app_notifications", page(notifications, intParam(params, "offset"), intParam(params, "limit")), "notification");
            }
            case "/login_user.php":
                // A missing user_id is looked up as null, which matches no user, so the answer is
                // FAILED with "Unknown user: null".
                return knownUser(params.get("user_id")) ? status("SUCCESS", null) : status("FAILED", "Unknown user: " + params.get("user_id"));
            case "/app/version":
                return version(intParam(params, "version_code"));
            case "/admin/register_user": {
                // Field checks come before the user check, so a request lacking fields gets
                // INVALID even when its user id is also unknown; only requests passing both are
                // kept.
                String missing = missingField(params, "user_id", "device_reg_id", "is_admin", "device_os");
                if (missing != null) {
                    return status("INVALID", "The field " + missing + " is empty.");
                }
                if (!knownUser(params.get("user_id"))) {
                    return status("FAILED", "Unknown user: " + params.get("user_id"));
                }
                return keep(params, registrations);
            }
            case "/admin/submit_feedback": {
                String missing = missingField(params, "name", "email", "comments", "user_id");
                if (missing != null) {
                    // Unlike registration, feedback reports missing fields as FAILED and never
                    // checks the user id.
                    return status("FAILED", "The field " + missing + " is empty.");
                }
                return keep(params, feedbacks);
            }
            default:
                return null;
        }
    }

    /** The first version rule whose max_version_code covers the code gives the upgrade action. */
    private JsonObject version(int versionCode) {
        JsonObject answer = status("SUCCESS", null);
        for (JsonElement element : data.getAsJsonArray("version_rules")) {
            JsonObject rule = element.getAsJsonObject();
            if (versionCode <= rule.get("max_version_code").getAsInt()) {
                JsonObject upgrade = new JsonObject();
                upgrade.addProperty("upgrade_action", rule.get("upgrade_action").getAsString());
                answer.add("data", upgrade);
                return answer;
            }
        }
        answer.add("data", new JsonArray());
        return answer;
    }

    private boolean knownUser(String userId) {
        for (JsonElement knownUser : data.getAsJsonArray("users")) {
            if (knownUser.getAsString().equals(userId)) {
                return true;
            }
        }
        return false;
    }

    /** The first of the fields that is missing or empty, or null when all are there. */
    private static String missingField(Map<String, String> params, String... fields) {
        for (String field : fields) {
            String value = params.get(field);
            // Whitespace-only values and the literal text "null" count as missing too; fields are
            // checked in the order given, so the first missing one is named.
            if (value == null || value.trim().isEmpty() || value.equals("null")) {
                return field;
            }
        }
        return null;
    }

    /** Keeps and prints what was received. */
    private static JsonObject keep(Map<String, String> params, List<Map<String, String>> received) {
        // The parameter map itself is stored, so each request's map ends up in exactly one list.
        received.add(params);
        System.out.println("Received: " + params);
        return status("SUCCESS", null);
    }

    /**
     * Filters first, then sorts the survivors newest first by the given date key; every kept
     * item's date must parse or itemDate throws, which handle turns into a 400.
     */
    private List<JsonObject> select(String kind, String dateKey, Predicate<JsonObject> filter) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray(kind)) {
            if (filter.test(element.getAsJsonObject())) {
                items.add(element.getAsJsonObject());
            }
        }
        // List.sort is stable, so items with equal dates keep their data-file order.
        items.sort(Comparator.comparing((JsonObject item) -> itemDate(item, dateKey)).reversed());
        return items;
    }

    private static Predicate<JsonObject> inCategory(Map<String, String> params) {
        String category = params.get("feed_category");
        // Exact string match; without a feed_category parameter the category is null and no item
        // matches, while an item lacking the key makes the request fail with 400.
        return item -> item.get("feed_category").getAsString().equals(category);
    }

    /**
     * Offset 4 and limit 3 over five items give subList(4, 5), one item; offset 5 or more gives an
     * empty list; a negative offset makes subList throw, which becomes a 400.
     */
    private static List<JsonObject> page(List<JsonObject> items, int offset, int limit) {
        if (offset >= items.size()) {
            return Collections.emptyList();
        }
        // The result is a view of the sorted list built for this request, so it is not shared with
        // other requests.
        return items.subList(offset, Math.min(items.size(), offset + limit));
    }

    /** The items as the app reads them: the id as a string and image URLs on this server. */
    private JsonObject result(String key, List<JsonObject> items, String imagePrefix) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items) {
            // Copies each item so the rewritten id and added URLs never change the data file's
            // objects; both URL fields are added to feeds and notifications alike.
            JsonObject copy = item.deepCopy();
            copy.addProperty("id", String.valueOf(id(item)));
            // Built from the item's id and prefix: feed 7 gets /images/feed-7.png and
            // /images/feed-7-small.png on this server.
            copy.addProperty("image_url", getUrl() + "/images/" + imagePrefix + "-" + id(item) + ".png");
            copy.addProperty("notification_image_url", getUrl() + "/images/" + imagePrefix + "-" + id(item) + "-small.png");
            array.add(copy);
        }
        JsonObject answer = new JsonObject();
        answer.add(key, array);
        return answer;
    }

    private static JsonObject status(String status, String errorMessage) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        // The error_message key is left out entirely on success rather than sent as null.
        if (errorMessage != null) {
            answer.addProperty("error_message", errorMessage);
        }
        return answer;
    }

    private static int id(JsonObject item) {
        return item.get("id").getAsInt();
    }

    private static int intParam(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null) {
            throw new IllegalArgumentException("Missing parameter " + name);
        }
        // Surrounding spaces are trimmed; anything else non-numeric throws NumberFormatException,
        // answered as 400 like a missing parameter.
        return Integer.parseInt(value.trim());
    }

    private static Date itemDate(JsonObject item, String key) {
        Date date = parseDate(item.get(key).getAsString());
        if (date == null) {
            throw new IllegalStateException("Bad date in the data file: " + item);
        }
        return date;
    }

    /** A UTC "yyyy-MM-dd HH:mm:ss" date, or null when there is none. */
    private static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        // A fresh formatter per call, since SimpleDateFormat keeps parsing state and requests run
        // on several threads; strict parsing rejects impossible fields such as month 13 instead of
        // rolling them over.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        // Query parameters go in first and body parameters after, so a field present in both takes
        // the body's value.
        addParameters(params, exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            try (InputStream body = exchange.getRequestBody()) {
                // A POST body is decoded as form-encoded pairs, like the query string.
                addParameters(params, new String(body.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void addParameters(Map<String, String> params, String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            // A pair without "=" gets an empty value; a name repeated later in the same string
            // overwrites the earlier one; URLDecoder turns "+" into a space.
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The exact body length is announced with the headers, and closing the body stream below
        // completes the exchange.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A small solid blue rectangle, for every image URL. */
    private static byte[] placeholderPng() throws IOException {
        // A 120 by 80 RGB image, encoded as PNG once at startup.
        BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0x64B5F6));
        graphics.fillRect(0, 0, 120, 80);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
