/*
 * Collects a service rating, a kitchen rating and a text comment for either a delivered order or a
 * restaurant visit, then sends them to the server. initActivity wires both rating bars, hides the
 * delivery switch when the build or brand lacks delivery, and picks one of the two modes. Each
 * mode click toggles which case panel is visible, and buttonApply later reads that visibility to
 * decide which target is required and which rating type is sent. Order and restaurant ids come
 * back from two chooser screens through onActivityResult. The send runs on a background thread and
 * its result returns on the UI thread, where a null response starts a connectivity probe that
 * picks the retry dialog's message.
 */
package ru.quarorel.dpsorder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.server.model.HistoryModel;
import ru.quarorel.dpsorder.server.model.Rating;
import ru.quarorel.dpsorder.server.model.RatingResponse;
import ru.quarorel.dpsorder.server.model.Restaurant;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

@EActivity(R.layout.feedback_layout)
public class ActivityFeedback extends BaseDPSOrderActivity {

    /**
     * Request codes passed to startForResult and matched in onActivityResult: ADDRESS for the
     * order-history chooser, RESTAURANT for the restaurant chooser.
     */
    public static final int ADDRESS = 1;
    public static final int RESTAURANT = 2;

    @ViewById
    TextView delivery_text;
    @ViewById
    TextView self_carry_text;
    @ViewById
    TextView order;
    @ViewById
    TextView restaurants;
    @ViewById
    LinearLayout delivery_case;
    @ViewById
    LinearLayout self_carry_case;
    @ViewById
    Button buttonApply;
    @ViewById
    ImageView delivery;
    @ViewById
    ImageView self_carry;
    @ViewById
    TextView rate_text_service;
    @ViewById
    TextView rate_text_kitchen;

    @ViewById
    LinearLayout ratingKitchenLayout;

    @ViewById
    EditText rate_edit_text;

    @ViewById
    RatingBar ratingService;

    @ViewById
    RatingBar ratingKitchen;

    @ViewById(R.id.choose_restaurant)
    TextView chooseRestaurantTitle;

    @ViewById
    View care_la;

    @ViewById(R.id.delivery_la)
    View deliveryLayout;

    /**
     * Latest whole-star values from the two rating bars. 0 means no stars and blocks sending in
     * buttonApply; the kitchen value is exempt only for the brand whose kitchen row is hidden.
     */
    int rating_send_service;
    int rating_send_kitchen;

    /**
     * restId is set by single-restaurant preselection or by the restaurant chooser, and orderId by
     * the order chooser; either becomes -1 when the result intent lacks its extra.
     */
    int restId;
    int orderId;

    @AfterViews
    void initActivity() {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Marks the delivery label as selected before a mode is chosen; the mode click below sets
        // both label colors again anyway.
        delivery_text.setTextColor(getResources().getColor(R.color.feedback_switch));

        ratingService.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.FEEDBACK_SERVICE_STARS);
                // The float rating is truncated to an int, so 3.5 would become 3; a value that
                // matches no case below leaves the label text unchanged.
                rating_send_service = (int) rating;
                switch (rating_send_service) {
                    case 1:
                        rate_text_service.setText(R.string.dialog_rate_label1);
                        break;

                    case 2:
                        rate_text_service.setText(R.string.dialog_rate_label2);
                        break;

                    case 3:
                        rate_text_service.setText(R.string.dialog_rate_label3);
                        break;

                    case 4:
                        rate_text_service.setText(R.string.dialog_rate_label4);
                        break;

                    case 5:
                        rate_text_service.setText(R.string.dialog_rate_label5);
                        break;

                    case 0:
                        rate_text_service.setText(R.string.no_stars);
                        break;
                }
            }
        });

        ratingKitchen.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.FEEDBACK_KITCHEN_STARS);
                // Same star-to-label mapping as the service bar, stored separately so buttonApply
                // can check each rating on its own.
                rating_send_kitchen = (int) rating;
                switch (rating_send_kitchen) {
                    case 1:
                        rate_text_kitchen.setText(R.string.dialog_rate_label1);
                        break;

                    case 2:
                        rate_text_kitchen.setText(R.string.dialog_rate_label2);
                        break;

                    case 3:
                        rate_text_kitchen.setText(R.string.dialog_rate_label3);
                        break;

                    case 4:
                        rate_text_kitchen.setText(R.string.dialog_rate_label4);
                        break;

                    case 5:
                        rate_text_kitchen.setText(R.string.dialog_rate_label5);
                        break;

                    case 0:
                        rate_text_kitchen.setText(R.string.no_stars);
                        break;
                }
            }
        });

        Brand brand = Settings.getBrand();
        // Because && binds tighter than ||, delivery is hidden when the DELIVERY build flag is
        // false, or when a brand is known and has with_delivery false; a null brand alone keeps
        // delivery available.
        if (brand != null && !brand.with_delivery || !BuildConfig.DELIVERY) {
            care_la.setVisibility(View.GONE);
            // Calling the click handler directly applies the same view state as a user tap,
            // including its analytics event.
            selfCarryPositionClick();
        } else {
            care_la.setVisibility(View.VISIBLE);
            deliveryPositionClick();
        }

        rate_edit_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.FEEDBACK_COMMENTARY_CLICK);
            }
        });

        // For this one brand name the kitchen rating row is hidden, and buttonApply skips the
        // kitchen-stars requirement for the same name, so the two checks must stay in step.
        if (brand != null && brand.name.equals("Чайка")) {
            ratingKitchenLayout.setVisibility(View.GONE);
        } else {
            ratingKitchenLayout.setVisibility(View.VISIBLE);
        }
    }

    @OptionsItem(android.R.id.home)
    void home() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackPage(AnalyticsPages.FEEDBACK_PAGE);

        // Clears error markers that isEmpty may have set, so returning from a chooser does not
        // keep an old error on screen.
        order.setError(null);
        restaurants.setError(null);
    }

    @Click(R.id.delivery_la)
    void deliveryPositionClick() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.FEEDBACK_DELIVERY_BUTTON_CLICK);
        delivery.setImageResource(R.drawable.ic_radio_on);
        delivery.setSelected(true);
        self_carry.setImageResource(R.drawable.ic_radio_off);
        self_carry.setSelected(false);
        delivery_text.setTextColor(getResources().getColor(R.color.feedback_switch));
        self_carry_text.setTextColor(getResources().getColor(R.color.dialog_secondary));
        delivery_case.setVisibility(View.VISIBLE);
        self_carry_case.setVisibility(View.GONE);
        // A null tag makes isEmpty ignore the restaurant field, since in delivery mode only the
        // order is required.
        restaurants.setTag(null);
    }

    @Click(R.id.self_carry_la)
    void selfCarryPositionClick() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.FEEDBACK_RESTAURANT_BUTTON_CLICK);
        Brand brand = Settings.getBrand();
        if (brand != null && brand.name.equals("Чайка")) {
            chooseRestaurantTitle.setText(R.string.choose_hotel_feedback);
        } else {
            chooseRestaurantTitle.setText(R.string.choose_restaurant_feedback);
        }
        delivery.setImageResource(R.drawable.ic_radio_off);
        delivery.setSelected(false);
        self_carry.setImageResource(R.drawable.ic_radio_on);
        self_carry.setSelected(true);
        delivery_text.setTextColor(getResources().getColor(R.color.dialog_secondary));
        self_carry_text.setTextColor(getResources().getColor(R.color.feedback_switch));
        self_carry_case.setVisibility(View.VISIBLE);
        // The "Required" tag is what isEmpty checks before flagging an empty restaurant field.
        restaurants.setTag("Required");
        delivery_case.setVisibility(View.GONE);

        // Preselect the restaurant when only one is available
        if (TextUtils.isEmpty(restaurants.getText().toString().trim())) {
            // Only a blank field is filled, so a restaurant already picked in the chooser survives
            // switching modes. The local list shadows the field, which is why the TextView is
            // reached through this.restaurants.
            List<Restaurant> restaurants = RequestManager.getInstance().getSavedRestaurants();

            if (restaurants != null && restaurants.size() == 1) {
                Restaurant restaurant = restaurants.get(0);
                this.restaurants.setText(restaurant.name);
                this.restId = restaurant.id;
            }
        }
    }

    @Click(R.id.delivery_case)
    void onButtonClick() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.FEEDBACK_DELIVERY_ORDER_CHOOSE);
        // Opens the order-history chooser; its pick comes back in onActivityResult under ADDRESS
        // with order_id and order_date extras.
        ActivityFeedbackOrderHistory_.intent(this).startForResult(ADDRESS);
    }

    @Click(R.id.restaurants_circle)
    void chooseRestaurant() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.FEEDBACK_RESTAURANT_CHOOSE);
        // With fewer than two saved restaurants the chooser opens plainly; otherwise it is asked
        // to add an all-restaurants item. Either way the result arrives under RESTAURANT.
        if (RequestManager.getInstance().getSavedRestaurants().size() < 2) {
            ActivityRestaurantChoose_.intent(this).startForResult(RESTAURANT);
        } else {
            ActivityRestaurantChoose_.intent(this).addAllRestaurantItem(true).startForResult(RESTAURANT);
        }
    }

    /**
     * Method for Checking Whether URL is reachable or not
     *
     */
    @Background
    void isURLReachable(Context context) {
        // Runs on a background thread because it does blocking network I/O. reachable stays false
        // when no connected network is active, when the probe answers anything but 200, or when
        // connecting throws; the value only chooses the dialog text.
        boolean reachable = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if(networkInfo != null && networkInfo.isConnected()) {
            try {
                URL url = new URL("http://www.google.com");
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                // Only the connect timeout is limited, to 3000 ms.
                urlc.setConnectTimeout(3000);
                urlc.connect();
                if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    reachable = true;
                } else {
                    reachable = false;
                }
                urlc.disconnect();

            } catch (IOException e) {
              reachable = false;
            }
        }
        // Handed to a UI-thread method because the dialog cannot be shown from this background
        // thread.
        showErrorDialog(reachable);
    }

    @UiThread
    void showErrorDialog(boolean connected) {

        trackError(AnalyticsEvents.SERVER_UNREACHABLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // connected true means the network works but the feedback request failed, so the server
        // message is shown; false shows the no-internet message. The dialog is not cancelable, so
        // retry, which reruns buttonApply with its full validation, is its only button.
        builder.setTitle(null).setMessage(connected ? R.string.no_server_message : R.string.no_internet_message).setCancelable(false)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        buttonApply();
                    }
                });
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled chooser results are ignored, keeping the previous selection and its id.
        if (resultCode == RESULT_OK) {

            if (requestCode == ADDRESS) {

                // The id and date fill the feedback_order_chosen format, e.g. order_id 42 with its
                // date; a missing extra gives -1.
                orderId = data.getIntExtra("order_id", -1);
                String date = data.getStringExtra("order_date");
                order.setText(getString(R.string.feedback_order_chosen, orderId, date));
            }

            if (requestCode == RESTAURANT) {
                restId = data.getIntExtra("restaurant_id", -1);
                restaurants.setText(data.getStringExtra("text"));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true only when the text is empty and the view is tagged "Required", and then also
     * sets an inline error and shows a toast. Whitespace-only text counts as filled here, unlike
     * the trimmed check in selfCarryPositionClick.
     */
    public boolean isEmpty(TextView textView) {
        if (TextUtils.isEmpty(textView.getText().toString())) {
            if ("Required".equals(textView.getTag())) {
                textView.setError(getString(R.string.hint_necessary));
                Utils.showRequiredFieldsToast(this);
                return true;
            }
        }
        return false;
    }

    /**
     * Optional callback run with a null dialog and BUTTON_NEGATIVE when the success dialog is
     * confirmed; it is called only when non-null.
     */
    DialogInterface.OnClickListener mListener;

    @Click
    void buttonApply() {
        // Disabled at once against double taps. Every validation failure below enables it again,
        // while the send path leaves it disabled until the activity finishes or a retry calls this
        // method again.
        buttonApply.setEnabled(false);

        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.FEEDBACK_SEND_CLICK);

        // The visible case panel decides which field is checked: the restaurant in self-carry
        // mode, the order in delivery mode, each still subject to isEmpty's tag rule.
        if ((self_carry_case.getVisibility() == View.VISIBLE && isEmpty(restaurants))
                || (delivery_case.getVisibility() == View.VISIBLE && isEmpty(order))) {
            buttonApply.setEnabled(true);
        } else {
            final Brand brand = Settings.getBrand();

            // Both star values must be non-zero, except kitchen stars for the brand whose kitchen
            // row is hidden. Example: service 4 and kitchen 0 under any other brand shows the
            // empty-stars dialog and sends nothing.
            if ((rating_send_kitchen == 0 && (brand == null || !brand.name.equals("Чайка")))
                    || rating_send_service == 0) {
                buttonApply.setEnabled(true);

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setTitle(null).setMessage(getString(R.string.dialog_service_send_empty)).setCancelable(false)
                        .setPositiveButton(android.R.string.ok, null);
                builder.create().show();

                trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.FEEDBACK_EMPTY_STARS_DIALOG);
            } else {
                // The progress indicator stays up until onSendFeedBack hides it.
                Utils.showProgress(this);

                Rating rating = new Rating();
                rating.app_version = getVersion(this);
                rating.stars_service = rating_send_service;
                rating.stars_kitchen = rating_send_kitchen;
                rating.text = rate_edit_text.getText().toString();
                rating.platform = "android";
                if (BuildConfig.MULTIBRAND && brand != null) {
                    // brand.id is held as a string and parsed to an int here; it is attached only
                    // in multi-brand builds.
                    rating.brand = Integer.parseInt(brand.id);
                }

                // Delivery feedback carries the order id with type 2; restaurant feedback carries
                // the restaurant id with type 1.
                if (delivery_case.getVisibility() == View.VISIBLE) {
                    rating.order_id = orderId;
                    rating.type = 2;
                } else {
                    rating.rest_id = restId;
                    rating.type = 1;
                }

                rating.source = 1;

                // With a saved account only its non-empty phone and first name are copied. Without
                // one, delivery feedback takes contact data from the stored order, and restaurant
                // feedback uses the phone and name kept in Settings.
                Account account = Settings.getAccount();
                if (account != null) {
                    if (!TextUtils.isEmpty(account.phone)) {
                        rating.phone = account.phone;
                    }
                    if (!TextUtils.isEmpty(account.first_name)) {
                        rating.name = account.first_name;
                    }
                    sendFeedBack(rating);
                } else {
                    if (delivery_case.getVisibility() == View.VISIBLE) {
                        onGetOrder(orderId, rating);
                    } else {
                        rating.phone = Settings.getPhone();
                        rating.name = Settings.getName();
                        sendFeedBack(rating);
                    }
                }
            }

        }

    }

    @UiThread
    void onGetOrder(int orderId, Rating rating) {
        // Marked @UiThread, so this local order lookup runs on the UI thread; if no stored order
        // matches the id, the rating is sent without phone and name taken from it.
        HistoryModel historyOrder = RealmManager.getInstance().getHistoryOrder(orderId);
        if (historyOrder != null) {
            rating.phone = historyOrder.getPhone();
            rating.name = historyOrder.getUsername();
        }

        sendFeedBack(rating);
    }

    @Background
    void sendFeedBack(Rating rating) {
        // Blocking request on a background thread; its result goes straight to onSendFeedBack,
        // where null is treated as failure.
        RatingResponse response = RequestManager.getInstance().sendRating(rating);
        onSendFeedBack(response);
    }

    @UiThread
    void onSendFeedBack(RatingResponse response) {
        Utils.hideProgress();
        // Any non-null response counts as success whatever it contains; null starts the
        // reachability probe, which ends in the retry dialog.
        if (response != null) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(null).setMessage(getString(R.string.sent)).setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (mListener != null) {
                                mListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
                            }
                            // The activity closes only after the user confirms the success dialog.
                            ActivityFeedback.this.finish();
                        }
                    });
            builder.create().show();

            trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.FEEDBACK_SUCCESS_DIALOG);
        } else {
            isURLReachable(this);
        }
    }

    /**
     * Builds a string like "2.1 build 57" from versionName and versionCode; returns an empty
     * string when the package info cannot be found.
     */
    private String getVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return pInfo.versionName + " build " + pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "";
    }

}
