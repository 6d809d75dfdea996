/*
 * Runs the VPN interface as a foreground service that hands a file descriptor back to a caller on
 * another thread. The caller puts a Request into pending and then waits on that request's one-slot
 * result queue. onStartCommand takes the request and builds the interface from its JSON spec, then
 * offers either the detached fd or the exception that stopped it. The static instance field tells
 * ToggleTile and other code whether a tunnel is up. shutdown clears that field, removes the
 * notification and stops the service.
 */
package info.uiapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import java.net.InetAddress
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicReference
import mobile.Mobile
import org.json.JSONArray
import org.json.JSONObject

/** The VPN interface: built from the spec that openTunnel leaves in [pending], kept in the foreground. */
class TunnelService : VpnService() {
    /** One open request; [result] gets the interface's fd as an Int, or the Throwable that stopped it. */
    class Request(val spec: String) {
        /**
         * The capacity is one because exactly one answer is offered per request, so offer never
         * blocks the service thread.
         */
        val result = ArrayBlockingQueue<Any>(1)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification goes up before the request is read, so even the no-request path below
        // enters the foreground before shutdown removes it again.
        startForeground(NOTIFICATION, notification(getString(R.string.app_name), ""))
        instance = this
        ToggleTile.refresh(this)
        // getAndSet consumes the request, so a second start command with nothing pending shuts
        // down instead of building a second interface from the same spec.
        val request = pending.getAndSet(null)
        if (request == null) {
            shutdown()
            return START_NOT_STICKY
        }
        try {
            // Bad JSON, a malformed address or prefix, or a null interface all end up as the
            // exception below, which reaches the waiting caller instead of an fd.
            request.result.offer(establish(JSONObject(request.spec)))
        } catch (e: Exception) {
            request.result.offer(e)
            shutdown()
        }
        return START_NOT_STICKY
    }

    // spec: {"addresses":["10.0.0.2/32"],"routes":["0.0.0.0/0"],"dns":["10.0.0.1"],"mtu":1500}
    private fun establish(spec: JSONObject): Int {
        val builder = Builder().setSession(getString(R.string.app_name))
        spec.getJSONArray("addresses").forEachPrefix { address, prefix -> builder.addAddress(address, prefix) }
        spec.optJSONArray("routes")?.forEachPrefix { address, prefix -> builder.addRoute(address, prefix) }
        spec.optJSONArray("dns")?.let { dns ->
            for (k in 0 until dns.length()) builder.addDnsServer(InetAddress.getByName(dns.getString(k)))
        }
        if (spec.has("mtu")) builder.setMtu(spec.getInt("mtu"))
        // Builder.establish gives null when the app has no VPN consent; the message passes through
        // the library's translation.
        val tunnel = builder.establish() ?: throw Exception(Mobile.t("Система не выдала интерфейс туннеля"))
        // The Go library owns the fd from here on.
        return tunnel.detachFd()
    }

    private fun JSONArray.forEachPrefix(add: (InetAddress, Int) -> Unit) {
        for (k in 0 until length()) {
            val (address, prefix) = getString(k).split('/', limit = 2)
            add(InetAddress.getByName(address), prefix.toInt())
        }
    }

    private fun notification(title: String, text: String): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL)
        } else Notification.Builder(this)
        // Request code 1 with FLAG_UPDATE_CURRENT means every rebuilt notification reuses one
        // PendingIntent that opens MainActivity.
        val open = PendingIntent.getActivity(
            this, 1, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return builder.setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentText(text)
            .setOngoing(true).setContentIntent(open).build()
    }

    fun updateNotification(title: String, text: String) {
        // Posting under the same NOTIFICATION id replaces the foreground notification in place.
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION, notification(title, text))
    }

    fun shutdown() {
        // The field is cleared before the tile refresh below, so the tile reads the tunnel as off.
        instance = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        ToggleTile.refresh(this)
    }

    companion object {
        private const val CHANNEL = "tunnel"
        private const val NOTIFICATION = 1
        val pending = AtomicReference<Request?>(null)
        /**
         * Set on each start command and cleared by shutdown; only this class writes it.
         */
        @Volatile
        var instance: TunnelService? = null
            private set
    }
}
