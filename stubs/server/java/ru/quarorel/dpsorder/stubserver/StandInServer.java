// Stand-in for the restaurant's ordering server: serves the paths of the app's Transport from
// stand-in-server.json and keeps accounts, addresses, orders, bookings and ratings in memory.
package ru.quarorel.dpsorder.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.quarorel.dpsorder.stubserver.Records.Account;
import ru.quarorel.dpsorder.stubserver.Records.Entry;
import ru.quarorel.dpsorder.stubserver.Records.Ingredient;
import ru.quarorel.dpsorder.stubserver.Records.Line;
import ru.quarorel.dpsorder.stubserver.Records.Order;

/**
 * Stand-in for the restaurant's ordering server. It answers the paths of the app's Transport with
 * the chain's data from stand-in-server.json and keeps, while it runs, what the app sends. Answers
 * are JSON with the keys the app's models read; a refusal is a 200 answer with success false and a
 * reason code (or, for an order sent, mostly a message), an unknown API key where an account is
 * needed a 401. SMS codes can't be sent: they are logged and kept for tests (smsCode). Left out:
 * the brand, old actions, loyalty card, bank card and payment status paths, which only false
 * BuildConfig flags reach, and account binding and restoring, which nothing in the app calls.
 */
public final class StandInServer {

    private static final Gson GSON = new Gson();
    private static final Pattern TIME = Pattern.compile("(\\d{1,2}):(\\d{2})");

    private interface Handler {
        Object handle(Request request);
    }

    private final HttpServer http;
    private final Map<String, Handler> routes = new HashMap<>();
    private final JsonObject data;
    private final ZoneId zone;
    private final Map<Integer, JsonObject> options = new HashMap<>();
    private final Map<Integer, JsonObject> ingredients = new HashMap<>();
    /**
     * Dish names by option id, and whether each option's dish (or its category) is pickup-only.
     */
    private final Map<Integer, String> dishNames = new HashMap<>();
    private final Map<Integer, Boolean> pickupOnly = new HashMap<>();

    private final List<Account> accounts = new ArrayList<>();
    private final Map<Integer, Entry> addresses = new LinkedHashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<Entry> bookings = new ArrayList<>();
    private final List<Entry> ratings = new ArrayList<>();
    /**
     * The last SMS code sent to each phone, and the phones whose code was confirmed.
     */
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Set<String> verifiedPhones = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId;
    private LocalTime fixedTime;

    private StandInServer(int port) throws IOException {
        InputStream in = StandInServer.class.getResourceAsStream("/stand-in-server.json");
        data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        zone = ZoneId.of(data.get("zone").getAsString());
        indexMenu();
        reset();
        addRoutes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /**
     * Starts a server on the loopback address; port 0 takes a free one (see url()).
     */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    /**
     * Runs the server on its own: java ... StandInServer [port], 8080 by default.
     */
    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in ordering server at " + server.url()
                + " (run the app with -Ddpsorder.host=" + server.url() + ")");
        Thread.currentThread().join();
    }

    /**
     * The base URL, e.g. "http://127.0.0.1:40123/", for the "dpsorder.host" property.
     */
    public String url() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    // ---- State for tests ----

    /**
     * Forgets every account, address, order, booking, rating and SMS code, and uses the real clock again.
     */
    public synchronized void reset() {
        smsCodes.clear();
        verifiedPhones.clear();
        accounts.clear();
        addresses.clear();
        orders.clear();
        bookings.clear();
        ratings.clear();
        nextId = 100;
        fixedTime = null;
    }

    /**
     * The time of day, in the chain's zone, that order hours are checked against; null for now.
     */
    public synchronized void setTime(LocalTime time) {
        fixedTime = time;
    }

    public synchronized List<Account> accounts() {
        return new ArrayList<>(accounts);
    }

    public synchronized Account account(String apiKey) {
        for (Account account : accounts) {
            if (account.apiKey.equals(apiKey)) return account;
        }
        return null;
    }

    /**
     * The last code "sent" by SMS to this phone, or null.
     */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    public synchronized List<Entry> addresses() {
        return new ArrayList<>(addresses.values());
    }

    public synchronized List<Order> orders() {
        return new ArrayList<>(orders);
    }

    public synchronized Order order(int id) {
        for (Order order : orders) {
            if (order.id == id) return order;
        }
        return null;
    }

    public synchronized void setOrderStatus(int id, int status) {
        order(id).status = status;
    }

    public synchronized List<Entry> bookings() {
        return new ArrayList<>(bookings);
    }

    public synchronized List<Entry> ratings() {
        return new ArrayList<>(ratings);
    }

    // ---- Routing ----

    private void addRoutes() {
        routes.put("GET api/v1/menu/pdf", r -> data.get("menu_pdf"));
        routes.put("GET api/v1/social", r -> data.get("social"));
        routes.put("GET api/v1/cities", r -> data.get("cities"));
        routes.put("GET api/v1/banners", r -> data.get("banners"));
        routes.put("GET api/v1/feedback", r -> obj("result", data.get("feedback")));
        routes.put("GET api/v1/delivery/check", r -> city(r.integer("city_id")) != null
                ? obj("success", true) : refusal("UNKNOWN_CITY", "Мы пока не доставляем в этот город"));
        routes.put("POST api/v1/order/check", this::checkOrder);
        routes.put("POST api/v2/order", this::sendOrder);
        routes.put("GET api/v1/history", this::history);
        routes.put("POST api/v1/promocode/check", this::checkPromocode);
        routes.put("POST api/v1/reservation", this::reserve);
        routes.put("POST api/v1/rating", this::rate);
        routes.put("GET api/v1/account", r -> describe(signedIn(r)));
        routes.put("POST api/v1/account/login", this::login);
        routes.put("POST api/v1/account/anonym", this::signInAsAnonym);
        routes.put("POST api/v1/account/update", this::updateAccount);
        routes.put("POST api/v1/password", this::newPassword);
        routes.put("POST api/v1/registration", this::register);
        routes.put("POST api/v2/verify/phone", this::sendSmsCode);
        routes.put("POST api/v2/verify/sms", this::verifySmsCode);
        routes.put("POST api/v2/registration", r -> verifiedPhones.contains(r.get("phone"))
                && r.get("sms_code") != null && r.get("sms_code").equals(smsCodes.get(r.get("phone")))
                ? register(r) : refusal("PHONE_NOT_VERIFIED", "Подтвердите телефон кодом из SMS"));
        routes.put("POST api/v1/firebase", r -> setToken(r, r.get("fb_player_id")));
        routes.put("POST api/v1/firebase/remove", r -> setToken(r, null));
        routes.put("GET api/v1/addresses", this::listAddresses);
        routes.put("POST api/v1/addresses", this::saveAddress);
        routes.put("POST api/v1/addresses/{id}", this::saveAddress);
        routes.put("POST api/v1/addresses/{id}/delete", this::deleteAddress);
        routes.put("GET api/v2/last_update", r -> data.get("last_update"));
        routes.put("GET api/v2/menu", r -> data.get("menu"));
        routes.put("GET api/v2/restaurants", r -> data.get("restaurants"));
        routes.put("GET api/v2/promotions", this::promotions);
        routes.put("GET api/v2/settings", r -> data.get("settings"));
        routes.put("GET api/v2/languages", r -> data.get("languages"));
        routes.put("GET api/v2/info_message", r -> data.get("info_message"));
        routes.put("GET api/v2/account/check", this::checkEmailPhone);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Request request = new Request();
        Object answer;
        try {
            request.read(exchange);
            // A numeric path segment is an id: "addresses/7/delete" is "addresses/{id}/delete".
            String path = exchange.getRequestURI().getPath();
            Matcher id = Pattern.compile("/(\\d+)(?=/|$)").matcher(path);
            if (id.find()) {
                request.pathId = Integer.valueOf(id.group(1));
                path = path.substring(0, id.start()) + "/{id}" + path.substring(id.end());
            }
            path = path.substring(1);
            Handler handler = routes.get(exchange.getRequestMethod() + " " + path);
            synchronized (this) {
                answer = handler != null ? handler.handle(request) : request.fail(404, "NOT_FOUND");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = request.fail(400, "BAD_REQUEST");
        }
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(request.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- Orders ----

    private Object checkOrder(Request r) {
        JsonObject city = city(r.integer("city_id"));
        Order order = readOrder(r);
        String[] refused = refuse(r, city, order);
        if (refused != null) return refusal(refused[0], refused[1]);
        boolean free = freeDelivery(city, order);
        return obj("success", true, "city", obj(
                "current_delivery_time", str(city, "default_delivery_time_start"),
                "delivery_price", free ? "0" : str(city, "delivery_price"),
                "free_delivery_price", str(city, "free_delivery_price"),
                "default_delivery_time_start", str(city, "default_delivery_time_start"),
                "default_delivery_time_end", str(city, "default_delivery_time_end"),
                "delivery_start", str(city, "order_start"),
                "delivery_end", str(city, "order_end")));
    }

    /**
     * Places the order at the sum it was quoted; a refusal's reason is its message, as the app
     * shows any reason but PAYMENT_NOT_POSSIBLE and ONLY_PICKUP_ITEM as it stands.
     */
    private Object sendOrder(Request r) {
        Order order = readOrder(r);
        JsonObject city = city(r.integer("city_id"));
        String[] refused = refuse(r, city, order);
        if (refused == null && !data.getAsJsonArray("payment_types").contains(GSON.toJsonTree(r.integer("payment_type")))) {
            refused = new String[]{"PAYMENT_NOT_POSSIBLE", "Этот способ оплаты недоступен"};
        }
        if (refused == null && blank(r.get("phone"))) refused = new String[]{"NO_PHONE", "Укажите телефон"};
        if (refused != null) return refusal(refused[0].matches("PAYMENT_NOT_POSSIBLE|ONLY_PICKUP_ITEM") ? refused[0] : refused[1], refused[1]);
        order.sumKop = quoted(r, city, order);
        order.fields.put("date", LocalDate.now(zone).atTime(fixedTime != null ? fixedTime : LocalTime.now(zone))
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
        orders.add(order);
        return obj("success", true, "order_id", String.valueOf(order.id));
    }

    /**
     * Reads the order's basket ("basket": JSON lines of option id, count, cooking option and
     * ingredients) and prices it from the menu; an unknown option or ingredient gives no lines.
     */
    private Order readOrder(Request r) {
        Account account = account(r.get("api_key"));
        List<Line> lines = new ArrayList<>();
        long sum = 0;
        JsonArray basket = blank(r.get("basket")) ? new JsonArray() : JsonParser.parseString(r.get("basket")).getAsJsonArray();
        for (JsonElement element : basket) {
            JsonObject line = element.getAsJsonObject();
            int optionId = line.get("id").getAsInt();
            int count = num(line, "count");
            if (!options.containsKey(optionId)) return new Order(0, null, r.params, new ArrayList<Line>(), -1);
            long piece = num(options.get(optionId), "price_kop");
            List<Ingredient> added = new ArrayList<>();
            JsonArray ingrs = line.has("ingrs") ? line.getAsJsonArray("ingrs") : new JsonArray();
            for (JsonElement ingr : ingrs) {
                int ingredientId = ingr.getAsJsonObject().get("id").getAsInt();
                if (!ingredients.containsKey(ingredientId)) return new Order(0, null, r.params, new ArrayList<Line>(), -1);
                int ingredientCount = num(ingr.getAsJsonObject(), "count");
                piece += (long) num(ingredients.get(ingredientId), "price_kop") * ingredientCount;
                added.add(new Ingredient(nextId++, ingredientId, ingredientCount));
            }
            Integer cooking = line.has("cooking_option_id") ? line.get("cooking_option_id").getAsInt() : null;
            lines.add(new Line(nextId++, optionId, count, cooking, added));
            sum += piece * count;
        }
        return new Order(nextId++, account != null ? account.id : null, r.params, lines, sum);
    }

    /**
     * The lines' sum less the discounts of the promotions in "actions" (a sum or a percentage of
     * the order), plus the delivery fee below the free-delivery sum, as the check quoted it.
     */
    private long quoted(Request r, JsonObject city, Order order) {
        long sum = order.sumKop;
        Set<Integer> actions = new HashSet<>();
        if (!blank(r.get("actions"))) {
            for (JsonElement action : JsonParser.parseString(r.get("actions")).getAsJsonArray()) {
                actions.add(num(action.getAsJsonObject(), "action_id"));
            }
        }
        for (JsonElement element : data.getAsJsonArray("promotions")) {
            JsonObject promotion = element.getAsJsonObject();
            if (!actions.contains(num(promotion, "id"))) continue;
            if (num(promotion, "result_action") == 2) sum = Math.max(0, sum - num(promotion, "fix_sum_discount"));
            if (num(promotion, "result_action") == 3) sum = sum * (100 - num(promotion, "percent_discount")) / 100;
        }
        boolean free = "0".equals(r.get("is_delivery")) || freeDelivery(city, order);
        return sum + (free ? 0 : num(city, "delivery_price") * 100L);
    }

    /** Delivery is free once the order's lines reach the city's free-delivery sum (in roubles). */
    private static boolean freeDelivery(JsonObject city, Order order) {
        return order.sumKop >= num(city, "free_delivery_price") * 100;
    }

    /**
     * Why the order can't be placed, as {reason, message}, or null when it can: the city, the
     * basket, the order hours (at pickup_time when it names one), and for delivery the address,
     * pickup-only dishes and the minimum sum, for pickup a restaurant that gives orders out.
     */
    private String[] refuse(Request r, JsonObject city, Order order) {
        if (city == null) return new String[]{"UNKNOWN_CITY", "Мы пока не доставляем в этот город"};
        if (order.sumKop < 0) return new String[]{"UNKNOWN_ITEM", "Некоторых блюд уже нет в меню"};
        if (order.lines.isEmpty()) return new String[]{"EMPTY_BASKET", "Корзина пуста"};
        LocalTime at = fixedTime != null ? fixedTime : LocalTime.now(zone);
        Matcher wanted = TIME.matcher(r.get("pickup_time") == null ? "" : r.get("pickup_time"));
        while (wanted.find()) at = LocalTime.of(Integer.parseInt(wanted.group(1)) % 24, Integer.parseInt(wanted.group(2)));
        if (!isOpen(str(city, "order_start"), str(city, "order_end"), at)) {
            return new String[]{"CLOSED", "Заказы принимаются с " + str(city, "order_start") + " до " + str(city, "order_end")};
        }
        if ("0".equals(r.get("is_delivery"))) {
            for (JsonElement restaurant : data.getAsJsonArray("restaurants")) {
                JsonObject rest = restaurant.getAsJsonObject();
                if (rest.get("name").getAsString().equals(r.get("rest_name")) && num(rest, "is_pickup") == 1) return null;
            }
            return new String[]{"NO_PICKUP", "В этом ресторане нельзя забрать заказ"};
        }
        for (Line line : order.lines) {
            if (pickupOnly.get(line.optionId)) {
                return new String[]{"ONLY_PICKUP_ITEM", "«" + dishNames.get(line.optionId) + "» можно только забрать из ресторана"};
            }
        }
        if (blank(r.get("street")) || blank(r.get("house_number"))) return new String[]{"NO_ADDRESS", "Укажите улицу и дом"};
        if (order.sumKop < num(city, "min_sum") * 100L) {
            return new String[]{"MIN_SUM", "Минимальная сумма заказа на доставку — " + str(city, "min_sum") + " ₽"};
        }
        return null;
    }

    /**
     * Open from start to end, "HH:mm", across midnight when end comes first; equal or missing
     * hours mean always open, and "24:00" is midnight.
     */
    private static boolean isOpen(String startText, String endText, LocalTime at) {
        if (startText == null || endText == null) return true;
        Matcher s = TIME.matcher(startText);
        Matcher e = TIME.matcher(endText);
        if (!s.find() || !e.find()) return true;
        LocalTime start = LocalTime.of(Integer.parseInt(s.group(1)) % 24, Integer.parseInt(s.group(2)));
        LocalTime end = LocalTime.of(Integer.parseInt(e.group(1)) % 24, Integer.parseInt(e.group(2)));
        if (start.equals(end)) return true;
        if (start.isBefore(end)) return !at.isBefore(start) && at.isBefore(end);
        return !at.isBefore(start) || at.isBefore(end);
    }

    /**
     * The account's orders, newest first, as HistoryModel reads them: lines with their menu
     * option, and the added ingredients of all lines in one list.
     */
    private Object history(Request r) {
        Account account = signedIn(r);
        if (account == null) return r.fail(401, "WRONG_API_KEY");
        JsonArray list = new JsonArray();
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order order = orders.get(i);
            if (!Integer.valueOf(account.id).equals(order.owner())) continue;
            JsonArray lines = new JsonArray();
            JsonArray added = new JsonArray();
            for (Line line : order.lines) {
                lines.add(obj("id", line.id, "item_option", options.get(line.optionId), "count", line.count,
                        "order", order.id, "cooking_option", line.cookingOptionId));
                for (Ingredient ingredient : line.ingredients) {
                    added.add(obj("id", ingredient.id, "item_ingridient", ingredients.get(ingredient.ingredientId),
                            "count", ingredient.count, "order", order.id, "order_item", line.id, "item_option", line.optionId));
                }
            }
            list.add(obj("id", order.id, "status", order.status, "phone", order.get("phone"),
                    "username", order.get("username"), "sum_kop", order.sumKop, "date", order.get("date"),
                    "address", "0".equals(order.get("is_delivery")) ? order.get("rest_name") : address(order),
                    "order_item_options", lines, "order_item_ingredients", added));
        }
        return list;
    }

    /**
     * "street, house, кв. apartment" of a delivery order.
     */
    private static String address(Order order) {
        String apartment = blank(order.get("apartment")) ? "" : ", кв. " + order.get("apartment");
        return order.get("street") + ", " + order.get("house_number") + apartment;
    }

    // ---- Promotions ----

    /**
     * The promotions without their codes; registration bonuses too, which the app offers to users
     * without an account as a reason to register.
     */
    private Object promotions(Request r) {
        JsonArray list = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("promotions")) {
            JsonObject promotion = element.getAsJsonObject().deepCopy();
            promotion.remove("promo_code");
            list.add(promotion);
        }
        return list;
    }

    private Object checkPromocode(Request r) {
        String code = r.get("promo_code") == null ? "" : r.get("promo_code").trim().toUpperCase(Locale.ROOT);
        JsonObject found = null;
        for (JsonElement element : data.getAsJsonArray("promotions")) {
            String own = str(element.getAsJsonObject(), "promo_code");
            if (own != null && own.toUpperCase(Locale.ROOT).equals(code)) found = element.getAsJsonObject();
        }
        if (found == null) return refusal("WRONG_PROMO_CODE", null);
        Account account = account(r.get("api_key"));
        if (account == null || (account.anonymous && bool(found, "register_bonus"))) {
            return refusal("REGISTRATION_REQUIRED", null);
        }
        if (!account.usedPromoCodes.add(code)) return refusal("PROMO_CODE_USED_ALREADY", null);
        return obj("success", true, "promotion", found.get("id"));
    }

    // ---- Bookings and ratings ----

    /**
     * Books a table for "count" guests at "time" (epoch milliseconds) in the restaurant "rest_id".
     */
    private Object reserve(Request r) {
        if (blank(r.get("name")) || blank(r.get("phone"))) return refusal("NOT_ENOUGH_PARAMS", null);
        Integer restId = r.integer("rest_id");
        JsonObject place = null;
        for (JsonElement element : data.getAsJsonArray("restaurants")) {
            if (Integer.valueOf(num(element.getAsJsonObject(), "id")).equals(restId)) place = element.getAsJsonObject();
        }
        if (place == null) return refusal("NOT_FOUND_RESTAURANT", null);
        if (!bool(place, "is_booking")) return refusal("BOOKING_OFF_RESTAURANT", null);
        int count = r.integer("count") == null ? 0 : r.integer("count");
        if (count < 1 || count > 20) return refusal("WRONG_COUNT", null);
        long time = r.get("time") == null ? 0 : Long.parseLong(r.get("time"));
        if (time < System.currentTimeMillis()) return refusal("WRONG_TIME", null);
        Entry booking = entry(r);
        bookings.add(booking);
        return obj("success", true, "id", booking.id);
    }

    private Object rate(Request r) {
        int service = r.integer("stars_service") == null ? 0 : r.integer("stars_service");
        int kitchen = r.integer("stars_kitchen") == null ? 0 : r.integer("stars_kitchen");
        if (service < 0 || service > 5 || kitchen < 0 || kitchen > 5 || service + kitchen == 0) {
            return r.fail(400, "WRONG_STARS");
        }
        Integer orderId = r.integer("order_id");
        if (orderId != null && order(orderId) == null) return r.fail(400, "UNKNOWN_ORDER");
        Entry rating = entry(r);
        ratings.add(rating);
        return obj("success", true, "id", rating.id);
    }

    // ---- Accounts ----

    private Object register(Request r) {
        if (blank(r.get("phone"))) return refusal("REQUIRED_FIELDS", null);
        String taken = taken(r.get("email"), r.get("phone"), null);
        if (taken != null) return refusal(taken, null);
        Account account = newAccount(false);
        account.phone = r.get("phone");
        account.name = r.get("name");
        account.email = r.get("email");
        account.password = r.get("password");
        account.city = r.integer("city_id");
        // The anonymous account registering (SMS registration sends its key) hands its orders over.
        Account anonymous = account(r.get("api_key"));
        for (Order order : orders) {
            if (anonymous != null && anonymous.anonymous && Integer.valueOf(anonymous.id).equals(order.owner)) order.owner = account.id;
        }
        return keyOf(account);
    }

    /**
     * Issues a new code for the phone; the SMS it would go out in is logged instead.
     */
    private Object sendSmsCode(Request r) {
        String phone = r.get("phone");
        if (blank(phone)) return refusal("REQUIRED_FIELDS", null);
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(phone, code);
        verifiedPhones.remove(phone);
        System.out.println("Stand-in server: SMS code " + code + " for " + phone);
        return obj("success", true);
    }

    /**
     * Confirms the phone when the code is its last one (the API key of a registered account with
     * this phone comes with it); a wrong code is a 400, which the app reads as no answer.
     */
    private Object verifySmsCode(Request r) {
        String phone = r.get("phone");
        if (phone == null || r.get("sms") == null || !r.get("sms").equals(smsCodes.get(phone))) {
            return r.fail(400, "WRONG_SMS_CODE");
        }
        verifiedPhones.add(phone);
        for (Account account : accounts) {
            if (!account.anonymous && phone.equals(account.phone)) return keyOf(account);
        }
        return obj("success", true);
    }

    /**
     * Signs in by e-mail and password; an e-mail not yet known opens a new account with them.
     */
    private Object login(Request r) {
        String email = r.get("e_mail");
        if (blank(email) || blank(r.get("password"))) return refusal("REQUIRED_FIELDS", null);
        for (Account account : accounts) {
            if (email.equalsIgnoreCase(account.email)) {
                return r.get("password").equals(account.password) ? keyOf(account) : refusal("WRONG_PASSWORD", null);
            }
        }
        Account account = newAccount(false);
        account.email = email;
        account.password = r.get("password");
        return keyOf(account);
    }

    /**
     * Opens an anonymous account; the orders named in the body ([{"id":12}]) that were sent
     * without an account become its own.
     */
    private Object signInAsAnonym(Request r) {
        Account account = newAccount(true);
        account.city = r.integer("city_id");
        JsonArray ids = blank(r.body) ? new JsonArray() : JsonParser.parseString(r.body).getAsJsonArray();
        for (JsonElement id : ids) {
            Order order = order(id.getAsJsonObject().get("id").getAsInt());
            if (order != null && order.owner == null) order.owner = account.id;
        }
        return keyOf(account);
    }

    private Object updateAccount(Request r) {
        Account account = signedIn(r);
        if (account == null) return r.fail(401, "WRONG_API_KEY");
        String taken = taken(r.get("email"), null, account);
        if (taken != null) return refusal(taken, null);
        if (r.get("name") != null) account.name = r.get("name");
        if (r.get("last_name") != null) account.lastName = r.get("last_name");
        if (r.get("email") != null) account.email = r.get("email");
        if (r.integer("city") != null) account.city = r.integer("city");
        return obj("success", true);
    }

    /**
     * Gives the account with this e-mail or phone a new password, which would go out by e-mail
     * or SMS (here tests read it from the account).
     */
    private Object newPassword(Request r) {
        for (Account account : accounts) {
            String login = r.get("login");
            if (login != null && (login.equalsIgnoreCase(account.email) || login.equals(account.phone))) {
                account.password = UUID.randomUUID().toString().substring(0, 8);
                return obj("success", true);
            }
        }
        return refusal("ACCOUNT_NOT_FOUND", null);
    }

    private Object checkEmailPhone(Request r) {
        String exception = r.get("exception");
        Account except = null;
        for (Account account : accounts) {
            if (account.apiKey.equals(exception) || String.valueOf(account.id).equals(exception)) except = account;
        }
        String taken = taken(r.get("email"), r.get("phone"), except);
        return taken != null ? refusal(taken, null) : obj("success", true);
    }

    private Object setToken(Request r, String token) {
        Account account = signedIn(r);
        if (account == null) return r.fail(401, "WRONG_API_KEY");
        account.firebaseToken = token;
        return obj("success", true);
    }

    /**
     * "EMAIL_EXISTS" or "PHONE_EXISTS" when another registered account has them, else null.
     */
    private String taken(String email, String phone, Account except) {
        for (Account account : accounts) {
            if (account == except || account.anonymous) continue;
            if (!blank(email) && email.equalsIgnoreCase(account.email)) return "EMAIL_EXISTS";
            if (!blank(phone) && phone.equals(account.phone)) return "PHONE_EXISTS";
        }
        return null;
    }

    private Account newAccount(boolean anonymous) {
        Account account = new Account(nextId++, UUID.randomUUID().toString().replace("-", ""), anonymous);
        accounts.add(account);
        return account;
    }

    private static JsonObject keyOf(Account account) {
        return obj("success", true, "api_key", account.apiKey, "id", account.id);
    }

    private static Object describe(Account account) {
        if (account == null) return obj("success", false);
        return obj("success", true, "id", account.id, "city", account.city, "phone", account.phone,
                "first_name", account.name, "last_name", account.lastName, "email", account.email,
                "anonymous", account.anonymous);
    }

    private Account signedIn(Request r) {
        Account account = account(r.get("api_key"));
        if (account == null) r.status = 401;
        return account;
    }

    // ---- Addresses ----

    private Object listAddresses(Request r) {
        Account account = signedIn(r);
        if (account == null) return r.fail(401, "WRONG_API_KEY");
        JsonArray list = new JsonArray();
        for (Entry address : addresses.values()) {
            if (address.accountId == account.id) list.add(describe(address));
        }
        return list;
    }

    /**
     * Adds an address to the account, or replaces the one whose id is in the path.
     */
    private Object saveAddress(Request r) {
        Account account = signedIn(r);
        if (account == null) return r.fail(401, "WRONG_API_KEY");
        Entry old = r.pathId == null ? null : addresses.get(r.pathId);
        if (r.pathId != null && (old == null || old.accountId != account.id)) return r.fail(404, "NOT_FOUND");
        Map<String, String> fields = new HashMap<>(r.params);
        fields.remove("api_key");
        fields.remove("account");
        if (fields.get("city") == null && account.city != null) fields.put("city", String.valueOf(account.city));
        Entry address = new Entry(old != null ? old.id : nextId++, account.id, fields);
        addresses.put(address.id, address);
        return describe(address);
    }

    private Object deleteAddress(Request r) {
        Account account = signedIn(r);
        Entry address = addresses.get(r.pathId);
        if (account == null || address == null || address.accountId != account.id) return r.fail(404, "NOT_FOUND");
        addresses.remove(address.id);
        return obj("success", true);
    }

    private static JsonObject describe(Entry address) {
        JsonObject json = obj("id", address.id, "account", address.accountId);
        for (String key : new String[]{"name", "street", "house", "building", "corpus", "apartment", "entrance", "floor", "comment"}) {
            json.addProperty(key, address.get(key));
        }
        json.addProperty("city", address.get("city") == null ? null : Integer.valueOf(address.get("city")));
        return json;
    }

    // ---- Data ----

    private void indexMenu() {
        for (JsonElement category : data.getAsJsonArray("menu")) {
            for (JsonElement element : category.getAsJsonObject().getAsJsonArray("items")) {
                JsonObject item = element.getAsJsonObject();
                boolean onlyPickup = bool(item, "is_only_pickup") || bool(category.getAsJsonObject(), "is_only_pickup");
                for (JsonElement option : item.getAsJsonArray("options")) {
                    JsonObject o = option.getAsJsonObject();
                    o.add("parent_item", item.get("id"));
                    o.add("parent_name", item.get("name"));
                    options.put(o.get("id").getAsInt(), o);
                    dishNames.put(o.get("id").getAsInt(), item.get("name").getAsString());
                    pickupOnly.put(o.get("id").getAsInt(), onlyPickup);
                }
                if (item.has("ingredients")) {
                    for (JsonElement ingredient : item.getAsJsonArray("ingredients")) {
                        ingredients.put(ingredient.getAsJsonObject().get("id").getAsInt(), ingredient.getAsJsonObject());
                    }
                }
            }
        }
    }

    private JsonObject city(Integer id) {
        for (JsonElement city : data.getAsJsonArray("cities")) {
            if (id != null && city.getAsJsonObject().get("id").getAsInt() == id) return city.getAsJsonObject();
        }
        return null;
    }

    private Entry entry(Request r) {
        Account account = account(r.get("api_key"));
        return new Entry(nextId++, account != null ? account.id : null, new HashMap<>(r.params));
    }

    private static JsonObject refusal(String reason, String message) {
        return obj("success", false, "reason", reason, "message", message);
    }

    /**
     * A JSON object from key, value pairs; null values are left out.
     */
    private static JsonObject obj(Object... pairs) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) json.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        }
        return json;
    }

    private static String str(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private static int num(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsInt() : 0;
    }

    private static boolean bool(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() && json.get(key).getAsBoolean();
    }

    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * One request: its query and form parameters, its body when that is not a form, and the
     * status to answer with.
     */
    private static final class Request {
        final Map<String, String> params = new HashMap<>();
        String body;
        Integer pathId;
        int status = 200;

        void read(HttpExchange exchange) throws IOException {
            decode(exchange.getRequestURI().getRawQuery());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            InputStream in = exchange.getRequestBody();
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) decode(body);
        }

        private void decode(String text) throws IOException {
            if (blank(text)) return;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        String get(String key) {
            return params.get(key);
        }

        Integer integer(String key) {
            return blank(params.get(key)) ? null : Integer.valueOf(params.get(key).trim());
        }

        JsonObject fail(int code, String reason) {
            status = code;
            return obj("success", false, "reason", reason);
        }
    }
}
