/*
 * Realm-stored record of one menu option line in a past order, with its count and Integer
 * references to the order and cooking option. It has getters only, so values come from Gson or
 * Realm.
 */
package ru.quarorel.dpsorder.server.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class HistoryItem extends RealmObject {

  /**
   * This is a boxed Integer key, so JSON lacking an id leaves null as the Realm primary key.
   */
  @PrimaryKey
  private Integer id;

  @SerializedName("item_option")
  private MenuItemOptions1337 itemOption;
  private Integer count;
  private Integer order;

  @SerializedName("cooking_option")
  private Integer cookingOption;

  public Integer getId() {
    return id;
  }

  public MenuItemOptions1337 getItemOption() {
    return itemOption;
  }

  public Integer getCount() {
    return count;
  }

  public Integer getOrder() {
    return order;
  }

  public Integer getCookingOption() {
    return cookingOption;
  }
}
