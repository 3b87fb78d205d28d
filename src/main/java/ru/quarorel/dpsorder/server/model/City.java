package ru.quarorel.dpsorder.server.model;

import java.io.Serializable;

/**
 * The city a restaurant stands in. Restaurants are grouped and matched by name.
 */
public class City implements Serializable {

    public int id;
    public String name;
    /**
     * Id of the brand the city belongs to.
     */
    public String brand;
}
