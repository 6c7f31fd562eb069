/*
 * Runs git operations on the workspace directory through JGit and turns every outcome into a short
 * text reply instead of throwing. run picks the operation by name; all operations except init open
 * the repository through git(), and a null there becomes the same "not a repository yet" error.
 * Each opened Git handle is closed by use. Any exception inside run is caught and returned as an
 * "ERR:" string with the exception class and message.
 */
package com.m3.agent

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.ResetCommand
import org.eclipse.jgit.lib.PersonIdent

/** 纯 Java git（JGit），在工作区目录上操作，无需系统装 git/CLI */
object M3Git {
    private fun root(ctx: Context): File = M3Workspace.root(ctx)

    /**
     * Any failure to open, such as a directory with no repository, gives null rather than an
     * exception.
     */
    private fun git(ctx: Context): Git? = try {
        Git.open(root(ctx))
    } catch (e: Exception) {
        null
    }

    /**
     * ts is seconds since the epoch, widened to Long before multiplying so large values cannot
     * overflow Int. It is formatted in the device's default time zone, and any failure gives an
     * empty string.
     */
    private fun fmt(ts: Int): String = try {
        SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(ts.toLong() * 1000L))
    } catch (e: Exception) {
        ""
    }

    /**
     * arg is the file pattern for add and the message for commit. For log, the count is read from
     * arg2 first and then from arg. The other operations ignore both.
     */
    fun run(ctx: Context, op: String, arg: String, arg2: String): String {
        val dir = root(ctx)
        return try {
            when (op) {
                "init" -> {
                    // This return leaves run itself, so a second init neither re-stages nor
                    // commits again.
                    if (File(dir, ".git").exists()) return "ok:已经是 git 仓库"
                    // The initial commit takes every file present in the workspace at that moment.
                    Git.init().setDirectory(dir).call().use { g ->
                        g.add().addFilepattern(".").call()
                        g.commit().setMessage("初始化工作区").setAuthor(person()).call()
                    }
                    "ok:仓库已初始化并提交初始版本"
                }
                "add" -> git(ctx)?.use { g ->
                    g.add().addFilepattern(arg.trim().ifEmpty { "." }).call()
                    "ok:已暂存 ${arg.trim().ifEmpty { "." }}"
                } ?: "ERR:还不是 git 仓库（先 git op=init）"
                "commit" -> git(ctx)?.use { g ->
                    val msg = arg.trim().ifEmpty { "更新（M3 Agent 自动提交）" }
                    // Everything is staged before checking status, so untracked files count as
                    // added, deleted files as removed, and the check sees the staged result.
                    g.add().addFilepattern(".").call()
                    g.add().addFilepattern(".").setUpdate(true).call()
                    val st = g.status().call()
                    // When nothing is staged or changed, no empty commit is created.
                    if (st.added.isEmpty() && st.changed.isEmpty() && st.removed.isEmpty() && st.modified.isEmpty()) {
                        "ok:没有改动可提交"
                    } else {
                        // The reply shows a 7-character commit id and at most 40 characters of the
                        // message.
                        val c = g.commit().setMessage(msg).setAuthor(person()).call()
                        "ok:已提交 ${c.name.take(7)}（${msg.take(40)}）"
                    }
                } ?: "ERR:还不是 git 仓库（先 git op=init）"
                "status" -> git(ctx)?.use { g ->
                    val st = g.status().call()
                    // Each category lists at most 20 paths. Removed and missing files are reported
                    // together as deletions.
                    val out = mutableListOf<String>()
                    if (st.added.isNotEmpty()) out += "新增 ${st.added.take(20).joinToString(",")}"
                    if (st.modified.isNotEmpty()) out += "修改 ${st.modified.take(20).joinToString(",")}"
                    if (st.changed.isNotEmpty()) out += "变更 ${st.changed.take(20).joinToString(",")}"
                    if (st.untracked.isNotEmpty()) out += "未跟踪 ${st.untracked.take(20).joinToString(",")}"
                    if ((st.removed + st.missing).isNotEmpty()) out += "删除 ${(st.removed + st.missing).take(20).joinToString(",")}"
                    if (out.isEmpty()) "干净：没有未提交的改动" else out.joinToString("\n")
                } ?: "ERR:还不是 git 仓库（先 git op=init）"
                "log" -> git(ctx)?.use { g ->
                    val n = arg2.trim().toIntOrNull() ?: arg.trim().toIntOrNull() ?: 10
                    val out = mutableListOf<String>()
                    // The count is clamped, so 0 becomes 1 and 200 becomes 50.
                    for (c in g.log().setMaxCount(n.coerceIn(1, 50)).call()) {
                        out += "${c.name.take(7)} ${fmt(c.commitTime)} ${c.shortMessage.replace("\n", " ").take(80)}"
                    }
                    if (out.isEmpty()) "（还没有提交）" else "最近 ${out.size} 次提交：\n" + out.joinToString("\n")
                } ?: "ERR:还不是 git 仓库（先 git op=init）"
                "diff" -> git(ctx)?.use { g ->
                    // 简要：列出未提交改动的文件
                    val st = g.status().call()
                    val files = mutableListOf<String>()
                    // Both modified and changed files are marked M. The header counts all files
                    // but lists only 40, so 55 changes show 55 with 40 lines.
                    files += (st.modified + st.changed).map { "M $it" }
                    files += st.added.map { "A $it" }
                    files += (st.removed + st.missing).map { "D $it" }
                    files += st.untracked.map { "? $it" }
                    if (files.isEmpty()) "没有未提交改动" else "未提交改动 ${files.size} 个：\n" + files.take(40).joinToString("\n")
                } ?: "ERR:还不是 git 仓库（先 git op=init）"
                "restore" -> git(ctx)?.use { g ->
                    g.reset().setMode(ResetCommand.ResetType.HARD).call()
                    "ok:已回到最近一次提交（工作区改动已丢弃）"
                } ?: "ERR:还不是 git 仓库（先 git op=init）"
                else -> "ERR:未知 op（init/status/add/commit/log/diff/restore）"
            }
        } catch (e: Exception) {
            "ERR:${e.javaClass.simpleName}: ${e.message}"
        }
    }

    /**
     * The fixed author identity used by init and commit.
     */
    private fun person() = PersonIdent("M3 Agent", "m3@local")
}
