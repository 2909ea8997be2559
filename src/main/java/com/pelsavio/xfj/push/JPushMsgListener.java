/*
 * Callback for device-share pushes, receiving the msgId that JPushReceiver extracts.
 */
package com.pelsavio.xfj.push;

public interface JPushMsgListener {
    void deviceShare(String msgId);
}
