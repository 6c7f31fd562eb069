/*
 * Turns an incoming assist or share intent into one pending JSON record with src, ts, text, file
 * and mime, stored in private SharedPreferences. take later hands that record out once. Any shared
 * stream is copied into the workspace under a timestamped name whose extension safeExt reduces to
 * a short alphanumeric token. There is only one pending slot: a new handle call overwrites an
 * unread record, and take clears it after reading.
 */
package com.m3.agent

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * 「语音助手 / 分享目标」的接入点：接住 ASSIST 与 SEND 意图，
 * 把文字（EXTRA_TEXT）与分享的文件（EXTRA_STREAM，拷入工作区）存为待办，供之后取出处理。
 */
object M3Assist {

    private const val PREF = "m3assist"
    private const val KEY = "pending"
    /**
     * Counted in characters after trimming, so 5000 characters of text are stored as the first
     * 4000.
     */
    private const val MAX_TEXT = 4000                 // 文本截断长度
    /**
     * 20 × 1024 × 1024 = 20,971,520 bytes.
     */
    private const val MAX_FILE = 20L * 1024 * 1024    // 单文件上限（20 MB）

    /** 判定一个 Intent 是不是我们接管的助理/分享入口。 */
    fun isEntry(intent: Intent?): Boolean {
        if (intent == null) return false
        val a = intent.action ?: return false
        return a == Intent.ACTION_ASSIST || a == Intent.ACTION_SEND
    }

    /**
     * 处理一个入口 Intent：抽 EXTRA_TEXT（为空时取 EXTRA_SUBJECT）存进待办；若有 EXTRA_STREAM（分享文件）
     * 则流式拷进 M3Workspace（超过上限则放弃）。返回是否成功落入待办。
     */
    fun handle(ctx: Context, intent: Intent?): Boolean {
        // isEntry already rejects null. The explicit check lets the compiler smart-cast intent
        // below.
        if (!isEntry(intent) || intent == null) return false
        val action = intent.action.orEmpty()
        val o = JSONObject().apply {
            // Every ACTION_SEND is tagged "share". ts is wall-clock milliseconds at handling time.
            put("src", if (action == Intent.ACTION_ASSIST) "assist" else "share")
            put("ts", System.currentTimeMillis())
        }
        var text = try {
            intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString() ?: ""
        } catch (_: Exception) { "" }
        val subj = try {
            intent.getStringExtra(Intent.EXTRA_SUBJECT) ?: ""
        } catch (_: Exception) { "" }
        // The subject is used only when the text is blank. Trimming and truncation apply to
        // whichever one is kept.
        if (text.isBlank()) text = subj
        o.put("text", text.trim().take(MAX_TEXT))

        var file = ""
        var mime = ""
        try {
            // The declared type is recorded even when no file is copied.
            mime = intent.type.orEmpty()
            @Suppress("DEPRECATION")
            val uri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
            if (uri != null) file = copyToWorkspace(ctx, uri)
        } catch (_: Exception) {}
        // file holds a workspace-relative name, or an empty string when there was no stream or the
        // copy failed.
        o.put("file", file); o.put("mime", mime)

        return try {
            // apply commits asynchronously. The method returns true once the edit is queued, and
            // the single key means any older unread record is replaced.
            ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit().putString(KEY, o.toString()).apply()
            true
        } catch (_: Exception) { false }
    }

    /** 取出并清空待办。 */
    fun take(ctx: Context): String {
        val sp = try { ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE) } catch (_: Exception) { null } ?: return ""
        val v = try { sp.getString(KEY, "") ?: "" } catch (_: Exception) { "" }
        // The key is removed only when a value was found. An empty string means nothing is
        // pending.
        if (v.isNotEmpty()) try { sp.edit().remove(KEY).apply() } catch (_: Exception) {}
        return v
    }

    /**
     * 把分享的文件流式落到 M3Workspace：边读边写，超 MAX_FILE 中止并删除半成品。
     */
    private fun copyToWorkspace(ctx: Context, uri: Uri): String {
        val ext = safeExt(ctx, uri)
        val name = "share-${stamp()}.$ext"
        // If the workspace yields no file, the share is recorded without one.
        val f: File = M3Workspace.absFile(ctx, name) ?: return ""
        return try {
            val input = ctx.contentResolver.openInputStream(uri) ?: return ""
            input.use { ins ->
                FileOutputStream(f).use { out ->
                    val buf = ByteArray(64 * 1024); var total = 0L; var n: Int
                    // Bytes are counted before each write. A stream one byte over the limit
                    // therefore aborts on its last chunk, and that chunk is never written.
                    while (ins.read(buf).also { n = it } > 0) {
                        total += n
                        // error throws IllegalStateException, which the Throwable handler below
                        // catches.
                        if (total > MAX_FILE) error("too big")   // 超限中止
                        out.write(buf, 0, n)
                    }
                }
            }
            // An empty stream counts as no file.
            if (f.length() > 0) name else ""
        } catch (_: Throwable) {
            try { f.delete() } catch (_: Exception) {}            // 中止/失败清半成品
            ""
        }
    }

    /** 优先从 OpenableColumns.DISPLAY_NAME 取扩展名，取不到时退回 URI 末段路径；不合规则时返回 bin。 */
    private fun safeExt(ctx: Context, uri: Uri): String {
        var display = ""
        try {
            // The provider's display name is tried first because content URIs often carry no
            // usable file name.
            ctx.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) display = c.getString(0) ?: "" }
        } catch (_: Exception) {}
        if (display.isBlank()) {
            display = try { uri.lastPathSegment ?: "" } catch (_: Exception) { "" }
        }
        // With an empty default, names without a dot give "" and fall back to bin. For example,
        // "Report.PDF" gives "pdf" and "a.tar.gz" gives "gz".
        val e = display.substringAfterLast('.', "").lowercase()
        // 仅允许 1-8 位小写字母数字，防止路径符、换行等破坏 `share-时间戳.$ext` 文件名
        return if (Regex("[a-z0-9]{1,8}").matches(e)) e else "bin"
    }

    /**
     * Locale.US keeps the digits ASCII. Millisecond precision separates shares made in quick
     * succession.
     */
    private fun stamp(): String =
        SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(Date())
}
