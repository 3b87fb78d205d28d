package ru.quarorel.dpsorder.server.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

/**
 * One past order of the account, as the server sends it and Realm stores it. Its lines are
 * HistoryItem objects; the added ingredients of all lines come in one list, each naming its line
 * through orderItem.
 */
public class HistoryModel extends RealmObject {

    /**
     * Primary key: setHistory upserts by it and getHistoryOrder finds by it.
     */
    @PrimaryKey
    private Integer id;

    /**
     * Order status code. Orders with status 10 are not kept in the history.
     */
    private int status;

    private String phone;
    private String username;

    /**
     * When the order was placed, "yyyy-MM-dd HH:mm" as the server sends it.
     */
    @SerializedName("date")
    private String date;

    /**
     * Delivery address, or the restaurant of a pickup order.
     */
    @SerializedName("address")
    private String address;

    /**
     * The order's sum in kopecks as the server counted it; null when not sent.
     */
    @SerializedName("sum_kop")
    private Integer sumKop;

    @SerializedName("order_item_options")
    private RealmList<HistoryItem> orderItemOptions;

    @SerializedName("order_item_ingredients")
    private RealmList<HistoryIngredient> orderItemIngredients;

    public Integer getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public String getPhone() {
        return phone;
    }

    public String getUsername() {
        return username;
    }

    public String getDate() {
        return date;
    }

    public String getAddress() {
        return address;
    }

    public Integer getSumKop() {
        return sumKop;
    }

    /**
     * Never null: an order sent without lines gives a new empty list, not stored in the order.
     */
    public List<HistoryItem> getOrderItemOptions() {
        if (orderItemOptions == null) {
            return new ArrayList<>();
        }
        return orderItemOptions;
    }

    /**
     * Copies the lines into a new RealmList in the same order; later changes to the argument do not
     * reach the order. Null leaves the order without lines.
     */
    public void setOrderItemOptions(List<HistoryItem> orderItemOptions) {
        RealmList<HistoryItem> lines = new RealmList<>();
        if (orderItemOptions != null) {
            lines.addAll(orderItemOptions);
        }
        this.orderItemOptions = lines;
    }

    /**
     * The ingredients added to the line with the given HistoryItem id, in the order the server
     * sent them. Empty, never null, when the line has none or the id is null.
     */
    public List<HistoryIngredient> getIngredientsForItem(Integer itemId) {
        List<HistoryIngredient> result = new ArrayList<>();
        if (itemId == null || orderItemIngredients == null) {
            return result;
        }
        for (HistoryIngredient ingredient : orderItemIngredients) {
            if (ingredient != null && itemId.equals(ingredient.getOrderItem())) {
                result.add(ingredient);
            }
        }
        return result;
    }
}
