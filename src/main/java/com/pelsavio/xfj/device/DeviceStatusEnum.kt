/*
 * Nine single-character device status constants, with ordinals in declaration order.
 */
package com.pelsavio.xfj.device

enum class DeviceStatusEnum {
    优, 良, 轻, 中, 差, 重, 霜, 关, 离
}
