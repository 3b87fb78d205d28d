/*
 * Stores and reads the app's local Realm data: saved server addresses, last-update times, brands,
 * promotions, menu categories and items, and order history. Each method opens the default Realm
 * instance on the calling thread, and every writer runs its own transaction. Readers either copy
 * values into plain objects before closing the instance, or return managed objects and live
 * results with the instance left open, so those results stay tied to that thread. The bulk savers
 * for brands, promotions, menu and history first call a private remover that clears the related
 * tables in its own committed transaction, then write the new list in a second one. History
 * filtering, the panel query and the sorted menu query narrow their results to the current brand
 * from Settings.
 */
package ru.quarorel.dpsorder.realm;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

import ru.quarorel.dpsorder.model.BrandItemModel;
import ru.quarorel.dpsorder.model.Cuisine;
import ru.quarorel.dpsorder.model.brand.BrandItemModelRealm;
import ru.quarorel.dpsorder.model.brand.BrandRealm;
import ru.quarorel.dpsorder.model.brand.CityRealm;
import ru.quarorel.dpsorder.model.brand.PromoCountRealm;
import ru.quarorel.dpsorder.model.brand.RestaurantImageRealm;
import ru.quarorel.dpsorder.model.brand.RestaurantRealm;
import ru.quarorel.dpsorder.model.brand.TypeSearchRealm;
import ru.quarorel.dpsorder.model.menuRealm.LastTimeUpdateRealm;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.server.model.City;
import ru.quarorel.dpsorder.server.model.HistoryIngredient;
import ru.quarorel.dpsorder.server.model.HistoryItem;
import ru.quarorel.dpsorder.server.model.HistoryModel;
import ru.quarorel.dpsorder.server.model.LastTimeUpdate;
import ru.quarorel.dpsorder.server.model.MenuCategory1337;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem1337;
import ru.quarorel.dpsorder.server.model.MenuItemCookingOption1337;
import ru.quarorel.dpsorder.server.model.MenuItemIngredient1337;
import ru.quarorel.dpsorder.server.model.MenuItemOptions1337;
import ru.quarorel.dpsorder.server.model.MenuLabel1337;
import ru.quarorel.dpsorder.server.model.Promotion1337;
import ru.quarorel.dpsorder.server.model.PromotionConditions;
import ru.quarorel.dpsorder.server.model.PromotionPicture;
import ru.quarorel.dpsorder.server.model.PromotionPrice;
import ru.quarorel.dpsorder.server.model.Restaurant;
import ru.quarorel.dpsorder.server.model.ServerAddress;
import ru.quarorel.dpsorder.server.model.TypeSearch;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.comparators.MenuCategoryItemComparator;

/**
 * Keeps no data of its own beyond the single instance; every result is read from the database at
 * call time.
 */
public class RealmManager {
    private static RealmManager instance = null;

    private RealmManager() {

    }

    /**
     * Creates the instance lazily under a lock on the class, so concurrent first calls still share
     * one object.
     */
    public static RealmManager getInstance() {
        synchronized (RealmManager.class) {
            if (instance == null) {
                instance = new RealmManager();
            }
        }

        return instance;
    }

    /**
     * Writes the whole list in one transaction; the instance can be closed afterwards because
     * nothing managed is handed back.
     */
    public void saveAddresses(final List<ServerAddress> list) {
        Realm realm = Realm.getDefaultInstance();

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                realm.insertOrUpdate(list);
            }
        });
        realm.close();
    }

    public void addAddress(final ServerAddress address) {
        Realm realm = Realm.getDefaultInstance();

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                realm.insertOrUpdate(address);
            }
        });
        realm.close();
    }

    /**
     * Removes every stored ServerAddress row, not only those from some list.
     */
    public void clearAddresses() {
        Realm realm = Realm.getDefaultInstance();

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                realm.delete(ServerAddress.class);
            }
        });
        realm.close();
    }

    /**
     * Returns live results that follow later writes to the table; the instance is not closed here,
     * so the results stay usable on the calling thread.
     */
    public RealmResults<ServerAddress> getAddresses1337() {
        Realm realm = Realm.getDefaultInstance();

        return realm.where(ServerAddress.class).findAll();
    }

    /**
     * Gives null when no row has this id; the returned object is managed and valid only while the
     * instance opened here stays open, on the same thread.
     */
    @Nullable
    public ServerAddress getAddress1337(final int id) {
        Realm realm = Realm.getDefaultInstance();

        return realm.where(ServerAddress.class).equalTo("id", id).findFirst();
    }

    /**
     * An unknown id leaves the table unchanged.
     */
    public void deleteAddress1337(final int id) {
        Realm realm = Realm.getDefaultInstance();

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                ServerAddress serverAddress = realm.where(ServerAddress.class).equalTo("id", id).findFirst();
                if (serverAddress != null) {
                    serverAddress.deleteFromRealm();
                }
            }
        });
        realm.close();
    }

    /**
     * Passed to saveLastUpdateTime to choose which stored update times it overwrites.
     */
    public enum LastTimeDB {
        BRAND,
        MENU,
        PROMO
    }

    /**
     * Keeps a single LastTimeUpdateRealm record: the first stored one is updated in place, or a
     * new one is created when the table is empty. Returns false when any step throws, after
     * rolling back the open transaction.
     */
    public boolean saveLastUpdateTime(LastTimeUpdate lastTimeUpdate, LastTimeDB... whereToSave) {
        Realm realm = null;

        try {
            realm = Realm.getDefaultInstance();

            realm.beginTransaction();

            // Found inside the transaction, so the setters below write straight to the stored row.
            LastTimeUpdateRealm lastTimeUpdateRealm = realm.where(LastTimeUpdateRealm.class).findFirst();
            if (lastTimeUpdateRealm == null) {
                lastTimeUpdateRealm = new LastTimeUpdateRealm();
            }

            // With a null lastTimeUpdate or no targets nothing is copied, yet an empty record is
            // still stored if none existed. Example: passing MENU alone sets the menu time and
            // leaves the stored promo time as it was.
            if (lastTimeUpdate != null) {
                for (LastTimeDB lastTimeDB : whereToSave) {
                    switch (lastTimeDB) {
                        case MENU:
                            lastTimeUpdateRealm.setMenuLastTime(lastTimeUpdate.getMenuLastTime());
                            break;
                        case PROMO:
                            lastTimeUpdateRealm.setPromoLastTime(lastTimeUpdate.getPromoLastTime());
                            break;
                    }
                }
            }

            // When no row existed, this stores the new unmanaged record; without it the fresh
            // object would never reach the database.
            realm.copyToRealm(lastTimeUpdateRealm);

            realm.commitTransaction();
        } catch (Exception e) {
            // The transaction may already be over if the commit itself threw, so it is cancelled
            // only while still open.
            if (realm != null && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            e.printStackTrace();
            return false;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }

        return true;
    }

    /**
     * After this, getLastUpdateTime returns null until saveLastUpdateTime runs again; an already
     * empty table also yields true.
     */
    public boolean removeLastUpdateTime() {
        Realm realm = null;

        try {
            realm = Realm.getDefaultInstance();

            realm.beginTransaction();

            LastTimeUpdateRealm lastTimeUpdateRealm = realm.where(LastTimeUpdateRealm.class).findFirst();

            if (lastTimeUpdateRealm != null) {
                lastTimeUpdateRealm.deleteFromRealm();
            }

            realm.commitTransaction();

            return true;
        } catch (Exception e) {
            if (realm != null && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            e.printStackTrace();
            return false;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Copies both times into a plain LastTimeUpdate while the instance is open, so the caller can
     * use it after close; null means either no record or a read failure.
     */
    public LastTimeUpdate getLastUpdateTime() {
        Realm realm = null;

        try {
            realm = Realm.getDefaultInstance();

            realm.beginTransaction();

            LastTimeUpdateRealm lastTimeUpdateRealm = realm.where(LastTimeUpdateRealm.class).findFirst();

            LastTimeUpdate lastTimeUpdate = null;

            if (lastTimeUpdateRealm != null) {
                lastTimeUpdate = new LastTimeUpdate();
                lastTimeUpdate.setPromoLastTime(lastTimeUpdateRealm.getPromoLastTime());
                lastTimeUpdate.setMenuLastTime(lastTimeUpdateRealm.getMenuLastTime());
            }

            realm.commitTransaction();

            return lastTimeUpdate;
        } catch (Exception e) {
            if (realm != null && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            e.printStackTrace();
            return null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Replaces all stored brands: removeBrands clears the old rows, then every brand is converted
     * and written in one transaction. Returns false if conversion or writing throws.
     */
    public boolean saveBrandsToDB(List<Brand> brandList) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();

            // removeBrands commits its own transaction and only prints its errors, so it has to
            // run before beginTransaction here, since Realm rejects a nested write transaction on
            // one thread; the old rows are already gone if the later write fails.
            removeBrands();

            realm.beginTransaction();

            for (Brand brand : brandList) {
                // BrandRealm.getRealmObject builds the stored form with this instance;
                // copyToRealmOrUpdate then writes it, replacing any row that shares its primary
                // key.
                realm.copyToRealmOrUpdate(BrandRealm.getRealmObject(realm, brand));
            }

            realm.commitTransaction();
        } catch (Exception e) {
            if (realm != null && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            e.printStackTrace();
            return false;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }

        return true;
    }

    /**
     * Realm does not delete linked objects together with their owner, so each brand-related table
     * is emptied explicitly in one transaction; a failure is printed and rolled back, and the
     * caller is not told.
     */
    private void removeBrands() {
        Realm realm = null;

        try {
            realm = Realm.getDefaultInstance();

            realm.beginTransaction();

            realm.where(PromoCountRealm.class).findAll().deleteAllFromRealm();
            realm.where(BrandItemModelRealm.class).findAll().deleteAllFromRealm();
            realm.where(RestaurantImageRealm.class).findAll().deleteAllFromRealm();
            realm.where(RestaurantRealm.class).findAll().deleteAllFromRealm();
            realm.where(BrandRealm.class).findAll().deleteAllFromRealm();

            realm.commitTransaction();
        } catch (Exception e) {
            if (realm != null && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            e.printStackTrace();
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Reads every stored brand and converts it into plain Brand objects before the instance
     * closes, so the returned list stays usable afterwards. An empty table gives an empty list;
     * any exception gives null.
     */
    public ArrayList<Brand> getBrandFromDB() {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();

            realm.beginTransaction();
            RealmResults<BrandRealm> list = realm.where(BrandRealm.class).findAll();
            // An unmanaged RealmList only holds references to the managed rows; cloneBrands reads
            // their fields while the instance is still open.
            RealmList<BrandRealm> realmList = new RealmList<>();
            realmList.addAll(list.subList(0, list.size()));

            realm.commitTransaction();

            return cloneBrands(realmList);
        } catch (Exception e) {
            if (realm != null && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            e.printStackTrace();
        } finally {
            if (realm != null) {
                realm.close();
            }
        }

        return null;
    }

    /**
     * Same replace-all order as saveBrandsToDB: removePromotions clears the promotion tables
     * first, then the whole list is written, replacing rows that share a primary key.
     */
    public boolean savePromotionToDB(List<Promotion1337> promotionList) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();

            removePromotions();

            realm.beginTransaction();

            realm.copyToRealmOrUpdate(promotionList);

            realm.commitTransaction();
        } catch (Exception e) {
            if (realm != null && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            e.printStackTrace();
            return false;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }

        return true;
    }

    /**
     * Empties the promotion table and the picture, price and condition tables, since these are not
     * removed along with their owners.
     */
    private void removePromotions() {
        Realm realm = null;

        try {
            realm = Realm.getDefaultInstance();

            realm.beginTransaction();

            realm.where(Promotion1337.class).findAll().deleteAllFromRealm();
            realm.where(PromotionPicture.class).findAll().deleteAllFromRealm();
            realm.where(PromotionPrice.class).findAll().deleteAllFromRealm();
            realm.where(PromotionConditions.class).findAll().deleteAllFromRealm();

            realm.commitTransaction();
        } catch (Exception e) {
            if (realm != null && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            e.printStackTrace();
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Returns live results of all stored promotions, usable on the calling thread.
     */
    public List<Promotion1337> getPromotionFromDB() {
        Realm realm = Realm.getDefaultInstance();

        Realm realmI = Realm.getDefaultInstance();
        RealmResults<Promotion1337> realmList = realmI.where(Promotion1337.class).findAll();
        // realmI stays open for the live results.
        realm.close();

        return realmList;
    }

    /**
     * Clears every menu table, from items with their options, cooking options and ingredients to
     * categories and labels, in one transaction; errors are printed and rolled back.
     */
    private void removeMenu() {
        Realm realm = null;

        try {
            realm = Realm.getDefaultInstance();

            realm.beginTransaction();

            realm.where(MenuCategoryItem1337.class).findAll().deleteAllFromRealm();
            realm.where(MenuItemCookingOption1337.class).findAll().deleteAllFromRealm();
            realm.where(MenuItemIngredient1337.class).findAll().deleteAllFromRealm();
            realm.where(MenuItemOptions1337.class).findAll().deleteAllFromRealm();
            realm.where(MenuCategory1337.class).findAll().deleteAllFromRealm();
            realm.where(MenuLabel1337.class).findAll().deleteAllFromRealm();

            realm.commitTransaction();
        } catch (Exception e) {
            if (realm != null && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            e.printStackTrace();
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Clears orders with their items and ingredients in one transaction; used by clearHistory and
     * before setHistory writes a new list.
     */
    private void removeHistory() {
        Realm realm = null;

        try {
            realm = Realm.getDefaultInstance();

            realm.beginTransaction();

            realm.where(HistoryModel.class).findAll().deleteAllFromRealm();
            realm.where(HistoryItem.class).findAll().deleteAllFromRealm();
            realm.where(HistoryIngredient.class).findAll().deleteAllFromRealm();

            realm.commitTransaction();
        } catch (Exception e) {
            if (realm != null && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            e.printStackTrace();
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Builds plain Cuisine objects from the categories flagged isCuisine, reading values before
     * the instance closes so the list outlives it; no match gives an empty list.
     */
    public List<Cuisine> getCuisines() {
        Realm realm = Realm.getDefaultInstance();
        List<Cuisine> cuisinesList = new ArrayList<>();
        RealmResults<MenuCategory1337> realmCuisineList = realm.where(MenuCategory1337.class)
                .equalTo("isCuisine", true)
                .findAll();

        for (MenuCategory1337 menuCategory1337 : realmCuisineList) {
            Cuisine cuisine = new Cuisine(
                    menuCategory1337.getId(),
                    menuCategory1337.getName(),
                    menuCategory1337.getCuisineIconSrc(),
                    menuCategory1337.getBackgroundSrc(),
                    menuCategory1337.getLabel(),
                    menuCategory1337.getDescription()
            );
            cuisinesList.add(cuisine);
        }
        realm.close();

        return cuisinesList;
    }

    /**
     * Each clone helper returns null for a null input and otherwise builds a plain object from the
     * getters, recursing into nested lists through the matching helper.
     */
    private ArrayList<Brand> cloneBrands(RealmList<BrandRealm> list) {
        if (list == null) {
            return null;
        }
        ArrayList<Brand> blist = new ArrayList<Brand>();
        for (BrandRealm brand : list) {
            blist.add(cloneBrand(brand));
        }
        return blist;
    }

    /**
     * Nested lists, the promo count and the search types go through their own clone helpers; every
     * other field is assigned as its getter returns it.
     */
    private Brand cloneBrand(BrandRealm brand) {
        if (brand == null) {
            return null;
        }
        Brand r = new Brand();

        r.id = brand.getId();
        r.name = brand.getName();
        r.short_description = brand.getShort_description();
        r.description = brand.getDescription();
        r.logo = brand.getLogo();
        r.image = brand.getImage();
        r.profile_vk = brand.getProfile_vk();
        r.profile_instagram = brand.getProfile_instagram();
        r.profile_facebook = brand.getProfile_facebook();
        r.profile_ok = brand.getProfile_ok();
        r.profile_twitter = brand.getProfile_twitter();
        r.website = brand.getWebsite();

        r.distance = brand.getDistance();
        r.order_by = brand.getOrder_by();
        r.with_delivery = brand.isWith_delivery();
        r.label = brand.getLabel();

        r.menu_items = cloneBrandItemModelList(brand.getMenu_items());
        r.restaurants = cloneRestaurantList(brand.getRestaurants());
        r.promo_count = clonePromoCount(brand.getPromo_count());
        r.types = cloneTypes(brand.getTypes());
        r.to_restaurant = brand.isTo_restaurant();

        r.setAgeLimit(brand.getAgeLimit());
        r.setAgeLimitText(brand.getAgeLimitText());
        r.setLabelActive(brand.getLabelActive());
        r.setPoints(brand.getPoints());
        return r;
    }

    private ArrayList<Restaurant> cloneRestaurantList(RealmList<RestaurantRealm> list) {
        if (list == null) {
            return null;
        }
        ArrayList<Restaurant> clist = new ArrayList<>();
        for (RestaurantRealm restaurant : list) {
            clist.add(cloneRestaurant(restaurant));
        }
        return clist;
    }

    /**
     * The city and the images are cloned; the other fields are assigned as their getters return
     * them.
     */
    private Restaurant cloneRestaurant(RestaurantRealm restaurant) {
        if (restaurant == null) {
            return null;
        }
        Restaurant r = new Restaurant();
        r.id = restaurant.getId();
        r.city = cloneCity(restaurant.getCity());
        r.district = restaurant.getDistrict();
        r.name = restaurant.getName();
        r.address = restaurant.getAddress();
        r.map_position = restaurant.getMap_position();
        r.distance = restaurant.getDistance();
        r.phones = restaurant.getPhones();
        r.operating_time = restaurant.getOperating_time();
        r.info = restaurant.getInfo();
        r.brand = restaurant.getBrand();
        r.is_booking = restaurant.is_booking();
        r.is_pickup = restaurant.getIs_pickup();
        r.images = cloneRestaurantImageList(restaurant.getImages());
        return r;
    }

    /**
     * Only the id, name and brand of the city are carried over.
     */
    private City cloneCity(CityRealm city) {
        if (city == null) {
            return null;
        }
        City c = new City();
        c.id = city.getId();
        c.name = city.getName();
        c.brand = city.getBrand();

        return c;
    }

    private ArrayList<Restaurant.RestaurantImage> cloneRestaurantImageList(RealmList<RestaurantImageRealm> list) {
        if (list == null) {
            return null;
        }

        ArrayList<Restaurant.RestaurantImage> ilist = new ArrayList<>();
        for (RestaurantImageRealm restaurantImage : list) {
            ilist.add(cloneRestaurantImage(restaurantImage));
        }
        return ilist;
    }

    private Restaurant.RestaurantImage cloneRestaurantImage(RestaurantImageRealm restaurantImage) {
        if (restaurantImage == null) {
            return null;
        }

        Restaurant.RestaurantImage i = new Restaurant.RestaurantImage();
        i.id = restaurantImage.getId();
        i.src = restaurantImage.getSrc();
        return i;
    }

    private ArrayList<BrandItemModel> cloneBrandItemModelList(RealmList<BrandItemModelRealm> list) {
        if (list == null) {
            return null;
        }
        ArrayList<BrandItemModel> blist = new ArrayList<>();
        for (BrandItemModelRealm model : list) {
            blist.add(cloneBrandItemModel(model));
        }
        return blist;
    }

    private BrandItemModel cloneBrandItemModel(BrandItemModelRealm model) {
        if (model == null) {
            return null;
        }

        BrandItemModel m = new BrandItemModel();
        m.id = model.getId();
        m.name = model.getName();
        m.type = model.getType();
        m.link = model.getLink();
        m.menu_file = model.getMenu_file();
        m.order_by = model.getOrder_by();

        return m;
    }

    /**
     * Counts and titles of actions and events are copied one to one.
     */
    private Brand.PromoCount clonePromoCount(PromoCountRealm pr) {
        if (pr == null) {
            return null;
        }
        Brand.PromoCount p = new Brand.PromoCount();
        p.actions = pr.getActions();
        p.events = pr.getEvents();
        p.action_title = pr.getAction_title();
        p.events_title = pr.getEvents_title();
        return p;
    }

    private ArrayList<TypeSearch> cloneTypes(RealmList<TypeSearchRealm> list) {
        if (list == null) {
            return null;
        }
        ArrayList<TypeSearch> tlist = new ArrayList<>();
        for (TypeSearchRealm type : list) {
            tlist.add(cloneType(type));
        }
        return tlist;
    }

    /**
     * Only the name is carried over.
     */
    private TypeSearch cloneType(TypeSearchRealm type) {
        if (type == null) {
            return null;
        }
        TypeSearch t = new TypeSearch();
        t.name = type.getName();
        return t;
    }

    /**
     * A null id gives null without a query; otherwise the first promotion with that id, managed by
     * an instance that is left open.
     */
    @Nullable
    public Promotion1337 getPromotion(Integer id) {
        if (id == null) {
            return null;
        }
        return Realm.getDefaultInstance().where(Promotion1337.class).equalTo("id", id).findFirst();
    }

    @Nullable
    public PromotionConditions getPromotionCondition(int id) {
        Realm realm = Realm.getDefaultInstance();

        return realm.where(PromotionConditions.class).equalTo("id", id).findFirst();
    }

    /**
     * As with the other id lookups, a missing row gives null and the managed result stays tied to
     * the calling thread.
     */
    @Nullable
    public HistoryModel getHistoryOrder(int id) {
        return Realm.getDefaultInstance().where(HistoryModel.class).equalTo("id", id).findFirst();
    }

    @Nullable
    public HistoryItem getHistoryItem(int id) {
        return Realm.getDefaultInstance().where(HistoryItem.class).equalTo("id", id).findFirst();
    }

    public void clearHistory() {
        removeHistory();
    }

    /**
     * Orders come newest id first, as live results from an instance left open.
     */
    @NonNull
    public List<HistoryModel> getHistory() {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(HistoryModel.class).sort("id", Sort.DESCENDING).findAll();
    }

    /**
     * Keeps, newest first, the orders that belong to the current brand. The brand is found through
     * the first item only: its option, then the option's parent menu item, then that item's brand.
     * Orders with no items, or where any link in this chain is missing, are skipped. Example: with
     * current brand id "7", an order whose first item leads to a menu item of brand "7" is kept,
     * and one leading to brand "8" is dropped.
     */
    @NonNull
    public List<HistoryModel> getHistoryForBrand() {
        Realm realm = Realm.getDefaultInstance();
        List<HistoryModel> historyModelList = realm.where(HistoryModel.class).sort("id", Sort.DESCENDING).findAll();

        List<HistoryModel> finalHistoryModelList = new ArrayList<>();

        for (HistoryModel historyModel : historyModelList) {
            List<HistoryItem> historyItemList = historyModel.getOrderItemOptions();
            if (Utils.isEmpty(historyItemList)) {
                continue;
            }

            HistoryItem historyItem = historyItemList.get(0);
            MenuItemOptions1337 menuItemOption1337 = historyItem.getItemOption();

            if (menuItemOption1337 == null) {
                continue;
            }

            Integer menuItemId = menuItemOption1337.getParentItem();
            if (menuItemId == null) {
                continue;
            }

            MenuCategoryItem1337 menuCategoryItem1337 = getInstance().getMenuItem(menuItemId);
            if (menuCategoryItem1337 == null) {
                continue;
            }

            String menuCategoryBrand = menuCategoryItem1337.getBrand();

            // With no current brand set, every order whose chain resolves is kept.
            Brand brand = Settings.getBrand();
            if (brand != null && !brand.id.equals(menuCategoryBrand)) {
                continue;
            }

            finalHistoryModelList.add(historyModel);
        }

        return finalHistoryModelList;
    }

    /**
     * Replaces the stored history: removeHistory commits first, then the new list with its linked
     * rows is inserted in a second transaction. Returns false on any exception.
     */
    public boolean setHistory(final List<HistoryModel> historyModelList) {
        Realm realm = null;

        try {
            realm = Realm.getDefaultInstance();

            removeHistory();

            realm.beginTransaction();
            realm.insertOrUpdate(historyModelList);
            realm.commitTransaction();

            return true;
        } catch (Exception e) {
            if (realm != null && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            e.printStackTrace();
        } finally {
            if (realm != null) {
                realm.close();
            }
        }

        return false;
    }

    /**
     * Selects promotions of type 1 or 2 in ascending orderBy order; the instance stays open
     * because removeExpiredPromotions returns managed rows from it.
     */
    public List<Promotion1337> getStocks() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<Promotion1337> stocksList = realm.where(Promotion1337.class)
                .in("type", new Integer[]{1, 2})
                .sort("orderBy")
                .findAll();

        // Expired rows are deleted here; rows that have not started yet stay stored but are left
        // out of the returned list.
        return removeExpiredPromotions(realm, stocksList);
    }

    /**
     * Same as getStocks, but for promotion types 0 and 3.
     */
    public List<Promotion1337> getEvents() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<Promotion1337> eventsList = realm.where(Promotion1337.class)
                .in("type", new Integer[]{0, 3})
                .sort("orderBy")
                .findAll();

        return removeExpiredPromotions(realm, eventsList);
    }

    /**
     * Deletes the expired rows from the given results inside one transaction on the given
     * instance, and returns the rows left that have started, in their order. The results must
     * belong to that same instance and thread.
     */
    private List<Promotion1337> removeExpiredPromotions(@NonNull Realm realm, final RealmResults<Promotion1337> promotions){
        // Filled from the back by inserting at index 0, so it keeps the ascending orderBy order of
        // the results.
        final List<Promotion1337> started = new ArrayList<>();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                // Walk backwards: the live results shrink after each deletion
                for (int i = promotions.size() - 1; i >= 0; i--) {
                    Promotion1337 promotion = promotions.get(i);
                    if(promotion == null){
                        continue;
                    }

                    // Promotions that have not started yet are only hidden: they stay stored and
                    // are shown once they start. A null start or stop date never causes a deletion.
                    if(promotion.getDateStart() != null && new DateTime(promotion.getDateStart()).isAfterNow()){
                        continue;
                    }

                    if(promotion.getDateStop() != null && new DateTime(promotion.getDateStop()).isBeforeNow()){
                        // Deleting by index needs the write transaction opened above; lower
                        // indices are not shifted, so the loop can go on at i - 1.
                        promotions.deleteFromRealm(i);
                        continue;
                    }

                    // Example: results A, B, C with B expired. At i = 2, C goes into the list; at
                    // i = 1, B is deleted; at i = 0, A is inserted at the front, giving A, C.
                    started.add(0, promotion);
                }
            }
        });
        return started;
    }

    /**
     * Deletes the promotion only if it is stored and marked one-time; in any other case nothing
     * changes.
     */
    public void removeOneTimePromotion(final int id) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                Promotion1337 promotion1337 = realm.where(Promotion1337.class).equalTo("id", id).findFirst();
                if(promotion1337 != null && promotion1337.getOneTime()){
                    promotion1337.deleteFromRealm();
                }
            }
        });
        realm.close();
    }

    /**
     * The first category flagged isFavorites, or null if there is none.
     */
    @Nullable
    public MenuCategory1337 getFavoriteMenuCategory() {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(MenuCategory1337.class).equalTo("isFavorites", true).findFirst();
    }

    @Nullable
    public MenuCategory1337 getMenuCategory1337(Integer id) {
        if (id == null) {
            return null;
        }
        return Realm.getDefaultInstance().where(MenuCategory1337.class).equalTo("id", id).findFirst();
    }

    /**
     * Resolves a dish id to its menu item, then to the category whose id equals the item's
     * parentMenu. Example: dish 42 with parentMenu 5 returns category 5; a missing dish or
     * category gives null.
     */
    @Nullable
    public MenuCategory1337 getMenuCategoryByDish(Integer id) {
        if (id == null) {
            return null;
        }

        Realm realm = Realm.getDefaultInstance();

        MenuCategoryItem1337 menuCategoryItem1337 = realm.where(MenuCategoryItem1337.class).equalTo("id", id).findFirst();
        if (menuCategoryItem1337 == null) {
            return null;
        }

        return realm.where(MenuCategory1337.class).equalTo("id", menuCategoryItem1337.getParentMenu()).findFirst();
    }

    @Nullable
    public MenuCategoryItem1337 getMenuItem(Integer id) {
        if (id == null) {
            return null;
        }
        return Realm.getDefaultInstance().where(MenuCategoryItem1337.class).equalTo("id", id).findFirst();
    }

    @Nullable
    public MenuItemOptions1337 getMenuItemOption(Integer id) {
        if (id == null) {
            return null;
        }
        return Realm.getDefaultInstance().where(MenuItemOptions1337.class).equalTo("id", id).findFirst();
    }

    /**
     * Picks the option named "default"; if no option has that name, the first option. A missing
     * dish, or a dish with no options, gives null.
     */
    @Nullable
    public MenuItemOptions1337 getMenuItemDefaultOptionByDish(Integer id) {
        if (id == null) {
            return null;
        }
        MenuCategoryItem1337 menuItem1337 = Realm.getDefaultInstance().where(MenuCategoryItem1337.class).equalTo("id", id).findFirst();
        if (menuItem1337 == null || Utils.isEmpty(menuItem1337.getOptions())) {
            return null;
        }
        for (MenuItemOptions1337 menuItemOption : menuItem1337.getOptions()) {
            if (menuItemOption.getName().equals("default")) {
                return menuItemOption;
            }
        }
        return menuItem1337.getOptions().get(0);
    }

    /**
     * Returns the first cooking option whose main flag is true, treating a null flag as false;
     * unlike the option lookup there is no fallback, so null comes back when no option is main.
     */
    @Nullable
    public MenuItemCookingOption1337 getMenuItemDefaultCookingOptionByDish(Integer id) {
        if (id == null) {
            return null;
        }

        MenuCategoryItem1337 menuItem1337 = Realm.getDefaultInstance().where(MenuCategoryItem1337.class).equalTo("id", id).findFirst();
        if (menuItem1337 == null) {
            return null;
        }

        for (MenuItemCookingOption1337 menuItemCookingOption1337 : menuItem1337.getCookingOptions()) {
            if (menuItemCookingOption1337.getMain() != null && menuItemCookingOption1337.getMain()) {
                return menuItemCookingOption1337;
            }
        }

        return null;
    }

    /**
     * Returns the dish's own managed option list, so changing it needs a write transaction; null
     * when the dish is missing.
     */
    @Nullable
    public List<MenuItemOptions1337> getMenuItemOptionsByDish(Integer id) {
        if (id == null) {
            return null;
        }
        MenuCategoryItem1337 menuItem1337 = Realm.getDefaultInstance().where(MenuCategoryItem1337.class).equalTo("id", id).findFirst();
        return menuItem1337 != null ? menuItem1337.getOptions() : null;
    }

    @Nullable
    public MenuItemCookingOption1337 getMenuItemCookingOption(Integer id) {
        if (id == null) {
            return null;
        }
        return Realm.getDefaultInstance().where(MenuItemCookingOption1337.class).equalTo("id", id).findFirst();
    }

    @Nullable
    public List<MenuItemCookingOption1337> getMenuItemCookingOptionsByDish(Integer id) {
        if (id == null) {
            return null;
        }
        MenuCategoryItem1337 menuItem1337 = Realm.getDefaultInstance().where(MenuCategoryItem1337.class).equalTo("id", id).findFirst();
        return menuItem1337 != null ? menuItem1337.getCookingOptions() : null;
    }

    @Nullable
    public MenuItemIngredient1337 getMenuItemIngredient(Integer id) {
        if (id == null) {
            return null;
        }
        return Realm.getDefaultInstance().where(MenuItemIngredient1337.class).equalTo("id", id).findFirst();
    }

    /**
     * A null or empty name gives null; otherwise the first ingredient with exactly that name.
     */
    @Nullable
    public MenuItemIngredient1337 getMenuItemIngredient(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        return Realm.getDefaultInstance().where(MenuItemIngredient1337.class).equalTo("name", name).findFirst();
    }

    @Nullable
    public List<MenuItemIngredient1337> getMenuItemIngredientsByDish(Integer id) {
        if (id == null) {
            return null;
        }
        MenuCategoryItem1337 menuItem1337 = Realm.getDefaultInstance().where(MenuCategoryItem1337.class).equalTo("id", id).findFirst();
        return menuItem1337 != null ? menuItem1337.getIngredients() : null;
    }

    /**
     * Matches promotions where any entry of promoDishes has this item id, since a Realm link query
     * passes when one linked object fits.
     */
    @NonNull
    public List<Promotion1337> getPromotionsByItsDish(Integer id) {
        if (id == null) {
            return null;
        }
        return Realm.getDefaultInstance().where(Promotion1337.class).equalTo("promoDishes.item", id).findAll();
    }

    /**
     * Dishes flagged isAddOrderList, as live results from an instance left open.
     */
    @Nullable
    public List<MenuCategoryItem1337> getAdditionalDishes() {
        return Realm.getDefaultInstance().where(MenuCategoryItem1337.class).equalTo("isAddOrderList", true).findAll();
    }

    /**
     * Returns menu categories for displaying them within sections panel.
     */
    @NonNull
    public List<MenuCategory1337> getMenuCategoriesForPanel() {
        // Keeps active categories that are top level, the all-items entry or the favorites entry.
        // The brand filter is numeric: brand id "12" adds brand == 12, while an id that is not a
        // number is printed and skipped, leaving categories of every brand.
        RealmQuery<MenuCategory1337> query = Realm.getDefaultInstance().where(MenuCategory1337.class)
                .equalTo("isActive", true)
                .beginGroup()
                .isNull("parent")
                .or()
                .equalTo("isAll", true)
                .or()
                .equalTo("isFavorites", true)
                .endGroup();

        try {
            Brand brand = Settings.getBrand();
            if (brand != null) {
                query = query.equalTo("brand", Integer.parseInt(brand.id));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return query.findAll();
    }

    /**
     * Returns menu categories for displaying them within sections panel.
     *
     * @param parentId id of parent category item.
     */
    @NonNull
    public List<MenuCategory1337> getMenuCategoriesForPanel(int parentId) {
        // Only the active direct children of parentId; the instance is left open for the live
        // results.
        return Realm.getDefaultInstance().where(MenuCategory1337.class)
                .equalTo("isActive", true)
                .equalTo("parent", parentId)
                .findAll();
    }

    /**
     * Returns active menu items of the current brand as unmanaged, sorted copies.
     */
    @NonNull
    public List<MenuCategoryItem1337> getSortedUnmanagedMenuItems() {
        Realm realm = Realm.getDefaultInstance();

        // The parentCategories condition is a link query, so an item passes if at least one of its
        // linked categories is active.
        RealmQuery<MenuCategoryItem1337> query = realm.where(MenuCategoryItem1337.class)
                .equalTo("isActive", true)
                .equalTo("parentCategories.isActive", true);

        try {
            Brand brand = Settings.getBrand();
            if (brand != null) {
                // Unlike the panel query, the brand id is compared here as a string, so it is not
                // parsed.
                query = query.equalTo("brand", brand.id);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // copyFromRealm detaches the rows, so the list can be sorted and used after the instance
        // is closed below.
        List<MenuCategoryItem1337> menuItems = realm.copyFromRealm(query.findAll());

        Collections.sort(menuItems, new MenuCategoryItemComparator());
        realm.close();

        return menuItems;
    }

    /**
     * Reads the name while the instance is open; a missing category or a null name gives an empty
     * string.
     */
    @NonNull
    public String getMenuCategoryName(int id) {
        Realm realm = Realm.getDefaultInstance();
        MenuCategory1337 menuCategory = realm.where(MenuCategory1337.class)
                .equalTo("id", id)
                .findFirst();

        String name = menuCategory != null && menuCategory.getName() != null ? menuCategory.getName() : "";
        realm.close();
        return name;
    }

    /**
     * Same rule with the default icon: a missing category or a null icon gives an empty string.
     */
    @NonNull
    public String getMenuCategoryImage(int id) {
        Realm realm = Realm.getDefaultInstance();
        MenuCategory1337 menuCategory = realm.where(MenuCategory1337.class)
                .equalTo("id", id)
                .findFirst();

        String image = menuCategory != null && menuCategory.getDefaultIcon() != null ? menuCategory.getDefaultIcon() : "";
        realm.close();
        return image;
    }

    /**
     * Returns the item's src, or an empty string when the item or its src is missing.
     */
    @NonNull
    public String getMenuItemImage(int id) {
        Realm realm = Realm.getDefaultInstance();
        MenuCategoryItem1337 menuCategoryItem = realm.where(MenuCategoryItem1337.class)
                .equalTo("id", id)
                .findFirst();

        String image = menuCategoryItem != null && menuCategoryItem.getSrc() != null ? menuCategoryItem.getSrc() : "";
        realm.close();
        return image;
    }

    /**
     * Replaces the menu: removeMenu commits its own deletion first, then the category list is
     * inserted, with insertOrUpdate also writing the items and other objects linked from each
     * category. Returns false on any exception.
     */
    public boolean saveMenuToDB(final List<MenuCategory1337> menu) {
        Realm realm = null;

        try {
            realm = Realm.getDefaultInstance();

            removeMenu();

            realm.beginTransaction();
            realm.insertOrUpdate(menu);
            realm.commitTransaction();

            return true;
        } catch (Exception e) {
            if (realm != null && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            e.printStackTrace();
        } finally {
            if (realm != null) {
                realm.close();
            }
        }

        return false;
    }

    /**
     * All active categories at any nesting level, as live results from an instance left open.
     */
    public List<MenuCategory1337> getMenu1337() {
        Realm realm = Realm.getDefaultInstance();

        return realm.where(MenuCategory1337.class).equalTo("isActive", true).findAll();
    }

}
