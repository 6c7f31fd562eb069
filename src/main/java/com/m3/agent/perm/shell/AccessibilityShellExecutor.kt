/*
 * Reports whether the app's accessibility service is both enabled in system settings and
 * registered through the companion setter, and opens the accessibility settings screen when it is
 * not. It never runs commands. executeCommand always returns a failed result with exit code -1,
 * carrying either the denial reason or a message naming the command, and startProcess always
 * throws. Availability relies on one static service reference shared by all instances, so
 * setAccessibilityService must have been called with a non-null service and not cleared since.
 */
package com.m3.agent.perm.shell

import android.content.Context
import android.content.Intent
import com.m3.agent.M3AccessService
import com.m3.agent.perm.AndroidPermissionLevel
import com.m3.agent.perm.ShellExecutor
import com.m3.agent.perm.ShellIdentity
import com.m3.agent.perm.ShellProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 无障碍层级 Shell 执行器（兜底）。
 * accessibility service 本身无法直接执行 shell 命令，所以这个 executor 仅用作
 * 状态标记 + 引导用户开启无障碍服务。
 */
class AccessibilityShellExecutor(private val context: Context) : ShellExecutor {

    companion object {
        /**
         * Static and shared by every executor instance; it stays null until a service is
         * registered and goes back to null when null is passed.
         */
        private var accessibilityService: android.accessibilityservice.AccessibilityService? = null

        /** 注册 accessibility service 引用。 */
        fun setAccessibilityService(service: android.accessibilityservice.AccessibilityService?) {
            accessibilityService = service
        }
    }

    override val permissionLevel = AndroidPermissionLevel.ACCESSIBILITY

    override fun isAvailable(): Boolean {
        // accessibility 不直接执行 shell，所以 "有 shell" 的意义 = accessibility 开启
        return isAccessibilityServiceEnabled() && accessibilityService != null
    }

    override fun hasPermission(): ShellExecutor.PermissionStatus {
        // The settings check runs first, so a disabled service reports that reason even when the
        // reference is set.
        return if (!isAccessibilityServiceEnabled()) {
            ShellExecutor.PermissionStatus.denied("Accessibility service is not enabled")
        } else if (accessibilityService == null) {
            ShellExecutor.PermissionStatus.denied("Accessibility service reference is not set")
        } else {
            ShellExecutor.PermissionStatus.granted()
        }
    }

    override fun initialize() {
        // accessibility service 由系统管理，这里不需要额外初始化
    }

    override fun requestPermission(onResult: (granted: Boolean) -> Unit) {
        // Already available, so the callback reports granted without opening settings.
        if (isAvailable()) {
            onResult(true)
            return
        }
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the settings screen start from a context that is not an
            // Activity.
            val intent = Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            // Opening settings grants nothing by itself, so the result is false and the caller
            // must check again later.
            onResult(false)
        } catch (e: Exception) {
            // A failure to open settings also reports false rather than throwing.
            onResult(false)
        }
    }

    /** 检查 accessibility service 是否在系统设置中启用。 */
    private fun isAccessibilityServiceEnabled(): Boolean {
        // The setting is a colon-separated list of component names; null means none are enabled
        // and is treated as disabled.
        val enabledServices = android.provider.Settings.Secure.getString(
            context.contentResolver,
            android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        // With package "p" this is "p/com.m3.agent.M3AccessService", the fully qualified component
        // form.
        val serviceName = "${context.packageName}/${M3AccessService::class.java.name}"
        // Each list entry is compared exactly, ignoring case; the second test also accepts the
        // short ".M3AccessService" form anywhere in the list.
        return enabledServices.split(':').any {
            it.equals(serviceName, ignoreCase = true)
        } || enabledServices.contains("${context.packageName}/.M3AccessService")
    }

    /** Accessibility 本身不能执行 shell，这里返回错误。 */
    override suspend fun executeCommand(command: String, identity: ShellIdentity): ShellExecutor.CommandResult =
        withContext(Dispatchers.IO) {
            // accessibility 不支持直接执行 shell，返回提示
            val status = hasPermission()
            // Both branches fail; the permission status only chooses the stderr text.
            if (!status.granted) {
                ShellExecutor.CommandResult(
                    success = false,
                    stdout = "",
                    stderr = status.reason,
                    exitCode = -1
                )
            } else {
                // accessibility 开启但无法 shell，提示用户
                ShellExecutor.CommandResult(
                    success = false,
                    stdout = "",
                    stderr = "accessibility cannot run shell directly: $command",
                    exitCode = -1
                )
            }
        }

    /**
     * Always throws, so no process is ever returned.
     */
    override suspend fun startProcess(command: String): ShellProcess {
        withContext(Dispatchers.IO) {
            throw UnsupportedOperationException("accessibility executor does not support persistent process")
        }
    }
}
