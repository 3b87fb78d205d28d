/*
 * Realm-persisted menu category read from JSON through Gson. It holds display text, icon and
 * background sources, cuisine, all, favorites, active and pickup-only flags, a sort position, and
 * its MenuCategoryItem1337 entries. Every field has a plain getter and setter pair. setItems alone
 * converts its argument, turning any List into the RealmList that Realm needs for a to-many field.
 */
package ru.quarorel.dpsorder.server.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.List;

public class MenuCategory1337 extends RealmObject {

  /**
   * Realm primary key, so one Realm holds at most one category per id. As a primitive int it
   * becomes 0 when the JSON has no id.
   */
  @PrimaryKey
  private int id;

  private String name;
  /**
   * parent and brand are Integer values rather than nested objects, and they stay null when
   * absent.
   */
  private Integer parent;
  private Integer brand;
  private String description;

  /**
   * The flags are Boolean wrappers, so an absent key yields null, and callers unboxing getCuisine,
   * getAll and the like must allow for it.
   */
  @SerializedName("is_cuisine")
  private Boolean isCuisine;

  @SerializedName("cuisine_icon_src")
  private String cuisineIconSrc;

  private String label;

  @SerializedName("icon_src")
  private String iconSrc;

  @SerializedName("background_src")
  private String backgroundSrc;

  @SerializedName("is_all")
  private Boolean isAll;

  @SerializedName("is_favorites")
  private Boolean isFavorites;

  @SerializedName("default_icon")
  private String defaultIcon;

  @SerializedName("order_by")
  private Integer orderBy;

  @SerializedName("is_active")
  private Boolean isActive;

  @SerializedName("is_only_pickup")
  private Boolean isOnlyPickup;

  /**
   * Realm keeps to-many links only as a RealmList, which is why setItems cannot simply store a
   * plain List.
   */
  private RealmList<MenuCategoryItem1337> items;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Integer getParent() {
    return parent;
  }

  public void setParent(Integer parent) {
    this.parent = parent;
  }

  public Integer getBrand() {
    return brand;
  }

  public void setBrand(Integer brand) {
    this.brand = brand;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Boolean getCuisine() {
    return isCuisine;
  }

  public void setCuisine(Boolean cuisine) {
    isCuisine = cuisine;
  }

  public String getCuisineIconSrc() {
    return cuisineIconSrc;
  }

  public void setCuisineIconSrc(String cuisineIconSrc) {
    this.cuisineIconSrc = cuisineIconSrc;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getIconSrc() {
    return iconSrc;
  }

  public void setIconSrc(String iconSrc) {
    this.iconSrc = iconSrc;
  }

  public String getBackgroundSrc() {
    return backgroundSrc;
  }

  public void setBackgroundSrc(String backgroundSrc) {
    this.backgroundSrc = backgroundSrc;
  }

  public Boolean getAll() {
    return isAll;
  }

  public void setAll(Boolean all) {
    isAll = all;
  }

  public Boolean getFavorites() {
    return isFavorites;
  }

  public void setFavorites(Boolean favorites) {
    isFavorites = favorites;
  }

  public String getDefaultIcon() {
    return defaultIcon;
  }

  public void setDefaultIcon(String defaultIcon) {
    this.defaultIcon = defaultIcon;
  }

  public Integer getOrderBy() {
    return orderBy;
  }

  public void setOrderBy(Integer orderBy) {
    this.orderBy = orderBy;
  }

  public Boolean getActive() {
    return isActive;
  }

  public void setActive(Boolean active) {
    isActive = active;
  }

  public List<MenuCategoryItem1337> getItems() {
    return items;
  }

  public void setItems(List<MenuCategoryItem1337> items) {
    // Copies the elements through an array into a new RealmList, so later changes to the passed
    // list do not reach this category. An empty list gives an empty RealmList, and a null list
    // throws NullPointerException.
    this.items = new RealmList<>(items.toArray(new MenuCategoryItem1337[0]));
  }

  public Boolean getOnlyPickup() {
    return isOnlyPickup;
  }

  public void setOnlyPickup(Boolean onlyPickup) {
    isOnlyPickup = onlyPickup;
  }
}
