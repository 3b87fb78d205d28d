package ru.quarorel.dpsorder.server.model;

import java.io.Serializable;
import java.util.List;

/**
 * A restaurant of the chain. Gson fills it from the server's snake_case keys and Settings keeps the
 * list as JSON. It is passed between screens as an intent extra, so every field type is
 * serializable too.
 */
public class Restaurant implements Serializable {

    public int id;
    public City city;
    public String district;
    public String name;
    public String address;
    /**
     * "latitude,longitude", e.g. "55.75,37.61".
     */
    public String map_position;
    /**
     * Distance from the user, filled on the phone from map_position; -1 until then.
     */
    public float distance = -1;
    public String phones;
    public String operating_time;
    public String info;
    /**
     * Id of the restaurant's brand.
     */
    public String brand;
    public boolean is_booking;
    /**
     * 0 when the restaurant gives no orders for pickup.
     */
    public int is_pickup;
    public List<RestaurantImage> images;

    public static class RestaurantImage implements Serializable {

        public int id;
        public String src;
    }
}
