/*
 * Realm record for a menu label, filled from JSON where the colours and sort order come under
 * snake_case keys.
 */
package ru.quarorel.dpsorder.server.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class MenuLabel1337 extends RealmObject {
    @SerializedName("background_color")
    public String backgroundColor;
    @SerializedName("text_color")
    public String textColor;
    public String text;
    @SerializedName("order_by")
    public Integer orderBy;

    public MenuLabel1337() {
    }
}
