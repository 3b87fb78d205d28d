/*
 * Application start-up: initialises Joda-Time and Realm, and schedules near-restaurant geo
 * notifications when the build enables them. It clears the stored last-update time after a device
 * language change, then starts Crashlytics and Answers and registers one LifecycleHandler for all
 * activities. Last, it fetches the Firebase instance token in the background, stores it, and sends
 * it to the server when an API key exists.
 */
package ru.quarorel.dpsorder;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import net.danlew.android.joda.JodaTimeAndroid;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EApplication;

import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.geonotifications.GeoNotificationEventReceiver;
import ru.quarorel.dpsorder.utils.geonotifications_v21.GeoNotificationJobService;

@EApplication
public class MainApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        JodaTimeAndroid.init(this);
        Realm.init(this);
        // With deleteRealmIfMigrationNeeded, a schema change wipes the local database instead of
        // migrating it.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build());

        if (BuildConfig.NEAR_RESTORANT_NOTIFICATION) {
            // Below Lollipop an alarm is used, set only if none exists yet; from Lollipop on, the
            // job is scheduled at every launch.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (!GeoNotificationEventReceiver.isAlarmExist(this)) {
                    GeoNotificationEventReceiver.setupAlarm(this);
                }
            } else {
                GeoNotificationJobService.scheduleJob(this);
            }
        }

        String lang = Utils.getCurrentLocale().getLanguage();
        // Storing the new language makes this run only once per language change.
        if (!lang.equals(Settings.getLastLocaleLanguage())) {
            Settings.setLastLocaleLanguage(lang);
            RealmManager.getInstance().removeLastUpdateTime();
        }

        Fabric.with(this, new Crashlytics(), new Answers());
        registerActivityLifecycleCallbacks(new LifecycleHandler());

        initFirebasePlayerId();
    }

    @Background
    void initFirebasePlayerId() {
        // A direct executor keeps the listener off the main thread: setFirebasePlayerId() blocks.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(Runnable::run, new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // A failed task, null result or empty token all end silently, leaving any
                        // earlier stored token as it was.
                        if (!task.isSuccessful()) {
                            return;
                        }
                        // Get new Instance ID token
                        InstanceIdResult result = task.getResult();
                        if (result == null) {
                            return;
                        }
                        String token = result.getToken();
                        if (TextUtils.isEmpty(token))
                            return;

                        Settings.setFirebasePlayerId(token);
                        // The token is stored even without an API key, but it is sent to the
                        // server only once a key is present.
                        if (TextUtils.isEmpty(Settings.getApiKey())) return;

                        RequestManager.getInstance().setFirebasePlayerId();
                    }
                });
    }
}
