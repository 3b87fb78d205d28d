/*
 * Converts a server Brand into a tree of Realm objects for local storage. getRealmObject first
 * copies the plain fields. It then turns each nested list into a RealmList through the
 * package-private factories of BrandItemModelRealm, RestaurantRealm, PromoCountRealm and
 * TypeSearchRealm. The result stays unmanaged until the caller writes it into a realm. After that,
 * the getters read the stored values, including the linked objects.
 */
package ru.quarorel.dpsorder.model.brand;

import androidx.annotation.NonNull;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import ru.quarorel.dpsorder.model.BrandItemModel;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.server.model.Restaurant;
import ru.quarorel.dpsorder.server.model.TypeSearch;

/**
 * The stored form of a Brand, with its menu entries, restaurants, promotion counts and search
 * types as linked objects. Stored by id, so saving a brand again replaces it.
 */
public class BrandRealm extends RealmObject {

    /**
     * The brand key is a String, while restaurants, cities, images and menu entries are keyed by
     * int.
     */
    @PrimaryKey
    private String id;
    private String name;
    private String short_description;
    private String description;
    private String logo;
    private String image;
    private String profile_vk;
    private String profile_instagram;
    private String profile_facebook;
    private String profile_ok;
    private String profile_twitter;
    private String website;
    private float distance;
    private int order_by;
    private boolean with_delivery;
    private boolean to_restaurant;
    private String label;
    private RealmList<BrandItemModelRealm> menu_items;
    private RealmList<RestaurantRealm> restaurants;
    private PromoCountRealm promo_count;
    private RealmList<TypeSearchRealm> types;
    /**
     * Boxed, like labelActive and points, so a stored null stays distinct from false.
     * with_delivery and to_restaurant are primitives and default to false.
     */
    private Boolean ageLimit;
    private String ageLimitText;
    private Boolean labelActive;
    private Boolean points;

    /**
     * Builds an unmanaged copy of the brand, ready for copyToRealmOrUpdate into the given realm;
     * nothing is written here. Lists missing from the brand stay null.
     */
    @NonNull
    public static BrandRealm getRealmObject(@NonNull Realm realm, @NonNull Brand brand) {
        BrandRealm r = new BrandRealm();

        r.id = brand.id;
        r.name = brand.name;
        r.short_description = brand.short_description;
        r.description = brand.description;
        r.logo = brand.logo;
        r.image = brand.image;
        r.profile_vk = brand.profile_vk;
        r.profile_instagram = brand.profile_instagram;
        r.profile_facebook = brand.profile_facebook;
        r.profile_ok = brand.profile_ok;
        r.profile_twitter = brand.profile_twitter;
        r.website = brand.website;
        r.distance = brand.distance;
        r.order_by = brand.order_by;
        r.with_delivery = brand.with_delivery;
        r.to_restaurant = brand.to_restaurant;
        r.label = brand.label;

        // A null list on the brand leaves this field null rather than empty, so callers of
        // getMenu_items must check for null. Null entries inside the list are skipped: a list of
        // three with one null gives two stored entries.
        if (brand.menu_items != null) {
            r.menu_items = new RealmList<>();
            for (BrandItemModel item : brand.menu_items)
                if (item != null)
                    r.menu_items.add(BrandItemModelRealm.getRealmObject(item));
        }

        // Each restaurant becomes a fresh RestaurantRealm with its own city and image copies. A
        // restaurant listed under two brands appears here twice, and the copies merge only when
        // written, through the restaurant id key.
        if (brand.restaurants != null) {
            r.restaurants = new RealmList<>();
            for (Restaurant restaurant : brand.restaurants)
                if (restaurant != null)
                    r.restaurants.add(RestaurantRealm.getRealmObject(restaurant));
        }

        // A missing promo count stays null. PromoCountRealm has no key, so every brand saved gets
        // its own promo count row.
        if (brand.promo_count != null)
            r.promo_count = PromoCountRealm.getRealmObject(brand.promo_count);

        // The same null handling as the menu entries. Types are keyed by name, so two brands with
        // a type of the same name share one stored type after the write.
        if (brand.types != null) {
            r.types = new RealmList<>();
            for (TypeSearch type : brand.types)
                if (type != null)
                    r.types.add(TypeSearchRealm.getRealmObject(type));
        }

        // These four come through Brand's getters rather than its public fields, unlike every
        // value above.
        r.ageLimit = brand.getAgeLimit();
        r.ageLimitText = brand.getAgeLimitText();
        r.labelActive = brand.getLabelActive();
        r.points = brand.getPoints();

        return r;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getShort_description() {
        return short_description;
    }

    public String getDescription() {
        return description;
    }

    public String getLogo() {
        return logo;
    }

    public String getImage() {
        return image;
    }

    public String getProfile_vk() {
        return profile_vk;
    }

    public String getProfile_instagram() {
        return profile_instagram;
    }

    public String getProfile_facebook() {
        return profile_facebook;
    }

    public String getProfile_ok() {
        return profile_ok;
    }

    public String getProfile_twitter() {
        return profile_twitter;
    }

    public String getWebsite() {
        return website;
    }

    public float getDistance() {
        return distance;
    }

    public int getOrder_by() {
        return order_by;
    }

    public boolean isWith_delivery() {
        return with_delivery;
    }

    public boolean isTo_restaurant() {
        return to_restaurant;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Null when the brand arrived without menu items; getRestaurants and getTypes behave the same
     * way for their lists.
     */
    public RealmList<BrandItemModelRealm> getMenu_items() {
        return menu_items;
    }

    public RealmList<RestaurantRealm> getRestaurants() {
        return restaurants;
    }

    /**
     * Null when the brand arrived without a promo count.
     */
    public PromoCountRealm getPromo_count() {
        return promo_count;
    }

    public RealmList<TypeSearchRealm> getTypes() {
        return types;
    }

    public Boolean getAgeLimit() {
        return ageLimit;
    }

    public String getAgeLimitText() {
        return ageLimitText;
    }

    public Boolean getLabelActive() {
        return labelActive;
    }

    public Boolean getPoints() {
        return points;
    }
}
