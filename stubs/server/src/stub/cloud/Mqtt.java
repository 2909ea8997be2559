/*
 * Stand-in for the maker's cloud server (which commands the real devices), kept in memory.
 * Its side of the broker: publishes device and system messages on fas/device/{deviceId}/... as
 * JSON {type,key,payload} (payload a JSON text), the shape MqttMessageParser reads.
 * type "01" device: key 01 status, 02 sensor, 03 error, 04 online, 05 OTA step.
 * type "02" system: key 01 share, 02 delete, 03 add, 04 reply.
 */
package stub.cloud;

import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.eclipse.paho.client.mqttv3.*;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

final class Mqtt {
    final String uri;
    private MqttClient client;
    private long retryAt;

    Mqtt(String uri) { this.uri = uri == null || uri.isEmpty() ? null : uri; }

    String host() {
        if (uri == null) return "127.0.0.1";
        String s = uri.replaceFirst("^[a-z]+://", "");
        int i = s.lastIndexOf(':');
        return i < 0 ? s : s.substring(0, i);
    }

    String port() {
        if (uri == null) return "1883";
        int i = uri.lastIndexOf(':');
        return i < 0 || uri.substring(i + 1).startsWith("/") ? "1883" : uri.substring(i + 1);
    }

    static final String[] SUB = {"", "status", "sensor", "error", "online", "ota"};
    static final String[] SYS = {"", "share", "delete", "add", "reply"};

    void device(String deviceId, int key, Object payload) { publish(deviceId, "01", key, SUB[key], payload); }

    void system(String deviceId, int key, Object payload) { publish(deviceId, "02", key, "system/" + SYS[key], payload); }

    private synchronized void publish(String deviceId, String type, int key, String sub, Object payload) {
        if (uri == null) return;
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("key", String.format("%02d", key));
        o.addProperty("payload", CloudServer.GSON.toJson(payload));
        if (System.currentTimeMillis() < retryAt) return;
        try {
            if (client == null) {
                client = new MqttClient(uri, "stub-cloud-" + UUID.randomUUID().toString().substring(0, 8), new MemoryPersistence());
                MqttConnectOptions opt = new MqttConnectOptions();
                opt.setAutomaticReconnect(true);
                opt.setCleanSession(true);
                opt.setConnectionTimeout(3);
                client.connect(opt);
            } else if (!client.isConnected()) client.reconnect();
            client.publish("fas/device/" + deviceId + "/" + sub, CloudServer.GSON.toJson(o).getBytes(StandardCharsets.UTF_8), 0, false);
        } catch (MqttException e) {
            System.err.println("stub cloud: mqtt publish failed: " + e);
            retryAt = System.currentTimeMillis() + 5000;
        }
    }

    synchronized void close() {
        try { if (client != null) { if (client.isConnected()) client.disconnect(); client.close(); } }
        catch (MqttException ignored) { }
        client = null;
    }
}
