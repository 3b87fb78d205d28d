package ru.quarorel.dpsorder.utils.geonotifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Alarm that drives the "restaurant nearby" checks below API 21. Those notifications are off in
 * this build (NEAR_RESTORANT_NOTIFICATION is false), so the alarm is never set up and a received
 * alarm does nothing.
 */
public class GeoNotificationEventReceiver extends BroadcastReceiver {

    private static final int REQUEST_CODE = 0;

    private static PendingIntent getPendingIntent(Context context, int flags) {
        Intent intent = new Intent(context, GeoNotificationEventReceiver.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flags);
    }

    /**
     * True when the repeating alarm is already set.
     */
    public static boolean isAlarmExist(Context context) {
        return getPendingIntent(context, PendingIntent.FLAG_NO_CREATE) != null;
    }

    /**
     * Sets an inexact repeating alarm, every fifteen minutes, that wakes this receiver.
     */
    public static void setupAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null)
            return;

        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                getPendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
