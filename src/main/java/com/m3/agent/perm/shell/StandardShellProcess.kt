/*
 * Starts one OS process when constructed and exposes it as a ShellProcess. Output arrives as two
 * flows of lines read on the IO dispatcher, each ending when its stream ends or fails, and
 * isAlive, destroy and waitFor all act on that same process.
 */
package com.m3.agent.perm.shell

import com.m3.agent.perm.ShellProcess
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

internal class StandardShellProcess(command: String) : ShellProcess {

    /**
     * Any of these characters anywhere in the command, even inside quotes, sends it through sh -c.
     */
    private val process: Process = if (command.contains('|') ||
        command.contains('&') ||
        command.contains('>') ||
        command.contains('<') ||
        command.contains(';')
    ) {
        Runtime.getRuntime().exec(arrayOf("sh", "-c", command))
    } else {
        // Runtime.exec(String) splits the command on white space and does not honour quotes.
        Runtime.getRuntime().exec(command)
    }

    override val stdout: Flow<String> = callbackFlow {
        try {
            BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    send(line!!)
                }
            }
        } catch (e: Exception) {
            // Stream closed
        }
        close()
        // Close ends the flow once the stream is drained, and callbackFlow still requires
        // awaitClose before its block returns.
        awaitClose { }
    }.flowOn(Dispatchers.IO)

    override val stderr: Flow<String> = callbackFlow {
        try {
            BufferedReader(InputStreamReader(process.errorStream)).use { reader ->
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    send(line!!)
                }
            }
        } catch (e: Exception) {
            // Stream closed
        }
        close()
        awaitClose { }
    }.flowOn(Dispatchers.IO)

    override val isAlive: Boolean get() = process.isAlive

    override fun destroy() {
        process.destroy()
    }

    override suspend fun waitFor(): Int = withContext(Dispatchers.IO) {
        process.waitFor()
    }
}
