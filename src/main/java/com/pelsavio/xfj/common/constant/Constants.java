/*
 * Groups fixed strings and integers into nested holder classes, so other code can name shared
 * keys, device status codes and Bluetooth identifiers instead of repeating literal text.
 */
package com.pelsavio.xfj.common.constant;

public class Constants {
    public static final String USER_ID = "userId";
    public static final String AUTHORIZATION = "authorization";

    public static final String CLOCK_DATA_ID = "clockDataId";
    public static final String DELAY_DATA_ID = "delayDataId";
    public static final String ALARM_CLOCK = "alarmClock";

    public static final String LOCATION_PERMISSION_RECORD = "locationPermissionRecord";
    /**
     * Unlike its neighbours, this key starts with an upper-case letter, and string keys match only
     * when they are exactly equal, so it must be used as written.
     */
    public static final String CAMERA_PERMISSION_RECORD = "CameraPermissionRecord";
    public static final String PROMPT_VIEW_POLICY = "promptViewPolicy";
    public static final String PROMPT_VIEW_PERMISSIONAPPLICATION = "promptViewPermissionApplication";

    public static final String CURRENT_SUBTYPE = "currentSubType";
    public static final String NO_SCAN_SKIP_TYPE = "no_scan_skip_type";
    public static final String SCAN_SKIP_TYPE = "scan_skip_type";

    public static class RequestCode {
        // 消息中心回调
        public static final int REQUEST_CODE_MESSAGE = 4096;
    }

    /**
     * Status codes are two-character strings, and DEVICE_OFFLINE and DEVICE_CLOSE are both "00".
     * An equality check against one therefore also matches the other, so which one is meant
     * depends on the field being compared.
     */
    public static class Device {
        public static final String DEVICE_ONLINE = "10";
        public static final String DEVICE_OFFLINE = "00";
        public static final String DEVICE_OPEN = "01";
        public static final String DEVICE_CLOSE = "00";
    }

    public static class DataBus {
        public static final String deviceItem = "deviceItem";
        public static final String nickName = "nickName";
        public static final String isRefresh = "isRefresh";
        public static final String refreshWeather = "refreshWeather";
        public static final String refreshAllList = "refreshAllList";
        public static final String refreshListOfGroupId = "refreshListOfGroupId";
    }

    public static class Upgrade {
        public static final String wifiType = "wifiType";
        public static final String mcuType = "mcuType";
        public static final String g4Type = "g4Type";
    }

    public static class DiStorage {
        public static final String GROUP_TABS = "group_tabs";
    }

    /**
     * All five strings use the standard Bluetooth base UUID form
     * 0000xxxx-0000-1000-8000-00805f9b34fb. Only the four hex digits after the leading zeros tell
     * them apart: feb3, fed5, fed6, fed7 and fed8.
     */
    public static class BC206 {
        //服务和特性uuid
        public static final String serviceUuid = "0000feb3-0000-1000-8000-00805f9b34fb";
        public static final String fed5Uuid = "0000fed5-0000-1000-8000-00805f9b34fb";
        public static final String fed6Uuid = "0000fed6-0000-1000-8000-00805f9b34fb";
        public static final String fed7Uuid = "0000fed7-0000-1000-8000-00805f9b34fb";
        public static final String fed8Uuid = "0000fed8-0000-1000-8000-00805f9b34fb";
    }
}
