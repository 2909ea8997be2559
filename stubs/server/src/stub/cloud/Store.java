/*
 * Stand-in for the maker's cloud server (which commands the real devices), kept in memory.
 * The state: users, tokens, SMS codes, devices with a status and open faults each, bindings,
 * groups, timers, delays, scene clocks, shares, messages, suggestions, room info, air volume
 * records, the app versions. Callers hold the Store's monitor (CloudServer does) while they read
 * or write it.
 * Field names of the classes here are the JSON names of the app's model classes.
 */
package stub.cloud;

import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;

final class Store {
    static final class User {
        String id, username, nickname, tel, passwd = "", address = "", createTime, updateTime;
    }

    /** DeviceError of the app. */
    static final class DevError {
        String deviceId, deviceType, motorError = "", exhaustError = "", stepError = "", pm25Error = "", co2Error = "",
            temperatureError = "", mainDoorError = "", powerDisplayError = "", formaldehydeError = "",
            temperatureHumidityError = "", errorInfo = "";
        boolean error;
    }

    /** A device's status: the fields of DeviceStatus, MqttDeviceStatus and MqttDeviceSensor. */
    static final class Status {
        String deviceId, deviceType, open = "00", pattern = "01", wind = "01";
        int meshCycle = Catalog.MESH_CYCLE_HOURS * 60, pm25 = 35, pm25Real = 35, co2 = 600, co2Real = 600, formaldehyde = 3, formaldehydeReal = 3,
            humidity = 45, useTime = 0, tvocConcentration = 1, clockStatus = 0, screenBrightness = 100, ambientLampBrightness = 50;
        String tvoc = "01", childLock = "00";
        float temperature = 24.5f;
        String negativeIonsOpen = "00", photocatalystOpen = "00", ozoneOpen = "00", nanoWaterIonsOpen = "00",
            lampOpen = "00", promptToneOpen = "01", uvLampOpen = "00", electrostaticDustOpen = "00", ambientLampOpen = "00",
            intelligentOpen = "00", photosensitiveControlOpen = "00", clockTimeConfig = "", clockOpen = "00",
            plasmaOpen = "00", clockTimeRemain = "0";
        String upDownSwingControl = "00", leftRightSwingControl = "00", airFeeling = "00", conditionerPattern = "01",
            conditionerWind = "00", autoClean = "00", electricHeat = "00";
        int upDownSwingAngle = 0, leftRightSwingAngle = 0, configHumidity = 50;
        float configTemperature = 26f;
        String sleepTemperatureStatus = "00", purifyMaxOpen = "00";
    }

    static final class Dev {
        String deviceId, mac, imei = "", pid, deviceType, seriesType, model, netType = "00", online = "10",
            createTime, mcuVersion = "V000010", netVersion = "V1.1.08", remoteDeviceId = "", sleepTemperature = "",
            lastAutoClean = "", ssid = "";
        float area = 20f, height = 2.8f;
        final Status status = new Status();
        final DevError error = new DevError();
        /** Open faults by code, each as the app's MqttDeviceError (deviceId, type, code, status, desc). */
        final Map<String, Map<String, String>> faults = new LinkedHashMap<>();
        /** KT filters: type -> cycle hours, and the useTime at their last reset. */
        final Map<String, Integer> modules = new LinkedHashMap<>(), moduleBase = new HashMap<>();
        /** Air volume records (AirHistory) and hourly readings per item, newest last. */
        final List<Map<String, Object>> airHistory = new ArrayList<>();
        final List<long[]> onPeriods = new ArrayList<>();
        /** Sensor readings by time (ms): item (chart name) -> value; a sample is kept each time the sensors report. */
        final NavigableMap<Long, Map<String, Double>> readings = new TreeMap<>();
        long openedAt;
        transient int cleanRun;
    }

    /** A user's binding to a device: owner (bind 1) or guest through a share (bind 0). */
    static final class Bind {
        String userId, deviceId, name; int sort; boolean owner;
    }

    static final class Group {
        String groupId, userId, groupName; int sort;
        final List<String> deviceIds = new ArrayList<>();
    }

    static final class Clock {
        String id, createTime, updateTime, userId, ownerId, ownerType, name, weekDay, isRepeat, turnOnTime, turnOffTime, status = "1";
    }

    static final class Scene {
        String ownerId, ownerType, name, status = "1", weekDay, triggerTime, open, pattern, wind, id, userId;
    }

    static final class Delay {
        String command, createTime, id, isStop = "0", ownerId, ownerType, startTime, updateTime, userId;
        int retainSeconds, totalSeconds;
        transient long startMs;
        transient ScheduledFuture<?> task;
    }

    static final class Share {
        String sharingId, deviceId, ownerId, tel, guestId, msgId; int guestStatus; // 0 waiting, 1 accepted, 2 rejected, 3 cancelled
    }

    static final class Msg {
        String msgId, userId, title, type, content, url = "", isRead = "00", createTime, pubUserId = "", sharingId = "";
    }

    final CloudServer server;
    final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(CloudServer::daemon);
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>(), sms = new HashMap<>();
    /** The model each user last looked up, used for a device first seen when it is added. */
    final Map<String, String> lastModel = new HashMap<>();
    final Map<String, Dev> devices = new LinkedHashMap<>();
    final List<Bind> binds = new ArrayList<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, Clock> clocks = new LinkedHashMap<>();
    final Map<String, Scene> scenes = new LinkedHashMap<>();
    final Map<String, Delay> delays = new LinkedHashMap<>();
    final Map<String, Share> shares = new LinkedHashMap<>();
    final Map<String, Msg> msgs = new LinkedHashMap<>();
    final List<Map<String, String>> suggestions = new ArrayList<>();
    /** The app versions the config hands out: v1 the lowest that may run on, v2 the newest. */
    String appV1 = "2.0.0", appV2 = "2.2.6";
    private long seq = 1000;
    private final Random rnd = new Random();

    Store(CloudServer server) { this.server = server; }

    String id() { return String.valueOf(++seq); }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    static String fmt(long ms, String pattern) { return new SimpleDateFormat(pattern).format(new Date(ms)); }

    // ---- users -------------------------------------------------------------------------------

    User userByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        String id = tokens.get(token.startsWith("Bearer ") ? token.substring(7) : token);
        return id == null ? null : users.get(id);
    }

    User byTel(String tel) {
        for (User u : users.values()) if (u.tel.equals(tel)) return u;
        return null;
    }

    User addUser(String tel, String passwd) {
        User u = byTel(tel);
        if (u == null) {
            u = new User();
            u.id = id();
            u.tel = u.username = tel;
            u.nickname = "用户" + tel.substring(Math.max(0, tel.length() - 4));
            u.createTime = u.updateTime = now();
            users.put(u.id, u);
        }
        if (passwd != null) u.passwd = passwd;
        return u;
    }

    String newToken(User u) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, u.id);
        return t;
    }

    String newSms(String tel) {
        String c = String.format("%06d", rnd.nextInt(1000000));
        sms.put(tel, c);
        return c;
    }

    void removeUser(User u) {
        for (Bind b : new ArrayList<>(binds)) if (b.userId.equals(u.id)) unbind(b, false);
        groups.values().removeIf(g -> g.userId.equals(u.id));
        msgs.values().removeIf(m -> m.userId.equals(u.id));
        tokens.values().removeIf(id -> id.equals(u.id));
        users.remove(u.id);
    }

    // ---- devices -----------------------------------------------------------------------------

    Dev device(String deviceId) {
        Dev d = devices.get(deviceId);
        if (d == null) throw CloudServer.err("设备不存在");
        return d;
    }

    Bind bind(User u, String deviceId) {
        for (Bind b : binds) if (b.userId.equals(u.id) && b.deviceId.equals(deviceId)) return b;
        return null;
    }

    Bind needBind(User u, String deviceId) {
        Bind b = bind(u, deviceId);
        if (b == null) throw CloudServer.err("设备不存在或未绑定");
        return b;
    }

    User owner(Dev d) {
        for (Bind b : binds) if (b.owner && b.deviceId.equals(d.deviceId)) return users.get(b.userId);
        return null;
    }

    List<Bind> bindsOf(User u) {
        List<Bind> out = new ArrayList<>();
        for (Bind b : binds) if (b.userId.equals(u.id)) out.add(b);
        out.sort(Comparator.comparingInt(b -> b.sort));
        return out;
    }

    /** Makes a device of a catalogue model (as the factory would) with a fresh MAC / IMEI. */
    Dev makeDevice(String deviceType, String model, String mac, String imei) {
        Catalog.Model m = Catalog.model(model);
        if (m == null) m = Catalog.firstOfType(deviceType);
        if (m == null) throw CloudServer.err("设备型号不存在");
        Dev d = new Dev();
        d.mac = mac != null ? mac : String.format("%012X", rnd.nextLong() & 0xFFFFFFFFFFFFL);
        d.deviceId = "D" + d.mac.replace(":", "").toUpperCase(Locale.ROOT);
        if (imei != null) { d.imei = imei; d.deviceId = "D" + imei; }
        d.deviceType = m.deviceType;
        d.seriesType = m.series;
        d.model = m.subType;
        d.pid = m.subType;
        d.netType = imei != null || "04".equals(m.netType) ? "04" : "00";
        if ("04".equals(d.netType) && d.imei.isEmpty()) d.imei = String.format("86%013d", Math.abs(rnd.nextLong()) % 10000000000000L);
        d.createTime = now();
        d.status.deviceId = d.error.deviceId = d.deviceId;
        d.status.deviceType = d.error.deviceType = d.deviceType;
        if ("05".equals(d.deviceType)) {
            d.status.pattern = "01";
            d.status.wind = "00";
            d.status.clockTimeRemain = "0000";
            for (int i = 1; i <= 4; i++) d.modules.put("0" + i, 2000 * i);
        }
        seedHistory(d);
        devices.put(d.deviceId, d);
        return d;
    }

    Dev addDeviceFor(User u, String deviceType, String model, String name) {
        Dev d = makeDevice(deviceType, model, null, null);
        bindOwner(u, d, name);
        return d;
    }

    void bindOwner(User u, Dev d, String name) {
        Bind b = new Bind();
        b.userId = u.id;
        b.deviceId = d.deviceId;
        b.name = name == null || name.isEmpty() ? Catalog.model(d.model).name : name;
        b.sort = bindsOf(u).size() + 1;
        b.owner = true;
        binds.add(b);
        server.mqtt.system(d.deviceId, 3, Map.of("isRefresh", true));
    }

    /** Removes one binding; for the owner, every guest's binding and the device's timers go too. */
    void unbind(Bind b, boolean cleanData) {
        binds.remove(b);
        for (Group g : groups.values()) if (g.userId.equals(b.userId)) g.deviceIds.remove(b.deviceId);
        if (b.owner) {
            for (Bind o : new ArrayList<>(binds)) if (o.deviceId.equals(b.deviceId)) unbind(o, false);
            shares.values().removeIf(s -> s.deviceId.equals(b.deviceId));
            if (cleanData) {
                clocks.values().removeIf(c -> b.deviceId.equals(c.ownerId));
                scenes.values().removeIf(c -> b.deviceId.equals(c.ownerId));
                delays.values().removeIf(c -> b.deviceId.equals(c.ownerId));
                Dev d = devices.get(b.deviceId);
                if (d != null) { d.airHistory.clear(); d.onPeriods.clear(); }
            }
        }
        server.mqtt.system(b.deviceId, 2, Map.of("deviceId", b.deviceId, "active", b.owner ? "1" : "0"));
    }

    void setOnline(Dev d, boolean on) {
        d.online = on ? "10" : "00";
        server.mqtt.device(d.deviceId, 4, Map.of("deviceId", d.deviceId, "status", d.online));
    }

    /** The device reports a fault (status 01) or its end (00): the cloud relays it and lists the open ones with the device. */
    void fault(Dev d, String code, String desc, boolean open) {
        Map<String, String> f = new LinkedHashMap<>();
        f.put("deviceId", d.deviceId);
        f.put("type", d.deviceType);
        f.put("code", code);
        f.put("status", open ? "01" : "00");
        f.put("desc", desc);
        if (open) d.faults.put(code, f);
        else d.faults.remove(code);
        d.error.error = !d.faults.isEmpty();
        StringBuilder info = new StringBuilder();
        for (Map<String, String> o : d.faults.values()) info.append('(').append(o.get("code")).append(") ").append(o.get("desc")).append(' ');
        d.error.errorInfo = info.toString().trim();
        server.mqtt.device(d.deviceId, 3, f);
    }

    void setField(Dev d, String field, Object value) {
        try {
            java.lang.reflect.Field f = Status.class.getDeclaredField(field);
            String v = String.valueOf(value);
            if (f.getType() == int.class) f.setInt(d.status, (int) Double.parseDouble(v));
            else if (f.getType() == float.class) f.setFloat(d.status, Float.parseFloat(v));
            else f.set(d.status, v);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no status field " + field);
        }
        Devices.publish(this, d, true);
    }

    // ---- shares and messages -----------------------------------------------------------------

    Share share(Dev d, User from, String tel) {
        User to = byTel(tel);
        if (to == null) throw CloudServer.err("该手机号未注册");
        if (from != null && to.id.equals(from.id)) throw CloudServer.err("不能分享给自己");
        if (bind(to, d.deviceId) != null) throw CloudServer.err("该用户已拥有此设备");
        for (Share s : shares.values()) if (s.deviceId.equals(d.deviceId) && s.guestId.equals(to.id) && s.guestStatus == 0) return s;
        Share s = new Share();
        s.sharingId = id();
        s.deviceId = d.deviceId;
        s.ownerId = from == null ? "" : from.id;
        s.tel = tel;
        s.guestId = to.id;
        Msg m = message(to, "30", "设备共享", (from == null ? "" : from.tel) + "向您共享了设备", "");
        m.sharingId = s.sharingId;
        m.pubUserId = s.ownerId;
        s.msgId = m.msgId;
        shares.put(s.sharingId, s);
        for (Bind b : bindsOf(to)) server.mqtt.system(b.deviceId, 1, Map.of("msgId", m.msgId, "sharingStatus", 0));
        return s;
    }

    Msg message(User to, String type, String title, String content, String url) {
        Msg m = new Msg();
        m.msgId = id();
        m.userId = to.id;
        m.type = type;
        m.title = title;
        m.content = content;
        m.url = url;
        m.createTime = now();
        msgs.put(m.msgId, m);
        return m;
    }

    // ---- history -----------------------------------------------------------------------------

    /** Seeds a week of air volume records so the history pages have something to show. */
    private void seedHistory(Dev d) {
        long hour = 3600_000L, start = System.currentTimeMillis() / hour * hour - 7 * 24 * hour;
        for (int i = 0; i < 7 * 24; i += 6) {
            long b = start + i * hour;
            d.onPeriods.add(new long[]{b, b + 2 * hour});
            d.airHistory.add(airRecord(d, b, b + 2 * hour));
        }
        // a month of hourly sensor readings, swinging through the day around the first status
        for (long at = start + 7 * 24 * hour - 30 * 24 * hour; at < start + 7 * 24 * hour; at += hour) {
            double f = 1 + 0.25 * Math.sin((at / hour % 24) / 24.0 * 2 * Math.PI);
            Map<String, Double> r = reading(d.status);
            r.replaceAll((k, v) -> k.startsWith("temp") || k.equals("humidity") ? v : v * f);
            d.readings.put(at, r);
        }
    }

    /** The sensors' values now, by the chart item names. */
    static Map<String, Double> reading(Status s) {
        Map<String, Double> r = new LinkedHashMap<>();
        r.put("pm25_in", (double) s.pm25);
        r.put("pm25_out", s.pm25Real * 1.8 + 10);
        r.put("co2", (double) s.co2);
        r.put("formaldehyde", (double) s.formaldehyde);
        r.put("temperature", (double) s.temperature);
        r.put("humidity", (double) s.humidity);
        return r;
    }

    Map<String, Object> airRecord(Dev d, long begin, long end) {
        Map<String, Object> h = new LinkedHashMap<>();
        int wind = Math.max(1, parseHex(d.status.wind));
        h.put("deviceId", d.deviceId);
        h.put("volume", (int) ((end - begin) / 60000 * wind * 2));
        h.put("pattern", d.status.pattern);
        h.put("wind", d.status.wind);
        h.put("freshAir", "01".equals(d.deviceType) || "05".equals(d.deviceType) && !"FF".equals(d.status.wind));
        h.put("beginTime", fmt(begin, "yyyy-MM-dd HH:mm:ss"));
        h.put("finishTime", fmt(end, "yyyy-MM-dd HH:mm:ss"));
        h.put("beginMs", begin);
        return h;
    }

    static int parseHex(String s) {
        try { return Integer.parseInt(s, 16); } catch (RuntimeException e) { return 0; }
    }

    Map<String, Object> snapshot() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("users", users.values());
        m.put("devices", devices.values());
        m.put("binds", binds);
        m.put("groups", groups.values());
        m.put("clocks", clocks.values());
        m.put("scenes", scenes.values());
        m.put("delays", delays.values());
        m.put("shares", shares.values());
        m.put("messages", msgs.values());
        m.put("suggestions", suggestions);
        return m;
    }
}
