/*
 * These Robolectric tests cover app startup and App's helpers. The first checks that launching
 * MainActivity attaches AndroidHost and starts the engine once with App.info, and that a second
 * launch leaves the engine alone. The second checks that App.info builds its record from Build,
 * the default locale list and the app's directories, and that the record compares by value. The
 * third checks that App.onCreate installs a crash handler that writes crash-java.log and still
 * passes the crash on to the handler it replaced.
 */
package info.uiapp

import android.os.Build
import android.os.LocaleList
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import mobile.Mobile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun launcherStartsTheEngineOnce() {
        // The engine starts once a process; the sandbox outlives a test, so this one starts afresh.
        (App::class.java.getDeclaredField("started").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
        // This launch comes right after the started flag is reset by reflection, so it is a first
        // start and must run the engine.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = activity.application
        assertSame(App::class.java, app.javaClass)
        val attached = AndroidHost::class.java.getDeclaredField("activity").apply { isAccessible = true }.get(AndroidHost)
        assertSame(activity, (attached as WeakReference<*>).get())
        // Mobile.start received AndroidHost as its host, along with an info equal to a freshly
        // built one.
        assertSame(AndroidHost, Mobile.host)
        assertEquals(App.info(app), Mobile.info)
        assertEquals(app.getColor(R.color.accent), activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.colorAccent)).getColor(0, 0))
        // The host is cleared and a second activity is launched; since started is still set,
        // startEngine must not call Mobile.start again, so the host stays null.
        Mobile.host = null
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(Mobile.host)
    }

    @Test
    fun deviceInfo() {
        val app = RuntimeEnvironment.getApplication()
        ShadowBuild.setManufacturer("Maker")
        ShadowBuild.setModel("X1")
        LocaleList.setDefault(LocaleList(Locale.US, Locale("ru", "RU")))
        val info = App.info(app)
        assertEquals(Build.VERSION.RELEASE, info.osVersion)
        // Under this sandbox's SDK, sdk reads 35 as a Long.
        assertEquals(35L, info.sdk)
        assertEquals("Maker X1", info.model)
        assertEquals("1.0.0" to 1L, info.appVersion to info.appBuild)
        // Each default locale becomes its language tag, in list order, joined by commas, so US and
        // ru-RU give "en-US,ru-RU".
        assertEquals("en-US,ru-RU", info.languages)
        assertEquals(app.filesDir.absolutePath, info.dataDir)
        assertEquals(app.cacheDir.absolutePath, info.cacheDir)
        assertEquals("info.uiapp", info.packageName)
        assertEquals(false to false, info.tv to info.debug)

        val same = App.info(app)
        assertEquals(info, same)
        assertEquals(info.hashCode(), same.hashCode())
        assertEquals(info.toString(), same.toString())
        assertTrue(info.toString().contains("Model:Maker X1,"))
        // tv is mutable, and flipping it on one of two equal records makes them unequal, which
        // shows that equals compares fields.
        same.tv = true
        assertNotEquals(info, same)
    }

    @Test
    fun crashLog() {
        val app = RuntimeEnvironment.getApplication()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val reached = mutableListOf<Throwable>()
        // The recorder is installed before onCreate, so the handler that App installs sits above
        // it and must forward to it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> reached.add(e) }
        try {
            app.onCreate()
            thread { throw IllegalStateException("crash for the log") }.join()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        // single() checks that the crash reached the earlier handler exactly once.
        assertEquals("crash for the log", reached.single().message)
        assertTrue(File(app.filesDir, "crash-java.log").readText().contains("IllegalStateException: crash for the log"))
    }
}
