/*
 * Stand-in for the maker's cloud server (which commands the real devices), kept in memory.
 * GroupApi (and HomeApi's listUserGroup): the user's groups, their devices, group commands.
 * A device may be in several groups of its user. Group on/off: GET /groupDevice/{groupId}/{status}
 * with status "1" (on) or "0" (off).
 */
package stub.cloud;

import java.util.*;

final class GroupRoutes {
    static List<Store.Group> groupsOf(Store st, Store.User u) {
        List<Store.Group> l = new ArrayList<>();
        for (Store.Group g : st.groups.values()) if (g.userId.equals(u.id)) l.add(g);
        l.sort(Comparator.comparingInt(g -> g.sort));
        return l;
    }

    static Store.Group group(Store st, CloudServer.Req r, String id) {
        Store.Group g = st.groups.get(id);
        if (g == null || !g.userId.equals(r.user.id)) throw CloudServer.err("群组不存在");
        return g;
    }

    static void register(CloudServer s) {
        Store st = s.store;
        s.on("GET", "/userGroup/listUserGroup", r -> {
            List<Object> l = new ArrayList<>();
            for (Store.Group g : groupsOf(st, r.user)) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("groupId", g.groupId);
                m.put("sort", g.sort);
                m.put("groupName", g.groupName);
                m.put("deviceCount", g.deviceIds.size());
                l.add(m);
            }
            return AccountRoutes.page(l, r.i("pageIndex", 1), r.i("pageSize", 10));
        });
        s.on("GET", "/groupDevice/listGroupDevices", r -> {
            Store.Group g = group(st, r, r.need("groupId"));
            List<Object> l = new ArrayList<>();
            for (String id : g.deviceIds) { Store.Bind b = st.bind(r.user, id); if (b != null) l.add(DeviceRoutes.info(st, b, st.devices.get(id))); }
            return AccountRoutes.page(l, r.i("pageIndex", 1), r.i("pageSize", 10));
        });
        s.on("POST", "/userGroup/addGroup", r -> {
            String name = name(st, r, null);
            Store.Group g = new Store.Group();
            g.groupId = st.id();
            g.userId = r.user.id;
            g.groupName = name;
            g.sort = groupsOf(st, r.user).size() + 1;
            st.groups.put(g.groupId, g);
            return Map.of("groupId", g.groupId);
        });
        s.on("POST", "/userGroup/updateGroup", r -> {
            Store.Group g = group(st, r, r.need("id"));
            g.groupName = name(st, r, g);
            g.sort = r.i("sort", g.sort);
            return null;
        });
        s.on("DELETE", "/userGroup/removeGroup", r -> {
            st.groups.remove(group(st, r, r.need("userGroupId")).groupId);
            return null;
        });
        s.on("POST", "/groupDevice/addToGroup", r -> {
            Store.Group g = group(st, r, r.need("groupId"));
            Store.Bind b = st.needBind(r.user, r.need("deviceId"));
            if (g.deviceIds.contains(b.deviceId)) throw CloudServer.err("设备已在该群组中");
            g.deviceIds.add(b.deviceId);
            return null;
        });
        s.on("POST", "/groupDevice/removeFromGroup", r -> {
            Store.Group g = group(st, r, r.need("groupId"));
            if (!g.deviceIds.remove(r.need("deviceId"))) throw CloudServer.err("设备不在该群组中");
            return null;
        });
        s.on("POST", "/groupDevice/sendCommand/{groupId}", r -> {
            run(st, group(st, r, r.v("groupId")), r.body);
            return null;
        });
        s.on("GET", "/groupDevice/{groupId}/{status}", r -> {
            run(st, group(st, r, r.v("groupId")), "1".equals(r.v("status")) || "01".equals(r.v("status")) ? "0101" : "0100");
            return null;
        });
    }

    private static String name(Store st, CloudServer.Req r, Store.Group self) {
        String name = r.need("groupName").trim();
        if (name.isEmpty() || name.length() > 10) throw CloudServer.err("群组名称长度为1-10个字符");
        for (Store.Group g : groupsOf(st, r.user)) if (g != self && g.groupName.equals(name)) throw CloudServer.err("群组名称已存在");
        return name;
    }

    /** Sends the command to every online device of the group; fails only if none took it. */
    static void run(Store st, Store.Group g, String cmd) {
        if (g.deviceIds.isEmpty()) throw CloudServer.err("该群组下暂无设备");
        RuntimeException last = null;
        int ok = 0;
        for (String id : g.deviceIds) {
            Store.Dev d = st.devices.get(id);
            if (d == null) continue;
            try { Devices.command(st, d, cmd); ok++; } catch (CloudServer.Biz e) { last = e; }
        }
        if (ok == 0 && last != null) throw last;
    }
}
