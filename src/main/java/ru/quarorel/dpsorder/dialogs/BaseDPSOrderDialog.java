package ru.quarorel.dpsorder.dialogs;

import androidx.fragment.app.DialogFragment;

import ru.quarorel.dpsorder.BaseDPSOrderActivity;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

/**
 * Base dialog of the app. Like BaseDPSOrderFragment, it sends its analytics through the host
 * BaseDPSOrderActivity and drops them while detached.
 */
public class BaseDPSOrderDialog extends DialogFragment {

    public void trackPage(AnalyticsPages page) {
        if (getActivity() instanceof BaseDPSOrderActivity) {
            ((BaseDPSOrderActivity) getActivity()).trackPage(page);
        }
    }
}
