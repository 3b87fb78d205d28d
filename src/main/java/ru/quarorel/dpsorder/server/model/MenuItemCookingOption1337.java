/*
 * Holds one cooking option of a menu item as a Realm-stored object that Gson fills from JSON,
 * mapping snake_case keys such as is_main and order_by onto fields. It carries names in several
 * languages, a main flag, a calorie string, an ordering value and an integer item reference, all
 * exposed through plain getters and setters.
 */
package ru.quarorel.dpsorder.server.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class MenuItemCookingOption1337 extends RealmObject {
	/**
	 * Realm keeps id unique among stored cooking options.
	 */
	@PrimaryKey
	private int id;
	private String name;
	@SerializedName("name_ru")
	private String nameRu;
	@SerializedName("name_en")
	private String nameEn;
	@SerializedName("is_main")
	private Boolean isMain;
	private String calorie;
	@SerializedName("order_by")
	private Integer orderBy;
	@SerializedName("modified_date")
	private String modifiedDate;
	/**
	 * Read from the JSON key "item" and kept as a boxed Integer, so it is null when the key is
	 * absent.
	 */
	private Integer item;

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

	public String getNameRu() {
		return nameRu;
	}

	public void setNameRu(String nameRu) {
		this.nameRu = nameRu;
	}

	public String getNameEn() {
		return nameEn;
	}

	public void setNameEn(String nameEn) {
		this.nameEn = nameEn;
	}

	public Boolean getMain() {
		return isMain;
	}

	public void setMain(Boolean main) {
		isMain = main;
	}

	public String getCalorie() {
		return calorie;
	}

	public void setCalorie(String calorie) {
		this.calorie = calorie;
	}

	public Integer getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(Integer orderBy) {
		this.orderBy = orderBy;
	}

	public String getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(String modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public Integer getItem() {
		return item;
	}

	public void setItem(Integer item) {
		this.item = item;
	}
}
