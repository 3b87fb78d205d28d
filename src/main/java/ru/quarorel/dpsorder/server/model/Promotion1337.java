package ru.quarorel.dpsorder.server.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.List;

/**
 * A promotion as the server sends it and Realm stores it. Gson fills it from snake_case JSON keys.
 * RealmManager queries the Java field names "id", "type", "orderBy" and "promoDishes.item", so
 * those fields must keep their names.
 */
public class Promotion1337 extends RealmObject {

    /**
     * Primary key: savePromotionToDB upserts by it and getPromotion finds by it.
     */
    @PrimaryKey
    private int id;

    /**
     * 1 and 2 are stocks (actions), 0 and 3 are events. Only type 2 carries dishes to pick.
     */
    private int type;

    private String name;
    private String description;
    private String phone;
    private String thumbnail;

    /**
     * Free text shown under an event's name, e.g. "12 June, 19:00".
     */
    @SerializedName("date_event")
    private String dateEvent;
    private String date;

    /**
     * ISO date strings, read with joda's DateTime. Null means no bound.
     */
    @SerializedName("date_start")
    private String dateStart;
    @SerializedName("date_stop")
    private String dateStop;

    @SerializedName("order_by")
    private Integer orderBy;
    private int position;

    /**
     * Ids of the brands the promotion belongs to. Null when the server sends none.
     */
    private RealmList<Integer> brands;

    @SerializedName("show_basket")
    private boolean showBasket;
    @SerializedName("one_time")
    private boolean oneTime;
    @SerializedName("register_bonus")
    private boolean registerBonus;
    private boolean promocode;

    /**
     * What the promotion does to the whole order once its conditions hold: 2 takes
     * fixSumDiscount off the order, 3 takes percentDiscount percent off the order, 4 takes
     * fixSumDiscount off each dish that meets a condition, 5 takes percentDiscount percent off
     * those dishes, and 6 sells each full set of condition dishes for fixPrice. Null means none.
     */
    @SerializedName("result_action")
    private Integer resultAction;
    /**
     * Amounts in hundredths (kopecks), e.g. 15000 is 150.0.
     */
    @SerializedName("fix_sum_discount")
    private Integer fixSumDiscount;
    @SerializedName("percent_discount")
    private Integer percentDiscount;
    @SerializedName("fix_price")
    private Integer fixPrice;

    /**
     * How sets are counted for result action 6: 0 makes a set from the dishes of one condition,
     * 1 needs every condition met and counts the fewest sets among them.
     */
    @SerializedName("condition_type")
    private int conditionType;

    private RealmList<PromotionConditions> conditions;

    /**
     * Bonus dishes the promotion adds to the basket, each with its promotion price.
     */
    @SerializedName("promo_dishes")
    private RealmList<PromotionPrice> promoDishes;

    private RealmList<PromotionPicture> pictures;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPhone() {
        return phone;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getDateEvent() {
        return dateEvent;
    }

    public String getDate() {
        return date;
    }

    public String getDateStart() {
        return dateStart;
    }

    public String getDateStop() {
        return dateStop;
    }

    public Integer getOrderBy() {
        return orderBy;
    }

    /**
     * Never null: a missing "position" reads as 0.
     */
    public Integer getPosition() {
        return position;
    }

    public List<Integer> getBrands() {
        return brands;
    }

    public boolean getShowBasket() {
        return showBasket;
    }

    public boolean getOneTime() {
        return oneTime;
    }

    public boolean getRegisterBonus() {
        return registerBonus;
    }

    public boolean getPromocode() {
        return promocode;
    }

    public Integer getResultAction() {
        return resultAction;
    }

    public Integer getFixSumDiscount() {
        return fixSumDiscount;
    }

    public Integer getPercentDiscount() {
        return percentDiscount;
    }

    public Integer getFixPrice() {
        return fixPrice;
    }

    public int getConditionType() {
        return conditionType;
    }

    /**
     * Null when the server sends no "conditions".
     */
    public List<PromotionConditions> getConditions() {
        return conditions;
    }

    public List<PromotionPrice> getPromoDishes() {
        return promoDishes;
    }

    public List<PromotionPicture> getPictures() {
        return pictures;
    }
}
