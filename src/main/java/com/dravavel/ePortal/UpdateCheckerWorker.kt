/*
 * Runs as a WorkManager background job that fetches a JSON update descriptor, compares its
 * latestVersionCode with the installed app's version code, and hands the apkUrl to the system
 * DownloadManager when the remote code is higher. A non-200 response or any thrown exception ends
 * the run with Result.retry, so WorkManager schedules another attempt. Incomplete fields or no
 * newer version end the run with success. The job only enqueues the download and does not install
 * anything.
 */
package com.dravavel.ePortal

import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Environment

import androidx.core.content.pm.PackageInfoCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class UpdateCheckerWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    // Update.json URL
    private val updateJsonUrl = "https://updates.example/AndroidApp/Updates/update.json"


    /**
     * Blocking network reads are fine here because Worker.doWork runs on a background thread.
     */
    override fun doWork(): Result {
        try {
            val url = URL(updateJsonUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.requestMethod = "GET"
            conn.connect()
            // Any status other than 200 skips parsing and asks for a later retry.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return Result.retry()
            val reader = BufferedReader(InputStreamReader(conn.inputStream))
            val sb = StringBuilder()
            var line: String?
            reader.use { while (reader.readLine().also { line = it } != null) sb.append(line) }
            val js = JSONObject(sb.toString())
            // Defaults are used instead of throwing, so an incomplete descriptor reaches the
            // checks below rather than the retry path.
            val remoteCode = js.optInt("latestVersionCode", -1)
            val apkUrl = js.optString("apkUrl", "")
            // A missing or non-positive latestVersionCode or a blank apkUrl means nothing to download,
            // so the run ends as success rather than retrying.
            if (remoteCode <= 0) return Result.success()
            if (apkUrl.isBlank()) return Result.success()

            // If the lookup fails, -1 remains, so any positive remote code counts as newer.
            var localCode = -1L
            try {
                val pi: PackageInfo = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0)
                localCode = PackageInfoCompat.getLongVersionCode(pi)
            } catch (e: Exception) { }

            // For example, remote 12 against installed 11 enqueues a download, while 11 against 11
            // does nothing and still succeeds.
            if (remoteCode > localCode) {
                val request = DownloadManager.Request(Uri.parse(apkUrl))
                request.setTitle("Dravavel update")
                request.setDescription("Downloading ePortalDravavel update...")
                // The saved name is the URL's last path segment, so a URL ending in /app-12.apk is
                // saved as app-12.apk.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Uri.parse(apkUrl).lastPathSegment)
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                val dm = applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)
            }
            return Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            return Result.retry()
        }
    }
}
