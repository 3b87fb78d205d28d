package ru.quarorel.dpsorder;

import org.androidannotations.annotations.EActivity;

/**
 * One order of the history: its lines, sum, address and status.
 */
@EActivity
public class ActivityHistoryDetails extends BaseDPSOrderActivity {

    public void updateStatus(int status) {
    }
}
