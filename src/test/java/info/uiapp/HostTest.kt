/*
 * These Robolectric tests cover the AndroidHost calls that work without a screen: notices and
 * inbox messages, the periodic inbox job, opening links and VPN settings, and listing apps. They
 * use the shared application and its NotificationManager. Posting a notification needs the
 * POST_NOTIFICATIONS grant, which allowNotifications gives, so a test that skips it sees nothing
 * posted.
 */
package info.uiapp

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.UiModeManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import org.robolectric.RuntimeEnvironment
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HostTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!

    private fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @Test
    fun notices() {
        // Without the grant, the notice is dropped silently and nothing throws.
        AndroidHost.showNotice("Denied", "text")
        assertEquals(0, notifications.activeNotifications.size)
        allowNotifications()
        AndroidHost.showNotice("First", "text")
        // Notices share one slot, so the second replaces the first and only "Second" stays active.
        AndroidHost.showNotice("Second", "text")
        val posted = notifications.activeNotifications.single().notification
        assertEquals("notices", posted.channelId)
        assertEquals("Second", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component?.className)
    }

    @Test
    fun inboxMessages() {
        allowNotifications()
        // The Long id 0x1_0000_0005 is posted as id 5, its low 32 bits. The blank title falls back
        // to "UI".
        AndroidHost.showMessage(0x1_0000_0005, " ", "text", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        val posted = notifications.activeNotifications.single()
        assertEquals("inbox" to 5, posted.tag to posted.id)
        assertEquals("UI", posted.notification.extras.getString(Notification.EXTRA_TITLE))
        // Giving a bitmap makes the message use the big-picture style.
        assertEquals(Notification.BigPictureStyle::class.java.name, posted.notification.extras.getString(Notification.EXTRA_TEMPLATE))
        // A tap sends the INBOX action, and MainActivity clears inbox messages when it receives
        // it.
        assertEquals("info.uiapp.INBOX", shadowOf(posted.notification.contentIntent).savedIntent.action)
    }

    @Test
    fun watchInbox() {
        val scheduler = app.getSystemService(JobScheduler::class.java)!!
        AndroidHost.watchInbox(true, false)
        val job = scheduler.getPendingJob(InboxJob.JOB_ID)!!
        // The job runs hourly, is kept across reboots, and may run on any network.
        assertTrue(job.isPeriodic && job.isPersisted)
        assertEquals(60 * 60 * 1000L, job.intervalMillis)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
        // Asking again while the job is scheduled leaves the same pending job in place rather than
        // making a new one.
        AndroidHost.watchInbox(true, false)
        assertSame(job, scheduler.getPendingJob(InboxJob.JOB_ID))
        // Passing false cancels the job.
        AndroidHost.watchInbox(false, false)
        assertNull(scheduler.getPendingJob(InboxJob.JOB_ID))

        AndroidHost.watchInbox(true, false)
        // On a television, a request to watch cancels the job instead of scheduling it.
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        AndroidHost.watchInbox(true, false)
        assertNull(scheduler.getPendingJob(InboxJob.JOB_ID))
    }

    @Test
    fun watchInboxAsksForNotifications() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With an activity attached, a second argument of true asks the user for the notification
        // permission.
        AndroidHost.watchInbox(true, true)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun linksAndSettings() {
        // The link opens as a view intent whose data is the URL.
        AndroidHost.openURL("https://example.org/help")
        assertEquals("https://example.org/help", shadowOf(app).nextStartedActivity.dataString)
        AndroidHost.openSystemVPNSettings()
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun appsJSON() {
        val pm = shadowOf(app.packageManager)
        // Installs a package whose Internet permission is either granted or not requested, and
        // which may carry the system flag.
        fun install(id: String, internet: Boolean, system: Boolean) = pm.installPackage(PackageInfo().apply {
            packageName = id
            requestedPermissions = if (internet) arrayOf(Manifest.permission.INTERNET) else arrayOf()
            requestedPermissionsFlags = if (internet) intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED) else intArrayOf()
            applicationInfo = ApplicationInfo().apply {
                packageName = id
                name = id
                flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
            }
        })
        install("org.browser", internet = true, system = false)
        install("org.offline", internet = false, system = false)
        install("org.systemd", internet = true, system = true)
        val apps = JSONArray(AndroidHost.appsJSON())
        // Only non-system apps with Internet granted are listed: the browser stays, the offline
        // app and the system app are left out.
        assertEquals(listOf("org.browser"), (0 until apps.length()).map { apps.getJSONObject(it).getString("id") })
    }
}
