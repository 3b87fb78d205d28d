package ru.quarorel.dpsorder.server.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One condition of a promotion. Type 0 asks for an order sum of at least minSum; the other types
 * ask for dishes, named by item, itemOption, category and size. getPromotionCondition finds a
 * condition by its id, and the fixed-price sets of BasketModel1337 tell conditions apart by it.
 */
public class PromotionConditions extends RealmObject {

    @PrimaryKey
    private int id;

    private int type;

    /**
     * Minimum order sum in hundredths: 150000 means 1500.
     */
    @SerializedName("min_sum")
    private int minSum;

    /**
     * Pieces of the condition's dishes that make one set.
     */
    @SerializedName("promo_quantity")
    private int promoQuantity;

    /**
     * Menu item (dish) id, or null when the condition does not name a dish.
     */
    private Integer item;

    @SerializedName("item_option")
    private Integer itemOption;

    /**
     * Menu category id, or null when the condition does not name a category.
     */
    private Integer category;

    /**
     * Size key of the dish, as in MenuCategoryItem1337 (e.g. "small_half"), or null for any size.
     */
    private String size;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getMinSum() {
        return minSum;
    }

    public int getPromoQuantity() {
        return promoQuantity;
    }

    public Integer getItem() {
        return item;
    }

    public Integer getItemOption() {
        return itemOption;
    }

    public Integer getCategory() {
        return category;
    }

    public String getSize() {
        return size;
    }
}
