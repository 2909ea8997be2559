/*
 * Exercises the home screen: its group tabs and their card lists, cards that follow device changes
 * live, paging and pull-to-refresh, a card's switch and long-press menu, and the home menu for all
 * devices or one group. Each test logs in, adds devices and groups on the server, then opens
 * HomeActivity with the Intent the login produced. The network watch and location singletons are
 * reset before each test. The home's controller is kept in a static field so the @After step can
 * pause, stop and destroy it. Cards are found through the tab fragment whose "group" argument has
 * the wanted name.
 */
package com.pelsavio.xfj;

import static com.pelsavio.xfj.GroupTest.confirmName;
import static com.pelsavio.xfj.GroupTest.dialogShowing;
import static com.pelsavio.xfj.GroupTest.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.common.http.ApiFactory;
import com.pelsavio.xfj.device.api.DeviceApi;
import com.pelsavio.xfj.device.control.xfj.XfjDeviceActivity;
import com.pelsavio.xfj.group.GroupActivity;
import com.pelsavio.xfj.group.GroupManagerActivity;
import com.pelsavio.xfj.group.model.Group;
import com.pelsavio.xfj.home.HomeActivity;
import com.pelsavio.xfj.home.HomeTabFragment;
import com.pelsavio.xfj.profile.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.ralvanix.di.library.restful.DiCallback;
import org.ralvanix.di.library.restful.DiResponse;
import org.ralvanix.di.library.util.NetworkStatusManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The home's group tabs and device cards, a card's switch and long-press menu, the home menu. */
public class HomeTest extends AppTestBase {

    @Before
    public void networkWatch() {
        Application app = RuntimeEnvironment.getApplication();
        // As in a new process: the network watch and the location reader start on this application,
        // and the network watch gets the system's sticky connectivity broadcast.
        try {
            // Both singletons are private static fields, so reflection sets them to null. Without
            // this, an instance made in an earlier test would be used again instead of one built
            // now.
            java.lang.reflect.Field f = NetworkStatusManager.class.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
            f = com.pelsavio.xfj.common.util.LocationUtils.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the setup at once, with the reflective cause attached.
            throw new AssertionError(e);
        }
        // The sticky broadcast is sent before getInstance. A receiver that registers for a sticky
        // action is handed the last sticky Intent when it registers.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        NetworkStatusManager.getInstance(app);
        // Idling the main looper runs that delivery and anything posted so far before the test
        // body starts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Logs in; the devices and groups the test puts on the server come before the home opens. */
    private static Intent login(String tel) {
        // The returned Intent is what openHome builds the home from. The callers put their server
        // data in place between the two steps.
        return StartAndLoginTest.smsLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), tel);
    }

    private static ActivityController<HomeActivity> home;

    /** Opens the home the login leads to; the app connects MQTT on its own. */
    private static HomeActivity openHome(Intent intent) throws Exception {
        // setup takes the activity through create, start, postCreate, resume and visible before it
        // is returned.
        home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        return home.get();
    }

    /** The next screen the home starts (the location permission request it also makes is not one). */
    private static Intent nextScreen(HomeActivity h) {
        // Each getNextStartedActivity call removes one Intent from the queue. Intents without a
        // component are dropped, and the loop keeps polling for one with a component.
        Intent[] found = new Intent[1];
        waitFor("a screen started by the home", () -> {
            Intent i = shadowOf(h).getNextStartedActivity();
            if (i != null && i.getComponent() != null) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** The list of the tab of that group ("全部设备" for all). */
    private static RecyclerView tab(HomeActivity h, String groupName) {
        // The tab fragments are children of the home's top-level fragments. A tab counts only once
        // its view exists, and the result is null until then, so callers can poll.
        for (Fragment page : h.getSupportFragmentManager().getFragments())
            for (Fragment f : page.getChildFragmentManager().getFragments())
                if (f instanceof HomeTabFragment && f.getView() != null
                        && groupName.equals(((Group) f.requireArguments().getSerializable("group")).getGroupName()))
                    return f.requireView().findViewById(R.id.recycler_view);
        return null;
    }

    /** The card of the tab's list that shows this name, or null. */
    private static View card(HomeActivity h, String groupName, String name) {
        RecyclerView rv = tab(h, groupName);
        // Null when the tab is not built yet, so card can be polled inside waitFor.
        return rv == null ? null : GroupTest.row(rv, name);
    }

    private static String cardText(View card) {
        // Joins the status text and the bind text with "|", so a test can check the status with
        // startsWith and the bind label with endsWith.
        return ((TextView) card.findViewById(R.id.main_device_status)).getText() + "|" + ((TextView) card.findViewById(R.id.main_device_bind)).getText();
    }

    /**
     * The view is marked pressed for the click, so code that checks isPressed sees a user's press.
     */
    private static void press(View v) {
        v.setPressed(true);
        v.performClick();
        v.setPressed(false);
    }

    private static void selectTab(HomeActivity h, String name) {
        View tabs = h.findViewById(R.id.tab_top_layout);
        View[] found = new View[1];
        find(tabs, name, found);
        // Matches the tab title exactly. An absent title leaves found[0] null and fails here.
        found[0].performClick();
    }

    private static void find(View v, String text, View[] found) {
        if (found[0] == null && v instanceof TextView && text.contentEquals(((TextView) v).getText())) found[0] = v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), text, found);
    }

    /** Lets answers still on their way reach this test's screens. */
    @After
    public void settle() {
        // Uses waitFor with a condition that only a one-second wall-clock deadline makes true.
        long end = System.currentTimeMillis() + 1000;
        waitFor("late answers", () -> System.currentTimeMillis() > end);
        // The user leaves the home, which lets go of the app's event bus.
        if (home != null) home.pause().stop().destroy();
        // Cleared so a later test without a home does not close this one again.
        home = null;
    }

    @Test
    public void homeShowsTheGroupTabsAndCardsAndFollowsTheDevicesLive() throws Exception {
        String tel = "13900060001";
        Intent intent = login(tel);
        String a = server.addDevice(tel, "01", "XFJ-150", "新风机");
        String b = server.addDevice(tel, "02", "JHQ-600", "净化器");
        server.addGroup(tel, "客厅", a);
        // The phone knows where it is and the user allowed the app to read it: the home shows the weather there.
        Application app = RuntimeEnvironment.getApplication();
        // Permission and a recent GPS fix are both set before the home opens, so the home can read
        // the location while it starts.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.23);
        here.setLongitude(121.47);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        HomeActivity h = openHome(intent);

        // The weather must show exactly "20" in tv_temp, compared as whole text.
        waitFor("the weather", () -> "20".contentEquals(((TextView) h.findViewById(R.id.tv_temp)).getText()));
        waitFor("the tabs", () -> has(h.findViewById(R.id.tab_top_layout), "全部设备") && has(h.findViewById(R.id.tab_top_layout), "客厅"));
        waitFor("both cards", () -> card(h, "全部设备", "新风机") != null && card(h, "全部设备", "净化器") != null);

        // The server changes b only after waitForSubscription(b) returns, so the change follows
        // the app's subscription.
        waitForSubscription(b);
        server.setOnline(b, false);
        waitFor("the offline card", () -> cardText(card(h, "全部设备", "净化器")).startsWith("已离线"));
        // Turning a off on the server must turn its card's status text to "已关机".
        server.setStatusField(a, "open", "00");
        waitFor("the switched-off card", () -> cardText(card(h, "全部设备", "新风机")).startsWith("已关机"));
        // A fault the device reports shows on its card until it is cleared.
        server.setFault(a, "E1", "电机故障", true);
        waitFor("the fault", () -> cardText(card(h, "全部设备", "新风机")).startsWith("(E1) 电机故障"));
        server.setFault(a, "E1", "电机故障", false);
        // Once the fault is cleared, the card falls back to its power text.
        waitFor("the fault cleared", () -> cardText(card(h, "全部设备", "新风机")).startsWith("已关机"));

        // Pulled down, the list shows its first page (14) again with the devices added meanwhile;
        // scrolled to its end, it loads the next page.
        for (int i = 1; i <= 12; i++) server.addDevice(tel, "02", "JHQ-600", "净化器" + i);
        String x = server.addDevice(tel, "04", "XDJ-300", "消毒机");
        RecyclerView all = tab(h, "全部设备");
        // The pull goes to the list's parent, the view that handles the pull.
        pull((View) all.getParent());
        waitFor("the first page", () -> all.getAdapter().getItemCount() == 14);
        // At 400 px tall only a few cards fit, so a 5000 px scroll reaches the end of the list.
        all.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        all.layout(0, 0, 1080, 400);
        all.scrollBy(0, 5000);
        waitFor("the next page", () -> card(h, "全部设备", "消毒机") != null);
        // Deleted on another phone, the card of the next page goes.
        all.layout(0, 0, 1080, 400);
        all.smoothScrollBy(0, 5000);
        waitForSubscription(x);
        // The device is deleted through the API, as another phone would. The callbacks do nothing,
        // because the test checks only the card going away.
        ApiFactory.INSTANCE.create(DeviceApi.class).deleteUserDeviceAndCleanData(x).enqueue(new DiCallback<Object>() {
            @Override public void onSuccess(DiResponse<Object> r) { }
            @Override public void onFailed(Throwable throwable) { }
        });
        waitFor("the deleted card gone", () -> card(h, "全部设备", "消毒机") == null);
        // Back from a control screen, the list shows its first page again, each card once.
        home.pause().resume();
        waitFor("the first page again", () -> all.getAdapter().getItemCount() == 14);

        selectTab(h, "客厅");
        waitFor("the group's card", () -> card(h, "客厅", "新风机") != null);
        // The group tab holds only its own device, so the other card is absent there.
        assertEquals(null, card(h, "客厅", "净化器"));
    }

    /** A finger pulls the list down from its top and lets go. */
    private static void pull(View refreshLayout) {
        // DOWN at (300, 100), ten moves 100 px apart down to y 1100, then UP there at t+200: a
        // 1000 px pull, all on one downTime.
        long t = SystemClock.uptimeMillis();
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        for (int i = 1; i <= 10; i++) refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, 300, 100 + i * 100, 0));
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 300, 1100, 0));
    }

    @Test
    public void cardSwitchesItsDeviceAndOpensItsControlScreen() throws Exception {
        String tel = "13900060002";
        Intent intent = login(tel);
        String a = server.addDevice(tel, "01", "XFJ-150", "新风机");
        server.addDevice(tel, "03", "KZQ-10", "控制器");
        HomeActivity h = openHome(intent);
        waitFor("the cards", () -> card(h, "全部设备", "新风机") != null && card(h, "全部设备", "控制器") != null);

        CheckBox sw = card(h, "全部设备", "新风机").findViewById(R.id.main_device_switch);
        boolean on = sw.isChecked();
        // The expected value is the opposite of the switch's state before the press.
        press(sw);
        String open = on ? "\"open\":\"00\"" : "\"open\":\"01\"";
        waitFor("the device switched", () -> server.deviceStatus(a).contains(open));

        // The device is set offline only after its subscription, so the change reaches the card.
        waitForSubscription(a);
        server.setOnline(a, false);
        waitFor("the offline card", () -> cardText(card(h, "全部设备", "新风机")).startsWith("已离线"));
        // The card is looked up again after the update, and its switch must stay unchecked after
        // the refusal toast.
        CheckBox sw2 = card(h, "全部设备", "新风机").findViewById(R.id.main_device_switch);
        press(sw2);
        waitFor("the refusal", () -> "设备已离线".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(sw2.isChecked());

        // This card gives only a toast, read at once after the click.
        card(h, "全部设备", "控制器").performClick();
        assertEquals("当前版本不支持，请升级最新版本", ShadowToast.getTextOfLatestToast());
        card(h, "全部设备", "新风机").performClick();
        // nextScreen skips the location permission request, which has no component.
        Intent next = nextScreen(h);
        assertEquals(XfjDeviceActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("deviceInfo"));
    }

    @Test
    public void longPressRenamesMovesAndDeletesACard() throws Exception {
        String tel = "13900060003";
        Intent intent = login(tel);
        String a = server.addDevice(tel, "01", "XFJ-150", "新风机");
        // The device belongs to another number and is shared with this user, who accepts it. Its
        // card's bind text must end with "共享".
        String shared = server.addDevice("13900060004", "02", "JHQ-600", "邻居的");
        server.shareDevice(shared, tel);
        server.answerShare(shared, tel, true);
        server.addGroup(tel, "卧室");
        HomeActivity h = openHome(intent);
        waitFor("the cards", () -> card(h, "全部设备", "新风机") != null && card(h, "全部设备", "邻居的") != null);
        assertTrue(cardText(card(h, "全部设备", "邻居的")).endsWith("|共享"));

        // A long press opens the menu dialog, found by its "重命名" entry. Renaming a shared device
        // is refused with a message.
        card(h, "全部设备", "邻居的").performLongClick();
        dialogShowing(h, "重命名").findViewById(R.id.home_tab_tv_rename).performClick();
        dialogShowing(h, "共享设备不允许修改名称").findViewById(R.id.tv_confirm).performClick();

        card(h, "全部设备", "新风机").performLongClick();
        dialogShowing(h, "重命名").findViewById(R.id.home_tab_tv_rename).performClick();
        // An empty name raises an error. The menu is then opened again with a new long press.
        confirmName(dialogShowing(h, "修改设备名称"), "");
        dialogShowing(h, "设备名称不能为空").findViewById(R.id.tv_confirm).performClick();
        card(h, "全部设备", "新风机").performLongClick();
        dialogShowing(h, "重命名").findViewById(R.id.home_tab_tv_rename).performClick();
        confirmName(dialogShowing(h, "修改设备名称"), "主卧新风");
        waitFor("the renamed card", () -> card(h, "全部设备", "主卧新风") != null);

        card(h, "全部设备", "主卧新风").performLongClick();
        dialogShowing(h, "重命名").findViewById(R.id.home_tab_tv_remove).performClick();
        // The group list in the move dialog carries an id from org.ralvanix.mqtt's R class, not
        // the app's R.
        RecyclerView groups = dialogShowing(h, "卧室").findViewById(org.ralvanix.mqtt.R.id.recycler_view);
        waitFor("the group list", () -> GroupTest.row(groups, "卧室") != null);
        GroupTest.row(groups, "卧室").findViewById(R.id.common_item).performClick();
        dialogShowing(h, "设备已添加到卧室").findViewById(R.id.tv_confirm).performClick();
        // The group's deviceIds in the dump must be exactly the one id of a.
        assertTrue(server.dump().contains("\"deviceIds\":[\"" + a + "\"]"));

        card(h, "全部设备", "主卧新风").performLongClick();
        // The delete entry asks for no confirmation here, so the test only waits for the card to
        // go.
        dialogShowing(h, "重命名").findViewById(R.id.home_tab_tv_delete).performClick();
        waitFor("the card gone", () -> card(h, "全部设备", "主卧新风") == null);
    }

    @Test
    public void homeMenuSwitchesAllAndGroupsAndOpensGroupScreens() throws Exception {
        String tel = "13900060005";
        Intent intent = login(tel);
        String a = server.addDevice(tel, "01", "XFJ-150", "新风机");
        String b = server.addDevice(tel, "02", "JHQ-600", "净化器");
        server.addGroup(tel, "客厅", a);
        // An empty array passes no device ids to the varargs, giving a group with no devices.
        server.addGroup(tel, "空房", new String[0]);
        server.addGroup(tel, "净化", b);
        HomeActivity h = openHome(intent);
        waitFor("the cards", () -> card(h, "全部设备", "新风机") != null && card(h, "全部设备", "净化器") != null);

        h.findViewById(R.id.home_menu).performClick();
        // On the all-devices tab the menu dialog shows "群组管理". Its on button must switch every
        // device to "01".
        dialogShowing(h, "群组管理").findViewById(R.id.diaLogUtil_on).performClick();
        waitFor("all devices on", () -> server.deviceStatus(a).contains("\"open\":\"01\"") && server.deviceStatus(b).contains("\"open\":\"01\""));
        h.findViewById(R.id.home_menu).performClick();
        dialogShowing(h, "群组管理").findViewById(R.id.diaLogUtil_group).performClick();
        assertEquals(GroupManagerActivity.class.getName(), nextScreen(h).getComponent().getClassName());

        // On a group tab the menu shows "群组控制" and acts only on that group's devices: a goes to
        // "00" while b stays at "01".
        selectTab(h, "客厅");
        h.findViewById(R.id.home_menu).performClick();
        dialogShowing(h, "群组控制").findViewById(R.id.diaLogUtil_off).performClick();
        waitFor("the group's device off", () -> server.deviceStatus(a).contains("\"open\":\"00\""));
        assertTrue(server.deviceStatus(b).contains("\"open\":\"01\""));
        h.findViewById(R.id.home_menu).performClick();
        dialogShowing(h, "群组控制").findViewById(R.id.diaLogUtil_group).performClick();
        Intent control = nextScreen(h);
        assertEquals(GroupActivity.class.getName(), control.getComponent().getClassName());
        assertEquals("客厅", ((Group) control.getSerializableExtra("group")).getGroupName());

        selectTab(h, "净化");
        h.findViewById(R.id.home_menu).performClick();
        dialogShowing(h, "群组控制").findViewById(R.id.diaLogUtil_group).performClick();
        // The 净化 group holds only b, and group control is refused for it with this message.
        dialogShowing(h, "该产品类型不支持群组控制").findViewById(R.id.tv_confirm).performClick();

        selectTab(h, "空房");
        h.findViewById(R.id.home_menu).performClick();
        dialogShowing(h, "群组控制").findViewById(R.id.diaLogUtil_group).performClick();
        // A group without devices gets its own message. The test only waits for that dialog.
        dialogShowing(h, "该群组下暂无设备");
    }
}
