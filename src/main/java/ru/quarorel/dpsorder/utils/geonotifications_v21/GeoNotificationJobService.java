package ru.quarorel.dpsorder.utils.geonotifications_v21;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * Periodic job that drives the "restaurant nearby" checks from API 21 on. Those notifications are
 * off in this build (NEAR_RESTORANT_NOTIFICATION is false), so the job is never scheduled and a
 * started job finishes at once.
 */
public class GeoNotificationJobService extends JobService {

    private static final int JOB_ID = 1;

    /**
     * Schedules the job every fifteen minutes, replacing an earlier schedule with the same id.
     */
    public static void scheduleJob(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null)
            return;

        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, GeoNotificationJobService.class))
                .setPeriodic(15 * 60 * 1000L)
                .build();
        scheduler.schedule(job);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
