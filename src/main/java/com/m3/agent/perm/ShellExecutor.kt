/*
 * MainActivity keys the three implementations by permissionLevel.name. hasPermission answers at
 * once and requestPermission answers through its callback. Commands run as suspend calls that
 * return either a finished CommandResult or a running ShellProcess.
 */
package com.m3.agent.perm

/** 某一权限层级的 shell 执行器：一次性命令与常驻进程。 */
interface ShellExecutor {
    val permissionLevel: AndroidPermissionLevel

    fun initialize()
    fun isAvailable(): Boolean
    fun hasPermission(): PermissionStatus
    fun requestPermission(onResult: (granted: Boolean) -> Unit)

    suspend fun executeCommand(command: String, identity: ShellIdentity = ShellIdentity.DEFAULT): CommandResult
    suspend fun startProcess(command: String): ShellProcess

    data class PermissionStatus(val granted: Boolean, val reason: String) {
        companion object {
            fun granted() = PermissionStatus(true, "")
            fun denied(reason: String) = PermissionStatus(false, reason)
        }
    }

    data class CommandResult(val success: Boolean, val stdout: String, val stderr: String, val exitCode: Int)
}
