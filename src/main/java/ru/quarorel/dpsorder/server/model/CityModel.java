package ru.quarorel.dpsorder.server.model;

/**
 * A city the chain delivers to, with its delivery terms. The order hours are texts shown to the
 * user as they are.
 */
public class CityModel {

    public int id;
    public String name;
    /**
     * Order sum from which delivery is free.
     */
    public int free_delivery_price;
    public String order_start;
    public String order_end;
    /**
     * The usual time a delivery takes, in minutes, e.g. "60"; the server may also send it as
     * "H:mm" ("1:00").
     */
    public String default_delivery_time_start;

    /**
     * default_delivery_time_start in minutes: "60" and "1:00" both give 60, "0:45:00" gives 45.
     * Null, empty or unreadable text gives 0.
     */
    public int getDefaultDeliveryTimeStart() {
        if (default_delivery_time_start == null) {
            return 0;
        }
        String text = default_delivery_time_start.trim();
        try {
            if (text.contains(":")) {
                String[] parts = text.split(":");
                return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
            }
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
