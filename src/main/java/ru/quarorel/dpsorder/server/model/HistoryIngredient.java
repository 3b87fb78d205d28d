/*
 * Realm-stored record of an ingredient within a past order, filled from JSON through Gson. It
 * offers getters only, so its values come from deserialization or from Realm.
 */
package ru.quarorel.dpsorder.server.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class HistoryIngredient extends RealmObject {

  @PrimaryKey
  private Integer id;

  /**
   * The JSON key keeps the spelling item_ingridient, and correcting it here would stop the nested
   * ingredient from being read.
   */
  @SerializedName("item_ingridient")
  private MenuItemIngredient1337 itemIngredient;
  private Integer count;
  private Integer order;

  @SerializedName("order_item")
  private Integer orderItem;

  @SerializedName("item_option")
  private Integer itemOption;

  public Integer getId() {
    return id;
  }

  public MenuItemIngredient1337 getItemIngredient() {
    return itemIngredient;
  }

  public Integer getCount() {
    return count;
  }

  public Integer getOrder() {
    return order;
  }

  public Integer getOrderItem() {
    return orderItem;
  }

  public Integer getItemOption() {
    return itemOption;
  }
}
