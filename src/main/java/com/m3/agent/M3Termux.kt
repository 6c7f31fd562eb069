/*
 * Runs a bash command in the Termux app through its RunCommandService and reports the output to a
 * callback. run stores the callback as the single waiter together with its id, starts the service
 * with a broadcast PendingIntent carrying that id, and schedules a timeout on the main looper.
 * When the result broadcast arrives, onResult builds a stdout/stderr/exit JSON and gives it to the
 * waiter if the ids match. Whichever path clears the waiter first is the one that calls it.
 */
package com.m3.agent

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

// 调官方 Termux 跑 bash：走 RunCommandService，结果经 PendingIntent 广播的 bundle 回来。
// 需要 Termux 里 allow-external-apps=true，并授予 com.termux.permission.RUN_COMMAND。
// 同一时间只挂一个 waiter（单飞）；超时未回则报错。
object M3Termux {
    private const val SERVICE = "com.termux.app.RunCommandService"
    const val ACTION = "com.m3.agent.TERMUX_RESULT"
    const val EXTRA_BUNDLE = "com.termux.RUN_COMMAND_RESULT_BUNDLE"
    private const val EXTRA_ID = "m3id"
    /**
     * Non-null while a command is outstanding; run refuses new commands until a result, a timeout
     * or a start failure clears it.
     */
    @Volatile private var waiter: ((String) -> Unit)? = null
    /**
     * Pairs the waiter with its run id, so stale timers and late results can be told apart from
     * the current run.
     */
    @Volatile private var waiterId: String = ""
    private val handler = Handler(Looper.getMainLooper())

    /** "ok:已安装" / "ERR:原因"。仅查，不申权。 */
    fun status(ctx: Context): String {
        val pm = ctx.packageManager
        val launch = pm.getLaunchIntentForPackage("com.termux")
            ?: return "ERR:未安装 Termux（去装 com.termux；装完在 Termux 里 allow-external-apps=true）"
        val svc = ComponentName("com.termux", SERVICE)
        return try {
            pm.getServiceInfo(svc, 0)
            "ok:Termux 已安装（${launch.component?.packageName ?: "com.termux"}）"
        } catch (e: Exception) {
            "ERR:Termux 版本太旧，不支持 RUN_COMMAND（升到 0.118+）"
        }
    }

    /** status 以 ok 开头即可用。 */
    fun isAvailable(ctx: Context): Boolean = status(ctx).startsWith("ok")

    /** 异步跑 cmd（bash -lc，后台执行），bundle 回结果触发 cb；超时 err。 */
    fun run(ctx: Context, cmd: String, timeoutMs: Long, id: String, cb: (String) -> Unit) {
        // Blank commands are rejected before any state changes.
        if (cmd.isBlank()) { cb("ERR:cmd 不能为空"); return }
        if (waiter != null) { cb("ERR:Termux 已有命令在跑，等它结束再发（单飞）"); return }
        waiter = cb; waiterId = id
        // The request code is id.hashCode(), so ids with different hashes get separate
        // PendingIntents, while equal hashes share one whose extras FLAG_UPDATE_CURRENT replaces.
        // FLAG_MUTABLE lets Termux add its result bundle to the broadcast.
        val pi = PendingIntent.getBroadcast(
            ctx, id.hashCode(),
            Intent(ACTION).setPackage(ctx.packageName).putExtra(EXTRA_ID, id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        val intent = Intent().apply {
            component = ComponentName("com.termux", SERVICE)
            // bash -lc runs cmd as a login shell in the Termux home directory, in the background,
            // without opening a terminal session.
            putExtra("com.termux.RUN_COMMAND_PATH", "/data/data/com.termux/files/usr/bin/bash")
            putExtra("com.termux.RUN_COMMAND_ARGUMENTS", arrayOf("-lc", cmd))
            putExtra("com.termux.RUN_COMMAND_WORKDIR", "/data/data/com.termux/files/home")
            putExtra("com.termux.RUN_COMMAND_BACKGROUND", true)
            putExtra("com.termux.RUN_COMMAND_SESSION_ACTION", "0")
            putExtra("com.termux.RUN_COMMAND_PENDING_INTENT", pi)
        }
        try {
            // If startService throws, no result will ever arrive, so both catch branches clear the
            // waiter before reporting.
            ctx.startService(intent)
        } catch (e: SecurityException) {
            waiter = null
            return cb("ERR:没有 com.termux.permission.RUN_COMMAND 权限（adb shell pm grant com.m3.agent.debug com.termux.permission.RUN_COMMAND，或系统设置里给）")
        } catch (e: Exception) {
            waiter = null
            return cb("ERR:调不起 Termux：${e.message}（确认 allow-external-apps=true）")
        }
        // The timer waits timeoutMs clamped to 3–300 s. For example, 500 ms waits 3 s and 600000
        // ms waits 300 s. It acts only if this same run is still waiting, so a finished run's
        // timer does nothing.
        handler.postDelayed({
            val w = waiter
            if (w != null && waiterId == id) {
                waiter = null
                w("ERR:Termux 执行超时（${timeoutMs / 1000}s）；命令可能还在跑，或没开 allow-external-apps")
            }
        }, timeoutMs.coerceIn(3000L, 300000L))
    }

    /** Receiver 收结果 → 组结果 JSON → 交 waiter（或兜底回调）。 */
    fun onResult(intent: Intent?, cb: (String, String) -> Unit) {
        // A missing bundle still yields JSON, with exit -1 and an explanatory stderr. A bundle
        // lacking exit_code also reports -1.
        val b = intent?.getBundleExtra(EXTRA_BUNDLE)
        val out = if (b != null) {
            JSONObject().put("stdout", b.getString("stdout") ?: "")
                .put("stderr", b.getString("stderr") ?: "")
                .put("exit", b.getInt("exit_code", -1)).toString()
        } else {
            JSONObject().put("stdout", "").put("stderr", "（Termux 没回结果；确认 allow-external-apps / 权限）").put("exit", -1).toString()
        }
        // The id comes from the result intent: a result that is not the waiting command's (one that
        // arrives after its timeout) goes to cb with its own id, and the waiter keeps waiting.
        val id = intent?.getStringExtra(EXTRA_ID).orEmpty()
        val fn = waiter
        if (fn == null || id != waiterId) return cb(id, out)
        // The waiter is cleared before the call, so the pending timer finds no matching waiter and
        // stays silent.
        waiter = null; waiterId = ""
        fn(out)
    }
}
