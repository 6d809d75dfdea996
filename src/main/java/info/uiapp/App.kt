/*
 * Installs a crash log before anything else runs, then hands the application to AndroidHost. The
 * companion starts mobile.Mobile at most once per process, guarded by the shared `started` flag.
 * `info` gathers a snapshot of device, locale, storage and package details into an Info, which is
 * passed to the engine on start and is rebuilt on each call. `isTv` is also used by the inbox job
 * to switch itself off.
 */
package info.uiapp

import android.app.Application
import android.app.UiModeManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import android.os.Process
import android.provider.Settings
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess
import mobile.Info

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // The handler is installed before AndroidHost.init, so an uncaught crash during that init
        // is also written to the log.
        installCrashLog()
        AndroidHost.init(this)
    }

    // стек — в файл, дальше исключение уходит прежнему обработчику; если его нет — процесс завершается
    private fun installCrashLog() {
        // writeText replaces the file, so only the most recent crash's stack trace is kept.
        val log = File(filesDir, "crash-java.log")
        // The previous handler is captured before replacing it, so the crash can still be passed
        // on to it afterwards.
        val fallback = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            runCatching { log.writeText(e.stackTraceToString()) }
            if (fallback != null) {
                fallback.uncaughtException(thread, e)
            } else {
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
        }
    }

    companion object {
        /**
         * This is process-wide and never reset, so only the first `startEngine` call in a process
         * starts the engine.
         */
        private val started = AtomicBoolean(false)
        fun startEngine(context: Context): Boolean {
            // compareAndSet lets exactly one concurrent caller win; every other caller gets false
            // without starting anything.
            if (!started.compareAndSet(false, true)) return false
            mobile.Mobile.start(AndroidHost, info(context))
            return true
        }
        fun isTv(context: Context): Boolean {
            val ui = context.getSystemService(UiModeManager::class.java)
            // A null UiModeManager makes the first check false, leaving the leanback feature check
            // to decide.
            return ui?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        }
        fun info(context: Context): Info {
            val app = context.applicationContext
            val locales = LocaleList.getDefault()
            return Info().apply {
                osVersion = Build.VERSION.RELEASE ?: ""
                sdk = Build.VERSION.SDK_INT.toLong()
                // Null or blank parts are dropped, so there are no stray spaces: "maker" and "m1"
                // give "maker m1", and "" with "m1" gives just "m1".
                model = listOf(Build.MANUFACTURER, Build.MODEL).filter { !it.isNullOrBlank() }.joinToString(" ")
                val pkg = app.packageManager.getPackageInfo(app.packageName, 0)
                appVersion = pkg.versionName ?: "1.0.0"
                // versionCode is the integer build code, widened to Long.
                @Suppress("DEPRECATION")
                appBuild = pkg.versionCode.toLong()
                // The tags follow the user's preference order, for example "en-US,de-DE".
                languages = (0 until locales.size()).joinToString(",") { locales[it].toLanguageTag() }
                dataDir = app.filesDir.absolutePath
                cacheDir = app.cacheDir.absolutePath
                packageName = app.packageName
                // This falls back to an empty string when ANDROID_ID is unavailable.
                systemId = Settings.Secure.getString(
                    app.contentResolver,
                    Settings.Secure.ANDROID_ID
                ) ?: ""
                tv = isTv(app)
                // The infix `and` binds tighter than `!=`, so this reads as (flags and
                // FLAG_DEBUGGABLE) != 0, which is true for debuggable builds.
                debug = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
            }
        }
    }
}
