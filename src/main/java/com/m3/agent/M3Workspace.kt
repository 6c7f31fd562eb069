/*
 * Provides agent-facing file tools confined to one workspace directory, plus a web page fetcher.
 * Every path-taking operation first passes its argument through resolve, which places it under
 * root and returns null when the canonical path leaves the workspace. Operations report outcomes
 * as readable strings, with failures prefixed "ERR:" instead of thrown. grep and glob share walk,
 * a bounded breadth-first file listing, and rel converts results back to workspace-relative paths.
 * fetch does not touch the workspace; it downloads an http(s) page and reduces it to plain text.
 */
package com.m3.agent

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

/**
 * 文件工作区工具。
 * 所有 path 必须落在 workspace 目录内（canonicalPath 相等或以 ws + 分隔符 为前缀），
 * 越界返回 "ERR:..."。
 */
object M3Workspace {
    /**
     * Every operation calls this, so mkdirs runs each time; on an existing directory it just
     * returns false, which is ignored.
     */
    fun root(ctx: Context): File {
        // 优先 getExternalFilesDir，不可用时退回 filesDir
        val base = ctx.getExternalFilesDir(null)?.let { File(it, "workspace") }
            ?: File(ctx.filesDir, "workspace")
        base.mkdirs()
        return base
    }

    private fun resolve(ctx: Context, path: String): File? {
        val ws = root(ctx)
        // Leading slashes are stripped so "/a.txt" lands inside the workspace instead of the
        // filesystem root; a blank path resolves to the workspace itself.
        val f = File(ws, path.trim().trimStart('/'))
        try {
            val root = ws.canonicalPath
            val canon = f.canonicalPath
            // Canonicalization resolves ".." and symlinks, so "../x" fails the check; the
            // separator suffix stops a sibling such as "workspace2" from passing as a prefix
            // match.
            if (canon == root || canon.startsWith(root + File.separator)) return f
        } catch (_: Exception) {
        }
        return null   // 越界或无法解析
    }

    /**
     * For example, with root ".../workspace", the file ".../workspace/notes/a.txt" gives
     * "notes/a.txt" and the root itself gives ""; the bare name is used if canonicalization
     * throws.
     */
    private fun rel(ctx: Context, f: File): String =
        try { f.canonicalPath.removePrefix(root(ctx).canonicalPath).trimStart(File.separatorChar) }
        catch (_: Exception) { f.name }

    /**
     * Returns null when the path falls outside the workspace, same as every other caller of
     * resolve.
     */
    fun absFile(ctx: Context, path: String): File? = resolve(ctx, path)

    fun append(ctx: Context, path: String, text: String): String {
        val f = resolve(ctx, path) ?: return "ERR:路径非法（只允许工作区内）"
        // The limit counts UTF-16 characters, not bytes.
        if (text.length > 300_000) return "ERR:单次追加超过 300KB，分多次写"
        return try {
            f.parentFile?.mkdirs()
            f.appendText(text)
            "ok:已追加 ${text.length} 字到 $path（当前 ${f.length()} 字节）"
        } catch (e: Exception) {
            "ERR:追加失败：${e.message}"
        }
    }

    fun list(ctx: Context, path: String): String {
        val d = resolve(ctx, path) ?: return "ERR:路径非法（只允许工作区内）"
        if (!d.exists()) return "ERR:不存在：${path.ifBlank { "." }}"
        // A path to a plain file is described in one line rather than rejected.
        if (!d.isDirectory) return "f ${rel(ctx, d)}（${d.length()} 字节）"
        // A null from listFiles (I/O error) is reported as an empty directory; directories sort
        // before files, then by name, and only the first 200 are kept.
        val items = (d.listFiles() ?: return "（空目录）")
            .sortedWith(compareBy({ if (it.isDirectory) 0 else 1 }, { it.name }))
            .take(200)
        val lines = items.map {
            if (it.isDirectory) "d ${it.name}/" else "f ${it.name}（${it.length()}）"
        }
        // The empty-directory text replaces only the joined listing, not the header line.
        return ("工作区：${root(ctx).absolutePath}${if (path.isBlank()) "" else "/$path"}\n"
            + lines.joinToString("\n").ifBlank { "（空目录）" })
    }

    fun read(ctx: Context, path: String, max: Int = 120_000): String {
        val f = resolve(ctx, path) ?: return "ERR:路径非法（只允许工作区内）"
        if (!f.exists() || !f.isFile) return "ERR:文件不存在：$path"
        // Size is checked in bytes against max; oversized files are refused, not truncated.
        if (f.length() > max) return "ERR:文件太大（${f.length()} 字节），用 shell 分段读或先 grep 定位"
        return try { f.readText() } catch (e: Exception) { "ERR:读失败：${e.message}" }
    }

    fun readPaged(ctx: Context, path: String, offset: Int, limit: Int): String {
        val f = resolve(ctx, path) ?: return "ERR:路径非法（只允许工作区内）"
        if (!f.exists() || !f.isFile) return "ERR:文件不存在：$path"
        if (f.length() > 800_000) return "ERR:文件太大（${f.length()} 字节），先 grep 定位"
        return try {
            // Splitting on '\n' leaves any '\r' in place, and a trailing newline adds an empty
            // last line: "a\nb\n" counts as 3 lines.
            val lines = f.readText().split('\n')
            val start = if (offset > 0) offset - 1 else 0
            val take = if (limit > 0) limit else 200
            if (start >= lines.size) return "ERR:起始行 $offset 超出文件（共 ${lines.size} 行）"
            val end = minOf(lines.size, start + take)
            val body = (start until end).joinToString("\n") { "${it + 1}\t${lines[it]}" }
            "第 ${start + 1}-$end 行 / 共 ${lines.size} 行：\n$body"
        } catch (e: Exception) { "ERR:读失败：${e.message}" }
    }

    fun write(ctx: Context, path: String, text: String): String {
        val f = resolve(ctx, path) ?: return "ERR:路径非法（只允许工作区内）"
        if (text.length > 500_000) return "ERR:内容超过 500KB，分多次写"
        return try {
            // Missing parent directories are created first so a new nested path can be written;
            // existing content is overwritten.
            f.parentFile?.mkdirs(); f.writeText(text)
            "已写入 ${rel(ctx, f)}（${text.toByteArray().size} 字节）"
        } catch (e: Exception) { "ERR:写失败：${e.message}" }
    }

    fun edit(ctx: Context, path: String, old: String, new: String): String {
        val f = resolve(ctx, path) ?: return "ERR:路径非法（只允许工作区内）"
        if (!f.exists() || !f.isFile) return "ERR:文件不存在：$path"
        if (old.isEmpty()) return "ERR:old 不能为空"
        return try {
            val txt = f.readText()
            // The escaped pattern matches old literally; matches are counted without overlap, so
            // "aa" occurs once in "aaa".
            val n = Regex(Regex.escape(old)).findAll(txt).count()
            // The file is rewritten only when old occurs exactly once; zero or several matches
            // leave it untouched.
            when {
                n == 0 -> "ERR:没找到要替换的原文（先 read 确认原文，包括空格/换行）"
                n > 1  -> "ERR:原文出现 $n 次，补上更多上下文让它唯一"
                else   -> { f.writeText(txt.replaceFirst(old, new)); "已替换 1 处（${rel(ctx, f)}）" }
            }
        } catch (e: Exception) { "ERR:替换失败：${e.message}" }
    }

    fun delete(ctx: Context, path: String): String {
        val f = resolve(ctx, path) ?: return "ERR:路径非法（只允许工作区内）"
        // Directories are refused; only regular files are deleted.
        if (!f.exists() || !f.isFile) return "ERR:文件不存在：$path"
        return if (f.delete()) "已删除 ${rel(ctx, f)}" else "ERR:删除失败 ${rel(ctx, f)}"
    }

    /**
     * Breadth-first listing that returns start alone when it is a file, skips entries whose names
     * begin with ".git", and stops once limit files are collected.
     */
    private fun walk(start: File, limit: Int = 3000): List<File> {
        val out = mutableListOf<File>()
        if (start.isFile) { out += start; return out }
        val stack = ArrayDeque<File>(); stack.add(start)
        while (stack.isNotEmpty() && out.size < limit) {
            val d = stack.removeFirst()
            val kids = d.listFiles() ?: continue
            for (k in kids) {
                if (k.name.startsWith(".git")) continue
                if (k.isDirectory) {
                    // A subdirectory is queued only while its parent is fewer than 6 levels below
                    // start, so files at most 6 levels deep are listed.
                    if (d.canonicalPath.split(File.separator).size - start.canonicalPath.split(File.separator).size < 6) stack += k
                } else { out += k; if (out.size >= limit) break }
            }
        }
        return out
    }

    fun grep(ctx: Context, pattern: String, path: String): String {
        if (pattern.isBlank()) return "ERR:pattern 为空"
        // path may name a single file, in which case walk returns just that file.
        val start = resolve(ctx, path) ?: return "ERR:路径非法"
        val re = try { Regex(pattern) } catch (_: Exception) { return "ERR:正则写法不对：$pattern" }
        val hits = mutableListOf<String>()
        for (f in walk(start)) {
            // Files over 400,000 bytes and files containing a NUL character are skipped.
            if (f.length() > 400_000) continue
            val txt = try { f.readText() } catch (_: Exception) { continue }
            if (txt.indexOf('\u0000') >= 0) continue
            var ln = 0
            for (line in txt.lineSequence()) {
                ln++
                if (re.containsMatchIn(line)) {
                    // Each hit is trimmed and cut to 160 characters; reaching 60 hits stops both
                    // the line loop and the file loop.
                    hits += "${rel(ctx, f)}:$ln: ${line.trim().take(160)}"
                    if (hits.size >= 60) break
                }
            }
            if (hits.size >= 60) break
        }
        return if (hits.isEmpty()) "（没找到匹配）"
               else "匹配 ${hits.size} 条（最多 60）：\n" + hits.joinToString("\n")
    }

    fun glob(ctx: Context, pattern: String): String {
        if (pattern.isBlank()) return "ERR:pattern 为空"
        val base = root(ctx)
        val re = wildcard(pattern)
        // The whole workspace is always walked, up to 3000 files; the pattern is matched against
        // each workspace-relative path, and only the first 100 matches are printed.
        val out = walk(base).filter { re.matches(rel(ctx, it)) }
        if (out.isEmpty()) return "（没有匹配的文件）\n工作区：" + base.absolutePath
        return "工作区：" + base.absolutePath + "\n" + out.take(100).joinToString("\n") { rel(ctx, it) }
    }
    private fun wildcard(pattern: String): Regex {
        val sb = StringBuilder()
        var i = 0
        while (i < pattern.length) {
            val c = pattern[i]
            when {
                c == '*' && i + 1 < pattern.length && pattern[i + 1] == '*' -> { sb.append(".*"); i++ }
                c == '*' -> sb.append("[^/]*")
                c == '?' -> sb.append("[^/]")
                else -> sb.append(Regex.escape(c.toString()))
            }
            i++
        }
        return Regex("^" + sb + "\$")
    }

    fun fetch(ctx: Context, url: String, max: Int = 20_000): String {
        val u = url.trim()
        // The scheme check is a case-sensitive prefix test.
        if (!u.startsWith("http://") && !u.startsWith("https://")) return "ERR:只支持 http(s)"
        var conn: HttpURLConnection? = null
        return try {
            val c = URL(u).openConnection() as HttpURLConnection
            c.requestMethod = "GET"
            c.connectTimeout = 15_000; c.readTimeout = 30_000
            c.instanceFollowRedirects = true
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            c.setRequestProperty("Accept", "text/html,application/xhtml+xml,text/plain,*/*")
            // conn is set after configuration so the finally block can disconnect on every exit
            // path.
            conn = c
            val code = c.responseCode
            // Any status from 200 to 399 is treated as success.
            if (code !in 200..399) return "ERR:HTTP $code（$u）"
            // Only the first 600,000 bytes of the body are read and decoded.
            val bytes = ByteArray(600_000).let { b ->
                var n = 0
                // read may return fewer bytes than asked, so the loop repeats until the buffer
                // fills or the stream ends; copyOf trims to the n bytes read.
                c.inputStream.use { i -> while (n < b.size) { val r = i.read(b, n, b.size - n); if (r < 0) break; n += r } }
                b.copyOf(n)
            }
            // The charset comes from the Content-Type header's charset parameter, defaulting to
            // utf-8; an unknown name or a failed decode falls back to UTF-8.
            val html = bytes.let { b ->
                val cs = c.contentType?.let { Regex("charset=([A-Za-z0-9_\\-]+)").find(it)?.groupValues?.get(1) } ?: "utf-8"
                try { String(b, charsetOf(cs)) } catch (_: Exception) { String(b, Charsets.UTF_8) }
            }
            // 抽标题；去 script/style/注释；块级标签换行；去尖括号；解常用实体
            val title = Regex("<title[^>]*>([\\s\\S]*?)</title>", RegexOption.IGNORE_CASE)
                .find(html)?.groupValues?.get(1)?.trim()?.take(200).orEmpty()
            // Order matters: script, style and comments go first so their contents are not kept as
            // text; block-closing tags become newlines before other tags become spaces; "&amp;" is
            // decoded last so "&amp;lt;" yields "&lt;", not "<".
            var s = html
                .replace(Regex("<script[\\s\\S]*?</script>", RegexOption.IGNORE_CASE), " ")
                .replace(Regex("<style[\\s\\S]*?</style>", RegexOption.IGNORE_CASE), " ")
                .replace(Regex("<!--[\\s\\S]*?-->"), " ")
                .replace(Regex("<(br|/p|/div|/li|/h[1-6]|/tr)[^>]*>", RegexOption.IGNORE_CASE), "\n")
                .replace(Regex("<[^>]+>"), " ")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'")
                .replace(Regex("&#(\\d{2,6});")) { m -> m.groupValues[1].toIntOrNull()?.let { String(Character.toChars(it)) } ?: "" }
                .replace("&amp;", "&")
            // Each line is trimmed and runs of three or more newlines shrink to one blank line.
            s = s.lines().joinToString("\n") { it.trim() }.replace(Regex("\n{3,}"), "\n\n").trim()
            // For example, 25,000 characters of text with max 20,000 keeps the first 20,000 and
            // notes the 5,000 dropped.
            val clipped = if (s.length > max) s.take(max) + "\n…（已截断 ${s.length - max} 字）" else s
            "标题：$title\nURL：$u\n\n$clipped"
        } catch (e: Exception) {
            "ERR:抓取失败：${e.message}"
        } finally {
            // This also runs after the early return for a non-success status.
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }
    /**
     * An unknown or malformed charset name yields UTF-8.
     */
    private fun charsetOf(name: String): Charset = try { Charset.forName(name) } catch (_: Exception) { Charsets.UTF_8 }
}
