/*
 * Covers share and assist intents and the agent's foreground service through the M3 bridge under
 * Robolectric. An intent at launch is read back with assistTake, and later intents arrive as
 * "assist" callbacks. The notification appears only after Host.step runs the service start the
 * bridge requested.
 */
package com.m3.agent

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AssistAgentTest {
    @Test
    fun sharedTextIsTakenOnce() {
        // The shared text arrives trimmed: " 你好 " becomes "你好".
        val m3 = start(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, " 你好 ")).m3
        val pending = JSONObject(m3.assistTake())
        assertEquals("share", pending.getString("src"))
        assertEquals("你好", pending.getString("text"))
        // The first take consumes the pending item.
        assertEquals("", m3.assistTake())
    }

    @Test
    fun newIntentsReachThePageAsAssist() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, "主题"))
        controller.newIntent(Intent(Intent.ACTION_ASSIST))
        // Both intents arrive before the wait, so the two callbacks come back in order: the
        // subject-only share, then the bare ACTION_ASSIST.
        val (subject, assist) = Host.await("assist", 2).map(::JSONObject)
        assertEquals("主题", subject.getString("text"))
        assertEquals("assist", assist.getString("src"))
        assertEquals("", controller.get().m3.assistTake())
    }

    @Test
    fun aSharedFileIsCopiedIntoTheWorkspace() {
        val shared = File.createTempFile("note", ".txt").apply { writeText("文件内容") }
        val m3 = start(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared))).m3
        val name = JSONObject(m3.assistTake()).getString("file")
        // The copy gets a generated share-<digits>.txt name in the workspace root and can be read
        // with fsRead.
        assertTrue(name, name.matches(Regex("share-[0-9-]+\\.txt")))
        assertEquals("文件内容", m3.fsRead(name))
    }

    @Test
    fun agentUpdateKeepsTheServiceInTheForegroundUntilStop() {
        val m3 = start().m3
        val nm = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        fun shown() = shadowOf(nm).allNotifications.single().extras.getString(Notification.EXTRA_TEXT)
        m3.agentUpdate("下载中")
        // agentUpdate only requests the service start; Host.step runs that start so the
        // notification exists.
        Host.step()
        assertEquals("下载中", shown())
        assertTrue(M3AgentService.running.get())
        m3.agentUpdate(" ")
        Host.step()
        // A blank text falls back to the default notification text.
        assertEquals("正在执行任务", shown())
        m3.agentStop()
        Host.step()
        assertFalse(M3AgentService.running.get())
    }
}
