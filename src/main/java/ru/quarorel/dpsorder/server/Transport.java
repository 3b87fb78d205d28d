/*
 * Declares the server API for Retrofit. The private constructor makes the class only a holder for
 * the two nested interfaces, which list the endpoints of each API version. Every method returns a
 * Call, and the caller runs it and reads the parsed model. Reads put their data in query
 * parameters. Writes use form fields, or a caller-filled field map for orders, registration,
 * addresses and loyalty cards. Three writes start a server job, and each has a status GET that
 * takes the returned job id: registerCardRequest with sendJobId, updateCardRequest with
 * updateCardStatus, and updateGenderBirthday with sendJobIdGenderBirthday.
 */
package ru.quarorel.dpsorder.server;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import ru.quarorel.dpsorder.model.BrandItemModel;
import ru.quarorel.dpsorder.server.model.AcceptBindResponse;
import ru.quarorel.dpsorder.server.model.Account;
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
import ru.quarorel.dpsorder.server.model.CityModel;
import ru.quarorel.dpsorder.server.model.CreditCardResponse;
import ru.quarorel.dpsorder.server.model.DefaultResponse;
import ru.quarorel.dpsorder.server.model.FeedbackResult;
import ru.quarorel.dpsorder.server.model.FirebasePlayerIdResponse;
import ru.quarorel.dpsorder.server.model.HistoryModel;
import ru.quarorel.dpsorder.server.model.InfoMessage;
import ru.quarorel.dpsorder.server.model.LastTimeUpdate;
import ru.quarorel.dpsorder.server.model.MenuCategory1337;
import ru.quarorel.dpsorder.server.model.OrderIdModel;
import ru.quarorel.dpsorder.server.model.OrderResponse;
import ru.quarorel.dpsorder.server.model.PasswordResponse;
import ru.quarorel.dpsorder.server.model.PaymentStatus;
import ru.quarorel.dpsorder.server.model.Promotion1337;
import ru.quarorel.dpsorder.server.model.RatingResponse;
import ru.quarorel.dpsorder.server.model.RegistrationRequestResponse;
import ru.quarorel.dpsorder.server.model.Restaurant;
import ru.quarorel.dpsorder.server.model.RestoreResponse;
import ru.quarorel.dpsorder.server.model.ServerAddress;
import ru.quarorel.dpsorder.server.model.ServerJobIdRequest;
import ru.quarorel.dpsorder.server.model.SocialItemModel;
import ru.quarorel.dpsorder.server.model.TransactionsResponse;
import ru.quarorel.dpsorder.server.model.VerifyPhoneResponse;
import ru.quarorel.dpsorder.server.model.VerifySmsResponse;

/**
 * Retrofit descriptions of the server API, relative to the base URL that TransportHolder sets.
 * Version 1 lives under "api/v1/", version 2 under "api/v2/".
 * <p>
 * Conventions: reads are GET with query parameters, writes are form-encoded POSTs. The user's API
 * key always travels as the "api_key" parameter (query on GET, form field on POST). A null
 * argument leaves its parameter out of the request. Every answer is JSON.
 */
public final class Transport {

    /**
     * Never instantiated; the class exists only to group the interfaces.
     */
    private Transport() {
    }

    /**
     * Version 1 endpoints. Most answers are parsed into server models, but the three address
     * writes return the raw body.
     */
    public interface TransportServiceV1 {

        // ---- Menu, city and brand data ----

        @GET("api/v1/menu/pdf")
        Call<List<BrandItemModel>> getMenuPdf();

        @GET("api/v1/social")
        Call<List<SocialItemModel>> getSocialList();

        /**
         * All cities, or only the brand's ones when brand is given.
         */
        @GET("api/v1/cities")
        Call<List<CityModel>> getCities(@Query("brand") String brand);

        /**
         * The old-style promotions.
         */
        @GET("api/v1/actions")
        Call<List<Action>> getActions();

        /**
         * This overload sends no brand parameter at all. The next one passes it, and with a null
         * brand it gives the same request as this one.
         */
        @GET("api/v1/banners")
        Call<List<Banner>> getBanner();

        @GET("api/v1/banners")
        Call<List<Banner>> getBanner(@Query("brand") String brand);

        /**
         * getBrands, getBrandsSearch and getBrandsGeoLocation all parse into the Brand model that
         * BrandRealm.getRealmObject stores.
         */
        @GET("api/v1/brands")
        Call<List<Brand>> getBrands(@Query("api_key") String apiKey);

        /**
         * A null text drops the text parameter, leaving only api_key in the query.
         */
        @GET("api/v1/brands/search")
        Call<List<Brand>> getBrandsSearch(@Query("api_key") String apiKey,
                                          @Query("text") String text);

        /**
         * Brands ordered by distance from the given point.
         */
        @GET("api/v1/brands/nearby")
        Call<List<Brand>> getBrandsGeoLocation(@Query("api_key") String apiKey,
                                               @Query("latitude") double latitude,
                                               @Query("longitude") double longitude);

        /**
         * cityId is boxed, so null checks the brand without a city parameter, and a null brand
         * likewise drops brand.
         */
        @GET("api/v1/delivery/check")
        Call<CheckDelivery> checkDeliveryPossibility(@Query("brand") String brand,
                                                     @Query("city_id") Integer cityId);

        /**
         * The address that feedback goes to, in "result".
         */
        @GET("api/v1/feedback")
        Call<FeedbackResult> getFeedback();

        // ---- Orders ----

        /**
         * Asks whether the order can be placed and what delivery costs; nothing is ordered.
         */
        @FormUrlEncoded
        @POST("api/v1/order/check")
        Call<CanOrderResponse> checkOrder(@FieldMap Map<String, Object> order);

        @GET("api/v1/history")
        Call<List<HistoryModel>> getHistory(@Query("api_key") String apiKey);

        /**
         * sum is a String, so the caller formats the amount itself, and Retrofit sends that text
         * unchanged.
         */
        @FormUrlEncoded
        @POST("api/v1/promocode/check")
        Call<CheckPromocode> checkPromocode(@Field("api_key") String apiKey,
                                            @Field("promo_code") String promocode,
                                            @Field("sum") String sum);

        /**
         * The order id is a String here, while sendRating takes it as an Integer.
         */
        @GET("api/v1/payment/status")
        Call<PaymentStatus> getPaymentStatus(@Query("order_id") String orderId,
                                             @Query("api_key") String apiKey);

        /**
         * Books a table.
         */
        @FormUrlEncoded
        @POST("api/v1/reservation")
        Call<BookingResponse> addReservation(@Field("name") String name,
                                             @Field("phone") String phone,
                                             @Field("email") String email,
                                             @Field("time") long time,
                                             @Field("count") long count,
                                             @Field("rest_id") int restId,
                                             @Field("comment") String comment,
                                             @Field("api_key") String apiKey);

        /**
         * The int parameters (both star counts, type and source) are always sent. The boxed
         * orderId, restId and brand are left out when null, so a rating need not name an order,
         * restaurant or brand.
         */
        @FormUrlEncoded
        @POST("api/v1/rating")
        Call<RatingResponse> sendRating(@Field("app_version") String appVersion,
                                        @Field("stars_service") int starsService,
                                        @Field("stars_kitchen") int starsKitchen,
                                        @Field("text") String text,
                                        @Field("platform") String platform,
                                        @Field("order_id") Integer orderId,
                                        @Field("rest_id") Integer restId,
                                        @Field("name") String name,
                                        @Field("phone") String phone,
                                        @Field("brand") Integer brand,
                                        @Field("type") int type,
                                        @Field("source") int source,
                                        @Field("api_key") String apiKey);

        // ---- Account ----

        @GET("api/v1/account")
        Call<Account> getAccount(@Query("api_key") String apiKey);

        /**
         * Signs in with e-mail and password.
         */
        @FormUrlEncoded
        @POST("api/v1/account/login")
        Call<AccountResponse> sendAccountRequest(@Field("password") String password,
                                                 @Field("e_mail") String email);

        /**
         * Creates an anonymous account. The body is a JSON array of the ids of the orders made on
         * this device, e.g. [{"id":12},{"id":15}].
         */
        @POST("api/v1/account/anonym")
        Call<AccountResponse> signInAsAnonym(@Query("anonymous") int anonymous,
                                             @Query("city_id") Integer cityId,
                                             @Body List<OrderIdModel> orders);

        /**
         * city is boxed, so passing null omits it from the form while the other fields still go.
         */
        @FormUrlEncoded
        @POST("api/v1/account/update")
        Call<DefaultResponse> updateAccount(@Field("name") String name,
                                            @Field("city") Integer city,
                                            @Field("email") String email,
                                            @Field("api_key") String apiKey,
                                            @Field("last_name") String lastName);

        /**
         * Sends a code, where acceptBindAccount sends a token, and each call has its own answer
         * type.
         */
        @FormUrlEncoded
        @POST("api/v1/account/bind")
        Call<BindResponse> bindAccount(@Field("code") String code,
                                       @Field("api_key") String apiKey);

        @FormUrlEncoded
        @POST("api/v1/account/bind/accept")
        Call<AcceptBindResponse> acceptBindAccount(@Field("api_key") String apiKey,
                                                   @Field("token") String token);

        /**
         * The same two fields as acceptBindAccount, but a different path and a RestoreResponse
         * answer.
         */
        @FormUrlEncoded
        @POST("api/v1/account/restore")
        Call<RestoreResponse> restoreAccount(@Field("api_key") String apiKey,
                                             @Field("token") String token);

        /**
         * Sends a (new) password to the given login.
         */
        @FormUrlEncoded
        @POST("api/v1/password")
        Call<PasswordResponse> sendPassword(@Field("login") String login);

        /**
         * Each map key becomes a form field. Retrofit rejects a null key or value in a field map,
         * so the caller must leave unset keys out.
         */
        @FormUrlEncoded
        @POST("api/v1/registration")
        Call<RegistrationRequestResponse> sendRegistration(@FieldMap Map<String, Object> registration);

        /**
         * The two firebase calls take the same fields in opposite parameter order: player id first
         * here, api_key first in removeFirebasePlayerId.
         */
        @FormUrlEncoded
        @POST("api/v1/firebase")
        Call<FirebasePlayerIdResponse> setFirebasePlayerId(@Field("fb_player_id") String playerId,
                                                           @Field("api_key") String apiKey);

        @FormUrlEncoded
        @POST("api/v1/firebase/remove")
        Call<FirebasePlayerIdResponse> removeFirebasePlayerId(@Field("api_key") String apiKey,
                                                              @Field("fb_player_id") String playerId);

        // ---- Delivery addresses of the account ----

        @GET("api/v1/addresses")
        Call<List<ServerAddress>> getAddresses(@Query("api_key") String apiKey);

        /**
         * Returns the raw ResponseBody instead of a parsed model, so the caller reads it and must
         * close it. updateAddress and deleteAddress do the same.
         */
        @FormUrlEncoded
        @POST("api/v1/addresses")
        Call<ResponseBody> addAddress(@Field("api_key") String apiKey,
                                      @FieldMap Map<String, Object> address);

        /**
         * id is boxed, but Retrofit throws for a null path value, so it must always be set.
         */
        @FormUrlEncoded
        @POST("api/v1/addresses/{id}")
        Call<ResponseBody> updateAddress(@Path("id") Integer id,
                                         @Field("api_key") String apiKey,
                                         @FieldMap Map<String, Object> address);

        /**
         * Deletion is a POST to a path ending in delete, not an HTTP DELETE.
         */
        @FormUrlEncoded
        @POST("api/v1/addresses/{id}/delete")
        Call<ResponseBody> deleteAddress(@Path("id") int id,
                                         @Field("api_key") String apiKey);

        // ---- Loyalty card ----

        /**
         * Starts issuing a loyalty card; the answer carries the id of the server job.
         */
        @FormUrlEncoded
        @POST("api/v1/loyalty_card/register")
        Call<ServerJobIdRequest> registerCardRequest(@FieldMap Map<String, Object> card);

        /**
         * Reports on the job that registerCardRequest started, looked up by its job id and parsed
         * as CardRegistration.
         */
        @GET("api/v1/loyalty_card/register/status")
        Call<CardRegistration> sendJobId(@Query("api_key") String apiKey,
                                         @Query("job_id") String jobId);

        /**
         * Starts refreshing the loyalty card from the card system; the answer carries the job id.
         */
        @FormUrlEncoded
        @POST("api/v1/loyalty_card/update")
        Call<ServerJobIdRequest> updateCardRequest(@Field("api_key") String apiKey);

        /**
         * Reports on updateCardRequest's job. Its answer is the card itself, the same CardAccount
         * type that getCardInfo returns.
         */
        @GET("api/v1/loyalty_card/update/status")
        Call<CardAccount> updateCardStatus(@Query("api_key") String apiKey,
                                           @Query("job_id") String jobId);

        /**
         * The card as the server holds it. RequestManager always sends refresh 0: no reload from
         * the card system (updateCardRequest does that).
         */
        @GET("api/v1/loyalty_card")
        Call<CardAccount> getCardInfo(@Query("api_key") String apiKey,
                                      @Query("refresh") int refresh);

        /**
         * Parsed into a single TransactionsResponse object rather than a list.
         */
        @GET("api/v1/loyalty_card/transactions")
        Call<TransactionsResponse> getTransactions(@Query("api_key") String apiKey);

        // ---- Bank cards bound for payment ----

        @GET("api/v1/credit_cards")
        Call<CreditCardResponse> getCreditCardBindings(@Query("api_key") String apiKey);

        /**
         * Sends only the api_key, with no card data in the request.
         */
        @FormUrlEncoded
        @POST("api/v1/credit_cards/bind")
        Call<BindCreditCardResponse> bindCreditCard(@Field("api_key") String apiKey);
    }

    /**
     * Version 2 endpoints. sendRegistration exists in both versions: version 1 takes a field map,
     * while version 2 takes named fields, including the SMS code.
     */
    public interface TransportServiceV2 {

        /**
         * Times of the last menu and promotion changes.
         */
        @GET("api/v2/last_update")
        Call<LastTimeUpdate> getLastTimeUpdateMenu();

        /**
         * The whole menu, or only the brand's one when brand is given.
         */
        @GET("api/v2/menu")
        Call<List<MenuCategory1337>> getMenu(@Query("brand") String brand);

        /**
         * All restaurants, or only the brand's ones when brand is given.
         */
        @GET("api/v2/restaurants")
        Call<List<Restaurant>> getRestaurants(@Query("brand") String brand);

        /**
         * Takes only api_key and has no brand filter, unlike getMenu and getRestaurants.
         */
        @GET("api/v2/promotions")
        Call<List<Promotion1337>> getPromotionsForUser(@Query("api_key") String apiKey);

        /**
         * Sends no parameters, not even api_key.
         */
        @GET("api/v2/settings")
        Call<AppSettings> getAppSettings();

        /**
         * Language code to language name.
         */
        @GET("api/v2/languages")
        Call<HashMap<String, String>> getLanguages();

        /**
         * Parsed as a single InfoMessage object, with no parameters sent.
         */
        @GET("api/v2/info_message")
        Call<InfoMessage> getInfoMessage();

        /**
         * Whether the e-mail and phone are still free; exception names an account to leave out of
         * the check.
         */
        @GET("api/v2/account/check")
        Call<CheckPromocode> checkEmailPhone(@Query("email") String email,
                                             @Query("phone") String phone,
                                             @Query("exception") String exception,
                                             @Query("api_key") String apiKey);

        /**
         * Sends a confirmation SMS to the phone.
         */
        @FormUrlEncoded
        @POST("api/v2/verify/phone")
        Call<VerifyPhoneResponse> verifyPhone(@Field("phone") String phone,
                                              @Field("api_key") String apiKey);

        /**
         * Follows verifyPhone: it sends the same phone along with the code that arrived by SMS.
         */
        @FormUrlEncoded
        @POST("api/v2/verify/sms")
        Call<VerifySmsResponse> verifySms(@Field("phone") String phone,
                                          @Field("sms") String sms,
                                          @Field("api_key") String apiKey);

        /**
         * Same field map rules as checkOrder, which takes an order map without placing it. Here
         * the order is sent to the version 2 path and parsed as OrderResponse.
         */
        @FormUrlEncoded
        @POST("api/v2/order")
        Call<OrderResponse> sendOrder(@FieldMap Map<String, Object> order);

        /**
         * Registration confirmed by the SMS code.
         */
        @FormUrlEncoded
        @POST("api/v2/registration")
        Call<RegistrationRequestResponse> sendRegistration(@Field("phone") String phone,
                                                           @Field("name") String name,
                                                           @Field("email") String email,
                                                           @Field("password") String password,
                                                           @Field("sms_code") String smsCode,
                                                           @Field("api_key") String apiKey,
                                                           @Field("waiter_code") String waiterCode,
                                                           @Field("referral_code") String referralCode);

        /**
         * Starts writing gender and birthday to the loyalty card; the answer carries the job id.
         */
        @FormUrlEncoded
        @POST("api/v2/loyalty_card/gender_birthday")
        Call<ServerJobIdRequest> updateGenderBirthday(@Field("gender") Integer gender,
                                                      @Field("birthday") String birthday,
                                                      @Field("api_key") String apiKey);

        /**
         * Reports on updateGenderBirthday's job by its job id and returns the same
         * CardRegistration type as sendJobId.
         */
        @GET("api/v2/loyalty_card/gender_birthday/status")
        Call<CardRegistration> sendJobIdGenderBirthday(@Query("api_key") String apiKey,
                                                       @Query("job_id") String jobId);
    }
}
