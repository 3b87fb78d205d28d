package ru.quarorel.dpsorder.server.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * A bonus dish of a promotion and the price it gets in the basket. It has no primary key: it is
 * stored inside its promotion and cleared together with it. The field "item" is named in the
 * RealmManager query "promoDishes.item".
 */
public class PromotionPrice extends RealmObject {

    /**
     * Menu item (dish) id.
     */
    private Integer item;

    @SerializedName("item_option")
    private Integer itemOption;

    @SerializedName("cooking_option")
    private Integer cookingOption;

    /**
     * How the dish is priced: null or 0 sells it for promoPrice, 1 takes fixSumDiscount off its
     * option price, 2 takes percentDiscount percent off it.
     */
    @SerializedName("result_action")
    private Integer resultAction;

    /**
     * Amounts in hundredths (kopecks): a promoPrice of 4900 is 49.0. Missing keys read as 0.
     */
    @SerializedName("promo_price")
    private int promoPrice;

    @SerializedName("fix_sum_discount")
    private int fixSumDiscount;

    @SerializedName("percent_discount")
    private int percentDiscount;

    public Integer getItem() {
        return item;
    }

    public Integer getItemOption() {
        return itemOption;
    }

    public Integer getCookingOption() {
        return cookingOption;
    }

    public Integer getResultAction() {
        return resultAction;
    }

    public int getPromoPrice() {
        return promoPrice;
    }

    public int getFixSumDiscount() {
        return fixSumDiscount;
    }

    public int getPercentDiscount() {
        return percentDiscount;
    }
}
