package com.gallerex.tar_one.phone;

import android.support.annotation.NonNull;

import com.evernote.android.job.Job;

public class StatusCheckerJob extends Job {

    public static final String TAG = "job_status_checker";

    public static void runStatusChecker() {
    }

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        return Result.SUCCESS;
    }
}
