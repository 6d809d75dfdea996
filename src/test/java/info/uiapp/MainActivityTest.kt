/*
 * These Robolectric tests cover the bridge between AndroidHost and MainActivity. A call made as
 * the Go library makes it, on its own thread through goCall, blocks until the activity answers,
 * while the test runs the main looper. answered plays the screen that such a call opens: it waits
 * for the activity started for result, feeds back a result code and data, and then returns the
 * call's value.
 */
package info.uiapp

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Runs [call] as the Go library does and gives the screen it opened [resultCode] with [data]. */
    private fun <T> answered(resultCode: Int, data: Intent?, call: () -> T): T {
        val result = goCall(call)
        // The host starts the screen on the main thread, so the looper has to run before any
        // started activity shows up.
        idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, data)
        // get blocks until onActivityResult has passed the answer to the waiting call through
        // AndroidHost.answer.
        return result.get()
    }

    @Test
    fun emitDispatchesIntoThePage() {
        // The payload on "1" is quoted by JSONObject.quote, so in the expected script its inner
        // quotes are escaped once for JSON and again for the Kotlin literal.
        goCall { AndroidHost.emit("status", "on \"1\"") }.get()
        idleUntil { true }
        val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals(
            "window.dispatchEvent(new CustomEvent(\"status\", {detail: \"on \\\"1\\\"\"}))",
            shadowOf(web).lastEvaluatedJavascript
        )
    }

    @Test
    fun copyAndPaste() {
        // With an empty clipboard, paste returns "" rather than null.
        val empty = goCall { AndroidHost.paste() }
        idleUntil { empty.isDone }
        assertEquals("", empty.get())
        AndroidHost.copy("vless://key")
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        // The clip is labelled "UI".
        assertEquals("UI", clip.description.label)
        val pasted = goCall { AndroidHost.paste() }
        idleUntil { pasted.isDone }
        assertEquals("vless://key", pasted.get())
    }

    @Test
    fun scanQR() {
        // Without a camera feature, scanQR throws this message before it opens any screen.
        val noCamera = runCatching { AndroidHost.scanQR() }.exceptionOrNull()
        assertEquals("На этом устройстве нет камеры. Вставьте ссылку вручную.", noCamera?.message)
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        assertEquals("code", answered(Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "code")) { AndroidHost.scanQR() })
        // On a cancel the scan extra is dropped even when present, so the answer is "".
        assertEquals("", answered(Activity.RESULT_CANCELED, null) { AndroidHost.scanQR() })
    }

    @Test
    fun saveFile() {
        val file = File(activity.cacheDir, "keys.txt")
        // The chosen Uri gets the bytes, and the call returns the file's name.
        val saved = answered(Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) {
            AndroidHost.saveFile("keys.txt", byteArrayOf(1, 2, 3))
        }
        assertEquals("keys.txt", saved)
        assertArrayEquals(byteArrayOf(1, 2, 3), file.readBytes())
        // A cancel answers false rather than a Uri, which the host turns into "".
        assertEquals("", answered(Activity.RESULT_CANCELED, null) { AndroidHost.saveFile("x", byteArrayOf(1)) })
    }

    @Test
    fun pickFile() {
        val file = File(activity.cacheDir, "keys.txt").apply { writeBytes(byteArrayOf(4, 5)) }
        assertArrayEquals(byteArrayOf(4, 5), answered(Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) { AndroidHost.pickFile() })
        // A cancel gives an empty array rather than null.
        assertEquals(0, answered(Activity.RESULT_CANCELED, null) { AndroidHost.pickFile() }.size)
    }

    @Test
    fun inboxIntentClearsMessagesOnly() {
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        AndroidHost.showNotice("Notice", "stays")
        // The notice is posted untagged and the message under the "inbox" tag, so there are two
        // distinct notifications.
        AndroidHost.showMessage(7, "Inbox", "goes", null)
        val manager = activity.getSystemService(NotificationManager::class.java)!!
        assertEquals(2, manager.activeNotifications.size)
        Robolectric.buildActivity(MainActivity::class.java, Intent("info.uiapp.INBOX")).setup()
        // The INBOX intent removes only tagged messages, leaving the notice, whose tag is null.
        assertEquals(listOf(null), manager.activeNotifications.map { it.tag })
    }
}
