package com.m3.agent.perm.shell

import com.m3.agent.perm.ShellProcess
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import kotlin.io.use
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/** 流的逐行输出；流被关掉（进程被杀）时就此结束。 */
internal fun fileStreamFlow(input: InputStream): Flow<String> = flow {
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
    /**
     * su starts at construction; the command is written in init right after.
     */
    private val process = Runtime.getRuntime().exec(suCommand)

    /**
     * The trailing exit ends the su session and use then closes stdin, so waitFor can return once
     * the command finishes.
     */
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
