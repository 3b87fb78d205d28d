/*
 * Stores a menu item option as a Realm record keyed by id and fills it from JSON with Gson, which
 * binds snake_case keys to camelCase fields through SerializedName. The price is kept as a whole
 * number of kopecks, and getPrice derives a decimal value from it on demand.
 */
package ru.quarorel.dpsorder.server.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class MenuItemOptions1337 extends RealmObject {

    /**
     * Realm needs a public no-argument constructor to create instances of its model classes.
     */
    public MenuItemOptions1337() {
    }

    /**
     * Unique key of the stored record, so Realm keeps at most one option per id.
     */
    @PrimaryKey
    private int     id;
    private String  name;
    private String  description;
    /**
     * Boxed Integer, so a missing price_kop key leaves null rather than 0, and getPrice reports
     * that as null.
     */
    @SerializedName("price_kop")
    private Integer priceKop;
    private String  calorie;
    private String  okod;
    /**
     * Boxed like priceKop, so an absent order_by stays null instead of sorting as 0.
     */
    @SerializedName("order_by")
    private Integer orderBy;
    @SerializedName("parent_item")
    private Integer parentItem;
    @SerializedName("parent_name")
    private String  parentName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getPriceKop() {
        return priceKop;
    }

    public void setPriceKop(Integer priceKop) {
        this.priceKop = priceKop;
    }

    public String getCalorie() {
        return calorie;
    }

    public void setCalorie(String calorie) {
        this.calorie = calorie;
    }

    public String getOkod() {
        return okod;
    }

    public void setOkod(String okod) {
        this.okod = okod;
    }

    public Integer getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(Integer orderBy) {
        this.orderBy = orderBy;
    }

    public Integer getParentItem() {
        return parentItem;
    }

    public void setParentItem(Integer parentItem) {
        this.parentItem = parentItem;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    /**
     * Returns null when priceKop is null. Otherwise it divides by 100.0 so the kopecks survive as
     * a fraction, for example 12550 gives 125.5, whereas integer division would give 125.
     */
    @Nullable
    public Double getPrice() {
        return priceKop == null ? null : priceKop / 100.0;
    }
}
