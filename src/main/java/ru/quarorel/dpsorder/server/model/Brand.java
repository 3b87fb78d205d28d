/*
 * Describes a brand as the server delivers it: descriptive text, images, social profile links, its
 * restaurants and menu items, and promotion counts in the nested PromoCount. Most fields are
 * public and read directly. The four optional flags and the age text are private, each with a
 * getter and setter. Brand and PromoCount are Serializable so a Brand can travel whole through
 * Java serialization.
 */
package ru.quarorel.dpsorder.server.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import ru.quarorel.dpsorder.model.BrandItemModel;

public class Brand implements Serializable {

    public String name;
    public String website;
    public String description;
    public String logo;
    public String image;
    /**
     * Starts at -1, so a brand built without a distance keeps -1 rather than 0, and callers can
     * tell a missing distance from a zero one.
     */
    public float distance = -1;
    public String id;
    public String label;
    public List<TypeSearch> types;
    public PromoCount promo_count;
    public String short_description;

    public List<Restaurant> restaurants;

    public List<BrandItemModel> menu_items;

    public String profile_vk;
    public String profile_facebook;
    public String profile_ok;
    public String profile_instagram;
    public String profile_twitter;

    public int order_by;

    public boolean with_delivery;

    public boolean to_restaurant;

    /**
     * These are Boolean wrappers rather than boolean, so a key missing from the JSON leaves null.
     * The getters pass that null on, and unboxing it in a condition throws NullPointerException.
     */
    @SerializedName("is_age_limit")
    private Boolean isAgeLimit;

    @SerializedName("is_label_active")
    private Boolean isLabelActive;

    @SerializedName("is_points")
    private Boolean isPoints;

    @SerializedName("age_limit_text")
    private String ageLimitText;

    public static class PromoCount implements Serializable {

        public int events;
        public int actions;
        public String events_title;
        public String action_title;
    }

    public Boolean getAgeLimit() {
        return isAgeLimit;
    }

    public void setAgeLimit(Boolean ageLimit) {
        isAgeLimit = ageLimit;
    }

    public String getAgeLimitText() {
        return ageLimitText;
    }

    public void setAgeLimitText(String ageLimitText) {
        this.ageLimitText = ageLimitText;
    }

    public Boolean getLabelActive() {
        return isLabelActive;
    }

    public void setLabelActive(Boolean labelActive) {
        isLabelActive = labelActive;
    }

    public Boolean getPoints() {
        return isPoints;
    }

    public void setPoints(Boolean points) {
        isPoints = points;
    }
}
