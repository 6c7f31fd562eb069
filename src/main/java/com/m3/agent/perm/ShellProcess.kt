/*
 * MainActivity collects both flows to completion before calling waitFor.
 */
package com.m3.agent.perm

import kotlinx.coroutines.flow.Flow

/** 一个在跑的 shell 进程：按行输出 stdout/stderr。 */
interface ShellProcess {
    val stdout: Flow<String>
    val stderr: Flow<String>
    val isAlive: Boolean
    fun destroy()
    suspend fun waitFor(): Int
}
