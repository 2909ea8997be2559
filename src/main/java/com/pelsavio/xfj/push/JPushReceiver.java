/*
 * Receives JPush custom messages, reads their JSON "msgType" field and turns each known type into
 * typed events. Device status and error payloads are parsed whole by Gson into model objects,
 * while online status, share, unbind and upgrade-progress messages pull single string fields. For
 * status, error, online and share types the registered listeners are called first, in registration
 * order, and then the same value is posted on a named DiDataBus channel. Unbind and upgrade
 * progress go only to the bus. The listener lists are static, so all receiver instances share one
 * registry, and the remaining overrides only log and defer to the SDK base class.
 */
package com.pelsavio.xfj.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.pelsavio.xfj.device.model.DeviceError;
import com.pelsavio.xfj.device.model.DeviceStatus;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.ralvanix.di.library.util.DiDataBus;
import org.json.JSONException;
import org.json.JSONObject;

public class JPushReceiver extends JPushMessageReceiver {
    private static final String TAG = "JPushReceiver";
    /**
     * Static, so a listener added through any receiver instance is seen by whichever instance the
     * SDK delivers messages to; the list keeps registration order and allows duplicates, so a
     * listener added twice is called twice per message.
     */
    private static final List<JPushStatusListener> jPushStatusListenerList = new ArrayList<>();
    /**
     * Share listeners, held the same way as the status list: static, ordered and allowing
     * duplicates.
     */
    private static final List<JPushMsgListener> jPushMsgListenerList = new ArrayList<>();

    /**
     * Callers must pair this with removeJPushStatusListener, because the static list keeps a
     * strong reference until the listener is removed.
     */
    public void addJPushStatusListener(JPushStatusListener jPushStatusListener) {
        jPushStatusListenerList.add(jPushStatusListener);
    }

    /**
     * List.remove drops only the first entry that equals the argument, so a listener registered
     * twice stays registered once after one call; removing an absent listener changes nothing.
     */
    public void removeJPushStatusListener(JPushStatusListener jPushStatusListener) {
        if (jPushStatusListenerList.size() > 0) {
            jPushStatusListenerList.remove(jPushStatusListener);
        }
    }

    /**
     * Same rules as addJPushStatusListener: there is no duplicate check, and the reference is held
     * until it is removed.
     */
    public void addJPushMsgListener(JPushMsgListener jPushMsgListener) {
        jPushMsgListenerList.add(jPushMsgListener);
    }

    public void removeJPushMsgListener(JPushMsgListener jPushMsgListener) {
        if (jPushMsgListenerList.size() > 0) {
            jPushMsgListenerList.remove(jPushMsgListener);
        }
    }

    @Override
    public void onRegister(Context context, String s) {
        super.onRegister(context, s);
        Log.d(TAG, "onRegister : " + s);
    }

    /**
     * Dispatches one custom message by its msgType. Unknown types are dropped, and so are messages
     * whose JSON lacks a required field, because the JSONException is caught below and nothing is
     * delivered for them.
     */
    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        super.onMessage(context, customMessage);
        // This line logs under TAG, but the per-type logs below use the tag dcw, so a log filter
        // needs both.
        Log.d(TAG, "XPushReceiver customMessage : " + customMessage.toString());
        Gson parse = new Gson();
        try {
            // The raw message must be a JSON object; text that does not parse throws JSONException
            // and jumps straight to the catch.
            JSONObject jsonObject = new JSONObject(customMessage.message);
            // getString throws if msgType is missing, so such a message is dropped just like
            // malformed JSON.
            switch (jsonObject.getString("msgType")) {
                //厂测固件升级进度
                case "wifiUpgradeProgress":
                    String step = jsonObject.getString("step");
                    // Only the step string is forwarded, on the upgradeProgress channel; no
                    // listener interface covers this type.
                    DiDataBus.INSTANCE.with("upgradeProgress").postStickyData(step);
                    break;
                case "deviceStatusData":
                    //设备状态数据
                    {
                        // Gson maps the whole message text, msgType included, onto DeviceStatus
                        // and ignores JSON fields the class does not declare.
                        DeviceStatus deviceStatus = parse.fromJson(customMessage.message, DeviceStatus.class);
                        Log.d("dcw", "deviceStatusData jPushStatusListenerList.size() : " + jPushStatusListenerList.size());
                        if (jPushStatusListenerList.size() > 0) {
                            // Listeners run synchronously on the receiver's thread, before the bus
                            // post. A listener must not add or remove listeners from inside this
                            // call, because the for-each iterator over the ArrayList would then
                            // throw ConcurrentModificationException.
                            for (JPushStatusListener jPushStatusListener : jPushStatusListenerList) {
                                jPushStatusListener.deviceStatus(deviceStatus);
                            }
                        }
                        // The bus post happens only after every listener has returned, and it
                        // carries the same DeviceStatus instance the listeners received.
                        DiDataBus.INSTANCE.with("jPushDeviceStatus").postStickyData(deviceStatus);
                    }
                    break;
                case "deviceOnlineStatus":
                    //设备在线状态
                    {
                        // Both status and deviceId are required; if either is missing, getString
                        // throws before any listener or the bus is told.
                        String status = jsonObject.getString("status");
                        String deviceId = jsonObject.getString("deviceId");
                        JPushDeviceOnlineStatus jPushDeviceOnlineStatus = new JPushDeviceOnlineStatus(status, deviceId);
                        if (jPushStatusListenerList.size() > 0) {
                            for (JPushStatusListener jPushStatusListener : jPushStatusListenerList) {
                                jPushStatusListener.deviceOnlineStatus(jPushDeviceOnlineStatus);
                            }
                        }
                        // Listeners and the bus share the single JPushDeviceOnlineStatus built
                        // above.
                        DiDataBus.INSTANCE.with("jPushDeviceOnlineStatus").postStickyData(jPushDeviceOnlineStatus);
                    }
                    break;
                case "deviceErrorData":
                    //设备故障数据
                    {
                        Log.d("dcw", "deviceErrorData: " + customMessage.message);
                        // Parsed the same way as device status, from the full message text into a
                        // DeviceError.
                        DeviceError deviceError = parse.fromJson(customMessage.message, DeviceError.class);
                        if (jPushStatusListenerList.size() > 0) {
                            for (JPushStatusListener jPushStatusListener : jPushStatusListenerList) {
                                jPushStatusListener.deviceErrorStatus(deviceError);
                            }
                        }
                        DiDataBus.INSTANCE.with("jPushDeviceErrorData").postStickyData(deviceError);
                    }
                    break;
                case "deviceShare":
                    //设备分享
                    {
                        Log.d("dcw", "deviceShare: " + customMessage.message);
                        // A missing msgId aborts the whole share dispatch, as with the other
                        // required fields.
                        String msgId = jsonObject.getString("msgId");
                        Log.d("dcw", "deviceShare jPushMsgListenerList: " + jPushMsgListenerList.size());
                        if (jPushMsgListenerList.size() > 0) {
                            for (JPushMsgListener jPushMsgListener : jPushMsgListenerList) {
                                jPushMsgListener.deviceShare(msgId);
                            }
                        }
                        // The bus receives only the msgId string, the same value each listener
                        // got.
                        DiDataBus.INSTANCE.with("jPushShareDevice").postStickyData(msgId);
                    }
                    break;
                case "deviceUnbind":
                    //设备解绑
                {
                    Log.d("dcw", "deviceUnbind: " + customMessage.message);
                    // Unbind notices reach only the jPushDeviceUnbind bus channel, since
                    // JPushMsgListener has no callback for them.
                    String msgId = jsonObject.getString("msgId");
                    DiDataBus.INSTANCE.with("jPushDeviceUnbind").postStickyData(msgId);
                }
                    break;

                // Unrecognised msgType values are ignored without logging.
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike most callbacks here, this one logs before it hands the message to the base class.
     */
    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage)
    {
        Log.d(TAG, "onNotifyMessageOpened notificationMessage: "+ notificationMessage.toString());
        super.onNotifyMessageOpened(context, notificationMessage);
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage)
    {
        super.onNotifyMessageArrived(context, notificationMessage);
        Log.d(TAG, "onNotifyMessageArrived notificationMessage: "+ notificationMessage.toString());
    }

    @Override
    public void onNotifyMessageUnShow(Context context, NotificationMessage notificationMessage)
    {
        super.onNotifyMessageUnShow(context, notificationMessage);
        Log.d(TAG, "onNotifyMessageUnShow notificationMessage: "+ notificationMessage.toString());
    }

    @Override
    public void onNotifyMessageDismiss(Context context, NotificationMessage notificationMessage)
    {
        super.onNotifyMessageDismiss(context, notificationMessage);
        Log.d(TAG, "onNotifyMessageDismiss notificationMessage: "+ notificationMessage.toString());
    }

    @Override
    public void onConnected(Context context, boolean b) {
        super.onConnected(context, b);
        Log.d(TAG, "onConnected : "+b);
    }

    @Override
    public void onCommandResult(Context context, CmdMessage cmdMessage) {
        super.onCommandResult(context, cmdMessage);
        Log.d(TAG, "onCommandResult cmdMessage : "+cmdMessage.toString());
    }

    @Override
    public void onMultiActionClicked(Context context, Intent intent) {
        super.onMultiActionClicked(context, intent);
        Log.d(TAG, "onMultiActionClicked ");
    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onTagOperatorResult(context, jPushMessage);
        Log.d(TAG, "onTagOperatorResult jPushMessage : "+jPushMessage.toString());
    }

    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onCheckTagOperatorResult(context, jPushMessage);
        Log.d(TAG, "onCheckTagOperatorResult jPushMessage : "+jPushMessage.toString());
    }

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onAliasOperatorResult(context, jPushMessage);
        Log.d(TAG, "onAliasOperatorResult jPushMessage : "+jPushMessage.toString());
    }

    @Override
    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onMobileNumberOperatorResult(context, jPushMessage);
        Log.d(TAG, "onMobileNumberOperatorResult jPushMessage : "+jPushMessage.toString());
    }

    @Override
    public void onNotificationSettingsCheck(Context context, boolean b, int i) {
        super.onNotificationSettingsCheck(context, b, i);
        Log.d(TAG, "onNotificationSettingsCheck  : "+b);
    }

    /**
     * Returns the base class's decision unchanged and only adds logging, as do
     * isNeedShowInAppMessage, onCheckInAppMessageState, onSspNotificationWillShow and
     * onCheckSspNotificationState.
     */
    @Override
    public boolean isNeedShowNotification(Context context, NotificationMessage notificationMessage, String s) {
        Log.d(TAG, "isNeedShowNotification  notificationMessage : "+notificationMessage.toString());
        Log.d(TAG, "isNeedShowNotification  s : "+s);
        return super.isNeedShowNotification(context, notificationMessage, s);
    }

    @Override
    public void onInAppMessageArrived(Context context, NotificationMessage notificationMessage) {
        super.onInAppMessageArrived(context, notificationMessage);
        Log.d(TAG, "onInAppMessageArrived  notificationMessage : "+notificationMessage.toString());
    }

    @Override
    public void onInAppMessageClick(Context context, NotificationMessage notificationMessage) {
        super.onInAppMessageClick(context, notificationMessage);
        Log.d(TAG, "onInAppMessageClick  notificationMessage : "+notificationMessage.toString());
    }

    @Override
    public void onInAppMessageDismiss(Context context, NotificationMessage notificationMessage) {
        super.onInAppMessageDismiss(context, notificationMessage);
        Log.d(TAG, "onInAppMessageDismiss  notificationMessage : "+notificationMessage.toString());
    }

    @Override
    public void onInAppMessageUnShow(Context context, NotificationMessage notificationMessage) {
        super.onInAppMessageUnShow(context, notificationMessage);
        Log.d(TAG, "onInAppMessageUnShow  notificationMessage : "+notificationMessage.toString());
    }

    @Override
    public boolean isNeedShowInAppMessage(Context context, NotificationMessage notificationMessage, String s) {
        Log.d(TAG, "isNeedShowInAppMessage  notificationMessage : "+notificationMessage.toString());
        Log.d(TAG, "isNeedShowInAppMessage  s : "+s);
        return super.isNeedShowInAppMessage(context, notificationMessage, s);
    }

    @Override
    public byte onCheckInAppMessageState(Context context, String s) {
        Log.d(TAG, "onCheckInAppMessageState  s : "+s);
        return super.onCheckInAppMessageState(context, s);
    }

    @Override
    public boolean onSspNotificationWillShow(Context context, NotificationMessage notificationMessage, String s) {
        Log.d(TAG, "onSspNotificationWillShow  s : "+s);
        Log.d(TAG, "onSspNotificationWillShow  notificationMessage : "+notificationMessage.toString());
        return super.onSspNotificationWillShow(context, notificationMessage, s);
    }

    @Override
    public byte onCheckSspNotificationState(Context context, String s) {
        Log.d(TAG, "onCheckSspNotificationState  s : "+s);
        return super.onCheckSspNotificationState(context, s);
    }

    @Override
    public void onPullInAppResult(Context context, JPushMessage jPushMessage) {
        super.onPullInAppResult(context, jPushMessage);
        Log.d(TAG, "onPullInAppResult  jPushMessage : "+jPushMessage.toString());
    }
}
