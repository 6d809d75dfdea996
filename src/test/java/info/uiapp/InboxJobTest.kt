/*
 * These Robolectric tests run InboxJob against a local HTTP server, which Mobile.checkInbox finds
 * through the mobile.inbox property. The server logs each requested path together with how many
 * notifications were active at that moment, which shows the order of the job's work. runJob starts
 * the job as the system would and runs the main looper until the job reports that it has finished.
 */
package info.uiapp

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.UiModeManager
import android.app.job.JobParameters
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Parcel
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class InboxJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!
    /** Each request's path, with how many messages were posted when it came. */
    private val requests = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port, and base below uses the port that was assigned.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A 3000 by 2000 picture, large enough that the job must shrink it.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3000, 2000, BufferedImage.TYPE_INT_RGB), "png", it) }
        val base = "http://127.0.0.1:${address.port}"
        val inbox = """[{"id":1,"title":"Big","text":"a","image":"$base/big.png"},{"id":2,"title":"News","text":"b"},
            {"id":3,"title":"Broken","text":"c","image":"$base/missing.png"},{"id":4,"title":"More","text":"d"}]"""
        createContext("/") { exchange ->
            requests.add("${exchange.requestURI.path} after ${notifications.activeNotifications.size}")
            val body = mapOf("/inbox" to inbox.toByteArray(), "/big.png" to png.toByteArray())[exchange.requestURI.path]
            // Unknown paths get a 404 with length -1, meaning no body; the inbox points "Broken"
            // at one of these.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        start()
        // Set in the initializer, so each test's job reads this test's server; stop clears it
        // again.
        System.setProperty("mobile.inbox", "$base/inbox")
    }

    @After
    fun stop() {
        server.stop(0)
        System.clearProperty("mobile.inbox")
    }

    /** Runs the job as Android starts it and waits until it has finished. */
    private fun runJob() {
        val job = Robolectric.buildService(InboxJob::class.java).create().get()
        // onStartJob returns true when the work continues off the main thread, so the test must
        // wait for jobFinished.
        assertTrue(job.onStartJob(JobParameters.CREATOR.createFromParcel(Parcel.obtain())))
        idleUntil { shadowOf(job).isJobFinished }
    }

    @Test
    @Config(qualifiers = "xxxhdpi") // so that the notification keeps the picture at the size it is given
    fun postsMessagesWithPicturesLast() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runJob()
        // The list is fetched first. The two plain messages are posted before any picture is
        // fetched, so big.png comes after 2. Big is then posted with its picture, so missing.png
        // comes after 3.
        assertEquals(listOf("/inbox after 0", "/big.png after 2", "/missing.png after 3"), requests)
        val posted = shadowOf(notifications).allNotifications
        assertEquals(listOf("Big", "News", "Broken", "More"), posted.map { it.extras.getString(Notification.EXTRA_TITLE) })
        val picture = posted[0].extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap::class.java)!!
        // The 3000 by 2000 picture arrives as 750 by 500, a quarter of each side, so its shape is
        // kept.
        assertEquals(750 to 500, picture.width to picture.height)
        // "Broken" is still posted after its picture fails to load, just without a picture.
        assertNull(posted[2].extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap::class.java))
    }

    @Test
    fun asksNothingOnTv() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        runJob()
        // On a television the job makes no request at all, not even for the list.
        assertEquals(listOf<String>(), requests)
    }
}
