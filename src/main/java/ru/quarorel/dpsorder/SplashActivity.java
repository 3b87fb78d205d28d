package ru.quarorel.dpsorder;

import org.androidannotations.annotations.EActivity;

/**
 * The launcher screen, through which LifecycleHandler restarts the app.
 */
@EActivity
public class SplashActivity extends BaseDPSOrderActivity {
}
