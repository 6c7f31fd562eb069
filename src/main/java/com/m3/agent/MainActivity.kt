/*
 * Hosts the page WebView and the M3 bridge object the page calls. Each bridge method either
 * returns a string at once or takes a cbId and answers later through deliver. File, git, backup,
 * M3Termux and assist calls go straight to their helper objects, while shell work runs on an IO
 * coroutine scope and running processes are kept under their cbId so shellStop can reach them.
 * Preview and sandbox WebViews are stacked in root above the page, and view work is posted to the
 * UI thread because bridge calls arrive on a WebView background thread.
 */
package com.m3.agent

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import com.m3.agent.perm.ShellExecutor
import com.m3.agent.perm.ShellProcess
import com.m3.agent.perm.shell.AccessibilityShellExecutor
import com.m3.agent.perm.shell.RootShellExecutor
import com.m3.agent.perm.shell.StandardShellExecutor
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 启动页：一个 WebView 载入 assets/index.html，页面经 M3 对象调各个工具，异步结果走 window.m3cb。 */
class MainActivity : Activity() {
    lateinit var webView: WebView
    private lateinit var root: FrameLayout
    private var preview: WebView? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** 每个 AndroidPermissionLevel 一个执行器，按层级名取。 */
    private val shells: Map<String, ShellExecutor> by lazy {
        // Built on the first bridge call that needs a shell, which comes after onCreate, so this
        // activity is a usable Context. lazy's default lock means each executor is initialized
        // once, and a name outside the enum, such as "NOPE", maps to null, which the bridge
        // answers with unknownLevel.
        listOf(StandardShellExecutor(this), AccessibilityShellExecutor(this), RootShellExecutor())
            .onEach { it.initialize() }.associateBy { it.permissionLevel.name }
    }
    /**
     * runProcess writes this map from IO threads and shellStop writes it from the bridge thread,
     * hence the concurrent map; an entry lives only from start until exit, so stopping a finished
     * id answers ERR.
     */
    private val processes = ConcurrentHashMap<String, ShellProcess>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // webView does not exist yet, so nothing is delivered here; the page picks up a pending
        // share or assist with assistTake instead.
        M3Assist.handle(this, intent)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(M3(), "M3")
        root = FrameLayout(this).apply { addView(webView) }
        setContentView(root)
        webView.loadUrl("file:///android_asset/index.html")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Once the activity is running, a new intent that M3Assist accepts is taken at once and
        // pushed to the page under the fixed id "assist", so a later assistTake returns an empty
        // string.
        if (M3Assist.handle(this, intent)) deliver("assist", M3Assist.take(this))
    }

    /** 预览 WebView 盖在页面上；返回键收起它。 */
    private fun showPreview(url: String) {
        // Created on the first call and reused afterwards, so later calls only show it and load
        // the new URL; its chrome client feeds the console entries that previewErrors and
        // previewLogs report.
        val view = preview ?: WebView(this).also {
            it.settings.javaScriptEnabled = true
            it.settings.allowFileAccess = true
            it.webViewClient = PreviewWebViewClient()
            it.webChromeClient = PreviewChromeClient()
            root.addView(it)
            preview = it
        }
        view.visibility = View.VISIBLE
        view.loadUrl(url)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val view = preview
        // Back first hides a visible preview and keeps the view for reuse; only when no preview is
        // showing does the activity handle back normally.
        if (view != null && view.visibility == View.VISIBLE) view.visibility = View.GONE else super.onBackPressed()
    }

    /** JS 沙箱：隐藏的 WebView 载入空白页，由 JsSandboxWebViewClient 执行；超时也只回一次。 */
    private fun runSandbox(code: String, cbId: String) {
        // One flag shared by the client's answer and the timeout below, so whichever reaches
        // finishJsSandbox first delivers and the other does nothing.
        val done = Ref.BooleanRef()
        val view = WebView(this)
        view.settings.javaScriptEnabled = true
        view.visibility = View.GONE
        view.webViewClient = JsSandboxWebViewClient(code, done, this, view, cbId)
        root.addView(view)
        view.loadUrl("about:blank")
        // Scheduled every time, even when the answer comes first, and the done flag turns the late
        // timer into a no-op; 10_000 / 1000 puts "10s" in the message.
        root.postDelayed({
            finishJsSandbox(done, this, view, cbId, "{\"ok\":false,\"error\":\"执行超时（${SANDBOX_TIMEOUT_MS / 1000}s）\"}")
        }, SANDBOX_TIMEOUT_MS)
    }

    /** 常驻进程：每行输出 {stream, line}，结束时 {exit}，都交给 cbId。 */
    private suspend fun runProcess(shell: ShellExecutor, command: String, cbId: String) {
        // A start failure becomes one ERR string on cbId, with no {exit} message and nothing
        // stored in processes.
        val process = try { shell.startProcess(command) } catch (e: Exception) { return deliver(cbId, "ERR:进程启动失败：${e.message}") }
        processes[cbId] = process
        // coroutineScope returns only when both collectors finish, so every output line is
        // delivered before {exit}, though stdout and stderr lines may interleave.
        coroutineScope {
            launch { process.stdout.collect { deliver(cbId, JSONObject().put("stream", "stdout").put("line", it).toString()) } }
            launch { process.stderr.collect { deliver(cbId, JSONObject().put("stream", "stderr").put("line", it).toString()) } }
        }
        deliver(cbId, JSONObject().put("exit", process.waitFor()).toString())
        processes.remove(cbId)
    }

    /** 把异步结果交给页面：window.m3cb(cbId, result)，在 UI 线程执行。 */
    fun deliver(cbId: String, result: String) = runOnUiThread {
        webView.evaluateJavascript("window.m3cb(${JSONObject.quote(cbId)},${JSONObject.quote(result)})", null)
    }

    companion object {
        private const val SANDBOX_TIMEOUT_MS = 10_000L
    }

    /** 页面里的 M3 对象。 */
    inner class M3 {
        private val ctx get() = this@MainActivity

        @JavascriptInterface fun fsList(path: String) = M3Workspace.list(ctx, path)
        @JavascriptInterface fun fsRead(path: String) = M3Workspace.read(ctx, path)
        @JavascriptInterface fun fsReadPaged(path: String, offset: Int, limit: Int) = M3Workspace.readPaged(ctx, path, offset, limit)
        @JavascriptInterface fun fsWrite(path: String, text: String) = M3Workspace.write(ctx, path, text)
        @JavascriptInterface fun fsAppend(path: String, text: String) = M3Workspace.append(ctx, path, text)
        @JavascriptInterface fun fsEdit(path: String, old: String, new: String) = M3Workspace.edit(ctx, path, old, new)
        @JavascriptInterface fun fsDelete(path: String) = M3Workspace.delete(ctx, path)
        @JavascriptInterface fun fsGrep(pattern: String, path: String) = M3Workspace.grep(ctx, pattern, path)
        @JavascriptInterface fun fsGlob(pattern: String) = M3Workspace.glob(ctx, pattern)
        @JavascriptInterface fun fetch(url: String) = M3Workspace.fetch(ctx, url)
        @JavascriptInterface fun git(op: String, arg: String, arg2: String) = M3Git.run(ctx, op, arg, arg2)
        @JavascriptInterface fun backupExport(stateJson: String) = M3Backup.export(ctx, stateJson)
        @JavascriptInterface fun backupList() = M3Backup.list(ctx)
        @JavascriptInterface fun backupRestore(name: String) = M3Backup.restore(ctx, name)
        @JavascriptInterface fun backupReadState() = M3Backup.readState(ctx)
        @JavascriptInterface fun termuxStatus() = M3Termux.status(ctx)
        @JavascriptInterface fun termuxRun(cmd: String, timeoutMs: Long, cbId: String) =
            M3Termux.run(ctx, cmd, timeoutMs, cbId) { deliver(cbId, it) }
        @JavascriptInterface fun assistTake() = M3Assist.take(ctx)
        @JavascriptInterface fun agentUpdate(text: String) = M3AgentService.update(ctx, text)
        @JavascriptInterface fun agentStop() = M3AgentService.stop(ctx)
        @JavascriptInterface fun previewOpen(path: String): String {
            // Anything that does not resolve to an existing file inside the workspace, such as
            // "../x.html" or a directory, gets ERR.
            val f = M3Workspace.absFile(ctx, path)?.takeIf { it.isFile } ?: return "ERR:文件不存在或不在工作区：$path"
            PreviewState.clear()
            // The view work is posted to the UI thread, and the reply returns without waiting for
            // the load.
            runOnUiThread { showPreview(Uri.fromFile(f).toString()) }
            return "ok:已打开预览 $path"
        }
        @JavascriptInterface fun previewErrors() = PreviewState.errors()
        @JavascriptInterface fun previewLogs() = PreviewState.logs()
        @JavascriptInterface fun previewClear() = PreviewState.clear()
        @JavascriptInterface fun jsRun(code: String, cbId: String) = runOnUiThread { runSandbox(code, cbId) }

        private fun shell(level: String) = shells[level]
        private fun unknownLevel(level: String) = "ERR:未知权限级别：$level（STANDARD/ACCESSIBILITY/ROOT）"

        @JavascriptInterface fun shellExec(level: String, command: String, cbId: String) {
            // An unknown level is still answered on cbId so the page's pending callback resolves.
            val shell = shell(level) ?: return deliver(cbId, unknownLevel(level))
            scope.launch {
                val r = shell.executeCommand(command)
                deliver(cbId, JSONObject().put("success", r.success).put("stdout", r.stdout)
                    .put("stderr", r.stderr).put("exitCode", r.exitCode).toString())
            }
        }
        @JavascriptInterface fun shellPermission(level: String): String {
            val status = (shell(level) ?: return unknownLevel(level)).hasPermission()
            return JSONObject().put("granted", status.granted).put("reason", status.reason).toString()
        }
        @JavascriptInterface fun shellRequest(level: String, cbId: String) {
            val shell = shell(level) ?: return deliver(cbId, unknownLevel(level))
            scope.launch { shell.requestPermission { deliver(cbId, JSONObject().put("granted", it).toString()) } }
        }
        @JavascriptInterface fun shellStart(level: String, command: String, cbId: String) {
            val shell = shell(level) ?: return deliver(cbId, unknownLevel(level))
            scope.launch { runProcess(shell, command, cbId) }
        }
        /**
         * Removing the entry before destroy makes a second stop for the same id answer ERR;
         * runProcess still delivers {exit} for the destroyed process.
         */
        @JavascriptInterface fun shellStop(cbId: String) =
            processes.remove(cbId)?.let { it.destroy(); "ok:已停止 $cbId" } ?: "ERR:没有在跑的进程：$cbId"
    }
}

/** JS 沙箱收尾：只有第一次生效——拆掉沙箱 WebView，把结果交给 cbId。 */
fun finishJsSandbox(done: Ref.BooleanRef, activity: MainActivity, webView: WebView, cbId: String, result: String) {
    if (done.element) return
    done.element = true
    (webView.parent as? ViewGroup)?.removeView(webView)
    webView.destroy()
    activity.deliver(cbId, result)
}
