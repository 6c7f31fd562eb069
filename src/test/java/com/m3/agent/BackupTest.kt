/*
 * Makes one round trip through the backup bridge. export answers name|size|count, and list starts
 * with that same name and size. restore brings back both the workspace files and the saved state
 * string.
 */
package com.m3.agent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    @Test
    fun exportListsAndRestoresFilesAndState() {
        val m3 = start().m3
        m3.fsWrite("a.txt", "A")
        m3.fsWrite("sub/b.txt", "B")
        assertTrue(m3.backupReadState().startsWith("ERR:没有待恢复的状态"))
        val (name, size, count) = m3.backupExport("""{"s":1}""").split("|")
        assertTrue(name, name.matches(Regex("M3-backup-[0-9-]+\\.zip")))
        assertEquals("2", count)
        assertTrue(m3.backupList().startsWith("$name|$size|"))
        m3.fsWrite("a.txt", "changed")
        m3.fsDelete("sub/b.txt")
        // A leading slash is accepted, and the answer is the number of files restored.
        assertEquals("2", m3.backupRestore("/$name"))
        assertEquals("A", m3.fsRead("a.txt"))
        assertEquals("B", m3.fsRead("sub/b.txt"))
        assertEquals("""{"s":1}""", m3.backupReadState())
        assertTrue(m3.backupRestore("a.txt").startsWith("ERR:只接受"))
        // A name of the right form that was never exported gets a different error than a name of
        // the wrong form.
        assertTrue(m3.backupRestore("M3-backup-1.zip").startsWith("ERR:备份不存在"))
    }
}
