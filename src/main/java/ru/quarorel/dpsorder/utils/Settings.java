/*
 * Keeps the app's persistent user and session state in one private SharedPreferences file, each
 * value stored under a fixed or derived key through a few private typed helpers at the bottom.
 * Objects such as the account, brand, geolocation, restaurants and card-registration model are
 * written as JSON with Gson and read back with Gson, turning a malformed value into null (or an
 * empty list for restaurants). Several values depend on the stored brand: action-use flags and the
 * per-brand city list read the current Brand first, so a brand should be saved before those calls.
 * Each write is committed synchronously before the setter returns.
 */
package ru.quarorel.dpsorder.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;

import ru.quarorel.dpsorder.BuildConfig;
import ru.quarorel.dpsorder.MainApplication_;
import ru.quarorel.dpsorder.model.GeoLocationModel;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.server.model.MenuCategory1337;
import ru.quarorel.dpsorder.server.model.RegisterCardRequestModel;
import ru.quarorel.dpsorder.server.model.Restaurant;

public class Settings {

    public static final String PHONE_PREFIX_RU = "+7";

    private Settings() {
    }

    /**
     * Name of the single preferences file that every getter and setter in this class opens;
     * changing it orphans all previously stored values.
     */
    private static final String KEY_STORE_NAME = "ru.quarorel.dpsorder.pizzaclub";

    private static final String NAME = "NAME";
    private static final String PHONE = "PHONE";
    private static final String IS_AGREE = "IS_AGREE";
    private static final String ANONYMOUS = "ANONYMOUS";
    private static final String RESTAURANTS = "RESTAURANTS";
    private static final String BRAND = "BRAND";
    private static final String ACCOUNT = "ACCOUNT";
    private static final String API_KEY = "API_KEY";
    private static final String FIREBASE_PLAYER_ID = "FIREBASE_PLAYER_ID";
    private static final String JOB_ID_REGISTRATION = "JOB_ID_REGISTRATION";
    private static final String JOB_ID_CARD_UPDATE = "JOB_ID_CARD_UPDATE";
    private static final String JOB_ID_UPDATE_GENDER_BIRTHDAY = "JOB_ID_UPDATE_GENDER_BIRTHDAY";
    private static final String REGISTER_CARD_MODEL = "REGISTER_CARD_MODEL";
    private static final String LIMIT = "LIMIT";
    private static final String OPERATOR = "OPERATOR";
    private static final String ORDER_START = "ORDER_START";
    private static final String ORDER_END = "ORDER_END";
    private static final String DELIVERY_TIME_START = "DELIVERY_TIME_START";
    private static final String DO_NOT_ASK = "DO_NOT_ASK";
    private static final String DEBUG_SLEEP_MODE = "DEBUG_SLEEP_MODE";

    private static final String LAST_COMPLETE_GEOLOCATION_ID = "LAST_COMPLETE_GEOLOCATION_ID";
    private static final String GEOLOCATION = "GEOLOCATION";

    private static final String ACTIONS = "ACTIONS";
    private static final String EVENTS = "EVENTS";

    private static final String PROMOCODE_TITLE = "PROMOCODE_TITLE";
    private static final String PROMOCODE_TEXT = "PROMOCODE_TEXT";
    private static final String PROMOCODE_HELP = "PROMOCODE_HELP";
    private static final String PROMOCODE_REFER_BONUS = "PROMOCODE_REFER_BONUS";
    private static final String PROMOCODE_REFERAL_BONUS = "PROMOCODE_REFERAL_BONUS";
    private static final String LAST_LOCATION = "LAST_LOCATION";
    private static final String RATE = "RATE";
    private static final String LAST_LOCALE_LANGUAGE = "LAST_LOCALE_LANGUAGE";

    private static final String GEOZONE = "GEOZONE";

    /**
     * Held only in memory as static fields, so unlike the other values they are not persisted and
     * are lost when the process ends.
     */
    public static MenuCategory1337 category;
    public static String feedbackEmail = "";

    private static final String CITY_LIST = "CITY_LIST";

    public static String getApiKey() {
        return getString(API_KEY);
    }

    public static void setApiKey(String apiKey) {
        setString(API_KEY, apiKey);
    }

    public static String getFirebasePlayerId() {
        return getString(FIREBASE_PLAYER_ID);
    }

    public static void setFirebasePlayerId(String firebasePlayerId) {
        setString(FIREBASE_PLAYER_ID, firebasePlayerId);
    }

    /**
     * Reads the JSON written by setAccount; any parse failure is logged and yields null rather
     * than propagating.
     */
    public static Account getAccount() {
        try {
            return new Gson().fromJson(getString(ACCOUNT), Account.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void setAccount(Account account) {
        setString(ACCOUNT, new GsonBuilder().setPrettyPrinting().create().toJson(account));
    }

    /**
     * Resets the last completed geolocation ID before storing the new model, so an ID recorded for
     * an earlier location does not carry over to this one.
     */
    public static void setGeoLocation(GeoLocationModel model) {
        setLastCompleteGeolocationId(null);
        setString(GEOLOCATION, new GsonBuilder().setPrettyPrinting().create().toJson(model));
    }

    /**
     * Stores the ID as its decimal text, for example 42 as "42", which
     * getLastCompleteGeolocationId parses back.
     */
    public static void setLastCompleteGeolocationId(Integer lastCompleteGeolocationId) {
        if (lastCompleteGeolocationId == null) {
            setString(LAST_COMPLETE_GEOLOCATION_ID, null);
        }
        setString(LAST_COMPLETE_GEOLOCATION_ID, String.valueOf(lastCompleteGeolocationId));
    }

    /**
     * Returns null whenever the stored text is not a valid integer, including when nothing has
     * been stored and getString yields its empty default.
     */
    public static Integer getLastCompleteGeolocationId() {
        String lastCompleteGeolocationId = getString(LAST_COMPLETE_GEOLOCATION_ID);
        try {
            return Integer.parseInt(lastCompleteGeolocationId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static GeoLocationModel getGeoLocation() {
        try {
            return new Gson().fromJson(getString(GEOLOCATION), GeoLocationModel.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deserializes the JSON array written by saveRestaurants; the TypeToken is needed because a
     * generic list type cannot be passed as a plain class. A parse exception gives an empty list
     * instead of null.
     */
    public static List<Restaurant> getRestaurants() {
        try {
            Type type = new TypeToken<ArrayList<Restaurant>>() {
            }.getType();
            return new Gson().fromJson(getString(RESTAURANTS), type);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public static void saveRestaurants(List<Restaurant> restaurants) {
        setString(RESTAURANTS, new GsonBuilder().setPrettyPrinting().create().toJson(restaurants));
    }

    /**
     * Blanks both the account JSON and the API key, after which getAccount no longer returns the
     * previous account.
     */
    public static void clearAccount() {
        setString(ACCOUNT, "");
        setApiKey("");
    }

    /**
     * Toggles rather than sets: the flag is stored under the menu ID's decimal text and flipped
     * from its current value, which defaults to false, so the first call marks it and a second
     * call unmarks it.
     */
    public static void setIsFavorite(int menuId) {
        String id = String.valueOf(menuId);
        setBoolean(id, !getBooleanFalse(id));
    }

    /**
     * Also toggles, using the caller's ID string directly as the key; these ID keys share the
     * preferences file with the named constants above.
     */
    public static void setBannerShown(String id) {
        setBoolean(id, !getBooleanFalse(id));
    }

    public static boolean getBannerShown(String id) {
        return getBooleanFalse(id);
    }

    /**
     * In multibrand builds the key is the action ID with the stored brand's ID appended, for
     * example "12" and brand "3" give "123", so each brand keeps its own flag; the value is
     * toggled like the favorite flag.
     */
    public static void setActionUse(String id) {
        setBoolean(id + (BuildConfig.MULTIBRAND ? getBrand().id : ""), !getBooleanFalse(id + (BuildConfig.MULTIBRAND ? getBrand().id : "")));
    }

    public static boolean getActionUse(String id) {
        return getBooleanFalse(id + (BuildConfig.MULTIBRAND ? getBrand().id : ""));
    }

    public static boolean getIsFavorite(int menuId) {
        return getBooleanFalse(String.valueOf(menuId));
    }

    public static long getRate() {
        return getLong(RATE);
    }

    public static void setRate(long rate) {
        setLong(RATE, rate);
    }

    public static String getLastLocaleLanguage() {
        return getString(LAST_LOCALE_LANGUAGE);
    }

    public static void setLastLocaleLanguage(String language) {
        setString(LAST_LOCALE_LANGUAGE, language);
    }

    public static void setAgreed(boolean agreed) {
        setBoolean(IS_AGREE, agreed);
    }

    public static void setAnonymous(boolean anon) {
        setBoolean(ANONYMOUS, anon);
    }

    public static void setName(String name) {
        setString(NAME, name);
    }

    public static void setPhone(String phone) {
        setString(PHONE, phone);
    }

    public static void setBrand(Brand brand) {
        setString(BRAND, new GsonBuilder().setPrettyPrinting().create().toJson(brand));
    }

    public static void clearBrand() {
        setString(BRAND, "");
    }

    public static void setJobIdReistration(String jobIdReistration) {
        setString(JOB_ID_REGISTRATION, jobIdReistration);
    }

    public static String getJobIdReistration() {
        return getString(JOB_ID_REGISTRATION);
    }

    public static void setJobIdCardUpdate(String jobId) {
        setString(JOB_ID_CARD_UPDATE, jobId);
    }

    public static String getJobIdCardUpdate() {
        return getString(JOB_ID_CARD_UPDATE);
    }

    public static void setJobIdUpdateGenderBirthday(String jobId) {
        setString(JOB_ID_UPDATE_GENDER_BIRTHDAY, jobId);
    }

    public static String getJobIdUpdateGenderBirthday() {
        return getString(JOB_ID_UPDATE_GENDER_BIRTHDAY);
    }

    /**
     * Merges into the stored model when one exists: each non-null field of the argument overwrites
     * the stored field and null fields leave it unchanged, so passing only a new email keeps the
     * earlier name and phone. With nothing stored, the argument itself is saved as is.
     */
    public static void updateRegisterCardRequestModel(@NonNull RegisterCardRequestModel model) {
        RegisterCardRequestModel old = getRegisterCardRequestModel();
        if (old != null) {
            if (model.getBirthday() != null) {
                old.setBirthday(model.getBirthday());
            }

            if (model.getEmail() != null) {
                old.setEmail(model.getEmail());
            }

            if (model.getName() != null) {
                old.setName(model.getName());
            }

            if (model.getSurname() != null) {
                old.setSurname(model.getSurname());
            }

            if (model.getPhone() != null) {
                old.setPhone(model.getPhone());
            }

            if (model.getPromocode() != null) {
                old.setPromocode(model.getPromocode());
            }

            if (model.getRemarks() != null) {
                old.setRemarks(model.getRemarks());
            }

            if (model.getSex() != null) {
                old.setSex(model.getSex());
            }
            // Reassigning here makes the single write below save the merged object in both
            // branches.
            model = old;
        }
        setString(REGISTER_CARD_MODEL, new GsonBuilder().setPrettyPrinting().create().toJson(model));
    }

    /**
     * Blanking the value means getRegisterCardRequestModel no longer returns the earlier model, so
     * the next update starts from the argument alone.
     */
    public static void clearRegisterCardRequestModel() {
        setString(REGISTER_CARD_MODEL, "");
    }

    @Nullable
    public static RegisterCardRequestModel getRegisterCardRequestModel() {
        try {
            return new Gson().fromJson(getString(REGISTER_CARD_MODEL), RegisterCardRequestModel.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void setLimit(int limit) {
        setInt(LIMIT, limit);
    }

    /**
     * Uses the default-true reader, so an agreement never explicitly stored reads as given;
     * isAnonymous below defaults to false instead.
     */
    public static boolean getAgreed() {
        return getBoolean(IS_AGREE);
    }

    public static boolean isAnonymous() {
        return getBooleanFalse(ANONYMOUS);
    }

    public static String getOrderStart() {
        return getString(ORDER_START);
    }

    public static String getOrderEnd() {
        return getString(ORDER_END);
    }

    public static int getDeliveryTimeStart() {
        return getInt(DELIVERY_TIME_START);
    }

    public static String getName() {
        return getString(NAME);
    }

    public static String getPhone() {
        return getString(PHONE);
    }

    public static Brand getBrand() {
        try {
            return new Gson().fromJson(getString(BRAND), Brand.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int getLimit() {
        return getInt(LIMIT);
    }

    public static boolean getDoNotAsk() {
        return getBooleanFalse(DO_NOT_ASK);
    }

    public static void setDoNotAsk(boolean doNotAsk) {
        setBoolean(DO_NOT_ASK, doNotAsk);
    }

    /**
     * Like getAgreed, reports true until false is explicitly stored.
     */
    public static boolean getOperator() {
        return getBoolean(OPERATOR);
    }

    public static void setOperator(boolean operator) {
        setBoolean(OPERATOR, operator);
    }

    public static void setOrderStart(String orderStart) {
        setString(ORDER_START, orderStart);
    }

    public static void setOrderEnd(String orderEnd) {
        setString(ORDER_END, orderEnd);
    }

    public static void setDeliveryTimeStart(int deliveryTimeStart) {
        setInt(DELIVERY_TIME_START, deliveryTimeStart);
    }

    public static boolean getDebugSleepMode() {
        return getBooleanFalse(DEBUG_SLEEP_MODE);
    }

    public static void setDebugSleepMode(boolean debugSleepMode) {
        setBoolean(DEBUG_SLEEP_MODE, debugSleepMode);
    }

    public static String getPromocodeTitle() {
        return getString(PROMOCODE_TITLE);
    }

    public static void setPromocodeTitle(String promocodeTitle) {
        setString(PROMOCODE_TITLE, promocodeTitle);
    }

    public static String getPromocodeText() {
        return getString(PROMOCODE_TEXT);
    }

    public static void setPromocodeText(String promocodeText) {
        setString(PROMOCODE_TEXT, promocodeText);
    }

    public static String getPromocodeHelp() {
        return getString(PROMOCODE_HELP);
    }

    public static void setPromocodeHelp(String promocodeHelp) {
        setString(PROMOCODE_HELP, promocodeHelp);
    }

    public static int getPromocodeReferBonus() {
        return getInt(PROMOCODE_REFER_BONUS);
    }

    public static void setPromocodeReferBonus(int bonus) {
        setInt(PROMOCODE_REFER_BONUS, bonus);
    }

    public static int getPromocodeReferalBonus() {
        return getInt(PROMOCODE_REFERAL_BONUS);
    }

    public static void setPromocodeReferalBonus(int bonus) {
        setInt(PROMOCODE_REFERAL_BONUS, bonus);
    }

    /**
     * Saves latitude, longitude and the current time in epoch milliseconds as one
     * semicolon-separated string; a null location leaves the previous value untouched.
     */
    static void setLastLocation(Location lastLocation) {
        if (lastLocation != null) {
            setString(LAST_LOCATION, lastLocation.getLatitude() + ";" + lastLocation.getLongitude() + ";" + DateTime.now().getMillis());
        }
    }

    /**
     * Returns the stored location, or null if none is stored or it is older than an hour.
     */
    static Location getLastLocation() {
        // Splits the stored "latitude;longitude;millis" string written by setLastLocation into its
        // three fields. A value saved 90 minutes ago is older than now minus one hour and is
        // discarded as null, while one saved 30 minutes ago is returned.
        Location location = new Location("");
        String stored = getString(LAST_LOCATION);
        if (!TextUtils.isEmpty(stored)) {
            location.setLatitude(Double.parseDouble(stored.split(";")[0]));
            location.setLongitude(Double.parseDouble(stored.split(";")[1]));
            DateTime savedAt = new DateTime(Long.parseLong(stored.split(";")[2]));
            if (savedAt.isBefore(DateTime.now().minusHours(1))) {
                location = null;
            }
        } else {
            location = null;
        }
        return location;
    }

    /**
     * Возвращает сохраненный ID города
     */
    @Nullable
    public static Integer getCityId1337() {
        // Takes the brand key from the stored brand's ID parsed as an integer; with no brand, or
        // an ID that is not numeric, it stays null and the lookup then matches the entry saved
        // without a brand.
        String brand = null;
        Brand b = Settings.getBrand();
        if (b != null) {
            brand = b.id;
        }

        Integer brandId = null;
        if (brand != null) {
            try {
                brandId = Integer.parseInt(brand);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
        return getCityId1337(brandId);
    }

    /**
     * Возвращает сохраненный ID города
     */
    @Nullable
    public static Integer getCityId1337(@Nullable Integer brandId) {
        // The city list is one JSON array holding at most one entry per brand key, maintained by
        // setCity1337; the null check covers the case where nothing has been stored yet.
        List<SettingsCity> settingsCities = new Gson().fromJson(getString(CITY_LIST), new TypeToken<List<SettingsCity>>() {
        }.getType());
        if (settingsCities == null) {
            settingsCities = new ArrayList<>();
        }
        // A null key matches only an entry whose brand is also null, and a non-null key matches
        // only an equal brand ID, so a brand-specific city is never returned for the brandless
        // lookup or the reverse. For entries with brands null and 5, a key of 5 returns the second
        // entry's city ID.
        for (SettingsCity settingsCity : settingsCities) {
            if (brandId == null && settingsCity.getBrandId() == null) {
                return settingsCity.getCityId();
            } else if (brandId != null && settingsCity.getBrandId() != null && settingsCity.getBrandId().equals(brandId)) {
                return settingsCity.getCityId();
            }
        }
        return null;
    }

    /**
     * Возвращает сохраненный name города
     */
    @Nullable
    public static String getCityName1337() {
        // Derives the brand key exactly as getCityId1337 does, so both getters resolve to the same
        // stored entry.
        String brand = null;
        Brand b = Settings.getBrand();
        if (b != null) {
            brand = b.id;
        }

        Integer brandId = null;
        if (brand != null) {
            try {
                brandId = Integer.parseInt(brand);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
        return getCityName1337(brandId);
    }

    /**
     * Возвращает сохраненный name города
     */
    @Nullable
    public static String getCityName1337(@Nullable Integer brandId) {
        List<SettingsCity> settingsCities = new Gson().fromJson(getString(CITY_LIST), new TypeToken<List<SettingsCity>>() {
        }.getType());
        if (settingsCities == null) {
            settingsCities = new ArrayList<>();
        }
        // Uses the same matching rule as getCityId1337 but returns the entry's name.
        for (SettingsCity settingsCity : settingsCities) {
            if (brandId == null && settingsCity.getBrandId() == null) {
                return settingsCity.getName();
            } else if (brandId != null && settingsCity.getBrandId() != null && settingsCity.getBrandId().equals(brandId)) {
                return settingsCity.getName();
            }
        }
        return null;
    }

    /**
     * Сохранение текущего ID города
     */
    public static void setCity1337(int cityId, @NonNull String name) {
        // Resolves the brand key from the stored brand the same way the getters do, so a later
        // getter call with the same brand finds this entry.
        String brand = null;
        Brand b = Settings.getBrand();
        if (b != null) {
            brand = b.id;
        }

        Integer brandId = null;
        if (brand != null) {
            try {
                brandId = Integer.parseInt(brand);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
        setCity1337(brandId, cityId, name);
    }

    /**
     * Сохранение текущего ID города
     */
    public static void setCity1337(@Nullable Integer brandId, int cityId, @NonNull String name) {
        // Replaces the entry for this brand key and keeps the others: a stored list with brands
        // null and 5, updated with brand 5 and city 3, ends up with brand null unchanged and brand
        // 5 now holding city 3. The iterator's remove is what allows deleting entries while
        // looping.
        SettingsCity newSettingsCity = new SettingsCity(brandId, cityId, name);

        List<SettingsCity> settingsCities = new Gson().fromJson(getString(CITY_LIST), new TypeToken<List<SettingsCity>>() {
        }.getType());
        if (settingsCities == null) {
            settingsCities = new ArrayList<>();
        }
        for (Iterator<SettingsCity> it = settingsCities.iterator(); it.hasNext(); ) {
            SettingsCity settingsCity = it.next();
            // Both conditions are checked for each element, but at most one can hold, since one
            // requires a null brand and the other a non-null one.
            if (settingsCity.getBrandId() == null && newSettingsCity.getBrandId() == null) {
                it.remove();
            }
            if (settingsCity.getBrandId() != null && newSettingsCity.getBrandId() != null && settingsCity.getBrandId().equals(newSettingsCity.getBrandId())) {
                it.remove();
            }
        }
        // Appending after the removals keeps a single entry per brand key, which is what lets the
        // getters stop at the first match.
        settingsCities.add(newSettingsCity);

        setString(CITY_LIST, new Gson().toJson(settingsCities));
    }

    /**
     * One element of the stored city list, serialized by Gson through its fields, so renaming a
     * field changes the JSON keys and earlier saved lists stop mapping onto it.
     */
    private static class SettingsCity {
        private Integer brandId;
        private int cityId;
        private String name;

        SettingsCity(Integer brandId, int cityId, String name) {
            this.brandId = brandId;
            this.cityId = cityId;
            this.name = name;
        }

        public Integer getBrandId() {
            return brandId;
        }

        public int getCityId() {
            return cityId;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Every setter opens the preferences through the application instance, so the application must
     * already be created before any call; commit writes synchronously, so a getter called right
     * after sees the new value.
     */
    private static void setString(String key, String value) {
        SharedPreferences preferences = MainApplication_.getInstance().getApplicationContext().getSharedPreferences(KEY_STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private static void setInt(String key, int value) {
        SharedPreferences preferences = MainApplication_.getInstance().getApplicationContext().getSharedPreferences(KEY_STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    private static void setBoolean(String key, boolean value) {
        SharedPreferences preferences = MainApplication_.getInstance().getApplicationContext().getSharedPreferences(KEY_STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Absent keys read as an empty string, which is why the JSON getters and the numeric parsers
     * above must cope with empty input.
     */
    private static String getString(String key) {
        return MainApplication_.getInstance().getApplicationContext().getSharedPreferences(KEY_STORE_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * Absent integer keys read as 0, so an unset limit, delivery start or bonus is
     * indistinguishable from an explicit 0.
     */
    private static int getInt(String key) {
        return MainApplication_.getInstance().getApplicationContext().getSharedPreferences(KEY_STORE_NAME, Context.MODE_PRIVATE).getInt(key, 0);
    }

    /**
     * The two boolean readers differ only in their default for an absent key: this one gives true
     * and getBooleanFalse gives false, so the choice decides what a flag means before it is ever
     * written.
     */
    private static boolean getBoolean(String key) {
        return MainApplication_.getInstance().getApplicationContext().getSharedPreferences(KEY_STORE_NAME, Context.MODE_PRIVATE).getBoolean(key, true);
    }

    private static boolean getBooleanFalse(String key) {
        return MainApplication_.getInstance().getApplicationContext().getSharedPreferences(KEY_STORE_NAME, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    private static void setLong(String key, long value) {
        SharedPreferences preferences = MainApplication_.getInstance().getApplicationContext().getSharedPreferences(KEY_STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Absent long keys read as 0, so getRate returns 0 until setRate has stored a value.
     */
    private static long getLong(String key) {
        return MainApplication_.getInstance().getApplicationContext().getSharedPreferences(KEY_STORE_NAME, Context.MODE_PRIVATE).getLong(key, 0);
    }

}
