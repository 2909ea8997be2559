/*
 * Drives the device-adding screens end to end under Robolectric, then checks the bindings that end
 * up in the cloud server's JSON dump. The helpers find list rows by their text, read the message
 * dialog that is showing, finish the guide page's web view load by hand, and draw QR codes as
 * bitmaps for DefinedActivity's frame supplier. Each test logs in with its own phone number, so
 * the dump, which is shared across the whole JVM, can be filtered down to that user. The
 * before-hook switches on Bluetooth LE, location and Wi-Fi for each test's fresh application, and
 * the after-hook destroys the BLE manager singleton.
 */
package com.pelsavio.xfj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelsavio.xfj.device.add.DeviceAddActivity;
import com.pelsavio.xfj.device.add.DeviceBindActivity;
import com.pelsavio.xfj.device.add.DeviceCategoryActivity;
import com.pelsavio.xfj.device.add.DeviceEditActivity;
import com.pelsavio.xfj.device.add.DeviceGuideActivity;
import com.pelsavio.xfj.device.add.DeviceModelActivity;
import com.pelsavio.xfj.device.add.DeviceWifiActivity;
import com.pelsavio.xfj.device.model.ProductSeries;
import com.pelsavio.xfj.home.HomeActivity;
import com.pelsavio.xfj.profile.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.ralvanix.di.ble.DiBleManagerUtil;
import org.ralvanix.qrcode.DefinedActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Add a Wi-Fi device over BLE provisioning, and a 4G device by its QR code. */
public class AddDeviceTest extends AppTestBase {

    /** A phone with Bluetooth LE and Wi-Fi on, location on and permitted. */
    @Before
    public void phone() {
        // Robolectric gives every test a new application, so these shadow settings are applied
        // again before each test.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
    }

    @After
    public void releaseBluetooth() {
        // DiBleManagerUtil.INSTANCE is a JVM-wide object, so it is released after each test rather
        // than carried over to the next test's application.
        DiBleManagerUtil.INSTANCE.destroy();
    }

    static void login(String tel) {
        // Logs in through LoginActivity's SMS flow, which puts the phone number on the server as a
        // user.
        StartAndLoginTest.smsLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), tel);
    }

    /** The devices bound to that phone on the cloud stand-in: name, model, MAC or IMEI. */
    static List<String> cloudDevices(String tel) {
        // The dump must hold users, binds and devices arrays; a missing array throws.
        JsonObject dump = JsonParser.parseString(server.dump()).getAsJsonObject();
        // If several users have the number, the last one wins. If none has it, userId stays null,
        // every bind is skipped at the equals check, and the list is empty.
        String userId = null;
        for (JsonElement u : dump.getAsJsonArray("users"))
            if (tel.equals(u.getAsJsonObject().get("tel").getAsString())) userId = u.getAsJsonObject().get("id").getAsString();
        List<String> out = new ArrayList<>();
        for (JsonElement b : dump.getAsJsonArray("binds")) {
            JsonObject bind = b.getAsJsonObject();
            // Devices are matched to the bind by comparing deviceId as JSON elements, so the id
            // must have the same JSON type in both arrays.
            if (!bind.get("userId").getAsString().equals(userId)) continue;
            for (JsonElement d : dump.getAsJsonArray("devices"))
                if (d.getAsJsonObject().get("deviceId").equals(bind.get("deviceId"))) {
                    JsonObject dev = d.getAsJsonObject();
                    // An empty IMEI marks a Wi-Fi device, so its MAC is shown instead; for example
                    // "客厅新风 XFJ-150 C8:47:8C:05:00:01".
                    String imei = dev.get("imei").getAsString();
                    out.add(bind.get("name").getAsString() + " " + dev.get("model").getAsString() + " "
                            + (imei.isEmpty() ? dev.get("mac").getAsString() : imei));
                }
        }
        return out;
    }

    /** The text of the message dialog on screen. */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was ever shown, or when the latest one has been dismissed;
        // tv_content holds the message.
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(R.id.tv_content)).getText().toString();
    }

    /** Clicks the row of the list that shows the text. */
    static void clickRow(Activity a, int listId, String text) {
        View list = a.findViewById(listId);
        // A one-element array lets the lambda hand the found view back out.
        View[] hit = new View[1];
        // Rows appear only after the list has been laid out, so the main looper is idled until the
        // text shows up.
        waitFor("a row " + text, () -> (hit[0] = find(list, text)) != null);
        // Climbs from the matched text to the nearest ancestor with a click listener, and stops at
        // the list itself if none has one.
        View v = hit[0];
        while (!v.hasOnClickListeners() && v != list) v = (View) v.getParent();
        v.performClick();
    }

    private static View find(View v, String text) {
        // Depth-first, returning the first match in child order; contentEquals compares the text
        // as a CharSequence, so styled text matches too.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The guide page finished loading in the guide's web view. */
    static void guideLoaded(DeviceGuideActivity guide) {
        WebView web = guide.getWebView();
        // The shadow web view records the URL but loads nothing, so the page-finished callback is
        // called directly with that URL.
        waitFor("the guide page", () -> shadowOf(web).getLastLoadedUrl() != null);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // Then clicks cb_switch and guide_next; the caller picks up the next screen with
        // nextStarted.
        StartAndLoginTest.click(guide, R.id.cb_switch);
        StartAndLoginTest.click(guide, R.id.guide_next);
    }

    @Test
    public void wifiDeviceIsFoundProvisionedAndNamed() throws Exception {
        login("13900050001");
        // The device gets the same Wi-Fi name and password that are typed later in this test.
        new Bc206Device("C8:47:8C:05:00:01", "XFJ-150", "HomeWiFi", "pass1234", server).advertise();

        DeviceCategoryActivity category = open(new Intent(RuntimeEnvironment.getApplication(), DeviceCategoryActivity.class));
        clickRow(category, R.id.recycler_view_right, "壁挂新风");
        DeviceModelActivity model = open(nextStarted(category));
        clickRow(model, R.id.recycler_view, "XFJ-150");
        DeviceGuideActivity guide = open(nextStarted(model));
        guideLoaded(guide);
        DeviceWifiActivity wifi = open(nextStarted(guide));
        StartAndLoginTest.type(wifi, R.id.wifi_ssid, "HomeWiFi");
        StartAndLoginTest.type(wifi, R.id.wifi_password, "pass1234");
        StartAndLoginTest.click(wifi, R.id.wifi_next);
        // No input is needed on the bind screen; nextStarted idles the looper for up to 20 s while
        // it works toward starting the edit screen.
        DeviceBindActivity bind = open(nextStarted(wifi));

        DeviceEditActivity edit = open(nextStarted(bind));
        // screen() brackets every text, so the model shows up as [XFJ-150].
        assertTrue(screen(edit), screen(edit).contains("[XFJ-150]"));
        StartAndLoginTest.type(edit, R.id.edit_device_name, "客厅新风");
        StartAndLoginTest.click(edit, R.id.edit_finish);
        assertEquals(HomeActivity.class.getName(), nextStarted(edit).getComponent().getClassName());
        // The device has no IMEI, so the line ends with its MAC.
        assertEquals(List.of("客厅新风 XFJ-150 C8:47:8C:05:00:01"), cloudDevices("13900050001"));
    }

    /**
     * Opens the bind screen directly with the extras it reads, skipping the category, model, guide
     * and Wi-Fi screens.
     */
    static Intent toBind(String ssid, String pwd) {
        return new Intent(RuntimeEnvironment.getApplication(), DeviceBindActivity.class)
                .putExtra("ssid", ssid).putExtra("pwd", pwd).putExtra("isNeedSearch", true).putExtra("subType", "XFJ-150");
    }

    @Test
    public void wrongWifiPasswordGetsTheDevicesReason() throws Exception {
        login("13900050002");
        new Bc206Device("C8:47:8C:05:00:02", "XFJ-150", "HomeWiFi", "pass1234", server).advertise();
        // The device was set up with pass1234, so this password does not match.
        DeviceBindActivity bind = open(toBind("HomeWiFi", "wrong-pass"));
        waitFor("the failure", () -> dialogText() != null);
        assertEquals("连接路由器失败，请检查WiFi密码是否正确。", dialogText());
        // A failed connection starts no screen and binds nothing on the server.
        assertNull(shadowOf(bind).getNextStartedActivity());
        assertTrue(cloudDevices("13900050002").isEmpty());
    }

    @Test
    public void emptySsidIsRefused() throws Exception {
        login("13900050003");
        // Opens the Wi-Fi screen directly; only the password is typed, so the SSID stays empty.
        DeviceWifiActivity wifi = open(new Intent(RuntimeEnvironment.getApplication(), DeviceWifiActivity.class)
                .putExtra("isNeedSearch", true).putExtra("subType", "XFJ-150"));
        StartAndLoginTest.type(wifi, R.id.wifi_password, "pass1234");
        StartAndLoginTest.click(wifi, R.id.wifi_next);
        // The check runs inside the click, so no waiting is needed before reading the dialog.
        assertEquals("wifi账号不能为空", dialogText());
        assertNull(shadowOf(wifi).getNextStartedActivity());
    }

    static Bitmap qr(String text) throws Exception {
        // Encodes the text into a 200 by 200 matrix of dark and light modules.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] px = new int[200 * 200];
        // m.get takes column then row, and y*200+x stores the pixels row by row, which matches the
        // 200 stride passed to setPixels.
        for (int y = 0; y < 200; y++) for (int x = 0; x < 200; x++) px[y * 200 + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
        Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        b.setPixels(px, 0, 200, 0, 0, 200, 200);
        return b;
    }

    @Test
    public void fourGDeviceIsAddedFromItsQrCode() throws Exception {
        login("13900050004");
        // Opens the model list directly with the type and series it expects, skipping the category
        // screen.
        DeviceModelActivity model = open(new Intent(RuntimeEnvironment.getApplication(), DeviceModelActivity.class)
                .putExtra("productType", "01").putExtra("productSeries", new ProductSeries("柜式新风", "02", "")));
        clickRow(model, R.id.recycler_view, "XFJ-250G");
        // The first intent started is the system's permission request; it is taken off the queue
        // and dropped.
        nextStarted(model); // the system's permission dialog
        ShadowActivity.PermissionsRequest asked = shadowOf(model).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // PERMISSION_GRANTED is 0, so a new int array of the right length reports every permission
        // as granted.
        model.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        Intent scan = nextStarted(model);
        // The label carries the IMEI and the subType that the guide later reads.
        Bitmap label = qr("https://api.vendor.example/common/app/download?imei=861234567890123&subType=XFJ-250G");
        // Every poll returns this same bitmap, so the first read already decodes.
        DefinedActivity.setFrameSource(() -> label);
        DefinedActivity camera;
        try {
            camera = open(scan);
            // DefinedActivity calls finish only after a frame decodes, so this waits for the
            // decode.
            waitFor("the code read", camera::isFinishing);
        } finally {
            // Cleared in finally because the field is static and would otherwise feed this label
            // to later tests.
            DefinedActivity.setFrameSource(null);
        }
        // The two activities were built separately, so the scan result is handed back to the model
        // screen by hand.
        shadowOf(model).receiveResult(scan, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        DeviceGuideActivity guide = open(nextStarted(model));
        guideLoaded(guide);
        DeviceAddActivity add = open(nextStarted(guide));
        StartAndLoginTest.type(add, R.id.edit_device_name, "卧室新风");
        StartAndLoginTest.click(add, R.id.edit_finish);
        assertEquals(HomeActivity.class.getName(), nextStarted(add).getComponent().getClassName());
        // A 4G device has an IMEI, so the line ends with the IMEI from the QR code.
        assertEquals(List.of("卧室新风 XFJ-250G 861234567890123"), cloudDevices("13900050004"));
    }

    @Test
    public void malformedCodeIsRefused() throws Exception {
        login("13900050005");
        // The scan_skip_type type with a SCAN_RESULT extra gives the guide scanned text directly;
        // this text is not in the URL form that the QR test uses.
        DeviceGuideActivity guide = open(new Intent(RuntimeEnvironment.getApplication(), DeviceGuideActivity.class)
                .setType("scan_skip_type").putExtra("SCAN_RESULT", "XFJ-250G-861234567890123"));
        assertEquals("设备二维码识别错误", dialogText());
        // Dismissed so that the second check passes only if the second guide shows its own dialog.
        ShadowDialog.getLatestDialog().dismiss();
        // a Wi-Fi code that names no model
        open(new Intent(RuntimeEnvironment.getApplication(), DeviceGuideActivity.class)
                .setType("scan_skip_type").putExtra("SCAN_RESULT", "https://api.vendor.example/common/app/download?mac=C8:47:8C:05:00:06"));
        assertEquals("设备二维码识别错误", dialogText());
    }
}
