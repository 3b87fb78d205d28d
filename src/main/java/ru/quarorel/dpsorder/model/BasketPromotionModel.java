package ru.quarorel.dpsorder.model;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * A promotion applied to the basket with the dishes it puts there. Two of them are equal when
 * they are for the same promotion id, so the basket's set holds each promotion once.
 */
public class BasketPromotionModel {

    private final int promotionId;
    private final List<BasketProductModel> selectedDishes = new ArrayList<>();

    public BasketPromotionModel(int promotionId) {
        this.promotionId = promotionId;
    }

    public int getPromotionId() {
        return promotionId;
    }

    /**
     * The promotion's dishes as they stand in the basket (the same objects, not copies).
     */
    @NonNull
    public List<BasketProductModel> getSelectedDishes() {
        return selectedDishes;
    }

    public void addDishes(@NonNull List<BasketProductModel> dishes) {
        selectedDishes.addAll(dishes);
    }

    public void clearDishes() {
        selectedDishes.clear();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof BasketPromotionModel))
            return false;

        return promotionId == ((BasketPromotionModel) o).promotionId;
    }

    @Override
    public int hashCode() {
        return promotionId;
    }
}
