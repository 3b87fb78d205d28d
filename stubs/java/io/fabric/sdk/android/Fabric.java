// Stand-in for the Fabric SDK (io.fabric.sdk.android), which is not served here: it records which
// kits the app starts and writes that to the log. Nothing is reported anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starts the given kits once per process.
 */
public class Fabric {

    private static final String TAG = "Fabric";

    private static Fabric sInstance;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = Collections.unmodifiableList(kits);
    }

    /**
     * Starts the kits. A second call keeps the first set of kits.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            List<Kit> list = new ArrayList<>();
            if (kits != null)
                for (Kit kit : kits)
                    if (kit != null)
                        list.add(kit);

            sInstance = new Fabric(list);
            for (Kit kit : list)
                Log.i(TAG, "kit started (stand-in, reports nothing): " + kit.getIdentifier());
        }

        return sInstance;
    }
}
