package ru.quarorel.dpsorder;

import android.annotation.SuppressLint;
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
 * Shows one web page (delivery conditions, user agreement) inside the app, titled with name.
 * Links on the page open in the same view.
 */
@EActivity(R.layout.activity_web_view)
public class ActivityWebView extends BaseDPSOrderActivity {

    @Extra
    String url;

    @Extra
    String name;

    @ViewById(R.id.web_view)
    WebView webView;

    @ViewById(R.id.web_progress)
    ProgressBar progress;

    @SuppressLint("SetJavaScriptEnabled")
    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(name);
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }
        });
        if (url != null) {
            webView.loadUrl(url);
        } else {
            progress.setVisibility(View.GONE);
        }
    }

    @OptionsItem(android.R.id.home)
    void home() {
        finish();
    }

    /**
     * Back walks the page history first and closes the screen only on the first page.
     */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
