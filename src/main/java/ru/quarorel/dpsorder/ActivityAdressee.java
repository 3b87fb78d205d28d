/*
 * Runs a form for creating or editing an address. On view binding it may prefill the city, street
 * and house from the saved geolocation, tags the mandatory fields, and loads the stored address
 * when an id extra is given. Saving validates the tagged fields and builds a ServerAddress. When
 * an API key exists, it either reuses a similar stored address or sends the new one to the server
 * in the background and also stores it locally. onSaveAddress returns the id and a display name as
 * the activity result. When the address can't be found locally, it checks connectivity and shows a
 * retry dialog instead. The street and city are picked in child activities.
 */
package ru.quarorel.dpsorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.model.GeoLocationModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.CityModel;
import ru.quarorel.dpsorder.server.model.ServerAddress;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

@EActivity(R.layout.adresse)
public class ActivityAdressee extends BaseDPSOrderActivity {

    /**
     * When set, the form edits the stored address with this id and saving keeps that id. When
     * null, a new local id is generated.
     */
    @Extra
    Integer id;

    @ViewById
    Button enter_street;

    @ViewById
    EditText enter_house_name;

    @ViewById
    EditText enter_building;

    @ViewById
    EditText enter_department;

    @ViewById
    EditText enter_flat;

    @ViewById
    EditText enter_access;

    @ViewById
    EditText enter_profile;

    @ViewById
    EditText enter_floor;

    @ViewById
    Button enter_city;

    public static final String EXTRA_ADDRESS = "EXTRA_ADDRESS";
    public static final String EXTRA_ADDRESS_ID = "EXTRA_ADDRESS_ID";
    /**
     * Tag value that marks a mandatory field; isEmpty flags only fields carrying it.
     */
    private static final String REQUIRED = "Required";

    @AfterViews
    void initActivity() {
        if (Settings.getGeoLocation() != null)
            initGeoAddress();

        if (getSupportActionBar() != null)
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        enter_street.setTag(REQUIRED);
        enter_house_name.setTag(REQUIRED);

        // The flat becomes mandatory only in builds with FLAT_IS_MANDATORY, and emptyChecking
        // tests the same flag again.
        if (BuildConfig.FLAT_IS_MANDATORY) {
            enter_flat.setTag(REQUIRED);
            enter_flat.setHint(getString(R.string.hint_necessary));
        }

        if (id != null) {
            ServerAddress address = RealmManager.getInstance().getAddress1337(id);
            if (address != null) {
                enter_street.setText(address.getStreet());
                enter_house_name.setText(address.getHouse());
                enter_building.setText(address.getBuilding());
                enter_department.setText(address.getCorpus());
                enter_flat.setText(address.getApartment());
                enter_access.setText(address.getEntrance());
                enter_profile.setText(address.getName());
                enter_floor.setText(address.getFloor());
            }
        }
    }

    /**
     * Prefilling stops at the first missing piece. The street is set only after a city matched,
     * and the house only when a street was present. Cities are matched by exact name equality
     * against the saved list, and the first match also becomes the selected city through
     * ActivityCity.setCity.
     */
    private void initGeoAddress() {
        GeoLocationModel geoLocation = Settings.getGeoLocation();

        if (geoLocation != null) {
            if (TextUtils.isEmpty(geoLocation.getCity())) return;

            List<CityModel> cityList = RequestManager.getInstance().getSavedCities();

            for (CityModel city : cityList) {
                if (city.name.equals(geoLocation.getCity())) {
                    ActivityCity.setCity(city);
                    enter_city.setText(city.name);
                    break;
                }
            }

            // Relies on the button text left by the loop above, so when no saved city matched, the
            // street and house stay empty.
            if (TextUtils.isEmpty(enter_city.getText())) return;
            if (TextUtils.isEmpty(geoLocation.getStreet())) return;
            enter_street.setText(geoLocation.getStreet());

            if (TextUtils.isEmpty(geoLocation.getBuilding())) return;

            enter_house_name.setText(geoLocation.getBuilding());
        }
    }


    @OptionsItem(android.R.id.home)
    void home() {
        finish();
    }

    @Click(R.id.btnSave)
    void onSaveClick() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.SAVE_ADDRESS_CLICK);

        // The first empty mandatory field gets an error and a toast, and the save is abandoned.
        if (emptyChecking()) {
            return;
        }

        ServerAddress address = new ServerAddress();

        if (id != null) {
            address.setId(id);
        } else {
            address.setId(Utils.generateLocalId(this, address));
        }

        address.setStreet(enter_street.getText().toString());
        address.setHouse(enter_house_name.getText().toString());
        address.setBuilding(enter_building.getText().toString());
        address.setCorpus(enter_department.getText().toString());
        address.setApartment(enter_flat.getText().toString());
        address.setEntrance(enter_access.getText().toString());
        address.setName(enter_profile.getText().toString());
        // The city always comes from the current settings, not from the address being edited.
        address.setCity(Settings.getCityId1337());
        address.setFloor(enter_floor.getText().toString());

        // Without an API key nothing is saved or sent, and the screen stays open.
        if (!TextUtils.isEmpty(Settings.getApiKey())) {
            Utils.showProgress(this);

            List<ServerAddress> addresses1337 = RealmManager.getInstance().getAddresses1337();

            boolean alreadySaved = false;

            // Reuse an already saved address instead of creating a duplicate
            for (ServerAddress anAddresses1337 : addresses1337) {
                // A match is compared within the current city id. It returns the stored id through
                // onSaveAddress at once and skips the server call.
                if (anAddresses1337 != null && anAddresses1337.similarAddress(address, Settings.getCityId1337())) {
                    onSaveAddress(anAddresses1337.getId());
                    alreadySaved = true;
                    break;
                }
            }

            if (!alreadySaved) {
                // saveAddress returns immediately and runs its request on a background thread,
                // while the address is added to local storage here; onSaveAddress later looks it
                // up by id.
                saveAddress(address);

                RealmManager.getInstance().addAddress(address);
            }
        }
    }

    /**
     * Builds "street, д.house, корп.corpus, кв.apartment ", skipping empty parts; the building,
     * entrance and floor are not used. For example, street "Lenina" and house "5" with the rest
     * empty give "Lenina, д.5". A non-empty profile name replaces the whole label.
     */
    private String getAddressName(ServerAddress address) {
        String sName = address.getStreet().isEmpty() ? "" : address.getStreet();
        sName += address.getHouse().isEmpty() ? "" : ", д." + address.getHouse();
        sName += address.getCorpus().isEmpty() ? "" : ", корп." + address.getCorpus();
        sName += address.getApartment().isEmpty() ? "" : ", кв." + address.getApartment() + " ";

        if (!TextUtils.isEmpty(address.getName())) {
            sName = address.getName();
        }

        return sName;
    }

    @Background
    void saveAddress(ServerAddress address) {
        // Updates on the server only when an id was passed in and that address is still stored
        // locally; otherwise it adds a new one. Either way the result is reported through
        // onSaveAddress.
        if (id != null && RealmManager.getInstance().getAddress1337(id) != null) {
            RequestManager.getInstance().updateAddress1337(address);
            onSaveAddress(id);
        } else {
            RequestManager.getInstance().addAddress1337(address);
            onSaveAddress(address.getId());
        }
    }

    @UiThread
    void onSaveAddress(Integer id) {
        if (id != null) {
            ServerAddress address = RealmManager.getInstance().getAddress1337(id);
            if (address != null) {
                Intent mData = new Intent();
                mData.putExtra(EXTRA_ADDRESS_ID, id);
                mData.putExtra(EXTRA_ADDRESS, getAddressName(address));
                setResult(RESULT_OK, mData);
                Utils.hideProgress();
                finish();
                return;
            }
        }
        // Reached when the id is null or no stored address has it. This counts as a failed save
        // and leads to the connectivity check and the error dialog.
        isURLReachable(this);
    }

    // Checks whether the internet itself is reachable, to tell a server failure from a missing connection
    @Background
    void isURLReachable(Context context) {
        boolean serverIsAvailable = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();

        // With no active connected network the probe is skipped and serverIsAvailable stays false,
        // so the dialog reports missing internet. The 3000 ms timeout bounds only connecting, not
        // reading.
        if (isConnected) {
            try {
                HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com").openConnection());
                urlc.setConnectTimeout(3000);
                urlc.connect();
                serverIsAvailable = urlc.getResponseCode() == HttpURLConnection.HTTP_OK;
                urlc.disconnect();
            } catch (IOException e) {
                serverIsAvailable = false;
            }
        }

        showErrorDialog(serverIsAvailable);
    }

    @UiThread
    void showErrorDialog(boolean serverIsAvailable) {
        Utils.hideProgress();

        // Only an HTTP 200 from the probe makes this a server failure. It is logged as such, and
        // the server message is chosen instead of the internet one.
        if (serverIsAvailable)
            trackError(AnalyticsEvents.SERVER_UNREACHABLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setMessage(serverIsAvailable ? R.string.no_server_message : R.string.no_internet_message);
        // Not cancelable, so the user must pick retry, which reruns the whole save including
        // validation, or back, which finishes without a result.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_POSITIVE_CLICK);
                onSaveClick();
            }
        });
        builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_NEGATIVE_CLICK);
                finish();
            }
        });
        trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.SHOW_CONNECTION_ERROR_DIALOG);
        builder.create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereading the city name from the settings on each resume shows a city picked in
        // ActivityCity on return.
        enter_city.setText(Settings.getCityName1337());
        // Clears the required-field error on the street, which may have been filled meanwhile by
        // the street picker.
        enter_street.setError(null);
        trackPage(AnalyticsPages.ADD_ADDRESS_PAGE);
    }

    @Click(R.id.enter_street)
    void onEditStreetClick() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.EDIT_STREET_CLICK);
        StreetsActivity_.intent(this).startForResult(1);
    }

    @Click(R.id.enter_city)
    void onEditCityClick() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.EDIT_CITY_CLICK);
        ActivityCity_.intent(this).startForResult(1);
    }

    private boolean emptyChecking() {
        if (
                isEmpty(enter_street) ||
                        isEmpty(enter_house_name) ||
                        isEmpty(enter_building) ||
                        isEmpty(enter_department) ||
                        (BuildConfig.FLAT_IS_MANDATORY && isEmpty(enter_flat)) ||
                        isEmpty(enter_profile)) {
            return true;
        }
        return false;
    }

    private boolean isEmpty(TextView text) {
        // Both an empty text and the REQUIRED tag are needed, so optional fields such as the
        // building pass even when blank.
        if (TextUtils.isEmpty(text.getText().toString()) && (REQUIRED.equals(text.getTag()))) {
            text.setError(getString(R.string.hint_necessary));
            Utils.showRequiredFieldsToast(this);
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            if (resultCode == RESULT_OK) {
                enter_street.setText(data.getStringExtra("extra_street"));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
