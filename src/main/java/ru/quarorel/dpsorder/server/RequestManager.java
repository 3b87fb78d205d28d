/*
 * Gives the app's screens one shared gateway to its backend through two Retrofit services,
 * versions one and two, held by a lazily created singleton. Each request runs synchronously
 * through execute(), so the calling thread blocks until the reply arrives. Results are cached in
 * three places: mutable fields here (restaurants, cities, settings, card account, social links,
 * menu PDFs), the Realm store behind RealmManager, and Settings. Menu and promotion downloads are
 * skipped when the server's update timestamps, re-read at most once a minute, match the ones
 * stored in Realm. Most failures are logged and turned into a null, false or empty result instead
 * of an exception.
 */
package ru.quarorel.dpsorder.server;

import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import retrofit2.Call;
import retrofit2.Response;
import ru.quarorel.dpsorder.BuildConfig;
import ru.quarorel.dpsorder.fragments.FragmentHistory;
import ru.quarorel.dpsorder.model.BasketModel1337;
import ru.quarorel.dpsorder.model.BasketPromotionModel;
import ru.quarorel.dpsorder.model.BrandItemModel;
import ru.quarorel.dpsorder.model.GeoLocationModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.AcceptBindResponse;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.AccountRequest;
import ru.quarorel.dpsorder.server.model.AccountResponse;
import ru.quarorel.dpsorder.server.model.Action;
import ru.quarorel.dpsorder.server.model.AppSettings;
import ru.quarorel.dpsorder.server.model.Banner;
import ru.quarorel.dpsorder.server.model.BindCreditCardResponse;
import ru.quarorel.dpsorder.server.model.BindResponse;
import ru.quarorel.dpsorder.server.model.BookingResponse;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.server.model.CanOrderResponse;
import ru.quarorel.dpsorder.server.model.CardAccount;
import ru.quarorel.dpsorder.server.model.CardRegistration;
import ru.quarorel.dpsorder.server.model.CheckDelivery;
import ru.quarorel.dpsorder.server.model.CheckPromocode;
import ru.quarorel.dpsorder.server.model.City;
import ru.quarorel.dpsorder.server.model.CityModel;
import ru.quarorel.dpsorder.server.model.CreditCardResponse;
import ru.quarorel.dpsorder.server.model.DefaultResponse;
import ru.quarorel.dpsorder.server.model.FeedbackResult;
import ru.quarorel.dpsorder.server.model.FirebasePlayerIdResponse;
import ru.quarorel.dpsorder.server.model.HistoryItem;
import ru.quarorel.dpsorder.server.model.HistoryModel;
import ru.quarorel.dpsorder.server.model.InfoMessage;
import ru.quarorel.dpsorder.server.model.LastTimeUpdate;
import ru.quarorel.dpsorder.server.model.LoyaltyCardTransaction;
import ru.quarorel.dpsorder.server.model.MenuCategory1337;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem1337;
import ru.quarorel.dpsorder.server.model.Order;
import ru.quarorel.dpsorder.server.model.OrderIdModel;
import ru.quarorel.dpsorder.server.model.OrderResponse;
import ru.quarorel.dpsorder.server.model.PasswordResponse;
import ru.quarorel.dpsorder.server.model.PaymentStatus;
import ru.quarorel.dpsorder.server.model.Promotion1337;
import ru.quarorel.dpsorder.server.model.Rating;
import ru.quarorel.dpsorder.server.model.RatingResponse;
import ru.quarorel.dpsorder.server.model.RegisterCardRequestModel;
import ru.quarorel.dpsorder.server.model.RegistrationRequest;
import ru.quarorel.dpsorder.server.model.RegistrationRequestResponse;
import ru.quarorel.dpsorder.server.model.Restaurant;
import ru.quarorel.dpsorder.server.model.RestoreResponse;
import ru.quarorel.dpsorder.server.model.ServerAddress;
import ru.quarorel.dpsorder.server.model.ServerJobIdRequest;
import ru.quarorel.dpsorder.server.model.SocialItemModel;
import ru.quarorel.dpsorder.server.model.TransactionsResponse;
import ru.quarorel.dpsorder.server.model.VerifyPhoneResponse;
import ru.quarorel.dpsorder.server.model.VerifySmsResponse;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;

/**
 * The public list fields are replaced wholesale by the download methods, so a reference taken
 * earlier keeps pointing at the old list after a refresh.
 */
public class RequestManager {

	/**
	 * Все рестораны
	 */
	public List<Restaurant> restaurants;
	/**
	 * Unfiltered restaurant list, replaced only by getAllRestaurants when the server returns a
	 * non-null body; getRestaurantForTransaction searches this list, not restaurants.
	 */
	public List<Restaurant> allRestaurants;
	/**
	 * Все города
	 */
	public List<CityModel> city;
	/**
	 * Both services are fetched once from TransportHolder in the constructor and shared by every
	 * call on the singleton.
	 */
	private final Transport.TransportServiceV1 mServiceV1;
	private final Transport.TransportServiceV2 mServiceV2;
	/**
	 * Старые акции
	 */
	private List<Action> actions_old;

	/**
	 * Overwritten by every getAppSettings call that gets a reply, even one with a null body; an
	 * exception leaves the previous value in place.
	 */
	private AppSettings cachedAppSettings = null;
	/**
	 * Time of the last successful timestamp download; together with lastTimeUpdate it forms the
	 * one-minute cache in getLastTimeUpdate.
	 */
	private Date lastRequest;
	private LastTimeUpdate lastTimeUpdate;
	private List<SocialItemModel> socialItemModelList;
	/**
	 * Filled only when getMenu actually downloads the menu, so it stays empty while the stored
	 * menu is current.
	 */
	private List<BrandItemModel> menuPdfList = new ArrayList<>();
	/**
	 * Set only by updateCardStatus when the reply reports success; stays null until then.
	 */
	private CardAccount cardAccount = null;

	/**
	 * Filters for getSavedRestaurantsWithOptions: SELF_CARRY keeps restaurants with a non-zero
	 * is_pickup, BOOKING keeps those with is_booking set.
	 */
	public enum RESTAURANT_OPTIONS {
		SELF_CARRY,
		BOOKING
	}

	private static RequestManager mInstance;


	/**
	 * Private so that getInstance is the only way to create the object.
	 */
	private RequestManager() {
		restaurants = new ArrayList<>();
		allRestaurants = new ArrayList<>();
		city = new ArrayList<>();
		actions_old = new ArrayList<>();
		mServiceV1 = TransportHolder.getServiceInstanceV1();
		mServiceV2 = TransportHolder.getServiceInstanceV2();
	}

	/**
	 * Creation is guarded by the class lock, so two threads calling at once still share one
	 * instance and one pair of services.
	 */
	public static RequestManager getInstance() {
		synchronized (RequestManager.class) {
			if (mInstance == null) {
				mInstance = new RequestManager();
			}
		}
		return mInstance;
	}

	/**
	 * Serves the server's update timestamps from memory for up to 60 seconds: fetched at t=0, a
	 * call at t=45 s returns the cached object, a call at t=61 s downloads again. A null body
	 * leaves lastTimeUpdate null, so the next call fetches again whatever the elapsed time. An
	 * IOException leaves lastRequest unchanged, so the next call retries and this one returns
	 * null.
	 */
	private LastTimeUpdate getLastTimeUpdate() {
		try {
			final Date currentDate = new Date();
			//проверяем, делали ли уже запрос
			if (lastTimeUpdate == null
				|| lastRequest == null
				|| currentDate.getTime() - lastRequest.getTime() > 60 * 1000) {
				lastTimeUpdate = mServiceV2.getLastTimeUpdateMenu().execute().body();
				lastRequest = currentDate;
				// The feedback address is refreshed alongside the timestamps, so it is reloaded at
				// most once per cache period.
				loadFeedback();
			}
			return lastTimeUpdate;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<CityModel> getSavedCities() {
		return city;
	}

	/**
	 * Returns the cached field itself, not a copy, so changes a caller makes to the list also
	 * change the cache.
	 */
	@NonNull
	public List<Restaurant> getSavedRestaurants() {
		return restaurants;
	}

	/**
	 * Linear search over the cached restaurants; null when the id is absent or the list has not
	 * been loaded yet.
	 */
	public City getCityByRestaurantId(int restId) {
		for (Restaurant restaurant : getSavedRestaurants()) {
			if (restaurant.id == restId) {
				return restaurant.city;
			}
		}
		return null;
	}

	/**
	 * Works on a copy, so the cache is never filtered in place. An empty cache triggers a blocking
	 * getRestaurants download. Options are applied one after another, so passing SELF_CARRY and
	 * BOOKING keeps only restaurants that allow both, and passing none returns every restaurant.
	 * If the download fails too, the result is an empty list.
	 */
	public List<Restaurant> getSavedRestaurantsWithOptions(@NonNull final RESTAURANT_OPTIONS... options) {
		List<Restaurant> filteredWithCity = new ArrayList<>(getSavedRestaurants());
		if (Utils.isEmpty(filteredWithCity)) {
			final List<Restaurant> downloadedRestaurants = getRestaurants();
			if (downloadedRestaurants != null) filteredWithCity = new ArrayList<>(downloadedRestaurants);
		}
		for (final RESTAURANT_OPTIONS option : options)
			switch (option) {
				case SELF_CARRY:
					// Removal goes through the iterator, because removing from the list inside a
					// for-each loop would throw ConcurrentModificationException.
					for (final Iterator<Restaurant> iter = filteredWithCity.iterator(); iter.hasNext(); ) {
						final Restaurant restaurant = iter.next();
						if (restaurant.is_pickup == 0) iter.remove();
					}
					break;
				case BOOKING:
					for (final Iterator<Restaurant> iter = filteredWithCity.iterator(); iter.hasNext(); ) {
						final Restaurant restaurant = iter.next();
						if (!restaurant.is_booking) iter.remove();
					}
					break;
			}
		return filteredWithCity;
	}

	/**
	 * Falls back to the copy that getRestaurants saved in Settings when nothing is held in memory,
	 * then keeps restaurants whose city name equals the saved city name exactly, case included.
	 * Each restaurant needs a non-null city with a non-null name for the comparison.
	 */
	public List<Restaurant> getSavedRestaurantsCurrentCity() {
		final List<Restaurant> filteredWithCity = new ArrayList<>();
		final List<Restaurant> localRestaurants = new ArrayList<>(getSavedRestaurants());
		final List<Restaurant> allRestaurants;
		if (localRestaurants.isEmpty() && Settings.getRestaurants() != null)
			allRestaurants = new ArrayList<>(Settings.getRestaurants());
		else allRestaurants = localRestaurants;
		for (final Restaurant restaurant : allRestaurants) {
			final String city = Settings.getCityName1337();
			if (restaurant.city.name.equals(city)) filteredWithCity.add(restaurant);
		}
		return filteredWithCity;
	}

	/**
	 * Reads events from Realm and, in multi-brand builds, keeps only the current brand's; any
	 * exception, including a brand id that is not a number, yields an empty list.
	 */
	public List<Promotion1337> getSavedEvents() {
		try {
			List<Promotion1337> events = RealmManager.getInstance().getEvents();
			if (BuildConfig.MULTIBRAND) {
				events = promotionForCurrentBrand(events);
			}
			return events;
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<>();
		}
	}

	/**
	 * Same flow as getSavedEvents, applied to the stored stock promotions.
	 */
	public List<Promotion1337> getSavedActions() {
		try {
			List<Promotion1337> actions = RealmManager.getInstance().getStocks();
			if (BuildConfig.MULTIBRAND) {
				actions = promotionForCurrentBrand(actions);
			}
			return actions;
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<>();
		}
	}

	/**
	 * Keeps a promotion when any of its brand ids equals the current brand's id parsed as an
	 * integer. For example, brands [3, 7] with brand id "7" keep the promotion. A promotion with
	 * no brand list, or a device with no selected brand, is dropped. The outer check makes the
	 * result empty in single-brand builds, which is why callers call it only when MULTIBRAND is
	 * set.
	 */
	private List<Promotion1337> promotionForCurrentBrand(@NonNull List<Promotion1337> promotions) {
		List<Promotion1337> actions = new ArrayList<>();
		if (BuildConfig.MULTIBRAND) {
			for (Promotion1337 promotion : promotions) {
				boolean isActionCurrentBrand = false;
				if (promotion.getBrands() != null) {
					for (Integer brandId : promotion.getBrands()) {
						Brand brand = Settings.getBrand();
						if (brand != null && brandId == Integer.parseInt(brand.id)) {
							isActionCurrentBrand = true;
						}
					}
				}
				if (isActionCurrentBrand) {
					actions.add(promotion);
				}
			}
		}
		return actions;
	}

	/**
	 * Keeps only promotions flagged for the basket, then orders them with sortActionsForBasket.
	 */
	public List<Promotion1337> getSavedActionsForBasket() {
		List<Promotion1337> allActions = getSavedActions();
		List<Promotion1337> basketActions = new ArrayList<>();
		for (Promotion1337 action : allActions) {
			if (action.getShowBasket()) {
				basketActions.add(action);
			}
		}
		sortActionsForBasket(basketActions);
		return basketActions;
	}

	/**
	 * Orders by the first condition only. Promotions without conditions compare as equal to
	 * everything, and since Collections.sort is stable they keep their Realm order relative to
	 * each other.
	 */
	private void sortActionsForBasket(List<Promotion1337> actions) {
		Collections.sort(actions, new Comparator<Promotion1337>() {
			int promotionType;
			int t1Type;

			@Override
			public int compare(Promotion1337 promotion, Promotion1337 t1) {
				if ((promotion.getConditions() == null) || (promotion.getConditions().isEmpty()) || (t1.getConditions() == null) || (t1.getConditions().isEmpty())) return 0;

				promotionType = promotion.getConditions().get(0).getType();
				t1Type = t1.getConditions().get(0).getType();

				// When both first conditions are of type 0 they sort by ascending minimum sum, for
				// example 500 before 1000 because 500 - 1000 is negative.
				if ((promotionType == 0) && (t1Type == 0)) {
					return promotion.getConditions().get(0).getMinSum() - t1.getConditions().get(0).getMinSum();
				} else {
					// Otherwise types are compared by rank: type 1 against type 2 gives 2 - 1 = 1,
					// so the type 2 promotion comes first.
					return conditionTypesForSorting(promotion.getConditions().get(0).getType()) - conditionTypesForSorting(t1.getConditions().get(0).getType());
				}
			}
		});
	}

	/**
	 * Ranks condition types for sorting as 0 → 0, 2 → 1, 1 → 2; any other type gets 100 and goes
	 * after all three.
	 */
	private int conditionTypesForSorting(int conditionType) {
		int resolveType = 100; // default don't use value
		switch (conditionType) {
			case 0:
				resolveType = 0;
				break;
			case 1:
				resolveType = 2;
				break;
			case 2:
				resolveType = 1;
				break;
		}

		return resolveType;
	}


	/**
	 * True when either the dish or its category is marked pickup-only; a null flag counts as
	 * false, and a dish or category missing from Realm makes the answer false.
	 */
	public boolean isDishOnlyPick(int dishId) {
		// isDishOnlyPickup
		MenuCategoryItem1337 item = RealmManager.getInstance().getMenuItem(dishId);
		MenuCategory1337 menuCategory1337 = RealmManager.getInstance()
		                                                .getMenuCategoryByDish(dishId);

		boolean isOnlyPickup_synchro = false;
		if (menuCategory1337 != null && item != null) {
			boolean isOnlyPickupCategory = menuCategory1337.getOnlyPickup() != null && menuCategory1337.getOnlyPickup();
			boolean isOnlyPickup = item != null && item.getOnlyPickup() != null && item.getOnlyPickup();
			isOnlyPickup_synchro = isOnlyPickup || isOnlyPickupCategory;
		}

		return isOnlyPickup_synchro;
	}

	/**
	 * Returns true only when a new menu was downloaded and saved. It returns false both when the
	 * stored menu is already current and when the download fails, so false does not by itself mean
	 * an error.
	 */
	public boolean getMenu() {
		boolean success = false;
		LastTimeUpdate lastTimeUpdate;
		LastTimeUpdate lastTimeUpdateSaved;

		try {
			lastTimeUpdate = getLastTimeUpdate();
			lastTimeUpdateSaved = RealmManager.getInstance().getLastUpdateTime();
			List<MenuCategory1337> menuList = RealmManager.getInstance().getMenu1337();

			//проверяем, скачивали ли уже меню

			if (lastTimeUpdateSaved != null
				&& lastTimeUpdate != null
				&& lastTimeUpdate.getMenuLastTime() != null
				&& lastTimeUpdateSaved.getMenuLastTime() != null
				&& lastTimeUpdate.getMenuLastTime().equals(lastTimeUpdateSaved.getMenuLastTime())
				&& !menuList.isEmpty()) {
				return success;
			} else {
				try {
					List<MenuCategory1337> menu = mServiceV2.getMenu(null).execute().body();
					// The PDF list is fetched with the menu, and an IOException from either
					// request marks the whole refresh as failed.
					menuPdfList = mServiceV1.getMenuPdf().execute().body();
					success = RealmManager.getInstance().saveMenuToDB(menu);


				} catch (IOException e) {
					e.printStackTrace();
					success = false;
				}
			}
			// The timestamp is saved only after the menu is stored, so a failed download leaves
			// the old timestamp and the next call tries again.
			if (!success) return success;

			try {
				RealmManager.getInstance().saveLastUpdateTime(lastTimeUpdate, RealmManager.LastTimeDB.MENU);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return success;
	}


	/**
	 * Always goes to the network; the result, null included, replaces what
	 * getSavedSocialItemModelList returns.
	 */
	public List<SocialItemModel> getSocialItemModelList() {
		try {
			socialItemModelList = mServiceV1.getSocialList().execute().body();
			return socialItemModelList;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public List<SocialItemModel> getSavedSocialItemModelList() {
		return socialItemModelList;
	}

	@Nullable
	public List<CityModel> getAllCities() {
		try {
			return mServiceV1.getCities(null).execute().body();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * In multi-brand builds with a selected brand, only that brand's cities are requested. The
	 * cached list is rebuilt from the reply and is empty if the body is null. For the city whose
	 * id matches the saved city, its name, free delivery threshold, ordering hours and default
	 * delivery start are copied into Settings. An exception returns null and keeps the old cache.
	 */
	public List<CityModel> getCities() {
		try {
			List<CityModel> cities;
			final Brand brand = Settings.getBrand();
			if (BuildConfig.MULTIBRAND && brand != null) cities = mServiceV1.getCities(brand.id)
			                                                       .execute()
			                                                       .body();
			else cities = mServiceV1.getCities(null).execute().body();
			city = new ArrayList<>();
			if (cities != null) {
				for (CityModel cityModel : cities) {
					city.add(cityModel);
					if (Settings.getCityId1337() != null && Settings.getCityId1337() == cityModel.id) {
						Settings.setCity1337(cityModel.id, cityModel.name);
						Settings.setLimit(cityModel.free_delivery_price);
						Settings.setOrderStart(cityModel.order_start);
						Settings.setOrderEnd(cityModel.order_end);
						Settings.setDeliveryTimeStart(cityModel.getDefaultDeliveryTimeStart());
					}
				}
			}
			return city;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Needs an API key and returns false without one. An order item is kept only when its option
	 * is found in the locally stored menu, so the menu should be stored before this runs.
	 * Cancelled orders and orders left with no items are dropped, and the result of writing the
	 * rest to Realm is returned.
	 */
	public boolean getHistory() {
		try {
			List<HistoryModel> historyList = new ArrayList<>();
			if (TextUtils.isEmpty(Settings.getApiKey())) return false;
			List<HistoryModel> resultList = mServiceV1.getHistory(Settings.getApiKey())
			                                          .execute()
			                                          .body();
			if (resultList != null) {
				for (HistoryModel history : resultList) {
					List<HistoryItem> historyItemList = new ArrayList<>();
					for (HistoryItem historyItem : history.getOrderItemOptions()) {
						if (RealmManager.getInstance()
						                .getMenuItemOption(historyItem.getItemOption()
						                                              .getId()) != null) {
							historyItemList.add(historyItem);
						}
					}
					history.setOrderItemOptions(historyItemList);
					if (history.getStatus() != FragmentHistory.STATUS_CANCELED && !history.getOrderItemOptions()
					                                         .isEmpty()) {
						historyList.add(history);
					}
				}
			}
			return RealmManager.getInstance()
			                   .setHistory(historyList);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Stores the server's feedback address in the static Settings.feedbackEmail; a null body
	 * leaves the previous address.
	 */
	private FeedbackResult loadFeedback() {
		try {
			final FeedbackResult result = mServiceV1.getFeedback().execute().body();
			if (result != null) Settings.feedbackEmail = result.result;
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Like most wrappers below, returns Retrofit's parsed body or null on any exception; a non-2xx
	 * response also gives a null body.
	 */
	public VerifyPhoneResponse sendVerificationPhone(@NonNull String phone) {
		try {
			return mServiceV2.verifyPhone(phone, Settings.getApiKey()).execute().body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public VerifySmsResponse sendVerificationSms(@NonNull String phone,
	                                             @NonNull String sms) {
		try {
			return mServiceV2.verifySms(phone, sms, Settings.getApiKey())
			                 .execute()
			                 .body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The sum goes to the server as its decimal string, for example 1250 becomes "1250".
	 */
	public CheckPromocode checkPromocode(String promocode, int sum) {
		try {
			return mServiceV1.checkPromocode(Settings.getApiKey(), promocode, String.valueOf(sum))
			                 .execute()
			                 .body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public BindResponse bindAccount(String code) {
		try {
			return mServiceV1.bindAccount(code, Settings.getApiKey())
			                 .execute()
			                 .body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public RestoreResponse restoreAccount(String token) {
		try {
			return mServiceV1.restoreAccount(Settings.getApiKey(), token)
			                 .execute()
			                 .body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public AcceptBindResponse acceptBindAccount(String token) {
		try {
			return mServiceV1.acceptBindAccount(Settings.getApiKey(), token)
			                 .execute()
			                 .body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Because FieldMap skips nulls, model fields that are not set are left out of the form instead
	 * of being sent empty.
	 */
	public ServerJobIdRequest registerCardRequest(final RegisterCardRequestModel model) {
		try {
			FieldMap<String, Object> body = new FieldMap<>();
			body.putNonNull("holder_name", model.getFullName());
			body.putNonNull("phone_number", model.getPhone());
			body.putNonNull("email", model.getEmail());
			body.putNonNull("sex", model.getSex());
			body.putNonNull("birthday", model.getBirthday());
			body.putNonNull("remarks", model.getRemarks());
			body.putNonNull("promo_code", model.getPromocode());
			body.putNonNull("api_key", Settings.getApiKey());
			return mServiceV1.registerCardRequest(body)
			                 .execute()
			                 .body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public CardRegistration sendJobId(final String jobId) {
		try {
			return mServiceV1.sendJobId(Settings.getApiKey(), jobId).execute().body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public ServerJobIdRequest updateCardRequest() {
		try {
			return mServiceV1.updateCardRequest(Settings.getApiKey()).execute().body();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The reply is returned whatever its outcome, but only a successful one replaces the cached
	 * card account.
	 */
	public CardAccount updateCardStatus(final String jobId) {
		try {
			final CardAccount res = mServiceV1.updateCardStatus(Settings.getApiKey(), jobId).execute().body();
			if (res != null && res.success) cardAccount = res;
			return res;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public ServerJobIdRequest updateGenderBirthdayRequest(final Integer gender, final String birthday) {
		try {
			return mServiceV2.updateGenderBirthday(gender, birthday, Settings.getApiKey()).execute().body();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public CardRegistration sendJobIdUpdateGenderBirthday(final String jobId) {
		try {
			return mServiceV2.sendJobIdGenderBirthday(Settings.getApiKey(), jobId).execute().body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Nullable
	public CardAccount getCachedCardAccount() {
		return cardAccount;
	}

	/**
	 * Returns the card balance only when the card request reports success; otherwise null.
	 */
	public Integer getBalance() {
		try {
			CardAccount cardAccount = mServiceV1.getCardInfo(Settings.getApiKey(),0)
			                                     .execute()
			                                     .body();
			if (cardAccount != null && cardAccount.success) {
				Account account = Settings.getAccount();
				if (account != null && account.success) Settings.setAccount(account);
				return cardAccount.balance;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public CardAccount getCardInfo() {
		try {
			return mServiceV1.getCardInfo(Settings.getApiKey(),0)
			                 .execute()
			                 .body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns an empty list, not null, when the body is missing or the call throws.
	 */
	public List<LoyaltyCardTransaction> getTransactions() {
		try {
			final TransactionsResponse response = mServiceV1.getTransactions(Settings.getApiKey()).execute().body();
			if (response == null) return new ArrayList<>();
			return response.getTransactions();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<>();
	}

	public AccountResponse sendAccountRequest(AccountRequest accountRequest) {
		try {
			return mServiceV1.sendAccountRequest(accountRequest.password, accountRequest.e_mail)
			                 .execute()
			                 .body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Collects the id of every order in the stored history and sends these ids with the saved city
	 * id in the anonymous sign-in request.
	 */
	public AccountResponse signInAsAnonym() {
		try {
			List<HistoryModel> historyList = RealmManager.getInstance().getHistory();
			List<OrderIdModel> orderIds = new ArrayList<>();
			for (HistoryModel historyModel : historyList) {
				orderIds.add(new OrderIdModel(historyModel.getId()));
			}
			return mServiceV1.signInAsAnonym(1, Settings.getCityId1337(), orderIds)
			                 .execute()
			                 .body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public FirebasePlayerIdResponse setFirebasePlayerId() {
		try {
			return mServiceV1.setFirebasePlayerId(
					Settings.getFirebasePlayerId(),
					Settings.getApiKey())
			                 .execute()
			                 .body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public FirebasePlayerIdResponse removeFirebasePlayerId() {
		try {
			return mServiceV1.removeFirebasePlayerId(
					Settings.getApiKey(),
					Settings.getFirebasePlayerId())
			                 .execute()
			                 .body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds the order form through FieldMap, so null fields are omitted and an empty pickup_time
	 * is omitted as well. is_delivery 0 sends the restaurant name; any other value sends the
	 * street, house, apartment and corpus instead. The brand is added only in multi-brand builds,
	 * selected actions are sent as one JSON string, and a null payment token is left out.
	 */
	public OrderResponse sendOrder(Order order, @Nullable String androidPayToken) {
		try {
			final FieldMap<String, Object> body = new FieldMap<>();
			body.putNonNull("basket", order.basket);
			body.putNonNull("city_id", order.city);
			body.putNonNull("comment", order.comment);
			body.putNonNull("phone", order.phone);
			body.putNonNull("username", order.name);
			body.putNonNull("is_delivery", order.is_delivery);
			body.putNonNull("cutlery", order.cutlery);
			body.putNonNull("payment_type", Order.getPaymentServerType(order.payment_type));
			body.putNonNull("pickup_time",
					TextUtils.isEmpty(order.pickup_time) ? null : order.pickup_time);
			body.putNonNull("change_from", order.change_from);
			body.putNonNull("codeword", order.codeword);
			body.putNonNull("fb_player_id", Settings.getFirebasePlayerId());
			body.putNonNull("is_mobile", order.is_mobile);
			body.putNonNull("is_call_back", order.is_call_back);
			body.putNonNull("api_key", Settings.getApiKey());
			body.putNonNull("points", order.points);
			body.putNonNull("payment_binding_id", order.payment_binding_id);
			body.putNonNull("platform", order.platform);
			body.putNonNull("app_version", order.appVersion);
			if (order.is_delivery == 0) {
				body.putNonNull("rest_name", order.rest_name);
			} else {
				body.putNonNull("street", order.street);
				body.putNonNull("house_number", order.house_number);
				body.putNonNull("apartment", order.apartment);
				body.putNonNull("corpus", order.corpus);
			}
			final Brand brand = Settings.getBrand();
			if (BuildConfig.MULTIBRAND && brand != null) body.putNonNull("brand", brand.id);
			if (!Utils.isEmpty(order.actions)) body.putNonNull("actions",
					(new Gson()).toJson(order.actions));
			body.putNonNull("payment_token_android_pay", androidPayToken);
			return mServiceV2.sendOrder(body).execute().body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Version one registration with the saved city id; sendRegistrationSMS below goes through
	 * version two and adds the SMS code and API key.
	 */
	public RegistrationRequestResponse sendRegistration(RegistrationRequest registrationRequest) {
		try {
			final FieldMap<String, Object> body = new FieldMap<>();
			body.putNonNull("phone", registrationRequest.phone);
			body.putNonNull("name", registrationRequest.name);
			body.putNonNull("email", registrationRequest.email);
			body.putNonNull("password", registrationRequest.password);
			body.putNonNull("waiter_code", registrationRequest.waiterCode);
			body.putNonNull("city_id", Settings.getCityId1337());
			return mServiceV1.sendRegistration(body)
			                 .execute()
			                 .body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public RegistrationRequestResponse sendRegistrationSMS(@NonNull RegistrationRequest registrationRequest,
	                                                       @Nullable String smsCode) {
		try {
			return mServiceV2.sendRegistration(
					registrationRequest.phone,
					registrationRequest.name,
					registrationRequest.email,
					registrationRequest.password,
					smsCode,
					Settings.getApiKey(),
					registrationRequest.waiterCode,
					null).execute().body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Chooses one of three sources: the brand's restaurants from the server in multi-brand builds,
	 * otherwise a copy of the non-empty cache with no network call, otherwise every restaurant
	 * from the server. The result is sorted by city name, saved to Settings only when not empty,
	 * and copied into restaurants. On failure the cache is kept and null is returned.
	 */
	public List<Restaurant> getRestaurants() {
		List<Restaurant> resultList = null;
		try {
			final Brand brand = Settings.getBrand();
			if (BuildConfig.MULTIBRAND && brand != null) resultList = mServiceV2.getRestaurants(brand.id).execute().body();
			else if (!Utils.isEmpty(restaurants)) resultList = new ArrayList<>(restaurants);
			else resultList = mServiceV2.getRestaurants(null).execute().body();
			if (resultList != null) {
				Collections.sort(resultList, new Comparator<Restaurant>() {
					@Override
					public int compare(Restaurant lhs, Restaurant rhs) {
						// Each restaurant needs a non-null city with a non-null name for this
						// sort.
						return lhs.city.name.compareTo(rhs.city.name);
					}
				});

				if (!resultList.isEmpty()) {
					Settings.saveRestaurants(resultList);
				}

				restaurants = new ArrayList<>(resultList);

				return restaurants;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@NonNull
	public List<Restaurant> getAllRestaurants() {
		try {
			List<Restaurant> resultList = mServiceV2.getRestaurants(null).execute().body();
			if (resultList != null) {
				allRestaurants = resultList;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return allRestaurants;
	}

	@NonNull
	public List<Restaurant> getAllSavedRestaurants() {
		return allRestaurants;
	}

	/**
	 * Fetches and sorts restaurants for the given id without changing either cached list.
	 */
	public List<Restaurant> getRestaurants(String id) {
		try {
			List<Restaurant> resultList = mServiceV2.getRestaurants(id).execute().body();
			if (resultList != null) {
				Collections.sort(resultList, new Comparator<Restaurant>() {
					@Override
					public int compare(Restaurant lhs, Restaurant rhs) {
						return lhs.city.name.compareTo(rhs.city.name);
					}
				});
			}
			return resultList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Searches allRestaurants, so it finds nothing until getAllRestaurants has loaded that list.
	 */
	public Restaurant getRestaurantForTransaction(int restaurantId) {
		if (allRestaurants != null) {
			for (Restaurant restaurant : allRestaurants) {
				if (restaurant.id == restaurantId) {
					return restaurant;
				}
			}
		}
		return null;
	}

	public Account getAccount(String token) {
		try {
			return mServiceV1.getAccount(token)
			                 .execute()
			                 .body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The brand-specific banner request is used only in multi-brand builds with a selected brand.
	 */
	public List<Banner> getBanner() {
		try {
			Brand brand = Settings.getBrand();
			List<Banner> banners;
			if (BuildConfig.MULTIBRAND && brand != null) {
				banners = mServiceV1.getBanner(brand.id)
				                    .execute()
				                    .body();
			} else {
				banners = mServiceV1.getBanner()
				                    .execute()
				                    .body();
			}
			return banners;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public CreditCardResponse getCreditCards() {
		try {
			return mServiceV1.getCreditCardBindings(Settings.getApiKey())
			                 .execute()
			                 .body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public BindCreditCardResponse bindCreditCard() {
		try {
			return mServiceV1.bindCreditCard(Settings.getApiKey())
			                 .execute()
			                 .body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * An empty API key is passed as null rather than as an empty string.
	 */
	public PaymentStatus getPaymentStatus(String id) {
		try {
			if (TextUtils.isEmpty(Settings.getApiKey()))
				return mServiceV1.getPaymentStatus(id, null).execute().body();
			return mServiceV1.getPaymentStatus(id, Settings.getApiKey())
			                 .execute()
			                 .body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Needs a stored account for its city; after a successful update the account is requested
	 * again and returned. No stored account, a failed update or an exception all give null.
	 */
	public Account updateAccount(String name, String email) {
		try {
			final Account account = Settings.getAccount();
			DefaultResponse response = null;
			if (account != null)
				response = mServiceV1.updateAccount(name, account.city, email, Settings.getApiKey(), "STUB")
				                     .execute()
				                     .body();
			if (response != null && response.success) {
				return mServiceV1.getAccount(Settings.getApiKey())
				                 .execute()
				                 .body();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public BookingResponse addReservation(@NonNull String name,
	                                      @NonNull String phone,
	                                      @NonNull String email,
	                                      long time,
	                                      long count,
	                                      int restId,
	                                      @Nullable String comment) {
		try {
			return mServiceV1.addReservation(name, phone, email, time, count, restId, comment, Settings.getApiKey())
			                 .execute()
			                 .body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Shapes a pre-check of the order unlike sendOrder: the city comes from Settings, the address
	 * fields are sent whatever the delivery mode, and the basket's selected promotion id plus the
	 * first selected dish are added. Points, card binding, platform, version and actions are not
	 * sent.
	 */
	public CanOrderResponse canOrderCheck(final Order order) {
		try {
			FieldMap<String, Object> body = new FieldMap<>();
			body.putNonNull("basket", order.basket);
			body.putNonNull("city_id", Settings.getCityId1337());
			body.putNonNull("comment", order.comment);
			body.putNonNull("phone", order.phone);
			body.putNonNull("street", order.street);
			body.putNonNull("house_number", order.house_number);
			body.putNonNull("apartment", order.apartment);
			body.putNonNull("corpus", order.corpus);
			body.putNonNull("username", order.name);
			body.putNonNull("is_delivery", order.is_delivery);
			body.putNonNull("cutlery", order.cutlery);
			body.putNonNull("payment_type", Order.getPaymentServerType(order.payment_type));
			body.putNonNull("pickup_time", TextUtils.isEmpty(order.pickup_time) ? null : order.pickup_time);
			body.putNonNull("change_from", order.change_from);
			body.putNonNull("codeword", order.codeword);
			body.putNonNull("fb_player_id", Settings.getFirebasePlayerId());
			body.putNonNull("api_key", Settings.getApiKey());
			body.putNonNull("is_mobile", order.is_mobile);
			body.putNonNull("is_call_back", order.is_call_back);
			final Brand brand = Settings.getBrand();
			if (BuildConfig.MULTIBRAND && brand != null) body.putNonNull("brand", brand.id);
			final BasketPromotionModel promotion = BasketModel1337.getInstance().getPromotion();
			if (promotion != null) {
				body.putNonNull("action_id", promotion.getPromotionId());
				if (!Utils.isEmpty(promotion.getSelectedDishes()))
					body.putNonNull("action_item_id", promotion.getSelectedDishes().get(0).getMenuItemId());
			}
			return mServiceV1.checkOrder(body)
			                 .execute()
			                 .body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Map, в которую не попадают null-значения
	 */
	private class FieldMap<K, V> extends HashMap<K, V> {
		V putNonNull(K key, V value) {
			if (value != null) put(key, value);
			return value;
		}
	}

	/**
	 * A failed request keeps the previous list, while a reply with a null body replaces it with
	 * null.
	 */
	public List<Action> getActions() {
		try {
			actions_old = mServiceV1.getActions()
			                        .execute()
			                        .body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return actions_old;
	}

	public List<BrandItemModel> getMenuPdf() {
		return menuPdfList;
	}

	/**
	 * Makes one extra restaurant request per brand, stores the brands in Realm, then refreshes
	 * promotions whether or not brands arrived. An exception in any restaurant request returns
	 * null before anything is saved.
	 */
	public List<Brand> getBrands() {
		try {
			List<Brand> brands = mServiceV1.getBrands(Settings.getApiKey())
			                               .execute()
			                               .body();

			if (brands != null) {
				for (Brand brand : brands) {
					brand.restaurants = mServiceV2.getRestaurants(brand.id).execute().body();
				}

				RealmManager.getInstance().saveBrandsToDB(brands);
			}

			getPromotionsForUser();

			return brands;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Fills the local brand store first when it is empty; search results get their restaurants but
	 * are not written to Realm.
	 */
	public List<Brand> getBrandsSearch(String text) {
		try {
			if (RealmManager.getInstance().getBrandFromDB().isEmpty()) {
				getBrands();
			}


			List<Brand> brands = mServiceV1.getBrandsSearch(Settings.getApiKey(), text)
			                               .execute()
			                               .body();

			if (brands != null) {
				for (Brand brandResponse : brands) {
					brandResponse.restaurants = mServiceV2.getRestaurants(brandResponse.id).execute().body();
				}
			}

			return brands;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Without a location this falls back to the full brand list; unlike getBrands, results are
	 * neither stored nor followed by a promotion refresh.
	 */
	public List<Brand> getBrandsGeoLocation(@Nullable GeoLocationModel geoLocationModel) {
		try {
			Call<List<Brand>> call;

			if (geoLocationModel != null) {
				call = mServiceV1.getBrandsGeoLocation(
						Settings.getApiKey(),
						geoLocationModel.getLatitude(),
						geoLocationModel.getLongitude());
			} else {
				call = mServiceV1.getBrands(Settings.getApiKey());
			}

			List<Brand> brands = call
					.execute()
					.body();

			if (brands != null) {
				for (Brand brand : brands) {
					brand.restaurants = mServiceV2.getRestaurants(brand.id).execute().body();
				}
			}

			return brands;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * With no selected brand the brand id is sent as null.
	 */
	public CheckDelivery checkDeliveryPossibility() {
		try {
			final Brand brand = Settings.getBrand();
			return mServiceV1
					.checkDeliveryPossibility(brand == null ? null : brand.id, Settings.getCityId1337())
					.execute()
					.body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<Action> getSavedActionsOld() {
		return actions_old;
	}

	/**
	 * Re-downloads promotions when either promo timestamp is missing, when they differ, or when
	 * none are stored; getLastTimeUpdate may itself make a network call if its minute has passed.
	 */
	public void getPromotionsForUser() {
		try {
			final LastTimeUpdate currentMenuTime = getLastTimeUpdate();
			final LastTimeUpdate realmMenuTime = RealmManager.getInstance().getLastUpdateTime();

			if (realmMenuTime == null
				|| currentMenuTime == null
				|| currentMenuTime.getPromoLastTime() == null
				|| realmMenuTime.getPromoLastTime() == null
				|| !currentMenuTime.getPromoLastTime().equals(realmMenuTime.getPromoLastTime())
				|| RealmManager.getInstance().getPromotionFromDB().isEmpty()) {
				getPromotionsForUserFromServer();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private List<Promotion1337> getPromo() {
		try {
			return mServiceV2.getPromotionsForUser(Settings.getApiKey())
			                 .execute()
			                 .body();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * The promo timestamp is written only after the promotions are saved, and
	 * Utils.promotionsReloadFromServer runs first; the second getLastTimeUpdate call normally hits
	 * the one-minute cache.
	 */
	public void getPromotionsForUserFromServer() {
		try {
			final List<Promotion1337> resultList = getPromo();
			if (resultList != null && RealmManager.getInstance().savePromotionToDB(resultList)) {
				Utils.promotionsReloadFromServer();
				// save last sync time
				RealmManager.getInstance().saveLastUpdateTime(getLastTimeUpdate(), RealmManager.LastTimeDB.PROMO);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces every stored address with the server list. Before clearing, the address behind the
	 * saved geolocation id is read locally and matched by similarAddressWithoutCity, so the saved
	 * id is moved to the server's id; if several match, the last one wins. The lookup has to run
	 * before clearAddresses, or the local record would be gone. The remapping is skipped in
	 * old-design builds.
	 */
	public void getAddresses() {
		try {
			final List<ServerAddress> addressList = mServiceV1.getAddresses(Settings.getApiKey()).execute().body();
			Integer updateAddressId = null;
			if (!BuildConfig.BRAND_OLD_DESIGN) {
				updateAddressId = Settings.getLastCompleteGeolocationId();
			}
			if (addressList != null) {
				if (updateAddressId != null) {
					final ServerAddress addressWithActive = RealmManager.getInstance()
					                                                    .getAddress1337(updateAddressId);
					if (addressWithActive != null) {
						for (final ServerAddress address : addressList)
							if (addressWithActive.similarAddressWithoutCity(address)) {
								Settings.setLastCompleteGeolocationId(address.getId());
							}
					}
				}
				RealmManager.getInstance().clearAddresses();
				RealmManager.getInstance().saveAddresses(addressList);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts each locally stored address to the server through addAddress1337; the local store is
	 * neither cleared nor refreshed.
	 */
	public void copyAddressesBetweenAccounts() {
		final List<ServerAddress> addressList = RealmManager.getInstance().getAddresses1337();
		if (addressList != null) {
			for (final ServerAddress address : addressList) {
				RequestManager.getInstance().addAddress1337(address);
			}
		}
	}

	/**
	 * Does nothing without a stored account. The address's own account and city are used when set,
	 * otherwise the current account id and saved city id. The response is ignored and Realm is not
	 * updated, so getAddresses must be called to see the new record.
	 */
	public void addAddress1337(final ServerAddress address) {
		final Account account = Settings.getAccount();
		if (account != null) {
			FieldMap<String, Object> body = new FieldMap<>();
			body.putNonNull("name", address.getName());
			body.putNonNull("street", address.getStreet());
			body.putNonNull("house", address.getHouse());
			body.putNonNull("building", address.getBuilding());
			body.putNonNull("corpus", address.getCorpus());
			body.putNonNull("apartment", address.getApartment());
			body.putNonNull("entrance", address.getEntrance());
			body.putNonNull("floor", address.getFloor());
			body.putNonNull("comment", address.getComment());
			body.putNonNull("account", address.getAccount() != null ? address.getAccount() : account.id);
			body.putNonNull("city", address.getCity() != null ? address.getCity() : Settings.getCityId1337());
			try {
				mServiceV1.addAddress(Settings.getApiKey(), body).execute();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same form as addAddress1337, sent to the update endpoint for the address's id; the local
	 * copy is not changed here.
	 */
	public void updateAddress1337(final ServerAddress address) {
		final Account account = Settings.getAccount();
		if (account != null) {
			FieldMap<String, Object> body = new FieldMap<>();
			body.putNonNull("name", address.getName());
			body.putNonNull("street", address.getStreet());
			body.putNonNull("house", address.getHouse());
			body.putNonNull("building", address.getBuilding());
			body.putNonNull("corpus", address.getCorpus());
			body.putNonNull("apartment", address.getApartment());
			body.putNonNull("entrance", address.getEntrance());
			body.putNonNull("floor", address.getFloor());
			body.putNonNull("comment", address.getComment());
			body.putNonNull("account", address.getAccount() != null ? address.getAccount() : account.id);
			body.putNonNull("city", address.getCity() != null ? address.getCity() : Settings.getCityId1337());
			try {
				mServiceV1.updateAddress(address.getId(), Settings.getApiKey(), body).execute();
				System.out.println();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void deleteAddress1337(final int addressId) {
		try {
			// The local record is removed only when the server reports success, so a failed delete
			// keeps both copies in step.
			final Response response = mServiceV1.deleteAddress(addressId, Settings.getApiKey()).execute();
			if (response.isSuccessful()) {
				RealmManager.getInstance().deleteAddress1337(addressId);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public PasswordResponse sendPassword(String login) {
		try {
			return mServiceV1.sendPassword(login)
			                 .execute()
			                 .body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Always requests fresh settings; getCachedAppSettings returns whatever this last stored.
	 */
	public AppSettings getAppSettings() {
		try {
			cachedAppSettings = mServiceV2.getAppSettings()
			                              .execute()
			                              .body();
			return cachedAppSettings;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public AppSettings getCachedAppSettings() {
		return cachedAppSettings;
	}

	public RatingResponse sendRating(Rating rating) {
		try {
			return mServiceV1.sendRating(
					rating.app_version,
					rating.stars_service,
					rating.stars_kitchen,
					rating.text,
					rating.platform,
					rating.order_id,
					rating.rest_id,
					rating.name,
					rating.phone,
					rating.brand,
					rating.type,
					rating.source,
					Settings.getApiKey())
			                 .execute()
			                 .body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Blocks the caller for about one second at most and returns true only if the lookup produced
	 * an address in that time; a timeout or failure gives false.
	 */
	public boolean testConnection() {
		// резолвим известный хост, ждём не дольше секунды
		Callable testTask = new Callable() {
			@Override
			public Object call() {
				String ip = "";
				try {
					ip = new NetTask().execute("www.google.com").get();
				} catch (InterruptedException | ExecutionException e) {
					e.printStackTrace();
				}
				// UnknownHostException makes NetTask return an empty string, which maps to false
				// here.
				return !"".equals(ip);
			}
		};

		boolean isNetAccess = false;
		// A new pool is created on every call and shut down before returning.
		ExecutorService executorService = Executors.newCachedThreadPool();
		Future testFuture = executorService.submit(testTask);
		try {
			try {
				isNetAccess = (boolean) testFuture.get(1, TimeUnit.SECONDS);
			} catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
			}
		} catch (TimeoutException e) {
		}
		// Interrupts a lookup still awaited, so its thread ends with the pool.
		executorService.shutdownNow();

		return isNetAccess;
	}

	/**
	 * Resolves only the first hostname passed and returns its textual address, or an empty string
	 * when the name cannot be resolved.
	 */
	private class NetTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... hostnames) {
			try {
				InetAddress addr = InetAddress.getByName(hostnames[0]);
				return addr.getHostAddress();
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return "";
			}
		}
	}

	public HashMap<String, String> getAvailableLanguages() {
		try {
			return mServiceV2.getLanguages().execute().body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public InfoMessage getInfoMessage() {
		try {
			return mServiceV2.getInfoMessage().execute().body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The nullable exception argument is passed through unchanged to the server check.
	 */
	public CheckPromocode checkEmailPhone(String email, String phone, @Nullable String exception) {
		try {
			return mServiceV2.checkEmailPhone(
					email,
					phone,
					exception,
					Settings.getApiKey()).execute().body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
