/*
 * Write callback whose success and failure handlers are both empty, so writes using it report
 * nothing back.
 */
package com.pelsavio.xfj.device.add

import org.ralvanix.di.ble.fastble.callback.BleWriteCallback
import org.ralvanix.di.ble.fastble.exception.BleException

class WriteHostCallback : BleWriteCallback() {
    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {

    }

    override fun onWriteFailure(exception: BleException) {
    }
}
