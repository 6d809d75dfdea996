/*
 * These Robolectric tests cover AndroidHost.openTunnel working with TunnelService, with the test
 * playing the system. ShadowVpnService's prepare result decides whether a consent screen opens,
 * and started then starts the service that the host asked for. A MainActivity is set up for each
 * test, so a consent screen has an activity to start from. started builds the service from the
 * requested intent, runs one start command, and returns the fd that the caller was waiting for.
 */
package info.uiapp

import android.app.Activity
import android.app.NotificationManager
import android.service.quicksettings.Tile
import java.util.concurrent.FutureTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val app = activity.application
    private val notifications = app.getSystemService(NotificationManager::class.java)!!
    private lateinit var service: TunnelService

    /** Plays the system: starts the service that openTunnel asked for. */
    private fun <T> started(call: FutureTask<T>): T {
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        // A single start command is enough, since onStartCommand answers the pending request
        // before it returns.
        service = Robolectric.buildService(TunnelService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        return call.get()
    }

    private fun open(spec: String = """{"addresses":["10.0.0.2/32"]}"""): Long {
        // A null prepare result means consent was already given, so no screen opens.
        ShadowVpnService.setPrepareResult(null)
        return started(goCall { AndroidHost.openTunnel(spec) })
    }

    private fun consent(resultCode: Int, spec: String): FutureTask<Long> {
        ShadowVpnService.setPrepareResult(android.content.Intent("consent"))
        val call = goCall { AndroidHost.openTunnel(spec) }
        idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // Only an OK switches prepare to null, so after a cancel consent stays missing.
        if (resultCode == Activity.RESULT_OK) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, null)
        return call
    }

    @Test
    fun openTunnel() {
        val spec = """{"addresses":["10.0.0.2/32","fd00::2/128"],"routes":["0.0.0.0/0"],"dns":["10.0.0.1"],"mtu":1400}"""
        // An fd above 2 is a real descriptor rather than standard input, output or error, and the
        // running service is the one that instance records.
        assertTrue(started(consent(Activity.RESULT_OK, spec)) > 2)
        assertTrue(TunnelService.instance === service)

        val refused = runCatching { consent(Activity.RESULT_CANCELED, spec).get() }.exceptionOrNull()
        // A refused consent fails the call, and the host's message arrives as the cause.
        assertEquals("Нет разрешения на подключение", refused?.cause?.message)

        // A /40 prefix is too long for IPv4, so the Builder rejects it. The exception reaches the
        // caller, and the service stops itself.
        val bad = runCatching { open("""{"addresses":["10.0.0.2/40"]}""") }
        assertEquals("Bad prefixLength", bad.exceptionOrNull()?.cause?.message)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun statusAndClose() {
        open()
        // statusChanged rewrites the service's one notification with the given title and text.
        AndroidHost.statusChanged("connected", "Подключено", "10.0.0.2")
        val shown = notifications.activeNotifications.single().notification.extras
        assertEquals("Подключено", shown.getString("android.title"))
        assertEquals("10.0.0.2", shown.getString("android.text"))
        // closeTunnel removes the notification and stops the service.
        AndroidHost.closeTunnel()
        assertEquals(0, notifications.activeNotifications.size)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun tileFollowsTheTunnel() {
        val tile = Robolectric.buildService(ToggleTile::class.java).create().get()
        open()
        // The tile reads TunnelService.instance each time it starts listening, so it shows active
        // while the tunnel is up and inactive after close.
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        AndroidHost.closeTunnel()
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        // A tap only opens MainActivity; the tile itself neither starts nor stops the tunnel.
        tile.onClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
