/*
 * Shows the list of cities, taken from RequestManager's saved copy when there is one and otherwise
 * fetched on a background thread behind a progress view, with a retry dialog if the fetch fails. A
 * tap stores the city and its delivery terms through setCity, then closes the screen with
 * RESULT_OK. The fromSplash extra changes three things: whether the up arrow shows, what the
 * dialog's non-retry button does, and whether the main screen is started after a choice.
 */
package ru.quarorel.dpsorder;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import java.util.List;

import ru.quarorel.dpsorder.adapters.CityAdapter;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.CityModel;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;

/**
 * The city choice. The chosen city is saved and the screen closes with RESULT_OK. Opened by the
 * splash on the first start, it goes on to the main screen instead and offers no way back.
 */
@EActivity(R.layout.activity_city)
public class ActivityCity extends BaseDPSOrderActivity {

    /**
     * Set by the splash on first start. The up arrow, the dialog's other button and the start of
     * the main screen all depend on it.
     */
    @Extra
    boolean fromSplash;

    @ViewById
    Toolbar toolbar;

    @ViewById
    ListView list;

    @ViewById
    View progress;

    /**
     * Created in init before any load starts, so onCitiesLoaded always has an adapter to fill.
     */
    CityAdapter adapter;

    /**
     * Saves the city and its delivery terms, as RequestManager.getCities does for the saved city.
     */
    public static void setCity(CityModel city) {
        // All values come from the chosen city. The delivery time start is read later by
        // ActivityDelivery as minutes to add to now when it works out the earliest delivery time.
        Settings.setCity1337(city.id, city.name);
        Settings.setLimit(city.free_delivery_price);
        Settings.setOrderStart(city.order_start);
        Settings.setOrderEnd(city.order_end);
        Settings.setDeliveryTimeStart(city.getDefaultDeliveryTimeStart());
    }

    @AfterViews
    void init() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(!fromSplash);
        }
        adapter = new CityAdapter(this);
        list.setAdapter(adapter);

        // The network is asked only when the saved list is null or empty by Utils.isEmpty's test.
        // Otherwise the saved cities fill the list at once.
        List<CityModel> cities = RequestManager.getInstance().getSavedCities();
        if (Utils.isEmpty(cities)) {
            loadCities();
        } else {
            adapter.addAll(cities);
        }
    }

    @Background
    void loadCities() {
        // showProgress is a @UiThread method, so calling it here posts the view change to the UI
        // thread rather than touching the view from this background thread.
        showProgress(true);
        // A null list from getCities is treated below as a failed request.
        onCitiesLoaded(RequestManager.getInstance().getCities());
    }

    @UiThread
    void showProgress(boolean show) {
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @UiThread
    void onCitiesLoaded(List<CityModel> cities) {
        // The request can end after the user has left. This guard keeps the dialog and the views
        // from being used on a closing activity.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        progress.setVisibility(View.GONE);
        if (cities == null) {
            Utils.showNetworkErrorRetry(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The negative button retries. The other button closes the screen only when it
                    // came from the splash; otherwise the screen stays open with an empty list.
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        loadCities();
                    } else if (fromSplash) {
                        finish();
                    }
                }
            });
            return;
        }
        // Clearing first keeps a repeated load from doubling the list.
        adapter.clear();
        adapter.addAll(cities);
    }

    @ItemClick(R.id.list)
    void onCityClick(CityModel city) {
        setCity(city);
        adapter.notifyDataSetChanged();
        if (fromSplash) {
            // From the splash, the main screen is started before this one finishes. RESULT_OK
            // below is set in both cases.
            ActivityMain_.intent(this).start();
        }
        setResult(RESULT_OK);
        finish();
    }

    @OptionsItem(android.R.id.home)
    void onUp() {
        finish();
    }
}
