package ru.quarorel.dpsorder.server.model;

import com.google.gson.annotations.SerializedName;

/**
 * When the server last changed its menu and its promotions. The app compares these stamps with
 * the ones it saved (LastTimeUpdateRealm) and downloads again only when they differ, so they are
 * compared as text and never parsed.
 */
public class LastTimeUpdate {

    @SerializedName("menu_last_time")
    private String menuLastTime;

    @SerializedName("promo_last_time")
    private String promoLastTime;

    public String getMenuLastTime() {
        return menuLastTime;
    }

    public void setMenuLastTime(String menuLastTime) {
        this.menuLastTime = menuLastTime;
    }

    public String getPromoLastTime() {
        return promoLastTime;
    }

    public void setPromoLastTime(String promoLastTime) {
        this.promoLastTime = promoLastTime;
    }
}
