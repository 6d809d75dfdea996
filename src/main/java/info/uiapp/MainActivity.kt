package info.uiapp

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Bundle
import android.provider.Settings
import android.webkit.WebView
import org.json.JSONObject

/** The app's one screen: the library's web view, and the system screens that AndroidHost asks for. */
class MainActivity : Activity() {
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The library's pages are not bundled, so the view loads none; events still reach it.
        web = WebView(this).apply { settings.javaScriptEnabled = true }
        setContentView(web)
        AndroidHost.attach(this)
        App.startEngine(this)
        clearInbox(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        clearInbox(intent)
    }

    // открыли письмо из шторки — остальные письма оттуда убираем
    private fun clearInbox(intent: Intent?) {
        if (intent?.action == INBOX) AndroidHost.clearMessages()
    }

    override fun onDestroy() {
        AndroidHost.detach(this)
        super.onDestroy()
    }

    /** Dispatches a DOM event named [name] whose detail is [payload] into the page. */
    fun emit(name: String, payload: String) = runOnUiThread {
        web.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent(${JSONObject.quote(name)}, {detail: ${JSONObject.quote(payload)}}))",
            null
        )
    }

    fun requestVpnPermission() {
        // A null intent means consent is already given.
        val consent = VpnService.prepare(this) ?: return AndroidHost.answer(true)
        startActivityForResult(consent, VPN)
    }

    fun requestNotifications(ask: Boolean) {
        if (AndroidHost.canNotify()) return
        if (AndroidHost.notificationsNeedPermission &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATIONS)
        } else if (ask) {
            try {
                startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
            } catch (_: Exception) { }
        }
    }

    fun scanQR() {
        try {
            startActivityForResult(
                Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_MODE", "QR_CODE_MODE"), SCAN
            )
        } catch (_: ActivityNotFoundException) {
            AndroidHost.answer("")
        }
    }

    fun createDocument(name: String) = startActivityForResult(
        Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            .putExtra(Intent.EXTRA_TITLE, name), CREATE
    )

    fun openDocument() = startActivityForResult(
        Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), OPEN
    )

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val ok = resultCode == RESULT_OK
        when (requestCode) {
            VPN -> AndroidHost.answer(ok)
            SCAN -> AndroidHost.answer(data?.getStringExtra("SCAN_RESULT")?.takeIf { ok }.orEmpty())
            // The answer queue takes no null, so a cancel answers false, which is not a Uri.
            CREATE, OPEN -> AndroidHost.answer(data?.data?.takeIf { ok } ?: false)
        }
    }

    companion object {
        const val INBOX = "info.uiapp.INBOX"
        private const val VPN = 1
        private const val SCAN = 2
        private const val CREATE = 3
        private const val OPEN = 4
        private const val NOTIFICATIONS = 5
    }
}
