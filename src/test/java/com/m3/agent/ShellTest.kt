/*
 * Exercises the shell bridge with real processes. It covers one-shot commands on each level,
 * permission answers, a RootShellExecutor built with a given su path, and streamed processes,
 * including stopping one.
 */
package com.m3.agent

import com.m3.agent.perm.shell.RootShellExecutor
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @Test
    fun standardRunsWordsAndPipesAndOtherLevelsAnswerForThemselves() {
        val m3 = start().m3
        // All five calls are queued before any wait; each one runs on its own coroutine and
        // answers its own id.
        m3.shellExec("STANDARD", "echo a b", "s1")
        // The STANDARD level runs pipes, so wc -l counts two lines, and trim drops any padding or
        // newline.
        m3.shellExec("STANDARD", "printf 'x\\ny\\n' | wc -l", "s2")
        m3.shellExec("ACCESSIBILITY", "id", "s3")
        m3.shellRequest("STANDARD", "s4")
        m3.shellExec("NOPE", "id", "s5")
        val words = JSONObject(Host.await("s1").single())
        assertEquals("a b\n", words.getString("stdout"))
        assertTrue(words.getBoolean("success"))
        assertEquals("2", JSONObject(Host.await("s2").single()).getString("stdout").trim())
        val denied = JSONObject(Host.await("s3").single())
        // With no connected accessibility service, the level still answers, with a failed result
        // and exit code -1.
        assertEquals(-1, denied.getInt("exitCode"))
        assertEquals("Accessibility service is not enabled", denied.getString("stderr"))
        assertEquals("""{"granted":true}""", Host.await("s4").single())
        assertTrue(Host.await("s5").single().startsWith("ERR:未知权限级别"))
        assertTrue(m3.shellPermission("NOPE").startsWith("ERR:"))
    }

    @Test
    fun rootRunsThroughTheSuItIsGiven() = runBlocking {
        val id = RootShellExecutor(File("stubs/su").absolutePath).executeCommand("id")
        assertTrue(id.stdout, id.stdout.startsWith("uid="))
        assertEquals(0, id.exitCode)
        val missing = RootShellExecutor("/nonexistent/su")
        // A missing su gives a failed result with exit code -1 and stderr starting "Error: ", not
        // an exception.
        val failed = missing.executeCommand("id")
        assertFalse(failed.success)
        assertEquals(-1, failed.exitCode)
        assertTrue(failed.stderr.startsWith("Error: "))
        assertFalse(missing.hasPermission().granted)
    }

    @Test
    fun processesStreamTheirLinesAndStop() {
        val m3 = start().m3
        m3.shellStart("STANDARD", "printf one\\ntwo\\n", "p1")
        assertEquals(listOf("""{"stream":"stdout","line":"one"}""", """{"stream":"stdout","line":"two"}""", """{"exit":0}"""),
            Host.await("p1", 3))
        m3.shellStart("STANDARD", "seq 1 2000", "p3")
        // 2000 lines check that no line is lost and that their order holds before {exit}.
        assertEquals((1..2000).map { """{"stream":"stdout","line":"$it"}""" } + """{"exit":0}""", Host.await("p3", 2001))
        m3.shellStart("STANDARD", "sleep 30", "p2")
        val end = System.currentTimeMillis() + 5000
        // shellStart returns before runProcess has stored p2, so the stop is retried until it
        // finds the process or five seconds pass.
        while (m3.shellStop("p2").startsWith("ERR:") && System.currentTimeMillis() < end) Thread.sleep(20)
        // A destroyed process still delivers {exit}; its value is not checked.
        assertTrue(Host.await("p2", 1, 5000).single().startsWith("""{"exit":"""))
    }
}
