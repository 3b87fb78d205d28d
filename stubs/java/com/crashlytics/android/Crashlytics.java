// Stand-in for Crashlytics (com.crashlytics.android), which is not served here: a kit that can be
// handed to Fabric.with and reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Crash reporting kit.
 */
public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
