package com.m3.agent.perm

/** Shell 执行器的权限层级：普通进程 / 无障碍服务 / su。 */
enum class AndroidPermissionLevel { STANDARD, ACCESSIBILITY, ROOT }
