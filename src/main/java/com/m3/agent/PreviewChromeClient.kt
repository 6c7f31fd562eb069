/*
 * Routes every console message from the preview WebView into PreviewState's log, tagged error,
 * warn or log. Errors and warnings are also recorded, with their source and line, in the error
 * list.
 */
package com.m3.agent

import android.webkit.ConsoleMessage
import android.webkit.ConsoleMessage.MessageLevel
import android.webkit.WebChromeClient

/**
 * 预览 WebView 的 console 捕获：全部进 PreviewState 日志，error/warning 另记入错误列表。
 */
class PreviewChromeClient : WebChromeClient() {
    override fun onConsoleMessage(m: ConsoleMessage): Boolean {
        val lv = m.messageLevel()
        PreviewState.pushLog(when (lv) {
            MessageLevel.ERROR -> "error"
            MessageLevel.WARNING -> "warn"
            else -> "log"
        }, m.message(), m.sourceId() ?: "", m.lineNumber())
        if (lv == MessageLevel.ERROR || lv == MessageLevel.WARNING) PreviewState.pushError("${m.message()} @${m.sourceId()}:${m.lineNumber()}")
        // Returning true marks the message as handled by this client.
        return true
    }
}
