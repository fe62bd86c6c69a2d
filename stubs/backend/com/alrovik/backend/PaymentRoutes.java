// The replacement's endpoints for placing an order (issue 7): create the order from the cart's
// payment bundle (kept under "orders" with its items and totals, an id, a number and a status),
// a payment intent for a card order's total, and marking the order paid with that intent.
package com.alrovik.backend;

import com.alrovik.backend.Backend.ApiException;
import com.alrovik.backend.Backend.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;

final class PaymentRoutes {

    private PaymentRoutes() {
    }

    static void register(Backend b) {
        b.route("POST", "/orders", req -> {
            JsonObject user = b.currentUser(req);
            if (!str(user, "id").equals(req.require("customer_id"))) throw new ApiException(403, "Not your account");
            b.restaurant(req.require("restaurant_id"));
            JsonArray items = carts(req.param("carts"));
            if (items.size() == 0) throw new ApiException(400, "Your cart is empty");
            String method = req.require("payment_method").toLowerCase();
            if (!method.equals("cod") && !method.equals("stripe")) throw new ApiException(400, "Please select payment method");
            if (method.equals("stripe")) {
                JsonObject card = Backend.findById(b.list("cards"), req.require("card_id"));
                if (card == null || !str(user, "id").equals(str(card, "user_id"))) throw new ApiException(400, "Card not found");
            }
            if ("delivery".equals(req.param("order_type")) && isBlank(req.param("address"))) {
                throw new ApiException(400, "Please select delivery address");
            }
            JsonObject order = new JsonObject();
            for (Map.Entry<String, String> f : req.fields.entrySet()) {
                if (!f.getKey().equals("carts")) order.addProperty(f.getKey(), f.getValue());
            }
            int id = 0;
            for (JsonElement e : b.list("orders")) id = Math.max(id, Integer.parseInt(str(e.getAsJsonObject(), "id")));
            id = Math.max(id, 500) + 1;
            order.addProperty("id", String.valueOf(id));
            order.addProperty("order_number", "AV" + (id + 500));
            order.addProperty("created", ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'")));
            order.addProperty("order_status", "Pending");
            order.addProperty("payment_method", method);
            order.addProperty("payment_status", "unpaid");
            order.addProperty("order_total", number(req.require("order_total")));
            order.add("items", items);
            b.list("orders").add(order);
            return order.deepCopy();
        });

        b.route("POST", "/orders/{id}/payment-intent", req -> {
            JsonObject user = b.currentUser(req);
            JsonObject order = ownOrder(b, user, req.path("id"));
            if (!"stripe".equals(str(order, "payment_method"))) throw new ApiException(400, "This order is not paid by card");
            if ("paid".equals(str(order, "payment_status"))) throw new ApiException(400, "This order is already paid");
            JsonObject card = Backend.findBy(b.list("cards"), "stripe_token_id", req.require("stripe_token_id"));
            if (card == null || !str(user, "id").equals(str(card, "user_id"))
                    || !str(card, "stripe_customer_id").equals(req.require("stripe_customer_id"))) {
                throw new ApiException(400, "Card not found");
            }
            String id = "pi_" + (b.list("payment_intents").size() + 1) + UUID.randomUUID().toString().substring(0, 8);
            JsonObject intent = new JsonObject();
            intent.addProperty("id", id);
            intent.addProperty("client_secret", id + "_secret_" + UUID.randomUUID().toString().substring(0, 12));
            intent.addProperty("amount", order.get("order_total").getAsDouble());
            intent.addProperty("customer_id", str(user, "id"));
            intent.addProperty("restaurant_id", str(order, "restaurant_id"));
            intent.addProperty("order_id", str(order, "id"));
            intent.addProperty("payment_method", str(card, "stripe_token_id"));
            intent.addProperty("status", "requires_confirmation");
            b.list("payment_intents").add(intent);
            JsonObject out = new JsonObject();
            out.addProperty("id", id);
            out.addProperty("payment_intent_id", str(intent, "client_secret"));
            return out;
        });

        b.route("POST", "/orders/{id}/paid", req -> {
            JsonObject order = ownOrder(b, b.currentUser(req), req.path("id"));
            JsonObject intent = Backend.findById(b.list("payment_intents"), req.require("transaction_id"));
            if (intent == null || !str(order, "id").equals(str(intent, "order_id"))) throw new ApiException(400, "Payment not found");
            intent.addProperty("status", "succeeded");
            order.addProperty("payment_status", "paid");
            order.addProperty("transaction_id", str(intent, "id"));
            return order.deepCopy();
        });
    }

    private static JsonObject ownOrder(Backend b, JsonObject user, String id) throws ApiException {
        JsonObject order = Backend.findById(b.list("orders"), id);
        if (order == null || !str(user, "id").equals(str(order, "customer_id"))) throw new ApiException(404, "Order not found");
        return order;
    }

    private static JsonArray carts(String json) throws ApiException {
        if (isBlank(json)) return new JsonArray();
        try {
            JsonElement e = JsonParser.parseString(json);
            return e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        } catch (RuntimeException e) {
            throw new ApiException(400, "carts is not valid");
        }
    }

    private static double number(String text) throws ApiException {
        try {
            return Double.parseDouble(text.replace(",", ""));
        } catch (NumberFormatException e) {
            throw new ApiException(400, "order_total is not a number");
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
