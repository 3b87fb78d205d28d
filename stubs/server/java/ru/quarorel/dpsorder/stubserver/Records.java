// Stand-in for the restaurant's ordering server: the records it keeps while it runs.
package ru.quarorel.dpsorder.stubserver;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the stand-in server keeps in memory: accounts, and entries (addresses, orders, bookings,
 * ratings) with the form fields the app sent.
 */
public final class Records {

    private Records() {
    }

    /**
     * An account: registered (with phone or e-mail) or anonymous. The API key is its login.
     */
    public static final class Account {
        public final int id;
        public final String apiKey;
        public final boolean anonymous;
        public String phone;
        public String name;
        public String lastName;
        public String email;
        public String password;
        public Integer city;
        /**
         * Push token of the device, set by api/v1/firebase; null when none or removed.
         */
        public String firebaseToken;
        /**
         * Promo codes this account has used, in upper case.
         */
        public final Set<String> usedPromoCodes = new HashSet<>();

        Account(int id, String apiKey, boolean anonymous) {
            this.id = id;
            this.apiKey = apiKey;
            this.anonymous = anonymous;
        }
    }

    /**
     * A stored request: its id, the account it came from (null when none) and its fields as sent,
     * plus any the server resolved (e.g. "date" of an order).
     */
    public static class Entry {
        public final int id;
        public final Integer accountId;
        public final Map<String, String> fields;

        Entry(int id, Integer accountId, Map<String, String> fields) {
            this.id = id;
            this.accountId = accountId;
            this.fields = fields;
        }

        public String get(String key) {
            return fields.get(key);
        }
    }

    /**
     * A placed order with its lines, its sum in kopecks (the lines', then, once placed, as quoted:
     * with the delivery fee, less the promotions) and its status (1 new; status 10 hides it from
     * the history).
     */
    public static final class Order extends Entry {
        public final List<Line> lines;
        public long sumKop;
        public int status = 1;
        Integer owner;

        Order(int id, Integer accountId, Map<String, String> fields, List<Line> lines, long sumKop) {
            super(id, accountId, fields);
            this.lines = Collections.unmodifiableList(lines);
            this.sumKop = sumKop;
            this.owner = accountId;
        }

        /**
         * The account that sees the order in its history: the one it was sent from, or the
         * anonymous account that later claimed it, or the account registered from that one.
         */
        public Integer owner() {
            return owner;
        }
    }

    /**
     * One line of an order: a menu option (size) of a dish, its count, cooking option and added
     * ingredients.
     */
    public static final class Line {
        public final int id;
        public final int optionId;
        public final int count;
        public final Integer cookingOptionId;
        public final List<Ingredient> ingredients;

        Line(int id, int optionId, int count, Integer cookingOptionId, List<Ingredient> ingredients) {
            this.id = id;
            this.optionId = optionId;
            this.count = count;
            this.cookingOptionId = cookingOptionId;
            this.ingredients = ingredients;
        }
    }

    /**
     * An ingredient added to one piece of a line.
     */
    public static final class Ingredient {
        public final int id;
        public final int ingredientId;
        public final int count;

        Ingredient(int id, int ingredientId, int count) {
            this.id = id;
            this.ingredientId = ingredientId;
            this.count = count;
        }
    }
}
