package ru.quarorel.dpsorder;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the test host, named in robolectric.properties, for the tests and the start command:
 * the app's broadcasts as Android delivers them. A broadcast reaches the receivers that are
 * still registered when it is delivered on the main thread, each with the context it was
 * registered on (an activity's receivers get the activity), and unregistering removes a receiver
 * from that context only. Robolectric would hand every receiver the sender's context and deliver
 * to receivers unregistered after the broadcast was sent. Each test's application starts with no
 * receivers, as a new process does: registrations made under an earlier application are dropped.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class HostBroadcasts extends ShadowContextImpl {

    /** A receiver, its filter and the context it was registered on. */
    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        final Context context;
        final Application application = RuntimeEnvironment.getApplication();

        Registration(BroadcastReceiver receiver, IntentFilter filter, Context context) {
            this.receiver = receiver;
            this.filter = filter;
            this.context = context;
        }
    }

    private static final List<Registration> registrations = new ArrayList<>();

    @RealObject
    private Context contextImpl;

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return register(receiver, filter);
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return register(receiver, filter);
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler scheduler) {
        return register(receiver, filter);
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler scheduler, int flags) {
        return register(receiver, filter);
    }

    @Implementation
    protected void unregisterReceiver(BroadcastReceiver receiver) {
        Context context = outerContext();
        if (!registrations.removeIf(r -> r.receiver == receiver && r.context == context)) {
            throw new IllegalArgumentException("Receiver not registered: " + receiver);
        }
    }

    @Implementation
    protected void sendBroadcast(Intent intent) {
        Intent sent = new Intent(intent);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Registration registration : registrations()) {
                if (registrations.contains(registration)
                        && registration.filter.match(contextImpl.getContentResolver(), sent, false, "HostBroadcasts") >= 0) {
                    registration.receiver.onReceive(registration.context, new Intent(sent));
                }
            }
        });
    }

    /** A receiver registered again on the same context stays one registration, as on Android. */
    private Intent register(BroadcastReceiver receiver, IntentFilter filter) {
        Context context = outerContext();
        for (Registration registration : registrations()) {
            if (registration.receiver == receiver && registration.context == context) {
                return null;
            }
        }
        registrations.add(new Registration(receiver, filter, context));
        return null;
    }

    /** A copy of the current application's registrations, once those of earlier ones are dropped. */
    private static List<Registration> registrations() {
        registrations.removeIf(r -> r.application != RuntimeEnvironment.getApplication());
        return new ArrayList<>(registrations);
    }

    private Context outerContext() {
        return ReflectionHelpers.callInstanceMethod(contextImpl, "getOuterContext");
    }
}
