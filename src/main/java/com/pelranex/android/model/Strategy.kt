package com.pelranex.android.model

/**
 * One preset. Each args entry is a separate argument token, for example "--ttl" then "8".
 */
data class Strategy(
    val id: String, val name: String, val description: String, val args: List<String>
)
