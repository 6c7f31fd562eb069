/*
 * Ties AccessibilityShellExecutor's service reference to this service's lifetime. The reference is
 * set once the system connects the service and cleared before the base onDestroy runs, while
 * accessibility events and interrupts are ignored.
 */
package com.m3.agent

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import com.m3.agent.perm.shell.AccessibilityShellExecutor

/** 无障碍服务：连上后把自己交给 AccessibilityShellExecutor，断开时撤回。 */
class M3AccessService : AccessibilityService() {
    public override fun onServiceConnected() {
        super.onServiceConnected()
        AccessibilityShellExecutor.setAccessibilityService(this)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    override fun onDestroy() {
        AccessibilityShellExecutor.setAccessibilityService(null)
        super.onDestroy()
    }
}
