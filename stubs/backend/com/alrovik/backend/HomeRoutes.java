// Part of the server replacement: the menu, offers, menu item details and the last order.
package com.alrovik.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class HomeRoutes {

    private HomeRoutes() {
    }

    static void register(Backend b) {
        // The menu by category: the restaurant's categories in store order, each with its items
        // ("menu"); status "1" leaves out items marked unavailable and categories left empty.
        b.route("GET", "/restaurants/{id}/menu", req -> {
            String restaurantId = b.restaurant(req.path("id")).get("id").getAsString();
            boolean availableOnly = "1".equals(req.query("status"));
            JsonArray out = new JsonArray();
            for (JsonElement c : b.list("menu_categories")) {
                JsonObject category = c.getAsJsonObject();
                if (!restaurantId.equals(category.get("restaurant_id").getAsString())) continue;
                JsonArray items = new JsonArray();
                for (JsonElement m : b.list("menus")) {
                    JsonObject menu = m.getAsJsonObject();
                    if (!category.get("id").getAsString().equals(menu.get("category_id").getAsString())) continue;
                    if (availableOnly && menu.has("available") && !Backend.bool(menu, "available")) continue;
                    items.add(menu.deepCopy());
                }
                if (availableOnly && items.isEmpty()) continue;
                JsonObject copy = category.deepCopy();
                copy.add("menu", items);
                out.add(copy);
            }
            return out;
        });

        b.route("GET", "/restaurants/{id}/offers", req -> {
            b.restaurant(req.path("id"));
            JsonElement offers = b.section("all_offers").get(req.path("id"));
            return offers == null ? new JsonObject() : offers.deepCopy();
        });

        b.route("GET", "/menus/{id}", req -> {
            JsonObject menu = Backend.findById(b.list("menus"), req.path("id"));
            if (menu == null) throw new Backend.ApiException(404, "Menu item not found");
            return menu.deepCopy();
        });

        // The user's latest order (highest id) at the restaurant, as a list of at most one.
        b.route("GET", "/orders/last", req -> {
            String userId = req.query("user_id");
            if (userId == null || userId.isBlank()) userId = b.currentUser(req).get("id").getAsString();
            String restaurantId = req.query("restaurant_id");
            JsonObject last = null;
            for (JsonElement e : b.list("orders")) {
                JsonObject order = e.getAsJsonObject();
                if (!userId.equals(text(order, "user_id", text(order, "customer_id", null)))) continue;
                if (restaurantId != null && !restaurantId.isBlank()
                        && !restaurantId.equals(text(order, "restaurant_id", restaurantId))) continue;
                if (last == null || order.get("id").getAsLong() > last.get("id").getAsLong()) last = order;
            }
            JsonArray out = new JsonArray();
            if (last != null) out.add(last.deepCopy());
            return out;
        });
    }

    private static String text(JsonObject o, String key, String otherwise) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? otherwise : e.getAsString();
    }
}
