/*
 * Lists command codes as hex strings, where constants from different groups reuse the same short
 * code, and offers a lookup from a code back to a constant.
 */
package com.pelsavio.xfj.common.enums.command;

public enum JhqCommand {
    JHQ_CLOSE_DEVICE("0100"),
    JHQ_OPEN_DEVICE("0101"),
    JHQ_CMD_02("02"),
    JHQ_MODE_01("01"),
    JHQ_MODE_02("02"),
    JHQ_MODE_03("03"),
    JHQ_MODE_04("04"),
    JHQ_MODE_05("05"),
    JHQ_MODE_06("06"),
    JHQ_MODE_FF("FF"),
    JHQ_WIND_00("00"),
    JHQ_WIND_01("01"),
    JHQ_WIND_02("02"),
    JHQ_WIND_03("03"),
    JHQ_WIND_04("04"),
    JHQ_WIND_05("05"),
    JHQ_WIND_06("06"),
    JHQ_SWITCH_03("03"),
    JHQ_SWITCH_04("04"),
    JHQ_SWITCH_05("05"),
    JHQ_SWITCH_06("06"),
    JHQ_TVOC_01("01"),
    JHQ_TVOC_02("02"),
    JHQ_TVOC_03("03"),
    JHQ_TVOC_FF("FF"),
    JHQ_FEATURE_01("01"),
    JHQ_FEATURE_02("02"),
    JHQ_FEATURE_03("03"),
    JHQ_FEATURE_04("04"),
    JHQ_FEATURE_05("05"),
    JHQ_FEATURE_06("06"),
    JHQ_FEATURE_07("07"),
    JHQ_FEATURE_08("08"),
    JHQ_FEATURE_09("09"),
    JHQ_SENSOR_00("00"),
    JHQ_SENSOR_01("01"),
    JHQ_SENSOR_02("02"),
    JHQ_SENSOR_03("03"),
    JHQ_SENSOR_04("04"),
    JHQ_SENSOR_05("05"),
    JHQ_SENSOR_06("06"),
    JHQ_SENSOR_07("07"),
    JHQ_SENSOR_08("08");
    /**
     * This value is not unique; for example JHQ_CMD_02, JHQ_MODE_02 and JHQ_WIND_02 all hold "02".
     */
    private final String command;

    public String getCommand() {
        return command;
    }

    JhqCommand(String command) {
        this.command = command;
    }

    /**
     * Returns the first match in declaration order, so "02" gives JHQ_CMD_02, "FF" gives
     * JHQ_MODE_FF and "00" gives JHQ_WIND_00. Later duplicates are never returned, reordering the
     * constants changes the results, and an unmatched or null code gives null.
     */
    public static JhqCommand getCommand(String command) {
        JhqCommand[] status = JhqCommand.values();
        for (int i = 0; i < status.length; i++) {
            if (status[i].getCommand().equals(command)) {
                return status[i];
            }
        }
        return null;
    }
}
