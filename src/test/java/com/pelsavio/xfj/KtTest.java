/*
 * Drives the air conditioner's control screen and the pages it opens against the test cloud server
 * and the local broker. Most checks look at a change in three places: the status the server holds,
 * what the screen shows and the status the app parsed back from MQTT. Each test logs in with its
 * own phone number and gets a newly bound device from openKt. Small helpers act as a user would on
 * cards, switch rows, feature rows and the entry dialog. All waiting runs the main looper, so
 * network answers and MQTT messages reach the screens between checks.
 */
package com.pelsavio.xfj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.pelsavio.common.http.ApiFactory;
import com.pelsavio.common.utils.SPUtil;
import com.pelsavio.xfj.device.api.DeviceApi;
import com.pelsavio.xfj.device.control.kt.KTDeviceActivity;
import com.pelsavio.xfj.device.control.kt.KTElectricUseActivity;
import com.pelsavio.xfj.device.control.kt.KTMeshActivity;
import com.pelsavio.xfj.device.control.kt.KTMeshListActivity;
import com.pelsavio.xfj.device.control.kt.KTSelfCleanActivity;
import com.pelsavio.xfj.device.control.kt.KTSleepCustomActivity;
import com.pelsavio.xfj.device.control.kt.KTSleepManagerActivity;
import com.pelsavio.xfj.device.control.kt.KTTimerActivity;
import com.pelsavio.xfj.device.control.kt.KTVLockActivity;
import com.pelsavio.xfj.device.model.DeviceInfo;
import com.pelsavio.xfj.device.model.DevicePage;
import com.pelsavio.xfj.device.model.SubTypeData;
import com.pelsavio.xfj.profile.LoginActivity;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.ralvanix.di.library.restful.DiCallback;
import org.ralvanix.di.library.restful.DiResponse;
import org.ralvanix.di.ui.input.InputItemLayout;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The air conditioner's control screen and its pages. */
public class KtTest extends AppTestBase {

    /** Lets answers still on their way reach this test's screens. */
    @After
    public void settle() {
        // A one-second wait written as a waitFor condition, so the main looper keeps running
        // through the whole second instead of the thread just sleeping.
        long end = System.currentTimeMillis() + 1000;
        waitFor("late answers", () -> System.currentTimeMillis() > end);
    }

    /**
     * Logs in, binds a new air conditioner to the user, keeps its model's customData as the home
     * list does, and opens its screen as a home card does.
     */
    private static KTDeviceActivity openKt(String tel) throws Exception {
        // smsLogin yields an intent, which open starts as the system would; each test passes a
        // different number, so the list fetched below is that number's devices.
        open(StartAndLoginTest.smsLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), tel));
        // The returned id picks this device out of the list below and keys every later read of the
        // server's status.
        String id = server.addDevice(tel, "05", "KT-35", null);
        DeviceInfo[] info = new DeviceInfo[1];
        // Only the first 50 entries are read; a failed call or a device past them leaves info
        // null, and the test then fails by waitFor timing out.
        ApiFactory.INSTANCE.create(DeviceApi.class).listUserDevice(1, 50).enqueue(new DiCallback<DevicePage>() {
            @Override public void onSuccess(DiResponse<DevicePage> r) {
                for (DeviceInfo d : r.getData().getList()) if (d.getDeviceId().equals(id)) info[0] = d;
            }
            @Override public void onFailed(Throwable throwable) { }
        });
        waitFor("the device list", () -> info[0] != null);
        boolean[] cached = new boolean[1];
        // The flag lets the screen open only after the string is stored under the model's name, so
        // it is already in place when the screen is created.
        ApiFactory.INSTANCE.create(DeviceApi.class).getBySubType(info[0].getModel()).enqueue(new DiCallback<SubTypeData>() {
            @Override public void onSuccess(DiResponse<SubTypeData> r) {
                SPUtil.INSTANCE.putString(info[0].getModel(), r.getData().getCustomData());
                cached[0] = true;
            }
            @Override public void onFailed(Throwable throwable) { }
        });
        waitFor("the model's customData", () -> cached[0]);
        // The same deviceInfo extra is what id() later reads to query the server.
        KTDeviceActivity a = open(new Intent(RuntimeEnvironment.getApplication(), KTDeviceActivity.class).putExtra("deviceInfo", info[0]));
        waitFor("the status", () -> a.getDeviceStatus() != null);
        // Returns only once the broker's log shows the subscription, so the tests' MQTT checks
        // begin after the app listens to this device's topics.
        waitForSubscription(id);
        return a;
    }

    private static String id(Activity a) {
        return ((DeviceInfo) a.getIntent().getSerializableExtra("deviceInfo")).getDeviceId();
    }

    /**
     * The server's status as a JSON string; tests match fragments such as "open":"01" in it, so
     * how a number is written (22.5, 60) matters.
     */
    private static String status(Activity a) {
        return server.deviceStatus(id(a));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The bottom text of a control card. */
    private static String card(Activity a, int id) {
        // Each card holds its own bottom_text, so the lookup goes through the card first;
        // searching the activity directly would return only the first card's.
        return ((TextView) a.findViewById(id).findViewById(R.id.bottom_text)).getText().toString();
    }

    private static View row(Activity a, int list, String label) {
        RecyclerView rv = a.findViewById(list);
        // The list is measured and laid out by hand at 1080 px wide so that its rows exist as
        // children to search; the 6000 px limit leaves room for them.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        // The whole row is returned, so callers can find its switch or right-hand text; a missing
        // label fails with the screen's texts in the message.
        for (int i = 0; i < rv.getChildCount(); i++) if (has(rv.getChildAt(i), label)) return rv.getChildAt(i);
        throw new AssertionError("no row " + label + " in " + screen(a));
    }

    private static View find(View v, String label) {
        // Depth-first, returning the first TextView whose text equals the label.
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static boolean has(View v, String label) {
        return find(v, label) != null;
    }

    /** Picks an entry of the card's drop-down list. */
    private static void pick(Activity a, int card, String label) {
        // Clicking the card opens its drop-down; the application's latest popup is the one just
        // shown.
        a.findViewById(card).performClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView rv = pop.getContentView().findViewById(org.ralvanix.mqtt.R.id.recycler_view);
        // As in row, the popup's list is measured and laid out by hand (600 px wide) so its
        // entries exist as children to click.
        rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 600, rv.getMeasuredHeight());
        View item = find(rv, label);
        if (item == null) throw new AssertionError("no entry " + label);
        item.performClick();
    }

    private static void flip(Activity a, String label) {
        // Holding the pressed state around the click lets code that checks isPressed treat it as a
        // user's touch.
        CompoundButton sw = row(a, R.id.recycler_view_switch, label).findViewById(R.id.right_switch);
        sw.setPressed(true);
        sw.performClick();
        sw.setPressed(false);
    }

    private static void feature(Activity a, String label) {
        row(a, R.id.recycler_view_feature, label).performClick();
    }

    private static void power(KTDeviceActivity a) {
        // The wait requires all three at once: the server's status, the checkbox and the status
        // the app got back.
        a.findViewById(R.id.cb_switch_kt).performClick();
        waitFor("power on over MQTT", () -> status(a).contains("\"open\":\"01\"")
                && ((CheckBox) a.findViewById(R.id.cb_switch_kt)).isChecked() && "01".equals(a.getDeviceStatus().getOpen()));
    }

    /** Types into the direct-entry dialog and confirms it. */
    private static void enter(String value) {
        // After a rejected value the tests type again into the same latest dialog, reading the
        // toast the confirm gave.
        Dialog d = ShadowDialog.getLatestDialog();
        ((InputItemLayout) d.findViewById(R.id.editText)).getEditText().setText(value);
        d.findViewById(R.id.confirm).performClick();
    }

    private static void toast(String what) {
        // Polls until the toast appears; what.equals also handles there being no toast yet.
        waitFor(what, () -> what.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void powerModeWindTemperatureSwitchesAndLockChangeTheDeviceAndComeBackOverMqtt() throws Exception {
        KTDeviceActivity a = openKt("13900040001");
        power(a);

        pick(a, R.id.di_card_item_mode, "制热");
        // The mode label is written as conditionerPattern 02 on the server and must show on the
        // mode card and in the app's status.
        waitFor("heating over MQTT", () -> status(a).contains("\"conditionerPattern\":\"02\"") && "制热".equals(card(a, R.id.di_card_item_mode))
                && "02".equals(a.getDeviceStatus().getConditionerPattern()));
        pick(a, R.id.di_card_item_wind, "3档");
        waitFor("wind 03", () -> status(a).contains("\"conditionerWind\":\"03\"") && "03".equals(a.getDeviceStatus().getConditionerWind()));

        String before = text(a, R.id.tv_setting_temp);
        a.findViewById(R.id.iv_temp_add).performClick();
        // The expected text is the shown value plus 0.5 printed as a float, so 26 gives 26.5 and
        // 26.5 gives 27.0 in the JSON match.
        float expected = Float.parseFloat(before) + 0.5f;
        waitFor("the temperature up by 0.5", () -> status(a).contains("\"configTemperature\":" + expected));

        flip(a, "电辅热");
        waitFor("electric heat on over MQTT", () -> status(a).contains("\"electricHeat\":\"01\"") && "01".equals(a.getDeviceStatus().getElectricHeat()));

        feature(a, "童锁");
        // The lock row starts another screen; the test opens that intent itself and then checks
        // the device's status.
        KTVLockActivity lock = open(nextStarted(a));
        CompoundButton sw = lock.findViewById(R.id.switch_v_lock);
        sw.performClick();
        waitFor("the lock on", () -> status(a).contains("\"childLock\":\"01\""));
    }

    @Test
    public void temperatureAndHumidityEntriesOutsideTheirRangesGetTheirMessages() throws Exception {
        KTDeviceActivity a = openKt("13900040002");
        power(a);
        pick(a, R.id.di_card_item_mode, "制冷");
        waitFor("cooling", () -> "01".equals(a.getDeviceStatus().getConditionerPattern()));

        // In cooling mode the humidity click gives its toast at once.
        a.findViewById(R.id.tv_setting_hump).performClick();
        assertEquals("非除湿模式下不可设定湿度", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.tv_setting_temp).performClick();
        // Values just outside each rule: 32 above 31, 15.5 below 16, 22.3 not a multiple of 0.5;
        // each toast is read right after the click, and only 22.5 reaches the device.
        enter("32");
        assertEquals("最大设定温度值不能高于31℃", ShadowToast.getTextOfLatestToast());
        enter("15.5");
        assertEquals("最小设定温度值不能低于16℃", ShadowToast.getTextOfLatestToast());
        enter("22.3");
        assertEquals("最小输入单位为0.5℃", ShadowToast.getTextOfLatestToast());
        enter("22.5");
        waitFor("22.5 degrees", () -> status(a).contains("\"configTemperature\":22.5") && "22.5".equals(text(a, R.id.tv_setting_temp)));

        pick(a, R.id.di_card_item_mode, "除湿");
        waitFor("dehumidify", () -> "03".equals(a.getDeviceStatus().getConditionerPattern()));
        a.findViewById(R.id.tv_setting_hump).performClick();
        // Humidity is tried just outside 40–70 on both sides before 60 is sent; the JSON holds it
        // as a whole number, hence "configHumidity":60.
        enter("71");
        assertEquals("最大设定湿度值不能高于70%", ShadowToast.getTextOfLatestToast());
        enter("39");
        assertEquals("最小设定湿度值不能低于40%", ShadowToast.getTextOfLatestToast());
        enter("60");
        waitFor("60 %", () -> status(a).contains("\"configHumidity\":60") && "60".equals(text(a, R.id.tv_setting_hump)));
    }

    @Test
    public void selfCleanRunsThroughItsStepsToTheEnd() throws Exception {
        KTDeviceActivity a = openKt("13900040003");
        power(a);
        feature(a, "自清洁");
        // While the device is on, self-clean is refused with a toast, so power goes off before the
        // second try.
        assertEquals("设备已开启，请先关闭设备再开启自清洁", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.cb_switch_kt).performClick();
        waitFor("power off", () -> "00".equals(a.getDeviceStatus().getOpen()));

        feature(a, "自清洁");
        KTSelfCleanActivity clean = open(nextStarted(a));
        clean.findViewById(R.id.btn_start).performClick();
        // Start first asks for confirmation in a dialog whose confirm button reads 提前清洁.
        Dialog tips = ShadowDialog.getLatestDialog();
        assertEquals("提前清洁", ((TextView) tips.findViewById(R.id.tv_confirm)).getText().toString());
        tips.findViewById(R.id.tv_confirm).performClick();
        waitFor("the first step", () -> "退出清洁".equals(text(clean, R.id.btn_start)));
        // The run counts as finished when the status holds autoClean 09 and the latest dialog
        // shows 自清洁成功.
        waitFor("the end of the clean", () -> status(clean).contains("\"autoClean\":\"09\"") && has(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "自清洁成功"));
        // the clean is over: the back key leaves
        clean.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(clean.isFinishing());
    }

    @Test
    public void aCustomSleepCurveIsSavedAndReadBack() throws Exception {
        KTDeviceActivity a = openKt("13900040004");
        power(a);
        pick(a, R.id.di_card_item_mode, "制冷");
        waitFor("cooling", () -> "01".equals(a.getDeviceStatus().getConditionerPattern()));

        feature(a, "睡眠曲线");
        Intent managerIntent = nextStarted(a);
        KTSleepManagerActivity manager = open(managerIntent);
        // A new device has no saved curve, so the manager shows its empty view.
        waitFor("no curve yet", () -> manager.findViewById(R.id.tv_no_data).getVisibility() == View.VISIBLE);

        manager.findViewById(R.id.tv_custom_edit).performClick();
        KTSleepCustomActivity custom = open(nextStarted(manager));
        LineChart chart = custom.findViewById(R.id.line_chart);
        // The chart is given a size and drawn once so its highlighter can map positions to entries
        // for xOfFirst and the touch.
        chart.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 1000, 600);
        chart.draw(new Canvas(Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888)));
        // A finger on the first point's column, at the top of the chart: 31 degrees.
        long t = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, xOfFirst(chart), 0, 0));
        custom.findViewById(R.id.bt_save).performClick();
        waitFor("the saved curve", () -> custom.isFinishing());
        // sleepTemperatureStatus 02 in the server's status marks the custom curve as sent to the
        // device.
        waitFor("the custom curve sent", () -> status(a).contains("\"sleepTemperatureStatus\":\"02\""));

        // The same intent opens a new manager, which has to fetch the saved curve itself.
        KTSleepManagerActivity again = open(managerIntent);
        LineChart back = again.findViewById(R.id.line_chart);
        waitFor("the curve read back", () -> again.findViewById(R.id.tv_no_data).getVisibility() == View.GONE && back.getData() != null);
        // 31 comes from the touch above; the second point keeps 26, which is also where the drag
        // below starts.
        assertEquals(31f, back.getData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0f);
        assertEquals(26f, back.getData().getDataSetByIndex(0).getEntryForIndex(1).getY(), 0f);

        // The saved curve on the draggable graph: its second point dragged to the top is saved.
        again.findViewById(R.id.tv_custom_edit).performClick();
        KTSleepCustomActivity edit = open(nextStarted(again));
        View graph = edit.findViewById(R.id.draggable_curve_graph);
        graph.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        graph.layout(0, 0, 1000, 600);
        // x and y are computed the way xOf and yOf do for index 1 of eight points at 26 ℃: the 7
        // is eight points less one, and 10/15 is (26 − 16)/(31 − 16).
        float pad = org.ralvanix.di.library.util.DiDisplayUtil.dp2px(20), x = pad + (1000 - 2 * pad) / 7, y = 600 - pad - (600 - 2 * pad) * 10 / 15;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // DOWN lands on the point itself; MOVE and UP go to y = pad, the graph's top, which
            // valueOf turns into 31.
            graph.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, action == MotionEvent.ACTION_DOWN ? y : pad, 0));
        }
        edit.findViewById(R.id.bt_save).performClick();
        waitFor("the dragged curve saved", () -> edit.isFinishing());
        KTSleepManagerActivity third = open(managerIntent);
        LineChart saved = third.findViewById(R.id.line_chart);
        // The third manager must read the second point back as 31, so the dragged value went
        // through the save.
        waitFor("the dragged point read back", () -> saved.getData() != null && saved.getData().getDataSetByIndex(0).getEntryForIndex(1).getY() == 31f);
    }

    @Test
    public void aUsedFilterShowsWhatIsLeftAndIsResetToFull() throws Exception {
        KTDeviceActivity a = openKt("13900040005");
        // Sets the filter's use time in the server's status before the filter pages read it; the
        // list is then expected to show 75%.
        server.setStatusField(id(a), "useTime", 500);
        feature(a, "滤网");
        Intent listIntent = nextStarted(a);
        KTMeshListActivity list = open(listIntent);
        waitFor("the filter at 75 %", () -> "75%".equals(text(list, R.id.tv_ifd_value)));

        list.findViewById(R.id.ll_ifd_mesh).performClick();
        KTMeshActivity mesh = open(nextStarted(list));
        assertEquals("75%", text(mesh, R.id.tv_mesh_percent));
        mesh.findViewById(R.id.btn_reset_mesh).performClick();
        // Confirms the reset dialog; the percent is checked only after the success toast, which
        // waits for the reset's answer.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        toast("重置成功");
        assertEquals("100%", text(mesh, R.id.tv_mesh_percent));
        // Reopening the list from the same intent shows that the reset reached the server, not
        // only the open screen.
        KTMeshListActivity again = open(listIntent);
        waitFor("the filter full again", () -> "100%".equals(text(again, R.id.tv_ifd_value)));
    }

    @Test
    public void aTimedPowerOnIsSetAndShownOnTheControlScreen() throws Exception {
        KTDeviceActivity a = openKt("13900040006");
        feature(a, "定时");
        KTTimerActivity timer = open(nextStarted(a));
        CompoundButton sw = timer.findViewById(R.id.switch_open);
        // Pressed around the click as in flip; the power-on settings must be visible right after.
        sw.setPressed(true);
        sw.performClick();
        sw.setPressed(false);
        assertEquals(View.VISIBLE, timer.findViewById(R.id.ll_setting_open).getVisibility());
        timer.findViewById(R.id.tv_confirm_open).performClick();
        // The confirmed timer must show both as clockOpen 01 in the server's status and as the
        // feature row's right-hand text.
        waitFor("a timed power-on over MQTT", () -> status(a).contains("\"clockOpen\":\"01\"")
                && "01:00后开机".equals(((TextView) row(a, R.id.recycler_view_feature, "定时").findViewById(R.id.tv_right_text)).getText().toString()));
    }

    @Test
    public void theElectricityPageShowsTheHoursAndUseOfTodayWithinThisWeek() throws Exception {
        KTDeviceActivity a = openKt("13900040007");
        feature(a, "用电量");
        KTElectricUseActivity e = open(nextStarted(a));
        waitFor("today's and this week's use", () -> text(e, R.id.tv_day_time).endsWith("小时")
                && text(e, R.id.tv_day_use).endsWith("°") && text(e, R.id.tv_week_use).endsWith("°"));
        // The texts carry their units, 小时 and °, which are stripped before parsing; the hours must
        // be a whole number.
        int hours = Integer.parseInt(text(e, R.id.tv_day_time).replace("小时", ""));
        float day = Float.parseFloat(text(e, R.id.tv_day_use).replace("°", ""));
        float week = Float.parseFloat(text(e, R.id.tv_week_use).replace("°", ""));
        // the stand-in's unit draws 0.8 kWh an hour
        assertTrue(day + " for " + hours + " h", day >= hours * 0.8f - 0.01f && day < (hours + 1) * 0.8f);
        // The week includes today, so its total cannot be below today's.
        assertTrue(week >= day);

        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY); // a language that writes a decimal comma
            feature(a, "用电量");
            KTElectricUseActivity german = open(nextStarted(a));
            // Only that the chart gets its data under a decimal-comma locale is checked; if the
            // page builds no data, waitFor times out.
            waitFor("the chart", () -> ((LineChart) german.findViewById(R.id.line_chart_electric)).getData() != null);
        } finally {
            // Restored in finally, so later tests run in the usual locale even when the wait
            // fails.
            Locale.setDefault(locale);
        }
    }

    /** Where the chart draws its first point across. */
    private static float xOfFirst(LineChart chart) {
        // Steps along the top edge 2 px at a time and asks the highlighter which entry each x maps
        // to, returning the first x whose entry has an x of 1.
        for (float x = 0; x < chart.getWidth(); x += 2) {
            com.github.mikephil.charting.highlight.Highlight h = chart.getHighlighter().getHighlight(x, 0);
            if (h != null && (int) h.getX() == 1) return x;
        }
        throw new AssertionError("no first point");
    }
}
