// Stand-in for Answers (com.crashlytics.android.answers), which is not served here: a kit that can
// be handed to Fabric.with and reports nothing.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

/**
 * Usage statistics kit.
 */
public class Answers extends Kit {

    public Answers() {
    }
}
