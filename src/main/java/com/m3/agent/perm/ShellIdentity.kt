package com.m3.agent.perm

/** 以哪个身份执行命令；目前只有默认身份。 */
enum class ShellIdentity { DEFAULT }
