package ru.quarorel.dpsorder.server.model;

/**
 * A rating of a delivery order (type 2, with order_id) or of a restaurant visit (type 1, with
 * rest_id). RequestManager sends each field as a form field; a null one is left out.
 */
public class Rating {

    public String app_version;
    public int stars_service;
    public int stars_kitchen;
    public String text;
    public String platform;
    public Integer order_id;
    public Integer rest_id;
    public String name;
    public String phone;
    /**
     * Set only in multibrand builds.
     */
    public Integer brand;
    public int type;
    public int source;
}
