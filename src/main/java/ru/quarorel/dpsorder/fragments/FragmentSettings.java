/*
 * Settings screen that shows the selected city and opens the about screen, the city picker, the
 * system app-details page, an email chooser for support and the store page. The city label is
 * refreshed in onResume, so it shows a new choice on returning from the city picker. The city and
 * support taps are tracked as button-click events before their screens open.
 */
package ru.quarorel.dpsorder.fragments;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.ActivityAboutApp_;
import ru.quarorel.dpsorder.ActivityCity_;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

@EFragment(R.layout.settings)
public class FragmentSettings extends BaseDPSOrderFragment {
    @ViewById(R.id.city_settings)
    TextView cityName;

    @OptionsMenuItem(R.id.card)
    MenuItem card;

    @AfterViews
    void initFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        trackPage(AnalyticsPages.SETTINGS_PAGE);
        String city = Settings.getCityName1337();
        // A null city is shown as empty text.
        cityName.setText(city == null ? "" : city);
    }

    @Click(R.id.about)
    void aboutApp() {
        ActivityAboutApp_.intent(this).start();
    }

    @Click(R.id.push_manage)
    void push() {
        // getActivity() is null while the fragment is detached, so nothing is launched then.
        if (getActivity() != null) {
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The "package" URI with this app's package name targets this app's own details page
            // in system settings.
            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
            intent.setData(uri);
            getActivity().startActivity(intent);
        }

    }

    @Click(R.id.city)
    void selectCity() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.CITY_CLICK);
        ActivityCity_.intent(this).start();
    }

    @Click(R.id.support)
    void support() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.CONTACT_SUPPORT);
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", Settings.feedbackEmail, null));
        startActivity(Intent.createChooser(emailIntent, getActivity().getResources().getString(R.string.chooser_email_title)));
    }

    @Click(R.id.mark)
    void mark() {
        Utils.goToStore(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // card is bound through @OptionsMenuItem and is hidden here before the menu is shown.
        card.setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }
}
