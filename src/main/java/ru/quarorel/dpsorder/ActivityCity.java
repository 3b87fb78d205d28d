package ru.quarorel.dpsorder;

import org.androidannotations.annotations.EActivity;

/**
 * The city choice.
 */
@EActivity
public class ActivityCity extends BaseDPSOrderActivity {
}
