package com.m3.agent.perm.shell

import android.content.Context
import com.m3.agent.perm.AndroidPermissionLevel
import com.m3.agent.perm.ShellExecutor
import com.m3.agent.perm.ShellIdentity
import com.m3.agent.perm.ShellProcess
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Standard (no-root) shell executor — delegates to ProcessBuilder over an `sh -c` wrapper when
 * the command contains shell operators. Uses merged stdout|stderr reading on a daemon thread
 * (bounded to MAX_OUTPUT) and destroys the process on timeout.
 */
class StandardShellExecutor(private val context: Context) : ShellExecutor {

    override fun initialize() { /* no-op */ }

    override val permissionLevel = AndroidPermissionLevel.STANDARD
    override fun isAvailable(): Boolean = true

    override fun hasPermission(): ShellExecutor.PermissionStatus =
        ShellExecutor.PermissionStatus.granted()

    override fun requestPermission(onResult: (Boolean) -> Unit) {
        onResult(true)
    }

    override suspend fun executeCommand(
        command: String,
        identity: ShellIdentity,
    ): ShellExecutor.CommandResult {
        // Only commands with an unquoted |, &, >, <, or ; go through sh -c; all others start
        // directly without a shell, split into words on white space as Runtime.exec does.
        return if (containsShellOperators(command)) {
            executeWithShell(command)
        } else {
            runMerged(command.trim().split(Regex("\\s+")).toTypedArray())
        }
    }

    private suspend fun executeWithShell(command: String): ShellExecutor.CommandResult {
        val result = runMerged(arrayOf("sh", "-c", command))
        // grep exits 1 when nothing matches, so this counts as success. The check is a substring
        // test, so any command containing "grep" that exits 1 is treated the same way.
        if (command.contains("grep") && result.exitCode == 1) {
            return result.copy(success = true)
        }
        return result
    }

    /**
     * Start [cmd], drain stdout|stderr on a daemon thread into a bounded buffer, wait up to
     * [COMMAND_TIMEOUT] s, and return the merged output. On timeout the process is destroyed
     * and the first 4000 buffered characters are returned with exit code -1; if starting the
     * process fails, the error message is returned with exit code -1.
     */
    private suspend fun runMerged(cmd: Array<out String>): ShellExecutor.CommandResult =
        withContext(Dispatchers.IO) {
            try {
                val process = ProcessBuilder(*cmd).redirectErrorStream(true).start()
                val sb = StringBuilder()
                // The merged stream is read off this coroutine so that waitFor below can enforce
                // the timeout while output keeps draining.
                val readerThread = Thread {
                    try {
                        BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                            val buf = CharArray(8192)
                            var total = 0
                            var n: Int
                            while (reader.read(buf).also { n = it } >= 0) {
                                // Reading continues past the cap so the child never blocks on a
                                // full pipe. The check runs before appending, so up to 8191 extra
                                // chars can land; 999,999 + 8192 is the worst case.
                                if (total < MAX_OUTPUT) {
                                    synchronized(sb) { sb.append(buf, 0, n) }
                                    total += n
                                }
                            }
                        }
                    } catch (_: Exception) {
                        // Process interrupted — whatever was buffered so far is returned below.
                    }
                }
                // As a daemon, a reader still blocked after the joins below cannot keep the
                // process alive.
                readerThread.isDaemon = true
                readerThread.start()
                val finished = process.waitFor(COMMAND_TIMEOUT, TimeUnit.SECONDS)
                if (!finished) {
                    process.destroy()
                    // destroy() does not wait for the reader; the 500 ms join only gives it a
                    // chance to finish.
                    readerThread.join(500)
                    ShellExecutor.CommandResult(
                        success = false,
                        stdout = synchronized(sb) { sb.toString() }.take(4000),
                        stderr = "timeout after $COMMAND_TIMEOUT s",
                        exitCode = -1,
                    )
                } else {
                    // The join waits for the tail of the output after exit. It is bounded, so
                    // output still unread after 1 s is not included.
                    readerThread.join(1000)
                    val code = process.exitValue()
                    ShellExecutor.CommandResult(
                        success = code == 0,
                        stdout = sb.toString(),
                        stderr = "",
                        exitCode = code,
                    )
                }
            } catch (e: Exception) {
                ShellExecutor.CommandResult(
                    success = false,
                    stdout = "",
                    stderr = "Error: ${e.message}",
                    exitCode = -1,
                )
            }
        }

    override suspend fun startProcess(command: String): ShellProcess =
        withContext(Dispatchers.IO) {
            StandardShellProcess(command)
        }

    private fun containsShellOperators(command: String): Boolean {
        // Covers |, &, >, <, ;, &&, || — tracking quoted spans so an operator inside '...' or
        // "..." doesn't spuriously trigger sh -c.
        var inSingleQuote = false
        var inDoubleQuote = false
        var escaped = false
        for (i in command.indices) {
            val c = command[i]
            when {
                // A backslash escapes only the next character, and escaped is reset at the end of
                // each pass. For example, a\|b returns false.
                c == '\\' && !escaped -> { escaped = true; continue }
                c == '\'' && !escaped && !inDoubleQuote -> { inSingleQuote = !inSingleQuote; continue }
                c == '"' && !escaped && !inSingleQuote -> { inDoubleQuote = !inDoubleQuote; continue }
                else -> {}
            }
            // Quote characters themselves are skipped by the continue statements above. So 'a|b'
            // and "a;b" return false.
            if (!inSingleQuote && !inDoubleQuote && !escaped) {
                when (c) {
                    '|', '&', '>', '<', ';' -> return true
                }
            }
            escaped = false
        }
        return false
    }

    companion object {
        private const val COMMAND_TIMEOUT = 30L
        private const val MAX_OUTPUT = 1_000_000
    }
}
