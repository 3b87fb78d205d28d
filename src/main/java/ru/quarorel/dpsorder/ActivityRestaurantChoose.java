/*
 * Lists the saved restaurants for picking one and returns its id and name to the caller as an
 * activity result. initActivity builds the adapter, asks for location permission and calls
 * loadRestaurants, which fetches the list in the background, only self-carry restaurants when
 * fromActivityDelivery is set. It passes the list to onLoadRestaurants on the UI thread, which
 * orders it and attaches the adapter and click handler. With a known location, cities are ordered
 * current city first and then by their nearest restaurant, with each city's restaurants sorted by
 * distance; without one, the current city's restaurants come first. Between onResume and onPause a
 * receiver for PositionManager.POSITION_CHANGED redraws the list while position updates run.
 */
package ru.quarorel.dpsorder;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.adapters.RestaurantAdapter;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Restaurant;
import ru.quarorel.dpsorder.utils.PositionManager;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@EActivity(R.layout.activity_restaurant_choose)
public class ActivityRestaurantChoose extends BaseDPSOrderActivity {

    @ViewById
    StickyListHeadersListView list;

    RestaurantAdapter restaurantAdapter;

    @Extra
    boolean addAllRestaurantItem;

    @Extra
    boolean fromActivityReservation;

    @Extra
    boolean fromActivityDelivery;

    /**
     * City name to the smallest distance among its restaurants, filled by buildMinDistanceCity and
     * then replaced by a copy ordered by that distance.
     */
    private Map<String, Float> nearestRestarauntsByCity = new HashMap<>();

    /**
     * Only redraws the rows; the order built in onLoadRestaurants is not recomputed when the
     * position changes.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restaurantAdapter.notifyDataSetChanged();
        }
    };

    /**
     * When opened from the reservation screen, a restaurant with is_booking false shows a refusal
     * dialog and the list stays open. Otherwise its id and name go back under "restaurant_id" and
     * "text" with RESULT_OK, and a null item does nothing.
     */
    void listItemClick(int position) {
        final Restaurant item = restaurantAdapter.getItem(position);
        if(item != null) {
            if(fromActivityReservation && !item.is_booking) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(null);
                builder.setMessage(getString(R.string.booking_off_restaurant));
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_POSITIVE_CLICK);
                    }
                });
                builder.create().show();
            } else {
                Intent result = new Intent();
                result.putExtra("restaurant_id", item.id);
                result.putExtra("text", item.name);
                setResult(RESULT_OK, result);
                finish();
            }
        }

    }

    @Background
    public void loadRestaurants() {
        if(fromActivityDelivery) {
            onLoadRestaurants(RequestManager.getInstance().getSavedRestaurantsWithOptions(RequestManager.RESTAURANT_OPTIONS.SELF_CARRY));
        } else {
            onLoadRestaurants(RequestManager.getInstance().getSavedRestaurants());
        }
    }

    @UiThread
    public void onLoadRestaurants(List<Restaurant> restaurants) {
        List<Restaurant> arrRestaurants = new ArrayList<>();

        // The location is read once here, so a fix that arrives later only redraws rows through
        // the receiver and does not reorder them.
        if(PositionManager.getInstance().getLocation() != null) {
            setDistanceToRestaurant(restaurants);

            for (Restaurant restaurant : restaurants) {
                buildMinDistanceCity(restaurant);
            }

            // Cities are ordered by nearest distance ascending: A 1.2, B 0.4, C 3.0 gives B, A, C,
            // and if A is the current city the result below is A, B, C.
            nearestRestarauntsByCity = sortByValue(nearestRestarauntsByCity);

            String nameCurrentCity = Settings.getCityName1337();
            // A LinkedHashMap keeps insertion order, which becomes the order of cities in the
            // list, so the current city is inserted first.
            Map<String, Float> result = new LinkedHashMap<>();
            if(nameCurrentCity != null) {
                if (nearestRestarauntsByCity.containsKey(nameCurrentCity)) {
                    Map<String, Float> current = new HashMap<>();
                    current.put(nameCurrentCity, nearestRestarauntsByCity.get(nameCurrentCity));
                    nearestRestarauntsByCity.remove(nameCurrentCity);
                    result.putAll(current);
                }
            }
            result.putAll(nearestRestarauntsByCity);

            // Сортируем по расстоянию
            for (String key : result.keySet()) {
                List<Restaurant> sortedRestaurants = new ArrayList<>();
                for(Restaurant rest : restaurants) {
                    if(key.equals(rest.city.name)) {
                        sortedRestaurants.add(rest);
                    }
                }

                Collections.sort(sortedRestaurants, new Comparator<Restaurant>() {
                    @Override
                    public int compare(final Restaurant object1, final Restaurant object2) {
                        // Distances are scaled to thousandths and truncated, so 0.4567 and 0.4563
                        // both give 456 and compare as equal.
                        return ((int)(object1.distance * 1000) - (int)(object2.distance * 1000));
                    }
                });
                arrRestaurants.addAll(sortedRestaurants);
            }


        } else {
            // Without a location, restaurants of the current city come first, followed by all
            // others in their loaded order. Without a current city, all come in their loaded order.
            List<Restaurant> otherRestaurants = new ArrayList<>();
            for(Restaurant rest : restaurants) {
                String cityName = Settings.getCityName1337();

                if(cityName != null && cityName.equals(rest.city.name)) {
                    arrRestaurants.add(rest);
                }

                if(cityName == null || !cityName.equals(rest.city.name)) {
                    otherRestaurants.add(rest);
                }
            }

            arrRestaurants.addAll(otherRestaurants);
        }

        restaurantAdapter.addAll(arrRestaurants);
        // The adapter and click listener are attached only after loading, so list clicks do
        // nothing until the restaurants arrive.
        list.setAdapter(restaurantAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listItemClick(position);
            }
        });
    }

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // показывать кнопку

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            list.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        // The adapter receives fromActivityReservation, and the optional extra item is added
        // before any restaurants are loaded.
        restaurantAdapter = new RestaurantAdapter(this, fromActivityReservation);
        if (addAllRestaurantItem) {
            restaurantAdapter.addAllRestaurantItem();
        }

        // Permission is requested before loading, and onLoadRestaurants uses whatever location
        // PositionManager holds when the results arrive.
        PositionManager.getInstance().askPermission(this);
        loadRestaurants();
    }

    /**
     * map_position is read as "lat,lon". If parsing fails, both values stay -1 and the distance is
     * still requested with them; if getDistanceFrom throws, the restaurant keeps the distance it
     * already had.
     */
    private void setDistanceToRestaurant(List<Restaurant> restaurants) {
        for (Restaurant rest : restaurants) {
            float lat = -1;
            float lon = -1;
            try {
                lat = Float.valueOf(rest.map_position.split(",")[0]);
                lon = Float.valueOf(rest.map_position.split(",")[1]);
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e1) {

                }
            }
            try {
                rest.distance = PositionManager.getInstance().getDistanceFrom(lat, lon);

            } catch (Exception e) {

            }
        }
    }

    /**
     * Keeps the smaller distance per city: distances 2.0 and then 0.5 store 0.5, and a later 1.0
     * leaves 0.5.
     */
    private void buildMinDistanceCity(Restaurant rest) {

        if (nearestRestarauntsByCity.containsKey(rest.city.name)) {
            if (nearestRestarauntsByCity.get(rest.city.name) < rest.distance) {
                return;
            }
        }

        nearestRestarauntsByCity.put(rest.city.name, rest.distance);
    }

    /**
     * Copies the entries into a list, sorts it ascending by value and rebuilds a LinkedHashMap so
     * that iteration follows that order; the stable sort keeps ties in the source map's iteration
     * order.
     */
    private <K, V extends Comparable<? super V>> Map<K, V>
    sortByValue(Map<K, V> map) {
        List<Map.Entry<K, V>> list =
                new LinkedList<>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                return (o1.getValue()).compareTo(o2.getValue());
            }
        });

        Map<K, V> result = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Any options item, not only home, goes back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }

    @Override
    protected void onPause() {
        // Undoes what onResume registered and started; any exception is logged under the DPSO tag
        // instead of being thrown.
        super.onPause();
        try {
            unregisterReceiver(broadcastReceiver);
            PositionManager.getInstance().stop();
        } catch (Exception e) {
            Log.d("DPSO", "Error unregister receiver: \n", e);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        trackPage(AnalyticsPages.RESTAURANT_CHOOSE_LIST);
        // Registration is paired with the unregister in onPause, so the receiver only refreshes
        // the list while the screen is in the foreground.
        try {
            registerReceiver(broadcastReceiver, new IntentFilter(PositionManager.POSITION_CHANGED));
            PositionManager.getInstance().start();
        } catch (Exception e) {
            Log.d("DPSO", "Error register receiver: \n", e);
        }
    }
}
