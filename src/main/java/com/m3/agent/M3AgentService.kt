/*
 * Keeps a long-running agent task alive as a foreground service that shows a progress notification
 * and holds a partial wake lock. Callers use update to start the service or refresh its text, and
 * stop to end it. Both send an intent through the same start path, and onStartCommand branches on
 * its action. The shared running flag is set on every non-stop start and cleared on stop and
 * destroy, so other code can check whether a task is active. The wake lock is created lazily and
 * released in onDestroy.
 */
package com.m3.agent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

class M3AgentService : Service() {

    companion object {
        private const val CHANNEL_ID = "m3_agent"
        private const val NOTIF_ID = 9010
        private const val EXTRA_TEXT = "text"
        const val ACTION_STOP = "com.m3.agent.AGENT_STOP"
        /**
         * Visible across threads. It is true only between a non-stop start command and the next
         * stop or destroy.
         */
        val running = AtomicBoolean(false)

        /** 任务开始：拉起（或更新）前台服务并持有唤醒锁。 */
        fun update(ctx: Context, text: String) {
            val i = Intent(ctx, M3AgentService::class.java).putExtra(EXTRA_TEXT, text)
            // Any failure to start is logged and swallowed, so the caller cannot tell whether the
            // service came up.
            try { ctx.startForegroundService(i) } catch (e: Exception) { Log.w("M3Agent", "保活启动失败: ${e.message}") }
        }

        /** 任务结束：停止服务、撤下通知、释放唤醒锁。 */
        fun stop(ctx: Context) {
            val i = Intent(ctx, M3AgentService::class.java).setAction(ACTION_STOP)
            // Stopping goes through startService so that onStartCommand receives ACTION_STOP and
            // tears down in order.
            try { ctx.startService(i) } catch (e: Exception) { /* 服务未在 */ }
        }

        private fun ensureChannel(ctx: Context) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Because of the null check, later edits to the name or description never reach a
            // channel that already exists.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                val ch = NotificationChannel(CHANNEL_ID, "Agent 运行中",
                    NotificationManager.IMPORTANCE_LOW).apply {
                    description = "任务执行期间的进度提示"
                    setShowBadge(false)
                }
                nm.createNotificationChannel(ch)
            }
        }

        private fun build(ctx: Context, text: String): Notification {
            // Tapping the notification opens MainActivity. Request code 0 with FLAG_UPDATE_CURRENT
            // means every build reuses one PendingIntent.
            val open = PendingIntent.getActivity(ctx, 0,
                Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            return Notification.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("M3 Agent 执行中")
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build()
        }
    }

    /**
     * Null until the first acquire and again after release. It is kept across start commands.
     */
    private var lock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            // The flag is cleared before the notification is removed, so observers never see
            // running true without a service.
            running.set(false)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // When the system restarts a sticky service the intent is null, so the default text is
        // shown then.
        val text = intent?.getStringExtra(EXTRA_TEXT)?.takeIf { it.isNotBlank() } ?: "正在执行任务"
        startForeground(NOTIF_ID, build(this, text))
        running.set(true)
        // Every update re-acquires, which restarts the 30-minute window.
        acquire()
        return START_STICKY                            // 被杀后由系统重启
    }

    override fun onDestroy() {
        running.set(false)
        release()
        super.onDestroy()
    }

    // 持有部分唤醒锁，单次最长 30 分钟
    private fun acquire() {
        // Only one lock object exists per service instance. Because it is not reference-counted,
        // many acquires from repeated updates are undone by a single release.
        if (lock == null) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "m3:agent").apply {
                setReferenceCounted(false)
            }
        }
        try { lock?.acquire(30 * 60 * 1000L) } catch (_: Exception) {}
    }

    private fun release() {
        // After the timeout expires the lock may no longer be held, so release is called only
        // while it is. Clearing the field lets a later acquire build a new lock.
        try { if (lock?.isHeld == true) lock?.release() } catch (_: Exception) {}
        lock = null
    }
}
