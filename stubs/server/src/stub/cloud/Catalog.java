/*
 * Stand-in for the maker's cloud server (which commands the real devices), kept in memory.
 * The product catalogue: categories (DeviceCategory with a ProductCategory JSON), series, and
 * models (SubTypeData with a customData JSON: CustomConfigData for types 01 Xfj, 02 Jhq, 03 controller, 04 Xdj,
 * KtCustomData plus the common fields for 05 KT). Icons, guides and PDFs point at this server.
 */
package stub.cloud;

import java.util.*;

final class Catalog {
    static final class Model {
        String id, deviceType, series, subType, name, netType;
    }

    static final String[][] CATEGORIES = {
        {"01", "新风机", "01", "壁挂新风", "02", "柜式新风"},
        {"02", "净化器", "01", "家用净化器"},
        {"04", "消毒机", "01", "空气消毒机"},
        {"05", "空调", "01", "新风空调"},
    };
    static final List<Model> MODELS = new ArrayList<>();
    /**
     * Defaults to port 8080, but the CloudServer constructor overwrites it with the port it
     * actually bound, so every icon, page and PDF URL points at this stub.
     */
    static String base = "http://127.0.0.1:8080";
    /** Filter life of the 01/02/04 models in hours (meshCycleTime); the status reports meshCycle as minutes left. */
    static final int MESH_CYCLE_HOURS = 2000;

    static {
        // The catalogue is fixed in this stub to these six models, and ids follow the order of the
        // add calls, from 1 to 6.
        add("01", "01", "XFJ-150", "壁挂新风机", "00");
        add("01", "02", "XFJ-250G", "柜式新风机(4G)", "04");
        add("02", "01", "JHQ-600", "空气净化器", "00");
        add("04", "01", "XDJ-300", "空气消毒机", "00");
        add("05", "01", "KT-35", "新风空调", "00");
        add("03", "01", "KZQ-10", "新风控制器", "00"); // a controller: relates to a fresh-air unit, no category of its own
    }

    private static void add(String type, String series, String subType, String name, String net) {
        Model m = new Model();
        m.id = String.valueOf(MODELS.size() + 1);
        m.deviceType = type; m.series = series; m.subType = subType; m.name = name; m.netType = net;
        MODELS.add(m);
    }

    static Model model(String subType) {
        for (Model m : MODELS) if (m.subType.equals(subType)) return m;
        return null;
    }

    static Model firstOfType(String type) {
        for (Model m : MODELS) if (m.deviceType.equals(type)) return m;
        return null;
    }

    static List<Map<String, Object>> categories() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String[] c : CATEGORIES) {
            List<Map<String, String>> series = new ArrayList<>();
            for (int i = 2; i < c.length; i += 2)
                series.add(Map.of("seriesName", c[i + 1], "seriesType", c[i], "seriesIcon", base + "/icon/series/" + c[i] + ".png"));
            Map<String, Object> pc = new LinkedHashMap<>();
            pc.put("categoryIcon", base + "/icon/category/" + c[0] + ".png");
            pc.put("categoryName", c[1]);
            pc.put("categoryType", c[0]);
            pc.put("seriesList", series);
            out.add(new LinkedHashMap<>(Map.of("deviceType", c[0], "customData", CloudServer.GSON.toJson(pc))));
        }
        return out;
    }

    static Map<String, Object> subType(Model m) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("id", m.id);
        // Every model gets the same fixed text for both times in this stub, not stored times.
        s.put("createTime", "2024-01-01 00:00:00");
        s.put("updateTime", "2024-01-01 00:00:00");
        s.put("deviceType", m.deviceType);
        s.put("subType", m.subType);
        s.put("series", m.series);
        s.put("customData", CloudServer.GSON.toJson(custom(m)));
        return s;
    }

    private static List<Map<String, String>> list(String k1, String k2, String... pairs) {
        List<Map<String, String>> l = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) {
            Map<String, String> e = new LinkedHashMap<>();
            e.put(k1, pairs[i]);
            e.put(k2, pairs[i + 1]);
            l.add(e);
        }
        return l;
    }

    static Map<String, Object> custom(Model m) {
        Map<String, Object> c = new LinkedHashMap<>();
        String t = m.deviceType;
        switch (t) {
            case "01":
                c.put("modeArray", list("name", "mode", "智能", "01", "新风", "02", "净化", "03", "送风", "04", "排风", "05", "除味", "06", "节能", "07", "睡眠", "0A"));
                c.put("windArray", list("name", "speed", "低速", "01", "中速", "02", "高速", "03"));
                c.put("switchArray", list("name", "switch", "童锁", "03", "负离子", "05"));
                c.put("featureArray", list("name", "feature", "滤网", "01", "灯光", "02", "延时关机", "03", "设备历史", "04", "定时", "05", "所在房间", "07"));
                c.put("sensorArray", sensors("空气质量", "00", "PM2.5", "01", "二氧化碳", "02", "甲醛", "03", "温度", "04", "湿度", "05"));
                break;
            case "02":
            case "04":
            case "03":
                c.put("modeArray", list("name", "mode", "手动", "FF", "自动", "01", "睡眠", "02", "强劲", "03", "独立风扇", "04", "节能", "05"));
                c.put("windArray", list("name", "speed", "1档", "01", "2档", "02", "3档", "03", "4档", "04", "5档", "05", "6档", "06"));
                c.put("switchArray", list("name", "switch", "童锁", "03", "负离子", "05"));
                c.put("featureArray", list("name", "feature", "滤网", "01", "灯光", "02", "延时关机", "03", "设备历史", "04"));
                c.put("sensorArray", sensors("空气质量", "00", "PM2.5", "01", "二氧化碳", "02", "甲醛", "03", "温度", "04", "湿度", "05"));
                break;
            default:
                c.put("modeArray", List.of());
                c.put("windArray", List.of());
                c.put("switchArray", List.of());
                c.put("featureArray", List.of());
                c.put("sensorArray", List.of());
                c.put("ktModes", kt("自动", "00", "制冷", "01", "制热", "02", "除湿", "03", "送风", "04"));
                c.put("ktWinds", kt("自动", "00", "1档", "01", "2档", "02", "3档", "03", "4档", "04", "5档", "05", "6档", "06", "7档", "07"));
                c.put("ktWindSenes", kt("关闭", "00", "柔风", "01", "天幕风", "02", "地毯风", "03", "环绕风", "04"));
                c.put("xfWinds", kt("关闭", "FF", "自动", "00", "1档", "01", "2档", "02", "3档", "03", "4档", "04", "5档", "05"));
                c.put("ktSwitchs", kt("氛围灯", "01", "提示音", "03", "负离子", "05", "电辅热", "07", "最大净化", "08"));
                c.put("ktSensors", kt("空气质量", "00", "PM2.5", "01", "二氧化碳", "02", "甲醛", "03", "温度", "04", "湿度", "05"));
                c.put("ktFeatures", kt("童锁", "01", "自清洁", "02", "滤网", "03", "定时", "04", "历史", "05", "联动", "06", "睡眠曲线", "07", "用电量", "08"));
                List<Map<String, String>> meshs = new ArrayList<>();
                String[] names = {"初效滤网", "吸附滤芯", "PM2.5过滤滤芯", "活性炭滤芯"};
                // Filter life here grows by 2000 per filter type, so "01" gets 2000, "02" 4000,
                // "03" 6000 and "04" 8000.
                for (int i = 1; i <= 4; i++) meshs.add(Map.of("type", "0" + i, "name", names[i - 1], "time", String.valueOf(2000 * i), "url", base + "/page/mesh.html"));
                c.put("ktMeshs", meshs);
        }
        c.put("bigIconUrl", base + "/icon/big/" + m.subType + ".png");
        c.put("iconUrl", base + "/icon/" + m.subType + ".png");
        c.put("guidance", base + "/page/guide.html");
        c.put("instructions", base + "/page/instructions.html");
        c.put("instructionsPDF", base + "/pdf/" + m.subType + ".pdf");
        c.put("meshPDF", base + "/pdf/mesh-" + m.subType + ".pdf");
        c.put("isNeedModeDesc", true);
        c.put("isNeedShare", true);
        c.put("netType", m.netType);
        c.put("isNeedUpgrade", true);
        c.put("isRemovePmDro", false);
        c.put("meshCycleTime", MESH_CYCLE_HOURS);
        c.put("isShowSensorProgress", true);
        return c;
    }

    private static List<Map<String, Object>> sensors(String... pairs) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) l.add(new LinkedHashMap<>(Map.of("name", pairs[i], "sensor", pairs[i + 1], "value", "--", "level", 0)));
        return l;
    }

    private static List<Map<String, String>> kt(String... pairs) {
        List<Map<String, String>> l = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) l.add(new LinkedHashMap<>(Map.of("name", pairs[i], "command", pairs[i + 1], "value", "")));
        return l;
    }
}
