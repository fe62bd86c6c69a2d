// Server replacement: the address book (list, save, update) and the postcode lookup.
// Each answered address says whether it lies in the given restaurant's delivery area and what delivery costs there.
package com.alrovik.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

final class AddressRoutes {

    private static final String[] FIELDS = {"title", "flat_no", "address", "zipcode", "latitude", "longitude"};

    private AddressRoutes() {}

    static void register(Backend b) {
        // the user's addresses; status "1" keeps the active ones
        b.route("GET", "/addresses", req -> {
            String userId = owner(b, req);
            String status = req.query("status");
            JsonObject restaurant = findRestaurant(b, req.query("restaurant_id"));
            JsonArray out = new JsonArray();
            for (JsonElement e : b.list("addresses")) {
                JsonObject a = e.getAsJsonObject();
                if (!userId.equals(string(a, "customer_id"))) continue;
                if (status != null && !status.isBlank() && Backend.bool(a, "status") != (status.equals("1") || status.equalsIgnoreCase("true"))) continue;
                out.add(withDelivery(a, restaurant));
            }
            return out;
        });

        b.route("POST", "/addresses", req -> {
            String userId = owner(b, req);
            JsonObject a = new JsonObject();
            int id = 0;
            for (JsonElement e : b.list("addresses")) id = Math.max(id, e.getAsJsonObject().get("id").getAsInt());
            a.addProperty("id", id + 1);
            a.addProperty("customer_id", userId);
            a.addProperty("status", "1");
            copyFields(req, a);
            checkComplete(a);
            b.list("addresses").add(a);
            return withDelivery(a, findRestaurant(b, req.param("restaurant_id")));
        });

        b.route("PUT", "/addresses/{id}", req -> {
            String userId = owner(b, req);
            JsonObject a = Backend.findById(b.list("addresses"), req.path("id"));
            if (a == null || !userId.equals(string(a, "customer_id"))) throw new Backend.ApiException(404, "Address not found");
            JsonObject changed = a.deepCopy();
            copyFields(req, changed);
            checkComplete(changed);
            for (String f : FIELDS) if (changed.has(f)) a.add(f, changed.get(f));
            return withDelivery(a, findRestaurant(b, req.param("restaurant_id")));
        });

        // street and town of a postcode (spaces and case ignored); an unknown one answers an empty post_code
        b.route("GET", "/postcodes/{postcode}", req -> {
            JsonObject p = Backend.findBy(b.list("postcodes"), "post_code", normalise(req.path("postcode")));
            if (p != null) return p.deepCopy();
            JsonObject none = new JsonObject();
            none.addProperty("post_code", "");
            return none;
        });
    }

    /** The user the request acts for: user_id, else the signed-in user; another user's id is refused. */
    private static String owner(Backend b, Backend.Request req) throws Backend.ApiException {
        String userId = req.param("user_id");
        if (userId == null || userId.isBlank() || userId.equals("null")) userId = req.userId();
        if (userId == null) throw new Backend.ApiException(401, "Please log in");
        if (req.userId() != null && !req.userId().equals(userId)) throw new Backend.ApiException(403, "Not allowed");
        if (Backend.findById(b.list("users"), userId) == null) throw new Backend.ApiException(404, "User not found");
        return userId;
    }

    private static void copyFields(Backend.Request req, JsonObject a) {
        for (String f : FIELDS) {
            String v = req.field(f);
            if (v != null) a.addProperty(f, f.equals("zipcode") ? normalise(v) : v.trim());
        }
    }

    private static void checkComplete(JsonObject a) throws Backend.ApiException {
        if (string(a, "zipcode").isEmpty()) throw new Backend.ApiException(400, "Please enter postcode");
        if (string(a, "address").replace(",", "").isBlank()) throw new Backend.ApiException(400, "Please enter street");
        if (string(a, "flat_no").isBlank()) throw new Backend.ApiException(400, "Please enter house number/name");
    }

    private static JsonObject findRestaurant(Backend b, String id) {
        return id == null ? null : Backend.findById(b.list("restaurants"), id);
    }

    /** A copy of the address with delivery_status, deliverable and deliveryCharge for the restaurant (none without one). */
    private static JsonObject withDelivery(JsonObject a, JsonObject restaurant) {
        JsonObject out = a.deepCopy();
        if (restaurant == null) return out;
        boolean in = Backend.deliversTo(restaurant, string(a, "zipcode"));
        out.addProperty("delivery_status", in ? "in_delivery" : "out_of_delivery");
        out.addProperty("deliverable", in);
        out.addProperty("deliveryCharge", in && restaurant.has("delivery_charge") ? restaurant.get("delivery_charge").getAsDouble() : 0.0);
        return out;
    }

    private static String normalise(String postcode) {
        return postcode.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
