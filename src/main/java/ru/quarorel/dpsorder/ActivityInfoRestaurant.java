/*
 * Shows one Restaurant passed as the item extra. If the extra is missing, the screen closes at
 * once. Otherwise the text fields are filled, and phone rows and picture views are built at run
 * time. Each optional text is hidden together with its surrounding layout when empty. The phone
 * title and the picture strip show only if at least one view was added to them. A phone row sends
 * a cleaned number to the dialer. Back and Up both go through onBackPressed, which with
 * backToBrands brings the brand screen forward instead of just closing this one.
 */
package ru.quarorel.dpsorder;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.server.model.Restaurant;

/**
 * The page of one restaurant: name, address, phones, opening hours, description and pictures.
 * A tap on a phone opens the dialer with that number.
 */
@EActivity(R.layout.activity_info_restaurant)
public class ActivityInfoRestaurant extends BaseDPSOrderActivity {

    /**
     * Read by key; when absent it stays null and initActivity finishes the screen.
     */
    @Extra("item")
    Restaurant item;

    /**
     * Set when the page was opened from the brand list; going back then returns to that list.
     */
    @Extra("backToBrands")
    boolean backToBrands;

    @ViewById
    TextView restaurant_name;
    @ViewById
    TextView restaurant_address;
    @ViewById
    TextView restaurant_hours;
    @ViewById
    TextView restaurant_info;
    @ViewById
    LinearLayout phones_layout;
    @ViewById
    LinearLayout images_layout;
    @ViewById
    View address_layout;
    @ViewById
    View hours_layout;
    @ViewById
    View phones_title;
    @ViewById
    View images_scroll;

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Checked before any field is read, since every later step dereferences item.
        if (item == null) {
            finish();
            return;
        }
        setTitle(item.name);

        restaurant_name.setText(item.name);
        setTextOrHide(restaurant_address, address_layout, item.address);
        setTextOrHide(restaurant_hours, hours_layout, item.operating_time);
        // The text view is passed as its own layout, so an empty description hides just that view.
        setTextOrHide(restaurant_info, restaurant_info, item.info);

        initPhones();
        initImages();
    }

    /**
     * With empty text, only the layout is hidden and the old text stays. Otherwise the text is set
     * before the layout becomes visible.
     */
    private void setTextOrHide(TextView textView, View layout, String text) {
        if (TextUtils.isEmpty(text)) {
            layout.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One row per number; the phones field may hold several numbers separated by commas,
     * semicolons or line breaks.
     */
    private void initPhones() {
        phones_layout.removeAllViews();
        if (!TextUtils.isEmpty(item.phones)) {
            // For example, "123, ,456" splits into "123", " " and "456"; the blank middle piece is
            // trimmed to empty and skipped.
            for (String phone : item.phones.split("[,;\\n]")) {
                // Final so each row's listener keeps its own trimmed number.
                final String number = phone.trim();
                if (number.isEmpty()) {
                    continue;
                }
                TextView phoneView = (TextView) LayoutInflater.from(this)
                        .inflate(R.layout.item_restaurant_phone, phones_layout, false);
                phoneView.setText(number);
                phoneView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dial(number);
                    }
                });
                phones_layout.addView(phoneView);
            }
        }
        // The title is shown only when at least one nonblank number made a row.
        phones_title.setVisibility(phones_layout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * ACTION_DIAL only fills the number in the dialer, so no call permission is needed. Spaces,
     * brackets and dashes are dropped from the number.
     */
    void dial(String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // Everything but digits and plus is stripped: "+7 (495) 123-45-67" becomes
        // "tel:+74951234567".
        intent.setData(Uri.parse("tel:" + number.replaceAll("[^0-9+]", "")));
        startActivity(intent);
    }

    /**
     * Picture paths from the server are relative to the picture host, as the dishes' are.
     */
    private void initImages() {
        images_layout.removeAllViews();
        if (item.images != null) {
            for (Restaurant.RestaurantImage image : item.images) {
                // Null entries and entries without a path are skipped, so they add no empty tiles.
                if (image == null || TextUtils.isEmpty(image.src)) {
                    continue;
                }
                // Plain concatenation, with no separator added between the fixed prefix and src.
                String url = "https://shop.example" + image.src;
                ImageView imageView = (ImageView) LayoutInflater.from(this)
                        .inflate(R.layout.item_restaurant_image, images_layout, false);
                // The same drawable serves as placeholder and as error image, so a failed load
                // still leaves a tile.
                Glide.with(this)
                        .load(url)
                        .placeholder(R.drawable.no_image)
                        .error(R.drawable.no_image)
                        .centerCrop()
                        .dontAnimate()
                        .into(imageView);
                images_layout.addView(imageView);
            }
        }
        // With no usable pictures the whole scroll strip is hidden.
        images_scroll.setVisibility(images_layout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    @OptionsItem(android.R.id.home)
    void home() {
        // Up goes through onBackPressed so that it gets the same backToBrands handling as Back.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (backToBrands) {
            Intent intent = new Intent(this, ActivityBrand.class);
            // If an ActivityBrand is already in the task, the screens above it are closed and it
            // gets the intent instead of a new copy being made; this screen then finishes itself.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return;
        }
        super.onBackPressed();
    }
}
