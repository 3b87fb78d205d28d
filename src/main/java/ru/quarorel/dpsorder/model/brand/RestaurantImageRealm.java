/*
 * Copies one restaurant image, its id and source, into a Realm object.
 * RestaurantRealm.getRealmObject calls the factory for each non-null image of a restaurant.
 */
package ru.quarorel.dpsorder.model.brand;

import androidx.annotation.NonNull;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import ru.quarorel.dpsorder.server.model.Restaurant;

/**
 * The stored form of a Restaurant.RestaurantImage.
 */
public class RestaurantImageRealm extends RealmObject {

    /**
     * Keyed by image id, so an image saved again replaces its row instead of adding one.
     */
    @PrimaryKey
    private int id;
    private String src;

    @NonNull
    static RestaurantImageRealm getRealmObject(@NonNull Restaurant.RestaurantImage image) {
        RestaurantImageRealm r = new RestaurantImageRealm();
        r.id = image.id;
        r.src = image.src;
        return r;
    }

    public int getId() {
        return id;
    }

    public String getSrc() {
        return src;
    }
}
