/*
 * Shows the final checkout summary for the basket and submits the order, letting the user pick a
 * payment method and optionally spend bonus points. initActivity fills the summary from intent
 * extras, the basket singleton and Realm lookups, then starts background loads of the info message
 * and the bonus card account. Pressing next runs a chain of AndroidAnnotations background and
 * UI-thread pairs: geServerTime, then onGetTime builds an Order. Delivery orders then pass through
 * checkOrder and onCheckOrder, and every order ends in sendOrder and onSendOrder. Card and Google
 * Pay payments continue in onActivityResult, which reuses the currentOrder and
 * currentOrderResponse fields stored earlier in that chain.
 */
package ru.quarorel.dpsorder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quarorel.dpsorder.model.BasketModel1337;
import ru.quarorel.dpsorder.model.BasketProductIngredientModel;
import ru.quarorel.dpsorder.model.BasketProductModel;
import ru.quarorel.dpsorder.model.CreditCard;
import ru.quarorel.dpsorder.model.OrderPromotion;
import ru.quarorel.dpsorder.model.PaymentMethodsModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.AppSettings;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.server.model.CanOrderResponse;
import ru.quarorel.dpsorder.server.model.CardAccount;
import ru.quarorel.dpsorder.server.model.InfoMessage;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem1337;
import ru.quarorel.dpsorder.server.model.MenuItemCookingOption1337;
import ru.quarorel.dpsorder.server.model.MenuItemIngredient1337;
import ru.quarorel.dpsorder.server.model.MenuItemOptions1337;
import ru.quarorel.dpsorder.server.model.Order;
import ru.quarorel.dpsorder.server.model.OrderResponse;
import ru.quarorel.dpsorder.server.model.ServerAddress;
import ru.quarorel.dpsorder.utils.BonusPaymentFilter;
import ru.quarorel.dpsorder.utils.GooglePayUtils;
import ru.quarorel.dpsorder.utils.Logger;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

@SuppressLint("Registered")
@EActivity(R.layout.order_check)
public class ActivityCheck extends BaseDPSOrderActivity {

    /**
     * Request code for the Google Pay loadPaymentData flow; onActivityResult tells it apart from
     * the two card request codes only by value, so the three must stay distinct.
     */
    private static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 1719;

    private static final int REQUEST_CODE_CREDIT_CARD = 1;
    private static final int REQUEST_CODE_CARD_PAYMENT = 5;
    private PaymentsClient mPaymentsClient;

    /**
     * Compared as strings against bankErrorMessage.code in onSendOrder; only the user and system
     * codes let the bank's own message text reach the failure dialog.
     */
    private static final String SBERBANK_CODE_USER_ERROR = "5";
    private static final String SBERBANK_CODE_SYSTEM_ERROR = "7";
    private static final String SBERBANK_CODE_DEV_ERROR = "10";

    /**
     * Values of OrderResponse.reason that onSendOrder maps to localized texts; any other non-empty
     * reason is shown to the user verbatim.
     */
    private static final String PAYMENT_NOT_POSSIBLE = "PAYMENT_NOT_POSSIBLE";
    private static final String ONLY_PICKUP_ITEM = "ONLY_PICKUP_ITEM";

    /**
     * Id of the saved delivery address, looked up with RealmManager.getAddress1337 both when
     * drawing the summary and again when building the Order.
     */
    @Extra
    Integer addressExtra;
    @Extra
    Integer cityExtra;
    @Extra
    int cutleryExtra;
    @Extra
    String nameExtra;
    @Extra
    String restaurantExtra;
    @Extra
    String phoneExtra;
    @Extra
    String timeExtra;
    @Extra
    String commentsExtra;
    /**
     * Delivery price as text: it is shown as its own line, passed to the basket total methods, and
     * parsed with Double.parseDouble for purchase analytics, so when not empty it has to be a
     * plain number.
     */
    @Extra
    String deliveryExtra;
    /**
     * True for pickup: the summary shows restaurantExtra instead of an address, and onGetTime
     * sends the order without the canOrderCheck step.
     */
    @Extra
    boolean carryBoolExtra;
    @Extra
    String secretExtra;

    @ViewById
    TextView type_delivery;
    @ViewById
    TextView assume;
    @ViewById
    TextView to_adressee;
    @ViewById
    TextView price_in_sume;
    @ViewById
    TextView phone_number;
    @ViewById
    TextView client_name;
    @ViewById
    TextView commentery_text;
    @ViewById
    TextView rest_from;
    @ViewById
    Button pay_btn;
    @ViewById
    LinearLayout payment_type;
    @ViewById
    LinearLayout visa_mastercard_layout;
    @ViewById(R.id.tools_layout)
    View toolsLayout;
    @ViewById
    LinearLayout item_insert;
    @ViewById
    TextView assume_price_unit;
    @ViewById
    View operator_la;
    @ViewById
    CheckBox no_call_button;
    @ViewById
    LinearLayout rest_from_la;
    @ViewById
    LinearLayout comment_layout;
    @ViewById
    TextView tools;
    @ViewById
    TextView to_time;
    @ViewById
    LinearLayout to_time_layout;
    @ViewById
    LinearLayout to_time_layout_divider;
    @ViewById
    TextView select_card_body;
    @ViewById
    LinearLayout select_card_layout;
    @ViewById
    View content_frame;
    @ViewById
    TextView discount;
    @ViewById
    FrameLayout discount_layout;
    @ViewById
    LinearLayout bonus_layout;
    @ViewById
    TextView bonus_discount;
    @ViewById
    TextView cooking_variant;
    @ViewById
    TextView bonus_assume;
    @ViewById
    FrameLayout bonus_discount_layout;
    @ViewById
    LinearLayout bonus_payment_layout;
    @ViewById
    TextView bonus_payment_title;
    @ViewById
    EditText bonus_payment_body;

    /**
     * Building, entrance and floor fragments collected in initActivity, each starting with a
     * newline; appended to the user's comment when the order is built, and left null for pickup.
     */
    String address_to_comment;
    /**
     * Operator-callback answer from the dialog in next(): -1 means not asked this time, 1 yes, 0
     * no; onGetTime falls back to Settings.getOperator() only for -1.
     */
    int current_callback = -1;
    private CreditCard currentCreditCard = null;
    /**
     * Largest share of the total that bonuses may cover; it stays 1.0, the whole total, until
     * onGetCardAccount reads AppSettings.maxPartFromAssumeByBonus.
     */
    private double reductionFactor = 1.0d;
    /**
     * Set by onSendOrder for card and Google Pay successes so that onActivityResult can later show
     * the confirmation or query the payment status for that order.
     */
    OrderResponse currentOrderResponse;

    /**
     * Starts as cash and is replaced in the payment dialog; onGetTime, handleGooglePlay,
     * onSendOrder and handleBonusDiscount all branch on its method.
     */
    PaymentMethodsModel currentPaymentMethod;
    /**
     * Null until getCardAccount's result arrives on the UI thread, and stays null if the request
     * returns nothing, so each read of this field checks it first.
     */
    @Nullable
    CardAccount cardAccount;

    /**
     * Tracks the page on each resume, including returns from the card selection, card payment and
     * Google Pay screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        trackPage(AnalyticsPages.CHECK_ORDER_PAGE);
    }

    @AfterViews
    void initActivity() {

        // Up navigation is enabled only when the theme provides an action bar; pressing Up lands
        // in the else branch of onOptionsItemSelected, which calls onBackPressed.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The cutlery row is hidden in store builds and shown otherwise.
        toolsLayout.setVisibility(BuildConfig.IS_STORE ? View.GONE : View.VISIBLE);

        // The client is created once here and used both for the isReadyToPay check in pay_btn and
        // for loadPaymentData in handleGooglePlay, always against the production wallet
        // environment.
        mPaymentsClient =
                Wallet.getPaymentsClient(
                        this,
                        new Wallet.WalletOptions.Builder()
                                .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                                .build());

        /*По умолчанию оплата наличными*/
        currentPaymentMethod = new PaymentMethodsModel(getString(R.string.by_cash), PaymentMethodsModel.METHOD.CASH);

        // Initial total shown before the item list is built; it is recomputed below once the
        // delivery row is added.
        double assume_d = BasketModel1337.getInstance().getTotalWithoutDiscount(deliveryExtra);
        price_in_sume.setText(Utils.doubleToFormattedString(assume_d));
        final List<BasketProductModel> products = BasketModel1337.getInstance().getProducts1337();

        operator_la.setVisibility(BuildConfig.OPERATOR ? View.VISIBLE : View.GONE);

        Brand brand = Settings.getBrand();

        // A brand without a points flag counts as allowing points, so only an explicit false hides
        // the bonus row. The row is shown at once, and onGetCardAccount hides it again if the
        // account fails or has no balance.
        if (BuildConfig.BONUS_PAYMENTS && (brand == null || brand.getPoints() == null || brand.getPoints())) {
            getCardAccount();
            bonus_payment_layout.setVisibility(View.VISIBLE);
        } else {
            bonus_payment_layout.setVisibility(View.GONE);
        }

        // Card-only builds hide the method selector, since onGetTime forces payment_type to CARD
        // there anyway. Otherwise the selector appears only with two or more options, e.g. cash
        // plus bonus gives 1+0+0+1 = 2 and shows it.
        if (BuildConfig.CARDS_PAYMENTS && !BuildConfig.CASH_PAYMENTS) {
            visa_mastercard_layout.setVisibility(BuildConfig.CARDS_PAYMENTS_BANK_INFO ? View.VISIBLE : View.GONE);
            payment_type.setVisibility(View.GONE);
            select_card_layout.setVisibility(BuildConfig.BIND_CREDIT_CARD ? View.VISIBLE : View.GONE);
        } else {
            int paymentOptionCount = (BuildConfig.CASH_PAYMENTS ? 1 : 0) + (BuildConfig.CARDS_PAYMENTS ? 1 : 0) + (BuildConfig.CARDS_COURIER_PAYMENTS ? 1 : 0) + (BuildConfig.BONUS_PAYMENTS ? 1 : 0);
            payment_type.setVisibility(paymentOptionCount > 1 ? View.VISIBLE : View.GONE);
            visa_mastercard_layout.setVisibility(View.GONE);
        }

        getInfoMessage();

        // The checkbox mirrors the stored operator preference, and any toggle clears the
        // do-not-ask flag so that next() shows the operator dialog again.
        no_call_button.setChecked(Settings.getOperator());

        no_call_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Settings.setDoNotAsk(false);
            }
        });

        // An empty requested time means an order for as soon as possible, so the time row and its
        // divider are hidden; onGetTime also branches on this empty time.
        if (TextUtils.isEmpty(timeExtra)) {
            to_time_layout.setVisibility(View.GONE);
            to_time_layout_divider.setVisibility(View.GONE);
        } else {
            to_time.setText(timeExtra);
        }
        // Each basket line inflates one row; its ingredients are inflated into that row's own
        // holder before the row is appended, so extras appear under their dish.
        for (BasketProductModel product : products) {
            View root = LayoutInflater.from(this).inflate(R.layout.assume_item, null, false);
            TextView name = root.findViewById(R.id.name_item_check);
            TextView cooking = root.findViewById(R.id.cooking_variant);
            TextView price = root.findViewById(R.id.price_item_check);
            TextView description = root.findViewById(R.id.description);
            LinearLayout ingredientsHolder = root.findViewById(R.id.ingredients_holder);

            if (!Utils.isEmpty(product.getIngredientsIds())) {
                for (BasketProductIngredientModel productIngredientModel : product.getIngredientsIds()) {
                    // Ingredients missing from the local Realm cache are skipped rather than shown
                    // without a name.
                    MenuItemIngredient1337 ingredient = RealmManager.getInstance().getMenuItemIngredient(productIngredientModel.getId());
                    if (ingredient == null) {
                        continue;
                    }
                    View countIngredientView = LayoutInflater.from(this).inflate(R.layout.ingredient_check_item, null, false);
                    TextView counterTextView = countIngredientView.findViewById(R.id.name_item_check);
                    TextView priceTV = countIngredientView.findViewById(R.id.price_item_check);
                    counterTextView.setText(getString(R.string.name_ingredient_check, ingredient.getName()));
                    Double ingredientPrice = productIngredientModel.getPrice();
                    if (ingredientPrice != null) {
                        // Ingredient price lines use the dish count, not a per-ingredient count: a
                        // dish with count 2 and an ingredient priced 50 fills count_price_format
                        // with 2 and the formatted 50.
                        String priceText = getString(R.string.count_price_format, product.getCount(), Utils.doubleToFormattedString(ingredientPrice));
                        priceTV.setText(priceText);
                    }
                    ingredientsHolder.addView(countIngredientView);
                }
            }
            // The cooking variant is shown in brackets next to the dish; a product with no cooking
            // option id hides the field.
            if (product.getCookingOptionId() != null) {
                MenuItemCookingOption1337 cookingOption = RealmManager.getInstance().getMenuItemCookingOption(product.getCookingOptionId());
                if (cookingOption != null) {
                    cooking.setText(getString(R.string.brackets, cookingOption.getName()));
                }
            } else {
                cooking.setVisibility(View.GONE);
            }
            // Promotion items get the promotion tag appended after the name; an unknown menu item
            // id leaves the name as inflated.
            MenuCategoryItem1337 menuItem = RealmManager.getInstance().getMenuItem(product.getMenuItemId());
            if (menuItem != null) {
                name.setText(menuItem.getName() + (product.isPromotion() ? " " + getString(R.string.promotion_tag) : ""));
            }
            MenuItemOptions1337 menuItemOption = RealmManager.getInstance().getMenuItemOption(product.getMenuItemOptionId());
            if (menuItemOption != null && !TextUtils.isEmpty(menuItemOption.getDescription())) {
                description.setText(menuItemOption.getDescription());
                description.setVisibility(View.VISIBLE);
            } else {
                description.setVisibility(View.GONE);
            }

            // Line price shows the count and the unit price; products without a price keep the
            // layout's default text.
            Double itemPrice = product.getPrice();
            if (itemPrice != null) {
                String priceText = getString(R.string.count_price_format, product.getCount(), Utils.doubleToFormattedString(itemPrice));
                price.setText(priceText);
            }
            item_insert.addView(root);
        }

        // Delivery is listed as a pseudo-item whose price is the raw extra text, and the header
        // total is recomputed with that delivery price.
        if (!TextUtils.isEmpty(deliveryExtra)) {
            View root = LayoutInflater.from(this).inflate(R.layout.assume_item, null, false);
            TextView name = root.findViewById(R.id.name_item_check);
            TextView cooking = root.findViewById(R.id.cooking_variant);
            TextView price = root.findViewById(R.id.price_item_check);
            TextView description = root.findViewById(R.id.description);
            name.setText(R.string.delivery);
            description.setVisibility(View.GONE);
            cooking.setVisibility(View.GONE);
            price.setText(deliveryExtra);
            item_insert.addView(root);
            assume_d = BasketModel1337.getInstance().getTotalWithoutDiscount(deliveryExtra);
            price_in_sume.setText(Utils.doubleToFormattedString(assume_d));
        }

        client_name.setText(nameExtra);
        type_delivery.setText(getString(carryBoolExtra ? R.string.self_carry : R.string.delivery));

        phone_number.setText(phoneExtra);
        commentery_text.setText(commentsExtra);
        to_time.setText(timeExtra);
        tools.setText(String.valueOf(cutleryExtra));

        if (TextUtils.isEmpty(commentsExtra)) {
            comment_layout.setVisibility(View.GONE);
        }

        // For delivery the address is rendered from its non-empty parts only, e.g. street "Main",
        // house "5", apartment "12" gives "Main, дом 5, кв. 12", while empty parts add nothing.
        if (!carryBoolExtra) {
            try {
                ServerAddress address = RealmManager.getInstance().getAddress1337(addressExtra);
                if (address == null) {
                    return;
                }
                String adress_street = !TextUtils.isEmpty(address.getStreet()) ? address.getStreet() : "";
                String adress_house = !TextUtils.isEmpty(address.getHouse()) ? address.getHouse() : "";
                String adress_corpus = !TextUtils.isEmpty(address.getCorpus()) ? address.getCorpus() : "";
                String adress_apartment = !TextUtils.isEmpty(address.getApartment()) ? address.getApartment() : "";
                String adress_building = !TextUtils.isEmpty(address.getBuilding()) ? address.getBuilding() : "";
                String adress_entrance = !TextUtils.isEmpty(address.getEntrance()) ? address.getEntrance() : "";
                String adress_floor = !TextUtils.isEmpty(address.getFloor()) ? address.getFloor() : "";

                // Building, entrance and floor are kept out of the summary line and stored in
                // address_to_comment, which onGetTime appends to the order comment, since it sets
                // only street, house, apartment and corpus on the Order.
                address_to_comment = (adress_building.isEmpty() ? "" : "\nстроение " + adress_building + ",")
                        + (adress_entrance.isEmpty() ? "" : "\nподъезд " + adress_entrance + ",")
                        + (adress_floor.isEmpty() ? "" : "\nэтаж " + adress_floor + ",");

                final String streetAddress = (adress_street.isEmpty() ? "" : adress_street + ", ")
                        + (adress_house.isEmpty() ? "" : "дом " + adress_house + ", ")
                        + (adress_corpus.isEmpty() ? "" : "корпус " + adress_corpus + ", ")
                        + (adress_apartment.isEmpty() ? "" : "кв. " + adress_apartment);
                // trim removes only the trailing space, e.g. a street alone gives "Main, " which
                // becomes "Main,".
                to_adressee.setText(streetAddress.trim());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else if (!TextUtils.isEmpty(restaurantExtra)){
            to_adressee.setText(restaurantExtra);
        }

        showDiscount();
    }

    @Background
    void getInfoMessage() {
        InfoMessage infoMessage = RequestManager.getInstance().getInfoMessage();
        onGetInfoMessage(infoMessage);
    }

    @UiThread
    void onGetInfoMessage(InfoMessage infoMessage) {
        // Only info messages of type 1 or 3 are shown here; other types and a null result are
        // ignored.
        if (infoMessage != null && (infoMessage.getType() == 1 || infoMessage.getType() == 3)) {
            Utils.showInfoMessage(this, infoMessage.getText());
        }

    }

    /**
     * Tapping anywhere on the operator row toggles the checkbox, which in turn clears the
     * do-not-ask flag through its listener.
     */
    @Click
    void operator_la() {
        no_call_button.toggle();
    }

    @Click(R.id.select_card_body)
    void selectCardBody() {
        // The chosen card comes back in onActivityResult under REQUEST_CODE_CREDIT_CARD and
        // supplies the binding id for the order.
        ActivityCreditCard_.intent(this).startForResult(REQUEST_CODE_CREDIT_CARD);
    }

    /**
     * Builds the payment-method chooser from the build flags; the bonus entry is offered only when
     * bonuses may pay the whole order and the balance exceeds the total.
     */
    @Click
    void pay_btn() {
        try {
            trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.PAY_METHOD_CLICK);
            final AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
            builderSingle.setTitle(null);

            final ArrayAdapter<PaymentMethodsModel> arrayAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_1);


            if (BuildConfig.CASH_PAYMENTS)
                arrayAdapter.add(new PaymentMethodsModel(getString(R.string.by_cash), PaymentMethodsModel.METHOD.CASH));

            if (BuildConfig.CARDS_PAYMENTS)
                arrayAdapter.add(new PaymentMethodsModel(getString(R.string.by_card), PaymentMethodsModel.METHOD.CARD));

            if (BuildConfig.CARDS_COURIER_PAYMENTS)
                arrayAdapter.add(new PaymentMethodsModel(getString(R.string.by_card_courier), PaymentMethodsModel.METHOD.CARD_COURIER));


            // With Google Pay enabled, showing the dialog waits for the isReadyToPay task: the
            // listener adds the Google Pay entry only on a true result, then hides the progress
            // and shows the dialog. An ApiException just leaves the Google Pay entry out.
            if (BuildConfig.GOOGLE_PAY) {
                Utils.showProgress(this);
                final JSONObject isReadyToPayJson = GooglePayUtils.getIsReadyToPayRequest();
                if (isReadyToPayJson != null) {
                    IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(isReadyToPayJson.toString());

                    // The call to isReadyToPay is asynchronous and returns a Task. We need to provide an
                    // OnCompleteListener to be triggered when the result of the call is known.
                    Task<Boolean> task = mPaymentsClient.isReadyToPay(request);
                    task.addOnCompleteListener(
                            new OnCompleteListener<Boolean>() {
                                public void onComplete(@NonNull Task<Boolean> task) {
                                    try {
                                        Boolean result = task.getResult(ApiException.class);
                                        if (result != null && result) {
                                            // show Google as payment option
                                            arrayAdapter.add(new PaymentMethodsModel(getString(R.string.by_google_pay), PaymentMethodsModel.METHOD.GOOGLE_PAY));
                                        }
                                    } catch (ApiException exception) {

                                    }
                                    Utils.hideProgress();
                                    builderSingle.create().show();
                                }
                            });
                }
            }

            try {
                final AppSettings appSettings = RequestManager.getInstance().getCachedAppSettings();
                Brand brand = Settings.getBrand();

                // Full bonus payment needs bonusMaxPayment of exactly 100 and a balance above the
                // total. For example, a balance of 60000 becomes 600.00 after the division by 100,
                // which qualifies for a 550 total but not for a 600 one.
                if (BuildConfig.BONUS_PAYMENTS && appSettings != null && appSettings.getBonusMaxPayment() == 100 && cardAccount != null && cardAccount.balance != null && cardAccount.balance / 100d > BasketModel1337.getInstance().getTotal(deliveryExtra) && (brand == null || brand.getPoints() == null || brand.getPoints())) {
                    arrayAdapter.add(new PaymentMethodsModel(getString(R.string.by_bonus, Utils.doubleToFormattedString(cardAccount.balance / 100d)), PaymentMethodsModel.METHOD.BONUS));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            builderSingle.setNegativeButton(android.R.string.cancel, null);

            // Picking a method updates which detail rows are visible, reapplies the bonus preview,
            // relabels the button with the method text and clears the change-from field.
            builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        currentPaymentMethod = arrayAdapter.getItem(which);
                        if (currentPaymentMethod != null) {

                            switch (currentPaymentMethod.getMethod()) {
                                case CASH:
                                    visa_mastercard_layout.setVisibility(View.GONE);
                                    select_card_layout.setVisibility(View.GONE);
                                    // Only cash shows the change-from field. The bonus row
                                    // reappears only if the card account loaded successfully, and
                                    // the current bonus text is reapplied so that the preview
                                    // matches the new method.
                                    rest_from_la.setVisibility(View.VISIBLE);
                                    if (BuildConfig.BONUS_PAYMENTS && cardAccount != null && cardAccount.success) {
                                        bonus_payment_layout.setVisibility(View.VISIBLE);
                                    }
                                    handleBonusDiscount(bonus_payment_body.getText().toString());
                                    trackEvent(AnalyticsEventCategory.ORDER_FLOW,
                                            AnalyticsEvents.PAYMENT_BY_CASH);
                                    break;

                                case CARD:
                                    visa_mastercard_layout.setVisibility(BuildConfig.CARDS_PAYMENTS_BANK_INFO ? View.VISIBLE : View.GONE);
                                    select_card_layout.setVisibility(BuildConfig.BIND_CREDIT_CARD ? View.VISIBLE : View.GONE);
                                    rest_from_la.setVisibility(View.GONE);
                                    if (BuildConfig.BONUS_PAYMENTS && cardAccount != null && cardAccount.success) {
                                        bonus_payment_layout.setVisibility(View.VISIBLE);
                                    }
                                    handleBonusDiscount(bonus_payment_body.getText().toString());
                                    trackEvent(AnalyticsEventCategory.ORDER_FLOW,
                                            AnalyticsEvents.PAYMENT_BY_CARD);
                                    break;
                                case CARD_COURIER:
                                    visa_mastercard_layout.setVisibility(View.GONE);
                                    select_card_layout.setVisibility(View.GONE);
                                    rest_from_la.setVisibility(View.GONE);
                                    if (BuildConfig.BONUS_PAYMENTS && cardAccount != null && cardAccount.success) {
                                        bonus_payment_layout.setVisibility(View.VISIBLE);
                                    }
                                    handleBonusDiscount(bonus_payment_body.getText().toString());
                                    trackEvent(AnalyticsEventCategory.ORDER_FLOW,
                                            AnalyticsEvents.PAYMENT_BY_CARD_TO_COURIER);
                                    break;

                                case GOOGLE_PAY:
                                    visa_mastercard_layout.setVisibility(View.GONE);
                                    select_card_layout.setVisibility(View.GONE);
                                    rest_from_la.setVisibility(View.GONE);
                                    if (BuildConfig.BONUS_PAYMENTS && cardAccount != null && cardAccount.success) {
                                        bonus_payment_layout.setVisibility(View.VISIBLE);
                                    }
                                    handleBonusDiscount(bonus_payment_body.getText().toString());
                                    trackEvent(AnalyticsEventCategory.ORDER_FLOW,
                                            AnalyticsEvents.PAYMENT_BY_GOOGLE_PAY);
                                    break;

                                // Paying fully with bonuses hides and clears the partial bonus
                                // field so that onGetTime does not override the full points
                                // amount. Clearing fires the text watcher when it is installed,
                                // which hides the bonus preview, so
                                // handleDiscountForMaxBonusPayment must run after it to show the
                                // full-bonus preview.
                                case BONUS:
                                    visa_mastercard_layout.setVisibility(View.GONE);
                                    select_card_layout.setVisibility(View.GONE);
                                    rest_from_la.setVisibility(View.GONE);
                                    bonus_payment_layout.setVisibility(View.GONE);
                                    bonus_payment_body.getText().clear();
                                    handleDiscountForMaxBonusPayment();
                                    trackEvent(AnalyticsEventCategory.ORDER_FLOW,
                                            AnalyticsEvents.PAYMENT_BY_BONUS);
                                    break;
                            }
                            pay_btn.setText(currentPaymentMethod.getText());

                            rest_from.setText("");
                        }
                    } catch (Exception e) {

                    }
                }
            });

            // Without Google Pay the dialog is shown right away; with it, the isReadyToPay
            // listener shows it instead.
            if (!BuildConfig.GOOGLE_PAY) {
                builderSingle.create().show();
            }
        } catch (Exception e) {
            trackError(e.getLocalizedMessage());
        }
    }

    /**
     * Entry point of the send chain. The operator dialog appears only in operator builds while the
     * do-not-ask flag is off. Both answers record current_callback, persist the answer when "do
     * not ask" is checked, show progress and continue with geServerTime.
     */
    @Click
    void next() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK,
                AnalyticsEvents.FLOATING_ACTION_BUTTON_CLICK);

        if (!Settings.getDoNotAsk() && BuildConfig.OPERATOR) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(null);
            View root = LayoutInflater.from(this).inflate(R.layout.alert_operator, null, false);
            final CheckBox checkBox = root.findViewById(R.id.check_box);
            root.findViewById(R.id.check).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkBox.toggle();
                }
            });

            builder.setView(root);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    Settings.setDoNotAsk(checkBox.isChecked());
                    current_callback = 1;
                    if (checkBox.isChecked()) {
                        Settings.setOperator(true);
                    }
                    Utils.showProgress(ActivityCheck.this);
                    geServerTime();

                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Settings.setDoNotAsk(checkBox.isChecked());
                    current_callback = 0;
                    if (checkBox.isChecked()) {
                        Settings.setOperator(false);
                    }
                    Utils.showProgress(ActivityCheck.this);
                    geServerTime();
                }
            });

            builder.create().show();

        } else {
            Utils.showProgress(ActivityCheck.this);
            geServerTime();
        }
    }

    /**
     * The timestamp comes from DateTime.now() on the device and is handed to onGetTime on the UI
     * thread.
     */
    @Background
    void geServerTime() {
        DateTime dateTime = DateTime.now();
        onGetTime(dateTime);
    }

    /**
     * Builds the Order from the extras and the current UI state. A scheduled time builds it
     * directly, while an empty time first checks Utils.canOrder and stops with the working-hours
     * dialog when ordering is closed. Pickup orders then go straight to sending or Google Pay, and
     * delivery orders go through checkOrder. A null date shows the no-connection dialog.
     */
    @UiThread
    void onGetTime(DateTime serverDate) {

        if (serverDate != null) {

            if (!timeExtra.isEmpty()) {

                Order order = new Order();
                // Card-only builds always send CARD, whatever currentPaymentMethod holds.
                if (BuildConfig.CARDS_PAYMENTS && !BuildConfig.CASH_PAYMENTS) {
                    order.payment_type = PaymentMethodsModel.METHOD.CARD;
                } else {
                    order.payment_type = currentPaymentMethod.getMethod();
                }
                order.basket = BasketModel1337.getInstance().getJsonOrder1337();
                // Only the first "+7" is removed, e.g. "+71234567890" becomes "1234567890"; a
                // number without it is sent unchanged.
                order.phone = phoneExtra.replaceFirst("\\+7", "");
                // The change-from amount is sent only while its row is visible, which the method
                // dialog and handleBonusDiscount control.
                if (rest_from_la.getVisibility() == View.VISIBLE) {
                    order.change_from = rest_from.getText().toString();
                } else {
                    order.change_from = "";
                }

                // Full bonus payment converts the total to points, e.g. a 550 total times a
                // bonusMaxPayment of 100 gives 55000. A partial amount typed into the visible
                // bonus field overrides this, e.g. "120.5" becomes 12050, with the int cast
                // truncating any fraction; the BONUS case hides that field.
                if (currentPaymentMethod.getMethod() == PaymentMethodsModel.METHOD.BONUS) {
                    order.points = (int) (BasketModel1337.getInstance().getTotal(deliveryExtra) * RequestManager.getInstance().getCachedAppSettings().getBonusMaxPayment());
                }
                if (bonus_payment_layout.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(bonus_payment_body.getText().toString())) {
                    order.points = (int) (Double.parseDouble(bonus_payment_body.getText().toString()) * 100);
                }

                // For delivery the address fields come from Realm by addressExtra; when the
                // address is missing, is_delivery and pickup_time are not set here.
                if (!carryBoolExtra) {
                    try {
                        ServerAddress address = RealmManager.getInstance().getAddress1337(addressExtra);
                        if (address != null) {
                            order.is_delivery = 1;
                            order.pickup_time = timeExtra;
                            order.street = address.getStreet();
                            order.house_number = address.getHouse();
                            order.apartment = address.getApartment();
                            order.corpus = address.getCorpus();
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else {
                    order.pickup_time = timeExtra;
                    order.is_delivery = 0;
                    order.rest_name = restaurantExtra;
                }

                order.city = cityExtra;

                // The extra address fragments follow the user's comment after a newline; the outer
                // trim drops the leading newlines when the comment is empty.
                if (address_to_comment != null) {
                    order.comment = (commentery_text.getText().toString().trim() + "\n" + address_to_comment).trim();
                } else {
                    order.comment = commentery_text.getText().toString().trim();
                }
                order.name = nameExtra;
                order.cutlery = cutleryExtra;

                order.codeword = secretExtra;

                // An answer from this session's operator dialog takes precedence over the stored
                // preference.
                if (current_callback != -1) {
                    order.is_call_back = current_callback == 1 ? 1 : 0;
                } else {
                    order.is_call_back = Settings.getOperator() ? 1 : 0;
                }

                // A binding id is sent only if a card was picked in ActivityCreditCard and that
                // card carries a non-empty binding id.
                if (currentCreditCard != null && !TextUtils.isEmpty(currentCreditCard.getBindingId())) {
                    order.payment_binding_id = currentCreditCard.getBindingId();
                }

                order.appVersion = getVersion();
                order.actions = OrderPromotion.buildOrderPromotions(BasketModel1337.getInstance().getPromotions());


                // handleGooglePlay returns true when it takes over because Google Pay was chosen,
                // so sendOrder is skipped here and is later called from onActivityResult with the
                // payment token.
                if (carryBoolExtra) {
                    if (!handleGooglePlay()) {
                        sendOrder(order, null);
                    }
                } else {
                    checkOrder(order);
                }
            } else {

                // ASAP orders are checked against working hours; when ordering is closed, progress
                // is hidden and the dialog shows the start and end times from Settings.
                if (!Utils.canOrder(null)) {

                    Utils.hideProgress();

                    AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                    dlg.setTitle(null);
                    dlg.setMessage(getString(R.string.dialog_order_wrong_time, Settings.getOrderStart(), Settings.getOrderEnd()));
                    dlg.setCancelable(false);
                    dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            trackEvent(AnalyticsEventCategory.BUTTON_CLICK,
                                    AnalyticsEvents.BUTTON_NEUTRAL_CLICK);
                        }
                    });
                    dlg.create().show();

                    return;
                }


                // This branch repeats the scheduled-order build, apart from setting the codeword
                // early, so a change to one branch usually belongs in the other as well.
                Order order = new Order();
                if (BuildConfig.CARDS_PAYMENTS && !BuildConfig.CASH_PAYMENTS) {
                    order.payment_type = PaymentMethodsModel.METHOD.CARD;
                } else {
                    order.payment_type = currentPaymentMethod.getMethod();
                }
                order.cutlery = cutleryExtra;

                // An empty codeword is sent as "".
                if (!TextUtils.isEmpty(secretExtra)) {
                    order.codeword = secretExtra;
                } else {
                    order.codeword = "";
                }

                order.basket = BasketModel1337.getInstance().getJsonOrder1337();
                order.phone = phoneExtra.replaceFirst("\\+7", "");
                if (rest_from_la.getVisibility() == View.VISIBLE) {
                    order.change_from = rest_from.getText().toString();
                } else {
                    order.change_from = "";
                }

                if (currentPaymentMethod.getMethod() == PaymentMethodsModel.METHOD.BONUS) {
                    order.points = (int) (BasketModel1337.getInstance().getTotal(deliveryExtra) * RequestManager.getInstance().getCachedAppSettings().getBonusMaxPayment());
                }

                if (bonus_payment_layout.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(bonus_payment_body.getText().toString())) {
                    order.points = (int) (Double.parseDouble(bonus_payment_body.getText().toString()) * 100);
                }

                if (!carryBoolExtra) {
                    try {
                        ServerAddress address = RealmManager.getInstance().getAddress1337(addressExtra);
                        if (address != null) {
                            order.is_delivery = 1;
                            order.pickup_time = timeExtra;
                            order.street = address.getStreet();
                            order.house_number = address.getHouse();
                            order.apartment = address.getApartment();
                            order.corpus = address.getCorpus();
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else {
                    order.codeword = secretExtra;
                    order.pickup_time = timeExtra;
                    order.is_delivery = 0;
                    order.rest_name = restaurantExtra;
                }

                order.city = cityExtra;

                if (address_to_comment != null) {
                    order.comment = (commentery_text.getText().toString().trim() + "\n" + address_to_comment).trim();
                } else {
                    order.comment = commentery_text.getText().toString().trim();
                }
                order.name = nameExtra;
                if (current_callback != -1) {
                    order.is_call_back = current_callback == 1 ? 1 : 0;
                } else {
                    order.is_call_back = Settings.getOperator() ? 1 : 0;
                }

                if (currentCreditCard != null && !TextUtils.isEmpty(currentCreditCard.getBindingId())) {
                    order.payment_binding_id = currentCreditCard.getBindingId();
                }
                order.appVersion = getVersion();
                order.actions = OrderPromotion.buildOrderPromotions(BasketModel1337.getInstance().getPromotions());

                if (carryBoolExtra) {
                    if (!handleGooglePlay()) {
                        sendOrder(order, null);
                    }
                } else {
                    checkOrder(order);
                }
            }
        } else {
            trackError(AnalyticsEvents.SERVER_UNREACHABLE);

            Utils.hideProgress();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(null);
            builder.setMessage(R.string.no_internet_connection);
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    trackEvent(AnalyticsEventCategory.BUTTON_CLICK,
                            AnalyticsEvents.BUTTON_NEUTRAL_CLICK);
                }
            });
            builder.create().show();

            trackEvent(AnalyticsEventCategory.USER_EXPERIENCE,
                    AnalyticsEvents.SHOW_CONNECTION_ERROR_DIALOG);
        }
    }

    /**
     * The order being submitted: checkOrder stores it before the availability request, and
     * onCheckOrder and the Google Pay result in onActivityResult send it.
     */
    Order currentOrder;

    /**
     * Asks the server whether this delivery order can be accepted and passes the response to
     * onCheckOrder on the UI thread.
     */
    @Background
    void checkOrder(Order order) {
        currentOrder = order;
        CanOrderResponse response = RequestManager.getInstance().canOrderCheck(order);
        onCheckOrder(response);
    }

    @UiThread
    void onCheckOrder(CanOrderResponse response) {
        // On acceptance the order goes to Google Pay or straight to sendOrder. A rejection shows
        // the server message when there is one and the default no-delivery dialog otherwise, and a
        // null response starts the reachability probe that chooses the error text.
        Utils.hideProgress();
        if (response != null) {
            if (response.success) {
                if (!handleGooglePlay()) {
                    sendOrder(currentOrder, null);
                }
            } else {
                if (TextUtils.isEmpty(response.message))
                    Utils.showNoDeliveryDefault(this);
                else
                    Utils.showNoDeliveryByServer(this, response.message);

                trackEvent(AnalyticsEventCategory.USER_EXPERIENCE,
                        AnalyticsEvents.SHOW_NO_DELIVERY_DIALOG);
            }
        } else {
            isURLReachable(this);
        }
    }

    /**
     * Returns true exactly when the build has Google Pay and it is the chosen method, meaning the
     * caller must not send the order itself; the order is then sent from onActivityResult once
     * payment data arrives. The requested amount is the basket total with delivery, passed as a
     * string.
     */
    private boolean handleGooglePlay() {
        boolean isGooglePay = false;
        if (BuildConfig.GOOGLE_PAY && currentPaymentMethod.getMethod() == PaymentMethodsModel.METHOD.GOOGLE_PAY) {
            if (!TextUtils.isEmpty("") && !TextUtils.isEmpty("")) {
                JSONObject paymentDataRequestJson = GooglePayUtils.getPaymentDataRequest(String.valueOf(BasketModel1337.getInstance().getTotal(deliveryExtra)));
                PaymentDataRequest request =
                        PaymentDataRequest.fromJson(paymentDataRequestJson.toString());
                if (request != null) {
                    AutoResolveHelper.resolveTask(
                            mPaymentsClient.loadPaymentData(request), this,
                            LOAD_PAYMENT_DATA_REQUEST_CODE);
                }
            } else {
                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                dlg.setTitle(null);
                dlg.setMessage(R.string.no_server_message);
                dlg.setCancelable(false);
                dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trackEvent(AnalyticsEventCategory.BUTTON_CLICK,
                                AnalyticsEvents.BUTTON_NEUTRAL_CLICK);
                    }
                });
                dlg.create().show();
            }
            isGooglePay = true;

        }
        return isGooglePay;
    }

    /**
     * Submits the order with the base64 Google Pay token, or null for other methods, and passes
     * the response to onSendOrder.
     */
    @Background
    void sendOrder(Order order, String googleToken) {
        OrderResponse response = RequestManager.getInstance().sendOrder(order, googleToken);

        onSendOrder(response);
    }

    @UiThread
    void onSendOrder(OrderResponse response) {

        Utils.hideProgress();

        if (response != null) {

            // On success, Google Pay orders already carried their token and are confirmed at once.
            // Card orders open the bank form in ActivityCardPayment and are confirmed only on its
            // OK result, and all other methods are confirmed at once.
            if (response.success) {
                if (BuildConfig.GOOGLE_PAY && currentPaymentMethod.getMethod() == PaymentMethodsModel.METHOD.GOOGLE_PAY) {
                    currentOrderResponse = response;
                    showOrderSentDialog(Integer.parseInt(response.order_id));
                } else if (BuildConfig.CARDS_PAYMENTS && currentPaymentMethod.getMethod() == PaymentMethodsModel.METHOD.CARD) {
                    currentOrderResponse = response;
                    ActivityCardPayment_
                            .intent(this)
                            .paymentOrderId(response.orderId)
                            .formUrl(response.formUrl)
                            .startForResult(REQUEST_CODE_CARD_PAYMENT);


                } else {
                    showOrderSentDialog(Integer.parseInt(response.order_id));
                }
            } else {
                trackEvent(AnalyticsEventCategory.ORDER_FLOW,
                        AnalyticsEvents.ORDER_CANCELED);

                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                dlg.setTitle(null);
                // Without a reason, a bank error message is shown only for the user or system
                // error codes; anything else gets the generic server message.
                if (TextUtils.isEmpty(response.reason)) {
                    if (response.bankErrorMessage != null
                            && response.bankErrorMessage.code != null
                            && (response.bankErrorMessage.code.equals(SBERBANK_CODE_USER_ERROR)
                            || response.bankErrorMessage.code.equals(SBERBANK_CODE_SYSTEM_ERROR))
                            ) {
                        dlg.setMessage(response.bankErrorMessage.message);
                    } else {
                        dlg.setMessage(R.string.no_server_message);
                    }
                } else {
                    switch (response.reason) {
                        case PAYMENT_NOT_POSSIBLE:
                            dlg.setMessage(getString(R.string.payment_not_possible_body));
                            break;
                        case ONLY_PICKUP_ITEM:
                            dlg.setMessage(getString(R.string.only_pickup_dishes_body));
                            break;
                        default:
                            dlg.setMessage(response.reason);
                        break;
                    }

                }
                dlg.setCancelable(false);
                dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trackEvent(AnalyticsEventCategory.BUTTON_CLICK,
                                AnalyticsEvents.BUTTON_NEUTRAL_CLICK);
                    }
                });
                dlg.create().show();

            }
        } else {
            isURLReachable(this);
        }
    }


    /**
     * Refreshes order history in the background after a successful order; the result is not used
     * here.
     */
    @Background
    void refreshHistory() {
        RequestManager.getInstance().getHistory();
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out. OK drops one-time promotions
     * before clearing the basket, because the promotion list is read from the basket. It then
     * sends the purchase event, refreshes history and closes the screen.
     */
    private void showOrderSentDialog(int orderId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setMessage(R.string.confirm);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BasketModel1337.getInstance().removeOneTimePromotions(BasketModel1337.getInstance().getPromotions());
                BasketModel1337.getInstance().clearBasket1337();
                sendPurchaseToGA();
                trackEvent(AnalyticsEventCategory.BUTTON_CLICK,
                        AnalyticsEvents.BUTTON_NEUTRAL_CLICK);
                refreshHistory();
                finish();
            }
        });

        // An exception from show() is caught and printed, and in that case the shown-dialog event
        // is not tracked.
        AlertDialog dialog = builder.create();
        try {
            dialog.show();
            trackEvent(AnalyticsEventCategory.USER_EXPERIENCE,
                    AnalyticsEvents.SHOW_ORDER_SENT_DIALOG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Revenue is the total with delivery when deliveryExtra is set, with the delivery price parsed
     * from that extra; without delivery it passes -1 as the delivery value. A non-numeric extra
     * lands in the catch and is reported as an error instead of a purchase.
     */
    private void sendPurchaseToGA() {
        try {
            trackPurchase(
                    TextUtils.isEmpty(deliveryExtra) ? BasketModel1337.getInstance().getTotal() : BasketModel1337.getInstance().getTotal(deliveryExtra),
                    TextUtils.isEmpty(deliveryExtra) ? -1d : Double.parseDouble(deliveryExtra),
                    secretExtra);
        } catch (Exception e) {
            trackError(e.getLocalizedMessage());
            Log.d("DPO", "Error parse", e);
        }
    }

    /**
     * The delivery item opens the delivery conditions in a web view, with a brand-specific page in
     * multibrand builds; with no brand saved, the web view starts without a URL. Every other item,
     * including Up, acts as Back, and the method always reports the item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delivery) {
            final ActivityWebView_.IntentBuilder_ intentBuilder = ActivityWebView_.intent(this).
                    name(getString(R.string.side_menu_delivery_conditions));
            if (BuildConfig.MULTIBRAND) {
                Brand brand = Settings.getBrand();
                if (brand != null) {
                    intentBuilder.url("https://restaurant.example/delivery/" + brand.id);
                }
            } else {
                intentBuilder.url("https://restaurant.example/delivery");
            }
            intentBuilder.start();
        } else {
            onBackPressed();
        }
        return true;
    }

    /**
     * The shared main menu is inflated in onCreateOptionsMenu; this screen forces its delivery
     * item to be visible.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem item = menu.findItem(R.id.delivery);
        item.setVisible(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * OK results are routed by request code. Any other result that has data shows its message
     * extra in a dialog, whatever the request code, and that dialog's OK asks the server for the
     * payment status of the last order response, if there is one. Results without data are
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CREDIT_CARD:
                    // The masked PAN replaces the select-card prompt; the binding id is read later
                    // in onGetTime.
                    currentCreditCard = data.getParcelableExtra("credit_card");
                    select_card_body.setText(currentCreditCard.getMaskedPan());
                    break;
                case REQUEST_CODE_CARD_PAYMENT:
                    trackEvent(AnalyticsEventCategory.CARD_PAYMENT_FLOW,
                            AnalyticsEvents.PAYMENT_OK);
                    // Confirmation after the bank form reported success, using the order id stored
                    // by onSendOrder.
                    showOrderSentDialog(Integer.parseInt(currentOrderResponse.order_id));
                    break;
                case LOAD_PAYMENT_DATA_REQUEST_CODE:
                    PaymentData paymentData = PaymentData.getFromIntent(data);
                    if (paymentData != null) {
                        String paymentInfo = paymentData.toJson();
                        try {
                            // Extracts tokenizationData.token from the PaymentData JSON, and any
                            // JSONException leaves the order unsent with only a printed trace. The
                            // token is base64 encoded with Base64.DEFAULT, which inserts line
                            // breaks, and sent together with currentOrder.
                            JSONObject paymentMethodData = new JSONObject(paymentInfo).getJSONObject("paymentMethodData");

                            String token = paymentMethodData
                                    .getJSONObject("tokenizationData")
                                    .getString("token");
                            // Throws if the token has no signed message
                            new JSONObject(token).getString("signedMessage");
                            String tokenBase64 = Base64.encodeToString(token.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
                            sendOrder(currentOrder, tokenBase64);
                            break;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                    break;
            }
        } else {
            if (data == null) {
                return;
            }
            trackEvent(AnalyticsEventCategory.CARD_PAYMENT_FLOW,
                    AnalyticsEvents.PAYMENT_CANCELED);
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle(null);
            dlg.setMessage(data.getStringExtra("message"));
            dlg.setCancelable(false);
            dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    trackEvent(AnalyticsEventCategory.BUTTON_CLICK,
                            AnalyticsEvents.BUTTON_NEUTRAL_CLICK);
                    if (currentOrderResponse != null)
                        RequestManager.getInstance().getPaymentStatus(currentOrderResponse.order_id);
                }
            });
            dlg.create().show();

            trackEvent(AnalyticsEventCategory.USER_EXPERIENCE,
                    AnalyticsEvents.SHOW_ORDER_PAYMENT_ERROR_DIALOG);
        }
    }

    @Background
    void isURLReachable(Context context) {
        boolean result = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                try {
                    HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com").openConnection());
                    urlc.setConnectTimeout(3000);
                    urlc.connect();
                    if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        result = true;
                    }
                    urlc.disconnect();
                } catch (IOException e) {
                    Logger.w("DPSO", e);
                }
            }
        }
        showErrorDialog(result);
    }

    /**
     * true means the internet works, so the server is blamed and the error is tracked; false shows
     * the no-internet text.
     */
    @UiThread
    void showErrorDialog(boolean result) {
        if (result) {
            trackError(AnalyticsEvents.SERVER_UNREACHABLE);
        }
        Utils.hideProgress();

        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(null);
        dlg.setMessage(result ? R.string.no_server_message : R.string.no_internet_message);
        dlg.setCancelable(false);
        dlg.setPositiveButton(android.R.string.ok, null);
        dlg.create().show();

        trackEvent(AnalyticsEventCategory.USER_EXPERIENCE,
                AnalyticsEvents.SHOW_CONNECTION_ERROR_DIALOG);
    }

    /**
     * Loads the bonus card account off the main thread; onGetCardAccount stores the result even
     * when it is null.
     */
    @Background
    void getCardAccount() {
        CardAccount cardAccount = RequestManager.getInstance().getCardInfo();
        onGetCardAccount(cardAccount);
    }

    @UiThread
    void onGetCardAccount(final CardAccount cardAccount) {
        this.cardAccount = cardAccount;
        if (cardAccount != null
                && cardAccount.success
                && cardAccount.balance != null) {

            // Without cached settings a fetch is started, but reductionFactor keeps its current
            // value, 1.0 at first, and the input filter below is built with it.
            AppSettings appSettings = RequestManager.getInstance().getCachedAppSettings();

            if (appSettings != null) {
                reductionFactor = appSettings.maxPartFromAssumeByBonus();
            }else
                RequestManager.getInstance().getAppSettings();

            String text = getString(R.string.bonus_payment_title, Utils.doubleToFormattedString(cardAccount.balance / 100d));
            Spannable spannableText = new SpannableString(text);
            // Colors the parenthesized part including the brackets: for "Bonuses (300)" left is 8
            // and right is 12, so the span covers 8 up to the exclusive end 13.
            int left = text.indexOf('(');
            int right = text.indexOf(')');
            if (left != -1 && right != -1) {
                spannableText.setSpan(
                        new ForegroundColorSpan(
                                getResources().getColor(R.color.bonus_payment_title)
                        ), left, right + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
            bonus_payment_title.setText(spannableText);

            // The input filter bases its limits on the balance, total and reduction factor passed
            // here.
            bonus_payment_body.setFilters(new InputFilter[]{new BonusPaymentFilter(cardAccount.balance / 100d, BasketModel1337.getInstance().getTotal(deliveryExtra), reductionFactor)});

            bonus_payment_body.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                // Clamps the typed amount to the smaller of the balance and the total times
                // reductionFactor: with balance 300, total 1000 and factor 0.5, typing 400 becomes
                // 300 and typing 200 stays. Replacing the text re-enters this watcher with the
                // capped value and hides the keyboard, and the preview is then refreshed with the
                // clamped amount.
                @Override
                public void afterTextChanged(Editable s) {
                    if (!TextUtils.isEmpty(s)) {
                        double payment = Double.parseDouble(s.toString());
                        double bonusBalance = cardAccount.balance / 100d;
                        double assume = BasketModel1337.getInstance().getTotal(deliveryExtra);
                        payment = payment >= bonusBalance ? bonusBalance : payment;
                        payment = payment >= assume * reductionFactor ? assume * reductionFactor : payment;

                        if (Double.parseDouble(s.toString()) != payment) {
                            bonus_payment_body.setText(Utils.doubleToFormattedString(payment));
                            InputMethodManager inputManager = (InputMethodManager)
                                    getSystemService(Context.INPUT_METHOD_SERVICE);

                            if (inputManager != null) {
                                inputManager.hideSoftInputFromWindow(bonus_payment_body.getWindowToken(), 0);
                            }

                            bonus_payment_body.clearFocus();
                        }
                        handleBonusDiscount(Utils.doubleToFormattedString(payment));
                    } else {
                        handleBonusDiscount(s.toString());
                    }
                }
            });
            bonus_payment_layout.setVisibility(View.VISIBLE);
        } else {
            bonus_payment_layout.setVisibility(View.GONE);
        }
    }

    /**
     * A fixed sum discount takes precedence over a percentage; with neither, the method returns
     * and the layouts keep their current visibility.
     */
    private void showDiscount() {

        Double discount_sum = BasketModel1337.getInstance().getSumDiscount();

        if (discount_sum != null) {
            discount.setText(Utils.doubleToFormattedString(discount_sum) + getString(R.string.cost_suffix));
        } else {

            Integer discount_percent = BasketModel1337.getInstance().getPercentDiscount();

            if (discount_percent == null) {
                return;
            }

            discount.setText(discount_percent + "%");
        }

        // Total after discounts, including delivery when a delivery price exists.
        if (!TextUtils.isEmpty(deliveryExtra)) {
            bonus_assume.setText(Utils.doubleToFormattedString(BasketModel1337.getInstance().getTotal(deliveryExtra)));
        } else {
            bonus_assume.setText(Utils.doubleToFormattedString(BasketModel1337.getInstance().getTotal()));
        }


        bonus_layout.setVisibility(View.VISIBLE);
        discount_layout.setVisibility(View.VISIBLE);
    }

    /**
     * bonus_layout wraps both the discount row and the bonus row, so it is hidden only when both
     * inner rows are gone; hideBonusAssume follows the same rule.
     */
    private void hideDiscount() {

        discount_layout.setVisibility(View.GONE);

        if (bonus_discount_layout.getVisibility() == View.GONE) {
            bonus_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the bonus deduction and the remaining amount to pay, and forces the outer bonus layout
     * visible.
     */
    private void showBonusAssume(String discount, String assume) {

        bonus_layout.setVisibility(View.VISIBLE);
        bonus_discount_layout.setVisibility(View.VISIBLE);
        bonus_discount.setText(discount);
        bonus_assume.setText(assume);
    }

    private void hideBonusAssume() {

        bonus_discount_layout.setVisibility(View.GONE);

        if (discount_layout.getVisibility() == View.GONE) {
            bonus_layout.setVisibility(View.GONE);
        }
    }


    /**
     * Previews a partial bonus payment from the entered text. With settings, the amount is scaled
     * by bonusRublePoints/100, e.g. "200" at rate 50 takes 100 off a 1000 total and leaves 900.
     * Without settings, the text counts at face value and a settings fetch starts. Cash keeps the
     * change-from row unless the rest formats as "0", and non-numeric text is caught, leaving the
     * views unchanged.
     */
    void handleBonusDiscount(String discount) {
        try {
            if (TextUtils.isEmpty(discount)) {
                hideBonusAssume();
            } else {
                double baseAssume = BasketModel1337.getInstance().getTotal(deliveryExtra);
                double bonusDiscount;
                AppSettings appSettings = RequestManager.getInstance().getCachedAppSettings();
                if (appSettings != null) {
                    bonusDiscount = Double.parseDouble(discount) * appSettings.getBonusRublePoints() / 100;
                } else {
                    bonusDiscount = Double.parseDouble(discount);
                    RequestManager.getInstance().getAppSettings();
                }

                double assume = baseAssume - bonusDiscount;
                String result = Utils.doubleToFormattedString(assume);

                if (
                        (currentPaymentMethod.getMethod() == PaymentMethodsModel.METHOD.CASH) && !result.equals("0")
                        ) {
                    rest_from_la.setVisibility(View.VISIBLE);
                } else {
                    rest_from_la.setVisibility(View.GONE);
                }

                showBonusAssume(Utils.doubleToFormattedString(bonusDiscount), result);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Previews full bonus payment, where the covered share is maxPartFromAssumeByBonus times the
     * total: 0.3 of 1000 covers 300, leaves 700 and shows the change-from row. If the remainder
     * formats as "0", the row is hidden. Without settings, the whole total is treated as covered
     * and a fetch starts.
     */
    private void handleDiscountForMaxBonusPayment() {
        double baseAssume = BasketModel1337.getInstance().getTotal(deliveryExtra);
        double bonusDiscount;
        AppSettings appSettings = RequestManager.getInstance().getCachedAppSettings();
        if (appSettings != null) {
            bonusDiscount = appSettings.maxPartFromAssumeByBonus() * baseAssume;
        } else {
            RequestManager.getInstance().getAppSettings();
            bonusDiscount = baseAssume;
        }
        double assume = baseAssume - bonusDiscount;
        String result = Utils.doubleToFormattedString(assume);

        if (result.equals("0")) {
            rest_from_la.setVisibility(View.GONE);
        } else {
            rest_from_la.setVisibility(View.VISIBLE);
        }

        showBonusAssume(Utils.doubleToFormattedString(bonusDiscount), result);
    }

    /**
     * Joins versionName and versionCode, e.g. "2.1 build 57", or returns an empty string if the
     * package lookup fails; onGetTime sends it as order.appVersion.
     */
    private String getVersion() {
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName + " build " + pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

}
