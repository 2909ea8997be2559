/*
 * Robolectric tests that open each device control screen for a freshly bound device and drive its
 * controls. Each test checks the stub server's status JSON for the command sent, and the screen
 * for the state that comes back over MQTT. openDevice fetches the device the way the user's device
 * list returns it and opens the screen with that object. It then waits until the screen shows a
 * status and the app has subscribed. Rows are found by their visible text after a forced layout.
 * After each change, synced confirms the screen has handled it before the next assertion.
 */
package com.pelsavio.xfj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.common.http.ApiFactory;
import com.pelsavio.xfj.device.api.DeviceApi;
import com.pelsavio.xfj.device.control.jhq.JhqDeviceActivity;
import com.pelsavio.xfj.device.control.xdj.XdjDeviceActivity;
import com.pelsavio.xfj.device.control.xfj.XfjDeviceActivity;
import com.pelsavio.xfj.device.info.DeviceRoomActivity;
import com.pelsavio.xfj.device.info.ResetScreenActivity;
import com.pelsavio.xfj.device.model.DeviceInfo;
import com.pelsavio.xfj.device.model.DevicePage;
import com.pelsavio.xfj.profile.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.ralvanix.di.library.restful.DiCallback;
import org.ralvanix.di.library.restful.DiResponse;
import org.ralvanix.di.ui.view.wheel.WheelView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The purifier, steriliser and fresh-air control screens, and their guards. */
public class ControlTest extends AppTestBase {

    /**
     * Logs in (home opens), binds a new device of that type to the user, and
     * opens its screen as a home card does.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T openDevice(String tel, String type, String model, Class<T> screen) throws Exception {
        open(StartAndLoginTest.smsLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), tel));
        // The stub server binds the new device to this phone number and returns its id.
        String id = server.addDevice(tel, type, model, null);
        DeviceInfo[] info = new DeviceInfo[1];
        // Each test uses its own phone number, so this first page of 50 holds the device just
        // added.
        ApiFactory.INSTANCE.create(DeviceApi.class).listUserDevice(1, 50).enqueue(new DiCallback<DevicePage>() {
            @Override public void onSuccess(DiResponse<DevicePage> r) {
                // The device is matched by id; the DeviceInfo from the list is the object the
                // screen is given.
                for (DeviceInfo d : r.getData().getList()) if (d.getDeviceId().equals(id)) info[0] = d;
            }
            @Override public void onFailed(Throwable throwable) { }
        });
        // A failed request leaves info[0] null, so this wait ends only on success.
        waitFor("the device list", () -> info[0] != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("deviceInfo", info[0]);
        T activity = open(intent);
        // Either text counts: it means the screen has loaded a status, whatever that status is.
        waitFor("the status", () -> "在线".equals(text(activity, R.id.tv_wifi)) || "离线".equals(text(activity, R.id.tv_wifi)));
        // The tests go on to change the device on the server, so the app has to be listening on
        // MQTT before that happens.
        waitForSubscription(id);
        return activity;
    }

    private static String id(Activity a) {
        // The device id comes from the extra the screen was opened with.
        return ((DeviceInfo) a.getIntent().getSerializableExtra("deviceInfo")).getDeviceId();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String status(Activity a) {
        return server.deviceStatus(id(a));
    }

    /** The row of a list that shows this text. */
    private static View row(Activity a, int list, String label) {
        RecyclerView rv = a.findViewById(list);
        // The list is measured and laid out here so the adapter's rows are bound as children
        // before they are searched. Only rows that fit within the 4000-pixel height are bound.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        // The first row that contains a view with exactly this text wins.
        for (int i = 0; i < rv.getChildCount(); i++) if (has(rv.getChildAt(i), label)) return rv.getChildAt(i);
        throw new AssertionError("no row " + label + " in " + screen(a));
    }

    private static boolean has(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return true;
        // The search goes depth first through nested layouts, so the label may sit anywhere inside
        // the row.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), label)) return true;
        return false;
    }

    private static void clickRow(Activity a, int list, String label) {
        View r = row(a, list, label);
        // Mode and wind rows are clicked on their radio button when they have one, and on the row
        // itself otherwise.
        View rb = r.findViewById(R.id.rb_mode);
        (rb != null ? rb : r).performClick();
    }

    /** Flips a switch row as a finger would. */
    private static void flip(Activity a, String label) {
        CompoundButton sw = row(a, R.id.recycler_view_switch, label).findViewById(R.id.right_switch);
        // The switch is pressed only for the duration of the click, as during a real tap.
        sw.setPressed(true);
        sw.performClick();
        sw.setPressed(false);
    }

    private static boolean checked(Activity a, int list, String label) {
        return ((CompoundButton) row(a, list, label).findViewById(R.id.rb_mode)).isChecked();
    }

    private static String rowValue(Activity a, String label) {
        return ((TextView) row(a, R.id.recycler_view_feature, label).findViewById(R.id.tv_right_text)).getText().toString();
    }

    private static String pm25(Activity a) {
        return ((TextView) row(a, R.id.recycler_view_sensor, "PM2.5").findViewById(R.id.tv_value)).getText().toString();
    }

    /** Power on: the readings that follow it on MQTT show up. */
    private static void power(Activity a) {
        a.findViewById(R.id.cb_switch).performClick();
        // Checking the checkbox shows the screen took the device's reply, not just that the
        // command went out.
        waitFor("power on over MQTT", () -> status(a).contains("\"open\":\"01\"") && "35".equals(pm25(a))
                && ((CheckBox) a.findViewById(R.id.cb_switch)).isChecked());
    }

    /** The device reports a new PM2.5 reading; once the screen shows it, the earlier MQTT messages are handled too. */
    private static void synced(Activity a, int pm25) {
        // Each call must use a value other than the reading already on screen, or the wait could
        // end before the new message arrives. The tests climb from the 35 seen after power on.
        server.setStatusField(id(a), "pm25", pm25);
        waitFor("the reading " + pm25, () -> String.valueOf(pm25).equals(pm25(a)));
    }

    /** Lets answers still on their way reach this test's screens. */
    @After
    public void settle() {
        // The condition turns true only after a second of wall-clock time, so the wait lasts at
        // least that long.
        long end = System.currentTimeMillis() + 1000;
        waitFor("late answers", () -> System.currentTimeMillis() > end);
    }

    private static void toast(String what) {
        waitFor(what, () -> what.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void purifierShowsItsStatusAndPowerModeAndWindComeBackOverMqtt() throws Exception {
        JhqDeviceActivity a = openDevice("13900030001", "02", "JHQ-600", JhqDeviceActivity.class);
        // Before power on, the filter row reads 100% and PM2.5 shows no reading.
        assertEquals("100%", rowValue(a, "滤网"));
        assertEquals("--", pm25(a));

        power(a);

        clickRow(a, R.id.recycler_view_mode, "睡眠");
        waitFor("mode 02", () -> status(a).contains("\"pattern\":\"02\""));
        // Sleep mode hides the wind controls.
        assertEquals(View.GONE, a.findViewById(R.id.ll_wind_root).getVisibility());

        clickRow(a, R.id.recycler_view_mode, "手动");
        waitFor("manual mode", () -> status(a).contains("\"pattern\":\"FF\""));
        // Waiting for the next reading means the manual-mode message has been handled before the
        // wind area is checked.
        synced(a, 36);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_wind_root).getVisibility());
        // A touch released far to the right of the bar sets the highest wind, 06, and one far to
        // the left sets the lowest, 01. Both the down time and the event time are now, with no
        // meta state.
        long t = SystemClock.uptimeMillis();
        a.findViewById(R.id.custom_seek_bar).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100000, 10, 0));
        waitFor("wind 06", () -> status(a).contains("\"wind\":\"06\""));
        a.findViewById(R.id.custom_seek_bar).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, -2000, 10, 0));
        waitFor("wind 01", () -> status(a).contains("\"wind\":\"01\""));

        row(a, R.id.recycler_view_feature, "滤网").performClick();
        // The filter row passes the percentage it shows on to the reset screen.
        Intent reset = nextStarted(a);
        assertEquals(ResetScreenActivity.class.getName(), reset.getComponent().getClassName());
        assertEquals(100, reset.getIntExtra("meshPercent", -1));
    }

    @Test
    public void sterilizerChildLockBrightnessAndDelayedShutdownChangeTheDevice() throws Exception {
        XdjDeviceActivity a = openDevice("13900030002", "04", "XDJ-300", XdjDeviceActivity.class);
        power(a);

        flip(a, "童锁");
        // The lock change is on the server; the switch is checked only after the next reading,
        // once the screen has caught up.
        waitFor("the child lock", () -> status(a).contains("\"childLock\":\"01\""));
        synced(a, 36);
        assertTrue(((CompoundButton) row(a, R.id.recycler_view_switch, "童锁").findViewById(R.id.right_switch)).isChecked());
        row(a, R.id.recycler_view_feature, "灯光").performClick();
        // With the lock on, the light row only toasts, and this toast is already there right after
        // the click.
        assertEquals("童锁已打开", ShadowToast.getTextOfLatestToast());
        flip(a, "童锁");
        waitFor("the child lock off", () -> status(a).contains("\"childLock\":\"00\""));
        synced(a, 37);

        row(a, R.id.recycler_view_feature, "灯光").performClick();
        Dialog light = ShadowDialog.getLatestDialog();
        // The brightness before any choice is 100.
        assertTrue(status(a).contains("\"screenBrightness\":100")); // opening it sends nothing
        // Picking 50 sends it, and the row then shows 50%.
        light.findViewById(R.id.radio_button_50).performClick();
        waitFor("brightness 50 over MQTT", () -> status(a).contains("\"screenBrightness\":50") && "50%".equals(rowValue(a, "灯光")));

        row(a, R.id.recycler_view_feature, "延时关机").performClick();
        // The hour wheel is set to index 3 before confirming; this is sent as clockStatus 3, and
        // the row then starts with 3小时.
        Dialog delay = ShadowDialog.getLatestDialog();
        ((WheelView) delay.findViewById(R.id.delayed_wv_hour)).setCurrentIndex(3);
        delay.findViewById(R.id.delayed_dialog_confirm).performClick();
        waitFor("a 3 hour delay over MQTT", () -> status(a).contains("\"clockStatus\":3") && rowValue(a, "延时关机").startsWith("3小时"));
    }

    @Test
    public void freshAirUnitWindAndDelayChangeTheDeviceAndTheRoomPageOpens() throws Exception {
        XfjDeviceActivity a = openDevice("13900030003", "01", "XFJ-150", XfjDeviceActivity.class);
        power(a);
        server.setStatusField(id(a), "pattern", "0A"); // the last mode: its row is not bound yet
        // The reading confirms the 0A pattern has been handled before the mode row is clicked.
        synced(a, 39);

        clickRow(a, R.id.recycler_view_mode, "新风");
        waitFor("mode 02", () -> status(a).contains("\"pattern\":\"02\""));
        synced(a, 36);
        clickRow(a, R.id.recycler_view_wind, "高速");
        waitFor("wind 03", () -> status(a).contains("\"wind\":\"03\""));
        synced(a, 37);
        // Both rows are still checked after the later readings, so the screen kept the state the
        // device reported.
        assertTrue(checked(a, R.id.recycler_view_mode, "新风") && checked(a, R.id.recycler_view_wind, "高速"));

        row(a, R.id.recycler_view_feature, "延时关机").performClick();
        // Confirmed without turning the wheel, the dialog sends 2 hours.
        ShadowDialog.getLatestDialog().findViewById(R.id.delayed_dialog_confirm).performClick();
        waitFor("a 2 hour delay", () -> status(a).contains("\"clockStatus\":2") && "2小时后".equals(rowValue(a, "延时关机")));

        row(a, R.id.recycler_view_feature, "所在房间").performClick();
        // The room row opens the room page.
        assertEquals(DeviceRoomActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    @Test
    public void controlsOfAnOffDeviceALockedOneAndAnOfflineOneShowTheirMessages() throws Exception {
        XfjDeviceActivity a = openDevice("13900030004", "01", "XFJ-150", XfjDeviceActivity.class);
        // Before power on, the mode click only toasts that the device is off.
        clickRow(a, R.id.recycler_view_mode, "新风");
        assertEquals("设备已关机", ShadowToast.getTextOfLatestToast());

        power(a);
        flip(a, "童锁");
        waitFor("the child lock", () -> status(a).contains("\"childLock\":\"01\""));
        synced(a, 36);
        clickRow(a, R.id.recycler_view_mode, "新风");
        assertEquals("童锁已打开", ShadowToast.getTextOfLatestToast());
        // The pattern is still 01, so the locked click sent nothing.
        assertTrue(status(a).contains("\"pattern\":\"01\""));

        // The stub marks the device offline, and the app learns this over MQTT.
        server.setOnline(id(a), false);
        waitFor("offline over MQTT", () -> "离线".equals(text(a, R.id.tv_wifi)));
        a.findViewById(R.id.cb_switch).performClick();
        // This toast is waited for rather than asserted at once, unlike the earlier guards.
        toast("设备已离线");
        // open is still 01: the click did not switch the offline device off.
        assertTrue(status(a).contains("\"open\":\"01\""));
    }
}
