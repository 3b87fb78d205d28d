package ru.quarorel.dpsorder;

/**
 * Brand and cuisine screens of the multi-brand builds. MULTIBRAND is false in this build, so the
 * class is only named by LifecycleHandler's checks and by ActivityInfoRestaurant's way back to
 * the brand list, which no caller asks for, and is never started.
 */
public class ActivityBrand extends BaseDPSOrderActivity {
}
