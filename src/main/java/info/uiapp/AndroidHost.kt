/*
 * Implements the mobile library's Host callbacks on Android. It forwards each call to system
 * services or to whichever MainActivity is attached. init must run before any method that reads
 * app. Calls that need the user (VPN consent, paste, QR scan, file pickers) go through ask: it
 * posts work to the activity's UI thread and blocks the calling thread on a one-slot queue until
 * answer supplies a value or the timeout passes. Tunnel start hands a request to TunnelService and
 * waits on that request's own result queue.
 */
package info.uiapp

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import mobile.Host
import mobile.Mobile
import org.json.JSONArray
import org.json.JSONObject

/** Android side of the mobile library's Host: tunnel, notifications, clipboard and files. */
object AndroidHost : Host {
    /**
     * Set by init and lateinit, so any method that reads it before init throws.
     */
    private lateinit var app: Context
    /**
     * Held weakly so a destroyed activity is not kept alive. When it is empty, there is no UI to
     * ask and ask returns null.
     */
    private var activity = WeakReference<MainActivity?>(null)
    /**
     * Has capacity one, so only the newest answer is kept.
     */
    private val answers = ArrayBlockingQueue<Any>(1)

    fun init(context: Context) {
        app = context.applicationContext
    }

    fun attach(current: MainActivity?) {
        activity = WeakReference(current)
    }

    /** Detaches [current] only if it is still the attached activity. */
    fun detach(current: MainActivity) {
        // The identity check stops an older activity from clearing a newer one that attached
        // before the older one was destroyed.
        if (activity.get() === current) attach(null)
    }

    fun answer(value: Any) {
        // Clearing first means offer always finds room, and any stale value is replaced.
        answers.clear(); answers.offer(value)
    }

    /**
     * Returns null when no activity is attached or on timeout. T is erased, so the cast is not
     * checked here; saveFile and pickFile therefore ask for Any and cast to Uri themselves.
     */
    private fun <T> ask(seconds: Long, start: (MainActivity) -> Unit): T? {
        val main = activity.get() ?: return null
        // Drops an answer left over from an earlier request that timed out, so it can't be taken
        // as this request's reply.
        answers.clear()
        // The prompt runs on the UI thread while this thread waits in poll below.
        main.runOnUiThread { start(main) }
        @Suppress("UNCHECKED_CAST")
        return answers.poll(seconds, TimeUnit.SECONDS) as? T
    }

    /** Prepare the tunnel and start it; returns the value the tunnel service reports back. */
    override fun openTunnel(spec: String): Long {
        // prepare returns an intent while consent is missing. After a true reply it is checked
        // again, so the user gets up to 120 seconds, and the reply alone is not enough.
        if (VpnService.prepare(app) != null) {
            val allowed = ask<Boolean>(120) { it.requestVpnPermission() }
            if (allowed != true || VpnService.prepare(app) != null)
                throw Exception(Mobile.t("Нет разрешения на подключение"))
        }
        val request = TunnelService.Request(spec)
        // The request is stored in TunnelService.pending before the service is started. The
        // service reports back on request.result.
        TunnelService.pending.set(request)
        ContextCompat.startForegroundService(app, Intent(app, TunnelService::class.java))
        // Waits up to 15 seconds. A Throwable found there is rethrown with its message; any other
        // value is read as an Int and widened to Long.
        return when (val result = request.result.poll(15, TimeUnit.SECONDS)
            ?: throw Exception(Mobile.t("Система не выдала интерфейс туннеля"))) {
            is Throwable -> throw Exception(result.message ?: result.toString())
            else -> (result as Int).toLong()
        }
    }

    override fun closeTunnel() {
        // Does nothing when no service instance exists.
        TunnelService.instance?.shutdown()
    }

    override fun statusChanged(status: String, title: String, text: String) {
        TunnelService.instance?.updateNotification(title, text)
        ToggleTile.refresh(app)
    }

    /** Android 13+ requires runtime permission. */
    val notificationsNeedPermission get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    /** The app is allowed to show notifications. */
    fun canNotify(): Boolean {
        // The runtime permission is checked first on Android 13 and later. After that, the user's
        // notification switch decides, and a missing manager counts as false.
        if (notificationsNeedPermission &&
            app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return false
        return app.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() ?: false
    }

    /** A builder on the notices channel together with its manager, or null
     *  when notifications can't be shown. */
    private fun noticeBuilder(): Pair<NotificationManager, Notification.Builder>? {
        if (!canNotify()) return null
        val manager = app.getSystemService(NotificationManager::class.java) ?: return null
        // Creating a channel that already exists is allowed, so this can repeat on every notice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(
                NotificationChannel(NOTICES, Mobile.t("Уведомления"), NotificationManager.IMPORTANCE_DEFAULT)
            )
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(app, NOTICES) else Notification.Builder(app)
        return manager to builder.setSmallIcon(R.drawable.ic_notification).setAutoCancel(true)
    }

    override fun showNotice(title: String, text: String) {
        val (manager, builder) = noticeBuilder() ?: return
        // Request code 2 here and 3 in showMessage keep the two pending intents separate.
        val open = PendingIntent.getActivity(
            app, 2, Intent(app, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = builder
            .setContentTitle(title).setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(open).build()
        try {
            // The id is 1000 plus the low 16 bits of the text's hash, so it falls in 1000..66535.
            // For example, a hash of 0x12345 keeps 0x2345 (9029) and gives id 10029. Equal texts
            // replace each other, and so do texts whose hashes share those low bits.
            manager.notify(1000 + (text.hashCode() and 0xffff), notification)
        } catch (_: Exception) { }
    }

    private const val NOTICES = "notices"

    /** One inbox message, tagged so it can be cleared later; a [picture] is
     *  shown in the expanded picture style. */
    fun showMessage(id: Long, title: String, text: String, picture: Bitmap?) {
        val (manager, builder) = noticeBuilder() ?: return
        val open = PendingIntent.getActivity(
            app, 3, Intent(app, MainActivity::class.java).setAction(MainActivity.INBOX),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // A blank title falls back to "UI".
        builder.setContentTitle(title.ifBlank { "UI" }).setContentText(text)
            .setContentIntent(open)
        if (picture != null) {
            builder.setLargeIcon(picture)
                .setStyle(Notification.BigPictureStyle().bigPicture(picture)
                    .bigLargeIcon(null as Bitmap?).setSummaryText(text))
        } else builder.setStyle(Notification.BigTextStyle().bigText(text))
        try {
            // The mask keeps the low 31 bits, so the id is never negative; for example, 4294967301
            // becomes 5. Ids that differ only above those bits share a slot.
            manager.notify(MESSAGES, (id and 0x7fffffffL).toInt(), builder.build())
        } catch (_: Exception) { }
    }

    private const val MESSAGES = "inbox"

    /** Take the inbox messages out of the tray. */
    fun clearMessages() {
        val manager = app.getSystemService(NotificationManager::class.java) ?: return
        try {
            // Only notifications tagged with MESSAGES are cancelled. Any failure is ignored.
            manager.activeNotifications.filter { it.tag == MESSAGES }
                .forEach { manager.cancel(it.tag, it.id) }
        } catch (_: Exception) { }
    }

    override fun watchInbox(enabled: Boolean, ask: Boolean) {
        // The job is synced on every call. The permission prompt appears only when enabling with
        // ask set and an activity attached.
        InboxJob.sync(app, enabled)
        if (enabled && ask) activity.get()?.let { main -> main.runOnUiThread { main.requestNotifications(true) } }
    }

    override fun emit(name: String, payload: String) {
        // Dropped when no activity is attached.
        activity.get()?.emit(name, payload)
    }

    override fun openURL(url: String) {
        try {
            // NEW_TASK is needed because app is an application context, not an activity.
            app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) { }
    }

    override fun openSystemVPNSettings() {
        try {
            app.startActivity(Intent(Settings.ACTION_VPN_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
        }
    }
    override fun copy(text: String) {
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("UI", text))
    }

    /**
     * Reads the clipboard from the activity on its UI thread. Gives an empty string on an empty
     * clip, a 3-second timeout or no activity.
     */
    override fun paste(): String = ask<String>(3) { current ->
        val clipboard = current.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val text = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(current)?.toString().orEmpty()
        answer(text)
    }.orEmpty()

    override fun appsJSON(): String {
        val pm = app.packageManager
        val apps = JSONArray()
        // Keeps apps with INTERNET permission, leaving out this app and system apps with no
        // launcher entry. Each kept app becomes an {id, name} object.
        for (info in pm.getInstalledApplications(0)) {
            if (info.packageName == app.packageName) continue
            if (pm.checkPermission(Manifest.permission.INTERNET, info.packageName) != PackageManager.PERMISSION_GRANTED) continue
            if ((info.flags and ApplicationInfo.FLAG_SYSTEM) != 0 && pm.getLaunchIntentForPackage(info.packageName) == null) continue
            apps.put(JSONObject().put("id", info.packageName).put("name", pm.getApplicationLabel(info).toString()))
        }
        return apps.toString()
    }

    override fun scanQR(): String {
        if (!app.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
            throw Exception(Mobile.t("На этом устройстве нет камеры. Вставьте ссылку вручную."))
        // An empty string means the scan gave nothing within 180 seconds or no activity was
        // attached.
        return ask<String>(180) { it.scanQR() }.orEmpty()
    }

    override fun saveFile(name: String, data: ByteArray): String {
        // Returns an empty string when no Uri comes back. On success it returns the requested
        // name, not what the user may have typed in the picker.
        val uri = ask<Any>(180) { it.createDocument(name) } as? Uri ?: return ""
        app.contentResolver.openOutputStream(uri)?.use { it.write(data) }
            ?: throw Exception(Mobile.t("Не удалось сохранить файл"))
        return name
    }

    override fun pickFile(): ByteArray {
        // Returns an empty array when no Uri comes back. Otherwise the whole file is read into
        // memory.
        val uri = ask<Any>(180) { it.openDocument() } as? Uri ?: return ByteArray(0)
        return app.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw Exception(Mobile.t("Не удалось прочитать файл"))
    }

}
