/*
 * Drives EsptouchMoudle under Robolectric against faked Wi-Fi, location and permission state,
 * while EspDevice listeners answer the stub EspTouch task over loopback UDP. setUp shortens the
 * task timeout, fakes a ready network and hands the states recorder to initEsptouch, which then
 * collects every state report. answers collects the direct replies of executeEsptouch and
 * cancelEsptouch. The helpers read both lists by index, so each test depends on how many reports
 * arrive and in what order.
 */
package com.fenlerix.esptouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.espressif.iot.esptouch.R;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import esp.EspDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class EsptouchMoudleTest {
    private static final String SSID = "Home";
    private static final String BSSID = "0a:1b:2c:3d:4e:5f";

    /**
     * JUnit makes a fresh instance for each test, so both recorders start empty every time.
     */
    private final Recorder states = new Recorder();
    private final Recorder answers = new Recorder();
    private final List<EspDevice> devices = new ArrayList<>();
    private Application app;
    private WifiInfo wifi;
    private EsptouchMoudle module;

    /** Weex's part: a JS function that records what it is given. */
    private static class Recorder implements JSCallback {
        /**
         * Reports can be added from a thread other than the test's while the test polls and reads
         * the list.
         */
        final List<JSONObject> got = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object data) {
            got.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            got.add((JSONObject) data);
        }
    }

    @Before
    public void setUp() throws Exception {
        // EsptouchTask reads this property on each run, so a run that nobody answers ends after
        // 1.5 s instead of 10 s. The property stays set in the JVM afterwards.
        System.setProperty("esptouch.timeout", "1500");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(SSID);
        shadowOf(wifi).setBSSID(BSSID);
        shadowOf(wifi).setFrequency(2437);
        shadowOf(wifi).setNetworkId(1);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        module = new EsptouchMoudle();
        module.mWXSDKInstance = new WXSDKInstance(app);
        // initEsptouch reports nothing by itself, as stopsWatching and reportsFailures show. The
        // first state comes from a broadcast or an execute.
        module.initEsptouch(states);
    }

    @After
    public void tearDown() {
        devices.forEach(EspDevice::close);
    }

    /**
     * The receiver runs only when the main looper is idled. The newest report is returned, and an
     * empty list throws IndexOutOfBoundsException.
     */
    private JSONObject broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return states.got.get(states.got.size() - 1);
    }

    private JSONObject execute(String password, String deviceCount) throws InterruptedException {
        JSONObject args = new JSONObject();
        args.put("ssid", SSID);
        args.put("password", password);
        args.put("deviceCount", deviceCount);
        module.executeEsptouch(args, answers);
        // An accepted call first answers code 0 into answers, which is why tests clear answers
        // before calling this again.
        assertEquals(0, answers.got.get(0).getIntValue("code"));
        // a run that replaces the last one has sent its -1 already
        return awaitState(states.got.size() + 1);
    }

    /**
     * count is 1-based, so awaitState(3) returns index 2. The loop gives up after 500 × 20 ms = 10
     * s, and get then throws if the report never came.
     */
    private JSONObject awaitState(int count) throws InterruptedException {
        for (int i = 0; i < 500 && states.got.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return states.got.get(count - 1);
    }

    @Test
    public void reportsReadyWifi() {
        JSONObject state = broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        assertEquals(0, state.getIntValue("state"));
        assertEquals("", state.getString("message"));
        assertEquals(SSID, state.getString("ssid"));
        assertTrue(state.getBooleanValue("confirmEnable"));
        assertFalse(state.getBooleanValue("is5G"));
    }

    @Test
    public void reportsWhatKeepsProvisioningBack() {
        broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // This run is still going when the connection drops below. The report before the newest is
        // -1, so the drop ends the run first and only then reports the Wi-Fi state.
        module.executeEsptouch(JSON.parseObject("{password:'secret',deviceCount:''}"), answers);

        shadowOf(wifi).setNetworkId(-1);
        JSONObject state = broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        assertEquals(-1, states.got.get(states.got.size() - 2).getIntValue("state"));
        assertEquals(app.getString(R.string.esptouch_message_wifi_connection), state.getString("message"));
        assertFalse(state.getBooleanValue("confirmEnable"));

        shadowOf(wifi).setNetworkId(1);
        shadowOf(wifi).setFrequency(5180);
        state = broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        assertEquals(app.getString(R.string.esptouch1_wifi_5g_message), state.getString("message"));
        assertTrue(state.getBooleanValue("is5G"));

        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        state = broadcast(LocationManager.PROVIDERS_CHANGED_ACTION);
        assertEquals(app.getString(R.string.esptouch_message_location), state.getString("message"));

        // GPS is still off at this point, yet the message is the permission text alone, and that
        // text's own line break gives the two parts. State stays 0, so these problems are reported
        // as messages rather than as failures.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        state = broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        assertEquals(app.getString(R.string.esptouch_message_permission), state.getString("message"));
        assertEquals(2, state.getString("message").split("\n").length);
        assertEquals(0, state.getIntValue("state"));
    }

    @Test
    public void provisionsEveryDeviceThatKnowsTheWifi() throws Exception {
        // Both devices know the password, and deviceCount 2 lets the task stop at the second
        // answer instead of waiting out the timeout.
        devices.add(new EspDevice(SSID, "secret", "18:fe:34:00:00:01"));
        devices.add(new EspDevice(SSID, "secret", "18:fe:34:00:00:02"));
        broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        JSONObject state = execute("secret", "2");
        assertEquals(1, state.getIntValue("state"));
        assertEquals("EspTouch 配网成功", state.getString("message"));
        Set<String> got = new HashSet<>();
        // A set is compared because the two devices may answer in either order.
        for (Object device : (JSONArray) JSON.toJSON(state.get("result"))) {
            got.add(((JSONObject) device).getString("bssid") + " " + ((JSONObject) device).getString("inetAddress"));
        }
        // Each device answers from a socket connected back to the task over loopback, so the
        // address it reports is the loopback address.
        String ip = InetAddress.getLoopbackAddress().getHostAddress();
        assertEquals(Set.of("18:fe:34:00:00:01 " + ip, "18:fe:34:00:00:02 " + ip), got);
    }

    @Test
    public void reportsFailures() throws Exception {
        // No broadcast has run yet, so the module has no BSSID and fails at once with -5. That is
        // the first state recorded.
        module.executeEsptouch(JSON.parseObject("{password:'secret'}"), answers);
        JSONObject state = states.got.get(0);
        assertEquals(-5, state.getIntValue("state"));
        assertEquals("bssid 为空", state.getString("message"));

        devices.add(new EspDevice(SSID, "secret", "18:fe:34:00:00:01"));
        broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        answers.got.clear();
        // The device ignores a wrong password, so no answer comes before the 1.5 s timeout. The
        // stub then returns one unsuccessful result, reported as -2.
        state = execute("wrong", "");
        assertEquals(-2, state.getIntValue("state"));
        assertEquals("EspTouch 配网失败", state.getString("message"));

        // Holding the reply port makes the stub's bind fail, so it returns null, which the module
        // reports as -2 with the port message. The socket closes before the assertions.
        try (DatagramSocket taken = new DatagramSocket(Integer.getInteger("esptouch.replyPort", 18301))) {
            answers.got.clear();
            state = execute("secret", "");
        }
        assertEquals(-2, state.getIntValue("state"));
        assertEquals("建立 EspTouch 任务失败, 端口可能被其他程序占用", state.getString("message"));
    }

    @Test
    public void cancelsProvisioning() throws Exception {
        module.cancelEsptouch(answers);
        assertEquals(-1, answers.got.get(0).getIntValue("code"));

        devices.add(new EspDevice(SSID, "secret", "18:fe:34:00:00:01"));
        broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The wrong password keeps the run waiting, and the sleep lets it start before the cancel.
        // After the cancel, answers holds -1, then 0 from execute, then 0 from this cancel, and
        // states holds the ready report followed by -1.
        module.executeEsptouch(JSON.parseObject("{password:'wrong',deviceCount:''}"), answers);
        Thread.sleep(200);
        module.cancelEsptouch(answers);
        assertEquals(0, answers.got.get(2).getIntValue("code"));
        assertEquals(-1, states.got.get(1).getIntValue("state"));

        // the cancelled task has freed its port, and reports nothing after -1
        answers.got.clear();
        // deviceCount 1 ends the run at the first answer. The three states are then ready, -1 and
        // this success.
        assertEquals(1, execute("secret", "1").getIntValue("state"));
        assertEquals(3, states.got.size());
    }

    @Test
    public void stopsWatching() {
        // After unregister a broadcast reaches no receiver, so states stays empty.
        // onActivityDestroy must still be callable afterwards.
        module.unregister();
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(states.got.isEmpty());
        module.onActivityDestroy();
    }
}
