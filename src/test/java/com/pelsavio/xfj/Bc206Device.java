/*
 * Simulates the device's Wi-Fi module on Robolectric's Bluetooth shadows. advertise() adds a scan
 * result carrying the device's name and service, and sends any GATT connection to the device to
 * onConnect. onConnect builds the service on the shadow and wraps the app's callback, so each
 * characteristic write also goes into a buffer kept for that characteristic. received()
 * reassembles whole frames from those buffers and hands their bodies to wifi() or host(), which
 * send their answers through the app's callback on the main looper. Those two set joined and host,
 * and report() checks both, so the cloud is told once, whichever of them finishes last.
 */
package com.pelsavio.xfj;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import stub.cloud.CloudServer;

/**
 * Stand-in for a device's BC206 Wi-Fi module in provisioning mode, on Robolectric's Bluetooth
 * shadows. It advertises "BRI-" + its model with the FEB3 service; on a GATT connection it
 * accepts, offers FED5 (write), FED6 (indicate), FED7 (write), FED8 (notify) and grants the MTU
 * asked. Frames both ways are 00 01 + a two-byte length + the body.
 * FED5 takes TLV 01 SSID, 02 password: a second later FED6 says 01 01 01 (joined) when they are
 * the router's, 01 01 02 03 02 e0c4 (wrong password) for the router's SSID with another password,
 * 01 01 02 03 02 e1c4 (signal too weak) for any other SSID.
 * FED7 takes {"http_host","http_port"}; FED8 answers {"http_host":"ok","http_port":"ok"}.
 * Once joined and told the cloud's address, it reports to the cloud (CloudServer.provision).
 */
public final class Bc206Device {
    /**
     * The FEB3 service and its four characteristics share the Bluetooth base UUID and differ only
     * in their 16-bit part.
     */
    static final UUID SERVICE = UUID.fromString("0000feb3-0000-1000-8000-00805f9b34fb");
    static final UUID FED5 = UUID.fromString("0000fed5-0000-1000-8000-00805f9b34fb");
    static final UUID FED6 = UUID.fromString("0000fed6-0000-1000-8000-00805f9b34fb");
    static final UUID FED7 = UUID.fromString("0000fed7-0000-1000-8000-00805f9b34fb");
    static final UUID FED8 = UUID.fromString("0000fed8-0000-1000-8000-00805f9b34fb");
    /**
     * The standard client characteristic configuration descriptor, which a phone writes to switch
     * notifications or indications on.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final String mac, model, routerSsid, routerPwd;
    final CloudServer cloud;
    /**
     * Every answer is posted here, so it reaches the app on the main looper after the write call
     * that caused it has returned.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * There is one reassembly buffer per write characteristic, so packets of a Wi-Fi frame and a
     * host frame never mix. Both are fields, so they outlive a single connection.
     */
    private final ByteArrayOutputStream fed5In = new ByteArrayOutputStream(), fed7In = new ByteArrayOutputStream();
    /**
     * joined is set by a matching SSID and password, and host by a parsed FED7 frame. reported
     * keeps the cloud report to a single call.
     */
    private boolean joined, reported;
    private String host;

    Bc206Device(String mac, String model, String routerSsid, String routerPwd, CloudServer cloud) {
        this.mac = mac;
        this.model = model;
        this.routerSsid = routerSsid;
        this.routerPwd = routerPwd;
        this.cloud = cloud;
    }

    /** Starts advertising: the phone's scanner finds it from now on. */
    Bc206Device advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // This is the device object for this address. The interceptor set on it below makes any
        // connectGatt to it run onConnect.
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        String name = "BRI-" + model;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        // The record holds three advertising structures, each starting with a length byte that
        // counts its type byte and its data: the flags, the 16-bit service id written low byte
        // first, and the name. The name's length byte is its UTF-8 byte count plus one, for
        // example 12 for the 11 bytes of "BRI-JHQ-600".
        adv.write(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xb3, (byte) 0xfe, (byte) (n.length + 1), 0x09}, 0, 9);
        adv.write(n, 0, n.length);
        ScanRecord record = ScanRecord.parseFromBytes(adv.toByteArray());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -48, SystemClock.elapsedRealtimeNanos()));
        return this;
    }

    private void onConnect(BluetoothGatt gatt) {
        ShadowBluetoothGatt sg = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // FED6 and FED8 carry a configuration descriptor, so the app can enable indications and
        // notifications on them.
        BluetoothGattCharacteristic fed6 = notifying(FED6, BluetoothGattCharacteristic.PROPERTY_INDICATE);
        BluetoothGattCharacteristic fed8 = notifying(FED8, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        service.addCharacteristic(new BluetoothGattCharacteristic(FED5, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(fed6);
        service.addCharacteristic(new BluetoothGattCharacteristic(FED7, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(fed8);
        sg.addDiscoverableService(service);
        // These let the app's setCharacteristicNotification calls on FED6 and FED8 go through on
        // the shadow.
        sg.allowCharacteristicNotification(fed6);
        sg.allowCharacteristicNotification(fed8);
        // The app's own callback is kept so every event still reaches it, and so answers can be
        // delivered to it directly.
        BluetoothGattCallback app = sg.getGattCallback();
        // The shadow answers the phone's GATT calls on this callback; it passes them on and sees the writes.
        sg.setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
            @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { app.onMtuChanged(g, mtu, status); }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // The value is copied before the app's callback runs, so this packet stays as
                // written even if that callback sets the characteristic's next value.
                byte[] value = c.getValue().clone();
                app.onCharacteristicWrite(g, c, status);
                // Writes to any other characteristic are passed on to the app and otherwise
                // ignored.
                if (FED5.equals(c.getUuid())) received(fed5In, value, body -> wifi(g, app, fed6, body));
                if (FED7.equals(c.getUuid())) received(fed7In, value, body -> host(g, app, fed8, body));
            }
        });
        // The connection event is posted rather than called, so the app hears of it only after
        // connectGatt has returned.
        main.post(() -> app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid, int property) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, property, 0);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** Collects packets until a whole frame is in, then hands on its body. */
    private static void received(ByteArrayOutputStream in, byte[] packet, java.util.function.Consumer<byte[]> onFrame) {
        // A frame has a four-byte header ending in a big-endian body length. For example, a
        // 30-byte body may arrive as 20 bytes and then 14. After the first packet 20 < 34 and
        // nothing happens; after the second, the 34 bytes give the body.
        in.write(packet, 0, packet.length);
        byte[] all = in.toByteArray();
        // With fewer than four bytes in, the body length is not known yet.
        if (all.length < 4) return;
        int length = ((all[2] & 0xff) << 8) | (all[3] & 0xff);
        if (all.length < 4 + length) return;
        // The buffer is emptied once a frame is complete, so the next write starts a new frame.
        in.reset();
        byte[] body = new byte[length];
        System.arraycopy(all, 4, body, 0, length);
        onFrame.accept(body);
    }

    /**
     * Byte 0 stays 0 from the array's allocation. Bytes 2 and 3 hold the body length, high byte
     * first, so bodies up to 65535 bytes fit. For example, the three-byte joined answer becomes 00
     * 01 00 03 01 01 01.
     */
    private static byte[] frame(byte[] body) {
        byte[] out = new byte[body.length + 4];
        out[1] = 1;
        out[2] = (byte) (body.length >> 8);
        out[3] = (byte) body.length;
        System.arraycopy(body, 0, out, 4, body.length);
        return out;
    }

    private void wifi(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic fed6, byte[] body) {
        String ssid = null, pwd = null;
        // The loop walks type, length, value triples, and i + 1 < body.length makes sure a length
        // byte is there before it is read. For example, 01 04 h o m e 02 03 a b c gives ssid
        // "home" at i 0 and pwd "abc" at i 6; then i becomes 11 and the loop ends.
        for (int i = 0; i + 1 < body.length; i += 2 + (body[i + 1] & 0xff)) {
            String value = new String(body, i + 2, body[i + 1] & 0xff, StandardCharsets.UTF_8);
            // If a tag repeats, its last value is kept; any other tag is skipped.
            if (body[i] == 1) ssid = value;
            if (body[i] == 2) pwd = value;
        }
        byte[] answer;
        // A missing SSID or password stays null and counts as a mismatch, not as an error.
        if (routerSsid.equals(ssid) && routerPwd.equals(pwd)) {
            joined = true;
            answer = new byte[]{1, 1, 1};
        } else {
            // Only byte 5 depends on the input: it records whether the SSID alone matched.
            answer = new byte[]{1, 1, 2, 3, 2, (byte) (routerSsid.equals(ssid) ? 0xe0 : 0xe1), (byte) 0xc4};
        }
        // report() runs after the answer has been delivered, and also after a failed join, where
        // joined is still false and it does nothing.
        main.postDelayed(() -> {
            app.onCharacteristicChanged(gatt, fed6, frame(answer));
            report();
        }, 1000);
    }

    private void host(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic fed8, byte[] body) {
        try {
            JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            host = "http://" + json.getString("http_host") + ":" + json.getString("http_port");
        } catch (Exception e) {
            return;
        }
        // The answer is posted, but report() below runs at once, so the cloud can be told before
        // the app sees this notification.
        main.post(() -> app.onCharacteristicChanged(gatt, fed8,
                frame("{\"http_host\":\"ok\",\"http_port\":\"ok\"}".getBytes(StandardCharsets.UTF_8))));
        report();
    }

    /** On the Wi-Fi and told where the cloud is: the device reports itself there. */
    private void report() {
        // This runs from both wifi and host, so whichever completes last triggers the report.
        // reported stops a later Wi-Fi answer or host frame from provisioning the device again.
        if (joined && !reported && cloud.baseUrl().equals(host)) {
            reported = true;
            cloud.provision(mac, model, routerSsid);
        }
    }
}
