/*
 * Holds one menu item as a Realm-stored object whose fields Gson fills from JSON, with snake_case
 * keys mapped by @SerializedName and all other fields matched by their own names. It links to its
 * size and price options, ingredients, cooking options and labels through RealmLists, and Realm
 * supplies a backlink to the categories that contain it. getPrice and getSizeName both read from
 * getDefaultOption, which picks the option named "default" or else the first option. getLabels
 * returns the labels sorted by their orderBy value, and getProduct hands the id to
 * BasketProductModel.
 */
package ru.quarorel.dpsorder.server.model;

import androidx.annotation.Nullable;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.Ignore;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.quarorel.dpsorder.model.BasketProductModel;
import ru.quarorel.dpsorder.utils.Logger;
import ru.quarorel.dpsorder.utils.Utils;

public class MenuCategoryItem1337 extends RealmObject
{
	/**
	 * Realm keeps id unique across stored items, so it is the key that identifies this item in the
	 * table.
	 */
	@PrimaryKey
	private int id;
	private RealmList<MenuItemOptions1337> options;
	private RealmList<MenuItemIngredient1337> ingredients;
	@SerializedName("cooking_options")
	private RealmList<MenuItemCookingOption1337> cookingOptions;
	@SerializedName("label")
	private RealmList<MenuLabel1337> labels;
	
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
	@SerializedName("extra_description")
	private String extraDescription;
	private String src;
	/**
	 * Boxed Boolean and Integer fields stay null when their JSON key is missing, so callers must
	 * check for null before unboxing.
	 */
	@SerializedName("is_addorder_list")
	private Boolean isAddOrderList;
	@SerializedName("is_active")
	private Boolean isActive;
	@SerializedName("is_only_pickup")
	private Boolean isOnlyPickup;
	@SerializedName("order_by")
	private Integer orderBy;
	@SerializedName("min_order")
	private Integer minOrder;
	private String calorie;
	@SerializedName("modified_date")
	private String modifiedDate;
	private String okod;
	private String brand;
	@SerializedName("parent_menu")
	private Integer parentMenu;
	@SerializedName("try_also")
	private RealmList<Integer> tryAlso;
	
	/**
	 * Realm fills this backlink with every MenuCategory1337 whose "items" list holds this item. It
	 * stays null on an object that Realm does not manage, and Realm requires the field to be
	 * final.
	 */
	@LinkingObjects("items")
	private final RealmResults<MenuCategory1337> parentCategories = null;
	
	/**
	 * getDefaultOption compares option names against this value, and SIZE_L_2 is built from it,
	 * giving "default_half".
	 */
	public static final String DEFAULT = "default";
	@Ignore
	private static final String DEFAULT_SIZE = DEFAULT;
	public static final String SIZE_L = "large";
	public static final String SIZE_L_2 = DEFAULT + "_half";
	public static final String SIZE_M = "small";
	public static final String SIZE_M_2 = SIZE_M + "_half";
	
	public MenuCategoryItem1337()
	{
	}
	
	public int getId()
	{
		return this.id;
	}
	
	public void setId(int id)
	{
		this.id = id;
	}
	
	public List<MenuItemOptions1337> getOptions()
	{
		return options;
	}
	
	public void setOptions(RealmList<MenuItemOptions1337> options)
	{
		this.options = options;
	}
	
	public List<MenuItemIngredient1337> getIngredients()
	{
		return ingredients;
	}
	
	public void setIngredients(RealmList<MenuItemIngredient1337> ingredients)
	{
		this.ingredients = ingredients;
	}
	
	public List<MenuItemCookingOption1337> getCookingOptions()
	{
		return cookingOptions;
	}
	
	public void setCookingOptions(RealmList<MenuItemCookingOption1337> cookingOptions)
	{
		this.cookingOptions = cookingOptions;
	}
	
	/**
	 * labels must be non-null, or the isManaged call throws.
	 */
	public List<MenuLabel1337> getLabels()
	{
		if (labels.isManaged()) {
			// On a managed list Realm sorts by the stored "orderBy" field, and the copy into an
			// ArrayList gives callers a plain list in place of live query results.
			RealmResults<MenuLabel1337> sortedLabels = labels.sort("orderBy");  // non-null
			return new ArrayList<>(sortedLabels.subList(0, sortedLabels.size()));
		} else {
			// An unmanaged list is sorted in place, so the field itself is reordered and that same
			// list is returned.
			Collections.sort(labels, new Comparator<MenuLabel1337>()
			{
				@Override
				public int compare(MenuLabel1337 o1, MenuLabel1337 o2)
				{
					return o1.orderBy - o2.orderBy;
				}
			});
			return labels;
		}
	}
	
	public void setLabels(RealmList<MenuLabel1337> labels)
	{
		this.labels = labels;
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
	
	public String getExtraDescription()
	{
		return extraDescription;
	}
	
	public void setExtraDescription(String extraDescription)
	{
		this.extraDescription = extraDescription;
	}
	
	public String getSrc()
	{
		return src;
	}
	
	public void setSrc(String src)
	{
		this.src = src;
	}
	
	public Boolean getAddOrderList()
	{
		return isAddOrderList;
	}
	
	public void setAddOrderList(Boolean addOrderList)
	{
		isAddOrderList = addOrderList;
	}
	
	public Boolean getActive()
	{
		return isActive;
	}
	
	public void setActive(Boolean active)
	{
		isActive = active;
	}
	
	public Integer getOrderBy()
	{
		return orderBy;
	}
	
	public void setOrderBy(Integer orderBy)
	{
		this.orderBy = orderBy;
	}
	
	public Integer getMinOrder()
	{
		return minOrder;
	}
	
	public void setMinOrder(Integer minOrder)
	{
		this.minOrder = minOrder;
	}
	
	public String getCalorie()
	{
		return calorie;
	}
	
	public void setCalorie(String calorie)
	{
		this.calorie = calorie;
	}
	
	public String getModifiedDate()
	{
		return modifiedDate;
	}
	
	public void setModifiedDate(String modifiedDate)
	{
		this.modifiedDate = modifiedDate;
	}
	
	public String getOkod()
	{
		return okod;
	}
	
	public void setOkod(String okod)
	{
		this.okod = okod;
	}
	
	public String getBrand()
	{
		return brand;
	}
	
	public void setBrand(String brand)
	{
		this.brand = brand;
	}
	
	public Integer getParentMenu()
	{
		return parentMenu;
	}
	
	public void setParentMenu(Integer parentMenu)
	{
		this.parentMenu = parentMenu;
	}
	
	public RealmList<Integer> getTryAlso()
	{
		return tryAlso;
	}
	
	public void setTryAlso(RealmList<Integer> tryAlso)
	{
		this.tryAlso = tryAlso;
	}
	
	/**
	 * Converts the default option's kopeck price to rubles, so a priceKop of 45000 returns 450.0.
	 * It returns null when there are no options or the price is null, and any exception is logged
	 * and also yields null.
	 */
	@Nullable
	public Double getPrice()
	{
		try {
			MenuItemOptions1337 option = getDefaultOption();
			if (option != null) {
				Integer priceKop = option.getPriceKop();
				return priceKop == null ? null : priceKop / 100.0;
			}
		} catch (Exception e) {
			Logger.w("DPSO", e);
		}
		
		return null;
	}
	
	/**
	 * Returns the default option's description as the size label, or null when there is no option
	 * or reading it fails.
	 */
	@Nullable
	public String getSizeName()
	{
		try {
			MenuItemOptions1337 option = getDefaultOption();
			if (option != null) {
				return option.getDescription();
			}
		} catch (Exception e) {
			Logger.w("DPSO", e);
		}
		
		return null;
	}
	
	// Option named "default", otherwise the first one
	@Nullable
	private MenuItemOptions1337 getDefaultOption()
	{
		// If an option's name is null, equals throws, and the catch logs the error and falls
		// through to the first-option fallback below.
		try {
			for (MenuItemOptions1337 option : getOptions()) {
				if (option.getName().equals(DEFAULT)) {
					return option;
				}
			}
		} catch (Exception e) {
			Logger.w("DPSO", e);
		}
		
		// Falls back to the first option when no option is named "default", for example options
		// ["small", "large"] give "small"; the result is null only when Utils.isEmpty reports the
		// list empty.
		return Utils.isEmpty(getOptions()) ? null : getOptions().get(0);
	}
	
	/**
	 * Builds the analytics product from a basket model keyed by this item's id alone; no other
	 * field of this item is passed on.
	 */
	public Product getProduct()
	{
		return new BasketProductModel(id).getProduct();
	}
	
	/**
	 * True when the try_also list holds at least one entry by Utils.isEmpty's test.
	 */
	public boolean hasTryAlso()
	{
		return !Utils.isEmpty(getTryAlso());
	}
	
	public RealmResults<MenuCategory1337> getParentCategories()
	{
		return parentCategories;
	}
	
	public Boolean getOnlyPickup()
	{
		return isOnlyPickup;
	}
	
	public void setOnlyPickup(Boolean onlyPickup)
	{
		isOnlyPickup = onlyPickup;
	}
}
