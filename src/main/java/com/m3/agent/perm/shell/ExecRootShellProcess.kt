/*
 * Runs commands as root by starting the resolved su binary, writing the command and then "exit" to
 * its stdin, and reading its stdout and stderr as line flows. RootShellExecutor creates one
 * ExecRootShellProcess per call. executeCommand drains both streams and waits for the exit code,
 * while startProcess hands the live process to the caller. Root is checked by running `id` the
 * same way and looking for uid=0, so isAvailable, hasPermission and requestPermission each spawn
 * an su process and block the calling thread.
 */
package com.m3.agent.perm.shell

import com.m3.agent.perm.AndroidPermissionLevel
import com.m3.agent.perm.ShellExecutor
import com.m3.agent.perm.ShellIdentity
import com.m3.agent.perm.ShellProcess
import com.m3.agent.perm.SuResolver
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.toList

/** 流的逐行输出；流被关掉（进程被杀）时就此结束。 */
internal fun fileStreamFlow(input: InputStream): Flow<String> = flow {
    // An IOException ends the flow quietly, so destroying the process gives a normally completed
    // flow holding the lines read so far.
    try {
        input.bufferedReader().useLines { lines -> lines.forEach { emit(it) } }
    } catch (_: IOException) {
        // Stream closed
    }
}.flowOn(Dispatchers.IO)

/**
 * 一次性执行 su 命令：启动 su 进程，写入命令后发送 exit。
 */
private class ExecRootShellProcess(suCommand: Array<String>, command: String) : ShellProcess {
    // The process starts in the constructor, so an exec failure throws from construction.
    private val process = Runtime.getRuntime().exec(suCommand)

    // use closes stdin after writing, so the shell sees end of input right after the exit line.
    init {
        // 写入命令并关闭输入流
        BufferedWriter(OutputStreamWriter(process.outputStream, Charsets.UTF_8), 8192).use { w ->
            w.write(command)
            w.newLine()
            w.flush()
            // 发送退出命令结束 shell 会话
            w.write("exit")
            w.newLine()
            w.flush()
        }
    }

    // Collecting wraps this same stream in a reader and closes it, so a second collection reads an
    // already closed stream.
    override val stdout: Flow<String> = fileStreamFlow(process.inputStream)

    override val stderr: Flow<String> = fileStreamFlow(process.errorStream)

    override val isAlive: Boolean get() = process.isAlive

    override fun destroy() {
        process.destroy()
    }

    override suspend fun waitFor(): Int = withContext(Dispatchers.IO) {
        process.waitFor()
    }
}

/**
 * Root 层级 Shell 执行器：命令经 su（[SuResolver.resolve] 解析 configured）执行。
 */
class RootShellExecutor(configured: String? = null) : ShellExecutor {
    /**
     * The su path is resolved once, when the executor is built.
     */
    private val su = SuResolver.resolve(configured)

    override val permissionLevel = AndroidPermissionLevel.ROOT

    override fun initialize() { /* no-op */ }

    override fun isAvailable(): Boolean = hasPermission().granted

    /** Granted only when `id` through su answers uid=0. */
    override fun hasPermission(): ShellExecutor.PermissionStatus {
        // runBlocking holds the caller's thread until su exits.
        val result = runBlocking { executeCommand("id") }
        // Substring test: output like "uid=0(root) gid=0(root)" grants, while "uid=10123(u0_a123)"
        // denies.
        return if (result.stdout.contains("uid=0")) {
            ShellExecutor.PermissionStatus.granted()
        } else {
            // The reason shows stderr, or stdout when stderr is blank.
            ShellExecutor.PermissionStatus.denied("su did not give root: ${result.stderr.ifBlank { result.stdout }}")
        }
    }

    override fun requestPermission(onResult: (granted: Boolean) -> Unit) {
        onResult(hasPermission().granted)
    }

    override suspend fun executeCommand(command: String, identity: ShellIdentity): ShellExecutor.CommandResult =
        withContext(Dispatchers.IO) {
            try {
                val process = ExecRootShellProcess(arrayOf(su), command)
                // stderr is drained concurrently so a full stderr pipe cannot stall the process
                // while stdout is being read.
                val stderr = async { process.stderr.toList() }
                // This suspends until stdout ends, which follows the exit written in the
                // constructor.
                val stdout = process.stdout.toList()
                val code = process.waitFor()
                ShellExecutor.CommandResult(
                    success = code == 0,
                    stdout = stdout.joinToString("\n"),
                    stderr = stderr.await().joinToString("\n"),
                    exitCode = code,
                )
            } catch (e: Exception) {
                // Any exec or read failure becomes exit code -1 with the exception message in
                // stderr.
                ShellExecutor.CommandResult(
                    success = false,
                    stdout = "",
                    stderr = "Error: ${e.message}",
                    exitCode = -1,
                )
            }
        }

    /**
     * Exec failures propagate here; the caller owns the returned process and must wait for or
     * destroy it.
     */
    override suspend fun startProcess(command: String): ShellProcess =
        withContext(Dispatchers.IO) {
            ExecRootShellProcess(arrayOf(su), command)
        }
}
