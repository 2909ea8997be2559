/*
 * Stand-in for the maker's cloud server (which commands the real devices), kept in memory.
 * DeviceApi: catalogue, the user's devices, status, commands, history, shares, KT extras,
 * remote devices; plus HomeApi's switchAllDevice.
 * Adding a device: POST /userDevice/addUserDevice {mac} binds the device with that MAC (one made
 * by CloudServer.provision, or else a new one of the model the user last looked up with
 * getBySubType / getByDeviceType). A device bound to someone else answers code 4001
 * ("设备已被绑定", DiResponse.repeatBind). Data: {"deviceId":..}.
 * Chart items: pm25_in, pm25_out, co2, formaldehyde, temperature, humidity; t "d" (24 hourly
 * points) or "m" (30 daily points), each the mean of the device's kept readings in that hour/day
 * (a month is seeded when the device is made; each sensor report adds one); dates
 * "yyyy-MM-dd HH:mm:ss".
 */
package stub.cloud;

import java.util.*;

final class DeviceRoutes {
    static void register(CloudServer s) {
        Store st = s.store;

        s.on("GET", "/deviceCategory/getDeviceCategory", r -> Catalog.categories());
        s.on("GET", "/deviceType/getByDeviceType/{deviceType}", r -> {
            String series = r.s("seriesType", "");
            List<Object> l = new ArrayList<>();
            for (Catalog.Model m : Catalog.MODELS)
                if (m.deviceType.equals(r.v("deviceType")) && (series.isEmpty() || series.equals(m.series))) {
                    l.add(Catalog.subType(m));
                    st.lastModel.put(r.user.id, m.subType);
                }
            return l;
        });
        s.on("GET", "/deviceType/getBySubType", r -> {
            Catalog.Model m = Catalog.model(r.need("subType"));
            if (m == null) throw CloudServer.err("设备型号不存在");
            st.lastModel.put(r.user.id, m.subType);
            return Catalog.subType(m);
        });

        // ---- the user's devices ----
        s.on("GET", "/userDevice/listUserDevice", r -> {
            List<Object> l = new ArrayList<>();
            String type = r.s("deviceType", ""), series = r.s("seriesType", "");
            for (Store.Bind b : st.bindsOf(r.user)) {
                Store.Dev d = st.devices.get(b.deviceId);
                if (d == null || !type.isEmpty() && !type.equals(d.deviceType) || !series.isEmpty() && !series.equals(d.seriesType)) continue;
                l.add(info(st, b, d));
            }
            return AccountRoutes.page(l, r.i("pageIndex", 1), r.i("pageSize", 10));
        });
        s.on("GET", "/userDevice/getUserDevice/{deviceId}", r -> detail(st, st.needBind(r.user, r.v("deviceId")), st.device(r.v("deviceId"))));
        s.on("GET", "/deviceStatus/latest/{deviceId}", r -> status(st, r));

        s.on("POST", "/userDevice/addUserDevice", r -> add(st, r, r.need("mac"), false));
        s.on("POST", "/userDevice/addUser4GDevice", r -> add(st, r, r.need("imei"), true));

        s.on("PATCH", "/userDevice/updateUserDevice", r -> {
            Store.Bind b = st.needBind(r.user, r.need("deviceId"));
            if (!b.owner) throw CloudServer.err("共享设备不允许修改名称");
            String name = r.need("userDeviceName").trim();
            if (name.isEmpty() || name.length() > 20) throw CloudServer.err("设备名称长度为1-20个字符");
            b.name = name;
            return null;
        });
        s.on("DELETE", "/userDevice/deleteUserDevice", r -> { st.unbind(st.needBind(r.user, r.need("deviceId")), false); return null; });
        s.on("DELETE", "/userDevice/deleteUserDeviceAndCleanData", r -> { st.unbind(st.needBind(r.user, r.need("deviceId")), true); return null; });

        s.on("POST", "/device/sendCommand/{deviceId}", r -> {
            st.needBind(r.user, r.v("deviceId"));
            Devices.command(st, st.device(r.v("deviceId")), r.body);
            return null;
        });
        s.on("GET", "/userDevice/switchAllDevice/{status}", r -> {
            boolean on = "1".equals(r.v("status")) || "01".equals(r.v("status"));
            int n = 0;
            for (Store.Bind b : st.bindsOf(r.user)) {
                Store.Dev d = st.devices.get(b.deviceId);
                if (d == null || !"10".equals(d.online)) continue;
                // In this stub every bound online device gets the same fixed command, "0101" for
                // on or "0100" for off, and offline devices are skipped.
                Devices.command(st, d, on ? "0101" : "0100");
                n++;
            }
            if (n == 0) throw CloudServer.err("没有在线设备");
            return null;
        });

        // ---- KT config, electricity, modules, self clean ----
        s.on("GET", "/userDevice/getConfig", r -> Collections.singletonMap("sleepTemperature", owned(st, r, r.need("deviceId")).sleepTemperature));
        s.on("POST", "/userDevice/config", r -> {
            owned(st, r, r.need("deviceId")).sleepTemperature = r.need("sleepTemperature");
            return true;
        });
        s.on("GET", "/deviceStatus/getLastAutoClean/{deviceId}", r -> {
            Store.Dev d = owned(st, r, r.v("deviceId"));
            return d.lastAutoClean.isEmpty() ? null : Map.of("successTime", d.lastAutoClean);
        });
        s.on("GET", "/deviceStatus/getModuleList/{deviceId}", r -> {
            Store.Dev d = owned(st, r, r.v("deviceId"));
            List<Object> l = new ArrayList<>();
            int used = d.status.useTime;
            for (Map.Entry<String, Integer> e : d.modules.entrySet())
                l.add(Map.of("moduleType", e.getKey(), "remainingCycleTime", Math.max(0, e.getValue() - used + d.moduleBase.getOrDefault(e.getKey(), 0))));
            return l;
        });
        s.on("GET", "/deviceStatus/getElectricity", r -> {
            Store.Dev d = owned(st, r, r.need("deviceId"));
            long from = time(r.s("start"), 0), to = time(r.s("end"), System.currentTimeMillis());
            long on = onMillis(d, from, to);
            // Electricity is computed in this stub, not measured, at a fixed 800 per hour on; for
            // example, 90 minutes on gives electricity 1200 and unit 1, because unit is truncated
            // to whole hours.
            return Map.of("electricity", (int) (on / 3600_000.0 * 800), "unit", (int) (on / 3600_000L)); // unit: hours on
        });
        s.on("GET", "/deviceStatus/getElectricityItems", r -> {
            Store.Dev d = owned(st, r, r.need("deviceId"));
            boolean day = !"m".equals(r.s("groupDateKey"));
            List<Object> l = new ArrayList<>();
            for (long[] b : buckets(day)) l.add(Map.of("value", String.valueOf((int) (onMillis(d, b[0], b[1]) / 3600_000.0 * 800)), "date", Store.fmt(b[0], "yyyy-MM-dd HH:mm:ss")));
            return l;
        });
        s.on("GET", "/deviceStatus/{deviceId}/{t}/{item}", r -> {
            Store.Dev d = owned(st, r, r.v("deviceId"));
            String item = r.v("item");
            List<Object> l = new ArrayList<>();
            for (long[] b : buckets(!"m".equals(r.v("t")))) {
                Double v = reading(d, "hcho".equals(item) ? "formaldehyde" : item, b[0], b[1]);
                if (v == null) continue;
                l.add(Map.of("value", item.startsWith("temp") ? String.format("%.1f", v) : String.valueOf((int) Math.round(v)), "date", Store.fmt(b[0], "yyyy-MM-dd HH:mm:ss")));
            }
            return l;
        });

        // ---- network info ----
        s.on("GET", "/deviceNetwork/getNetworkDataInfo2", r -> {
            Store.Dev d = owned(st, r, r.need("deviceId"));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("netType", d.netType);
            if ("04".equals(d.netType)) {
                // The 4G details are made up in this stub: imsi is "46000" plus the last 10 digits
                // of the IMEI, and rssi and rssiLevel are fixed at -75 and 3.
                m.put("netInfo4G", Map.of("imei", d.imei, "imsi", "46000" + d.imei.substring(Math.max(0, d.imei.length() - 10)),
                    "location", "", "rssi", -75, "rssiLevel", 3));
            } else m.put("netInfoWiFi", wifi(d));
            return m;
        });

        // ---- room and air volume ----
        s.on("GET", "/airVolume/queryDeviceRoomInfo", r -> room(owned(st, r, r.need("deviceId"))));
        s.on("POST", "/airVolume/saveDeviceRoomInfo", r -> {
            Store.Dev d = owned(st, r, r.need("deviceId"));
            float a = r.f("area", -1), h = r.f("height", -1);
            if (a <= 0 || h <= 0) throw CloudServer.err("请输入正确的面积和层高");
            d.area = a;
            d.height = h;
            return null;
        });
        s.on("GET", "/airVolume/currentAirVolume", r -> {
            Store.Dev d = owned(st, r, r.need("deviceId"));
            long now = System.currentTimeMillis();
            Map<String, Object> h = "01".equals(d.status.open) && d.openedAt > 0 ? st.airRecord(d, d.openedAt, now)
                : d.airHistory.isEmpty() ? st.airRecord(d, now, now) : d.airHistory.get(d.airHistory.size() - 1);
            return h;
        });
        s.on("GET", "/airVolume/totalAirVolume", r -> {
            Store.Dev d = owned(st, r, r.need("deviceId"));
            Map<String, Map<String, Object>> by = new LinkedHashMap<>();
            for (Map<String, Object> h : inMonth(d, r.s("date"), r.s("pattern"))) {
                String key = h.get("pattern") + "/" + h.get("freshAir");
                Map<String, Object> t = by.computeIfAbsent(key, k -> new LinkedHashMap<>(Map.of("totalVolume", 0, "duration", 0, "freshAir", h.get("freshAir"), "pattern", h.get("pattern"))));
                t.put("totalVolume", (int) t.get("totalVolume") + (int) h.get("volume"));
                t.put("duration", (int) t.get("duration") + (int) ((time((String) h.get("finishTime"), 0) - (long) h.get("beginMs")) / 1000));
            }
            return new ArrayList<>(by.values());
        });
        s.on("GET", "/airVolume/listAirVolumeByPage", r -> {
            Store.Dev d = owned(st, r, r.need("deviceId"));
            List<Map<String, Object>> l = inMonth(d, r.s("date"), r.s("pattern"));
            Collections.reverse(l);
            return AccountRoutes.page(l, r.i("pageIndex", 1), r.i("pageSize", 10));
        });

        // ---- shares ----
        s.on("POST", "/userShareDevice/sendSharingDevice", r -> {
            Store.Bind b = st.needBind(r.user, r.need("deviceId"));
            if (!b.owner) throw CloudServer.err("共享设备不能再次分享");
            String tel = r.need("tel");
            if (!tel.matches("1\\d{10}")) throw CloudServer.err("手机号格式不正确");
            return Map.of("sharingId", st.share(st.device(b.deviceId), r.user, tel).sharingId);
        });
        s.on("GET", "/userShareDevice/listSharingUser", r -> {
            Store.Bind b = st.needBind(r.user, r.need("deviceId"));
            List<Object> l = new ArrayList<>();
            for (Store.Share sh : st.shares.values())
                if (sh.deviceId.equals(b.deviceId) && sh.guestStatus <= 1)
                    l.add(Map.of("sharingId", sh.sharingId, "tel", sh.tel, "guestStatus", sh.guestStatus));
            return l;
        });
        s.on("GET", "/userShareDevice/acceptSharingDevice", r -> answerShare(st, r, true));
        s.on("GET", "/userShareDevice/rejectSharingDevice", r -> answerShare(st, r, false));
        s.on("GET", "/userShareDevice/cancelSharingDevice", r -> {
            Store.Share sh = st.shares.get(r.need("sharingId"));
            if (sh == null) throw CloudServer.err("分享记录不存在");
            Store.Bind ob = st.bind(r.user, sh.deviceId);
            if (!r.user.id.equals(sh.ownerId) && !r.user.id.equals(sh.guestId) && (ob == null || !ob.owner)) throw CloudServer.err("无权操作");
            sh.guestStatus = 3;
            Store.User guest = st.users.get(sh.guestId);
            Store.Bind gb = guest == null ? null : st.bind(guest, sh.deviceId);
            if (gb != null && !gb.owner) st.unbind(gb, false);
            st.server.mqtt.system(sh.deviceId, 1, Map.of("msgId", sh.msgId, "sharingStatus", 3));
            return null;
        });

        // ---- remote devices ----
        s.on("POST", "/remoteDevice/bindRemoteDevice", r -> {
            Store.Dev d = owned(st, r, r.need("deviceId"));
            Store.Dev rd = owned(st, r, r.need("remoteDeviceId"));
            if (d == rd) throw CloudServer.err("不能关联设备本身");
            d.remoteDeviceId = rd.deviceId;
            return null;
        });
        s.on("DELETE", "/remoteDevice/unbindRemoteDevice", r -> {
            String id = r.need("remoteDeviceId");
            for (Store.Bind b : st.bindsOf(r.user)) { Store.Dev d = st.devices.get(b.deviceId); if (d != null && id.equals(d.remoteDeviceId)) d.remoteDeviceId = ""; }
            return null;
        });
        s.on("GET", "/remoteDevice/getDeviceInfo", r -> {
            String id = r.need("remoteDeviceId");
            for (Store.Bind b : st.bindsOf(r.user)) { Store.Dev d = st.devices.get(b.deviceId); if (d != null && id.equals(d.remoteDeviceId)) return detail(st, b, d); }
            return null;
        });
    }

    // ---- helpers ----

    static Store.Dev owned(Store st, CloudServer.Req r, String deviceId) {
        st.needBind(r.user, deviceId);
        return st.device(deviceId);
    }

    private static Object status(Store st, CloudServer.Req r) {
        return owned(st, r, r.v("deviceId")).status;
    }

    private static Object add(Store st, CloudServer.Req r, String id, boolean g4) {
        Store.Dev d = null;
        for (Store.Dev x : st.devices.values()) if (g4 ? x.imei.equals(id) : x.mac.equalsIgnoreCase(id)) d = x;
        if (d != null) {
            Store.User o = st.owner(d);
            if (o != null && o != r.user) throw new CloudServer.Biz(4001, "设备已被其他用户绑定");
            if (o == r.user) throw new CloudServer.Biz(4001, "您已绑定该设备");
        } else {
            String model = st.lastModel.get(r.user.id);
            Catalog.Model m = model == null ? null : Catalog.model(model);
            if (g4 && (m == null || !"04".equals(m.netType))) m = null;
            // When no usable model was looked up first, this stub picks the first catalogue model
            // whose netType matches: "04" for an IMEI, any other for a MAC.
            if (m == null) for (Catalog.Model x : Catalog.MODELS) if (g4 == "04".equals(x.netType)) { m = x; break; }
            d = st.makeDevice(m.deviceType, m.subType, g4 ? null : id, g4 ? id : null);
        }
        // In this stub a device counts as online as soon as it is bound, whatever it last
        // reported.
        d.online = "10";
        st.bindOwner(r.user, d, r.s("userDeviceName"));
        return Map.of("deviceId", d.deviceId);
    }

    static Object answerShare(Store st, CloudServer.Req r, boolean accept) {
        Store.Share sh = st.shares.get(r.need("sharingId"));
        if (sh == null) throw CloudServer.err("分享已取消");
        if (!sh.guestId.equals(r.user.id)) throw CloudServer.err("无权操作");
        if (sh.guestStatus != 0) throw CloudServer.err(sh.guestStatus == 1 ? "已接受该分享" : "已拒绝该分享");
        sh.guestStatus = accept ? 1 : 2;
        Store.Msg m = st.msgs.get(sh.msgId);
        if (m != null) m.isRead = "01";
        Store.Dev d = st.device(sh.deviceId);
        if (accept) {
            Store.User owner = st.users.get(sh.ownerId);
            Store.Bind ob = owner == null ? null : st.bind(owner, d.deviceId);
            Store.Bind b = new Store.Bind();
            b.userId = r.user.id;
            b.deviceId = d.deviceId;
            b.name = ob == null ? Catalog.model(d.model).name : ob.name;
            b.sort = st.bindsOf(r.user).size() + 1;
            st.binds.add(b);
            st.server.mqtt.system(d.deviceId, 3, Map.of("isRefresh", true));
        }
        Store.User owner = st.users.get(sh.ownerId);
        if (owner != null) st.message(owner, "40", "共享通知", r.user.tel + (accept ? "接受" : "拒绝") + "了您共享的设备", "").sharingId = sh.sharingId;
        st.server.mqtt.system(d.deviceId, 1, Map.of("msgId", sh.msgId == null ? "" : sh.msgId, "sharingStatus", sh.guestStatus));
        return null;
    }

    static Map<String, Object> info(Store st, Store.Bind b, Store.Dev d) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("deviceId", d.deviceId);
        m.put("deviceName", b.name);
        m.put("sort", b.sort);
        m.put("online", d.online);
        m.put("open", d.status.open);
        m.put("model", d.model);
        m.put("airQuality", d.status.tvoc);
        m.put("bind", b.owner ? 1 : 0);
        m.put("deviceErrorDataList", new ArrayList<>(d.faults.values()));
        m.put("deviceErrorDataVO", d.error);
        m.put("deviceType", d.deviceType);
        m.put("seriesType", d.seriesType);
        m.put("remoteDeviceId", d.remoteDeviceId.isEmpty() ? null : d.remoteDeviceId); // the app reads null as "none"
        m.put("netType", d.netType);
        m.put("deviceIcon", Catalog.base + "/icon/" + d.model + ".png");
        m.put("deviceErrorHashMap", d.faults);
        return m;
    }

    static Map<String, Object> detail(Store st, Store.Bind b, Store.Dev d) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("deviceName", b.name);
        m.put("model", d.model);
        m.put("pid", d.pid);
        m.put("mac", d.mac);
        m.put("bind", b.owner ? 1 : 0);
        m.put("netType", d.netType);
        m.put("imei", d.imei);
        m.put("clockStatus", String.valueOf(d.status.clockStatus));
        m.put("deviceErrorDataVO", d.error);
        m.put("mcuVersion", d.mcuVersion);
        m.put("netVersion", d.netVersion);
        m.put("createTime", d.createTime);
        m.put("deviceId", d.deviceId);
        m.put("deviceType", d.deviceType);
        return m;
    }

    private static Map<String, Object> wifi(Store.Dev d) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("rssiLevel", "10".equals(d.online) ? 3 : 0);
        m.put("rssi", -55);
        m.put("routerIp", "127.0.0.1");
        m.put("wifiMac", d.mac);
        m.put("ssid", d.ssid);
        return m;
    }

    private static Map<String, Object> room(Store.Dev d) {
        float volume = d.area * d.height;
        int wind = Math.max(1, Store.parseHex(d.status.wind));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("deviceId", d.deviceId);
        m.put("area", d.area);
        m.put("height", d.height);
        m.put("roomVolume", Math.round(volume * 10) / 10f);
        // In this stub, air changes are each speed step times 120 divided by room volume; for
        // example, area 20 and height 2.5 give 50, and speed "03" gives 360 / 50 = 7.2.
        m.put("airChangeTimes", "01".equals(d.status.open) ? Math.round(wind * 120 / volume * 10) / 10f : 0f);
        return m;
    }

    static long time(String s, long def) {
        if (s == null || s.isEmpty()) return def;
        if (s.matches("\\d{10,}")) return s.length() <= 10 ? Long.parseLong(s) * 1000 : Long.parseLong(s);
        for (String p : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy-M-d"}) {
            try { return new java.text.SimpleDateFormat(p).parse(s).getTime(); } catch (java.text.ParseException ignored) { }
        }
        return def;
    }

    /** 24 hourly buckets ending now, or 30 daily buckets ending today. */
    static List<long[]> buckets(boolean hours) {
        long unit = hours ? 3600_000L : 86400_000L;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        if (!hours) c.set(Calendar.HOUR_OF_DAY, 0);
        long last = c.getTimeInMillis();
        List<long[]> l = new ArrayList<>();
        for (int i = hours ? 23 : 29; i >= 0; i--) l.add(new long[]{last - i * unit, last - i * unit + unit});
        return l;
    }

    static long onMillis(Store.Dev d, long from, long to) {
        long sum = 0;
        List<long[]> ps = new ArrayList<>(d.onPeriods);
        if ("01".equals(d.status.open) && d.openedAt > 0) ps.add(new long[]{d.openedAt, System.currentTimeMillis()});
        for (long[] p : ps) sum += Math.max(0, Math.min(to, p[1]) - Math.max(from, p[0]));
        return sum;
    }

    /** The mean of the readings kept in [from, to), or else the last one before; null if none. */
    static Double reading(Store.Dev d, String item, long from, long to) {
        double sum = 0;
        int n = 0;
        for (Map<String, Double> r : d.readings.subMap(from, to).values()) if (r.containsKey(item)) { sum += r.get(item); n++; }
        if (n > 0) return sum / n;
        Map.Entry<Long, Map<String, Double>> last = d.readings.floorEntry(from);
        return last == null ? null : last.getValue().get(item);
    }

    private static List<Map<String, Object>> inMonth(Store.Dev d, String date, String pattern) {
        List<Map<String, Object>> l = new ArrayList<>();
        String ym = null;
        if (date != null && date.matches("\\d{4}[-.]\\d{1,2}.*")) {
            String[] p = date.split("[-.]");
            ym = String.format("%s-%02d", p[0], Integer.parseInt(p[1]));
        }
        for (Map<String, Object> h : d.airHistory) {
            if (ym != null && !((String) h.get("beginTime")).startsWith(ym)) continue;
            if (pattern != null && !pattern.isEmpty() && !pattern.equals(h.get("pattern"))) continue;
            l.add(h);
        }
        return l;
    }
}
