// Part of the server replacement: the cart and checkout: time slots, checkout
// instructions, the user's server cart ("user_carts", shared with sign-in), the offer check, vouchers.
package com.alrovik.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class CartRoutes {

    private static final DateTimeFormatter SLOT = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);

    private CartRoutes() {
    }

    static void register(Backend b) {
        // Slots per order type for the given day and the two after it, from the restaurant's hours
        // ("time_slot_settings"): every interval from open until close; today keeps the slot under
        // way (it started before now, so the app offers it as ASAP) and the later ones.
        b.route("GET", "/restaurants/{id}/time-slots", req -> {
            String id = b.restaurant(req.path("id")).get("id").getAsString();
            LocalDate day = req.query("date") == null || req.query("date").isBlank()
                    ? LocalDate.now() : date(req.query("date"));
            JsonObject settings = b.section("time_slot_settings").getAsJsonObject(id);
            JsonObject out = new JsonObject();
            for (String type : new String[]{"delivery", "pickup"}) {
                JsonObject hours = settings == null ? null : settings.getAsJsonObject(type);
                JsonObject slots = new JsonObject();
                String[] names = {"today", "tomorrow", "dayaftertomorrow"};
                for (int i = 0; i < 3; i++) slots.addProperty(names[i], slots(hours, day.plusDays(i)));
                out.add(type, slots);
            }
            return out;
        });

        // Ready-made instructions for an order type ("both" serves either); status 1 = active only.
        b.route("GET", "/restaurants/{id}/checkout-list", req -> {
            String id = b.restaurant(req.path("id")).get("id").getAsString();
            String type = req.require("order_type");
            JsonArray out = new JsonArray();
            for (JsonElement e : b.list("checkout_instructions")) {
                JsonObject o = e.getAsJsonObject();
                if (!id.equals(text(o, "restaurant_id"))) continue;
                if ("1".equals(req.query("status")) && !Backend.bool(o, "status")) continue;
                String t = text(o, "order_type");
                if (type.equalsIgnoreCase(t) || "both".equalsIgnoreCase(t)) out.add(o.deepCopy());
            }
            return out;
        });

        // The signed-in user's server cart ("user_carts", which sign-in reads back) becomes the
        // lines the app sends; each line is kept with an id and its restaurant id as text.
        b.route("POST", "/cart", req -> {
            String userId = b.currentUser(req).get("id").getAsString();
            if (!userId.equals(req.require("customer_id"))) throw new Backend.ApiException(403, "Not your basket");
            JsonElement sent = JsonParser.parseString(req.require("carts"));
            JsonElement kept = b.section("user_carts").get(userId);
            if (sent.isJsonObject() && kept != null) {
                // One line just changed (a cart line as the app keeps it): its quantity and total
                // replace those of the kept line of the same item and price.
                JsonObject changed = sent.getAsJsonObject();
                for (JsonElement e : kept.getAsJsonArray()) {
                    JsonObject line = e.getAsJsonObject();
                    if (text(line, "menu_id").equals(text(changed, "menu_id"))
                            && number(text(line, "menu_price")) == number(text(changed, "menu_price"))) {
                        line.add("quantity", changed.get("quantity"));
                        line.add("total_price", changed.get("total"));
                    }
                }
                return Backend.message("Basket updated");
            }
            JsonArray lines = new JsonArray();
            for (JsonElement e : sent.isJsonArray() ? sent.getAsJsonArray() : wrap(sent)) {
                JsonObject line = e.getAsJsonObject().deepCopy();
                line.addProperty("id", userId + "-" + (lines.size() + 1));
                line.addProperty("restaurant_id", text(line, "restaurant_id"));
                line.addProperty("menu_id", text(line, "menu_id"));
                lines.add(line);
            }
            b.section("user_carts").add(userId, lines);
            return Backend.message("Basket updated");
        });

        b.route("DELETE", "/cart", req -> {
            b.section("user_carts").remove(b.currentUser(req).get("id").getAsString());
            return Backend.message("Basket cleared");
        });

        b.route("POST", "/offers/check", req -> offerCheck(b, req));

        // A code is matched without regard to case; a user's own voucher serves only that user.
        b.route("POST", "/vouchers/apply", req -> {
            String code = req.require("voucher_code");
            String type = req.require("order_type");
            JsonObject voucher = null;
            for (JsonElement e : b.list("vouchers")) {
                JsonObject v = e.getAsJsonObject();
                if (code.trim().equalsIgnoreCase(text(v, "voucher_code"))
                        && req.require("restaurant_id").equals(text(v, "restaurant_id"))
                        && (!v.has("user_id") || text(v, "user_id").equals(req.userId()))) voucher = v;
            }
            if (voucher == null) throw new Backend.ApiException(404, "Invalid promo code");
            String orderDate = req.param("order_date");
            if (expired(voucher, orderDate == null || orderDate.isBlank() ? LocalDate.now() : date(orderDate))) {
                throw new Backend.ApiException(400, "This promo code has expired");
            }
            if (!has(voucher.getAsJsonArray("order_types"), type)) {
                throw new Backend.ApiException(400, "This promo code is not valid for " + type);
            }
            return voucher.deepCopy();
        });

        // The vouchers a customer may pick: their own, then the restaurant's (delivery/collection).
        b.route("GET", "/restaurants/{id}/vouchers", req -> {
            String id = b.restaurant(req.path("id")).get("id").getAsString();
            JsonArray mine = new JsonArray();
            JsonArray restaurant = new JsonArray();
            for (JsonElement e : b.list("vouchers")) {
                JsonObject v = e.getAsJsonObject();
                if (!id.equals(text(v, "restaurant_id")) || expired(v, LocalDate.now())) continue;
                JsonArray types = v.getAsJsonArray("order_types");
                if (!has(types, "delivery") && !has(types, "pickup")) continue;
                if (!v.has("user_id")) restaurant.add(v.deepCopy());
                else if (text(v, "user_id").equals(req.userId())) mine.add(v.deepCopy());
            }
            JsonObject out = new JsonObject();
            out.add("user_vouchers", mine);
            out.add("restaurant_vouchers", restaurant);
            return out;
        });

        b.route("GET", "/dinein/vouchers", req -> {
            LocalDate from = date(req.require("start_date"));
            JsonArray list = new JsonArray();
            for (JsonElement e : b.list("vouchers")) {
                JsonObject v = e.getAsJsonObject();
                if (has(v.getAsJsonArray("order_types"), "dine in") && !v.has("user_id") && !expired(v, from)) {
                    list.add(v.deepCopy());
                }
            }
            JsonObject out = new JsonObject();
            out.add("voucherList", list);
            return out;
        });
    }

    /**
     * The offers a basket earns ("offer_rules" of its restaurant, for its order type): the best
     * discount whose minimum the subtotal reaches (a percentage of it or a flat amount), free
     * products for each full "buy" quantity of a product, or a choice of free products above a
     * minimum; and the reward points the order earns (order_point) or may redeem (rewardPoint).
     */
    private static JsonObject offerCheck(Backend b, Backend.Request req) throws Backend.ApiException {
        String restaurantId = req.require("restaurant_id");
        b.restaurant(restaurantId);
        String type = req.param("order_type") == null ? "" : req.param("order_type");
        JsonArray carts = JsonParser.parseString(req.require("carts")).getAsJsonArray();
        double subtotal = number(req.param("order_sub_total"));
        JsonObject rules = b.section("offer_rules").getAsJsonObject(restaurantId);
        JsonObject out = new JsonObject();
        out.addProperty("restaurant_id", restaurantId);
        out.addProperty("order_type", type);
        double bestAmount = 0;
        double bestPercentage = 0;
        JsonArray applied = new JsonArray();
        JsonArray choice = null;
        int choiceQuantity = 0;
        if (rules != null) {
            for (JsonElement e : array(rules, "discounts")) {
                JsonObject d = e.getAsJsonObject();
                if (!has(d.getAsJsonArray("order_types"), type) || subtotal < number(text(d, "minimum_order"))) continue;
                double percentage = number(text(d, "percentage"));
                double amount = percentage > 0 ? round(subtotal * percentage / 100) : number(text(d, "amount"));
                if (amount > bestAmount) {
                    bestAmount = amount;
                    bestPercentage = percentage;
                }
            }
            for (JsonElement e : array(rules, "free_products")) {
                JsonObject f = e.getAsJsonObject();
                int bought = 0;
                for (JsonElement c : carts) {
                    if (text(f, "buy_menu_id").equals(text(c.getAsJsonObject(), "menu_id"))) {
                        bought += (int) number(text(c.getAsJsonObject(), "quantity"));
                    }
                }
                int times = bought / Math.max(1, f.get("buy_quantity").getAsInt());
                if (!has(f.getAsJsonArray("order_types"), type) || times == 0) continue;
                JsonObject free = new JsonObject();
                free.addProperty("id", applied.size() + 1);
                free.addProperty("offer_id", f.get("id").getAsInt());
                free.addProperty("menu_id", f.get("free_menu_id").getAsInt());
                free.addProperty("restaurant_id", Integer.parseInt(restaurantId));
                free.addProperty("menu_name", text(f, "free_menu_name"));
                free.addProperty("product_qty", f.get("buy_quantity").getAsInt());
                free.addProperty("offer_qty", f.get("free_quantity").getAsInt());
                free.addProperty("order_type", type);
                free.addProperty("quantity", times * f.get("free_quantity").getAsInt());
                applied.add(free);
            }
            for (JsonElement e : array(rules, "choose_products")) {
                JsonObject c = e.getAsJsonObject();
                if (!has(c.getAsJsonArray("order_types"), type) || subtotal < number(text(c, "minimum_order"))) continue;
                choice = new JsonArray();
                for (JsonElement p : array(c, "products")) {
                    JsonObject product = p.getAsJsonObject().deepCopy();
                    product.addProperty("id", product.get("menu_id").getAsInt());
                    product.addProperty("checked", false);
                    product.addProperty("quantity", 0);
                    choice.add(product);
                }
                choiceQuantity = c.get("quantity").getAsInt();
                out.addProperty("id", c.get("id").getAsInt());
            }
        }
        out.addProperty("offer_amount", bestAmount);
        out.addProperty("offer_percentage", bestPercentage);
        out.add("applied_offers", applied);
        if (choice != null) {
            out.add("eligible_offers", choice);
            out.add("products", choice.deepCopy());
            out.addProperty("offerQuantity", choiceQuantity);
        }
        JsonObject rewards = b.section("reward_settings");
        out.addProperty("order_point", round(subtotal * number(text(rewards, "earn_percentage")) / 100));
        boolean percentage = "1".equals(text(rewards, "value_type"));
        out.addProperty("rewardPercentage", number(text(rewards, "reward_percentage")));
        out.addProperty("rewardPoint", percentage
                ? round(subtotal * number(text(rewards, "reward_percentage")) / 100) : number(text(rewards, "reward_point")));
        return out;
    }

    private static String slots(JsonObject hours, LocalDate day) {
        if (hours == null || has(hours.getAsJsonArray("closed_days"), day.getDayOfWeek().name())) return "";
        LocalTime open = LocalTime.parse(text(hours, "open"));
        LocalTime close = LocalTime.parse(text(hours, "close"));
        int interval = Math.max(5, hours.get("interval").getAsInt());
        LocalTime now = LocalTime.now();
        List<String> out = new ArrayList<>();
        for (LocalTime t = open; t.isBefore(close); t = t.plusMinutes(interval)) {
            LocalTime end = t.plusMinutes(interval);
            boolean gone = day.equals(LocalDate.now()) && end.isAfter(t) && !end.isAfter(now);
            if (!gone) out.add(t.format(SLOT));
            if (t.plusMinutes(interval).isBefore(t)) break; // past midnight
        }
        return String.join(",", out);
    }

    private static LocalDate date(String text) throws Backend.ApiException {
        try {
            return LocalDate.parse(text.trim(), DateTimeFormatter.ofPattern("y-M-d"));
        } catch (RuntimeException e) {
            throw new Backend.ApiException(400, "Invalid date " + text);
        }
    }

    private static boolean expired(JsonObject voucher, LocalDate day) throws Backend.ApiException {
        return voucher.has("expiry_date") && day.isAfter(date(text(voucher, "expiry_date")));
    }

    private static boolean has(JsonArray values, String wanted) {
        if (values == null || wanted == null) return false;
        for (JsonElement v : values) if (v.getAsString().equalsIgnoreCase(wanted)) return true;
        return false;
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static JsonArray wrap(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static double number(String text) {
        try {
            return text == null || text.isBlank() ? 0 : Double.parseDouble(text.replace(",", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }
}
