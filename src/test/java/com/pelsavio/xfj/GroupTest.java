/*
 * Drives the group screens through Robolectric the way a user would, and checks each step against
 * the test server's data. The static helpers lay out a list and find a row by its text, search
 * view trees for text, and find the showing dialog of a given screen; HomeTest imports them too.
 * Each test first logs in with its own phone number and puts devices and groups on the server.
 * Only then does it open the group management, group control or group detail screen. Gestures are
 * sent as raw MotionEvents, and the list is then drawn once.
 */
package com.pelsavio.xfj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.xfj.group.GroupActivity;
import com.pelsavio.xfj.group.GroupDetailActivity;
import com.pelsavio.xfj.group.GroupManagerActivity;
import com.pelsavio.xfj.profile.LoginActivity;
import com.pelsavio.xfj.time.TimerActivity;

import org.junit.Test;
import org.ralvanix.di.ui.input.InputItemLayout;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Group management, group control and group detail. */
public class GroupTest extends AppTestBase {

    /**
     * Runs the SMS login on a freshly set-up LoginActivity. The Intent that smsLogin returns is
     * dropped, because these tests build their screens themselves.
     */
    private static void login(String tel) {
        StartAndLoginTest.smsLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), tel);
    }

    /** The row of a list that shows this text, after laying the list out. */
    static View row(RecyclerView rv, String label) {
        // A RecyclerView attaches child rows only after a measure and layout. A fixed 1080x2000
        // frame gives it one, so only the rows that fit in that height become children, and a row
        // further down is not found.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 2000);
        // Returns the first child whose subtree holds a TextView containing the label, or null.
        // The match is by substring, so a label also matches a row whose text only contains it.
        for (int i = 0; i < rv.getChildCount(); i++) if (has(rv.getChildAt(i), label)) return rv.getChildAt(i);
        return null;
    }

    /**
     * Depth-first search over the view tree that stops at the first match. It uses contains,
     * unlike the exact-text find further down.
     */
    static boolean has(View v, String label) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(label)) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), label)) return true;
        return false;
    }

    /** The dialog of that screen shown last that shows this text, once there is one. */
    static Dialog dialogShowing(Activity owner, String text) {
        // The one-element array lets the lambda hand its result out, since a lambda can only
        // capture effectively final locals.
        Dialog[] found = new Dialog[1];
        waitFor("a dialog with " + text, () -> {
            // Cleared at each poll so that a dialog matched earlier but dismissed since is not
            // returned. The loop keeps the last match in getShownDialogs.
            found[0] = null;
            // A dialog counts only if it is still showing, its context unwraps to this owner
            // Activity, and its decor view holds the text. Dialogs of other screens are skipped
            // this way.
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && activityOf(d.getContext()) == owner && has(d.getWindow().getDecorView(), text)) found[0] = d;
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Unwraps ContextWrapper layers, such as a theme wrapper around the Activity, until it reaches
     * an Activity. It returns null for a base context that is not one, such as the Application's,
     * so that dialog never matches an owner.
     */
    private static Activity activityOf(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    /** Types into the dialog's name field and confirms. */
    static void confirmName(Dialog d, String name) {
        ((InputItemLayout) d.findViewById(R.id.editText)).getEditText().setText(name);
        // Only the click sets the validation in motion. The dialog stays the caller's, so after an
        // error the same dialog can be filled and confirmed again.
        d.findViewById(R.id.confirm).performClick();
    }

    /** A finger pulls the row to the left, as far as its menu, and the list draws it there. */
    private static void swipeOpen(RecyclerView rv, View row) {
        // One downTime t ties all the events into one gesture, with y at the row's vertical
        // centre. The eight moves, 16 ms apart, go from x 1000 to 960, 920 and so on down to 680,
        // which pulls the row 320 px to the left.
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1000, y, 0));
        for (int i = 1; i <= 8; i++) rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, 1000 - i * 40, y, 0));
        // Draws the whole list once into an off-screen bitmap of its layout size, after the moves.
        rv.draw(new Canvas(Bitmap.createBitmap(1080, 2000, Bitmap.Config.ARGB_8888)));
    }

    private static boolean serverHasGroup(String name) {
        // Looks in the server's JSON dump for the exact pair "groupName":"<name>", so it depends
        // on the dump writing no spaces around the colon.
        return server.dump().contains("\"groupName\":\"" + name + "\"");
    }

    /**
     * Runs one group through its whole life on a fresh account: create it from the setting button,
     * reject an empty name, rename it after swiping its row open, then delete it after a
     * confirmation.
     */
    @Test
    public void groupIsCreatedRenamedAndDeleted() throws Exception {
        login("13900060101");
        GroupManagerActivity m = Robolectric.buildActivity(GroupManagerActivity.class).setup().get();
        waitFor("the empty list", () -> screen(m).contains("暂无群组"));

        m.findViewById(R.id.group_manager_setting).performClick();
        Dialog create = dialogShowing(m, "新建群组");
        // An empty name must raise the error dialog. Only that error dialog is dismissed, and the
        // same create dialog is then filled again.
        confirmName(create, "");
        dialogShowing(m, "群组名称不能为空").findViewById(R.id.tv_confirm).performClick();
        confirmName(create, "卧室");
        RecyclerView rv = m.findViewById(R.id.recycler_view);
        // Each poll calls row again, which lays the list out anew, so the new group's row is found
        // once the adapter has it.
        waitFor("the new group", () -> row(rv, "卧室") != null);
        assertTrue(serverHasGroup("卧室"));

        // The row is looked up again after the swipe, because a layout can give the label a
        // different child view.
        swipeOpen(rv, row(rv, "卧室"));
        row(rv, "卧室").findViewById(R.id.tv_edit).performClick();
        confirmName(dialogShowing(m, "编辑群组"), "书房");
        waitFor("the renamed group", () -> row(rv, "书房") != null);
        assertTrue(serverHasGroup("书房"));

        row(rv, "书房").findViewById(R.id.tv_delete).performClick();
        // The delete asks for a confirmation first, and the dialog is matched by its question
        // text.
        dialogShowing(m, "确认是否删除群组？").findViewById(R.id.confirm).performClick();
        waitFor("the empty list again", () -> screen(m).contains("暂无群组"));
        // Checked after the list is empty, to show the deletion reached the server as well as the
        // screen.
        assertFalse(serverHasGroup("书房"));
    }

    /** Opens the group's control screen from group management, as a user does. */
    private static GroupActivity openGroup(String tel, String groupName) throws Exception {
        // Starts from group management, clicks the group row's common_item, takes the Intent that
        // click started, checks it targets GroupActivity, and opens that Intent.
        GroupManagerActivity m = Robolectric.buildActivity(GroupManagerActivity.class).setup().get();
        RecyclerView rv = m.findViewById(R.id.recycler_view);
        waitFor("the group", () -> row(rv, groupName) != null);
        row(rv, groupName).findViewById(R.id.common_item).performClick();
        Intent next = nextStarted(m);
        // Comparing class names makes a wrong target fail here with both names shown.
        assertEquals(GroupActivity.class.getName(), next.getComponent().getClassName());
        return open(next);
    }

    @Test
    public void groupControlSwitchesItsDevicesAndSetsTheirMode() throws Exception {
        String tel = "13900060102";
        login(tel);
        String a = server.addDevice(tel, "01", "XFJ-150", "新风一");
        String b = server.addDevice(tel, "01", "XFJ-150", "新风二");
        String gid = server.addGroup(tel, "客厅", a, b);
        GroupActivity g = openGroup(tel, "客厅");
        waitFor("the group's two devices", () -> devices(g) == 2);

        // The devices' first power state is not fixed by the test, so the switch is read first.
        // The expected "open" value is the opposite one: "00" if it was checked, "01" if not. Both
        // members must reach it.
        boolean on = ((android.widget.CheckBox) g.findViewById(R.id.cb_switch)).isChecked();
        g.findViewById(R.id.cb_switch).performClick();
        String open = on ? "\"open\":\"00\"" : "\"open\":\"01\"";
        waitFor("both devices switched", () -> server.deviceStatus(a).contains(open) && server.deviceStatus(b).contains(open));

        // The mode views come later than the screen, so the test waits for the text before looking
        // up the view.
        waitFor("the modes", () -> screen(g).contains("排风"));
        // This row overload matches the exact text on the activity's whole window, not a substring
        // in a list.
        View mode = row(g, "排风");
        mode.performClick();
        waitFor("both devices in that mode", () -> server.deviceStatus(a).contains("\"pattern\":\"05\"") && server.deviceStatus(b).contains("\"pattern\":\"05\""));

        // The group's timers are the timer screens for owner type "00" (a group)
        g.findViewById(R.id.group_timer).performClick();
        Intent timers = nextStarted(g);
        assertEquals(TimerActivity.class.getName(), timers.getComponent().getClassName());
        assertEquals("00", timers.getType());
        // The groupId extra must be the id the server gave the group in addGroup.
        assertEquals(gid, timers.getStringExtra("groupId"));
    }

    /** How many device icons the group's control screen shows. */
    private static int devices(GroupActivity g) {
        // Counts the children of the single child of hor_scroll_view, one view per device icon.
        return ((ViewGroup) ((ViewGroup) g.findViewById(R.id.hor_scroll_view)).getChildAt(0)).getChildCount();
    }

    /** The view of a screen that shows exactly this text. */
    private static View row(Activity a, String text) {
        // Uses the same one-element-array trick as above, filled by the recursive find.
        View[] found = new View[1];
        find(a.getWindow().getDecorView(), text, found);
        return found[0];
    }

    private static void find(View v, String text, View[] found) {
        // contentEquals compares the whole CharSequence, so only an exact text matches. The null
        // check keeps the first hit in depth-first order, even though the walk goes on.
        if (found[0] == null && v instanceof TextView && text.contentEquals(((TextView) v).getText())) found[0] = v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), text, found);
    }

    /**
     * Unbinding the only device leaves the group empty. The detail screen then finishes with a
     * result, and the control screen finishes on receiving it.
     */
    @Test
    public void groupDetailRemovesItsLastDeviceAndTheEmptyGroupCloses() throws Exception {
        String tel = "13900060103";
        login(tel);
        String a = server.addDevice(tel, "01", "XFJ-150", "新风三");
        server.addGroup(tel, "书房", a);
        GroupActivity g = openGroup(tel, "书房");
        waitFor("the group's device", () -> devices(g) == 1);

        g.findViewById(R.id.group_detail).performClick();
        Intent next = nextStarted(g);
        assertEquals(GroupDetailActivity.class.getName(), next.getComponent().getClassName());
        GroupDetailActivity d = open(next);
        RecyclerView rv = d.findViewById(R.id.recycler_view);
        waitFor("the device row", () -> row(rv, "新风三") != null);
        row(rv, "新风三").findViewById(R.id.tv_unbind).performClick();
        dialogShowing(d, "解绑设备").findViewById(R.id.confirm).performClick();
        waitFor("the detail screen closing", d::isFinishing);
        // The group stays on the server, but its deviceIds list is now empty.
        assertTrue(server.dump().contains("\"deviceIds\":[]"));

        // Robolectric does not pass one activity's result back to another on its own. The test
        // reads the result that d set and hands it to g with receiveResult.
        Intent result = shadowOf(d).getResultIntent();
        // The detail screen must report the change with a true "result" extra.
        assertTrue(result.getBooleanExtra("result", false));
        shadowOf(g).receiveResult(next, Activity.RESULT_OK, result);
        waitFor("the emptied group's control screen closing", g::isFinishing);
    }
}
