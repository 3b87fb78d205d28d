package ru.quarorel.dpsorder.model;

/**
 * A cuisine to choose from: a plain copy of a menu category marked as a cuisine.
 */
public class Cuisine {

    public final int id;
    public final String name;
    public final String iconSrc;
    public final String backgroundSrc;
    public final String label;
    public final String description;

    public Cuisine(int id, String name, String iconSrc, String backgroundSrc, String label, String description) {
        this.id = id;
        this.name = name;
        this.iconSrc = iconSrc;
        this.backgroundSrc = backgroundSrc;
        this.label = label;
        this.description = description;
    }
}
