/*
 * Keeps process-wide data in one top-level HashMap, with add, get and remove overloads for String,
 * enum and Int keys. Entries stay until removed. Keys of different types never collide, because
 * "1" and 1 are not equal.
 */
package org.ralvanix.di.hybrid.core.util

import java.util.HashMap

private val mDataMap: HashMap<Any, Any> = HashMap()

/**
 * 添加数据
 */
fun addData(key: String, value: Any) {
    mDataMap[key] = value
}
fun addData(key: Enum<*>, value: Any) {
    mDataMap[key] = value
}
fun addData(key: Int, value: Any) {
    mDataMap[key] = value
}

/**
 * 获取数据
 */
fun <T> getData(key: String): T? {
    // The cast to T is unchecked, so a wrong type fails with ClassCastException where the result
    // is used, not here.
    return mDataMap[key] as T?
}
fun <T> getData(key: Enum<*>): T? {
    return mDataMap[key] as T?
}
fun <T> getData(key: Int): T? {
    return mDataMap[key] as T?
}

/**
 * 移除数据
 */
fun removeData(key: String) {
    mDataMap.remove(key)
}
fun removeData(key: Enum<*>) {
    mDataMap.remove(key)
}
fun removeData(key: Int) {
    mDataMap.remove(key)
}
