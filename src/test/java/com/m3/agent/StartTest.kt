/*
 * Checks the launch wiring: the page URL and the M3 interface on the page WebView. It also checks
 * that the ACCESSIBILITY level's permission follows M3AccessService's lifetime.
 */
package com.m3.agent

import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun mainActivityLoadsThePageWithM3() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("file:///android_asset/index.html", shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("M3") is MainActivity.M3)
        assertTrue(activity.webView.settings.javaScriptEnabled)
    }

    @Test
    fun accessibilityLevelIsGrantedWhileTheServiceIsConnected() {
        val app = RuntimeEnvironment.getApplication()
        // The service is listed as enabled in secure settings before it connects.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.m3.agent/com.m3.agent.M3AccessService")
        val m3 = start().m3
        val service = Robolectric.buildService(M3AccessService::class.java).create()
        // onServiceConnected is called by hand, because create runs only onCreate.
        service.get().onServiceConnected()
        assertEquals("""{"granted":true,"reason":""}""", m3.shellPermission("ACCESSIBILITY"))
        service.destroy()
        // After destroy, the executor has no service reference, and the reason says so.
        assertEquals("""{"granted":false,"reason":"Accessibility service reference is not set"}""", m3.shellPermission("ACCESSIBILITY"))
    }
}
