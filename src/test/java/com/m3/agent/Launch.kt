/*
 * Replays a file of bridge calls against a started MainActivity and prints each call, its return
 * value and every callback that follows. Each line is a JSON array naming an M3 method. The
 * remaining elements are converted to that method's parameter types and the method is invoked by
 * reflection. Host.step is then pumped until callbacks go quiet.
 */
package com.m3.agent

import android.content.Intent
import com.termux.TermuxStandIn
import java.io.File
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command, no test (surefire's default includes don't match this name):
 * mvn test -Dtest=Launch -Dm3.calls=FILE [-Dm3.share=TEXT]
 * FILE holds one JSON array a line, the M3 method first, e.g. ["fsWrite","a.txt","hi"].
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, MainActivity::class.java)
        System.getProperty("m3.share")?.let {
            intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Installed before any call so termuxStatus and termuxRun find it.
        TermuxStandIn.install(app)
        val m3 = shadowOf(activity.webView).getJavascriptInterface("M3")
        val calls = System.getProperty("m3.calls") ?: return println("用法：mvn test -Dtest=Launch -Dm3.calls=FILE")
        // Counts the callbacks already printed; it is kept across lines so each callback is
        // printed once.
        var seen = 0
        for (line in File(calls).readLines().filter { it.isNotBlank() }) {
            val call = JSONArray(line)
            val name = call.getString(0)
            // Methods are matched by name and argument count only, and an unknown name makes first
            // throw NoSuchElementException.
            val method = m3.javaClass.methods.first { it.name == name && it.parameterCount == call.length() - 1 }
            // Int and Long parameters are read as numbers and all others as strings, so
            // ["fsReadPaged","a.txt",2,2] passes two Ints.
            val args = method.parameterTypes.mapIndexed<Class<*>, Any> { i, type ->
                when (type) {
                    Int::class.java -> call.getInt(i + 1)
                    Long::class.java -> call.getLong(i + 1)
                    else -> call.get(i + 1).toString()
                }
            }
            println("> $name ${JSONArray(args)}")
            // invoke gives null for methods with no result, which prints as an empty answer.
            println("< ${method.invoke(m3, *args.toTypedArray()) ?: ""}")
            // Plays Android until a second passes without a new callback, five seconds at most.
            val end = System.currentTimeMillis() + 5000
            var quiet = System.currentTimeMillis() + 1000
            while (System.currentTimeMillis() < minOf(end, quiet)) {
                Thread.sleep(50)
                Host.step(50)
                val cbs = Host.callbacks()
                // Any new callback restarts the one-second quiet window, up to the five-second
                // cap.
                if (cbs.size > seen) quiet = System.currentTimeMillis() + 1000
                cbs.drop(seen).forEach { (id, result) -> println("cb $id: $result") }
                seen = cbs.size
            }
        }
    }
}
