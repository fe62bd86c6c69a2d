// The replacement's endpoints for placing an order: create the order from the cart's
// payment bundle (kept under "orders" in the seeded orders' shape: its cart_view lines, surcharges
// and amounts as numbers, an id, a number and a status), a payment intent for a card order's
// total, and marking the order paid with that intent.
package com.alrovik.backend;

import com.alrovik.backend.Backend.ApiException;
import com.alrovik.backend.Backend.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

final class PaymentRoutes {

    private PaymentRoutes() {
    }

    static void register(Backend b) {
        b.route("POST", "/orders", req -> {
            JsonObject user = b.currentUser(req);
            if (!str(user, "id").equals(req.require("customer_id"))) throw new ApiException(403, "Not your account");
            b.restaurant(req.require("restaurant_id"));
            JsonArray items = array(req, "carts");
            if (items.size() == 0) throw new ApiException(400, "Your cart is empty");
            String method = req.require("payment_method").toLowerCase();
            if (!method.equals("cod") && !method.equals("stripe")) throw new ApiException(400, "Please select payment method");
            JsonObject card = null;
            if (method.equals("stripe")) {
                card = Backend.findById(b.list("cards"), req.require("card_id"));
                if (card == null || !str(user, "id").equals(str(card, "user_id"))) throw new ApiException(400, "Card not found");
            }
            if ("delivery".equals(req.param("order_type")) && isBlank(req.param("address"))) {
                throw new ApiException(400, "Please select delivery address");
            }
            JsonObject order = new JsonObject();
            for (String key : new String[] {"customer_id", "restaurant_id", "order_type", "address", "charity_message",
                    "preparation", "order_description", "delivery_instruction", "reward_used"}) {
                order.addProperty(key, req.param(key) == null ? "" : req.param(key));
            }
            for (String key : new String[] {"order_sub_total", "delivery_charge", "service_charge", "driver_tip", "charity_amount",
                    "offer_amount", "voucher_amount", "wallet_amount", "reward_offer", "reward_offer_percentage", "order_grand_total"}) {
                order.addProperty(key, isBlank(req.param(key)) ? 0 : number(req.param(key)));
            }
            JsonArray cartView = new JsonArray();
            for (JsonElement e : items) {
                JsonObject line = e.getAsJsonObject();
                JsonObject row = new JsonObject();
                row.addProperty("id", String.valueOf(cartView.size() + 1));
                row.addProperty("menu_id", str(line, "menu_id"));
                row.addProperty("menu_name", str(line, "menu_name"));
                row.addProperty("menu_price", number(str(line, "menu_price")));
                row.addProperty("quantity", (int) number(str(line, "quantity")));
                row.addProperty("total_price", number(str(line, "total_price")));
                row.addProperty("subaddons_name", str(line, "subaddons_name"));
                row.addProperty("restaurant_id", str(line, "restaurant_id"));
                JsonObject menu = Backend.findById(b.list("menus"), str(line, "menu_id"));
                if (menu != null) {
                    JsonObject restaurantMenu = new JsonObject();
                    restaurantMenu.add("menu_type", menu.get("menu_type"));
                    row.add("restaurant_menu", restaurantMenu);
                }
                cartView.add(row);
            }
            order.add("cart_view", cartView);
            order.add("surcharges", array(req, "surcharges"));
            order.add("reviews", JsonNull.INSTANCE);
            if (card != null) {
                JsonObject cardView = new JsonObject();
                cardView.add("card_brand", card.get("card_brand"));
                cardView.add("card_number", card.get("card_number"));
                order.add("card_view", cardView);
            }
            int id = 0;
            for (JsonElement e : b.list("orders")) id = Math.max(id, Integer.parseInt(str(e.getAsJsonObject(), "id")));
            id = Math.max(id, 500) + 1;
            order.addProperty("id", String.valueOf(id));
            order.addProperty("order_number", "AV" + (id + 500));
            order.addProperty("created", ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'")));
            order.addProperty("status", "pending");
            order.addProperty("payment_method", method);
            order.addProperty("payment_status", "unpaid");
            order.addProperty("order_total", number(req.require("order_total")));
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

    /** A field that holds a JSON array (the cart lines, the surcharges). */
    private static JsonArray array(Request req, String field) throws ApiException {
        String json = req.param(field);
        if (isBlank(json)) return new JsonArray();
        try {
            JsonElement e = JsonParser.parseString(json);
            return e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        } catch (RuntimeException e) {
            throw new ApiException(400, field + " is not valid");
        }
    }

    private static double number(String text) throws ApiException {
        try {
            return Double.parseDouble(text.replace(",", ""));
        } catch (NumberFormatException e) {
            throw new ApiException(400, text + " is not a number");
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
