// The start: runs the app under Robolectric, its host here (mvn test -Dtest=StartApp). It creates
// WorkManager's InitializationProvider as Android does at app start, launches MainActivity against
// the stand-in update server serving stubs/updates/, and prints what the app requested and showed.
package stubs

import android.app.AlertDialog
import android.os.Looper

import androidx.startup.InitializationProvider

import com.dravavel.ePortal.MainActivity

import java.io.File
import java.util.concurrent.TimeUnit

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        UpdateServer(File("stubs/updates")).start().use { updates ->
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.dravavel.ePortal.androidx-startup")
            Robolectric.buildActivity(MainActivity::class.java).setup()
            println("requested: " + updates.server.takeRequest(10, TimeUnit.SECONDS)?.requestLine)
            val dialog = awaitDialog()
            println(dialog?.let { "shown: ${shadowOf(it).title}\n${shadowOf(it).message}" } ?: "no dialog shown")
        }
    }
}

/** Runs the main looper, as Android's UI thread would, until the app shows a dialog or 2 s pass. */
fun awaitDialog(): AlertDialog? {
    repeat(40) {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowAlertDialog.getLatestAlertDialog()?.let { return it }
        Thread.sleep(50)
    }
    return null
}
