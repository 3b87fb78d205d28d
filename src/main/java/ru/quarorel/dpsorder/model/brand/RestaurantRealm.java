/*
 * Turns a server Restaurant into its Realm form. The factory copies the plain fields, wraps the
 * city through CityRealm and each image through RestaurantImageRealm. BrandRealm.getRealmObject
 * calls it for each non-null restaurant of a brand, and the getters read the stored values back.
 */
package ru.quarorel.dpsorder.model.brand;

import androidx.annotation.NonNull;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import ru.quarorel.dpsorder.server.model.Restaurant;

/**
 * The stored form of a Restaurant, with its city and images as linked objects. Stored by id, so
 * a restaurant listed under two brands is kept once.
 */
public class RestaurantRealm extends RealmObject {

    @PrimaryKey
    private int id;
    /**
     * Null when the restaurant arrived without a city, so callers of getCity must check for null.
     */
    private CityRealm city;
    private String district;
    private String name;
    private String address;
    /**
     * "lat,lon", for example "55.75,37.61".
     */
    private String map_position;
    private float distance;
    private String phones;
    private String operating_time;
    private String info;
    private String brand;
    private boolean is_booking;
    /**
     * An int, unlike the boolean is_booking, and stored exactly as the server sends it.
     */
    private int is_pickup;
    private RealmList<RestaurantImageRealm> images;

    @NonNull
    static RestaurantRealm getRealmObject(@NonNull Restaurant restaurant) {
        RestaurantRealm r = new RestaurantRealm();
        r.id = restaurant.id;
        // Every restaurant gets its own CityRealm copy. Restaurants in the same city end up
        // sharing one stored row only because CityRealm is keyed by id.
        r.city = restaurant.city != null ? CityRealm.getRealmObject(restaurant.city) : null;
        r.district = restaurant.district;
        r.name = restaurant.name;
        r.address = restaurant.address;
        r.map_position = restaurant.map_position;
        r.distance = restaurant.distance;
        r.phones = restaurant.phones;
        r.operating_time = restaurant.operating_time;
        r.info = restaurant.info;
        r.brand = restaurant.brand;
        r.is_booking = restaurant.is_booking;
        r.is_pickup = restaurant.is_pickup;

        // A null image list leaves images null rather than empty, and null images inside the list
        // are skipped.
        if (restaurant.images != null) {
            r.images = new RealmList<>();
            for (Restaurant.RestaurantImage image : restaurant.images)
                if (image != null)
                    r.images.add(RestaurantImageRealm.getRealmObject(image));
        }

        return r;
    }

    public int getId() {
        return id;
    }

    public CityRealm getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getMap_position() {
        return map_position;
    }

    public float getDistance() {
        return distance;
    }

    public String getPhones() {
        return phones;
    }

    public String getOperating_time() {
        return operating_time;
    }

    public String getInfo() {
        return info;
    }

    public String getBrand() {
        return brand;
    }

    /**
     * Named after the field itself, without a get or is prefix.
     */
    public boolean is_booking() {
        return is_booking;
    }

    public int getIs_pickup() {
        return is_pickup;
    }

    public RealmList<RestaurantImageRealm> getImages() {
        return images;
    }
}
