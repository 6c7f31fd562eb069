/*
 * Keeps two bounded, thread-safe text buffers for the preview, one for errors and one for log
 * lines. Writers flatten entries to one line, truncate them and drop the oldest entries. Readers
 * return the newest entries as a JSON array string.
 */
package com.m3.agent

import java.util.Collections
import org.json.JSONArray

/**
 * 预览 WebView 的运行态缓冲：由 PreviewWebViewClient/PreviewChromeClient 入列。
 */
object PreviewState {
    private val errBuf: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val logBuf: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /**
     * Newlines become spaces and text is cut at 400 chars. Beyond 40 entries the oldest are
     * dropped, so the 41st push evicts the first.
     */
    fun pushError(msg: String) { synchronized(errBuf) { errBuf.add(msg.replace("\n", " ").take(400)); while (errBuf.size > 40) errBuf.removeAt(0) } }
    fun pushLog(level: String, msg: String, src: String, line: Int) {
        synchronized(logBuf) { logBuf.add("[$level] ${msg.replace("\n"," ").take(300)}${if (src.isNotEmpty()) " @$src:$line" else ""}"); while (logBuf.size > 80) logBuf.removeAt(0) }
    }
    /**
     * Returns at most the last 30 of up to 40 errors, and "[]" on any failure; logs returns the
     * last 60 of up to 80 in the same way.
     */
    fun errors(): String = runCatching { JSONArray().apply { synchronized(errBuf) { errBuf.takeLast(30).forEach { put(it) } } }.toString() }.getOrDefault("[]")
    fun logs(): String = runCatching { JSONArray().apply { synchronized(logBuf) { logBuf.takeLast(60).forEach { put(it) } } }.toString() }.getOrDefault("[]")
    /**
     * Each clear locks only its own list, so the two lists are emptied one after the other.
     */
    fun clear() { errBuf.clear(); logBuf.clear() }
}
