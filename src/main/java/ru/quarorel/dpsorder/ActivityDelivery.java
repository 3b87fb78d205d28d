/*
 * Collects how the order is delivered: delivery or pickup, a time, contacts, cutlery and a
 * codeword. These are kept in @InstanceState fields so they survive recreation, and onNextClick
 * checks them in a fixed order before building the intent for ActivityCheck. Pickup goes to
 * ActivityCheck at once. Delivery first sends an Order to the server's canOrderCheck on a
 * background thread and adds the delivery fee to the intent when the server's sums call for one.
 * The address and restaurant come back from ActivityAdressee and ActivityRestaurantChoose through
 * onActivityResult. The typed contacts are also stored in Settings and in the BasketModel1337
 * singleton for the next order.
 */
package ru.quarorel.dpsorder;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import ru.quarorel.dpsorder.model.BasketModel1337;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.server.model.CanOrderResponse;
import ru.quarorel.dpsorder.server.model.City;
import ru.quarorel.dpsorder.server.model.Order;
import ru.quarorel.dpsorder.server.model.ServerAddress;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;

/**
 * The step between the basket and the confirmation: delivery to an address or pickup from a
 * restaurant, as soon as possible or at a chosen time, the contact name and phone, a comment, the
 * cutlery count and a codeword. It hands them to ActivityCheck, and once the order has been sent
 * (the basket is empty on return) it closes too, so the basket screen closes after it.
 */
@EActivity(R.layout.activity_delivery)
public class ActivityDelivery extends BaseDPSOrderActivity {

    private static final int REQUEST_CODE_ADDRESS = 1;
    private static final int REQUEST_CODE_RESTAURANT = 2;
    private static final int REQUEST_CODE_CHECK = 3;

    /**
     * Upper bound for both the cutlery stepper and a cutlery count parsed from the basket.
     */
    private static final int MAX_CUTLERY = 20;

    /**
     * How the chosen time is shown and sent to the server.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");

    @ViewById(R.id.delivery_radio)
    RadioButton deliveryRadio;
    @ViewById(R.id.pickup_radio)
    RadioButton pickupRadio;
    @ViewById(R.id.address_layout)
    View addressLayout;
    @ViewById(R.id.address_text)
    TextView addressText;
    @ViewById(R.id.restaurant_layout)
    View restaurantLayout;
    @ViewById(R.id.restaurant_text)
    TextView restaurantText;
    @ViewById(R.id.time_asap)
    RadioButton timeAsap;
    @ViewById(R.id.time_later)
    RadioButton timeLater;
    @ViewById(R.id.time_text)
    TextView timeText;
    @ViewById(R.id.name_edit)
    EditText nameEdit;
    @ViewById(R.id.phone_edit)
    EditText phoneEdit;
    @ViewById(R.id.comment_edit)
    EditText commentEdit;
    @ViewById(R.id.cutlery_layout)
    View cutleryLayout;
    @ViewById(R.id.cutlery_count)
    TextView cutleryCount;
    @ViewById(R.id.secret_edit)
    EditText secretEdit;

    /**
     * Null until the screen decides its default; true for delivery, false for pickup.
     */
    @InstanceState
    Boolean delivery;
    /**
     * Id of a saved address in RealmManager. showAddress resets it to null when that address can
     * no longer be found.
     */
    @InstanceState
    Integer addressId;
    /**
     * Comes from ActivityRestaurantChoose's result, and is -1 when that result lacks the extra. It
     * is used only to find the pickup city in getOrderCity.
     */
    @InstanceState
    Integer restaurantId;
    /**
     * The shown restaurant text. onNextClick treats an empty value as no restaurant chosen.
     */
    @InstanceState
    String restaurantName;
    /**
     * The chosen time in milliseconds; null means as soon as possible.
     */
    @InstanceState
    Long timeMillis;
    /**
     * Null only until initActivity sets it. After that it always stays between 0 and MAX_CUTLERY,
     * through parseCutlery's clamp and the stepper bounds.
     */
    @InstanceState
    Integer cutlery;

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.delivery_title);
        }

        // A brand without delivery, or a build without it, leaves pickup only.
        Brand brand = Settings.getBrand();
        // A null brand skips the brand check, so only the build flag decides.
        boolean deliveryAvailable = BuildConfig.DELIVERY && (brand == null || brand.with_delivery);
        deliveryRadio.setVisibility(deliveryAvailable ? View.VISIBLE : View.GONE);
        // A restored choice is kept only while delivery is still offered. For example, a restored
        // true is forced to false (pickup) when delivery is no longer available.
        if (delivery == null || !deliveryAvailable) {
            delivery = deliveryAvailable;
        }

        // The cutlery row is hidden in store builds, as on the confirmation screen.
        cutleryLayout.setVisibility(BuildConfig.IS_STORE ? View.GONE : View.VISIBLE);

        // On a fresh start, the first saved address of the city is chosen; a restored id is left
        // alone.
        if (addressId == null) {
            List<ServerAddress> addresses = getCityAddresses();
            if (!addresses.isEmpty()) {
                addressId = addresses.get(0).getId();
            }
        }
        if (cutlery == null) {
            // Store builds hide the row and send 0. Other builds start from the count of the last
            // order in this session, parsed by parseCutlery.
            cutlery = BuildConfig.IS_STORE ? 0 : parseCutlery(BasketModel1337.getInstance().userCutlery);
        }
        // Fills only fields that are still empty, so text already in a field is never overwritten.
        prefillContacts();

        showDeliveryType();
        showAddress();
        restaurantText.setText(restaurantName);
        showTime();
        cutleryCount.setText(String.valueOf(cutlery));
    }

    /**
     * What was typed for the last order in this session comes first; otherwise the name and phone
     * saved in Settings, then those of the account.
     */
    private void prefillContacts() {
        BasketModel1337 basket = BasketModel1337.getInstance();
        Account account = Settings.getAccount();

        String name = basket.userName;
        // Each source is tried only when the one before gave an empty name.
        if (TextUtils.isEmpty(name)) name = Settings.getName();
        if (TextUtils.isEmpty(name) && account != null) name = account.first_name;

        String phone = basket.userPhone;
        if (TextUtils.isEmpty(phone)) phone = Settings.getPhone();
        if (TextUtils.isEmpty(phone) && account != null) phone = account.phone;

        if (TextUtils.isEmpty(nameEdit.getText()) && !TextUtils.isEmpty(name)) nameEdit.setText(name);
        // The phone is shown as its local digits because onNextClick puts the prefix back on. For
        // example, a saved "+79001234567" shows as "9001234567".
        if (TextUtils.isEmpty(phoneEdit.getText()) && !TextUtils.isEmpty(phone)) phoneEdit.setText(localDigits(phone));
        if (TextUtils.isEmpty(commentEdit.getText()) && !TextUtils.isEmpty(basket.userComment)) commentEdit.setText(basket.userComment);
    }

    private int parseCutlery(String text) {
        try {
            // Examples: "3" gives 3, "35" gives 20, and "-2" gives 0. Null or non-numeric text
            // throws, is caught, and gives 1.
            return Math.max(0, Math.min(MAX_CUTLERY, Integer.parseInt(text.trim())));
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Saved addresses of the current city, and those saved without a city.
     */
    private List<ServerAddress> getCityAddresses() {
        Integer cityId = Settings.getCityId1337();
        List<ServerAddress> result = new ArrayList<>();
        for (ServerAddress address : RealmManager.getInstance().getAddresses1337()) {
            // An address without a city matches any city. With a null cityId, only addresses
            // without a city match.
            if (address.getCity() == null || address.getCity().equals(cityId)) {
                result.add(address);
            }
        }
        return result;
    }

    /**
     * The label the user gave the address, or "street, д.house, корп.corpus, кв.flat".
     */
    private static String getAddressName(ServerAddress address) {
        // For example, street "Main", house "5" and flat "12" with no corpus give "Main, д.5,
        // кв.12". With no street, the text starts with ", д.".
        if (!TextUtils.isEmpty(address.getName())) {
            return address.getName();
        }
        StringBuilder name = new StringBuilder();
        if (!TextUtils.isEmpty(address.getStreet())) name.append(address.getStreet());
        if (!TextUtils.isEmpty(address.getHouse())) name.append(", д.").append(address.getHouse());
        if (!TextUtils.isEmpty(address.getCorpus())) name.append(", корп.").append(address.getCorpus());
        if (!TextUtils.isEmpty(address.getApartment())) name.append(", кв.").append(address.getApartment());
        return name.toString();
    }

    private void showDeliveryType() {
        // delivery is never null here, because initActivity sets it before the first call;
        // unboxing a null would throw.
        deliveryRadio.setChecked(delivery);
        pickupRadio.setChecked(!delivery);
        addressLayout.setVisibility(delivery ? View.VISIBLE : View.GONE);
        restaurantLayout.setVisibility(delivery ? View.GONE : View.VISIBLE);
    }

    private void showAddress() {
        // The stored id may point to an address that is no longer saved. It is then dropped, so
        // onNextClick asks for an address again.
        ServerAddress address = addressId == null ? null : RealmManager.getInstance().getAddress1337(addressId);
        if (address == null) {
            addressId = null;
            addressText.setText("");
        } else {
            addressText.setText(getAddressName(address));
        }
        // Clears any error that requireField set on this field.
        addressText.setError(null);
    }

    private void showTime() {
        timeAsap.setChecked(timeMillis == null);
        timeLater.setChecked(timeMillis != null);
        timeText.setVisibility(timeMillis == null ? View.GONE : View.VISIBLE);
        timeText.setText(timeMillis == null ? "" : TIME_FORMAT.print(timeMillis));
        timeText.setError(null);
    }

    @Click(R.id.delivery_radio)
    void onDeliveryClick() {
        delivery = true;
        showDeliveryType();
    }

    @Click(R.id.pickup_radio)
    void onPickupClick() {
        delivery = false;
        showDeliveryType();
    }

    /**
     * Offers the saved addresses and a new one; without saved addresses goes straight to the form.
     */
    @Click(R.id.address_text)
    void onAddressClick() {
        // The same list builds the item texts and is read on a tap, so a tap's index maps back to
        // its address. The extra last item is the "new address" entry.
        final List<ServerAddress> addresses = getCityAddresses();
        if (addresses.isEmpty()) {
            openAddressForm();
            return;
        }
        String[] items = new String[addresses.size() + 1];
        for (int i = 0; i < addresses.size(); i++) {
            items[i] = getAddressName(addresses.get(i));
        }
        items[addresses.size()] = getString(R.string.delivery_new_address);

        new AlertDialog.Builder(this)
                .setTitle(R.string.delivery_address)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An index equal to the list size means the last, "new address", item.
                        if (which < addresses.size()) {
                            addressId = addresses.get(which).getId();
                            showAddress();
                        } else {
                            openAddressForm();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    private void openAddressForm() {
        ActivityAdressee_.intent(this).startForResult(REQUEST_CODE_ADDRESS);
    }

    @OnActivityResult(REQUEST_CODE_ADDRESS)
    void onAddressResult(int resultCode, Intent data) {
        // hasExtra is checked first, so getIntExtra's default of 0 is never used.
        if (resultCode == RESULT_OK && data != null && data.hasExtra(ActivityAdressee.EXTRA_ADDRESS_ID)) {
            addressId = data.getIntExtra(ActivityAdressee.EXTRA_ADDRESS_ID, 0);
            showAddress();
        }
    }

    @Click(R.id.restaurant_text)
    void onRestaurantClick() {
        ActivityRestaurantChoose_.intent(this).fromActivityDelivery(true).startForResult(REQUEST_CODE_RESTAURANT);
    }

    @OnActivityResult(REQUEST_CODE_RESTAURANT)
    void onRestaurantResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            // -1 when the result carries no "restaurant_id". getOrderCity then finds no city for
            // it and falls back to the chosen city.
            restaurantId = data.getIntExtra("restaurant_id", -1);
            restaurantName = data.getStringExtra("text");
            restaurantText.setText(restaurantName);
            restaurantText.setError(null);
        }
    }

    @Click(R.id.time_asap)
    void onTimeAsapClick() {
        timeMillis = null;
        showTime();
    }

    @Click({R.id.time_later, R.id.time_text})
    void onTimeLaterClick() {
        // The picker opens at the earlier choice, or otherwise at the earliest time from now.
        final DateTime start = timeMillis != null ? new DateTime(timeMillis) : getEarliestTime();
        TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                onTimePicked(hourOfDay, minute);
            }
        }, start.getHourOfDay(), start.getMinuteOfHour(), true);
        // Cancelling keeps the earlier choice.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // The click may already have checked the "later" radio. showTime sets the radios
                // and the text back to match timeMillis.
                showTime();
            }
        });
        dialog.show();
    }

    /**
     * Now plus the usual delivery time of the city.
     */
    private DateTime getEarliestTime() {
        return DateTime.now().plusMinutes(Math.max(0, Settings.getDeliveryTimeStart()));
    }

    /**
     * A time of day already past today means tomorrow. It must be no earlier than the usual
     * delivery time from now, and inside the order hours.
     */
    void onTimePicked(int hourOfDay, int minute) {
        // Seconds and millis are zeroed so that the comparisons below work per minute, like the
        // earliest time that is floored below.
        DateTime now = DateTime.now().withSecondOfMinute(0).withMillisOfSecond(0);
        DateTime picked = now.withTime(hourOfDay, minute, 0, 0);
        // For example, at 22:30 a pick of 09:00 becomes 09:00 the next day. Picking the current
        // minute is not before now, so it stays today.
        if (picked.isBefore(now)) {
            picked = picked.plusDays(1);
        }
        DateTime earliest = getEarliestTime();
        // For example, at 12:00 with a delivery time of 60 minutes, 12:30 is refused and 13:00 is
        // accepted.
        if (picked.isBefore(earliest.withSecondOfMinute(0).withMillisOfSecond(0))) {
            showMessage(getString(R.string.delivery_time_too_early, DateTimeFormat.forPattern("HH:mm").print(earliest)));
            // Keeps the earlier choice on screen, because timeMillis is left unchanged.
            showTime();
            return;
        }
        // Utils.canOrder decides whether the picked moment falls within the order hours. The
        // message shows the start and end saved in Settings.
        if (!Utils.canOrder(picked)) {
            showMessage(getString(R.string.dialog_order_wrong_time, Settings.getOrderStart(), Settings.getOrderEnd()));
            showTime();
            return;
        }
        timeMillis = picked.getMillis();
        showTime();
    }

    private void showMessage(String message) {
        new AlertDialog.Builder(this)
                .setTitle(null)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    @Click(R.id.cutlery_minus)
    void onCutleryMinusClick() {
        // The minus and plus buttons keep the count between 0 and MAX_CUTLERY.
        if (cutlery > 0) cutlery--;
        cutleryCount.setText(String.valueOf(cutlery));
    }

    @Click(R.id.cutlery_plus)
    void onCutleryPlusClick() {
        if (cutlery < MAX_CUTLERY) cutlery++;
        cutleryCount.setText(String.valueOf(cutlery));
    }

    /**
     * The ten digits after +7 of a phone typed or saved in any usual form, e.g. "+7 (900) 123-45-67"
     * or "89001234567" give "9001234567". Other text comes back as its digits.
     */
    private static String localDigits(String phone) {
        String digits = phone.replaceAll("\\D", "");
        // A 10-digit string is kept as it is. Only 11 digits starting with 7 or 8 lose their first
        // digit; other lengths come back untrimmed.
        if (digits.length() == 11 && (digits.charAt(0) == '7' || digits.charAt(0) == '8')) {
            digits = digits.substring(1);
        }
        return digits;
    }

    @Click(R.id.next)
    void onNextClick() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.FLOATING_ACTION_BUTTON_CLICK);

        ServerAddress address = null;
        // Checks run in order: place, time, name, then phone. The first one that fails marks its
        // field and stops the step.
        if (delivery) {
            address = addressId == null ? null : RealmManager.getInstance().getAddress1337(addressId);
            if (address == null) {
                requireField(addressText);
                return;
            }
        } else if (TextUtils.isEmpty(restaurantName)) {
            requireField(restaurantText);
            return;
        }
        // "Later" is checked but no time has been accepted yet.
        if (timeLater.isChecked() && timeMillis == null) {
            requireField(timeText);
            return;
        }
        String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            requireField(nameEdit);
            return;
        }
        String typedPhone = phoneEdit.getText().toString().trim();
        // Utils.isPhone judges the text as typed. The saved form is always rebuilt below from its
        // local digits.
        if (!Utils.isPhone(typedPhone)) {
            phoneEdit.setError(getString(R.string.delivery_phone_error));
            phoneEdit.requestFocus();
            return;
        }
        // The same number typed as "8 900…" or "+7 (900)…" is saved in one form: the prefix plus
        // ten digits.
        String phone = Settings.PHONE_PREFIX_RU + localDigits(typedPhone);
        String comment = commentEdit.getText().toString().trim();
        String secret = secretEdit.getText().toString().trim();

        // Remembered for the next order: in Settings for good, in the basket for this session.
        Settings.setName(name);
        Settings.setPhone(phone);
        BasketModel1337 basket = BasketModel1337.getInstance();
        basket.userName = name;
        basket.userPhone = phone;
        basket.userComment = comment;
        basket.userCutlery = String.valueOf(cutlery);

        // For pickup, addressExtra is null and carryBool is true; for delivery, restaurantExtra is
        // null. An empty time text means as soon as possible.
        Intent next = ActivityCheck_.intent(this)
                .addressExtra(delivery ? addressId : null)
                .cityExtra(getOrderCity(address))
                .cutleryExtra(cutlery)
                .nameExtra(name)
                .restaurantExtra(delivery ? null : restaurantName)
                .phoneExtra(phone)
                .timeExtra(timeMillis == null ? "" : TIME_FORMAT.print(timeMillis))
                .commentsExtra(comment)
                .carryBoolExtra(!delivery)
                .secretExtra(secret)
                .get();
        // Pickup skips the server check, so it adds no delivery fee.
        if (!delivery) {
            startActivityForResult(next, REQUEST_CODE_CHECK);
            return;
        }
        // The delivery fee comes from the server's check of the order, built as ActivityCheck does.
        Order order = new Order();
        order.basket = basket.getJsonOrder1337();
        // The order carries the phone without its first "+7", if the number has one.
        order.phone = phone.replaceFirst("\\+7", "");
        order.name = name;
        order.comment = comment;
        order.cutlery = cutlery;
        order.codeword = secret;
        order.is_delivery = 1;
        // The pickup time is read back from the intent, so the order and ActivityCheck get the
        // same text (empty for as soon as possible).
        order.pickup_time = next.getStringExtra(ActivityCheck_.TIME_EXTRA);
        // address is not null here: on the delivery path, a null address has already returned at
        // the check above.
        order.street = address.getStreet();
        order.house_number = address.getHouse();
        order.apartment = address.getApartment();
        order.corpus = address.getCorpus();
        order.city = getOrderCity(address);
        Utils.showProgress(this);
        checkOrder(order, next);
    }

    @Background
    void checkOrder(Order order, Intent next) {
        // A null response is treated in onCheckOrder as a failed request.
        onCheckOrder(RequestManager.getInstance().canOrderCheck(order), next);
    }

    /**
     * The fee is added below the free-delivery sum; both are in roubles, as the basket's total.
     */
    @UiThread
    void onCheckOrder(CanOrderResponse response, Intent next) {
        Utils.hideProgress();
        if (response == null) {
            // The user stays on this screen and can press next again.
            Utils.showNetworkErrorRetry(this, null);
            return;
        }
        if (!response.success) {
            // The server refused delivery; its message is shown and ActivityCheck is not opened.
            Utils.showNoDeliveryByServer(this, response.message);
            return;
        }
        String fee = response.getDeliveryPrice();
        String free = response.getFreeDeliveryPrice();
        // Examples: with a fee of "150", a free sum of "1000" and a total of 800, the fee is
        // added; with a total of 1200 it is not. An empty free sum adds any positive fee.
        if (!TextUtils.isEmpty(fee) && Double.parseDouble(fee) > 0
                && (TextUtils.isEmpty(free) || BasketModel1337.getInstance().getTotal() < Double.parseDouble(free))) {
            next.putExtra(ActivityCheck_.DELIVERY_EXTRA, fee);
        }
        // ActivityCheck opens whether or not a fee was added.
        startActivityForResult(next, REQUEST_CODE_CHECK);
    }

    /**
     * The address's city for delivery, the restaurant's city for pickup, else the chosen city.
     */
    private Integer getOrderCity(ServerAddress address) {
        if (address != null && address.getCity() != null) {
            return address.getCity();
        }
        // address is null only for pickup, because onNextClick returns earlier on the delivery
        // path when there is no address.
        if (address == null && restaurantId != null) {
            City city = RequestManager.getInstance().getCityByRestaurantId(restaurantId);
            if (city != null) {
                return city.id;
            }
        }
        // Used when neither the address nor the restaurant gives a city.
        return Settings.getCityId1337();
    }

    private void requireField(TextView field) {
        // The error stays on the field until showAddress, showTime or a new restaurant clears it.
        field.setError(getString(R.string.hint_necessary));
        field.requestFocus();
        Utils.showRequiredFieldsToast(this);
    }

    /**
     * ActivityCheck empties the basket once the order is sent; the result then goes on to the
     * basket screen, which closes as well.
     */
    @OnActivityResult(REQUEST_CODE_CHECK)
    void onCheckResult() {
        // If the user backs out of ActivityCheck, the basket still holds items, so this screen
        // stays open with its choices.
        if (BasketModel1337.getInstance().isEmpty1337()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @OptionsItem(android.R.id.home)
    void home() {
        finish();
    }
}
