/*
 * Shows the saved restaurants in a sticky-header list and opens a restaurant's info screen when
 * one is tapped. initListViewRestaurant orders the saved restaurants using the current location or
 * the chosen city, fills a fresh adapter and hides the progress indicator. It runs after the views
 * are bound, on every position-change broadcast and after a background refresh finishes. onResume
 * starts that refresh when nothing is saved yet and registers the receiver and position updates,
 * and onPause undoes both. nearestRestaurantsByCity is shared state that is rebuilt on each
 * location-based pass.
 */
package ru.quarorel.dpsorder.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.Menu;
import android.view.MenuInflater;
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
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.ActivityInfoRestaurant_;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.adapters.RestaurantAdapter;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Restaurant;
import ru.quarorel.dpsorder.utils.PositionManager;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@EFragment(R.layout.restaurant_layout)
public class FragmentRestaurant extends BaseDPSOrderFragment {
    @ViewById
    StickyListHeadersListView listRestaurant;

    MenuItem map;

    RestaurantAdapter restaurantAdapter;

    @AfterViews
    void initFragment() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Autofill skips the list and its rows. The method only exists from API 26, hence the
            // version guard.
            listRestaurant.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        // Permission is requested before the list is built, so whether a location is available at
        // this moment decides which ordering branch runs first.
        PositionManager.getInstance().askPermission(getActivity());
        initListViewRestaurant();
    }

    public void initListViewRestaurant() {
        List<Restaurant> buffer = new ArrayList<>();
        List<Restaurant> result = new ArrayList<>();
        setHasOptionsMenu(true);
        // With a location, cities are ordered by their nearest restaurant and restaurants within a
        // city by distance. Without one, the selected city comes first and then the rest. If no
        // city is selected, all come in their saved order.
        if (PositionManager.getInstance().getLocation() != null) {
            List<Restaurant> rests = RequestManager.getInstance().getSavedRestaurants();
            for (Restaurant r : rests) {
                // map_position is read as "lat,lng": for example "55.75,37.61" splits into 55.75
                // and 37.61. If parsing throws, the stack trace is printed and these -1 values are
                // passed on.
                float lat = -1;
                float lng = -1;
                try {
                    lat = Float.valueOf(r.map_position.split(",")[0]);
                    lng = Float.valueOf(r.map_position.split(",")[1]);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception e1) {
                        continue;
                    }
                }
                // A failure here is swallowed, and the restaurant keeps whatever distance it
                // already held.
                try {
                    r.distance = PositionManager.getInstance().getDistanceFrom(lat, lng);
                } catch (Exception e) {
                }
            }
            // Cleared so that cities from an earlier pass do not carry over into this ordering.
            nearestRestaurantsByCity.clear();
            for (Restaurant r : rests) {
                buildMinDistanceCity(r);
            }
            // After sorting, the keys iterate from the smallest nearest distance to the largest,
            // and that order decides the order of the city groups.
            nearestRestaurantsByCity = sortByValue(nearestRestaurantsByCity);

            // Every key comes from some restaurant's city, so each restaurant lands in exactly one
            // group and appears once in result.
            for (String cityName : nearestRestaurantsByCity.keySet()) {
                List<Restaurant> restaurants = new ArrayList<>();
                for (Restaurant r : rests) {
                    if (cityName.equals(r.city.name)) {
                        restaurants.add(r);
                    }
                }
                Collections.sort(restaurants, new Comparator<Restaurant>() {
                    @Override
                    public int compare(Restaurant o1, Restaurant o2) {
                        // Distances are scaled by 1000 and truncated, so values within a
                        // thousandth compare as equal: 1.2345 and 1.2349 both become 1234.
                        return (int) (o1.distance * 1000) - (int) (o2.distance * 1000);
                    }
                });
                result.addAll(restaurants);
            }
        } else {
            // Two passes keep the saved order inside each group. With no selected city, the first
            // pass adds nothing and the second adds everything.
            for (Restaurant r : RequestManager.getInstance().getSavedRestaurants()) {
                String selectedCity = Settings.getCityName1337();
                if (selectedCity != null && selectedCity.equals(r.city.name)) {
                    buffer.add(r);
                }
            }

            for (Restaurant r : RequestManager.getInstance().getSavedRestaurants()) {
                String selectedCity = Settings.getCityName1337();
                if (selectedCity == null || !selectedCity.equals(r.city.name)) {
                    buffer.add(r);
                }
            }

            result.addAll(buffer);
        }

        // A new adapter is built on each call, so a rebuild replaces the list contents instead of
        // appending to them.
        restaurantAdapter = new RestaurantAdapter(getActivity(), false);
        restaurantAdapter.addAll(result);
        listRestaurant.setAdapter(restaurantAdapter);

        listRestaurant.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The tapped restaurant is passed as the "item" extra, with backToBrands set to
                // false.
                Restaurant restaurant = restaurantAdapter.getItem(position);
                ActivityInfoRestaurant_.intent(getActivity()).extra("item", restaurant).extra("backToBrands", false).start();
            }
        });
        Utils.hideProgress();
    }

    /**
     * Maps a city name to the smallest distance seen among its restaurants.
     */
    private Map<String, Float> nearestRestaurantsByCity = new HashMap<>();

    private void buildMinDistanceCity(Restaurant restaurant) {
        // An existing entry survives only if it is strictly smaller. For city A with distances
        // 3.0, then 1.5, then 2.0, the stored value goes 3.0, then 1.5, and stays at 1.5.
        if (nearestRestaurantsByCity.containsKey(restaurant.city.name) && nearestRestaurantsByCity.get(restaurant.city.name) < restaurant.distance) {
            return;
        }
        nearestRestaurantsByCity.put(restaurant.city.name, restaurant.distance);
    }

    /**
     * Sorts the entries by value in ascending order and copies them into a LinkedHashMap, which
     * keeps that order on iteration. The sort is stable, so equal values keep the source map's
     * iteration order.
     */
    private <K, V extends Comparable<? super V>> Map<K, V>
    sortByValue(Map<K, V> map) {
        List<Map.Entry<K, V>> list =
                new LinkedList<>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> o1,
                               Map.Entry<K, V> o2) {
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
     * Every POSITION_CHANGED broadcast rebuilds the whole list with fresh distances.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            initListViewRestaurant();
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Exceptions are ignored. For example, unregistering fails if registration in onResume had
        // failed.
        try {
            getActivity().unregisterReceiver(broadcastReceiver);
            PositionManager.getInstance().stop();
        } catch (Exception e) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        trackPage(AnalyticsPages.RESTAURANT_LIST);
        // The progress indicator shows only when nothing is saved, and initListViewRestaurant
        // hides it after the refresh.
        if (Utils.isEmpty(RequestManager.getInstance().getSavedRestaurants())) {
            Utils.showProgress(getActivity());
            refreshRestaurants();
        }
        try {
            getActivity().registerReceiver(broadcastReceiver, new IntentFilter(PositionManager.POSITION_CHANGED));
            PositionManager.getInstance().start();
        } catch (Exception e) {

        }
    }

    /**
     * Runs off the UI thread, then posts onRefreshRestaurants back to the UI thread. Both calls
     * are skipped once the fragment's view is destroyed.
     */
    @Background
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    void refreshRestaurants() {
        // initListViewRestaurant then reads getSavedRestaurants, so the list shows whatever this
        // call leaves saved.
        RequestManager.getInstance().getRestaurants();
        onRefreshRestaurants();
    }

    @UiThread
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    void onRefreshRestaurants() {
        initListViewRestaurant();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The card action is hidden on this screen.
        menu.findItem(R.id.card).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }
}
