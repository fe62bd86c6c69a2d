// Dine-in endpoints of the server replacement: the restaurants' EPOS side. The store's "epos" object holds
// "businesses", each with its QR code, restaurant, tables, table statuses, site settings, payment methods,
// users, customers (one per app user), categories, menus and orders. Every call names the app restaurant's
// business (query business_id); the restaurant-by-code call looks the code up over all businesses.
// Placing an order occupies its table; an order's lines are priced from the business's menu.
package com.alrovik.backend;

import com.alrovik.backend.Backend.ApiException;
import com.alrovik.backend.Backend.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Set;

final class DineInRoutes {

    /** Order statuses the app lists as active and as completed. */
    static final Set<Integer> ACTIVE = Set.of(1, 2, 7, 12);

    private DineInRoutes() {
    }

    static void register(Backend b) {
        b.route("GET", "/epos/restaurant", req -> {
            String code = req.require("qr_code").trim();
            JsonObject biz = null;
            for (JsonElement e : businesses(b)) {
                if (code.equalsIgnoreCase(text(e.getAsJsonObject(), "qr_code"))) biz = e.getAsJsonObject();
            }
            if (biz == null) throw new ApiException(404, "Invalid restaurant code");
            JsonObject user = Backend.findById(b.list("users"), req.require("user_id"));
            if (user == null) throw new ApiException(401, "Please log in");

            JsonObject out = new JsonObject();
            out.addProperty("id", biz.get("restaurant_id").getAsInt());
            out.addProperty("restaurant_name", text(biz, "restaurant_name"));
            out.addProperty("online_order", text(biz, "online_order"));
            JsonObject business = new JsonObject();
            business.addProperty("id", text(biz, "id"));
            out.add("business", business);
            out.add("epos_customer", customerOf(biz, user).deepCopy());
            String number = req.param("table_number");
            if (number != null && !number.isBlank()) {
                JsonObject table = Backend.findBy(biz.getAsJsonArray("tables"), "number", number.trim());
                if (table == null) throw new ApiException(404, "Table " + number.trim() + " not found");
                out.add("table", tableAnswer(biz, table));
            }
            return out;
        });

        b.route("GET", "/epos/site-settings", req -> business(b, req).get("site_settings").deepCopy());
        b.route("GET", "/epos/payment-methods", req -> business(b, req).get("payment_methods").deepCopy());
        b.route("GET", "/epos/table-statuses", req -> business(b, req).get("table_statuses").deepCopy());
        b.route("GET", "/epos/users/mini", req -> business(b, req).get("users").deepCopy());

        b.route("GET", "/epos/tables", req -> {
            JsonObject biz = business(b, req);
            JsonArray out = new JsonArray();
            for (JsonElement t : biz.getAsJsonArray("tables")) out.add(tableAnswer(biz, t.getAsJsonObject()));
            return out;
        });

        // categories: top-level ones carry their children; every category is also listed flat
        b.route("GET", "/epos/categories", req -> business(b, req).get("categories").deepCopy());

        b.route("GET", "/epos/menus", req -> {
            String categoryId = req.param("category_id");
            JsonArray out = new JsonArray();
            for (JsonElement m : business(b, req).getAsJsonArray("menus")) {
                if (categoryId == null || categoryId.isBlank() || categoryId.equals(text(m.getAsJsonObject(), "category_id"))) {
                    out.add(m.deepCopy());
                }
            }
            return out;
        });

        b.route("GET", "/epos/orders/{id}", req -> order(business(b, req), req.path("id")).deepCopy());

        b.route("POST", "/epos/orders", req -> {
            JsonObject biz = business(b, req);
            JsonObject table = Backend.findById(biz.getAsJsonArray("tables"), req.require("table_id"));
            if (table == null) throw new ApiException(404, "Table not found");
            if (!"Vacant".equalsIgnoreCase(statusOf(biz, table))) {
                throw new ApiException(409, "Sorry!! It seems selected table is not vacant");
            }
            JsonObject customer = Backend.findById(biz.getAsJsonArray("customers"), req.require("customer_id"));
            if (customer == null) throw new ApiException(404, "Customer not found");
            JsonArray orders = biz.getAsJsonArray("orders");
            int id = 1;
            for (JsonElement o : orders) id = Math.max(id, o.getAsJsonObject().get("id").getAsInt() + 1);
            JsonObject order = new JsonObject();
            order.addProperty("id", id);
            order.addProperty("order_status_id", 12);
            order.addProperty("table_id", text(table, "id"));
            order.addProperty("table_number", text(table, "number"));
            order.addProperty("no_guest", Math.max(1, intParam(req, "no_guest", 1)));
            order.addProperty("customer_id", text(customer, "id"));
            order.add("customer", customer.deepCopy());
            order.addProperty("delivery_date", LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
            order.addProperty("comment", req.param("comment"));
            order.add("order_items", new JsonArray());
            setLines(biz, order, req);
            orders.add(order);
            table.addProperty("table_status_id", statusId(biz, "Occupied"));
            return order.deepCopy();
        });

        b.route("POST", "/epos/orders/{id}", req -> {
            JsonObject biz = business(b, req);
            JsonObject order = order(biz, req.path("id"));
            if (!ACTIVE.contains(order.get("order_status_id").getAsInt())) {
                throw new ApiException(409, "This order is closed");
            }
            setLines(biz, order, req);
            if (req.param("no_guest") != null) order.addProperty("no_guest", Math.max(1, intParam(req, "no_guest", 1)));
            return order.deepCopy();
        });

        b.route("GET", "/epos/dinein-history", req -> {
            JsonObject biz = business(b, req);
            JsonObject customer = Backend.findById(biz.getAsJsonArray("customers"), req.require("epos_customer_id"));
            if (customer == null || !req.require("user_id").equals(text(customer, "user_id"))) {
                throw new ApiException(404, "Customer not found");
            }
            JsonArray list = new JsonArray();
            for (JsonElement o : biz.getAsJsonArray("orders")) {
                if (text(customer, "id").equals(text(o.getAsJsonObject(), "customer_id"))) list.add(o.deepCopy());
            }
            JsonObject history = new JsonObject();
            history.add("dineInHistory", list);
            JsonObject out = new JsonObject();
            out.add("order_history", history);
            return out;
        });
    }

    // ------------------------------------------------------------------ helpers

    private static JsonArray businesses(Backend b) {
        JsonObject epos = b.section("epos");
        if (!epos.has("businesses")) epos.add("businesses", new JsonArray());
        return epos.getAsJsonArray("businesses");
    }

    /** The business named by query business_id (live object), or 404. */
    private static JsonObject business(Backend b, Request req) throws ApiException {
        JsonObject biz = Backend.findById(businesses(b), req.require("business_id"));
        if (biz == null) throw new ApiException(404, "Business not found");
        for (String key : new String[] {"tables", "customers", "orders", "menus", "categories", "site_settings",
                "payment_methods", "table_statuses", "users"}) {
            if (!biz.has(key)) biz.add(key, new JsonArray());
        }
        return biz;
    }

    private static JsonObject order(JsonObject biz, String id) throws ApiException {
        JsonObject order = Backend.findById(biz.getAsJsonArray("orders"), id);
        if (order == null) throw new ApiException(404, "Order not found");
        return order;
    }

    /** The user's customer record on the business, made on the first visit. */
    private static JsonObject customerOf(JsonObject biz, JsonObject user) {
        if (!biz.has("customers")) biz.add("customers", new JsonArray());
        JsonArray customers = biz.getAsJsonArray("customers");
        JsonObject c = Backend.findBy(customers, "user_id", text(user, "id"));
        if (c == null) {
            int id = 1;
            for (JsonElement e : customers) id = Math.max(id, e.getAsJsonObject().get("id").getAsInt() + 1);
            c = new JsonObject();
            c.addProperty("id", String.valueOf(id));
            c.addProperty("user_id", text(user, "id"));
            c.addProperty("name", text(user, "first_name") + " " + text(user, "last_name"));
            c.addProperty("email", text(user, "email"));
            c.addProperty("mobile", text(user, "phone_number"));
            c.addProperty("distance", "0");
            customers.add(c);
        }
        return c;
    }

    private static JsonObject tableAnswer(JsonObject biz, JsonObject table) {
        JsonObject out = new JsonObject();
        out.addProperty("id", table.get("id").getAsInt());
        out.addProperty("number", text(table, "number"));
        JsonObject status = Backend.findById(biz.getAsJsonArray("table_statuses"), text(table, "table_status_id"));
        if (status != null) out.add("table_status", status.deepCopy());
        return out;
    }

    private static String statusOf(JsonObject biz, JsonObject table) {
        JsonObject status = Backend.findById(biz.getAsJsonArray("table_statuses"), text(table, "table_status_id"));
        return status == null ? "" : text(status, "status");
    }

    private static int statusId(JsonObject biz, String name) {
        JsonObject status = Backend.findBy(biz.getAsJsonArray("table_statuses"), "status", name);
        return status == null ? 0 : status.get("id").getAsInt();
    }

    /**
     * Sets the order's lines from form field order_items (JSON list). A line is priced from the menu;
     * its add-ons/ingredients/instruction prices are as sent; a line whose id is one of the order's
     * lines keeps that id, others get new ids.
     */
    private static void setLines(JsonObject biz, JsonObject order, Request req) throws ApiException {
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(req.require("order_items"));
        } catch (RuntimeException e) {
            throw new ApiException(400, "order_items is not a list");
        }
        if (!parsed.isJsonArray() || parsed.getAsJsonArray().isEmpty()) throw new ApiException(400, "The order has no items");
        int nextId = 1;
        for (JsonElement o : biz.getAsJsonArray("orders")) {
            for (JsonElement l : o.getAsJsonObject().getAsJsonArray("order_items")) {
                nextId = Math.max(nextId, l.getAsJsonObject().get("id").getAsInt() + 1);
            }
        }
        java.util.Set<String> existing = new java.util.HashSet<>();
        for (JsonElement l : order.getAsJsonArray("order_items")) existing.add(text(l.getAsJsonObject(), "id"));
        JsonArray lines = new JsonArray();
        double subTotal = 0;
        for (JsonElement e : parsed.getAsJsonArray()) {
            JsonObject in = e.getAsJsonObject();
            JsonObject menu = Backend.findById(biz.getAsJsonArray("menus"), text(in, "product_id"));
            if (menu == null || Backend.bool(menu, "disabled")) throw new ApiException(404, "Product " + text(in, "product_id") + " not found");
            int quantity = in.has("quantity") ? in.get("quantity").getAsInt() : 0;
            if (quantity < 1) throw new ApiException(400, "Quantity must be at least 1");
            JsonObject line = new JsonObject();
            String id = text(in, "id");
            line.addProperty("id", existing.remove(id) ? id : String.valueOf(nextId++));
            line.addProperty("order_id", order.get("id").getAsString());
            line.addProperty("product_id", text(menu, "id"));
            line.addProperty("product_name", text(menu, "name"));
            line.addProperty("product_short_name", text(menu, "short_name"));
            line.addProperty("updater_id", text(in, "updater_id"));
            line.addProperty("special_instruction", in.has("special_instruction") && !in.get("special_instruction").isJsonNull()
                    ? in.get("special_instruction").getAsString() : null);
            double price = menu.get("price").getAsDouble();
            double addons = num(in, "addons_price"), ingredients = num(in, "ingredients_price"), instruction = num(in, "instruction_price");
            double total = quantity * (price + addons + ingredients + instruction);
            line.addProperty("quantity", quantity);
            line.addProperty("price", price);
            line.addProperty("addons_price", addons);
            line.addProperty("ingredients_price", ingredients);
            line.addProperty("instruction_price", instruction);
            line.addProperty("sub_total", total);
            line.addProperty("total", total);
            line.addProperty("sent_to_kitchen", 1);
            line.add("order_item_addons", in.has("order_item_addons") ? in.get("order_item_addons").deepCopy() : new JsonArray());
            line.add("order_item_ingredients", in.has("order_item_ingredients") ? in.get("order_item_ingredients").deepCopy() : new JsonArray());
            lines.add(line);
            subTotal += total;
        }
        order.add("order_items", lines);
        double service = subTotal * settingNumber(biz, "service_charge_percent") / 100.0;
        order.addProperty("sub_total", round(subTotal));
        order.addProperty("service_charge", round(service));
        order.addProperty("discount", 0);
        order.addProperty("gratuity", 0);
        order.addProperty("total", round(subTotal + service));
    }

    private static double settingNumber(JsonObject biz, String key) {
        JsonObject s = Backend.findBy(biz.getAsJsonArray("site_settings"), "key", key);
        try {
            return s == null ? 0 : Double.parseDouble(text(s, "value"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    private static int intParam(Request req, String name, int fallback) {
        try {
            return Integer.parseInt(req.param(name).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
