/*
 * Answer to whether an order can be placed. It carries a reason and message, plus delivery terms
 * for the city and, when present, a narrower district. City and District have identical fields.
 */
package ru.quarorel.dpsorder.server.model;

public class CanOrderResponse {

    public boolean success;
    public String reason;
    public String message;
    public City city;
    public District district;

    public static class City {
        public String current_delivery_time;
        public String delivery_price;
        public String free_delivery_price;
        public String default_delivery_time_start;
        public String default_delivery_time_end;
        public String delivery_start;
        public String delivery_end;
    }

    public static class District {
        public String current_delivery_time;
        public String delivery_price;
        public String free_delivery_price;
        public String default_delivery_time_start;
        public String default_delivery_time_end;
        public String delivery_start;
        public String delivery_end;
    }

    /**
     * Takes the district's value whenever district is non-null and otherwise the city's, so a
     * district "150" wins over a city "200". With both null this throws NullPointerException.
     * getFreeDeliveryPrice follows the same rule.
     */
    public String getDeliveryPrice() {
        return district != null ? district.delivery_price : city.delivery_price;
    }

    public String getFreeDeliveryPrice() {
        return district != null ? district.free_delivery_price : city.free_delivery_price;
    }
}
