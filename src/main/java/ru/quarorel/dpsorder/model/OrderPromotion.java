package ru.quarorel.dpsorder.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A promotion as the order sends it, in the "actions" JSON: the promotion id and one of its
 * dishes, with the same keys the order check uses ("action_id", "action_item_id").
 */
public class OrderPromotion {

    @SerializedName("action_id")
    private int actionId;
    /**
     * Menu item id of the promotion dish. Null (and left out of the JSON) for a promotion that
     * brings no dishes, such as a discount on the whole order.
     */
    @SerializedName("action_item_id")
    @Nullable
    private Integer actionItemId;

    private OrderPromotion(int actionId, @Nullable Integer actionItemId) {
        this.actionId = actionId;
        this.actionItemId = actionItemId;
    }

    /**
     * One entry per dish of each basket promotion, or a single entry without a dish for a
     * promotion that has none. An empty set gives an empty list.
     */
    @NonNull
    public static List<OrderPromotion> buildOrderPromotions(@NonNull Collection<BasketPromotionModel> promotions) {
        List<OrderPromotion> result = new ArrayList<>();

        for (BasketPromotionModel promotion : promotions) {
            if (promotion.getSelectedDishes().isEmpty()) {
                result.add(new OrderPromotion(promotion.getPromotionId(), null));
                continue;
            }

            for (BasketProductModel dish : promotion.getSelectedDishes())
                result.add(new OrderPromotion(promotion.getPromotionId(), dish.getMenuItemId()));
        }

        return result;
    }
}
