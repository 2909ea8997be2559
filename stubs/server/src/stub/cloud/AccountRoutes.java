/*
 * Stand-in for the maker's cloud server (which commands the real devices), kept in memory.
 * Account, app config, MQTT config, heartbeat, weather, messages, suggestions:
 * AccountApi, MqttApi, MessageApi and part of HomeApi.
 */
package stub.cloud;

import java.util.*;

final class AccountRoutes {
    static final String[][] LINKS = {
        // key, module, name, page
        {"privacy", "user_center", "隐私政策", "/page/privacy.html"},
        {"user_agreement", "user_center", "用户协议", "/page/agreement.html"},
        {"school_url", "user_center", "使用教程", "/page/school.html"},
        {"question_url", "user_center", "常见问题", "/page/help.html"},
        {"official_url", "user_center", "官方网站", "/page/about.html"},
        {"device_use_prob", "device", "设备使用问题", "/page/device_use.html"},
        {"room_url", "device", "房间设置说明", "/page/room.html"},
        {"volume_rule_url", "device", "新风量计算规则", "/page/volume_rule.html"},
        {"clean_volume_rule_url", "device", "净化量计算规则", "/page/clean_volume_rule.html"},
    };

    static void register(CloudServer s) {
        Store st = s.store;

        s.pub("GET", "/common/app/getConfig", r -> {
            String modules = r.s("modules", "all");
            Map<String, Object> up = new LinkedHashMap<>();
            up.put("url", s.baseUrl() + "/common/app/download");
            up.put("desc", "1. 修复已知问题\n2. 优化使用体验");
            up.put("v1", st.appV1);
            up.put("v2", st.appV2);
            up.put("v3", "");
            up.put("updateTime", Store.now());
            List<Map<String, Object>> infos = new ArrayList<>();
            int sort = 0;
            for (String[] l : LINKS) {
                sort++;
                if (!"all".equals(modules) && !Arrays.asList(modules.split(",")).contains(l[1])) continue;
                Map<String, Object> c = new LinkedHashMap<>();
                c.put("key", l[0]);
                c.put("value", s.baseUrl() + l[3]);
                c.put("module", l[1]);
                c.put("sort", sort);
                c.put("name", l[2]);
                c.put("desc", l[2]);
                infos.add(c);
            }
            return Map.of("upInfo", up, "configInfo", infos);
        });

        s.pub("GET", "/user/checkTel", r -> st.byTel(r.need("tel")) != null);

        s.pub("GET", "/user/sendSms", r -> {
            String tel = r.need("tel");
            if (!tel.matches("1\\d{10}")) throw CloudServer.err("手机号格式不正确");
            // The code is only printed to standard output here, where the real server texts it to
            // the phone.
            System.out.println("stub cloud: SMS code for " + tel + ": " + st.newSms(tel));
            return null;
        });

        s.pub("POST", "/user/signUp", r -> {
            String tel = r.need("tel");
            checkSms(st, tel, r.s("smsCode"));
            if (st.byTel(tel) != null) throw CloudServer.err("该手机号已注册");
            return login(st, r, st.addUser(tel, null));
        });

        s.pub("POST", "/user/login", r -> {
            if ("0".equals(r.s("loginType"))) {
                String tel = r.s("username", r.s("tel"));
                Store.User u = tel == null ? null : st.byTel(tel);
                if (u == null) throw CloudServer.err("用户不存在");
                if (u.passwd.isEmpty() || !u.passwd.equals(r.s("passwd"))) throw CloudServer.err("账号或密码错误");
                return login(st, r, u);
            }
            String tel = r.need("tel");
            checkSms(st, tel, r.s("smsCode"));
            Store.User u = st.byTel(tel);
            if (u == null) throw CloudServer.err("用户不存在，请先注册");
            return login(st, r, u);
        });

        s.on("GET", "/user/getUserById", r -> {
            Store.User u = st.users.get(r.s("userId", r.user.id));
            if (u == null) throw CloudServer.err("用户不存在");
            return u;
        });
        s.on("GET", "/user/getUserInfo", r -> r.user);

        s.on("PATCH", "/user/update", r -> {
            Store.User u = r.user;
            if (r.s("tel") != null) {
                String tel = r.s("tel");
                Store.User o = st.byTel(tel);
                if (o != null && o != u) throw CloudServer.err("该手机号已被使用");
                u.tel = u.username = tel;
            }
            if (r.s("nickname") != null) u.nickname = r.s("nickname");
            if (r.s("address") != null) u.address = r.s("address");
            u.updateTime = Store.now();
            return null;
        });

        s.on("GET", "/user/loginout", r -> {
            st.tokens.remove(r.token);
            return null;
        });

        s.on("GET", "/user/cancellation", r -> {
            st.removeUser(r.user);
            return null;
        });

        s.on("GET", "/user/heartbeat", r -> true);

        s.on("POST", "/userSuggestion/addUserSuggestion", r -> {
            String text = r.need("suggestion");
            Map<String, String> m = new LinkedHashMap<>();
            m.put("id", st.id());
            m.put("userId", r.user.id);
            m.put("deviceId", r.s("deviceId", ""));
            m.put("suggestion", text);
            m.put("suggestionType", r.s("suggestionType", ""));
            m.put("createTime", Store.now());
            st.suggestions.add(m);
            return null;
        });

        CloudServer.Handler mqtt = r -> {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("clientId", "app_" + r.user.id + "_" + UUID.randomUUID().toString().substring(0, 8));
            c.put("keepAlive", 60);
            c.put("mqttHost", s.mqtt.host());
            c.put("mqttPassword", "");
            c.put("mqttPort", s.mqtt.port());
            c.put("mqttUserName", "");
            c.put("mqttVersion", "3.1.1");
            c.put("ntp", "");
            c.put("pubTopic", "fas/app/" + r.user.id);
            c.put("subTopic", "fas/device/+/#");
            return c;
        };
        s.on("GET", "/mqtt/getConfig", mqtt);

        s.on("GET", "/common/weather/getWeatherAndAir", r -> {
            Map<String, String> w = new LinkedHashMap<>();
            // Every value is fixed and only name echoes the latitude and longitude given, where a
            // real weather query answers for that place.
            String[][] kv = {{"aqi", "42"}, {"category", "优"}, {"co", "0.5"}, {"feelsLike", "18"}, {"humidity", "55"},
                {"level", "1"}, {"no2", "20"}, {"o3", "60"}, {"pm2p5", "18"}, {"primary", "NA"}, {"so2", "5"}, {"temp", "20"},
                {"text", "晴"}, {"wind360", "90"}, {"windDir", "东风"}, {"windScale", "2"}, {"windSpeed", "8"},
                {"adm1", ""}, {"adm2", ""}, {"name", r.s("latitude", "") + "," + r.s("longitude", "")}};
            for (String[] e : kv) w.put(e[0], e[1]);
            return w;
        });

        // ---- messages ----
        s.on("GET", "/userMsg/listUserMsgByPage", r -> {
            List<Map<String, Object>> all = new ArrayList<>();
            List<Store.Msg> mine = new ArrayList<>();
            for (Store.Msg m : st.msgs.values()) if (m.userId.equals(r.user.id)) mine.add(m);
            Collections.reverse(mine);
            for (Store.Msg m : mine) {
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("msgId", m.msgId);
                e.put("title", m.title);
                e.put("type", m.type);
                e.put("isRead", m.isRead);
                e.put("createTime", m.createTime);
                e.put("content", m.content);
                e.put("updateTime", m.createTime);
                e.put("url", m.url);
                e.put("userId", m.userId);
                all.add(e);
            }
            return page(all, r.i("pageIndex", 1), r.i("pageSize", 10));
        });

        s.on("GET", "/userMsg/getUserMsgContent", r -> {
            Store.Msg m = st.msgs.get(r.need("msgId"));
            if (m == null || !m.userId.equals(r.user.id)) throw CloudServer.err("消息不存在");
            m.isRead = "01";
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("title", m.title);
            c.put("type", m.type);
            c.put("url", m.url);
            c.put("createTime", m.createTime);
            c.put("pubUserId", m.pubUserId);
            if (st.shares.containsKey(m.sharingId)) {
                Store.Share sh = st.shares.get(m.sharingId);
                Store.Dev d = st.devices.get(sh.deviceId);
                Store.User owner = st.users.get(sh.ownerId);
                Store.Bind ob = d == null || owner == null ? null : st.bind(owner, d.deviceId);
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("deviceType", d == null ? "" : d.model);
                info.put("sharingStatus", sh.guestStatus);
                info.put("deviceTypeIconUrl", s.baseUrl() + "/icon/big/" + (d == null ? "" : d.model) + ".png");
                info.put("ownerTel", owner == null ? "" : owner.tel);
                info.put("deviceName", ob == null ? "" : ob.name);
                info.put("sharingId", sh.sharingId);
                c.put("content", CloudServer.GSON.toJson(info));
            } else c.put("content", m.content);
            return c;
        });

        s.on("POST", "/userMsg/batchDeleteMsg", r -> {
            for (String id : r.arr("msgIds")) { Store.Msg m = st.msgs.get(id); if (m != null && m.userId.equals(r.user.id)) st.msgs.remove(id); }
            return null;
        });
        s.on("GET", "/userMsg/readAllMsg", r -> {
            for (Store.Msg m : st.msgs.values()) if (m.userId.equals(r.user.id)) m.isRead = "01";
            return null;
        });
    }

    private static void checkSms(Store st, String tel, String code) {
        String want = st.sms.get(tel);
        if (code == null || code.isEmpty()) throw CloudServer.err("请输入验证码");
        if (want == null || !want.equals(code)) throw CloudServer.err("验证码错误");
        st.sms.remove(tel);
    }

    private static Store.User login(Store st, CloudServer.Req r, Store.User u) {
        r.outHeaders.put("Authorization", st.newToken(u));
        return u;
    }

    /** The page shape of GroupPage, DevicePage, UserMsgList, DeviceHistoryList. */
    static Map<String, Object> page(List<?> all, int pageIndex, int pageSize) {
        if (pageIndex < 1) pageIndex = 1;
        if (pageSize < 1) pageSize = 10;
        int from = Math.min(all.size(), (pageIndex - 1) * pageSize), to = Math.min(all.size(), from + pageSize);
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("pageNo", pageIndex);
        p.put("pageSize", pageSize);
        p.put("size", to - from);
        p.put("total", all.size());
        p.put("pages", (all.size() + pageSize - 1) / pageSize);
        p.put("list", new ArrayList<>(all.subList(from, to)));
        return p;
    }
}
