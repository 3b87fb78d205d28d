// Stand-in for Firebase Instance ID (com.google.firebase.iid): the served library needs an
// initialised FirebaseApp and Google's servers to issue a token, neither of which exists here.
// This one issues a random token on first use and keeps it per install in SharedPreferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

/**
 * Hands out this install's instance token.
 */
public class FirebaseInstanceId {

    private static final String PREFERENCES = "com.google.firebase.iid.standin";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId sInstance;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null)
            sInstance = new FirebaseInstanceId();

        return sInstance;
    }

    /**
     * A finished task with this install's token, made and stored on the first call. The task
     * fails when no application is running yet.
     */
    public Task<InstanceIdResult> getInstanceId() {
        Context context = currentApplication();
        if (context == null)
            return Tasks.forException(new IllegalStateException("No application to keep the instance id in"));

        final String token = getOrCreateToken(context);
        return Tasks.<InstanceIdResult>forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }

    private static synchronized String getOrCreateToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            byte[] bytes = new byte[48];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            preferences.edit().putString(KEY_TOKEN, token).commit();
        }

        return token;
    }

    /**
     * The running application, which the real library gets from its own start-up provider.
     */
    private static Context currentApplication() {
        try {
            Object application = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication")
                    .invoke(null);
            return application instanceof Context ? (Context) application : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
