package com.pelsavio.xfj;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stub.cloud.CloudServer;

/**
 * Starts the hosts the app talks to, once per test JVM: Debian's mosquitto broker and the cloud
 * server's stand-in, both on 127.0.0.1, and points the app's base URL setting at the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static CloudServer server;
    private static Process broker;
    private static final StringBuffer topics = new StringBuffer();

    @Before
    public void startHosts() throws Exception {
        if (server == null) {
            int mqttPort = freePort();
            String exe = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
            // The app reaches the broker over TLS: a throwaway certificate for 127.0.0.1, which this JVM trusts.
            File tls = java.nio.file.Files.createTempDirectory("broker").toFile();
            File cert = new File(tls, "cert.pem"), key = new File(tls, "key.pem"), trustFile = new File(tls, "trust.p12"), conf = new File(tls, "mosquitto.conf");
            Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=127.0.0.1",
                    "-addext", "subjectAltName=IP:127.0.0.1", "-keyout", key.getPath(), "-out", cert.getPath())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (openssl.waitFor() != 0) fail("openssl made no certificate for the broker");
            java.security.KeyStore trust = java.security.KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            try (java.io.InputStream in = new java.io.FileInputStream(cert); java.io.OutputStream out = new java.io.FileOutputStream(trustFile)) {
                trust.setCertificateEntry("broker", java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(in));
                trust.store(out, "changeit".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            // "user root": a broker started by root keeps reading the key in this private folder.
            java.nio.file.Files.write(conf.toPath(), String.join("\n", "listener " + mqttPort + " 127.0.0.1", "allow_anonymous true",
                    "certfile " + cert, "keyfile " + key, "user root", "").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            broker = new ProcessBuilder(exe, "-v", "-c", conf.getPath()).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
            Thread log = new Thread(() -> {
                try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(broker.getInputStream()))) {
                    // The topic lines of (un)subscriptions: "\tfas/device/<id>/# (QoS 0)" subscribes, without "(QoS" unsubscribes.
                    for (String line; (line = r.readLine()) != null; )
                        if (line.contains("\tfas/device/")) topics.append(line.substring(line.indexOf('\t'))).append('\n');
                } catch (java.io.IOException end) {
                }
            });
            log.setDaemon(true);
            log.start();
            Thread.sleep(300);
            server = CloudServer.start(freePort(), "ssl://127.0.0.1:" + mqttPort);
        }
        System.setProperty("bri.baseUrl", server.baseUrl());
        // ARouter keeps the first test's application in static fields for the whole JVM, where each
        // test has its own: start it on this one, as a new process would.
        for (String c : new String[] {"com.alibaba.android.arouter.launcher.ARouter", "com.alibaba.android.arouter.launcher._ARouter"}) {
            java.lang.reflect.Field f = Class.forName(c).getDeclaredField("hasInit");
            f.setAccessible(true);
            f.set(null, false);
        }
        com.alibaba.android.arouter.launcher.ARouter.init(org.robolectric.RuntimeEnvironment.getApplication());
        // The app's MQTT loop (BRIApplication.init) runs for the whole JVM once a test started it, and
        // paho's client binds its service: Robolectric hands it one, also on the JVM's first
        // application, which the app keeps (AppGlobals) for MQTT.
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.android.controller.ServiceController<org.eclipse.paho.android.service.MqttService> service =
                Robolectric.buildService(org.eclipse.paho.android.service.MqttService.class);
        try {
            service.create();
        } catch (RuntimeException bindOfAnEarlierTest) {
            // a connect the app began in an earlier test found no service; the app retries
        }
        android.os.IBinder binder = service.get().onBind(new Intent(app, org.eclipse.paho.android.service.MqttService.class));
        for (android.app.Application a : new android.app.Application[] {app, org.ralvanix.di.library.util.AppGlobals.INSTANCE.get()}) {
            if (a != null) {
                shadowOf(a).setComponentNameAndServiceForBindService(
                        new android.content.ComponentName(a, org.eclipse.paho.android.service.MqttService.class), binder);
            }
        }
    }

    @After
    public void endOfProcess() {
        // The crash reporter that the app installs ends the JVM on an uncaught exception; threads of
        // a finished test's app (paho's disconnect on its torn-down context) outlive it here only.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Runs the main looper (advancing its clock) until the condition holds, for at most 20 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the broker holds the app's subscription to the device's status (the app connects and subscribes on its own). */
    protected static void waitForSubscription(String deviceId) {
        String topic = "\tfas/device/" + deviceId + "/#";
        waitFor("the app's subscription of " + deviceId, () -> {
            String log = topics.toString();
            return log.lastIndexOf(topic + " (QoS") > log.lastIndexOf(topic + "\n");
        });
    }

    /** The next activity the given one starts, waiting for it. */
    protected static Intent nextStarted(Activity activity) {
        Intent[] found = new Intent[1];
        waitFor("an activity started by " + activity.getClass().getSimpleName(),
                () -> (found[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return found[0];
    }

    /** Starts the activity the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        assertNotNull(activity);
        return activity;
    }

    protected static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** The texts a screen shows, in layout order, one line. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append(":");
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.append(" [").append(text).append("]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
