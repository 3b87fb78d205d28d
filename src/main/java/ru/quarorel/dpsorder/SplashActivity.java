package ru.quarorel.dpsorder;

import android.content.DialogInterface;
import android.text.TextUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;

import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.AccountResponse;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;

/**
 * The launcher screen, through which LifecycleHandler restarts the app. It loads what the main
 * screen needs, then opens the city choice if no city is chosen yet, or else the main screen. A
 * failed load offers a retry.
 */
@EActivity(R.layout.activity_splash)
public class SplashActivity extends BaseDPSOrderActivity {

    /**
     * Id of a promotion for the main screen to open, or -1 for none: a promotion push that finds
     * no screen open starts the app with it.
     */
    @Extra("promo_action")
    int promoAction = -1;

    @AfterViews
    void init() {
        load();
    }

    /**
     * Cities (which also refresh the chosen city's terms in Settings), restaurants, the menu,
     * promotions and app settings. The menu counts as loaded when the local store holds one, since
     * getMenu also answers false when the stored menu is current.
     */
    @Background
    void load() {
        RequestManager requestManager = RequestManager.getInstance();
        boolean success = requestManager.getCities() != null;
        success &= requestManager.getRestaurants() != null;
        requestManager.getMenu();
        success &= !Utils.isEmpty(RealmManager.getInstance().getMenu1337());
        requestManager.getPromotionsForUser();
        success &= requestManager.getAppSettings() != null;
        // Without an account the orders sent would reach no history: open an anonymous one.
        AccountResponse anonymous = TextUtils.isEmpty(Settings.getApiKey()) ? requestManager.signInAsAnonym() : null;
        if (anonymous != null && !TextUtils.isEmpty(anonymous.getApiKey())) {
            Settings.setApiKey(anonymous.getApiKey());
            Settings.setAnonymous(true);
            MainApplication_.getInstance().initFirebasePlayerId();
        }
        onLoaded(success);
    }

    @UiThread
    void onLoaded(boolean success) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (!success) {
            Utils.showNetworkErrorRetry(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        load();
                    } else {
                        finish();
                    }
                }
            });
            return;
        }
        if (Settings.getCityId1337() == null) {
            ActivityCity_.intent(this).fromSplash(true).start();
        } else {
            ActivityMain_.intent(this).promoAction(promoAction).start();
        }
        finish();
    }
}
