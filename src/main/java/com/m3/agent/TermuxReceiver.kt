package com.m3.agent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** RunCommandService 的结果回执 Receiver（Termux 执行完 bundle 在此回来） */
class TermuxReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // The fallback is a no-op, so a result that no waiter takes is dropped.
        M3Termux.onResult(intent) { _, _ -> }
    }
}
