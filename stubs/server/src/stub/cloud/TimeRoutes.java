/*
 * Stand-in for the maker's cloud server (which commands the real devices), kept in memory.
 * TimeApi: timers (clockData), countdowns (delayData) and scene clocks of a device or a group
 * (ownerId is a deviceId or a groupId). They run: a check every 15 s fires the timers whose time
 * ("HHmm") and week day ("1".."7" comma separated, "*" every day, "" once) match, and a countdown
 * runs its command (e.g. "0100") on the owner when its seconds are over.
 * Clock status "10" on / "00" off; scene clock status "01" on / "00" off.
 */
package stub.cloud;

import java.util.*;
import java.util.concurrent.TimeUnit;

final class TimeRoutes {
    static void register(CloudServer s) {
        Store st = s.store;
        Set<String> fired = new HashSet<>();
        st.timers.scheduleAtFixedRate(() -> { synchronized (st) { tick(st, fired); } }, 15, 15, TimeUnit.SECONDS);

        s.on("POST", "/clockData/addClockData", r -> {
            Store.Clock c = new Store.Clock();
            c.id = st.id();
            c.createTime = Store.now();
            c.userId = r.user.id;
            c.ownerId = r.need("ownerId");
            owner(st, r, c.ownerId);
            c.ownerType = r.s("ownerType", "");
            c.status = "10";
            fill(r, c);
            st.clocks.put(c.id, c);
            return c.id;
        });
        s.on("POST", "/clockData/updateClockData", r -> {
            Store.Clock c = clock(st, r, r.need("id"));
            fill(r, c);
            if (r.s("status", "").length() > 0) c.status = r.s("status");
            return null;
        });
        s.on("POST", "/clockData/updateClockDataStatus", r -> { clock(st, r, r.need("id")).status = r.need("status"); return null; });
        s.on("DELETE", "/clockData/deleteClockData/{clockDataId}", r -> { st.clocks.remove(clock(st, r, r.v("clockDataId")).id); return null; });
        s.on("GET", "/clockData/listClockData/{ownerId}", r -> {
            owner(st, r, r.v("ownerId"));
            List<Store.Clock> l = new ArrayList<>();
            for (Store.Clock c : st.clocks.values()) if (c.ownerId.equals(r.v("ownerId"))) l.add(c);
            return l;
        });

        s.on("POST", "/sceneClock/addSceneClock", r -> {
            Store.Scene c = new Store.Scene();
            c.id = st.id();
            c.userId = r.user.id;
            c.ownerId = r.need("ownerId");
            owner(st, r, c.ownerId);
            c.ownerType = r.s("ownerType", "");
            c.status = "01";
            fill(r, c);
            st.scenes.put(c.id, c);
            return c.id;
        });
        s.on("POST", "/sceneClock/updateSceneClock", r -> { fill(r, scene(st, r, r.need("id"))); return null; });
        s.on("POST", "/sceneClock/updateSceneClockStatus", r -> { scene(st, r, r.need("id")).status = r.need("status"); return null; });
        s.on("DELETE", "/sceneClock/deleteSceneClock/{sceneClockId}", r -> { st.scenes.remove(scene(st, r, r.v("sceneClockId")).id); return null; });
        s.on("GET", "/sceneClock/listSceneClock/{ownerId}", r -> {
            owner(st, r, r.v("ownerId"));
            List<Store.Scene> l = new ArrayList<>();
            for (Store.Scene c : st.scenes.values()) if (c.ownerId.equals(r.v("ownerId"))) l.add(c);
            return l;
        });

        s.on("POST", "/delayData/addDelayData", r -> {
            String ownerId = r.need("ownerId");
            owner(st, r, ownerId);
            int secs = r.i("totalSeconds", 0);
            if (secs <= 0) throw CloudServer.err("请设置倒计时时间");
            String cmd = r.need("command");
            for (Store.Delay old : st.delays.values()) if (old.ownerId.equals(ownerId)) stop(old);
            Store.Delay d = new Store.Delay();
            d.id = st.id();
            d.command = cmd;
            d.ownerId = ownerId;
            d.ownerType = r.s("ownerType", "");
            d.userId = r.user.id;
            d.totalSeconds = d.retainSeconds = secs;
            d.createTime = d.startTime = d.updateTime = Store.now();
            d.startMs = System.currentTimeMillis();
            d.task = st.timers.schedule(() -> {
                synchronized (st) {
                    if (!"0".equals(d.isStop)) return;
                    d.isStop = "1";
                    d.retainSeconds = 0;
                    d.updateTime = Store.now();
                    try { runOn(st, ownerId, cmd); } catch (RuntimeException e) { System.err.println("stub cloud: countdown " + d.id + ": " + e.getMessage()); }
                }
            }, secs, TimeUnit.SECONDS);
            st.delays.put(d.id, d);
            return d.id;
        });
        s.on("GET", "/delayData/getDelayData/{ownerId}", r -> {
            owner(st, r, r.v("ownerId"));
            Store.Delay last = null;
            for (Store.Delay d : st.delays.values()) if (d.ownerId.equals(r.v("ownerId")) && "0".equals(d.isStop)) last = d;
            if (last != null) last.retainSeconds = (int) Math.max(0, last.totalSeconds - (System.currentTimeMillis() - last.startMs) / 1000);
            return last;
        });
        s.on("POST", "/delayData/stop/{delayDataId}", r -> {
            Store.Delay d = st.delays.get(r.v("delayDataId"));
            if (d == null || !d.userId.equals(r.user.id)) throw CloudServer.err("倒计时不存在");
            stop(d);
            return null;
        });
    }

    private static void stop(Store.Delay d) {
        if (d.task != null) d.task.cancel(false);
        if ("0".equals(d.isStop)) d.retainSeconds = (int) Math.max(0, d.totalSeconds - (System.currentTimeMillis() - d.startMs) / 1000);
        d.isStop = "1";
        d.updateTime = Store.now();
    }

    private static void fill(CloudServer.Req r, Store.Clock c) {
        c.name = r.s("name", c.name == null ? "" : c.name);
        c.weekDay = r.s("weekDay", c.weekDay == null ? "" : c.weekDay);
        c.isRepeat = r.s("isRepeat", c.isRepeat == null ? "" : c.isRepeat);
        c.turnOnTime = r.s("turnOnTime", c.turnOnTime == null ? "" : c.turnOnTime);
        c.turnOffTime = r.s("turnOffTime", c.turnOffTime == null ? "" : c.turnOffTime);
        if (c.turnOnTime.isEmpty() && c.turnOffTime.isEmpty()) throw CloudServer.err("请设置开机或关机时间");
        c.updateTime = Store.now();
    }

    private static void fill(CloudServer.Req r, Store.Scene c) {
        for (String k : new String[]{"name", "open", "ownerType", "pattern", "status", "triggerTime", "weekDay", "wind"}) {
            String v = r.s(k);
            if (v == null) continue;
            try { Store.Scene.class.getDeclaredField(k).set(c, v); } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        }
        if (c.triggerTime == null || c.triggerTime.isEmpty()) throw CloudServer.err("请设置触发时间");
        for (String k : new String[]{"name", "open", "pattern", "weekDay", "wind"})
            try { if (Store.Scene.class.getDeclaredField(k).get(c) == null) Store.Scene.class.getDeclaredField(k).set(c, ""); }
            catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    private static Store.Clock clock(Store st, CloudServer.Req r, String id) {
        Store.Clock c = st.clocks.get(id);
        if (c == null || !c.userId.equals(r.user.id)) throw CloudServer.err("定时不存在");
        return c;
    }

    private static Store.Scene scene(Store st, CloudServer.Req r, String id) {
        Store.Scene c = st.scenes.get(id);
        if (c == null || !c.userId.equals(r.user.id)) throw CloudServer.err("场景定时不存在");
        return c;
    }

    /** The owner must be one of the caller's devices or groups. */
    private static void owner(Store st, CloudServer.Req r, String ownerId) {
        if (st.bind(r.user, ownerId) != null) return;
        GroupRoutes.group(st, r, ownerId);
    }

    private static void runOn(Store st, String ownerId, String cmd) {
        if (st.groups.containsKey(ownerId)) GroupRoutes.run(st, st.groups.get(ownerId), cmd);
        else if (st.devices.containsKey(ownerId)) Devices.command(st, st.devices.get(ownerId), cmd);
    }

    private static boolean today(String weekDay) {
        if (weekDay == null || weekDay.isEmpty() || weekDay.equals("*")) return true;
        int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK); // 1 = Sunday
        String d = String.valueOf(dow == Calendar.SUNDAY ? 7 : dow - 1);
        return Arrays.asList(weekDay.split(",")).contains(d) || weekDay.equals("0") && dow == Calendar.SUNDAY;
    }

    private static void tick(Store st, Set<String> fired) {
        String hm = Store.fmt(System.currentTimeMillis(), "HHmm"), minute = Store.fmt(System.currentTimeMillis(), "yyyyMMddHHmm");
        fired.removeIf(k -> !k.endsWith(minute));
        for (Store.Clock c : new ArrayList<>(st.clocks.values())) {
            if (!"10".equals(c.status) || !today(c.weekDay)) continue;
            for (String[] t : new String[][]{{c.turnOnTime, "0101"}, {c.turnOffTime, "0100"}}) {
                if (!hm.equals(t[0].replace(":", "")) || !fired.add(c.id + t[1] + "@" + minute)) continue;
                fire(st, c.ownerId, t[1]);
                if (c.weekDay.isEmpty() && ("0100".equals(t[1]) || c.turnOffTime.isEmpty())) c.status = "00";
            }
        }
        for (Store.Scene c : new ArrayList<>(st.scenes.values())) {
            if (!"01".equals(c.status) || !today(c.weekDay) || !hm.equals(c.triggerTime.replace(":", "")) || !fired.add(c.id + "@" + minute)) continue;
            if ("00".equals(c.open)) fire(st, c.ownerId, "0100");
            else {
                fire(st, c.ownerId, "0101");
                if (!c.pattern.isEmpty()) fire(st, c.ownerId, "02" + c.pattern + (c.wind.isEmpty() ? "01" : c.wind));
            }
            if (c.weekDay.isEmpty()) c.status = "00";
        }
    }

    private static void fire(Store st, String ownerId, String cmd) {
        try { runOn(st, ownerId, cmd); } catch (RuntimeException e) { System.err.println("stub cloud: timer on " + ownerId + ": " + e.getMessage()); }
    }
}
