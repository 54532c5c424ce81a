/*
 * Runs the module once from end to end under Robolectric and prints every callback as JSON. After
 * faking a connected network and starting two EspDevice listeners, it calls initEsptouch, delivers
 * a network broadcast, starts provisioning and polls. The shared static outcome links the
 * callbacks to that polling, which ends at the first non-zero state. Then it cancels, unregisters
 * and destroys the module, in that order, before the devices close.
 */
package com.fenlerix.esptouch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import esp.EspDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Does Weex's part on Robolectric: a phone on the 2.4 GHz Wi-Fi "Home" (password "secret"), two ESP
 * devices waiting for it, and a page that calls the module with -Dssid, -Dpassword, -DdeviceCount.
 */
@RunWith(RobolectricTestRunner.class)
public class EsptouchExample {

    /**
     * Every callback prints its payload, but only invokeAndKeepAlive also stores the payload's
     * state, so only those reports can end the wait in run. The cast needs a JSONObject. A payload
     * without state gives 0 from getIntValue and leaves the loop waiting.
     */
    private static JSCallback printer(String name) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(name + " -> " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println(name + " -> " + JSON.toJSONString(data));
                outcome = ((JSONObject) data).getIntValue("state");
            }
        };
    }

    /**
     * It is static because the anonymous callbacks built in the static printer can reach no
     * instance field. It is volatile so that a state written on another thread is seen by the
     * polling loop.
     */
    private static volatile int outcome;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Home");
        shadowOf(wifi).setBSSID("0a:1b:2c:3d:4e:5f");
        // 2437 lies outside is5G's 4900–5900 window and network id 1 is not -1, so NetUtils sees a
        // connected 2.4 GHz network.
        shadowOf(wifi).setFrequency(2437);
        shadowOf(wifi).setNetworkId(1);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        try (EspDevice first = new EspDevice("Home", "secret", "18:fe:34:00:00:01");
             EspDevice second = new EspDevice("Home", "secret", "18:fe:34:00:00:02")) {
            EsptouchMoudle module = new EsptouchMoudle();
            module.mWXSDKInstance = new WXSDKInstance(app);
            module.initEsptouch(printer("initEsptouch"));
            app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
            // Receivers run only when the main looper is idled, so this delivers the broadcast
            // before executeEsptouch is called.
            shadowOf(Looper.getMainLooper()).idle();

            JSONObject args = new JSONObject();
            args.put("ssid", System.getProperty("ssid", "Home"));
            args.put("password", System.getProperty("password", "secret"));
            args.put("deviceCount", System.getProperty("deviceCount", "2"));
            module.executeEsptouch(args, printer("executeEsptouch"));
            // The loop has no limit of its own. Each turn idles the main looper so that reports
            // posted to it can run and set outcome.
            while (outcome == 0) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            module.cancelEsptouch(printer("cancelEsptouch"));
            module.unregister();
            module.onActivityDestroy();
            System.out.println("unregister, onActivityDestroy -> done");
        }
    }
}
