/*
 * Holds one menu ingredient as a Realm-stored object that Gson fills from JSON. It stores names
 * and descriptions in several languages, an image source, an ordering value and a price in
 * kopecks. getPrice converts that price to rubles for display. Apart from getPrice, the members
 * are plain getters and setters over fields that Realm persists.
 */
package ru.quarorel.dpsorder.server.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class MenuItemIngredient1337 extends RealmObject
{
    /**
     * Realm keeps id unique among stored ingredients.
     */
    @PrimaryKey
    private int id;
    private String name;
    @SerializedName("name_ru")
    private String nameRu;
    @SerializedName("name_en")
    private String nameEn;
    private String description;
    @SerializedName("description_ru")
    private String descriptionRu;
    @SerializedName("description_en")
    private String descriptionEn;
    /**
     * The price is stored as whole kopecks in a boxed Integer, so a missing "price_kop" key leaves
     * it null rather than zero.
     */
    @SerializedName("price_kop")
    private Integer priceKop;
    private String src;
    private String okod;
    @SerializedName("order_by")
    private Integer orderBy;
    @SerializedName("modified_date")
    private String modifiedDate;
    /**
     * Kept as an Integer here, while MenuCategoryItem1337 stores its brand as a String, so the two
     * cannot be compared directly.
     */
    private Integer brand;

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getNameRu()
    {
        return nameRu;
    }

    public void setNameRu(String nameRu)
    {
        this.nameRu = nameRu;
    }

    public String getNameEn()
    {
        return nameEn;
    }

    public void setNameEn(String nameEn)
    {
        this.nameEn = nameEn;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDescriptionRu()
    {
        return descriptionRu;
    }

    public void setDescriptionRu(String descriptionRu)
    {
        this.descriptionRu = descriptionRu;
    }

    public String getDescriptionEn()
    {
        return descriptionEn;
    }

    public void setDescriptionEn(String descriptionEn)
    {
        this.descriptionEn = descriptionEn;
    }

    public Integer getPriceKop()
    {
        return priceKop;
    }

    public void setPriceKop(Integer priceKop)
    {
        this.priceKop = priceKop;
    }

    public String getSrc()
    {
        return src;
    }

    public void setSrc(String src)
    {
        this.src = src;
    }

    public String getOkod()
    {
        return okod;
    }

    public void setOkod(String okod)
    {
        this.okod = okod;
    }

    public Integer getOrderBy()
    {
        return orderBy;
    }

    public void setOrderBy(Integer orderBy)
    {
        this.orderBy = orderBy;
    }

    public String getModifiedDate()
    {
        return modifiedDate;
    }

    public void setModifiedDate(String modifiedDate)
    {
        this.modifiedDate = modifiedDate;
    }

    public Integer getBrand()
    {
        return brand;
    }

    public void setBrand(Integer brand)
    {
        this.brand = brand;
    }

    /**
     * Divides by 100.0 so the result is a floating-point ruble amount: 12950 kopecks gives 129.5,
     * and a null priceKop gives null instead of throwing during unboxing.
     */
    @Nullable
    public Double getPrice()
    {
        return getPriceKop() == null ? null : getPriceKop() / 100.0;
    }
}
