/*
 * The job triggers: a one-off job and a periodic one (every 15 minutes), both needing a network.
 * A job drains the queue on a background thread when background sending is on.
 */
package kr.syritor.mobile;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

public class SmsWorker extends JobService {
    static final int ONCE_ID = 7101, PERIODIC_ID = 7102;

    private static JobInfo.Builder job(Context c, int id) {
        return new JobInfo.Builder(id, new ComponentName(c, SmsWorker.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
    }

    public static void enqueueOnce(Context c) { c.getSystemService(JobScheduler.class).schedule(job(c, ONCE_ID).build()); }

    public static void enqueuePeriodicIfNeeded(Context c) {
        JobScheduler js = c.getSystemService(JobScheduler.class);
        for (JobInfo j : js.getAllPendingJobs()) if (j.getId() == PERIODIC_ID) return;
        js.schedule(job(c, PERIODIC_ID).setPeriodic(15L * 60 * 1000).build());
    }

    public static void cancelAll(Context c) {
        JobScheduler js = c.getSystemService(JobScheduler.class);
        js.cancel(ONCE_ID); js.cancel(PERIODIC_ID);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (!SmsDrainer.running(this)) return false;
        new Thread(() -> { SmsDrainer.drain(this); jobFinished(params, false); }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) { return true; }
}
