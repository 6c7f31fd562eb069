/*
 * Stand-in for Termux, another app that is not rebuilt here. install() puts com.termux, with a
 * launcher activity and com.termux.app.RunCommandService, in Robolectric's package manager;
 * runCommand() really runs a RUN_COMMAND intent on this machine (Termux's
 * /data/data/com.termux/files paths mapped to this machine's /usr and a temporary home) and sends
 * stdout, stderr and exit_code back through the intent's PendingIntent.
 */
package com.termux

import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import org.robolectric.Shadows.shadowOf

/**
 * Makes Termux look installed and answers RUN_COMMAND intents by running real local processes.
 */
object TermuxStandIn {
    private const val FILES = "/data/data/com.termux/files"
    private val home: File by lazy { Files.createTempDirectory("termux-home").toFile() }

    fun install(app: Application) {
        val pm = shadowOf(app.packageManager)
        val main = ComponentName("com.termux", "com.termux.app.TermuxActivity")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        pm.addServiceIfNotPresent(ComponentName("com.termux", "com.termux.app.RunCommandService"))
    }

    private fun local(path: String): String = when {
        path.startsWith("$FILES/home") -> home.path + path.removePrefix("$FILES/home")
        path.startsWith("$FILES/usr/") -> path.removePrefix(FILES)
        else -> path
    }

    /**
     * Unlike Termux, this checks no RUN_COMMAND permission and runs the process on the calling
     * thread, blocking until it exits.
     */
    fun runCommand(ctx: Context, intent: Intent) {
        val argv = listOf(local(intent.getStringExtra("com.termux.RUN_COMMAND_PATH").orEmpty())) +
            intent.getStringArrayExtra("com.termux.RUN_COMMAND_ARGUMENTS").orEmpty()
        val dir = File(local(intent.getStringExtra("com.termux.RUN_COMMAND_WORKDIR") ?: "$FILES/home"))
        val pb = ProcessBuilder(argv).directory(dir)
        pb.environment()["HOME"] = home.path
        val p = pb.start()
        val err = CompletableFuture.supplyAsync { p.errorStream.bufferedReader().readText() }
        val out = p.inputStream.bufferedReader().readText()
        val result = Bundle().apply {
            putInt("exit_code", p.waitFor())
            putString("stdout", out)
            putString("stderr", err.get())
        }
        @Suppress("DEPRECATION")
        val pi = intent.getParcelableExtra<PendingIntent>("com.termux.RUN_COMMAND_PENDING_INTENT") ?: return
        pi.send(ctx, 0, Intent().putExtra("com.termux.RUN_COMMAND_RESULT_BUNDLE", result))
    }
}
