/*
 * Checks the workspace tools through the bridge. It covers writes, paged reads, exact-match edits,
 * listing and deletion, regex grep and globs, fetch against a local HTTP server, and git
 * operations. Paths are relative to the workspace, and refusals are strings starting with ERR:.
 */
package com.m3.agent

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkspaceTest {
    @Test
    fun filesAreWrittenReadPagedEditedListedAndDeleted() {
        val m3 = start().m3
        assertTrue(m3.fsWrite("d/a.txt", "l1\nl2\nl3\nl4").startsWith("已写入 d/a.txt"))
        assertEquals("l1\nl2\nl3\nl4", m3.fsRead("d/a.txt"))
        assertEquals("第 2-3 行 / 共 4 行：\n2\tl2\n3\tl3", m3.fsReadPaged("d/a.txt", 2, 2))
        assertTrue(m3.fsEdit("d/a.txt", "l2", "L2").startsWith("已替换 1 处"))
        assertTrue(m3.fsEdit("d/a.txt", "zz", "y").startsWith("ERR:没找到"))
        // After the first edit, "l" occurs three times, in l1, l3 and l4, so the ambiguous edit is
        // refused instead of applied.
        assertTrue(m3.fsEdit("d/a.txt", "l", "y").startsWith("ERR:原文出现 3 次"))
        assertTrue(m3.fsAppend("d/a.txt", "\nl5").startsWith("ok:"))
        assertEquals("l1\nL2\nl3\nl4\nl5", m3.fsRead("d/a.txt"))
        assertTrue(m3.fsList("").contains("\nd d/"))
        // 14 is the length of "l1\nL2\nl3\nl4\nl5": five two-character lines plus four newlines.
        assertTrue(m3.fsList("d").endsWith("\nf a.txt（14）"))
        assertTrue(m3.fsDelete("d/a.txt").startsWith("已删除"))
        assertTrue(m3.fsRead("d/a.txt").startsWith("ERR:文件不存在"))
        assertTrue(m3.fsWrite("../x", "out").startsWith("ERR:路径非法"))
    }

    @Test
    fun grepAnswersFileAndLineAndGlobStarsStayInTheirFolder() {
        val m3 = start().m3
        m3.fsWrite("a.txt", "x\nneedle here")
        m3.fsWrite("sub/b.txt", "needle")
        // The pattern is a regex, so "need+le" matches "needle", and each hit reads path:line:
        // text.
        val hits = m3.fsGrep("need+le", "")
        assertTrue(hits, hits.contains("a.txt:2: needle here") && hits.contains("sub/b.txt:1: needle"))
        // The first output line is skipped; "*" stays in its own folder, while "**" also reaches
        // sub/b.txt.
        val top = m3.fsGlob("*.txt").lines().drop(1)
        assertEquals(listOf("a.txt"), top)
        assertEquals(setOf("a.txt", "sub/b.txt"), m3.fsGlob("**.txt").lines().drop(1).toSet())
    }

    @Test
    fun fetchGivesTitleAndTextWithoutScriptAndReadsNoMoreThanItKeeps() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val rest = CountDownLatch(1)
        server.createContext("/big") { ex ->
            // A large body whose rest has not come yet.
            ex.sendResponseHeaders(200, 2_000_000)
            ex.responseBody.write(ByteArray(700_000) { 'x'.code.toByte() }); ex.responseBody.flush()
            // The handler waits on the latch, which finally releases, so its thread ends with the
            // test.
            rest.await(40, TimeUnit.SECONDS)
        }
        server.createContext("/") { ex ->
            val page = ex.requestURI.path == "/page"
            val body = "<html><head><title>标题 A</title><script>var secret=1</script></head><body><p>Hello &amp; world</p></body></html>"
                .takeIf { page }.orEmpty().toByteArray()
            ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            // -1 tells HttpServer that there is no response body.
            ex.sendResponseHeaders(if (page) 200 else 404, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val m3 = start().m3
            val url = "http://127.0.0.1:${server.address.port}"
            val text = m3.fetch("$url/page")
            assertTrue(text, text.startsWith("标题：标题 A\n") && text.contains("Hello & world"))
            // Script contents are left out of the returned text.
            assertFalse(text.contains("secret"))
            assertTrue(m3.fetch("$url/missing").startsWith("ERR:HTTP 404"))
            assertTrue(m3.fetch("ftp://127.0.0.1/x").startsWith("ERR:"))
            assertTrue(m3.fetch("$url/big").endsWith("…（已截断 580000 字）"))
        } finally {
            rest.countDown()
            server.stop(0)
        }
    }

    @Test
    fun gitCommitsLogsShowsStatusAndRestores() {
        val m3 = start().m3
        assertTrue(m3.git("log", "", "").startsWith("ERR:还不是 git 仓库"))
        assertTrue(m3.git("init", "", "").startsWith("ok:"))
        m3.fsWrite("a.txt", "one")
        assertTrue(m3.git("commit", "加入 a", "").startsWith("ok:已提交"))
        assertTrue(m3.git("log", "", "").contains(" 加入 a"))
        m3.fsWrite("a.txt", "two")
        assertEquals("修改 a.txt", m3.git("status", "", ""))
        // restore puts the working files back to the last commit.
        assertTrue(m3.git("restore", "", "").startsWith("ok:"))
        assertEquals("one", m3.fsRead("a.txt"))
        m3.fsWrite("a.txt", "three")
        m3.git("add", "a.txt", "")
        // After add, diff lists the one modified file.
        assertEquals("未提交改动 1 个：\nM a.txt", m3.git("diff", "", ""))
        m3.fsDelete("a.txt")
        m3.git("commit", "删 a", "")
        m3.git("restore", "", "")
        // The committed deletion holds: restore brings back no a.txt.
        assertTrue(m3.fsRead("a.txt").startsWith("ERR:文件不存在"))
    }
}
