// The replacement's endpoints for the profile, settings, wallet credit and help: the profile
// picture, the account and its online cart, wallet history and funds, saved cards, payment
// intents, chat counts and help categories. Works on the live store (see Backend).
package com.alrovik.backend;

import com.alrovik.backend.Backend.ApiException;
import com.alrovik.backend.Backend.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

final class ProfileRoutes {

    private ProfileRoutes() {
    }

    static void register(Backend b) {
        b.route("POST", "/user/profile-image", req -> {
            JsonObject user = ownUser(b, req, req.param("user_id"));
            String image = req.field("image");
            if (image == null || image.isEmpty()) throw new ApiException(400, "image is required");
            String path = "/uploads/users/" + str(user, "id") + "/avatar-" + (b.list("uploads").size() + 1) + ".jpg";
            JsonObject upload = new JsonObject();
            upload.addProperty("path", path);
            upload.addProperty("user_id", str(user, "id"));
            upload.addProperty("size", image.length());
            b.list("uploads").add(upload);
            user.addProperty("image_url", "http://" + req.header("Host") + path);
            return Backend.message("Profile updated successfully");
        });

        b.route("POST", "/user/remove-image", req -> {
            ownUser(b, req, req.param("user_id")).addProperty("image_url", "");
            return Backend.message("Profile picture removed");
        });

        b.route("POST", "/user/delete", req -> {
            JsonObject user = ownUser(b, req, req.param("user_id"));
            String id = str(user, "id");
            b.list("users").remove(user);
            removeWhere(b.list("cards"), "user_id", id);
            b.section("user_carts").remove(id);
            return Backend.message("Account deleted");
        });

        b.route("POST", "/cart/online/delete", req -> {
            b.section("user_carts").remove(str(b.currentUser(req), "id"));
            return Backend.message("Cart cleared");
        });

        b.route("GET", "/wallet/history", req -> {
            String userId = str(ownUser(b, req, req.query("user_id")), "id");
            String restaurantId = req.query("restaurant_id");
            JsonArray out = new JsonArray();
            JsonArray all = b.list("wallet_history");
            for (int i = all.size() - 1; i >= 0; i--) {
                JsonObject h = all.get(i).getAsJsonObject();
                if (userId.equals(str(h, "user_id")) && (restaurantId == null || restaurantId.equals(str(h, "restaurant_id")))) {
                    out.add(h.deepCopy());
                }
            }
            return out;
        });

        b.route("POST", "/wallet/add-fund", req -> {
            JsonObject user = ownUser(b, req, req.param("user_id"));
            b.restaurant(req.require("restaurant_id"));
            if (!"credited".equalsIgnoreCase(req.require("type"))) throw new ApiException(400, "Only credits can be added");
            double amount = amount(req.require("amount"));
            double minimum = b.section("site_settings").has("minimum_wallet")
                    ? b.section("site_settings").get("minimum_wallet").getAsDouble() : 0;
            if (amount < minimum) throw new ApiException(400, "Minimum wallet amount is " + minimum);
            JsonObject h = new JsonObject();
            h.addProperty("id", String.valueOf(b.list("wallet_history").size() + 1));
            h.addProperty("user_id", str(user, "id"));
            h.addProperty("restaurant_id", req.param("restaurant_id"));
            h.addProperty("amount", amount);
            h.addProperty("description", req.param("description"));
            h.addProperty("type", "Credited");
            h.addProperty("transaction_id", req.param("transaction_id"));
            h.addProperty("created_at", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
            b.list("wallet_history").add(h);
            double balance = user.has("wallet_amount") ? user.get("wallet_amount").getAsDouble() : 0;
            user.addProperty("wallet_amount", Math.round((balance + amount) * 100) / 100.0);
            return Backend.message("Money added successfully");
        });

        b.route("GET", "/cards", req -> {
            String userId = str(ownUser(b, req, req.query("user_id")), "id");
            JsonArray out = new JsonArray();
            for (JsonElement e : b.list("cards")) {
                if (userId.equals(str(e.getAsJsonObject(), "user_id"))) out.add(e.deepCopy());
            }
            return out;
        });

        b.route("POST", "/payment-intent", req -> {
            JsonObject user = ownUser(b, req, req.param("customer_id"));
            b.restaurant(req.require("restaurant_id"));
            JsonObject card = Backend.findBy(b.list("cards"), "stripe_token_id", req.require("stripe_token_id"));
            if (card == null || !str(user, "id").equals(str(card, "user_id"))
                    || !str(card, "stripe_customer_id").equals(req.require("stripe_customer_id"))) {
                throw new ApiException(400, "Card not found");
            }
            String id = "pi_" + (b.list("payment_intents").size() + 1) + UUID.randomUUID().toString().substring(0, 8);
            JsonObject intent = new JsonObject();
            intent.addProperty("id", id);
            intent.addProperty("client_secret", id + "_secret_" + UUID.randomUUID().toString().substring(0, 12));
            intent.addProperty("amount", amount(req.require("amount")));
            intent.addProperty("customer_id", str(user, "id"));
            intent.addProperty("restaurant_id", req.param("restaurant_id"));
            intent.addProperty("payment_method", str(card, "stripe_token_id"));
            intent.addProperty("service_type", req.param("service_type"));
            intent.addProperty("status", "requires_confirmation");
            b.list("payment_intents").add(intent);
            JsonObject out = new JsonObject();
            out.addProperty("payment_intent_id", str(intent, "client_secret"));
            return out;
        });

        // Unread replies (admin 1, not yet given to the user) of the support chat and of the user's
        // chats with the restaurant, in ChatRoutes' stores.
        b.route("GET", "/chat/counts", req -> {
            String userId = req.query("user_id");
            JsonObject out = new JsonObject();
            out.addProperty("chat_count", unread(b.list("support_chat"), userId, null));
            out.addProperty("order_help_count", unread(b.list("restaurant_chat"), userId, req.query("restaurant_id")));
            return out;
        });

        b.route("GET", "/help/categories", req -> b.list("faq_categories").deepCopy());
    }

    /** The signed-in user, who must be the one the request names (when it names one). */
    private static JsonObject ownUser(Backend b, Request req, String userId) throws ApiException {
        JsonObject user = b.currentUser(req);
        if (userId != null && !userId.equals(str(user, "id"))) throw new ApiException(403, "Not your account");
        return user;
    }

    private static int unread(JsonArray messages, String userId, String restaurantId) {
        int count = 0;
        for (JsonElement e : messages) {
            JsonObject m = e.getAsJsonObject();
            if (userId != null && userId.equals(str(m, "user_id")) && m.get("admin").getAsInt() != 0 && !Backend.bool(m, "read")
                    && (restaurantId == null || restaurantId.equals(str(m, "restaurant_id")))) count++;
        }
        return count;
    }

    private static double amount(String text) throws ApiException {
        try {
            double amount = Double.parseDouble(text.replace(",", ""));
            if (amount > 0) return amount;
        } catch (NumberFormatException ignored) {
            // answered below
        }
        throw new ApiException(400, "Please enter a valid amount");
    }

    private static void removeWhere(JsonArray array, String field, String value) {
        for (int i = array.size() - 1; i >= 0; i--) {
            if (value.equals(str(array.get(i).getAsJsonObject(), field))) array.remove(i);
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
