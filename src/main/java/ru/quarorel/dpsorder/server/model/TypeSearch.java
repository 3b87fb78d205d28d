package ru.quarorel.dpsorder.server.model;

import java.io.Serializable;

/**
 * A kind of place a brand is listed under, e.g. "Pizza". Serializable because Brand is.
 */
public class TypeSearch implements Serializable {

    public String name;
}
