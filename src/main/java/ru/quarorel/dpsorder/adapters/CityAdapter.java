/*
 * Lists cities for selection. Each row shows the city name, with a check mark on the city whose
 * name equals the one returned by Settings.getCityName1337().
 */
package ru.quarorel.dpsorder.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.server.model.CityModel;
import ru.quarorel.dpsorder.utils.Settings;

public class CityAdapter extends ArrayAdapter<CityModel> {

    private final LayoutInflater mInflater;

    public CityAdapter (Context context) {
        // Starts with an empty list and no layout resource; cities live in ArrayAdapter's own
        // storage, and getView inflates item_city itself.
        super(context, 0);
        mInflater = LayoutInflater.from(getContext());
    }

    static class ViewHolder {
        TextView city_name;
        View check;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_city, null, true);
            holder.city_name = (TextView) convertView.findViewById(R.id.text);
            holder.check = convertView.findViewById(R.id.check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CityModel item = getItem(position);
        if (item != null) {
            holder.city_name.setText(item.name);
            String currentCityName = Settings.getCityName1337();
            // The check is hidden when no city is stored. Matching is by name, so every row
            // carrying that name gets the check.
            holder.check.setVisibility(currentCityName != null && currentCityName.equals(item.name) ? View.VISIBLE : View.GONE);
        }

        return convertView;
    }
}
