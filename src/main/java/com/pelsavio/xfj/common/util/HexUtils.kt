package com.pelsavio.xfj.common.util

/**
 * 命令中的十六进制数值
 */
object HexUtils {

    /** 0..255 → two hex digits, upper case: 13 → "0D" */
    fun integerToHexString(value: Int): String = String.format("%02X", value and 0xFF)

    /** two hex digits → the signed byte they encode: "0D" → 13 */
    fun hexStringToByte(hex: String?): Byte = (hex ?: "00").trim().toInt(16).toByte()
}
