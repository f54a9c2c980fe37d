package com.dravavel.ePortal

import android.app.Activity
import android.os.Bundle

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checks at every start; the daily job enqueued below also runs its first check soon after
        // it is enqueued.
        UpdateManager(this).checkForUpdate()
        // KEEP leaves an already scheduled check alone, so each start keeps one periodic job.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "updateChecker",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(UpdateCheckerWorker::class.java, 1, TimeUnit.DAYS).build()
        )
    }
}
