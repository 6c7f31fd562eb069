/*
 * Packs a conversation state string and the workspace root's other files into a timestamped zip,
 * and unpacks such a zip back into the workspace. export writes state.json first and then walks
 * root. restore streams the entries: it keeps state.json in memory, writes the other entries to
 * disk, and stages the state in TEMP. readState only reads TEMP, so it has something to return
 * only after a successful restore. Errors come back as strings prefixed "ERR:" rather than as
 * exceptions, and list supplies the names restore accepts.
 */
package com.m3.agent

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * M3 对话状态的本地备份/还原。
 *
 * 导出：把完整对话状态（state.json）压成 zip 落盘工作区，同时把工作区 root 下
 * 已有的其它文件一并收进包；还原：解压文件回工作区，state.json 单独暂存到 [TEMP]，
 * 再由 [readState] 读回。
 *
 * 备份 zip 只接受工作区里的 M3-backup-*.zip，路径经 [M3Workspace.absFile]；
 * 还原出的条目另经 canonical 前缀校验，无穿越。
 */
object M3Backup {

    private const val STATE = "state.json"          // zip 内的状态条目名
    private const val TEMP = ".m3-restore-state.json"   // 还原出的状态暂存（工作区根下）

    /**
     * A name must start with "M3-backup-", then a digit, then only letters, digits or hyphens, and
     * end in ".zip"; names built from stamp fit this.
     */
    private val NAME_RE = Regex("^M3-backup-[0-9][0-9A-Za-z-]*\\.zip$")

    private fun isBackupName(rel: String) = NAME_RE.matches(rel) &&
        !rel.contains('/') && !rel.contains('\\')
    /**
     * export compares this with a character count, while readState and readEntry compare it with a
     * byte count.
     */
    private const val MAX_STATE = 8 * 1024 * 1024   // 单次状态硬顶 8MB
    private const val MAX_FILES = 3000
    /**
     * export stops taking files once its running byte sum passes this; copyEntry applies it to
     * each restored entry on its own.
     */
    private const val MAX_TOTAL = 200L * 1024 * 1024

    // ─── 导出：把 stateJson 写进新 zip（覆盖同名），并收进 root 已有文件 ───
    fun export(ctx: Context, stateJson: String): String {
        if (stateJson.isBlank()) return "ERR:没有状态数据"
        if (stateJson.length > MAX_STATE) return "ERR:状态太大（>8MB），先清理会话再备份"
        val root = M3Workspace.root(ctx)
        // stamp resolves to the millisecond, so two exports in the same millisecond share a name
        // and the later one overwrites the earlier.
        val name = "M3-backup-${stamp()}.zip"
        val out = File(root, name)
        var files = 0
        var bytes = 0L
        try {
            ZipOutputStream(out.outputStream().buffered()).use { z ->
                // 1) state.json
                z.putNextEntry(ZipEntry(STATE))
                z.write(stateJson.toByteArray(Charsets.UTF_8)); z.closeEntry()
                // 2) 收进 root 下已有的其它文件（不含本次 zip 自身 / 其它备份 zip / 临时文件）
                for (f in walk(root)) {
                    // bytes is checked before the next file is added, so the archive can pass
                    // MAX_TOTAL by up to one file: at 199MB, a 5MB file is still taken.
                    if (files >= MAX_FILES || bytes > MAX_TOTAL) break
                    val rel = relOf(root, f) ?: continue
                    // Skipping every backup name keeps earlier backups out of new ones, and
                    // skipping TEMP keeps a staged state out of the archive.
                    if (rel == name || rel == TEMP ||
                        isBackupName(rel)) continue
                    // files counts only workspace files, not state.json, and becomes the third
                    // field of the result.
                    bytes += f.length(); files++
                    z.putNextEntry(ZipEntry(rel))
                    f.inputStream().buffered().use { it.copyTo(z) }
                    z.closeEntry()
                }
            }
        } catch (e: Throwable) {
            // The partly written zip is removed, so list does not offer it.
            try { out.delete() } catch (_: Exception) {}
            return "ERR:导出失败：${e.message}"
        }
        // On success the result is "name|size|fileCount", where size is the zip's length in bytes.
        return if (out.isFile && out.length() > 0)
            "$name|${out.length()}|$files" else "ERR:导出失败：备份文件为空"
    }

    // ─── 还原：解压文件回工作区，state.json 单独暂存到 TEMP ───
    fun restore(ctx: Context, name: String): String {
        val rel = name.trim().trimStart('/')
        if (rel.isEmpty()) return "ERR:文件名不能为空"
        if (!isBackupName(rel)) return "ERR:只接受工作区里的 M3-backup-*.zip"
        val zip = M3Workspace.absFile(ctx, rel) ?: return "ERR:路径非法（只允许工作区内）"
        if (!zip.isFile) return "ERR:备份不存在：$rel"
        val root = M3Workspace.root(ctx)
        val rootCanon = root.canonicalPath + File.separator
        var restored = 0
        var stateText: String? = null
        try {
            ZipInputStream(zip.inputStream().buffered()).use { z ->
                var e = z.nextEntry
                while (e != null) {
                    // Backslashes become '/' and leading slashes are dropped, so entry names are
                    // resolved relative to the workspace.
                    val ent = e.name.replace('\\', '/').trimStart('/')
                    if (!e.isDirectory && ent.isNotEmpty()) {
                        // Each state.json entry overwrites stateText, so only the last one in the
                        // archive counts.
                        if (ent == STATE) {
                            stateText = readEntry(z, MAX_STATE)
                        } else {
                            // Files written before this return stay on disk.
                            if (restored >= MAX_FILES) return "ERR:备份里文件太多（>$MAX_FILES）"
                            val tgt = M3Workspace.absFile(ctx, ent)
                            // 只写回工作区内的路径，其余条目跳过
                            if (tgt != null && tgt.canonicalPath.startsWith(rootCanon)) {
                                tgt.parentFile?.mkdirs()
                                tgt.outputStream().use { copyEntry(z, it) }
                                restored++
                            }
                        }
                    }
                    // closeEntry skips any unread bytes of a skipped entry before the next one is
                    // read.
                    z.closeEntry(); e = z.nextEntry
                }
            }
        } catch (e: Throwable) {
            return "ERR:还原失败：${e.message}"
        }
        // Files already extracted are kept even when state.json is missing; only the staging step
        // is skipped.
        val st = stateText ?: return "ERR:备份里没有 state.json（不是 M3 全量备份）"
        // state.json 暂存到 TEMP，供 readState 读回
        val tmp = M3Workspace.absFile(ctx, TEMP) ?: return "ERR:路径非法（只允许工作区内）"
        try {
            tmp.writeText(st)
        } catch (e: Throwable) {
            return "ERR:状态暂存失败：${e.message}"
        }
        // The result is the number of files written, not counting state.json.
        return "$restored"
    }

    // ─── 读回刚恢复的状态 ───
    fun readState(ctx: Context): String {
        val f = M3Workspace.absFile(ctx, TEMP) ?: return "ERR:路径非法（只允许工作区内）"
        if (!f.isFile) return "ERR:没有待恢复的状态（先恢复一次备份）"
        // The size check comes before reading, so an oversized file is never loaded.
        if (f.length() > MAX_STATE) return "ERR:状态文件太大（${f.length()}"
        return try { f.readText() } catch (e: Throwable) { "ERR:读状态失败：${e.message}" }
    }

    // ─── 列出工作区里的 M3-backup-*.zip（按时间新→旧） ───
    fun list(ctx: Context): String {
        val root = M3Workspace.root(ctx)
        // listFiles gives null when root is not a readable directory, and the list is then empty.
        val arr = root.listFiles() ?: return ""
        val zips = arr
            .filter { it.isFile && isBackupName(it.name) }
            .sortedByDescending { it.lastModified() }
            .take(10)
        return zips.joinToString("\n") { "${it.name}|${it.length()}|${it.lastModified()}" }
    }

    // ─── internals ───
    private fun stamp(): String =
        SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(Date())

    /** root 下的所有文件（逐层进入子目录，最多 MAX_FILES 个，按绝对路径排序）。
     *  export 侧按名再滤一次 zip 自身/临时文件。 */
    private fun walk(root: File): List<File> {
        val out = ArrayList<File>()
        val stack = ArrayDeque<File>()
        stack.addLast(root)
        while (stack.isNotEmpty() && out.size < MAX_FILES) {
            // removeFirst makes the walk breadth-first, so when the cap is reached the shallower
            // files are the ones kept.
            val d = stack.removeFirst()
            val kids = d.listFiles() ?: continue
            for (k in kids) {
                when {
                    k.isDirectory -> stack.addLast(k)
                    k.isFile -> out.add(k)
                }
                if (out.size >= MAX_FILES) break
            }
        }
        // Sorting by absolute path fixes the entry order in the zip, whatever order listFiles
        // returns.
        out.sortBy { it.absolutePath }
        return out
    }

    private fun relOf(root: File, f: File): String? = try {
        // The prefix is removed from canonical paths, which resolve links; platform separators
        // become '/', as zip entry names use.
        f.canonicalPath.removePrefix(root.canonicalPath)
            .trimStart(File.separatorChar).replace(File.separatorChar, '/')
    } catch (_: Exception) { null }

    private fun readEntry(z: InputStream, max: Int): String {
        val buf = ByteArrayOutputStream()
        val tmp = ByteArray(65536)
        var total = 0
        while (true) {
            val n = z.read(tmp)
            if (n <= 0) break
            total += n
            // error throws IllegalStateException, which restore catches and returns as its
            // message.
            if (total > max) error("state.json 太大")
            buf.write(tmp, 0, n)
        }
        return String(buf.toByteArray(), Charsets.UTF_8)
    }

    private fun copyEntry(z: InputStream, o: OutputStream) {
        val tmp = ByteArray(65536)
        var total = 0L
        while (true) {
            val n = z.read(tmp)
            if (n <= 0) break
            total += n
            // total starts again for each entry, so this cap limits one entry, not the whole
            // archive.
            if (total > MAX_TOTAL) error("备份内容太大")
            o.write(tmp, 0, n)
        }
    }
}
