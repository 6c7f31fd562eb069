/*
 * Tests the M3Termux bridge against TermuxStandIn: installation status, one command at a time, and
 * a timed-out command whose late result must reach no one.
 */
package com.m3.agent

import android.os.Looper
import com.termux.TermuxStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TermuxTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun statusTellsWhetherTermuxIsInstalled() {
        val m3 = start().m3
        assertTrue(m3.termuxStatus().startsWith("ERR:未安装 Termux"))
        TermuxStandIn.install(app)
        assertTrue(m3.termuxStatus().startsWith("ok:"))
    }

    @Test
    fun runDeliversOutputThroughTheReceiverOneCommandAtATime() {
        val m3 = start().m3
        TermuxStandIn.install(app)
        m3.termuxRun("echo hi", 5000, "t1")
        m3.termuxRun("echo second", 5000, "t2")
        // While the first command is pending, the second is refused at once on its own id.
        assertTrue(Host.await("t2").single().startsWith("ERR:Termux 已有命令在跑"))
        val result = JSONObject(Host.await("t1").single())
        assertEquals("hi", result.getString("stdout").trim())
        assertEquals(0, result.getInt("exit"))
    }

    @Test
    fun aTimedOutCommandsLateResultGoesToNoLaterCommand() {
        val m3 = start().m3
        TermuxStandIn.install(app)
        m3.termuxRun("echo old", 3000, "old")
        // The RUN_COMMAND intent is taken before any step can run it, so the old command stays
        // unanswered.
        val late = shadowOf(app).nextStartedService
        // Moving the clock 3000 ms reaches the old command's timeout.
        Host.step(3000)
        assertTrue(Host.await("old").single().startsWith("ERR:Termux 执行超时"))
        m3.termuxRun("echo new", 3000, "new")
        // The late result arrives while new is pending; it must count neither as a second answer
        // for old nor as the answer for new.
        TermuxStandIn.runCommand(app, late)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, Host.callbacks().count { it.first == "old" })
        assertTrue(Host.callbacks().none { it.first == "new" })
        assertEquals("new", JSONObject(Host.await("new").single()).getString("stdout").trim())
    }
}
