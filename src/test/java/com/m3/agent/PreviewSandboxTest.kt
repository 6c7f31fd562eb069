/*
 * Drives the preview and JS-sandbox WebViews by hand under Robolectric. Console messages and
 * page-finished events are fed straight to their clients. Host.step moves the clock past the
 * sandbox timeout.
 */
package com.m3.agent

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.ConsoleMessage.MessageLevel
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PreviewSandboxTest {
    /**
     * root's last child, which is the WebView added most recently above the page.
     */
    private fun MainActivity.topView() = (webView.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) as WebView }

    @Test
    fun previewLoadsAWorkspacePageAndKeepsItsConsole() {
        val activity = start()
        val m3 = activity.m3
        m3.fsWrite("p/index.html", "<h1>hi</h1>")
        assertTrue(m3.previewOpen("p/index.html").startsWith("ok:"))
        val preview = activity.topView()
        assertEquals(Uri.fromFile(M3Workspace.absFile(activity, "p/index.html")).toString(), shadowOf(preview).lastLoadedUrl)
        val console = shadowOf(preview).webChromeClient
        console.onConsoleMessage(ConsoleMessage("boom", "x.js", 3, MessageLevel.ERROR))
        console.onConsoleMessage(ConsoleMessage("plain", "", 0, MessageLevel.LOG))
        // Errors keep only error-level messages, in the form "message @source:line".
        assertEquals("boom @x.js:3", JSONArray(m3.previewErrors()).join("|").replace("\"", ""))
        // Logs take every level with a lowercase prefix, and an empty source adds no "@" suffix.
        assertEquals("[error] boom @x.js:3|[log] plain", JSONArray(m3.previewLogs()).join("|").replace("\"", ""))
        m3.previewClear()
        assertEquals("[]", m3.previewErrors())
        assertEquals("[]", m3.previewLogs())
        assertTrue(m3.previewOpen("../x.html").startsWith("ERR:"))
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(View.GONE, preview.visibility)
    }

    @Test
    fun jsRunDeliversOneAnswerAndTheTimeoutOnlyWithoutOne() {
        val activity = start()
        activity.m3.jsRun("1+1", "j1")
        val sandbox = activity.topView()
        assertEquals("about:blank", shadowOf(sandbox).lastLoadedUrl)
        shadowOf(sandbox).webViewClient.onPageFinished(sandbox, "about:blank")
        assertTrue(shadowOf(sandbox).lastEvaluatedJavascript.contains(JSONObject.quote("1+1")))
        // The evaluateJavascript callback gets a JSON-quoted string, as a WebView returns it, and
        // the result delivered is the unquoted text.
        shadowOf(sandbox).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote("""{"ok":true,"result":"2"}"""))
        Host.step(10_000)
        // Asking for two results with no wait, after the clock has passed the timeout, shows that
        // the timer added no second answer.
        assertEquals(listOf("""{"ok":true,"result":"2"}"""), Host.await("j1", 2, 0))
        assertTrue(shadowOf(sandbox).wasDestroyCalled())
        // The sandbox has been removed from root, so the page WebView is on top again.
        assertEquals(activity.webView, activity.topView())

        activity.m3.jsRun("for(;;){}", "j2")
        // No page-finished event is sent, so only the timer answers j2.
        Host.step(10_000)
        val timedOut = Host.await("j2", 2, 0).map(::JSONObject)
        assertEquals(1, timedOut.size)
        assertFalse(timedOut[0].getBoolean("ok"))
    }
}
