/*
 * DiConvert fills this from the body and DiRestful then sets the headers. The helper methods only
 * compare code, so an error answer that fills status but leaves code at 0 matches none of them.
 */
package org.ralvanix.di.library.restful

/**
 * The answer envelope: code/msg/data on business answers, status/errorType/errorMsg/path on
 * server errors. headers holds the HTTP response headers, looked up without regard to case.
 */
class DiResponse<T> {

    companion object {
        const val SUCCESS = 200
        const val REPEAT_BIND = 4001
        const val DEVICE_NO_EXIST = 4002
        const val DEVICE_OFFLINE = 4003
        const val DEVICE_EXIST_GROUP = 4005
    }

    var code: Int = 0
    var msg: String? = null
    var data: T? = null
    var rawData: String? = null
    var timestamp: Long = 0
    var path: String? = null
    var status: Int = 0
    var errorType: String? = null
    var errorMsg: String? = null
    /**
     * Empty until DiRestful replaces it after conversion with a map whose lookups ignore case.
     */
    var headers: Map<String, String> = emptyMap()

    fun successful(): Boolean = code == SUCCESS

    fun repeatBind(): Boolean = code == REPEAT_BIND

    fun deviceNoExist(): Boolean = code == DEVICE_NO_EXIST

    fun deviceOffline(): Boolean = code == DEVICE_OFFLINE

    fun deviceExistGroup(): Boolean = code == DEVICE_EXIST_GROUP
}
