package com.m3.agent.perm

import java.io.File

/**
 * 解析 su 二进制的绝对路径. 优先用调用方传入值,
 * 否则按常见位置探测; 都找不到回落到 "su" 交由 PATH 查找.
 * 探测结果会被缓存.
 */
object SuResolver {
    @Volatile private var cached: String? = null

    private val CANDIDATES = arrayOf(
        "/system/bin/su",
        "/system/xbin/su",
        "/sbin/su",
        "/su/bin/su",
        "/vendor/bin/su",
    )

    fun resolve(): String {
        cached?.let { return it }
        synchronized(this) {
            // Re-check under the lock so only one thread probes; others reuse its result.
            cached?.let { return it }
            // The fallback "su" is cached too, so the disk is never probed again.
            val path = CANDIDATES.firstOrNull { File(it).exists() } ?: "su"
            cached = path
            return path
        }
    }

    /** 配置值优先; 空白 / null / 字面 "su" 路径视为未指定, 走探测. */
    fun resolve(configured: String?): String {
        val c = configured?.trim().orEmpty()
        return if (c.isNotEmpty() && c != "su") c else resolve()
    }
}
