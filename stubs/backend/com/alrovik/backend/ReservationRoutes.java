// Server replacement, reservations: a date's booking slots, booking a table, a booking's payment
// intent and its update once paid, a user's bookings (paged), cancelling and fetching one, and the
// user's profile update. Works on the store's "reservations" and "payment_intents".
package com.alrovik.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class ReservationRoutes {

    private static final DateTimeFormatter SLOT = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);
    private static final List<String> CLOSED = List.of("cancel", "rejected", "failed");

    private ReservationRoutes() {
    }

    static void register(Backend b) {
        b.route("GET", "/restaurants/{id}/booking-slots", req -> {
            JsonObject out = new JsonObject();
            JsonArray slots = new JsonArray();
            for (String s : slots(b, bookable(b, req.path("id")), date(req.require("date")))) slots.add(s);
            out.add("booking_slots", slots);
            return out;
        });

        b.route("POST", "/reservations", req -> {
            JsonObject user = b.currentUser(req);
            owner(user, req.param("customer_id"));
            JsonObject restaurant = bookable(b, req.require("restaurant_id"));
            String name = req.require("customer_name");
            String email = req.require("booking_email");
            String phone = req.require("booking_phone");
            LocalDate date = date(req.require("booking_date"));
            String time = req.require("booking_time");
            int guests = guests(req.require("guest_count"));
            if (!slots(b, restaurant, date).contains(time)) {
                throw new Backend.ApiException(400, "This time can no longer be booked");
            }
            JsonArray all = b.list("reservations");
            String bookingId = req.param("booking_id");
            if (bookingId == null || bookingId.isBlank()) bookingId = "BK" + (1000 + all.size() + 1);
            if (Backend.findBy(all, "booking_id", bookingId) != null) {
                throw new Backend.ApiException(400, "This booking already exists");
            }
            JsonObject r = new JsonObject();
            r.addProperty("id", String.valueOf(nextId(all)));
            r.addProperty("booking_id", bookingId);
            r.addProperty("customer_id", user.get("id").getAsString());
            r.addProperty("restaurant_id", restaurant.get("id").getAsString());
            r.addProperty("customer_name", name);
            r.addProperty("guest_count", String.valueOf(guests));
            r.addProperty("booking_email", email);
            r.addProperty("booking_phone", phone);
            String instruction = req.param("booking_instruction");
            r.addProperty("booking_instruction", instruction == null ? "" : instruction.trim());
            r.addProperty("booking_date", date.toString());
            r.addProperty("booking_time", time);
            r.addProperty("status", "pending");
            r.addProperty("source", req.param("type"));
            r.addProperty("payment_status", Backend.bool(restaurant, "booking_payment") ? "unpaid" : "not_required");
            r.addProperty("card_id", "");
            r.addProperty("booking_amount", "");
            r.addProperty("cancel_reason", "");
            all.add(r);
            return view(b, r);
        });

        b.route("POST", "/reservations/payment-intent", req -> {
            JsonObject user = b.currentUser(req);
            owner(user, req.param("customer_id"));
            JsonObject r = ownBooking(b, user, "booking_id", req.require("booking_id"));
            JsonObject restaurant = b.restaurant(r.get("restaurant_id").getAsString());
            if (!"unpaid".equals(r.get("payment_status").getAsString())) {
                throw new Backend.ApiException(400, "This booking needs no payment");
            }
            double amount = number(req.require("amount"));
            if (amount != number(restaurant.get("booking_amount").getAsString())) {
                throw new Backend.ApiException(400, "The amount does not match the booking payment");
            }
            JsonArray intents = b.list("payment_intents");
            String id = "pi_" + (intents.size() + 1);
            JsonObject intent = new JsonObject();
            intent.addProperty("id", id);
            intent.addProperty("payment_intent_id", id + "_secret");
            intent.addProperty("booking_id", r.get("booking_id").getAsString());
            intent.addProperty("amount", amount);
            intent.addProperty("status", "requires_payment_method");
            intents.add(intent);
            return intent.deepCopy();
        });

        b.route("POST", "/reservations/{booking_id}/update", req -> {
            JsonObject user = b.currentUser(req);
            JsonObject r = ownBooking(b, user, "booking_id", req.path("booking_id"));
            JsonObject intent = Backend.findById(b.list("payment_intents"), req.require("txn_id"));
            if (intent == null || !intent.get("booking_id").getAsString().equals(r.get("booking_id").getAsString())
                    || !"succeeded".equals(intent.get("status").getAsString())) {
                throw new Backend.ApiException(400, "The booking payment was not completed");
            }
            String cardId = req.require("card_id");
            r.addProperty("card_id", cardId);
            r.addProperty("booking_amount", intent.get("amount").getAsString());
            r.addProperty("txn_id", intent.get("id").getAsString());
            r.addProperty("payment_status", "paid");
            JsonObject card = Backend.findById(b.list("cards"), cardId);
            if (card != null) r.add("card_view", card.deepCopy());
            return view(b, r);
        });

        b.route("GET", "/reservations", req -> {
            JsonObject user = b.currentUser(req);
            owner(user, req.param("customer_id"));
            String restaurantId = req.param("restaurant_id");
            String status = req.param("status");
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : b.list("reservations")) {
                JsonObject r = e.getAsJsonObject();
                if (!r.get("customer_id").getAsString().equals(user.get("id").getAsString())) continue;
                if (restaurantId != null && !restaurantId.isBlank()
                        && !r.get("restaurant_id").getAsString().equals(restaurantId)) continue;
                if (status != null && !status.isBlank() && !r.get("status").getAsString().equalsIgnoreCase(status)) continue;
                found.add(r);
            }
            found.sort(Comparator.comparing(ReservationRoutes::when));
            int perPage = Math.max(1, (int) number(req.param("per_page") == null ? "20" : req.param("per_page")));
            int page = Math.max(1, (int) number(req.param("page") == null ? "1" : req.param("page")));
            JsonArray rows = new JsonArray();
            for (int i = (page - 1) * perPage; i < Math.min(found.size(), page * perPage); i++) {
                rows.add(view(b, found.get(i)));
            }
            JsonObject out = new JsonObject();
            out.add("main_reservations", rows);
            out.addProperty("total", found.size());
            out.addProperty("page", page);
            out.addProperty("last_page", Math.max(1, (found.size() + perPage - 1) / perPage));
            return out;
        });

        b.route("POST", "/reservations/{id}/cancel", req -> {
            JsonObject user = b.currentUser(req);
            JsonObject r = ownBooking(b, user, "id", req.path("id"));
            if (!"pending".equals(r.get("status").getAsString())) {
                throw new Backend.ApiException(400, "Only a pending booking can be cancelled");
            }
            String reason = req.param("reason");
            r.addProperty("status", "cancel");
            r.addProperty("cancel_reason", reason == null ? "" : reason.trim());
            r.addProperty("cancelled_from", req.param("source"));
            return view(b, r);
        });

        b.route("GET", "/reservations/{id}", req -> view(b, ownBooking(b, b.currentUser(req), "id", req.path("id"))));

        b.route("POST", "/user/profile", req -> {
            JsonObject user = b.currentUser(req);
            owner(user, req.param("id"));
            for (String field : new String[]{"first_name", "last_name", "username", "phone_number", "phone_verify"}) {
                String v = req.param(field);
                if (v != null) user.addProperty(field, v.trim());
            }
            return Backend.publicUser(user);
        });
    }

    /** The free booking times of a date: the restaurant's booking hours on its booking days, less
     * past times and times whose tables are all booked. */
    static List<String> slots(Backend b, JsonObject restaurant, LocalDate date) {
        List<String> out = new ArrayList<>();
        String day = date.getDayOfWeek().name().substring(0, 3).toLowerCase(Locale.ROOT);
        boolean open = false;
        for (JsonElement d : restaurant.getAsJsonArray("booking_days")) open |= d.getAsString().equals(day);
        if (!open) return out;
        LocalTime close = LocalTime.parse(restaurant.get("booking_close").getAsString());
        int step = restaurant.get("booking_slot_minutes").getAsInt();
        int tables = restaurant.get("booking_tables_per_slot").getAsInt();
        LocalDateTime now = LocalDateTime.now();
        for (LocalTime t = LocalTime.parse(restaurant.get("booking_open").getAsString()); t.isBefore(close);
             t = t.plusMinutes(step)) {
            if (!date.atTime(t).isAfter(now)) continue;
            String slot = t.format(SLOT);
            int booked = 0;
            for (JsonElement e : b.list("reservations")) {
                JsonObject r = e.getAsJsonObject();
                if (r.get("restaurant_id").getAsString().equals(restaurant.get("id").getAsString())
                        && r.get("booking_date").getAsString().equals(date.toString())
                        && r.get("booking_time").getAsString().equals(slot)
                        && !CLOSED.contains(r.get("status").getAsString())) booked++;
            }
            if (booked < tables) out.add(slot);
            if (t.plusMinutes(step).isBefore(t)) break; // past midnight
        }
        return out;
    }

    private static JsonObject bookable(Backend b, String restaurantId) throws Backend.ApiException {
        JsonObject r = b.restaurant(restaurantId);
        if (!Backend.bool(r, "restaurant_booktable")) {
            throw new Backend.ApiException(400, "This restaurant does not take table bookings");
        }
        return r;
    }

    private static void owner(JsonObject user, String id) throws Backend.ApiException {
        if (id != null && !id.isBlank() && !id.equals(user.get("id").getAsString())) {
            throw new Backend.ApiException(403, "Not allowed");
        }
    }

    private static JsonObject ownBooking(Backend b, JsonObject user, String key, String value) throws Backend.ApiException {
        JsonObject r = Backend.findBy(b.list("reservations"), key, value);
        if (r == null || !r.get("customer_id").getAsString().equals(user.get("id").getAsString())) {
            throw new Backend.ApiException(404, "Booking not found");
        }
        return r;
    }

    private static LocalDate date(String text) throws Backend.ApiException {
        try {
            return LocalDate.parse(text.trim());
        } catch (RuntimeException e) {
            throw new Backend.ApiException(400, "Invalid date");
        }
    }

    private static int guests(String text) throws Backend.ApiException {
        try {
            int n = Integer.parseInt(text.trim());
            if (n >= 1) return n;
        } catch (NumberFormatException ignored) {
            // refused below
        }
        throw new Backend.ApiException(400, "guest_count must be at least 1");
    }

    private static double number(String text) throws Backend.ApiException {
        try {
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            throw new Backend.ApiException(400, "Invalid number: " + text);
        }
    }

    private static int nextId(JsonArray all) {
        int max = 0;
        for (JsonElement e : all) max = Math.max(max, Integer.parseInt(e.getAsJsonObject().get("id").getAsString()));
        return max + 1;
    }

    private static String when(JsonObject r) {
        String time = r.get("booking_time").getAsString();
        try {
            time = LocalTime.parse(time, SLOT).toString();
        } catch (RuntimeException ignored) {
            // sorts as written
        }
        return r.get("booking_date").getAsString() + " " + time + " " + r.get("id").getAsString();
    }

    /** A booking as the app reads it, with its restaurant's name and promotions. */
    private static JsonObject view(Backend b, JsonObject r) throws Backend.ApiException {
        JsonObject out = r.deepCopy();
        JsonObject restaurant = b.restaurant(r.get("restaurant_id").getAsString());
        JsonObject small = new JsonObject();
        small.add("id", restaurant.get("id"));
        small.add("restaurant_name", restaurant.get("restaurant_name"));
        if (restaurant.has("promotionList")) small.add("promotionList", restaurant.get("promotionList").deepCopy());
        out.add("restaurant", small);
        return out;
    }
}
