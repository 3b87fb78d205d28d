package ru.quarorel.dpsorder.fragments;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.ecommerce.Product;

import ru.quarorel.dpsorder.BaseDPSOrderActivity;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsProductWhere;

/**
 * Base fragment of the app. Its analytics calls go to the host BaseDPSOrderActivity, so every hit
 * goes through the one shared tracker. While the fragment is detached, or in a host of another
 * kind, the hit is dropped.
 */
public class BaseDPSOrderFragment extends Fragment {

    /**
     * The host as a BaseDPSOrderActivity, or null when there is none.
     */
    private BaseDPSOrderActivity getBaseActivity() {
        return getActivity() instanceof BaseDPSOrderActivity ? (BaseDPSOrderActivity) getActivity() : null;
    }

    public void trackPage(AnalyticsPages page) {
        BaseDPSOrderActivity activity = getBaseActivity();
        if (activity != null) {
            activity.trackPage(page);
        }
    }

    public void trackEvent(AnalyticsEventCategory eventCategory, AnalyticsEvents event) {
        BaseDPSOrderActivity activity = getBaseActivity();
        if (activity != null) {
            activity.trackEvent(eventCategory, event);
        }
    }

    public void trackError(AnalyticsEvents analyticEvent) {
        BaseDPSOrderActivity activity = getBaseActivity();
        if (activity != null) {
            activity.trackError(analyticEvent);
        }
    }

    public void trackProductView(Product product, AnalyticsProductWhere where) {
        BaseDPSOrderActivity activity = getBaseActivity();
        if (activity != null) {
            activity.trackProductView(product, where);
        }
    }

    public void trackProductClick(Product product, AnalyticsProductWhere where) {
        BaseDPSOrderActivity activity = getBaseActivity();
        if (activity != null) {
            activity.trackProductClick(product, where);
        }
    }

    public void trackProductDetails(Product product) {
        BaseDPSOrderActivity activity = getBaseActivity();
        if (activity != null) {
            activity.trackProductDetails(product);
        }
    }
}
