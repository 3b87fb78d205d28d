/*
 * initActivity gathers the known streets once into knownStreets. After that, each text change
 * refills the adapter from that list, so the adapter holds only a subset of it. Tapping a list
 * item, pressing the Done button or using the keyboard's done action all end in returnStreet with
 * RESULT_OK. The up button finishes without setting a result.
 */
package ru.quarorel.dpsorder;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.model.GeoLocationModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.ServerAddress;
import ru.quarorel.dpsorder.utils.Settings;

/**
 * Street choice for ActivityAdressee. The user types the street or taps one of the streets already
 * known (saved addresses of the current city, the detected location) that contain the typed
 * text; the street goes back as "extra_street".
 */
@EActivity(R.layout.activity_streets)
public class StreetsActivity extends BaseDPSOrderActivity {

    public static final String EXTRA_STREET = "extra_street";

    @ViewById(R.id.street_edit)
    EditText streetEdit;

    @ViewById(R.id.street_list)
    ListView streetList;

    /**
     * This list is filled once at start, trimmed and free of case-insensitive duplicates, and it
     * never changes after that.
     */
    private final List<String> knownStreets = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.streets_title);
        }

        collectKnownStreets();
        // The adapter starts empty; the filter call at the end of this method fills it.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        streetList.setAdapter(adapter);
        streetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped street is returned in its trimmed, stored spelling.
                returnStreet(adapter.getItem(position));
            }
        });

        streetEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });
        streetEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the done action; other actions get the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onDoneClick();
                    return true;
                }
                return false;
            }
        });
        // Every string contains the empty query, so the screen opens with all known streets
        // listed.
        filter("");
    }

    /**
     * Streets of the saved addresses in the current city (or without a city), then the street of
     * the detected location, each once.
     */
    private void collectKnownStreets() {
        Integer cityId = Settings.getCityId1337();
        for (ServerAddress address : RealmManager.getInstance().getAddresses1337()) {
            // Integer.equals is false for a null cityId, so without a chosen city only addresses
            // that have no city are kept.
            if (address.getCity() == null || address.getCity().equals(cityId)) {
                addKnownStreet(address.getStreet());
            }
        }
        GeoLocationModel geoLocation = Settings.getGeoLocation();
        if (geoLocation != null) {
            addKnownStreet(geoLocation.getStreet());
        }
    }

    private void addKnownStreet(String street) {
        // The first spelling wins: "Lenina " is kept as "Lenina", and a later "lenina" is dropped.
        if (TextUtils.isEmpty(street)) return;
        String trimmed = street.trim();
        for (String known : knownStreets) {
            if (known.equalsIgnoreCase(trimmed)) return;
        }
        knownStreets.add(trimmed);
    }

    /**
     * Shows the known streets that contain the text, ignoring case.
     */
    private void filter(String text) {
        // The query and each street are lowercased with the same locale, so "LEN" matches
        // "Lenina".
        String query = text.trim().toLowerCase(Locale.getDefault());
        adapter.clear();
        for (String street : knownStreets) {
            if (street.toLowerCase(Locale.getDefault()).contains(query)) {
                adapter.add(street);
            }
        }
    }

    @Click(R.id.street_done)
    void onDoneClick() {
        // Typed text is returned even if no known street matches it; only empty text is refused.
        String street = streetEdit.getText().toString().trim();
        if (TextUtils.isEmpty(street)) {
            streetEdit.setError(getString(R.string.hint_necessary));
            return;
        }
        returnStreet(street);
    }

    private void returnStreet(String street) {
        Intent result = new Intent();
        result.putExtra(EXTRA_STREET, street);
        setResult(RESULT_OK, result);
        finish();
    }

    @OptionsItem(android.R.id.home)
    void home() {
        finish();
    }
}
