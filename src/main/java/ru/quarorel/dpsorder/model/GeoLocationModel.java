package ru.quarorel.dpsorder.model;

/**
 * The user's detected location and the address found for it. It is kept in Settings as JSON
 * (Gson), which is how it is made and read back.
 */
public class GeoLocationModel {

    private double latitude;
    private double longitude;
    private String city;
    private String street;
    /**
     * House number.
     */
    private String building;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCity() {
        return city;
    }

    public String getStreet() {
        return street;
    }

    public String getBuilding() {
        return building;
    }
}
