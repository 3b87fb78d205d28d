/*
 * Shows the shop's delivery page in a WebView with JavaScript enabled, and turns load failures
 * into a connection-error dialog. initFragment installs a WebViewClient and then loads the page.
 * Failed tel links open the dialer, and other failures blank the view and start isURLReachable on
 * a background thread, whose probe result goes to showErrorDialog on the UI thread. After every
 * page finishes, injected script sends the page markup through the HTMLOUT bridge to processHTML,
 * which raises the server-error dialog and blanks the view when the text contains "502 Bad
 * Gateway".
 */
package ru.quarorel.dpsorder.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.BuildConfig;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.utils.Logger;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

@EFragment(R.layout.fragment_delivery_info)
public class FragmentDeliveryInfo extends BaseDPSOrderFragment {
    /**
     * Injected from the layout by id before initFragment runs.
     */
    @ViewById
    WebView web_view;

    @Override
    public void onResume() {
        super.onResume();
        trackPage(AnalyticsPages.DELIVERY_INFO_PAGE);

    }

    @AfterViews
    void initFragment() {
        // Needed so that onPrepareOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);

        WebSettings webSettings = web_view.getSettings();
        // JavaScript must be on for the script run in onPageFinished to reach processHTML; the
        // bridge name "HTMLOUT" must match the name used in that script.
        webSettings.setJavaScriptEnabled(true);
        web_view.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");

        // The progress indicator is hidden again in onPageFinished, in the tel branches or in
        // showErrorDialog.
        Utils.showProgress(getActivity());
        WebViewClient webViewClient = new WebViewClient() {
            // The platform calls this overload only on API 23 and above; older devices get the
            // four-argument overload below.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view,
                                        WebResourceRequest request,
                                        WebResourceError rerr) {
                // A failed image or script of a loaded page leaves the page as it is.
                if (!request.isForMainFrame()) {
                    return;
                }
                // The WebView cannot open the tel scheme itself, so such a link shows up here as a
                // failed main-frame request and is handed to the dialer.
                String phoneLink = request.getUrl().toString();
                if (phoneLink.startsWith("tel")) {
                    Utils.hideProgress();
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(phoneLink));
                    startActivity(intent);
                    // Reloads the base delivery URL, without the brand segment that initFragment
                    // may append.
                    view.loadUrl("https://shop.example/delivery");
                } else {
                    // redirect to no-connection dialog
                    view.loadData("", "text/html", "utf-8");
                    // Runs on a background thread; its result reaches showErrorDialog, which posts
                    // to the UI thread.
                    isURLReachable(getContext());
                }
            }

            // This overload has no main-frame check, so any failing URL goes through the same
            // tel-or-error branching.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                String phoneLink = failingUrl;
                if (phoneLink.startsWith("tel")) {
                    Utils.hideProgress();
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(phoneLink));
                    startActivity(intent);
                    view.loadUrl("https://shop.example/delivery");
                } else {
                    // redirect to no-connection dialog
                    view.loadData("", "text/html", "utf-8");
                    isURLReachable(getContext());
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs on every finished load, including the blank page loaded after an error.
                Utils.hideProgress();
                // Pass the page markup to processHTML to detect gateway errors
                view.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }

        };
        web_view.setWebViewClient(webViewClient);
        Brand brand = Settings.getBrand();
        // The brand id is appended only when the MULTIBRAND flag is set and a brand is stored; for
        // example, brand id 5 gives ".../delivery/5".
        String shopUrl = "https://shop.example/delivery" + (BuildConfig.MULTIBRAND && brand != null ? "/" + brand.id : "");
        web_view.loadUrl(shopUrl);
    }

    /**
     * Runs on a background thread because it does blocking network I/O.
     */
    @Background
    void isURLReachable(Context context) {
        boolean internetWorks = false;
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no active or connected network the probe is skipped, internetWorks stays false, and
        // the no-internet message is shown.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        if (isConnected) {
            try {
                HttpURLConnection urlc = (HttpURLConnection) new URL("http://www.google.com").openConnection();
                // Only the connect timeout is limited to 3000 ms.
                urlc.setConnectTimeout(3000);
                urlc.connect();
                // Only a 200 response counts as working internet; any other code leaves the flag
                // false.
                internetWorks = (urlc.getResponseCode() == HttpURLConnection.HTTP_OK);
                urlc.disconnect();
            } catch (IOException e) {
                // An I/O failure is logged and leaves internetWorks false, so it is reported the
                // same way as having no network.
                Logger.w("DPSO", e);
            }
        }
        // Passing true means the internet works, so the failure is blamed on the shop's server.
        showErrorDialog(internetWorks);
    }

    @UiThread
    void showErrorDialog(boolean isServerFail) {
        if (isServerFail) {
            trackError(AnalyticsEvents.SERVER_UNREACHABLE);
        }
        Utils.hideProgress();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(null);
        builder.setMessage(isServerFail ? R.string.no_server_message : R.string.no_internet_message);
        // The dialog can only be closed with OK, and that button's listener only records the
        // click.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_NEUTRAL_CLICK);
            }
        });
        builder.create().show();

        trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.SHOW_CONNECTION_ERROR_DIALOG);
    }

    /**
     * Posted to the UI thread because processHTML calls it from the JavaScript bridge thread.
     */
    @UiThread
    void loadEmptyPage() {
        web_view.loadData("", "text/html", "utf-8");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the menu item with id card while this screen is shown.
        MenuItem item = menu.findItem(R.id.card);
        item.setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    class MyJavaScriptInterface {
        @JavascriptInterface
        public void processHTML(String html) {
            // The match ignores case by lowercasing both sides; a null or empty string is skipped.
            if (!TextUtils.isEmpty(html) && html.toLowerCase().contains("502 Bad Gateway".toLowerCase())) {
                // redirect to no-connection dialog
                showErrorDialog(true);
                loadEmptyPage();
            }
        }
    }
}
