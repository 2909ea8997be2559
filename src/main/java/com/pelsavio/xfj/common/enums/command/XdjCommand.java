/*
 * Lists command codes as hex strings, where constants from different groups reuse the same short
 * code, and offers a lookup from a code back to a constant.
 */
package com.pelsavio.xfj.common.enums.command;

public enum XdjCommand {
    XDJ_CLOSE_DEVICE("0100"),
    XDJ_OPEN_DEVICE("0101"),
    XDJ_CMD_02("02"),
    XDJ_MODE_01("01"),
    XDJ_MODE_02("02"),
    XDJ_MODE_03("03"),
    XDJ_MODE_04("04"),
    XDJ_MODE_05("05"),
    XDJ_MODE_06("06"),
    XDJ_MODE_FF("FF"),
    XDJ_WIND_00("00"),
    XDJ_WIND_01("01"),
    XDJ_WIND_02("02"),
    XDJ_WIND_03("03"),
    XDJ_WIND_04("04"),
    XDJ_WIND_05("05"),
    XDJ_WIND_06("06"),
    XDJ_SWITCH_03("03"),
    XDJ_SWITCH_04("04"),
    XDJ_SWITCH_05("05"),
    XDJ_SWITCH_06("06"),
    XDJ_TVOC_01("01"),
    XDJ_TVOC_02("02"),
    XDJ_TVOC_03("03"),
    XDJ_TVOC_FF("FF"),
    XDJ_FEATURE_01("01"),
    XDJ_FEATURE_02("02"),
    XDJ_FEATURE_03("03"),
    XDJ_FEATURE_04("04"),
    XDJ_FEATURE_05("05"),
    XDJ_FEATURE_06("06"),
    XDJ_FEATURE_07("07"),
    XDJ_FEATURE_08("08"),
    XDJ_FEATURE_09("09"),
    XDJ_SENSOR_00("00"),
    XDJ_SENSOR_01("01"),
    XDJ_SENSOR_02("02"),
    XDJ_SENSOR_03("03"),
    XDJ_SENSOR_04("04"),
    XDJ_SENSOR_05("05"),
    XDJ_SENSOR_06("06"),
    XDJ_SENSOR_07("07"),
    XDJ_SENSOR_08("08");
    /**
     * This value is not unique; for example XDJ_CMD_02, XDJ_MODE_02 and XDJ_WIND_02 all hold "02".
     */
    private final String command;

    public String getCommand() {
        return command;
    }

    XdjCommand(String command) {
        this.command = command;
    }

    /**
     * Returns the first match in declaration order, so "02" gives XDJ_CMD_02, "FF" gives
     * XDJ_MODE_FF and "00" gives XDJ_WIND_00. Later duplicates are never returned, reordering the
     * constants changes the results, and an unmatched or null code gives null.
     */
    public static XdjCommand getCommand(String command) {
        XdjCommand[] status = XdjCommand.values();
        for (int i = 0; i < status.length; i++) {
            if (status[i].getCommand().equals(command)) {
                return status[i];
            }
        }
        return null;
    }
}
