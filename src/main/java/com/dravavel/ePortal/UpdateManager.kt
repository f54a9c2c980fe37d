/*
 * Checks a JSON update descriptor for a running activity, shows a dialog when a newer version
 * exists, and on confirmation downloads the APK and opens the system installer. checkForUpdate
 * reads the descriptor on an IO coroutine. It posts back to the UI thread only when the context is
 * a MainActivity. The dialog's Update button calls downloadAndInstall, which saves to a fixed file
 * in Downloads and registers a one-shot completion receiver. That receiver uses
 * isSignedLikeThisApp to confirm the file carries this app's package name and signing certificates
 * before passing a FileProvider URI to the installer.
 */
package com.dravavel.ePortal

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log

import androidx.core.content.FileProvider

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * The held context hosts the dialog and also supplies system services and receiver registration,
 * so showUpdateDialog needs an Activity context.
 */
class UpdateManager(private val context: Context) {

    private val updateUrl =
        "https://updates.example/AndroidApp/Updates/update.json"

    /**
     * Returns at once and runs the request on an IO-dispatcher coroutine. Any failure is only
     * logged, including a missing latestVersionCode, versionName or apkUrl, since getInt and
     * getString throw on those.
     */
    fun checkForUpdate() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val conn = URL(updateUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000

                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val result = reader.use { it.readText() }

                val info = JSONObject(result)
                val latestVersionCode = info.getInt("latestVersionCode")
                val versionName = info.getString("versionName")
                val apkUrl = info.getString("apkUrl")
                // Only the release notes are optional and fall back to a fixed text.
                val notes = info.optString("releaseNotes", "No details provided.")

                // For example, descriptor 15 against installed 14 shows the dialog. If the
                // installed code can't be read, -1 makes any descriptor code count as newer. A
                // context that is not a MainActivity never gets a dialog.
                if (latestVersionCode > getAppVersionCode(context)) {
                    (context as? MainActivity)?.runOnUiThread {
                        // A dialog on a destroyed activity, as after a rotation, would crash the app.
                        if (!context.isDestroyed) showUpdateDialog(versionName, notes, apkUrl)
                    }
                }
            } catch (e: Exception) {
                Log.e("UpdateManager", "Update check failed", e)
            }
        }
    }

    /**
     * Later or cancelling just dismisses the dialog. Nothing is recorded, so the next check offers
     * the same version again.
     */
    private fun showUpdateDialog(version: String, notes: String, apkUrl: String) {
        AlertDialog.Builder(context)
            .setTitle("Update available")
            .setMessage("New version $version is available.\n\n$notes")
            .setPositiveButton("Update") { _, _ ->
                downloadAndInstall(apkUrl)
            }
            .setNegativeButton("Later", null)
            .setCancelable(true)
            .show()
    }

    /**
     * The fixed file name lets the completion receiver find the file without querying
     * DownloadManager for its path.
     */
    private fun downloadAndInstall(apkUrl: String) {
        try {
            val request = DownloadManager.Request(Uri.parse(apkUrl))
                .setTitle("Downloading ePortalDravavel update")
                .setDescription("Please wait…")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "ePortalDravavel.apk")
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)

            // DownloadManager would save under another name beside an earlier update's file.
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ePortalDravavel.apk").delete()
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The returned id is captured by the receiver below to recognise this particular
            // download.
            val downloadId = dm.enqueue(request)

            // Listen for completion
            val onComplete = object : BroadcastReceiver() {
                override fun onReceive(ctxt: Context?, intent: Intent?) {
                    // ACTION_DOWNLOAD_COMPLETE is broadcast for every DownloadManager download, so
                    // the id filters out the others. A missing extra yields -1.
                    val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                    if (id == downloadId) {
                        // Unregistering on the first matching broadcast makes the receiver
                        // one-shot, even when the signature check below rejects the file.
                        context.unregisterReceiver(this)

                        val file = File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                            "ePortalDravavel.apk"
                        )
                        // A rejected file stays in Downloads and no installer is opened.
                        if (!isSignedLikeThisApp(file)) {
                            Log.e("UpdateManager", "Downloaded package does not match this app's signature")
                            return
                        }
                        // The authority is the package name plus ".provider", so a FileProvider
                        // with that authority covering the Downloads path must be declared, or
                        // this call throws.
                        val apkUri = FileProvider.getUriForFile(
                            context,
                            context.packageName + ".provider",
                            file
                        )

                        val installIntent = Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(apkUri, "application/vnd.android.package-archive")
                            // Read permission lets the installer open the content URI. NEW_TASK
                            // allows starting the activity from the held context outside an
                            // activity task.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                        }

                        try {
                            context.startActivity(installIntent)
                        } catch (e: ActivityNotFoundException) {
                            Log.e("UpdateManager", "Installer not found", e)
                        }
                    }
                }
            }
            context.registerReceiver(onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        } catch (e: Exception) {
            Log.e("UpdateManager", "Download failed", e)
        }
    }

    /**
     * Returns true only when the archive parses, declares this app's package name, and has signers
     * matching the installed app. Any exception yields false.
     */
    private fun isSignedLikeThisApp(file: File): Boolean {
        val pm = context.packageManager
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val archive = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)
                    ?: return false
                if (archive.packageName != context.packageName) return false
                // On P and later, every archive signer must be a certificate the installed package
                // holds, and an empty signer list fails.
                val signers = archive.signingInfo?.apkContentsSigners ?: return false
                signers.isNotEmpty() && signers.all {
                    pm.hasSigningCertificate(context.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                }
            } else {
                @Suppress("DEPRECATION")
                val archive = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES)
                    ?: return false
                @Suppress("DEPRECATION")
                val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                val actual = archive.signatures?.toSet()
                @Suppress("DEPRECATION")
                val expected = installed.signatures?.toSet()
                // Before P, the two signature sets must be equal and non-empty, so an archive
                // carrying one extra certificate fails.
                archive.packageName == context.packageName && !actual.isNullOrEmpty() && actual == expected
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns -1 when the lookup fails. On P and later, the long version code is narrowed to Int.
     */
    private fun getAppVersionCode(ctx: Context): Int {
        return try {
            val pInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                pInfo.longVersionCode.toInt()
            else
                pInfo.versionCode
        } catch (e: Exception) {
            -1
        }
    }
}
