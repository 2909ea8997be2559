/*
 * Holds the getConfig response: update info plus a list of config entries.
 */
package com.pelsavio.xfj.profile.model

data class AppConfig(
    val upInfo: UpInfo,
    val configInfo: List<ConfigInfo>
) {
    /**
     * v1, v2 and v3 have no defaults, so they must always be supplied.
     */
    data class UpInfo(
        val url: String = "",
        val desc: String = "",
        val v1: String,
        val v2: String,
        val v3: String,
        val updateTime: String = ""
    )

    /**
     * Only sort lacks a default.
     */
    data class ConfigInfo(
        val key: String = "",
        val value: String = "",
        val module: String = "",
        val sort: Int,
        val name: String = "",
        val desc: String = ""
    )
}
