// Sign-in and verification endpoints of the server replacement: e-mail/password and social sign-in, the
// user's server cart, one-time codes (phone/e-mail verification, forgot password) and profile updates.
// Codes are generated here and kept in the store's "otp_codes" ({user id: {purpose: code}}); carts in
// "user_carts" ({user id: [items]}).
package com.alrovik.backend;

import com.alrovik.backend.Backend.ApiException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;

final class AuthRoutes {

    private static final SecureRandom RANDOM = new SecureRandom();

    private AuthRoutes() {
    }

    static void register(Backend b) {
        b.route("POST", "/login", req -> {
            JsonObject user = byEmail(b, req.require("email"));
            if (user == null || !req.require("password").equals(text(user, "password"))) {
                throw new ApiException(401, "Invalid email or password");
            }
            keepToken(user, req.param("fcm_token"));
            return Backend.publicUser(user);
        });

        b.route("POST", "/social-login", req -> {
            String socialId = req.require("social_id");
            String email = req.param("email");
            JsonObject user = Backend.findBy(b.list("users"), "social_id", socialId);
            if (user == null && email != null) user = byEmail(b, email);
            if (user == null) {
                user = new JsonObject();
                user.addProperty("id", nextUserId(b));
                user.addProperty("first_name", req.param("first_name"));
                user.addProperty("last_name", req.param("last_name"));
                user.addProperty("email", email);
                user.addProperty("username", email);
                user.addProperty("phone_number", "");
                user.addProperty("phone_verify", "false");
                user.addProperty("deleted_status", "N");
                user.addProperty("wallet_amount", 0.0);
                user.addProperty("total_earn_point", 0);
                b.list("users").add(user);
            }
            user.addProperty("social_id", socialId);
            keepToken(user, req.param("fcm_token"));
            return Backend.publicUser(user);
        });

        b.route("GET", "/user/cart", req -> {
            JsonObject user = b.currentUser(req);
            String restaurantId = req.query("restaurant_id");
            JsonArray out = new JsonArray();
            JsonElement cart = b.section("user_carts").get(text(user, "id"));
            if (cart != null && cart.isJsonArray()) {
                for (JsonElement item : cart.getAsJsonArray()) {
                    if (restaurantId == null || restaurantId.equals(text(item.getAsJsonObject(), "restaurant_id"))) {
                        out.add(item.deepCopy());
                    }
                }
            }
            return out;
        });

        b.route("POST", "/user/send-otp", req -> {
            JsonObject user = b.currentUser(req);
            newCode(b, text(user, "id"), "verify");
            return Backend.message("A verification code has been sent");
        });

        b.route("POST", "/user/verify-otp", req -> {
            String customerId = req.require("customer_id");
            JsonObject user = userById(b, customerId);
            String type = req.require("type");
            useCode(b, customerId, "verify", req.require("otp"));
            user.addProperty(type.equalsIgnoreCase("email") ? "email_verify" : "phone_verify", "true");
            return Backend.message("Verified");
        });

        b.route("POST", "/forgot-password", req -> {
            JsonObject user = byEmail(b, req.require("email"));
            if (user == null) throw new ApiException(404, "No account found with this email");
            newCode(b, text(user, "id"), "reset");
            JsonObject out = Backend.message("A verification code has been sent to your email");
            out.addProperty("id", text(user, "id"));
            return out;
        });

        b.route("POST", "/verify-email-otp", req -> {
            String id = req.require("id");
            JsonObject user = userById(b, id);
            useCode(b, id, "reset", req.require("otp"));
            if ("email".equalsIgnoreCase(req.param("type"))) user.addProperty("email_verify", "true");
            JsonObject out = Backend.message("You can now change your password");
            out.addProperty("id", id);
            return out;
        });

        b.route("POST", "/user/update-profile", req -> {
            JsonObject user = userById(b, req.require("id"));
            if (!text(user, "id").equals(req.userId())) throw new ApiException(403, "You can only change your own profile");
            String phone = req.param("phone_number");
            if (phone != null && !phone.equals(text(user, "phone_number"))) {
                if (!phone.matches("\\+?[0-9 ]{6,15}")) throw new ApiException(400, "Please enter a valid phone number");
                user.addProperty("phone_number", phone);
                user.addProperty("phone_verify", "false");
            }
            String username = req.param("username");
            if (username != null && !username.isBlank()) {
                JsonObject other = byEmail(b, username);
                if (other != null && other != user) throw new ApiException(400, "This username is already taken");
                user.addProperty("username", username.trim());
            }
            for (String field : new String[] {"first_name", "last_name", "is_subscribed"}) {
                String value = req.param(field);
                if (value != null && !value.isBlank()) user.addProperty(field, value.trim());
            }
            return Backend.publicUser(user);
        });
    }

    /** The user whose e-mail or username is {@code email} (any case), or null. */
    private static JsonObject byEmail(Backend b, String email) {
        String wanted = email.trim();
        for (JsonElement e : b.list("users")) {
            JsonObject u = e.getAsJsonObject();
            if (wanted.equalsIgnoreCase(text(u, "email")) || wanted.equalsIgnoreCase(text(u, "username"))) return u;
        }
        return null;
    }

    private static JsonObject userById(Backend b, String id) throws ApiException {
        JsonObject user = Backend.findById(b.list("users"), id);
        if (user == null) throw new ApiException(404, "User not found");
        return user;
    }

    private static String nextUserId(Backend b) {
        int max = 0;
        for (JsonElement e : b.list("users")) max = Math.max(max, Integer.parseInt(text(e.getAsJsonObject(), "id")));
        return String.valueOf(max + 1);
    }

    private static void keepToken(JsonObject user, String token) {
        if (token != null && !token.isBlank()) user.addProperty("fcm_token", token);
    }

    /** Makes and keeps a new six-digit code for the user and purpose, never the same as the last one. */
    private static void newCode(Backend b, String userId, String purpose) {
        JsonObject codes = b.section("otp_codes");
        if (!codes.has(userId)) codes.add(userId, new JsonObject());
        JsonObject mine = codes.getAsJsonObject(userId);
        String last = text(mine, purpose);
        String code;
        do {
            code = String.format("%06d", RANDOM.nextInt(1_000_000));
        } while (code.equals(last));
        mine.addProperty(purpose, code);
    }

    /** Checks a code; a right code is used up. */
    private static void useCode(Backend b, String userId, String purpose, String otp) throws ApiException {
        JsonElement mine = b.section("otp_codes").get(userId);
        if (mine == null || !otp.trim().equals(text(mine.getAsJsonObject(), purpose))) {
            throw new ApiException(400, "Invalid verification code");
        }
        mine.getAsJsonObject().remove(purpose);
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
