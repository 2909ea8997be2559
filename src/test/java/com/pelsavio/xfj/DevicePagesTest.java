/*
 * Robolectric tests of the pages reached from a device. They cover sensor charts and history, room
 * parameters, filter reset, the detail page with rename, relation and delete, sharing, and
 * firmware upgrade. Each test logs in with its own phone number, binds a device on the stub
 * server, and fetches it through the app's own device list API. It then opens the page with the
 * extras a caller would pass. Changes are made on the server or through the page, and the test
 * waits until the page, the server's state, or the last dialog or toast shows the outcome. The row
 * helpers force a measure and layout pass before reading a RecyclerView.
 */
package com.pelsavio.xfj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.pelsavio.common.http.ApiFactory;
import com.pelsavio.common.utils.SPUtil;
import com.pelsavio.xfj.common.config.MqttConfig;
import com.pelsavio.xfj.device.api.DeviceApi;
import com.pelsavio.xfj.device.control.RelationDeviceActivity;
import com.pelsavio.xfj.device.info.DeviceAirRuleActivity;
import com.pelsavio.xfj.device.info.DeviceCO2Activity;
import com.pelsavio.xfj.device.info.DeviceDetailActivity;
import com.pelsavio.xfj.device.info.DeviceHCHOActivity;
import com.pelsavio.xfj.device.info.DeviceHistoryActivity;
import com.pelsavio.xfj.device.info.DevicePMActivity;
import com.pelsavio.xfj.device.info.DeviceRoomActivity;
import com.pelsavio.xfj.device.info.ResetScreenActivity;
import com.pelsavio.xfj.device.info.RoomParamsActivity;
import com.pelsavio.xfj.device.model.DeviceInfo;
import com.pelsavio.xfj.device.model.DevicePage;
import com.pelsavio.xfj.device.model.SubTypeData;
import com.pelsavio.xfj.device.share.DeviceShareActivity;
import com.pelsavio.xfj.device.share.DeviceShareDetailActivity;
import com.pelsavio.xfj.device.upgrade.UpgradeActivity;
import com.pelsavio.xfj.profile.LoginActivity;


import org.junit.Test;
import org.ralvanix.di.library.restful.DiCallback;
import org.ralvanix.di.library.restful.DiResponse;
import org.ralvanix.di.pdf.PDFActivity;
import org.ralvanix.di.ui.common.DiCommonItem;
import org.ralvanix.di.ui.input.InputItemLayout;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sensor and history pages, device detail, sharing and firmware upgrade. */
public class DevicePagesTest extends AppTestBase {

    /** Logs in (home opens); the app connects MQTT on its own. */
    private static void login(String tel) throws Exception {
        open(StartAndLoginTest.smsLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), tel));
    }

    /** The user's device of that id as the device list hands it to the screens, or null. */
    private static DeviceInfo listed(String id) {
        DeviceInfo[] info = new DeviceInfo[1];
        boolean[] done = new boolean[1];
        // A new request is made on every call, so the answer reflects the server as it is now. It
        // is used again after a rename and after deletion.
        ApiFactory.INSTANCE.create(DeviceApi.class).listUserDevice(1, 50).enqueue(new DiCallback<DevicePage>() {
            @Override public void onSuccess(DiResponse<DevicePage> r) {
                for (DeviceInfo d : r.getData().getList()) if (d.getDeviceId().equals(id)) info[0] = d;
                // done is set whether or not the id was found, so a missing device returns null
                // instead of waiting forever; deletion is checked this way.
                done[0] = true;
            }
            // A failed request also ends the wait, returning null.
            @Override public void onFailed(Throwable throwable) { done[0] = true; }
        });
        waitFor("the device list", () -> done[0]);
        return info[0];
    }

    /** Binds a new device of that model to the user and returns it as the device list shows it. */
    private static DeviceInfo device(String tel, String type, String model) {
        // The new id is looked up at once, so the device must already belong to the logged-in
        // user.
        return listed(server.addDevice(tel, type, model, null));
    }

    private static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String right(Activity a, int id) {
        // DiCommonItem rows show their value as right-hand text.
        return ((DiCommonItem) a.findViewById(id)).getRightText();
    }

    /** Text of the message dialog (DiBaseActivity.showCustomDialog) shown last. */
    private static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // This gives an empty string when no dialog was shown or the last one has no tv_content. A
        // check for a message then fails by mismatch rather than by a crash.
        return d == null || d.findViewById(R.id.tv_content) == null ? "" : ((TextView) d.findViewById(R.id.tv_content)).getText().toString();
    }

    /** Clicks a button of the dialog shown last. */
    private static void dialogClick(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    private static int rows(Activity a, int list) {
        RecyclerView rv = a.findViewById(list);
        // The list is measured and laid out so its rows are bound. The count comes from the
        // adapter, which can be larger than the number of bound rows.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        // A list with no adapter yet counts as zero rows, so a wait on the count just keeps
        // waiting.
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    private static View row(Activity a, int list, int index) {
        rows(a, list);
        // The index counts bound child views, which follow adapter positions only while the list
        // is unscrolled.
        return ((RecyclerView) a.findViewById(list)).getChildAt(index);
    }

    @Test
    public void sensorAndHistoryPagesShowTheStandInsChartsAndLiveValues() throws Exception {
        String tel = "13900020001";
        login(tel);
        DeviceInfo d = device(tel, "01", "XFJ-150");
        String id = d.getDeviceId();

        // The pm25 extra is the value shown on entry; the chart loads by itself.
        DevicePMActivity pm = open(intent(DevicePMActivity.class).putExtra("deviceInfo", d).putExtra("pm25", "35"));
        LineChart pmChart = pm.findViewById(R.id.line_chart_pm);
        waitFor("the PM2.5 chart", () -> pmChart.getData() != null && pmChart.getData().getDataSetCount() > 0);
        assertEquals(24, pmChart.getData().getDataSetByIndex(0).getEntryCount());
        // The app is subscribed before the server changes pm25, so the live value reaches the
        // page.
        waitForSubscription(id);
        server.setStatusField(id, "pm25", 88);
        waitFor("the live PM2.5", () -> "88".equals(text(pm, R.id.tv_volume)));

        DeviceCO2Activity co2 = open(intent(DeviceCO2Activity.class).putExtra("deviceId", id).putExtra("co2", "600"));
        LineChart co2Chart = co2.findViewById(R.id.line_chart_co2);
        // The CO2 page starts on a 24-entry chart; its 30-day tab reloads the chart with 30
        // entries.
        waitFor("the 24 hour CO2 chart", () -> co2Chart.getData() != null && co2Chart.getData().getDataSetByIndex(0).getEntryCount() == 24);
        co2.findViewById(R.id.tv_30day).performClick();
        waitFor("the 30 day CO2 chart", () -> co2Chart.getData() != null && co2Chart.getData().getDataSetByIndex(0).getEntryCount() == 30);

        // A status report reaches the formaldehyde page before the sensor report, and is passed over.
        DeviceHCHOActivity hcho = open(intent(DeviceHCHOActivity.class).putExtra("deviceId", id).putExtra("formaldehyde", "3"));
        // The extra is shown as passed, before any live value arrives.
        assertEquals("3", text(hcho, R.id.tv_volume));
        server.setStatusField(id, "formaldehyde", 45);
        // The live value is shown divided by 1000: 45 becomes 0.045.
        waitFor("the live formaldehyde", () -> "0.045".equals(text(hcho, R.id.tv_volume)));

        DeviceHistoryActivity history = open(intent(DeviceHistoryActivity.class).putExtra("deviceId", id).putExtra("deviceModel", d.getModel()));
        // The test waits for more than one row and a first-row air total that is a whole number
        // from 1 up.
        waitFor("the month's air volume", () -> rows(history, R.id.recycler_view) > 1
                && ((TextView) row(history, R.id.recycler_view, 0).findViewById(R.id.history_air_total)).getText().toString().matches("[1-9]\\d*"));
        TextView month = row(history, R.id.recycler_view, 0).findViewById(R.id.history_date);
        String shown = month.getText().toString();
        month.performClick();
        dialogClick(R.id.history_dialog_confirm); // the device is new: this month is the only one offered
        // Confirming that single choice leaves the month text unchanged.
        assertEquals(shown, month.getText().toString());
        history.findViewById(R.id.device_history_rule).performClick();
        Intent rule = nextStarted(history);
        assertEquals(DeviceAirRuleActivity.class.getName(), rule.getComponent().getClassName());
        // Opening the rule page from this intent checks that it starts.
        open(rule);
    }

    @Test
    public void roomParamsRefuseEmptyNonNumericAndZeroAreaThenSaveTheRoom() throws Exception {
        String tel = "13900020002";
        login(tel);
        String id = device(tel, "01", "XFJ-150").getDeviceId();
        // The page is built through a controller so its lifecycle can be stepped further down.
        ActivityController<DeviceRoomActivity> rc = Robolectric.buildActivity(DeviceRoomActivity.class,
                intent(DeviceRoomActivity.class).putExtra("deviceId", id).putExtra("isOpen", false)).setup();
        DeviceRoomActivity room = rc.get();
        // a room whose values never come (the server knows no such device): its button does nothing
        DeviceRoomActivity unknown = open(intent(DeviceRoomActivity.class).putExtra("deviceId", "no-such-device").putExtra("isOpen", false));
        unknown.findViewById(R.id.room_go).performClick();
        // This drains every intent the unknown room started, and none may be for
        // RoomParamsActivity. An intent with no component compares as the string null.
        for (Intent i; (i = shadowOf(unknown).getNextStartedActivity()) != null; ) {
            assertFalse(i.toString(), RoomParamsActivity.class.getName().equals(String.valueOf(i.getComponent() == null ? null : i.getComponent().getClassName())));
        }
        // The known device's room loads with area 20 and volume 56.0. Saving area 30 below gives
        // 84.0, so in both cases the volume is 2.8 times the area.
        waitFor("the room volume", () -> "56.0".equals(text(room, R.id.room_volume)));

        room.findViewById(R.id.room_go).performClick();
        RoomParamsActivity params = open(nextStarted(room));
        TextView area = ((InputItemLayout) params.findViewById(R.id.room_area)).getEditText();
        Button save = params.findViewById(R.id.room_confirm);
        // The params page opens filled with the saved area.
        assertEquals("20", area.getText().toString());
        area.setText("");
        // An empty area disables saving outright; the bad values below are caught on click
        // instead.
        assertFalse(save.isEnabled());
        area.setText("2a");
        save.performClick();
        assertEquals("请输入数字", dialogMessage());
        area.setText("0");
        save.performClick();
        assertEquals("房间面积不能为0", dialogMessage());
        area.setText("30");
        save.performClick();
        // The page finishes once the server has saved the room.
        waitFor("the saved room", params::isFinishing);

        // The room page is stepped back through stop and restart, as when returning from the
        // params page, which makes it load the room again.
        rc.pause().stop().restart().start().resume();
        waitFor("the new room volume", () -> "84.0".equals(text(room, R.id.room_volume)));
    }

    @Test
    public void filterResetSendsTheResetShowsOneHundredAndOpensTheFilterPdf() throws Exception {
        String tel = "13900020003";
        login(tel);
        DeviceInfo d = device(tel, "02", "JHQ-600");
        // meshCycle is set before the page opens; after the reset the server holds 120000.
        server.setStatusField(d.getDeviceId(), "meshCycle", 600);
        ResetScreenActivity reset = open(intent(ResetScreenActivity.class).putExtra("meshTitle", "滤网")
                .putExtra("deviceId", d.getDeviceId()).putExtra("deviceModel", d.getModel())
                .putExtra("meshPercent", 0).putExtra("bigIconUrl", ""));
        // The percent extra is shown as passed.
        assertEquals("0", text(reset, R.id.tv_mesh_percent));

        reset.findViewById(R.id.reset_screen).performClick();
        dialogClick(R.id.confirm);
        // Both the 100 and the success message are waited for, since both follow the server's
        // answer.
        waitFor("the reset", () -> "100".equals(text(reset, R.id.tv_mesh_percent)) && "重置成功".equals(dialogMessage()));
        assertTrue(server.deviceStatus(d.getDeviceId()).contains("\"meshCycle\":120000"));

        idle(java.time.Duration.ofSeconds(1));
        reset.findViewById(R.id.tv_mesh_cycle).performClick();
        Intent pdf = nextStarted(reset);
        assertEquals(PDFActivity.class.getName(), pdf.getComponent().getClassName());
        // The PDF url ends in the device model, so the document is chosen per model.
        assertTrue(pdf.getStringExtra("PDF").endsWith("/pdf/mesh-JHQ-600.pdf"));
        open(pdf);
    }

    @Test
    public void deviceDetailRenamesRelatesAControllerAndDeletes() throws Exception {
        String tel = "13900020004";
        login(tel);
        // The controller and a fresh-air unit belong to the same user, so the unit is the device
        // offered for relation.
        DeviceInfo controller = device(tel, "03", "KZQ-10");
        DeviceInfo unit = device(tel, "01", "XFJ-250G");
        ActivityController<DeviceDetailActivity> dc = Robolectric.buildActivity(DeviceDetailActivity.class,
                intent(DeviceDetailActivity.class).putExtra("deviceInfo", controller)).setup();
        DeviceDetailActivity a = dc.get();
        // The test waits until both the network type and the empty relation row have been filled
        // from the server.
        waitFor("the device's rows", () -> "WiFi版".equals(right(a, R.id.detail_net_type)) && "暂无关联设备".equals(right(a, R.id.detail_relation)));
        assertEquals("KZQ-10", right(a, R.id.detail_type));
        assertEquals("V000010", right(a, R.id.detail_mcu_version));

        a.findViewById(R.id.detail_name).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        // Confirming with an empty name shows a message instead of sending anything.
        rename.findViewById(R.id.confirm).performClick();
        assertEquals("设备名称不能为空", dialogMessage());
        ((InputItemLayout) rename.findViewById(R.id.editText)).getEditText().setText("客厅控制器");
        rename.findViewById(R.id.confirm).performClick();
        waitFor("the new name", () -> "客厅控制器".equals(right(a, R.id.detail_name)));
        // The device list now returns the new name as well.
        assertEquals("客厅控制器", listed(controller.getDeviceId()).getDeviceName());

        a.findViewById(R.id.detail_relation).performClick();
        Intent rel = nextStarted(a);
        assertEquals(RelationDeviceActivity.class.getName(), rel.getComponent().getClassName());
        RelationDeviceActivity relation = open(rel);
        // Only the fresh-air unit is listed for the controller to relate to.
        waitFor("the fresh-air unit to relate", () -> rows(relation, R.id.recycler_view) == 1);
        row(relation, R.id.recycler_view, 0).findViewById(R.id.common_item).performClick();
        waitFor("the relation", () -> relation.isFinishing() && "关联成功".equals(ShadowToast.getTextOfLatestToast()));
        // Pausing and resuming the detail page makes it reload, and the relation row then shows
        // the unit.
        dc.pause().resume();
        // unit.getDeviceName() is the name the unit had when it was listed.
        waitFor("the related unit", () -> unit.getDeviceName().equals(right(a, R.id.detail_relation)));

        a.findViewById(R.id.detail_use).performClick();
        Intent manual = nextStarted(a);
        assertEquals(PDFActivity.class.getName(), manual.getComponent().getClassName());

        a.findViewById(R.id.detail_delete).performClick();
        dialogClick(R.id.confirm);
        // The page finishes after the deletion and leaves isUnbind set in its result.
        waitFor("the deletion", a::isFinishing);
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("isUnbind", false));
        // listed returns null once the device is gone from the user's list.
        assertEquals(null, listed(controller.getDeviceId()));
    }

    @Test
    public void aGuestCannotRenameASharedDevice() throws Exception {
        String owner = "13900020005", guest = "13900020006";
        // The owner, the guest, the share and its acceptance are all set up on the server before
        // the guest logs in.
        String id = server.addDevice(owner, "02", "JHQ-600", null);
        server.addUser(guest, null);
        server.shareDevice(id, guest);
        // answerShare returns null here, as the test expects of an accepted share.
        assertEquals(null, server.answerShare(id, guest, true));
        login(guest);
        DeviceDetailActivity a = open(intent(DeviceDetailActivity.class).putExtra("deviceInfo", listed(id)));
        a.findViewById(R.id.detail_name).performClick();
        // The rename is refused with a toast at the click.
        assertEquals("共享设备不允许修改名称", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareADeviceSeeTheGuestAcceptAndRemoveThem() throws Exception {
        String owner = "13900020007", guest = "13900020008";
        server.addUser(guest, null);
        login(owner);
        DeviceInfo d = device(owner, "02", "JHQ-600");
        // The home list keeps each model's settings when it opens a device.
        ApiFactory.INSTANCE.create(DeviceApi.class).getBySubType(d.getModel()).enqueue(new DiCallback<SubTypeData>() {
            @Override public void onSuccess(DiResponse<SubTypeData> r) { SPUtil.INSTANCE.putString(d.getModel(), r.getData().getCustomData()); }
            @Override public void onFailed(Throwable throwable) { }
        });
        // The share pages are opened only after the settings are stored, as after a home-list
        // open.
        waitFor("the model's settings", () -> SPUtil.INSTANCE.getString(d.getModel()) != null);

        DeviceShareActivity list = open(intent(DeviceShareActivity.class).putExtra("deviceInfo", d));
        list.findViewById(R.id.ll_share).performClick();
        DeviceShareDetailActivity share = open(nextStarted(list));
        TextView phone = ((InputItemLayout) share.findViewById(R.id.share_phone)).getEditText();
        Button send = share.findViewById(R.id.share_finish);
        // A number one digit short keeps the send button disabled; the full 11 digits enable it.
        phone.setText(guest.substring(1));
        assertFalse(send.isEnabled());
        phone.setText(guest);
        assertTrue(send.isEnabled());
        send.performClick();
        waitFor("the share", () -> "分享成功，等待接受".equals(dialogMessage()));
        // The server's dump shows the share recorded against the guest's number.
        assertTrue(server.dump().contains("\"tel\":\"" + guest + "\",\"guestId\""));

        // The app is subscribed before the guest answers, so nothing sent on that answer is
        // missed.
        waitForSubscription(d.getDeviceId());
        assertEquals(null, server.answerShare(d.getDeviceId(), guest, true));
        // The accepted guest becomes the list's single row.
        waitFor("the guest in the list", () -> rows(list, R.id.recycler_view) == 1);
        assertEquals(guest, ((TextView) row(list, R.id.recycler_view, 0).findViewById(R.id.share_name_item)).getText().toString());
        row(list, R.id.recycler_view, 0).findViewById(R.id.share_item_ll).performClick();
        // Clicking the row asks to confirm removing that guest, naming the guest by number.
        assertEquals("确定删除共享用户" + guest + "?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());
        dialogClick(R.id.confirm);
        waitFor("the guest removed", () -> rows(list, R.id.recycler_view) == 0);
        // After removal, the share stays on the server with guestStatus 3.
        assertTrue(server.dump().contains("\"guestStatus\":3"));
    }

    @Test
    public void firmwareUpgradeShowsItsProgressAndClosesAtOneHundred() throws Exception {
        String tel = "13900020009";
        login(tel);
        String id = device(tel, "02", "JHQ-600").getDeviceId();
        UpgradeActivity a = open(intent(UpgradeActivity.class).putExtra("deviceId", id));
        // Both versions come from the server.
        waitFor("the versions", () -> "当前MCU固件版本：V000010".equals(text(a, R.id.tv_mcu_version))
                && "当前WiFi固件版本：V1.1.08".equals(text(a, R.id.tv_wifi_version)));
        // This device shows no 4G upgrade row.
        assertEquals(View.GONE, a.findViewById(R.id.upgrade_4g).getVisibility());
        waitForSubscription(id);

        a.findViewById(R.id.upgrade_mcu).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // Cancel closes the prompt without upgrading.
        ask.findViewById(R.id.cancel).performClick();
        assertFalse(ask.isShowing());
        a.findViewById(R.id.upgrade_mcu).performClick();
        dialogClick(R.id.confirm);
        // Confirming replaces the prompt with the progress dialog, which is recognised by its
        // upgrade_value view.
        waitFor("the progress dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_value) != null);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Progress must read as a whole number from 1 followed by " %", so 0 % does not count.
        waitFor("some progress", () -> text(progress, R.id.upgrade_value).matches("[1-9]\\d* %"));
        // When the upgrade ends, the dialog closes and a toast reports that it is finished.
        waitFor("the end of the upgrade", () -> !progress.isShowing() && "升级完成".equals(ShadowToast.getTextOfLatestToast()));
        // The page then shows the new MCU version.
        waitFor("the new version", () -> "当前MCU固件版本：V000012".equals(text(a, R.id.tv_mcu_version)));
    }

    /**
     * This overload reads views inside a dialog and is used for the progress text.
     */
    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
