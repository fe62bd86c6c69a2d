// The server replacement's chats: the support chat (a user and the AlroVik team), the restaurant
// chat (a user and a restaurant, about an order), the support chat's questions, and the user's
// recent orders that the support chat's "order help" lists. Messages are kept in the store under
// "support_chat" and "restaurant_chat"; admin 0 = written by the user, 1 = by the other side.
package com.alrovik.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ChatRoutes {

    private static final DateTimeFormatter CREATED =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC);

    private ChatRoutes() {
    }

    static void register(Backend b) {
        b.route("GET", "/chat/messages", req ->
                history(b.list("support_chat"), user(b, req, "user_id"), null, req.param("last_id")));

        b.route("POST", "/chat/messages", req -> {
            JsonObject m = newMessage(b, "support_chat", req, user(b, req, "user_id"));
            return m.deepCopy();
        });

        b.route("GET", "/chat/questions", req -> {
            user(b, req, "user_id");
            return questions(b, req.require("page"), req.param("status"));
        });

        b.route("GET", "/chat/order-questions", req -> {
            user(b, req, "user_id");
            return questions(b, "chat-order-question", req.param("status"));
        });

        b.route("GET", "/chat/mini-orders", req -> {
            String userId = user(b, req, "user_id");
            int limit = number(req.param("limit"), 3);
            int page = Math.max(1, number(req.param("page"), 1));
            List<JsonObject> orders = new ArrayList<>();
            for (JsonElement e : b.list("orders")) {
                if (userId.equals(string(e.getAsJsonObject(), "customer_id"))) orders.add(e.getAsJsonObject());
            }
            orders.sort(Comparator.comparing((JsonObject o) -> string(o, "created")).reversed());
            JsonArray mini = new JsonArray();
            for (int i = (page - 1) * limit; i < Math.min(orders.size(), page * limit); i++) {
                JsonObject order = orders.get(i);
                JsonObject out = new JsonObject();
                out.addProperty("id", string(order, "id"));
                out.addProperty("order_number", string(order, "order_number"));
                out.add("restaurant", restaurantSnippet(b, string(order, "restaurant_id")));
                mini.add(out);
            }
            JsonObject answer = new JsonObject();
            answer.add("miniOrders", mini);
            return answer;
        });

        b.route("GET", "/restaurant-chat/messages", req -> {
            String userId = user(b, req, "user_id");
            String restaurantId = b.restaurant(req.require("restaurant_id")).get("id").getAsString();
            return history(b.list("restaurant_chat"), userId, restaurantId, req.param("last_id"));
        });

        b.route("POST", "/restaurant-chat/messages", req -> {
            String userId = user(b, req, "customer_id");
            String restaurantId = b.restaurant(req.require("restaurant_id")).get("id").getAsString();
            String orderId = req.require("order_id");
            JsonObject order = Backend.findById(b.list("orders"), orderId);
            if (order == null || !userId.equals(string(order, "customer_id"))
                    || !restaurantId.equals(string(order, "restaurant_id"))) {
                throw new Backend.ApiException(404, "Order not found");
            }
            JsonObject m = newMessage(b, "restaurant_chat", req, userId);
            m.addProperty("restaurant_id", restaurantId);
            m.addProperty("order_id", orderId);
            return m.deepCopy();
        });
    }

    /** The user named by the field (else the signed-in user's header); 401 when there is none. */
    private static String user(Backend b, Backend.Request req, String field) throws Backend.ApiException {
        String id = req.param(field);
        if (id == null || id.isBlank() || id.equals("null")) id = req.userId();
        if (Backend.findById(b.list("users"), id) == null) throw new Backend.ApiException(401, "Please log in");
        if (req.userId() != null && !req.userId().equals(id)) throw new Backend.ApiException(403, "Not your chat");
        return id;
    }

    /**
     * The user's messages (with that restaurant), oldest first; only those after lastId if given.
     * The other side's messages are read once the user has been given them.
     */
    private static JsonArray history(JsonArray all, String userId, String restaurantId, String lastId) {
        int after = number(lastId, 0);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : all) {
            JsonObject m = e.getAsJsonObject();
            if (userId.equals(string(m, "user_id")) && (restaurantId == null || restaurantId.equals(string(m, "restaurant_id")))
                    && m.get("id").getAsInt() > after) {
                rows.add(m);
            }
        }
        rows.sort(Comparator.comparingInt(m -> m.get("id").getAsInt()));
        JsonArray out = new JsonArray();
        rows.forEach(m -> {
            if (m.get("admin").getAsInt() != 0) m.addProperty("read", true);
            out.add(m.deepCopy());
        });
        return out;
    }

    /** Stores a message from the user: text (is_attach 0) or an image (1) / voice note (2) file. */
    private static JsonObject newMessage(Backend b, String key, Backend.Request req, String userId) throws Backend.ApiException {
        String attach = req.param("is_attach") == null ? "0" : req.param("is_attach").trim();
        if (!attach.matches("[012]")) throw new Backend.ApiException(400, "is_attach must be 0, 1 or 2");
        String text = req.param("message") == null ? "" : req.param("message").trim();
        JsonArray list = b.list(key);
        int id = 1;
        for (JsonElement e : list) id = Math.max(id, e.getAsJsonObject().get("id").getAsInt() + 1);
        JsonObject m = new JsonObject();
        m.addProperty("id", id);
        m.addProperty("user_id", userId);
        m.addProperty("admin", 0);
        m.addProperty("is_attach", Integer.parseInt(attach));
        m.addProperty("message", attach.equals("0") ? text : "");
        m.addProperty("image_url", "");
        if (attach.equals("0")) {
            if (text.isEmpty()) throw new Backend.ApiException(400, "message is required");
        } else {
            String[] file = filePart(req);
            if (file == null) throw new Backend.ApiException(400, "file is required");
            String host = req.header("Host") == null ? "localhost" : req.header("Host");
            m.addProperty("image_url", "http://" + host + "/chat-files/" + key + "/" + id + "/" + file[0]);
            m.addProperty("file_type", file[1]);
            m.addProperty("file_size", Integer.parseInt(file[2]));
        }
        m.addProperty("status", req.param("status") == null ? "1" : req.param("status"));
        m.addProperty("created", CREATED.format(Instant.now()));
        list.add(m);
        return m;
    }

    /** The multipart part "file" as {file name, content type, size}, or null when none was sent. */
    private static String[] filePart(Backend.Request req) {
        if (req.rawBody == null) return null;
        Matcher m = Pattern.compile("name=\"file\"; filename=\"([^\"]*)\"\\r\\n(?:Content-Type: ([^\\r\\n]*)\\r\\n)?(?:[^\\r\\n]+\\r\\n)*\\r\\n")
                .matcher(req.rawBody);
        if (!m.find()) return null;
        int end = req.rawBody.indexOf("\r\n--", m.end());
        int size = (end < 0 ? req.rawBody.length() : end) - m.end();
        if (size <= 0) return null;
        return new String[] {m.group(1), m.group(2) == null ? "" : m.group(2), String.valueOf(size)};
    }

    /** The page's questions, in the stored order; only those with that status if one is given. */
    private static JsonArray questions(Backend b, String page, String status) {
        JsonArray out = new JsonArray();
        for (JsonElement e : b.list("chat_questions")) {
            JsonObject q = e.getAsJsonObject();
            if (page.equals(string(q, "page")) && (status == null || status.equals(string(q, "status")))) out.add(q.deepCopy());
        }
        return out;
    }

    private static JsonObject restaurantSnippet(Backend b, String id) {
        JsonObject r = Backend.findById(b.list("restaurants"), id);
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        out.addProperty("restaurant_name", r == null ? "" : string(r, "restaurant_name"));
        out.addProperty("logo", r == null ? "" : string(r, "logo"));
        return out;
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int number(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
