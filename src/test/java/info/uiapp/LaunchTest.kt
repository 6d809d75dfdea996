package info.uiapp

import java.util.concurrent.atomic.AtomicBoolean
import mobile.Mobile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherStartsTheEngineOnce() {
        // The engine starts once a process; the sandbox outlives a test, so this one starts afresh.
        (App::class.java.getDeclaredField("started").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = activity.application
        assertSame(App::class.java, app.javaClass)
        assertSame(AndroidHost, Mobile.host)
        assertEquals(App.info(app), Mobile.info)
        assertEquals(app.getColor(R.color.accent), activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.colorAccent)).getColor(0, 0))
        Mobile.host = null
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(Mobile.host)
    }
}
