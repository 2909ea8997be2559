/*
 * Drives the timer, countdown and scenario-timer screens of a group or a device, and checks both
 * what they show and what the test server stores. Each test logs in with its own number through
 * smsLogin, then makes devices and groups through the server and through direct HTTP calls that
 * carry the stored token. Screens are opened with an intent of type 00 for a group owner or 01 for
 * a device. Results are read back from the server's dump, filtered by owner id. Dialogs are
 * reached through ShadowDialog's latest dialog, so each helper acts on whichever dialog the last
 * click opened.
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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelsavio.common.utils.SPUtil;
import com.pelsavio.xfj.group.model.Group;
import com.pelsavio.xfj.profile.LoginActivity;
import com.pelsavio.xfj.time.CountDownActivity;
import com.pelsavio.xfj.time.ScenarioTimerActivity;
import com.pelsavio.xfj.time.ScenarioTimerEditActivity;
import com.pelsavio.xfj.time.TimerActivity;
import com.pelsavio.xfj.time.TimerAddActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.ralvanix.di.ui.input.InputItemLayout;
import org.ralvanix.di.ui.view.wheel.WheelView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Timers, countdown, scenario timers of a group or a fresh-air device. */
public class TimerTest extends AppTestBase {

    /**
     * The token this login stores is what post sends, so any direct call must come after it.
     */
    private static void login(String tel) {
        StartAndLoginTest.smsLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), tel);
    }

    /** A group holding the device, made through the group API with the logged-in user's token. */
    private static String groupWith(String deviceId) throws Exception {
        // The server returns the new group's id under data.groupId; the group name is always 客厅.
        String groupId = post("/userGroup/addGroup", "{\"groupName\":\"客厅\"}").getAsJsonObject("data").get("groupId").getAsString();
        post("/groupDevice/addToGroup", "{\"groupId\":\"" + groupId + "\",\"deviceId\":\"" + deviceId + "\"}");
        return groupId;
    }

    /**
     * Posts JSON to the test server as the logged-in user, with the SPUtil token as the
     * Authorization header, and returns the parsed body. getInputStream throws on an HTTP error
     * status, and a body whose code is not 200 fails the test with the body as its message.
     */
    private static JsonObject post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Authorization", SPUtil.INSTANCE.getString("authorization"));
        try (OutputStream os = c.getOutputStream()) {
            os.write(json.getBytes(StandardCharsets.UTF_8));
        }
        JsonObject o = JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(o.toString(), 200, o.get("code").getAsInt());
        return o;
    }

    /** What the stand-in server keeps under that key ("clocks", "scenes", "delays") for that owner. */
    private static JsonArray stored(String key, String ownerId) {
        JsonArray mine = new JsonArray();
        for (com.google.gson.JsonElement e : JsonParser.parseString(server.dump()).getAsJsonObject().getAsJsonArray(key)) {
            if (ownerId.equals(e.getAsJsonObject().get("ownerId").getAsString())) mine.add(e);
        }
        return mine;
    }

    /**
     * May return a dialog that has already closed; callers read it right after the click that
     * opens the one they want.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the latest message dialog (dialog_confirm_item). */
    private static String message() {
        // Only the text is read and the dialog is left as it is, so the next dialog() call returns
        // whatever dialog opens after it.
        return ((TextView) dialog().findViewById(R.id.tv_content)).getText().toString();
    }

    /** Picks a time in the open TimerBottomDialog. */
    private static void pickTime(int hour, int minute) {
        // Wheel indexes equal the values: indexes 7 and 30 give 07:30 in the timer list and 0730
        // on the server.
        Dialog d = dialog();
        ((WheelView) d.findViewById(R.id.timer_wv_hour)).setCurrentIndex(hour);
        ((WheelView) d.findViewById(R.id.timer_wv_minute)).setCurrentIndex(minute);
        d.findViewById(R.id.timer_dialog_confirm).performClick();
    }

    /** Types a label in the open dialog_edit_item and confirms it. */
    private static void label(String text) {
        Dialog d = dialog();
        ((InputItemLayout) d.findViewById(R.id.editText)).getEditText().setText(text);
        // The label is checked on this confirm; an empty one brings up 请输入标签 instead of being
        // kept.
        d.findViewById(R.id.confirm).performClick();
    }

    /**
     * A holder exists only once the list has laid out that position, so the wait covers rows that
     * arrive after an asynchronous load.
     */
    private static View row(Activity a, int position) {
        RecyclerView list = a.findViewById(R.id.recycler_view);
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A group's countdown screen; frames then run only as the clock moves, not at once to an animation's end. */
    private static CountDownActivity countDown(String groupId) throws Exception {
        // Set before the screen opens, so even its first frames wait on the clock.
        ShadowChoreographer.setPaused(true);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CountDownActivity.class);
        i.setType("00");
        i.putExtra("group", new Group(groupId, 1, "客厅", 1));
        CountDownActivity countDown = open(i);
        // The wait ends when the latest dialog is no longer showing, which is taken as the stored
        // countdown having been read.
        waitFor("the stored countdown read", () -> !dialog().isShowing());
        return countDown;
    }

    /**
     * The group timer list takes the id under groupId, whereas TimerAddActivity takes it under
     * ownerId.
     */
    private static Intent groupIntent(Class<?> screen, String groupId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
        i.setType("00");
        i.putExtra("groupId", groupId);
        return i;
    }

    /**
     * A timer from 07:30 to 22:00 on days 1 and 5, labelled 上班, is saved, listed, switched off and
     * deleted. Each step is checked both on the screen and on the server.
     */
    @Test
    public void aTimerAddedForAGroupShowsInTheListTogglesAndIsDeleted() throws Exception {
        login("13900010001");
        String groupId = groupWith(server.addDevice("13900010001", "01", "XFJ-150", "新风机"));
        TimerActivity timers = open(groupIntent(TimerActivity.class, groupId));
        // The list loads asynchronously; the empty view shows once the group's timers, none so
        // far, have been read.
        waitFor("the empty list", () -> timers.findViewById(R.id.empty_view1).getVisibility() == View.VISIBLE);

        timers.findViewById(R.id.timer_add).performClick();
        // Kept so its result can be handed back to the list once the add screen is done.
        Intent addIntent = nextStarted(timers);
        TimerAddActivity add = open(addIntent);
        add.findViewById(R.id.timer_add_open).performClick();
        pickTime(7, 30);
        add.findViewById(R.id.timer_add_close).performClick();
        pickTime(22, 0);
        // Days 1 and 5 show as 周一 周五 in the list and are stored as 1,5.
        add.findViewById(R.id.timer_add_1).performClick();
        add.findViewById(R.id.timer_add_5).performClick();
        add.findViewById(R.id.timer_add_tips).performClick();
        label("上班");
        add.findViewById(R.id.timer_add_save).performClick();
        waitFor("the saved timer", add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // Robolectric does not deliver results by itself. This passes RESULT_OK to the list as if
        // the add screen had closed, and the list then reloads and shows the row.
        shadowOf(timers).receiveResult(addIntent, Activity.RESULT_OK, new Intent());
        View item = row(timers, 0);
        String shown = screen(timers);
        assertTrue(shown, shown.contains("[开机：07:30] [关机：22:00] [周一 周五 ] [上班]"));
        JsonObject clock = stored("clocks", groupId).get(0).getAsJsonObject();
        // Trace: pickTime(7, 30) and pickTime(22, 0) give 0730 and 2200, the two day buttons give
        // 1,5, and the owner is the group with type 00, so the joined fields read
        // 0730|2200|1,5|groupId|00.
        assertEquals("0730|2200|1,5|" + groupId + "|00", clock.get("turnOnTime").getAsString() + "|" + clock.get("turnOffTime").getAsString()
                + "|" + clock.get("weekDay").getAsString() + "|" + clock.get("ownerId").getAsString() + "|" + clock.get("ownerType").getAsString());

        item.findViewById(R.id.timer_switch).performClick();
        // The server keeps status 00 for a timer that has been switched off.
        waitFor("the timer switched off", () -> "00".equals(stored("clocks", groupId).get(0).getAsJsonObject().get("status").getAsString()));

        // A long click opens a confirm dialog; confirming deletes the timer on the server, and the
        // list shows its empty view again.
        item.performLongClick();
        dialog().findViewById(R.id.confirm).performClick();
        waitFor("the timer deleted", () -> stored("clocks", groupId).size() == 0
                && timers.findViewById(R.id.empty_view1).getVisibility() == View.VISIBLE);
    }

    /**
     * Opens the add screen directly for a group, with ownerId and isUpdate false. Its refusals
     * come in order: no day, then equal on and off times, then an empty label.
     */
    @Test
    public void aTimerNeedsDaysDifferentTimesAndALabel() throws Exception {
        login("13900010002");
        String deviceId = server.addDevice("13900010002", "01", "XFJ-150", "新风机");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TimerAddActivity.class);
        i.setType("00");
        String groupId = groupWith(deviceId);
        i.putExtra("ownerId", groupId);
        i.putExtra("isUpdate", false);
        TimerAddActivity add = open(i);
        add.findViewById(R.id.timer_add_save).performClick();
        // The day is checked before the times, which are also still unset here.
        assertEquals("请选择日期", message());
        add.findViewById(R.id.timer_add_3).performClick();
        add.findViewById(R.id.timer_add_open).performClick();
        pickTime(8, 0);
        add.findViewById(R.id.timer_add_close).performClick();
        // Both pickers are at 8:00, so the day check passes and the equal times are refused.
        pickTime(8, 0);
        add.findViewById(R.id.timer_add_save).performClick();
        assertEquals("开机和关机时间不能相同", message());
        add.findViewById(R.id.timer_add_tips).performClick();
        // An empty label is refused on the label dialog's own confirm, not at save.
        label("");
        assertEquals("请输入标签", message());
        // None of the refused attempts reached the server.
        assertEquals(0, stored("clocks", groupId).size());
    }

    @Test
    public void aGroupCountdownStartsAndPauses() throws Exception {
        login("13900010003");
        String groupId = groupWith(server.addDevice("13900010003", "01", "XFJ-150", "新风机"));
        CountDownActivity countDown = countDown(groupId);

        countDown.findViewById(R.id.start_count_down).performClick();
        // All three wheels are still at 0, so start is refused.
        assertEquals("请选择倒计时时间", message());

        ((WheelView) countDown.findViewById(R.id.wv_hour)).setCurrentIndex(1);
        ((WheelView) countDown.findViewById(R.id.wv_minute)).setCurrentIndex(2);
        ((WheelView) countDown.findViewById(R.id.wv_second)).setCurrentIndex(5);
        // With count_switch clicked once, the command sent is 0101.
        countDown.findViewById(R.id.count_switch).performClick();
        countDown.findViewById(R.id.start_count_down).performClick();
        waitFor("the countdown on the server", () -> stored("delays", groupId).size() == 1);
        JsonObject delay = stored("delays", groupId).get(0).getAsJsonObject();
        assertEquals("3725|0101|" + groupId, delay.get("totalSeconds").getAsInt() + "|" + delay.get("command").getAsString() + "|" + delay.get("ownerId").getAsString());
        // The app keeps the server's id of its running countdown under delayDataId. delay is a
        // snapshot taken before the wait, so its id stays fixed while SPUtil is polled.
        waitFor("the app's answer", () -> delay.get("id").getAsString().equals(SPUtil.INSTANCE.getString("delayDataId")));

        // The same button now pauses: the record is marked isStop 1 instead of a new one being
        // added, and the button reads 开始 again.
        countDown.findViewById(R.id.start_count_down).performClick();
        waitFor("the countdown paused", () -> "1".equals(stored("delays", groupId).get(0).getAsJsonObject().get("isStop").getAsString()));
        assertEquals(1, stored("delays", groupId).size());
        assertEquals("开始", ((TextView) countDown.findViewById(R.id.start_count_down)).getText().toString());
    }

    @Test
    public void aRunningCountdownIsPrefilledAndRestartsWithItsOwnLength() throws Exception {
        login("13900010004");
        String groupId = groupWith(server.addDevice("13900010004", "01", "XFJ-150", "新风机"));
        // Stores a running countdown of 3725 seconds for the group before the screen opens.
        post("/delayData/addDelayData", "{\"command\":\"0100\",\"ownerId\":\"" + groupId + "\",\"ownerType\":\"00\",\"totalSeconds\":3725}");
        CountDownActivity countDown = countDown(groupId);
        // 3725 seconds split back into wheels: 3725 / 3600 gives 1 hour, the remaining 125 / 60
        // gives 2 minutes, and 5 seconds are left. The test waits on the seconds wheel and checks
        // the others once it is set.
        waitFor("the wheels set", () -> ((WheelView) countDown.findViewById(R.id.wv_second)).getCurrentIndex() == 5);
        assertEquals(1, ((WheelView) countDown.findViewById(R.id.wv_hour)).getCurrentIndex());
        assertEquals(2, ((WheelView) countDown.findViewById(R.id.wv_minute)).getCurrentIndex());

        countDown.findViewById(R.id.count_switch).performClick();
        countDown.findViewById(R.id.start_count_down).performClick();
        // Starting again adds a second record rather than changing the first, and the new record
        // keeps the prefilled 3725 seconds.
        waitFor("the new countdown", () -> stored("delays", groupId).size() == 2);
        assertEquals(3725, stored("delays", groupId).get(1).getAsJsonObject().get("totalSeconds").getAsInt());
    }

    @Test
    public void aScenarioTimerOfAFreshAirUnitIsAddedEditedAndDeleted() throws Exception {
        login("13900010005");
        String deviceId = server.addDevice("13900010005", "01", "XFJ-150", "新风机");
        // Type 01 with deviceId and deviceModel opens the scenario timers of one device.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ScenarioTimerActivity.class);
        i.setType("01");
        i.putExtra("deviceId", deviceId);
        i.putExtra("deviceModel", "XFJ-150");
        ScenarioTimerActivity scenes = open(i);
        waitFor("the empty list", () -> scenes.findViewById(R.id.empty_view1).getVisibility() == View.VISIBLE);

        scenes.findViewById(R.id.timer_add).performClick();
        Intent addIntent = nextStarted(scenes);
        ScenarioTimerEditActivity edit = open(addIntent);
        RecyclerView modes = edit.findViewById(R.id.recycler_view);
        // The mode list fills asynchronously; for XFJ-150 it holds nine modes, and the last one is
        // the off mode used below.
        waitFor("the modes", () -> modes.getAdapter().getItemCount() == 9);
        assertEquals("中速", ((TextView) edit.findViewById(R.id.rb_medium)).getText().toString());
        edit.findViewById(R.id.timer_time_root).performClick();
        pickTime(6, 45);
        edit.findViewById(R.id.timer_add_2).performClick();
        // The mode at position 1 is stored as pattern 02; the next test shows the smart mode at
        // position 0 as 01.
        row(edit, 1).findViewById(R.id.rb_mode).performClick();
        View medium = edit.findViewById(R.id.rb_medium);
        // The button is set pressed before the click, as a touch would leave it; the wind is then
        // stored as 02.
        medium.setPressed(true);
        medium.performClick();
        edit.findViewById(R.id.timer_edit_tips_root).performClick();
        label("起床");
        edit.findViewById(R.id.timer_edit_save).performClick();
        waitFor("the saved scenario timer", edit::isFinishing);
        JsonObject scene = stored("scenes", deviceId).get(0).getAsJsonObject();
        // Trace: label 起床, power on 01, the mode at position 1 gives 02, medium wind gives 02,
        // 6:45 gives 0645, and day button 2 gives weekDay 2.
        assertEquals("起床|01|02|02|0645|2", scene.get("name").getAsString() + "|" + scene.get("open").getAsString() + "|" + scene.get("pattern").getAsString()
                + "|" + scene.get("wind").getAsString() + "|" + scene.get("triggerTime").getAsString() + "|" + scene.get("weekDay").getAsString());

        shadowOf(scenes).receiveResult(addIntent, Activity.RESULT_OK, new Intent());
        // Clicking a row opens the edit screen for that timer; the intent is kept so its result
        // can be returned below.
        row(scenes, 0).performClick();
        Intent editIntent = nextStarted(scenes);
        ScenarioTimerEditActivity again = open(editIntent);
        RecyclerView modes2 = again.findViewById(R.id.recycler_view);
        waitFor("the modes", () -> modes2.getAdapter().getItemCount() == 9);
        // Scrolls so the list lays out the last row, whose holder row() waits for.
        modes2.smoothScrollToPosition(8);
        row(again, 8).findViewById(R.id.rb_mode).performClick();
        // Picking the off mode brings up this toast about the wind. The save then stores power 00
        // with an empty pattern and an empty wind.
        assertEquals("关机模式下无法选择风速", ShadowToast.getTextOfLatestToast());
        again.findViewById(R.id.timer_edit_save).performClick();
        waitFor("the edited scenario timer", again::isFinishing);
        scene = stored("scenes", deviceId).get(0).getAsJsonObject();
        assertEquals("00||", scene.get("open").getAsString() + "|" + scene.get("pattern").getAsString() + "|" + scene.get("wind").getAsString());

        shadowOf(scenes).receiveResult(editIntent, Activity.RESULT_OK, new Intent());
        // After the reload, the row shows ll_scene_off for a timer that turns the unit off.
        waitFor("the off row", () -> row(scenes, 0).findViewById(R.id.ll_scene_off).getVisibility() == View.VISIBLE);
        row(scenes, 0).performLongClick();
        // Confirming the long-click dialog deletes the record on the server.
        dialog().findViewById(R.id.confirm).performClick();
        waitFor("the scenario timer deleted", () -> stored("scenes", deviceId).size() == 0);
    }

    @Test
    public void aScenarioTimerNeedsDayModeAndWindAndAShortLabel() throws Exception {
        login("13900010006");
        String deviceId = server.addDevice("13900010006", "01", "XFJ-150", "新风机");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ScenarioTimerEditActivity.class);
        i.setType("01");
        i.putExtra("ownerId", deviceId);
        i.putExtra("deviceModel", "XFJ-150");
        i.putExtra("isUpdate", false);
        ScenarioTimerEditActivity edit = open(i);
        RecyclerView modes = edit.findViewById(R.id.recycler_view);
        waitFor("the modes", () -> modes.getAdapter().getItemCount() == 9);

        // Refusals come in order: day, then mode, then wind.
        edit.findViewById(R.id.timer_edit_save).performClick();
        assertEquals("请选择日期", message());
        edit.findViewById(R.id.timer_add_0).performClick();
        edit.findViewById(R.id.timer_edit_save).performClick();
        assertEquals("请选择模式", message());
        // The mode at position 1 needs a wind chosen by hand, so the save stops at the wind check.
        row(edit, 1).findViewById(R.id.rb_mode).performClick();
        edit.findViewById(R.id.timer_edit_save).performClick();
        assertEquals("请选择风速", message());

        // The smart mode (01) sets its own wind.
        row(edit, 0).findViewById(R.id.rb_mode).performClick();
        // Choosing the smart mode shows this toast and checks rb_weak by itself.
        assertEquals("该模式下不能切换风速", ShadowToast.getTextOfLatestToast());
        assertTrue(((android.widget.RadioButton) edit.findViewById(R.id.rb_weak)).isChecked());

        edit.findViewById(R.id.timer_edit_tips_root).performClick();
        ((InputItemLayout) dialog().findViewById(R.id.editText)).getEditText().setText("一二三四五六七八九十一二三四五六七八九十");
        assertEquals("标签长度不能大于20位", message());
        // No attempt passed all the checks, so nothing was saved.
        assertEquals(0, stored("scenes", deviceId).size());
    }
}
