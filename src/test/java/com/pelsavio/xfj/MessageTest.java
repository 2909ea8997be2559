/*
 * Drives the message screens under Robolectric against the shared test server: each UI test logs
 * in by SMS, seeds messages or shares on the server, opens MessageActivity and checks both the
 * views and the server's dumped state. The helpers are reused across tests: messages filters the
 * dump by user, openMessages waits for a given row count, and row scrolls a position into view
 * before returning it. The last test skips the UI and broadcasts raw push payloads, checking what
 * reaches the registered JPushReceiver listeners and the DiDataBus keys. Its listeners are removed
 * in a finally block even when an assertion fails.
 */
package com.pelsavio.xfj;

import static com.pelsavio.xfj.ProfileTest.dialogMessage;
import static com.pelsavio.xfj.StartAndLoginTest.click;
import static com.pelsavio.xfj.StartAndLoginTest.smsLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelsavio.xfj.device.model.DeviceError;
import com.pelsavio.xfj.device.model.DeviceStatus;
import com.pelsavio.xfj.message.MessageActivity;
import com.pelsavio.xfj.message.ShareInfoActivity;
import com.pelsavio.xfj.profile.LoginActivity;
import com.pelsavio.xfj.push.JPushDeviceOnlineStatus;
import com.pelsavio.xfj.push.JPushMsgListener;
import com.pelsavio.xfj.push.JPushReceiver;
import com.pelsavio.xfj.push.JPushStatusListener;
import com.pelsavio.xfj.ui.web.WebActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.ralvanix.di.hybrid.route.RouteKeys;
import org.ralvanix.di.library.util.DiDataBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.service.JPushMessageReceiver;

/** The message list, a device share answered from it, push messages. */
public class MessageTest extends AppTestBase {

    /**
     * Parses the whole server dump on every call, so it always reflects the server at that moment;
     * callers re-call it inside waitFor conditions. It throws if no user has this phone, since
     * ProfileTest.user then returns null.
     */
    static List<JsonObject> messages(String tel) {
        String userId = ProfileTest.user(tel).get("id").getAsString();
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement m : JsonParser.parseString(server.dump()).getAsJsonObject().getAsJsonArray("messages")) {
            if (userId.equals(m.getAsJsonObject().get("userId").getAsString())) out.add(m.getAsJsonObject());
        }
        return out;
    }

    static MessageActivity openMessages(String tel, int rows) {
        MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
        RecyclerView list = messages.findViewById(R.id.recycler_view);
        // The adapter holds one item beyond the message rows, so 15 rows means a count of 16.
        // Requiring row 0's holder as well lets callers click it right away.
        waitFor(rows + " rows", () -> list.getAdapter().getItemCount() == rows + 1
                && list.findViewHolderForAdapterPosition(0) != null);
        return messages;
    }

    static View row(MessageActivity messages, int position) {
        RecyclerView list = messages.findViewById(R.id.recycler_view);
        // A position that is not laid out has no view holder, so scrolling comes first. Without
        // it, rows past the screen would never satisfy the wait.
        list.scrollToPosition(position);
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        // Looked up again because the wait condition only yields a boolean.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void messagesListLoadMoreOpenSelectDeleteAndReadAll() throws Exception {
        String tel = "13900000201";
        smsLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), tel);
        // Sixteen messages against a first page of 15 rows leave one for the second page. The page
        // message is sent last, so it is the newest and sits at row 0, with notice 15 at row 1.
        for (int i = 1; i <= 15; i++) server.sendMessage(tel, "10", "通知" + i, "通知内容" + i, null);
        server.sendMessage(tel, "20", "活动", "活动内容", server.baseUrl() + "/page/about.html");
        MessageActivity messages = openMessages(tel, 15);
        RecyclerView list = messages.findViewById(R.id.recycler_view);

        // The last row asks for the next page.
        row(messages, 15);
        // All 16 messages plus the extra item give 17.
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 17);

        // The newest message opens its page; a notice shows its text.
        row(messages, 0).performClick();
        Intent page = nextStarted(messages);
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/page/about.html", page.getStringExtra(RouteKeys.URL.name()));
        row(messages, 1).performClick();
        // Row 1 is notice 15, whose content comes back as a toast.
        waitFor("the notice", () -> "通知内容15".equals(ShadowToast.getTextOfLatestToast()));

        click(messages, R.id.tv_all_read);
        // Every message of this user must carry "01" in isRead on the server.
        waitFor("all read", () -> messages(tel).stream().allMatch(m -> "01".equals(m.get("isRead").getAsString())));

        // Long press shows the selection; deleting nothing is refused.
        View card = messages.findViewById(R.id.card_bottom);
        // Long press shows the bottom card; deleting with nothing checked toasts the refusal and
        // hides the card again.
        row(messages, 0).performLongClick();
        assertEquals(View.VISIBLE, card.getVisibility());
        click(messages, R.id.tv_delete_bottom);
        assertEquals("未选中消息", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, card.getVisibility());

        // One checked row is deleted on the server.
        row(messages, 0).performLongClick();
        // Checks only row 1, which is notice 15, so one deletion leaves 15 messages and none
        // titled 通知15.
        row(messages, 1).findViewById(R.id.cb_switch).performClick();
        click(messages, R.id.tv_delete_bottom);
        waitFor("the deletion", () -> messages(tel).size() == 15);
        assertTrue(messages(tel).stream().noneMatch(m -> "通知15".equals(m.get("title").getAsString())));

        // Select all takes every loaded row.
        waitFor("the reloaded list", () -> list.getAdapter().getItemCount() == 16);
        row(messages, 0).performLongClick();
        click(messages, R.id.tv_all_bottom);
        // Once every row is selected the select-all button switches its text to the cancel label.
        assertEquals("取消全选", ((TextView) messages.findViewById(R.id.tv_all_bottom)).getText().toString());
        click(messages, R.id.tv_delete_bottom);
        waitFor("the deletion", () -> messages(tel).isEmpty());
        waitFor("the empty list", () -> messages.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);

        messages.onBackPressed();
        // Leaving the list hands back isRefresh=true in the result intent.
        assertTrue(shadowOf(messages).getResultIntent().getBooleanExtra("isRefresh", false));
    }

    @Test
    public void aSharedDeviceIsAcceptedFromItsMessage() throws Exception {
        // The device is owned by a different phone than the guest; its returned id is matched
        // against the binds below.
        String deviceId = server.addDevice("13900000202", "02", "JHQ-600", "客厅净化器");
        String guest = "13900000203";
        smsLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), guest);
        // Sharing after the guest logs in gives the guest exactly one message, hence one row
        // below.
        server.shareDevice(deviceId, guest);

        MessageActivity messages = openMessages(guest, 1);
        row(messages, 0).performClick();
        Intent next = nextStarted(messages);
        assertEquals(ShareInfoActivity.class.getName(), next.getComponent().getClassName());
        ShareInfoActivity share = open(next);
        assertEquals("客厅净化器", ((TextView) share.findViewById(R.id.share_info_device_name)).getText().toString());
        assertEquals(View.VISIBLE, share.findViewById(R.id.share_info_confirm).getVisibility());

        click(share, R.id.share_info_confirm);
        waitFor("the answer", () -> "接受共享成功".equals(dialogMessage()));
        // ORs over every bind entry, so the test passes if any entry pairs the guest with this
        // device.
        boolean bound = false;
        String guestId = ProfileTest.user(guest).get("id").getAsString();
        for (JsonElement b : JsonParser.parseString(server.dump()).getAsJsonObject().getAsJsonArray("binds")) {
            JsonObject o = b.getAsJsonObject();
            bound |= guestId.equals(o.get("userId").getAsString()) && deviceId.equals(o.get("deviceId").getAsString());
        }
        assertTrue(bound);

        // Opened again, the answered share only offers to close.
        row(messages, 0).performClick();
        ShareInfoActivity again = open(nextStarted(messages));
        assertEquals(View.GONE, again.findViewById(R.id.share_info_confirm).getVisibility());
        assertEquals("已接受共享", ((TextView) again.findViewById(R.id.share_info_cancel)).getText().toString());
    }

    @Test
    public void aRejectedShareStaysWithItsOwner() throws Exception {
        String deviceId = server.addDevice("13900000204", "04", "XDJ-300", "消毒机");
        String guest = "13900000205";
        smsLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), guest);
        server.shareDevice(deviceId, guest);
        MessageActivity messages = openMessages(guest, 1);
        row(messages, 0).performClick();
        ShareInfoActivity share = open(nextStarted(messages));
        // The cancel button answers the share with a rejection.
        click(share, R.id.share_info_cancel);
        waitFor("the answer", () -> "拒绝共享成功".equals(dialogMessage()));
        JsonObject sh = null;
        // The last share for this device wins; if none exists sh stays null and the next line
        // fails.
        for (com.google.gson.JsonElement e : JsonParser.parseString(server.dump()).getAsJsonObject().getAsJsonArray("shares"))
            if (deviceId.equals(e.getAsJsonObject().get("deviceId").getAsString())) sh = e.getAsJsonObject();
        // The test expects guestStatus 2 after the rejection.
        assertEquals(2, sh.get("guestStatus").getAsInt());
    }

    /** Delivers a custom message as the push SDK does: a broadcast to the app's receiver. */
    static void push(String json) {
        // Uses the SDK's message action with the app's package as category and the JSON as the
        // message extra.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushMessageReceiver.ACTION_MESSAGE)
                .addCategory("com.pelsavio.xfj").putExtra(JPushMessageReceiver.EXTRA_MESSAGE, json));
        // Idling the main looper runs the receiver before push returns, so assertions right after
        // a push see its effects.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void eachPushTypeReachesItsListenerAndBusKey() {
        List<Object> got = new ArrayList<>();
        JPushStatusListener status = new JPushStatusListener() {
            @Override public void deviceStatus(DeviceStatus s) { got.add(s); }
            @Override public void deviceErrorStatus(DeviceError e) { got.add(e); }
            @Override public void deviceOnlineStatus(JPushDeviceOnlineStatus o) { got.add(o); }
        };
        // Records whatever the message listener receives; for a deviceShare push the test expects
        // the msgId string.
        JPushMsgListener share = got::add;
        JPushReceiver receiver = new JPushReceiver();
        receiver.addJPushStatusListener(status);
        receiver.addJPushMsgListener(share);
        List<Object> bus = new ArrayList<>();
        for (String key : new String[]{"upgradeProgress", "jPushDeviceStatus", "jPushDeviceOnlineStatus",
                "jPushDeviceErrorData", "jPushShareDevice", "jPushDeviceUnbind"}) {
            // Records every value posted on each key as "key=value", including posts from any
            // source during the test.
            DiDataBus.INSTANCE.<Object>with(key).observeForever(v -> bus.add(key + "=" + v));
        }
        try {
            push("{\"msgType\":\"deviceStatusData\",\"deviceId\":\"d1\"}");
            assertEquals("d1", ((DeviceStatus) got.get(0)).getDeviceId());
            push("{\"msgType\":\"deviceOnlineStatus\",\"deviceId\":\"d1\",\"status\":\"10\"}");
            // The expected object is built from the payload's status "10" and deviceId "d1".
            assertEquals(new JPushDeviceOnlineStatus("10", "d1"), got.get(1));
            push("{\"msgType\":\"deviceErrorData\",\"deviceId\":\"d1\",\"motorError\":\"1\"}");
            assertEquals("1", ((DeviceError) got.get(2)).getMotorError());
            push("{\"msgType\":\"deviceShare\",\"msgId\":\"m7\"}");
            assertEquals("m7", got.get(3));
            // Unbind and upgrade progress reach only the bus, not the listeners, so got stays at
            // four entries.
            push("{\"msgType\":\"deviceUnbind\",\"msgId\":\"m8\"}");
            push("{\"msgType\":\"wifiUpgradeProgress\",\"step\":\"40\"}");
            // A message without its field is dropped.
            push("{\"msgType\":\"deviceOnlineStatus\",\"deviceId\":\"d2\"}");
            assertEquals(4, got.size());
            assertTrue(bus.toString(), bus.contains("jPushShareDevice=m7"));
            assertTrue(bus.toString(), bus.contains("jPushDeviceUnbind=m8"));
            assertTrue(bus.toString(), bus.contains("upgradeProgress=40"));
            // These keys carry objects, so only the key prefix is checked, not their text form.
            assertTrue(bus.toString(), bus.stream().anyMatch(v -> v.toString().startsWith("jPushDeviceStatus=")));
            assertTrue(bus.toString(), bus.stream().anyMatch(v -> v.toString().startsWith("jPushDeviceOnlineStatus=")));
            assertTrue(bus.toString(), bus.stream().anyMatch(v -> v.toString().startsWith("jPushDeviceErrorData=")));
        } finally {
            receiver.removeJPushStatusListener(status);
            receiver.removeJPushMsgListener(share);
        }
    }
}
