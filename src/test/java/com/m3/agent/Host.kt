/*
 * Plays the Android side under Robolectric. AllScripts records every evaluated script, callbacks
 * turns the window.m3cb calls among them into (cbId, result) pairs, and step pumps the main looper
 * and runs started services. Tests call a bridge method, then await until enough callbacks for its
 * id have appeared.
 */
package com.m3.agent

import android.app.Service
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.termux.TermuxStandIn
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Keeps every script a WebView evaluated (ShadowWebView keeps only the last), so each m3cb is seen. */
@Implements(WebView::class)
class AllScripts : ShadowWebView() {
    companion object {
        /**
         * Held in the companion, so it collects scripts from every WebView; tests tell results
         * apart by cbId.
         */
        val scripts = CopyOnWriteArrayList<String>()
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** The host's part under Robolectric: the page's m3cb calls, the main looper, started services. */
object Host {
    private val services = HashMap<String, ServiceController<out Service>>()

    /** Every window.m3cb(id, result) the page got so far. */
    fun callbacks(): List<Pair<String, String>> = AllScripts.scripts.filter { it.startsWith("window.m3cb(") }
        .map { JSONArray("[" + it.removePrefix("window.m3cb(").removeSuffix(")") + "]").let { a -> a.getString(0) to a.getString(1) } }

    /**
     * Runs the main looper (its clock moved on by ms), then what the app started: its own services,
     * and Termux's RUN_COMMAND intents through the Termux stand-in.
     */
    fun step(ms: Long = 0) {
        val app = RuntimeEnvironment.getApplication()
        // Moving the clock forward fires postDelayed work, such as the 10 s sandbox timeout, once
        // ms reaches it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val cls = intent.component?.className ?: continue
            // Intents for the com.termux package go to TermuxStandIn.runCommand instead of being
            // started here.
            if (intent.component?.packageName == "com.termux") { TermuxStandIn.runCommand(app, intent); continue }
            @Suppress("UNCHECKED_CAST")
            val c = services.getOrPut(cls) { Robolectric.buildService(Class.forName(cls) as Class<Service>, intent).create() }
            c.withIntent(intent).startCommand(0, 1)
            // A service that stopped itself is destroyed and dropped, so the next start builds it
            // anew.
            if (shadowOf(c.get()).isStoppedBySelf) services.remove(cls)?.destroy()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The results delivered to id, once there are n of them or ms (real time) have passed. */
    fun await(id: String, n: Int = 1, ms: Long = 10_000): List<String> {
        val end = System.currentTimeMillis() + ms
        while (true) {
            val got = callbacks().filter { it.first == id }.map { it.second }
            // Returns fewer than n once time is up instead of failing; with ms = 0 it steps only
            // about once, which tests use to show that nothing more arrived.
            if (got.size >= n || System.currentTimeMillis() > end) return got
            // The sleep gives IO coroutines time to post their deliver calls.
            Thread.sleep(20)
            step()
        }
    }
}

/** The page's M3 object of a started MainActivity. */
val MainActivity.m3 get() = shadowOf(webView).getJavascriptInterface("M3") as MainActivity.M3

fun start(intent: android.content.Intent? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
