package ru.quarorel.dpsorder.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.server.model.City;
import ru.quarorel.dpsorder.server.model.Restaurant;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Restaurants under sticky city headers. Callers add the restaurants already grouped by city, so
 * each run of one city gets one header. When restaurants are chosen for a table booking, those
 * that take no bookings are greyed out with a note.
 */
public class RestaurantAdapter extends ArrayAdapter<Restaurant> implements StickyListHeadersAdapter {

    /**
     * Id of the "all restaurants" item; no real restaurant has it.
     */
    public static final int ALL_RESTAURANTS_ID = 0;

    private final LayoutInflater mInflater;
    private final boolean mForBooking;

    public RestaurantAdapter(@NonNull Context context, boolean forBooking) {
        super(context, 0);
        mInflater = LayoutInflater.from(context);
        mForBooking = forBooking;
    }

    /**
     * Adds the "all restaurants" item, under its own header, before the restaurants added later.
     */
    public void addAllRestaurantItem() {
        Restaurant all = new Restaurant();
        all.id = ALL_RESTAURANTS_ID;
        all.name = getContext().getString(R.string.restaurant_all);
        all.is_booking = true;
        all.city = new City();
        all.city.id = ALL_RESTAURANTS_ID;
        all.city.name = getContext().getString(R.string.restaurant_all_cities);
        add(all);
    }

    static class ViewHolder {
        TextView name;
        TextView address;
        TextView distance;
        TextView note;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.restaurant_item, parent, false);
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.restaurant_name);
            holder.address = convertView.findViewById(R.id.restaurant_address);
            holder.distance = convertView.findViewById(R.id.restaurant_distance);
            holder.note = convertView.findViewById(R.id.restaurant_note);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Restaurant restaurant = getItem(position);
        if (restaurant != null) {
            holder.name.setText(restaurant.name);
            holder.address.setText(restaurant.address);
            holder.address.setVisibility(TextUtils.isEmpty(restaurant.address) ? View.GONE : View.VISIBLE);
            // The distance is known only once a position has been received (-1 before that).
            if (restaurant.distance >= 0) {
                holder.distance.setText(getContext().getString(R.string.restaurant_distance,
                        String.format(Locale.getDefault(), "%.1f", restaurant.distance)));
                holder.distance.setVisibility(View.VISIBLE);
            } else {
                holder.distance.setVisibility(View.GONE);
            }
            boolean unavailable = mForBooking && !restaurant.is_booking;
            holder.note.setVisibility(unavailable ? View.VISIBLE : View.GONE);
            convertView.setAlpha(unavailable ? 0.5f : 1f);
        }
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.restaurant_header, parent, false);
        }
        Restaurant restaurant = getItem(position);
        ((TextView) convertView.findViewById(R.id.restaurant_header_text))
                .setText(restaurant != null && restaurant.city != null ? restaurant.city.name : "");
        return convertView;
    }

    /**
     * Restaurants of one city share a header; a restaurant without a city gets one of its own
     * (negative ids, which no city has).
     */
    @Override
    public long getHeaderId(int position) {
        Restaurant restaurant = getItem(position);
        if (restaurant == null || restaurant.city == null) {
            return -1 - position;
        }
        return restaurant.city.id;
    }
}
