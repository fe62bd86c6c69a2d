// Orders on the server replacement: an order's details, the user's previous and upcoming orders
// (paged, newest first), an order's items for a reorder, rating a delivered order, and fetching a
// table booking for its tracking. Orders live in the store's "orders" list.
package com.alrovik.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

final class OrderRoutes {

    /** Statuses of orders still on their way; every other order is a previous one. */
    static final Set<String> UPCOMING = Set.of("pending", "accepted", "waiting", "driver accepted", "collected");

    private OrderRoutes() {}

    static void register(Backend b) {
        b.route("GET", "/orders/previous", req -> page(b, req, false));
        b.route("GET", "/orders/upcoming", req -> page(b, req, true));

        b.route("GET", "/orders/{id}", req -> withRestaurant(b, ownOrder(b, req)));

        b.route("GET", "/orders/{id}/items", req -> {
            JsonObject order = ownOrder(b, req);
            JsonArray items = new JsonArray();
            for (JsonElement e : array(order, "cart_view")) {
                JsonObject line = e.getAsJsonObject();
                JsonObject item = new JsonObject();
                item.add("id", line.get("id"));
                item.add("menu_id", line.get("menu_id"));
                item.add("menu_name", line.get("menu_name"));
                item.add("menu_price", line.get("menu_price"));
                item.add("quantity", line.get("quantity"));
                item.add("subaddons_name", line.get("subaddons_name"));
                item.add("restaurant_id", order.get("restaurant_id"));
                items.add(item);
            }
            return items;
        });

        b.route("POST", "/orders/{id}/rating", req -> {
            JsonObject order = ownOrder(b, req);
            if (!"delivered".equalsIgnoreCase(string(order, "status"))) {
                throw new Backend.ApiException(400, "Only delivered orders can be rated");
            }
            int rating;
            try {
                rating = Integer.parseInt(req.require("rating").trim());
            } catch (NumberFormatException e) {
                throw new Backend.ApiException(400, "Please enter rating");
            }
            if (rating < 1 || rating > 5) throw new Backend.ApiException(400, "Please enter rating");
            if (order.has("reviews") && order.get("reviews").isJsonObject()) {
                throw new Backend.ApiException(400, "This order has already been reviewed");
            }
            JsonObject review = new JsonObject();
            review.add("customer_id", b.currentUser(req).get("id"));
            review.addProperty("rating", rating);
            review.addProperty("review", req.param("review") == null ? "" : req.param("review"));
            review.addProperty("driver_rating", req.param("driver_rating"));
            order.add("reviews", review);
            return Backend.message("Review submitted successfully");
        });

        b.route("GET", "/reservations/{id}", req -> {
            JsonObject user = b.currentUser(req);
            JsonObject booking = Backend.findById(b.list("reservations"), req.path("id"));
            if (booking == null || !string(user, "id").equals(string(booking, "customer_id"))) {
                throw new Backend.ApiException(404, "Reservation not found");
            }
            return withRestaurant(b, booking);
        });
    }

    /** One page of the signed-in user's orders at the restaurant, newest first. */
    private static JsonObject page(Backend b, Backend.Request req, boolean upcoming) throws Backend.ApiException {
        String userId = string(b.currentUser(req), "id");
        String asked = req.query("customer_id");
        if (asked != null && !asked.equals(userId)) throw new Backend.ApiException(403, "Not your orders");
        String restaurantId = req.query("restaurant_id");
        int perPage = number(req.query("per_page"), 20);
        int page = number(req.query("page"), 1);

        List<JsonObject> orders = new ArrayList<>();
        for (JsonElement e : b.list("orders")) {
            JsonObject o = e.getAsJsonObject();
            if (!userId.equals(string(o, "customer_id"))) continue;
            if (restaurantId != null && !restaurantId.equals(string(o, "restaurant_id"))) continue;
            if (UPCOMING.contains(string(o, "status").toLowerCase()) == upcoming) orders.add(o);
        }
        orders.sort(Comparator.comparing((JsonObject o) -> string(o, "created")).reversed());

        JsonArray history = new JsonArray();
        int from = (page - 1) * perPage;
        for (int i = Math.max(from, 0); i < Math.min(from + perPage, orders.size()); i++) {
            history.add(withRestaurant(b, orders.get(i)));
        }
        JsonObject out = new JsonObject();
        out.add("orderhistory", history);
        out.addProperty("total", orders.size());
        return out;
    }

    /** The order with that path id, if it is the signed-in user's (else 404). */
    private static JsonObject ownOrder(Backend b, Backend.Request req) throws Backend.ApiException {
        JsonObject user = b.currentUser(req);
        JsonObject order = Backend.findById(b.list("orders"), req.path("id"));
        if (order == null || !string(user, "id").equals(string(order, "customer_id"))) {
            throw new Backend.ApiException(404, "Order not found");
        }
        return order;
    }

    /** A copy of an order or booking with its restaurant's id and name. */
    private static JsonObject withRestaurant(Backend b, JsonObject record) {
        JsonObject copy = record.deepCopy();
        JsonObject restaurant = Backend.findById(b.list("restaurants"), string(record, "restaurant_id"));
        if (restaurant != null) {
            JsonObject r = new JsonObject();
            r.add("id", restaurant.get("id"));
            r.add("restaurant_name", restaurant.get("restaurant_name"));
            copy.add("restaurant", r);
        }
        return copy;
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int number(String value, int fallback) {
        try {
            return value == null ? fallback : Math.max(1, Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
