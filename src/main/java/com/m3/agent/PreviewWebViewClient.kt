/*
 * Adds page-level error reporting to the preview WebView. After each load, uncaught errors and
 * unhandled promise rejections are rewritten as console.error calls, and failed resource loads go
 * straight into PreviewState's error list.
 */
package com.m3.agent

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * 预览 WebView：加载完注入 error/unhandledrejection 监听（转成 console.error），加载失败记入 PreviewState。
 */
class PreviewWebViewClient : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // The listeners are attached only after loading finishes, so they miss errors thrown
        // earlier. Their console.error output reaches PreviewState only through a WebChromeClient
        // such as PreviewChromeClient.
        view?.evaluateJavascript("window.addEventListener('error',function(e){console.error('JSERR '+e.message+' @'+(e.filename||'')+':'+e.lineno)});window.addEventListener('unhandledrejection',function(e){console.error('REJECT '+((e.reason&&e.reason.message)||e.reason))});", null)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)

        // A missing url or description becomes an empty string, so the entry is always recorded.
        PreviewState.pushError("加载失败 ${request?.url?.toString() ?: ""} ${error?.description ?: ""}")
    }
}
