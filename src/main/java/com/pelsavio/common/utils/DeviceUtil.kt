/*
 * ANDROID_ID is read through AppGlobals' application, and an empty value counts as missing. The
 * fallback ID is stored, so later calls return the same one until the app's preferences are
 * cleared.
 */
package com.pelsavio.common.utils

import android.annotation.SuppressLint
import android.provider.Settings
import org.ralvanix.di.library.util.AppGlobals
import java.util.UUID

object DeviceUtil {
    private const val KEY_DEVICE_UUID = "device_uuid"

    /**
     * The system's ANDROID_ID; where there is none, a random UUID made once and kept in SPUtil.
     */
    @SuppressLint("HardwareIds")
    fun getDeviceID(): String {
        val androidId = AppGlobals.get()?.let {
            Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID)
        }
        if (!androidId.isNullOrEmpty()) return androidId
        var uuid = SPUtil.getString(KEY_DEVICE_UUID)
        if (uuid.isNullOrEmpty()) {
            // With the dashes removed this is 32 hex characters.
            uuid = UUID.randomUUID().toString().replace("-", "")
            SPUtil.putString(KEY_DEVICE_UUID, uuid)
        }
        return uuid
    }
}
