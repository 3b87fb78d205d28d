/*
 * Runs the app's about screen. Once the views are bound, it fills in the version name from the
 * package manager and the build date formatted in Russian, and shows the license link only when a
 * build flag allows it. It also underlines and colours the request part of the contact text.
 * Clicks open the user agreement in the in-app web view, the developer's site in a browser, or an
 * email composer. Each resume records a page view.
 */
package ru.quarorel.dpsorder;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

@EActivity(R.layout.activity_about_app)
public class ActivityAboutApp extends BaseDPSOrderActivity {


    @ViewById
    FrameLayout mainLayout;

    @ViewById
    TextView version;

    @ViewById
    TextView version_time;

    @ViewById
    TextView license;

    @ViewById(R.id.request_email)
    TextView requestEmail;


    @Override
    protected void onResume() {
        super.onResume();
        trackPage(AnalyticsPages.ABOUT_APP);
    }

    /**
     * Both the version and date helpers return an empty string on failure, so their labels still
     * get filled, just with an empty value.
     */
    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null)
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        version.setText(getString(R.string.version, getVersion(this)));
        version_time.setText(getString(R.string.version_time, time()));
        license.setVisibility(BuildConfig.USER_AGREEMENT ? View.VISIBLE : View.GONE);

        String requestText = getString(R.string.about_app_request);
        String suffixText = " " + getString(R.string.about_app_request_suffix);

        // Only the request part is underlined and colored, not the suffix
        Spannable spannable = new SpannableString(requestText + suffixText);
        // Both spans end at requestText.length(). For a 12-character request text they cover
        // indices 0 to 11, and the space and suffix from index 12 on stay plain.
        // EXCLUSIVE_EXCLUSIVE means text later inserted at either edge is not styled.
        spannable.setSpan(new UnderlineSpan(), 0, requestText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.send_request_about_app)), 0, requestText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        requestEmail.setText(spannable);
    }

    @OptionsItem(android.R.id.home)
    void home() {
        finish();
    }

    /**
     * Flips the persisted debug sleep flag and reports the new state. The toast is chosen from the
     * state before the flip, so currentState true means "disabled". Any exception from Settings is
     * printed, and then the toast is skipped.
     */
    private void debugSleepMode() {
        try {
            boolean currentState = Settings.getDebugSleepMode();
            Settings.setDebugSleepMode(!currentState);
            Toast.makeText(this, currentState ? "Debug sleep mode is disabled" : "Debug sleep mode is enabled", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the versionName of this app's own package. If the package lookup fails, the stack
     * trace is printed and "" is returned.
     */
    private String getVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    private String time() {
        try {
            // The build's time, not the current time, so the shown date is the date of this version.
            final DateTime time = new DateTime(BuildConfig.TIMESTAMP);
            // Prints a two-digit day, the full month name in Russian and a four-digit year,
            // whatever the device locale. Any failure yields "".
            return DateTimeFormat.forPattern("dd MMMM yyyy")
                    .withLocale(new Locale("ru", "RU"))
                    .print(time);
        } catch (Exception e) {
            return "";
        }
    }

    @Click(R.id.license)
    void clickLicense() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.LICENSE_CLICK);

        Brand brand = Settings.getBrand();

        // A slash and the brand id are appended only in multibrand builds with a saved brand.
        // Otherwise the plain agreement page is opened.
        ActivityWebView_.intent(this)
                .url("https://shop.example/agreement" + (BuildConfig.MULTIBRAND && brand != null ? ("/" + brand.id) : ""))
                .name(getString(R.string.agreement))
                .start();
    }

    @Click(R.id.openDeveloperSite)
    void openDeveloperSite() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://developer.example/")));
    }

    @Click(R.id.request_email)
    void sendRequest() {
        // ACTION_SENDTO with mailto data limits the choice of handlers to email apps; only the
        // subject is prefilled.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("mailto:contact@developer.example"));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.about_app_request_email_topic));
        startActivity(sendIntent);
    }
}
