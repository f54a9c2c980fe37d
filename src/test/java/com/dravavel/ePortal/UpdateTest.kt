package com.dravavel.ePortal

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Environment
import android.os.Looper

import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper

import java.io.File
import java.util.concurrent.TimeUnit

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment

import stubs.UpdateServer
import stubs.awaitDialog

@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    /**
     * The server serves this folder, so files written here become replies to the app's requests.
     */
    @get:Rule val folder = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    private val apkUrl = "https://updates.example/AndroidApp/Updates/ePortal-2.apk"
    /**
     * Tests derive other replies by text replacement; replacing "2," with "1," gives
     * latestVersionCode 1, since apkUrl holds no comma.
     */
    private val newer = """{"latestVersionCode": 2, "versionName": "1.1", "apkUrl": "$apkUrl"}"""
    private lateinit var updates: UpdateServer

    @Before
    fun setUp() {
        // Must come before any launch, since MainActivity enqueues work through
        // WorkManager.getInstance.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // As on a device, the public folders lie in the external storage directory.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        // Binds port 443, so tearDown must close it before the next test starts another server.
        updates = UpdateServer(folder.root).start()
    }

    @After
    fun tearDown() = updates.close()

    /** Publishes [json] as update.json, or no file when null. */
    private fun publish(json: String?) = File(folder.root, "update.json").run { if (json == null) delete() else writeText(json) }

    /** Starts the app as its launcher does and returns the dialog that it shows. */
    private fun launch(json: String = newer): AlertDialog? {
        publish(json)
        // Cleared so awaitDialog returns only a dialog from this launch, not one left from an
        // earlier launch.
        ShadowAlertDialog.reset()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waits up to 10 s for the app's request before looking for a dialog; on timeout it
        // returns null and the test goes on.
        updates.server.takeRequest(10, TimeUnit.SECONDS)
        // Null means no dialog appeared within 2 s, which tests read as no update offered.
        return awaitDialog()
    }

    private fun press(dialog: AlertDialog?, button: Int) {
        dialog!!.getButton(button).performClick()
        // Runs the work the click posted before the test inspects its effects.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A getter, so each use reads the current shadow.
     */
    private val downloads get() = shadowOf(context.getSystemService(DownloadManager::class.java))

    /** The file that the newest download request writes, after checking its URL. */
    private fun lastDownload(): File {
        // Treats request ids as counting 0, 1, 2, and so on; with 3 requests this reads id 2.
        val request = shadowOf(downloads.getRequest(downloads.requestCount - 1L))
        assertEquals(apkUrl, request.uri.toString())
        return File(request.destination.path!!)
    }

    /**
     * Lies in the external storage directory, as set up in setUp.
     */
    private fun downloadsFile(name: String) = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name)

    @Test
    fun startSchedulesOnePeriodicUpdateCheck() {
        launch()
        launch()
        // A second start must leave exactly one job under this name, still waiting to run.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("updateChecker").get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
    }

    @Test
    fun updateCheckShowsDialogOnlyForNewerCompleteInfo() {
        // Adds releaseNotes, which the message must show after a blank line.
        val dialog = launch(newer.replace("}", """, "releaseNotes": "Fixes."}"""))
        assertEquals("Update available", shadowOf(dialog).title)
        assertEquals("New version 1.1 is available.\n\nFixes.", shadowOf(dialog).message)
        // Without releaseNotes the message falls back to a fixed text.
        assertEquals("New version 1.1 is available.\n\nNo details provided.", shadowOf(launch()).message)
        assertNull(launch(newer.replace("2,", "1,")))
        // Renaming the versionName key makes the reply incomplete, so no dialog may show.
        assertNull(launch(newer.replace("\"versionName\"", "\"name\"")))
    }

    @Test
    fun updateButtonDownloadsApkIntoDownloads() {
        val dialog = launch()
        // The start's first background check has enqueued a download of its own.
        val enqueued = downloads.requestCount
        press(dialog, AlertDialog.BUTTON_NEGATIVE)
        // The negative button must enqueue nothing.
        assertEquals(enqueued, downloads.requestCount)
        // A leftover file at the target name, which must be gone once the new request is made.
        downloadsFile("ePortalDravavel.apk").writeText("earlier update")
        press(launch(), AlertDialog.BUTTON_POSITIVE)
        // The positive button adds exactly one request.
        assertEquals(enqueued + 1, downloads.requestCount)
        assertEquals(downloadsFile("ePortalDravavel.apk"), lastDownload())
        assertFalse(lastDownload().exists())
    }

    /** Completes an update's download of a file that Android reads as [packageName] signed by [signer]. */
    private fun install(packageName: String, signer: Int): Intent? {
        // Each call launches afresh and accepts, so each install adds its own request.
        press(launch(), AlertDialog.BUTTON_POSITIVE)
        val apk = lastDownload().apply { writeText("apk") }
        // Robolectric then answers archive lookups for this path with this package name and
        // signer.
        shadowOf(context.packageManager).setPackageArchiveInfo(apk.path, PackageInfo().also {
            it.packageName = packageName
            it.signingInfo = signedBy(signer)
        })
        context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloads.requestCount - 1L))
        shadowOf(Looper.getMainLooper()).idle()
        // Null when the app started no activity on completion.
        return shadowOf(context).nextStartedActivity
    }

    /**
     * A one-byte certificate, so different numbers give different signatures.
     */
    private fun signedBy(signer: Int) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(byteArrayOf(signer.toByte())))) }

    @Test
    fun downloadedApkOpensInstallerOnlyForThisPackageAndSigner() {
        // ShadowSigningPackageManager answers hasSigningCertificate from this installed signing
        // info.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo = signedBy(1)
        val installer = install(context.packageName, 1)!!
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // Expects a content URI from the app's provider, with read permission granted.
        assertEquals("content://com.dravavel.ePortal.provider/downloads/ePortalDravavel.apk", installer.data.toString())
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertNull(install("com.other", 1))
        // A foreign package, then a foreign signer, must each open no installer.
        assertNull(install(context.packageName, 2))
    }

    /** Runs the background check as WorkManager builds it, against [json] as update.json. */
    private fun checkInBackground(json: String?): Result {
        publish(json)
        // Calls doWork on this thread, bypassing WorkManager's scheduling.
        return TestListenableWorkerBuilder.from(context, UpdateCheckerWorker::class.java).build().doWork()
    }

    @Test
    fun backgroundCheckDownloadsNewerBuildUnderItsFileName() {
        assertEquals(Result.success(), checkInBackground(newer))
        assertEquals(1, downloads.requestCount)
        // The file takes apkUrl's last path segment, unlike the button's fixed name.
        assertEquals(downloadsFile("ePortal-2.apk"), lastDownload())
    }

    @Test
    fun backgroundCheckSucceedsWithNothingToDownloadAndRetriesBadReplies() {
        assertEquals(Result.success(), checkInBackground(newer.replace("2,", "1,")))
        // A blank apkUrl counts as nothing to download and still succeeds.
        assertEquals(Result.success(), checkInBackground(newer.replace(apkUrl, " ")))
        assertEquals(0, downloads.requestCount)
        // A non-JSON reply asks for a retry, as does the 404 served when update.json is absent.
        assertEquals(Result.retry(), checkInBackground("<html>"))
        assertEquals(Result.retry(), checkInBackground(null))
    }
}
