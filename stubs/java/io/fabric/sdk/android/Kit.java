// Stand-in for the Fabric SDK (io.fabric.sdk.android), which is not served here: the base of the
// kits handed to Fabric.with.
package io.fabric.sdk.android;

/**
 * One Fabric kit (crash reporting, answers).
 */
public abstract class Kit {

    /**
     * A short name for the log.
     */
    public String getIdentifier() {
        return getClass().getName();
    }
}
