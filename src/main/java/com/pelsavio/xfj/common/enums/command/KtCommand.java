/*
 * Lists command codes as hex strings, mostly two characters long, where constants from different
 * groups reuse the same code, and offers a lookup from a code back to a constant.
 */
package com.pelsavio.xfj.common.enums.command;

public enum KtCommand {
    /**
     * The power codes share the prefix "01" and end in "00" for close or "01" for open.
     */
    CLOSE_DEVICE("0100"),
    OPEN_DEVICE("0101"),
    KT_MODE_COMMAND("02"),
    KT_MODE_CLOSE("00"),
    KT_MODE_COLD("01"),
    KT_MODE_HOT("02"),
    KT_MODE_WET("03"),
    KT_MODE_FAN("04"),
    KT_WIND_COMMAND("03"),
    KT_WIND_CLOSE("FF"),
    KT_WIND_AUTO("00"),
    KT_WIND_01("01"),
    KT_WIND_02("02"),
    KT_WIND_03("03"),
    KT_WIND_04("04"),
    KT_WIND_05("05"),
    KT_WIND_06("06"),
    KT_WIND_07("07"),
    KT_WIND_SENSE_COMMAND("05"),
    KT_WIND_SENSE_CLOSE("00"),
    KT_WIND_SENSE_SOFT("01"),
    KT_WIND_SENSE_SKY("02"),
    KT_WIND_SENSE_CARPET("03"),
    KT_WIND_SENSE_RING("04"),
    XF_WIND_COMMAND("07"),
    XF_WIND_CLOSE("FF"),
    XF_WIND_AUTO("00"),
    XF_WIND_01("01"),
    XF_WIND_02("02"),
    XF_WIND_03("03"),
    XF_WIND_04("04"),
    XF_WIND_05("05"),
    KT_TEMP_COMMAND("08"),
    KT_HUMP_COMMAND("09"),
    /**
     * The six-character toggles share one layout: "0C", then "00" to close or "01" to open, then a
     * feature index from "01" to "06". For example, KT_SOUND_OPEN is "0C" + "01" + "03".
     */
    KT_V_LOCK_CLOSE("0C0001"),
    KT_V_LOCK_OPEN("0C0101"),
    KT_SELF_CLEAN_CLOSE("0C0002"),
    KT_SELF_CLEAN_OPEN("0C0102"),
    KT_SOUND_CLOSE("0C0003"),
    KT_SOUND_OPEN("0C0103"),
    KT_PLASMA_CLOSE("0C0004"),
    KT_PLASMA_OPEN("0C0104"),
    KT_ANION_CLOSE("0C0005"),
    KT_ANION_OPEN("0C0105"),
    KT_IFD_CLOSE("0C0006"),
    KT_IFD_OPEN("0C0106"),
    KT_FEATURE_V_LOCK("01"),
    KT_FEATURE_SELF_CLEAN("02"),
    KT_FEATURE_MESH("03"),
    KT_FEATURE_TIME("04"),
    KT_FEATURE_HISTORY("05"),
    KT_FEATURE_LINK("06"),
    KT_FEATURE_SLEEP_DIY("07"),
    KT_FEATURE_ELECTRIC("08"),
    KT_SENSOR_00("00"),
    KT_SENSOR_01("01"),
    KT_SENSOR_02("02"),
    KT_SENSOR_03("03"),
    KT_SENSOR_04("04"),
    KT_SENSOR_05("05"),
    KT_SENSOR_06("06"),
    KT_SENSOR_07("07"),
    KT_SENSOR_08("08"),
    KT_TVOC_01("01"),
    KT_TVOC_02("02"),
    KT_TVOC_03("03"),
    KT_TVOC_FF("FF"),
    KT_SWITCH_01("01"),
    KT_SWITCH_03("03"),
    KT_SWITCH_05("05"),
    KT_SWITCH_07("07"),
    KT_SWITCH_08("08");
    private final String command;

    public String getCommand() {
        return command;
    }

    KtCommand(String command) {
        this.command = command;
    }

    /**
     * The first match in declaration order wins, so some group headers can never be returned: "03"
     * gives KT_MODE_WET, not KT_WIND_COMMAND; "05" gives KT_WIND_05, not KT_WIND_SENSE_COMMAND;
     * and "07" gives KT_WIND_07, not XF_WIND_COMMAND. An unmatched or null code gives null.
     */
    public static KtCommand getCommand(String command) {
        KtCommand[] status = KtCommand.values();
        for (int i = 0; i < status.length; i++) {
            if (status[i].getCommand().equals(command)) {
                return status[i];
            }
        }
        return null;
    }
}
