/*
 * Stand-in for the maker's cloud server (which commands the real devices), kept in memory.
 * What a device does with a command string (the codes of common/enums/command/*.java), then
 * the new status published on MQTT. Hex bytes, two characters each:
 *   all types: 0101 / 0100 power on/off (sensor readings follow a power on); 07 filter reset
 *     (meshCycle, the filter minutes left, back to meshCycleTime hours); 1501.. / 1502.. firmware upgrade
 *     (OTA steps published up to 100); 21.. / 22.. version queries (no status change).
 *   01 Xfj, 02 Jhq, 04 Xdj: 02 MM WW mode and wind; 03 xx child lock; 05 xx negative ions;
 *     06 xx UV lamp; 04 NN screen brightness (0..100); 13 HH delayed off after HH hours
 *     (clockStatus = HH, 0 cancels), on 04 Xdj 08 HH; 0A.. like KT's timer.
 *   05 KT: 02 MM mode (conditionerPattern); 03 WW wind (conditionerWind); 04 UD LR AU AL swing
 *     (up-down / left-right control, up-down / left-right angle); 05 SS wind feeling (airFeeling);
 *     07 WW fresh air wind (wind); 08 TT target temperature (one byte: degrees; two bytes: tenths);
 *     09 HH target humidity; 0A OO HH MM timed on (OO 01) / off (00) / cancel (FF): clockOpen = OO,
 *     clockTimeRemain = HHMM; 0B NN ambient lamp brightness (lampOpen); 0C SS FF switch FF on/off:
 *     01 child lock (childLock), 02 self clean (autoClean steps 01..06 then 09), 03 prompt
 *     tone, 04 plasma, 05 anion, 06 IFD (electrostaticDustOpen), 07 electric heat, 08 max purify;
 *     0D TT filter TT (01..04) reset; 0E 00/01/02+curve sleep (sleepTemperatureStatus).
 */
package stub.cloud;

import java.util.*;
import java.util.concurrent.TimeUnit;

final class Devices {
    static final long STEP_MS = 1500;

    /** Publishes the status (key 01) and, if asked, the sensor readings (key 02). */
    static void publish(Store st, Store.Dev d, boolean sensors) {
        st.server.mqtt.device(d.deviceId, 1, d.status);
        if (sensors) {
            d.readings.put(System.currentTimeMillis(), Store.reading(d.status));
            st.server.mqtt.device(d.deviceId, 2, d.status);
        }
    }

    /** Runs a command on the device; answers an error text if the device can't take it. */
    static void command(Store st, Store.Dev d, String raw) {
        String c = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT);
        if (c.isEmpty() || !c.matches("[0-9A-F]+") && !c.startsWith("15")) throw CloudServer.err("指令格式错误");
        if (!"10".equals(d.online)) throw new CloudServer.Biz(4003, "设备已离线"); // DiResponse.DEVICE_OFFLINE
        Store.Status s = d.status;
        boolean wasOpen = "01".equals(s.open);
        String op = c.substring(0, Math.min(2, c.length()));
        if (c.equals("0101") || c.equals("0100")) {
            power(st, d, c.equals("0101"));
        } else if (op.equals("15")) {
            upgrade(st, d, raw.trim());
            return;
        } else if (op.equals("21") || op.equals("22")) {
            return; // the device reports its versions; they are read with getUserDevice
        } else if (op.equals("07") && c.length() == 2) {
            s.meshCycle = Catalog.MESH_CYCLE_HOURS * 60;
            s.useTime = 0;
            for (String k : d.modules.keySet()) d.moduleBase.put(k, 0);
        } else if ("05".equals(d.deviceType)) {
            kt(st, d, op, c.substring(2));
        } else {
            String a = c.length() >= 4 ? c.substring(2, 4) : "", b = c.length() >= 6 ? c.substring(4, 6) : "";
            switch (op) {
                case "02": if (!a.isEmpty()) s.pattern = a; if (!b.isEmpty()) s.wind = b; openIfClosed(d); break;
                case "03": s.childLock = a; break;
                case "05": s.negativeIonsOpen = a; break;
                case "06": s.uvLampOpen = a; break;
                case "04": s.screenBrightness = Store.parseHex(a); break;
                case "13": delayOff(st, d, Store.parseHex(a)); break;
                case "08": if (!"04".equals(d.deviceType)) throw CloudServer.err("设备不支持该指令"); delayOff(st, d, Store.parseHex(a)); break;
                case "0A": timer(d, c); break;
                default: throw CloudServer.err("设备不支持该指令");
            }
        }
        publish(st, d, !wasOpen && "01".equals(s.open));
    }

    private static void openIfClosed(Store.Dev d) {
        if (!"01".equals(d.status.open)) { d.status.open = "01"; d.openedAt = System.currentTimeMillis(); }
    }

    static void power(Store st, Store.Dev d, boolean on) {
        Store.Status s = d.status;
        long now = System.currentTimeMillis();
        if (on && !"01".equals(s.open)) d.openedAt = now;
        if (on && !"00 07 08 09".contains(s.autoClean)) { s.autoClean = "07"; d.cleanRun++; }
        if (!on && "01".equals(s.open) && d.openedAt > 0) {
            d.onPeriods.add(new long[]{d.openedAt, now});
            d.airHistory.add(st.airRecord(d, d.openedAt, now));
            s.useTime += (int) ((now - d.openedAt) / 3600_000L);
            s.meshCycle = Math.max(0, (Catalog.MESH_CYCLE_HOURS - s.useTime) * 60);
            d.openedAt = 0;
        }
        s.open = on ? "01" : "00";
        if (!on) s.clockStatus = 0;
    }

    private static void timer(Store.Dev d, String c) {
        String oo = c.length() >= 4 ? c.substring(2, 4) : "FF";
        d.status.clockOpen = oo;
        d.status.clockTimeRemain = "FF".equals(oo) ? "0" : c.substring(4);
    }

    /** The device turns itself off after the given hours (0 cancels). */
    private static void delayOff(Store st, Store.Dev d, int hours) {
        d.status.clockStatus = hours;
        d.status.clockTimeRemain = String.valueOf(hours * 60);
        if (hours <= 0) return;
        final long at = System.currentTimeMillis() + hours * 3600_000L;
        st.timers.schedule(() -> {
            synchronized (st) {
                if (d.status.clockStatus == hours && "01".equals(d.status.open) && System.currentTimeMillis() >= at - 1000) {
                    power(st, d, false);
                    publish(st, d, false);
                }
            }
        }, hours, TimeUnit.HOURS);
    }

    private static void kt(Store st, Store.Dev d, String op, String arg) {
        Store.Status s = d.status;
        String a = arg.length() >= 2 ? arg.substring(0, 2) : "";
        switch (op) {
            case "02": s.conditionerPattern = a; break;
            case "03": s.conditionerWind = a; break;
            case "04":
                if (arg.length() < 8) throw CloudServer.err("指令格式错误");
                s.upDownSwingControl = arg.substring(0, 2);
                s.leftRightSwingControl = arg.substring(2, 4);
                s.upDownSwingAngle = Store.parseHex(arg.substring(4, 6));
                s.leftRightSwingAngle = Store.parseHex(arg.substring(6, 8));
                break;
            case "05": s.airFeeling = a; break;
            case "07": s.wind = a; break;
            case "08": s.configTemperature = arg.length() >= 4 ? Store.parseHex(arg.substring(0, 4)) / 10f : Store.parseHex(a); break;
            case "09": s.configHumidity = Store.parseHex(a); break;
            case "0A":
                timer(d, "0A" + arg);
                // KT reads HHMM: "0000" is no timer, clockTimeConfig keeps the hours that were set
                if ("FF".equals(d.status.clockOpen)) d.status.clockTimeRemain = "0000";
                d.status.clockTimeConfig = d.status.clockTimeRemain;
                break;
            case "0B": s.ambientLampBrightness = Store.parseHex(a); s.lampOpen = s.ambientLampBrightness > 0 ? "01" : "00"; break;
            case "0D":
                if (!d.modules.containsKey(a)) throw CloudServer.err("设备没有该滤网");
                d.moduleBase.put(a, s.useTime);
                break;
            case "0E":
                s.sleepTemperatureStatus = a;
                if ("02".equals(a) && arg.length() > 2) d.sleepTemperature = arg.substring(2);
                break;
            case "0C": {
                if (arg.length() < 4) throw CloudServer.err("指令格式错误");
                String v = arg.substring(0, 2), f = arg.substring(2, 4);
                switch (f) {
                    case "01": s.childLock = v; break;
                    case "02": selfClean(st, d, "01".equals(v)); return;
                    case "03": s.promptToneOpen = v; break;
                    case "04": s.plasmaOpen = v; break;
                    case "05": s.negativeIonsOpen = v; break;
                    case "06": s.electrostaticDustOpen = v; break;
                    case "07": s.electricHeat = v; break;
                    case "08": s.purifyMaxOpen = v; break;
                    default: throw CloudServer.err("设备不支持该指令");
                }
                break;
            }
            default: throw CloudServer.err("设备不支持该指令");
        }
    }

    /** Self clean: autoClean runs 01..06 and ends at 09 (done); stopping sets 07 (cancelled). */
    private static void selfClean(Store st, Store.Dev d, boolean start) {
        if (!start) {
            d.status.autoClean = "07";
            return;
        }
        if ("01".equals(d.status.open)) throw CloudServer.err("设备已开启，请先关闭设备再开启自清洁");
        String[] steps = {"01", "02", "03", "04", "05", "06", "09"};
        d.status.autoClean = steps[0];
        final int run = ++d.cleanRun;
        for (int i = 1; i < steps.length; i++) {
            final String step = steps[i], prev = steps[i - 1];
            st.timers.schedule(() -> {
                synchronized (st) {
                    if (run != d.cleanRun || !prev.equals(d.status.autoClean)) return; // cancelled or restarted
                    d.status.autoClean = step;
                    if ("09".equals(step)) d.lastAutoClean = Store.now();
                    publish(st, d, false);
                }
            }, STEP_MS * i, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Firmware upgrade: "1501" (MCU) or "1502" (network module), optionally followed by a length
     * byte and the firmware URL. OTA steps 0..100 are published; then the version changes.
     */
    private static void upgrade(Store st, Store.Dev d, String c) {
        boolean mcu = c.startsWith("1501");
        String url = c.length() > 6 ? c.substring(6) : "";
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[vV]+([0-9][0-9.]*|0*[0-9]+)").matcher(url);
        String version = null;
        while (m.find()) version = m.group();
        final String newVersion = version != null ? version.replaceFirst("^[vV]+", "V").replaceAll("\\.+$", "") : null;
        int[] steps = {0, 10, 25, 40, 55, 70, 85, 100};
        for (int i = 0; i < steps.length; i++) {
            final int step = steps[i];
            st.timers.schedule(() -> {
                synchronized (st) {
                    if (step == 100) {
                        if (mcu) d.mcuVersion = newVersion != null ? newVersion : bump(d.mcuVersion);
                        else d.netVersion = newVersion != null ? newVersion : bump(d.netVersion);
                    }
                    st.server.mqtt.device(d.deviceId, 5, Map.of("deviceId", d.deviceId, "step", String.valueOf(step)));
                }
            }, 300 + STEP_MS / 2 * i, TimeUnit.MILLISECONDS);
        }
    }

    private static String bump(String v) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)$").matcher(v);
        if (!m.find()) return v + "1";
        String n = m.group(1);
        return v.substring(0, m.start()) + String.format("%0" + n.length() + "d", Long.parseLong(n) + 1);
    }
}
