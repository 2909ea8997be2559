// Stand-in for the JPush Android SDK, which is not served here: only what this app uses.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

/**
 * Receives the push broadcasts below, builds the message object from the intent's extras and
 * calls the matching callback. Every callback does nothing unless overridden; in-app message
 * callbacks are never called here (no in-app messages in this stand-in).
 */
public abstract class JPushMessageReceiver extends BroadcastReceiver {
    private static final String P = "cn.jpush.android.intent.";
    public static final String ACTION_REGISTRATION = P + "REGISTRATION";
    public static final String ACTION_CONNECTION = P + "CONNECTION";
    public static final String ACTION_MESSAGE = P + "MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = P + "NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = P + "NOTIFICATION_OPENED";
    public static final String ACTION_NOTIFICATION_DISMISSED = P + "NOTIFICATION_DISMISSED";
    public static final String ACTION_NOTIFICATION_CLICK_ACTION = P + "NOTIFICATION_CLICK_ACTION";
    public static final String ACTION_NOTIFICATION_SETTINGS_CHECK = P + "NOTIFICATION_SETTINGS_CHECK";
    public static final String ACTION_COMMAND_RESULT = P + "COMMAND_RESULT";
    public static final String ACTION_TAG_RESULT = P + "TAG_RESULT";
    public static final String ACTION_CHECK_TAG_RESULT = P + "CHECK_TAG_RESULT";
    public static final String ACTION_ALIAS_RESULT = P + "ALIAS_RESULT";
    public static final String ACTION_MOBILE_NUMBER_RESULT = P + "MOBILE_NUMBER_RESULT";

    private static final String E = "cn.jpush.android.";
    /** String extras, except where noted. */
    public static final String EXTRA_REGISTRATION_ID = E + "REGISTRATION_ID";
    public static final String EXTRA_CONNECTED = E + "CONNECTED"; // boolean
    public static final String EXTRA_MSG_ID = E + "MSG_ID";
    public static final String EXTRA_TITLE = E + "TITLE";
    public static final String EXTRA_MESSAGE = E + "MESSAGE";
    public static final String EXTRA_CONTENT_TYPE = E + "CONTENT_TYPE";
    public static final String EXTRA_EXTRA = E + "EXTRA";
    public static final String EXTRA_NOTIFICATION_ID = E + "NOTIFICATION_ID"; // int
    public static final String EXTRA_ALERT = E + "ALERT";
    public static final String EXTRA_CMD = E + "CMD"; // int
    public static final String EXTRA_ERROR_CODE = E + "ERROR_CODE"; // int
    public static final String EXTRA_SEQUENCE = E + "SEQUENCE"; // int
    public static final String EXTRA_ALIAS = E + "ALIAS";
    public static final String EXTRA_MOBILE_NUMBER = E + "MOBILE_NUMBER";
    public static final String EXTRA_ENABLED = E + "ENABLED"; // boolean
    public static final String EXTRA_SOURCE = E + "SOURCE"; // int

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case ACTION_REGISTRATION:
                onRegister(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
                break;
            case ACTION_CONNECTION:
                onConnected(context, intent.getBooleanExtra(EXTRA_CONNECTED, false));
                break;
            case ACTION_MESSAGE:
                CustomMessage m = new CustomMessage();
                m.messageId = intent.getStringExtra(EXTRA_MSG_ID);
                m.title = intent.getStringExtra(EXTRA_TITLE);
                m.message = intent.getStringExtra(EXTRA_MESSAGE);
                m.contentType = intent.getStringExtra(EXTRA_CONTENT_TYPE);
                m.extra = intent.getStringExtra(EXTRA_EXTRA);
                onMessage(context, m);
                break;
            case ACTION_NOTIFICATION_RECEIVED: {
                NotificationMessage n = notification(intent);
                // The choice only picks which callback runs; nothing is posted to the notification
                // bar here, whereas the JPush SDK shows or suppresses the notification itself.
                if (isNeedShowNotification(context, n, action)) {
                    onNotifyMessageArrived(context, n);
                } else {
                    onNotifyMessageUnShow(context, n);
                }
                break;
            }
            case ACTION_NOTIFICATION_OPENED:
                onNotifyMessageOpened(context, notification(intent));
                break;
            case ACTION_NOTIFICATION_DISMISSED:
                onNotifyMessageDismiss(context, notification(intent));
                break;
            case ACTION_NOTIFICATION_CLICK_ACTION:
                onMultiActionClicked(context, intent);
                break;
            case ACTION_NOTIFICATION_SETTINGS_CHECK:
                onNotificationSettingsCheck(context, intent.getBooleanExtra(EXTRA_ENABLED, false),
                        intent.getIntExtra(EXTRA_SOURCE, 0));
                break;
            case ACTION_COMMAND_RESULT:
                CmdMessage c = new CmdMessage();
                c.cmd = intent.getIntExtra(EXTRA_CMD, 0);
                c.errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
                c.msg = intent.getStringExtra(EXTRA_MESSAGE);
                onCommandResult(context, c);
                break;
            case ACTION_TAG_RESULT:
                onTagOperatorResult(context, result(intent));
                break;
            case ACTION_CHECK_TAG_RESULT:
                onCheckTagOperatorResult(context, result(intent));
                break;
            case ACTION_ALIAS_RESULT:
                onAliasOperatorResult(context, result(intent));
                break;
            case ACTION_MOBILE_NUMBER_RESULT:
                onMobileNumberOperatorResult(context, result(intent));
                break;
            default:
                break;
        }
    }

    private static NotificationMessage notification(Intent intent) {
        NotificationMessage n = new NotificationMessage();
        n.msgId = intent.getStringExtra(EXTRA_MSG_ID);
        n.notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
        n.notificationTitle = intent.getStringExtra(EXTRA_TITLE);
        n.notificationContent = intent.getStringExtra(EXTRA_ALERT);
        n.notificationExtras = intent.getStringExtra(EXTRA_EXTRA);
        return n;
    }

    private static JPushMessage result(Intent intent) {
        JPushMessage r = new JPushMessage();
        r.sequence = intent.getIntExtra(EXTRA_SEQUENCE, 0);
        r.errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
        r.alias = intent.getStringExtra(EXTRA_ALIAS);
        r.mobileNumber = intent.getStringExtra(EXTRA_MOBILE_NUMBER);
        return r;
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onConnected(Context context, boolean connected) {
    }

    public void onMessage(Context context, CustomMessage customMessage) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageUnShow(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
    }

    public void onMultiActionClicked(Context context, Intent intent) {
    }

    public void onNotificationSettingsCheck(Context context, boolean enabled, int source) {
    }

    public void onCommandResult(Context context, CmdMessage cmdMessage) {
    }

    public void onTagOperatorResult(Context context, JPushMessage message) {
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage message) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage message) {
    }

    public void onMobileNumberOperatorResult(Context context, JPushMessage message) {
    }

    /** Decides whether an arrived notification counts as shown; by default it does. */
    public boolean isNeedShowNotification(Context context, NotificationMessage message, String action) {
        return true;
    }

    public void onInAppMessageArrived(Context context, NotificationMessage message) {
    }

    public void onInAppMessageClick(Context context, NotificationMessage message) {
    }

    public void onInAppMessageDismiss(Context context, NotificationMessage message) {
    }

    public void onInAppMessageUnShow(Context context, NotificationMessage message) {
    }

    /** Decides whether an arrived in-app message is shown; by default it is. */
    public boolean isNeedShowInAppMessage(Context context, NotificationMessage message, String action) {
        return true;
    }

    /** No state check in this stand-in: 0. */
    public byte onCheckInAppMessageState(Context context, String state) {
        return 0;
    }

    public boolean onSspNotificationWillShow(Context context, NotificationMessage message, String action) {
        return true;
    }

    /** No state check in this stand-in: 0. */
    public byte onCheckSspNotificationState(Context context, String state) {
        return 0;
    }

    public void onPullInAppResult(Context context, JPushMessage message) {
    }
}
