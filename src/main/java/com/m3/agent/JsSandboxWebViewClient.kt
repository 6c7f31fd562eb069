/*
 * Runs a code string in the page once it finishes loading and hands the outcome to finishJsSandbox
 * as JSON text with ok, result, error and logs fields. The injected wrapper records console
 * output, evaluates the code and serializes everything inside the page, so the Kotlin side only
 * unquotes the returned string.
 */
package com.m3.agent

import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import org.json.JSONTokener

/**
 * JS 沙箱：页面加载完后把 code 包进 eval 执行，捕获 console 输出（保留最后 30 条），
 * 以 JSON（ok/result/error/logs）交给 finishJsSandbox。
 */
class JsSandboxWebViewClient(
    private val code: String,
    private val done: Ref.BooleanRef,
    private val activity: MainActivity,
    private val webView: WebView,
    private val cbId: String
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // JSONObject.quote turns the code into a JS string literal, so eval receives it verbatim.
        // Recorded console calls still reach the original methods. An undefined result becomes
        // "undefined" and non-strings go through JSON.stringify. A thrown error reports its stack
        // when it has one.
        val wrapped = "(function(){var logs=[];['log','warn','error','info'].forEach(function(k){var o=console[k];console[k]=function(){try{logs.push(k+': '+Array.prototype.slice.call(arguments).map(function(x){try{return typeof x==='string'?x:JSON.stringify(x)}catch(e){return String(x)}}).join(' '))}catch(e){};o.apply(console,arguments)}});var out={ok:true,result:''};try{var r=eval(${JSONObject.quote(code)});out={ok:true,result:(r===undefined?'undefined':(typeof r==='string'?r:JSON.stringify(r)))};}catch(e){out={ok:false,error:String(e&&e.stack||e)}};return JSON.stringify({ok:out.ok,result:out.result||'',error:out.error||'',logs:logs.slice(-30)});})()"
        view?.let {
            try {
                it.evaluateJavascript(wrapped) { raw ->
                    val result = when {
                    // The wrapper returns a string, so the callback receives it JSON-encoded: a
                    // quoted, escaped "{\"ok\":true}" becomes {"ok":true}. If that parse fails,
                    // the raw text is passed on.
                    raw != null && raw.startsWith("\"") -> try { JSONTokener(raw).nextValue().toString() } catch (e: Exception) { raw }
                    else -> raw ?: ""
                }
                    finishJsSandbox(done, activity, webView, cbId, result)
                }
            } catch (e: Exception) {
                // Only a failure of the evaluateJavascript call itself lands here, because errors
                // inside the script are already caught by the wrapper.
                finishJsSandbox(done, activity, webView, cbId, "{\"ok\":false,\"error\":${JSONObject.quote(e.message ?: "执行异常")}}")
            }
        }
    }
}
