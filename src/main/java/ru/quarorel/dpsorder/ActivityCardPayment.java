package ru.quarorel.dpsorder;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

/**
 * The bank's payment page for an order already created on the server (formUrl). When the bank
 * sends the browser back to the order server (BuildConfig.HOST), payment is over: an address
 * naming a failure ends with a "message" for ActivityCheck, any other with RESULT_OK. Leaving the
 * page earlier, or a page that cannot load, is a failure too.
 */
@EActivity(R.layout.activity_web_view)
public class ActivityCardPayment extends BaseDPSOrderActivity {

    @Extra
    String paymentOrderId;

    @Extra
    String formUrl;

    @ViewById(R.id.web_view)
    WebView webView;

    @ViewById(R.id.web_progress)
    ProgressBar progress;

    @SuppressLint("SetJavaScriptEnabled")
    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.card_payment_title);
        }

        if (formUrl == null) {
            finishWithError(getString(R.string.card_payment_failed));
            return;
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleReturn(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                finishWithError(description);
            }
        });
        webView.loadUrl(formUrl);
    }

    /**
     * True (and the screen closes) when the bank returns to the order server.
     */
    private boolean handleReturn(String url) {
        if (url == null || !url.startsWith(BuildConfig.HOST)) {
            return false;
        }
        if (url.toLowerCase().contains("fail") || url.toLowerCase().contains("error")) {
            finishWithError(getString(R.string.card_payment_failed));
        } else {
            setResult(RESULT_OK);
            finish();
        }
        return true;
    }

    private void finishWithError(String message) {
        setResult(RESULT_CANCELED, new Intent().putExtra("message", message));
        finish();
    }

    @OptionsItem(android.R.id.home)
    void home() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        finishWithError(getString(R.string.card_payment_cancelled));
    }
}
