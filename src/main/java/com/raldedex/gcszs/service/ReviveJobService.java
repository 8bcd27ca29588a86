/*
 * A JobService whose only work is to request the keep-alive service. cancel removes the scheduled
 * job by its fixed id.
 */
package com.raldedex.gcszs.service;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;

/**
 * 巡检 Job：被调度执行时拉起保活服务（版本不可用时 {@link KeepAliveService#start} 自己拦下）。
 */
public class ReviveJobService extends JobService {

    /**
     * Fixed id that cancel uses to match the scheduled job.
     */
    private static final int JOB_ID = 2027;

    @Override
    public boolean onStartJob(JobParameters params) {
        BootDiag.log(this, "巡检 Job 触发，拉起保活服务");
        // Returning false below tells the scheduler the work is already finished.
        KeepAliveService.start(this);
        // Nothing keeps running after the start request.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means the job is not rescheduled if it is stopped early.
        return false;
    }

    /** 取消巡检 Job（未排过也无妨）。 */
    public static void cancel(Context context) {
        try {
            JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js != null) js.cancel(JOB_ID);
        } catch (Throwable ignored) {
        }
    }
}
