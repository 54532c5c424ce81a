/*
 * Connects a Weex script to ESP Wi-Fi provisioning through the EsptouchTask library. initEsptouch
 * stores the script's callback and registers a receiver. Each network or location-provider event
 * runs check() and pushes a state-0 status object. check() runs the permission, location and Wi-Fi
 * checks in that order and stops at the first one that fails; the Wi-Fi check stores the SSID
 * bytes and BSSID in fields that executeEsptouch reads later. executeEsptouch packs its inputs
 * into byte arrays for a background task, whose outcome comes back through the same kept-alive
 * callback. initEsptouch must run first, since it sets the context, mWifiManager and the callback
 * that the other methods use.
 */
package com.fenlerix.esptouch;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.espressif.iot.esptouch.R;
import com.espressif.iot.esptouch.util.ByteUtil;
import com.espressif.iot.esptouch.util.TouchNetUtil;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class EsptouchMoudle extends WXModule {


    /**
     * The current provisioning task, or null when none has started or after a cancel or
     * unregister; starting a new one cancels the previous one first.
     */
    private EsptouchAsyncTask mTask;

    private Context context;

    private WifiManager mWifiManager;

    /**
     * Raw SSID bytes from the last Wi-Fi check; executeEsptouch prefers these over the SSID text
     * the script passes in.
     */
    private byte[] ssidBytes;

    /**
     * BSSID from the last Wi-Fi check; while it is empty, executeEsptouch refuses to start and
     * reports state -5.
     */
    private String bssid;

    /**
     * Long-lived callback set in initEsptouch. Every status push uses invokeAndKeepAlive so it can
     * fire many times, while the per-call callbacks of cancelEsptouch and executeEsptouch get a
     * single invoke.
     */
    private JSCallback mJsCallback;

    @JSMethod(uiThread = true)
    //注册 Wi-Fi 与定位状态监听
    public void initEsptouch(JSCallback callback) {
        context = mWXSDKInstance.getContext();
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The location-provider broadcast is only added from API 28, the same level from which
        // checkLocation requires GPS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        }
        mWifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        context.registerReceiver(mReceiver, filter);
        mJsCallback = callback;
    }

    @JSMethod(uiThread = true)
    public void cancelEsptouch(JSCallback callback) {
        Log.e("TAG", "cancelEsptouch: >>>>>>>>>>>>>");
        if (mTask != null) {
            mTask.cancelEsptouch();
            mTask = null;
            JSONObject object = new JSONObject();
            object.put("code", 0);
            callback.invoke(object);
        } else {
            JSONObject object = new JSONObject();
            object.put("code", -1);
            callback.invoke(object);
        }
    }


    /**
     * Runs one provisioning attempt off the UI thread. Its params are positional: SSID, BSSID,
     * password, device count as decimal text, and a one-byte broadcast flag. Context is held
     * weakly so the task does not keep it alive.
     */
    private static class EsptouchAsyncTask extends AsyncTask<byte[], IEsptouchResult, List<IEsptouchResult>> {
        private JSCallback mJsCallback;
        private IEsptouchTask mEsptouchTask;

        /**
         * Guards mEsptouchTask so that cancelEsptouch cannot read it while doInBackground is still
         * building it.
         */
        private final Object mLock = new Object();

        private WeakReference<Context> context;

        public EsptouchAsyncTask(JSCallback mJsCallback, Context context) {
            this.mJsCallback = mJsCallback;
            this.context = new WeakReference<>(context);
        }

        void cancelEsptouch() {
            // cancel(true) means onPostExecute will not run for this task, and interrupting the
            // inner task lets executeForResults return early.
            cancel(true);
            synchronized (mLock) {
                if (mEsptouchTask != null) {
                    mEsptouchTask.interrupt();
                }
            }
            JSONObject object = new JSONObject();
            object.put("message", "");
            object.put("ssid", "");
            object.put("confirmEnable", false);
            object.put("is5G", false);
            object.put("state", -1);
            mJsCallback.invokeAndKeepAlive(object);
        }

        @Override
        protected List<IEsptouchResult> doInBackground(byte[]... params) {
            Context context = this.context.get();
            int taskResultCount;
            synchronized (mLock) {
                byte[] apSsid = params[0];
                byte[] apBssid = params[1];
                byte[] apPassword = params[2];
                byte[] deviceCountData = params[3];
                byte[] broadcastData = params[4];
                // An empty count becomes -1 and is passed on to executeForResults; otherwise the
                // text is parsed, so the bytes of "3" give 3.
                taskResultCount = deviceCountData.length == 0 ? -1 : Integer.parseInt(new String(
                        deviceCountData));
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword,
                        context.getApplicationContext());
                // executeEsptouch always passes {1}, so broadcast packets are selected.
                mEsptouchTask.setPackageBroadcast(broadcastData[0] == 1);
                // Each device found is published as progress, but onProgressUpdate ignores it, so
                // results reach the script only once, in onPostExecute.
                mEsptouchTask.setEsptouchListener(this::publishProgress);
            }
            return mEsptouchTask.executeForResults(taskResultCount);
        }

        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {
            Log.e("TAG", "onPostExecute: >>>>>>>>>>>>>>>>>>>>>>>>>" + result);
            // A null list is reported as state -2 with a message that the task could not be set
            // up.
            if (result == null) {
                JSONObject object = new JSONObject();
                object.put("message", "建立 EspTouch 任务失败, 端口可能被其他程序占用");
                object.put("ssid", "");
                object.put("confirmEnable", false);
                object.put("is5G", false);
                object.put("state", -2);
                mJsCallback.invokeAndKeepAlive(object);
                return;
            }
            Log.e("TAG", "onPostExecute: >>>>>>>>>>>>>>>>>>>>>>>>>" + result.get(0).getBssid());

            // The first entry decides the overall outcome: if it is cancelled, nothing is
            // reported, since cancelEsptouch already pushed state -1; if it is unsuccessful, the
            // reply is state -2.
            IEsptouchResult firstResult = result.get(0);
            if (firstResult.isCancelled()) {
                return;
            }
            if (!firstResult.isSuc()) {
                JSONObject object = new JSONObject();
                object.put("message", "EspTouch 配网失败");
                object.put("ssid", "");
                object.put("confirmEnable", false);
                object.put("is5G", false);
                object.put("state", -2);
                mJsCallback.invokeAndKeepAlive(object);
                return;
            }
            // Only non-null successful entries are copied, each as a BSSID plus address, into the
            // "result" array of the state-1 reply.
            ArrayList<ResultBean> rs = new ArrayList<>(result.size());
            for (IEsptouchResult resultInList : result) {
                if (resultInList == null || !resultInList.isSuc()) {
                    continue;
                }
                ResultBean r = new ResultBean();
                r.setBssid(resultInList.getBssid());
                r.setInetAddress(resultInList.getInetAddress());
                rs.add(r);
            }
            JSONObject object = new JSONObject();
            object.put("message", "EspTouch 配网成功");
            object.put("ssid", "");
            object.put("confirmEnable", true);
            object.put("is5G", false);
            object.put("state", 1);
            object.put("result", rs);
            mJsCallback.invokeAndKeepAlive(object);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(IEsptouchResult... values) {
        }
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // context is null if initEsptouch never ran or unregister() already unregistered.
        if (mReceiver != null && context != null) {
            context.unregisterReceiver(mReceiver);
        }
    }

    /**
     * Overwrites the stored SSID bytes and BSSID from check() on each event, even when they come
     * back null, and pushes state 0 with confirmEnable set only when Wi-Fi is connected. On 5 GHz
     * the message is replaced by another resource string and is5G is set; on disconnection a
     * running task is cancelled before the push.
     */
    private void onWifiChanged() {
        Log.e("TAG", "onWifiChanged: >>>>>>>>>>>>>>>>>>>" );
        StateResult result = check();
        boolean confirmEnable;
        String message = result.message;
        String ssid = result.ssid;
        ssidBytes = result.ssidBytes;
        bssid = result.bssid;
        boolean is5G;
        if (result.wifiConnected) {
            confirmEnable = true;
            if (result.is5G) {
                message = context.getString(R.string.esptouch1_wifi_5g_message);
                is5G = true;
            } else {
                is5G = false;
            }
        } else {
            if (mTask != null) {
                mTask.cancelEsptouch();
                mTask = null;
            }
            confirmEnable = false;
            is5G = false;
        }
        JSONObject object = new JSONObject();
        object.put("message", message);
        object.put("ssid", ssid);
        object.put("confirmEnable", confirmEnable);
        object.put("is5G", is5G);
        object.put("state", 0);
        mJsCallback.invokeAndKeepAlive(object);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // Both registered actions lead to the same re-check; any other action is ignored.
            switch (action) {
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    onWifiChanged();
                    break;
            }
        }
    };


    /**
     * The SSID falls back to the script's text only when no raw bytes were saved; a null password
     * stays null.
     */
    private void executeEsptouch(String ssid, String password, String deviceCount) {
        byte[] apSsid = ssidBytes;
        if (apSsid == null) {
            apSsid = ByteUtil.getBytesByString(ssid);
        }
        byte[] apPassword = password == null ? null : ByteUtil
                .getBytesByString(password);
        if (TextUtils.isEmpty(bssid)){
            JSONObject object = new JSONObject();
            object.put("message", "bssid 为空");
            object.put("ssid", "");
            object.put("confirmEnable", false);
            object.put("is5G", false);
            object.put("state", -5);
            mJsCallback.invokeAndKeepAlive(object);
            return;
        }
        byte[] apBssid = TouchNetUtil
                .parseBssid2bytes(bssid);
        // The count is sent as its bytes in the default charset; null becomes an empty array,
        // which doInBackground maps to -1.
        byte[] deviceCountData = deviceCount == null ? new byte[0] : deviceCount.getBytes();
        byte[] broadcastData = {1};
        // A running task is cancelled before it is replaced, and cancelling it also pushes state
        // -1 to the script.
        if (mTask != null) {
            mTask.cancelEsptouch();
        }
        mTask = new EsptouchAsyncTask(mJsCallback, context);
        mTask.execute(apSsid, apBssid, apPassword, deviceCountData, broadcastData);
    }

    @JSMethod(uiThread = true)
    public void unregister(){
        // Undoes the registration from initEsptouch; context becomes null so that
        // onActivityDestroy does not unregister the same receiver again. A running task is
        // cancelled (state -1) rather than dropped.
        context.unregisterReceiver(mReceiver);
        context = null;
        if (mTask != null) {
            mTask.cancelEsptouch();
        }
        mTask = null;
    }


    @JSMethod(uiThread = true)
    public void executeEsptouch(JSONObject object, JSCallback callback) {
        if (callback != null) {
            executeEsptouch(object.getString("ssid"), object.getString("password"), object.getString("deviceCount"));
            JSONObject result = new JSONObject();
            result.put("code", 0);
            callback.invoke(result);
        }
    }

    /**
     * Each step returns a fresh StateResult, so the flags set by earlier steps are set again by
     * hand. For example, when location is off the result has permissionGranted true,
     * locationRequirement true and wifiConnected false.
     */
    private StateResult check() {
        StateResult result = checkPermission();
        if (!result.permissionGranted) {
            return result;
        }

        result = checkLocation();
        result.permissionGranted = true;
        if (result.locationRequirement) {
            return result;
        }

        result = checkWifi();
        result.permissionGranted = true;
        result.locationRequirement = false;
        return result;
    }

    /**
     * Holds one check's outcome: message is the text the script shows, and the network fields are
     * filled only by checkWifi.
     */
    protected static class StateResult {
        public String message = null;
        public boolean permissionGranted = false;
        public boolean locationRequirement = false;
        public boolean wifiConnected = false;
        public boolean is5G = false;
        public InetAddress address = null;
        public String ssid = null;
        public byte[] ssidBytes = null;
        public String bssid = null;
    }

    protected StateResult checkPermission() {
        StateResult result = new StateResult();
        result.permissionGranted = false;
        // Below API 23 runtime permissions do not exist, so the check is skipped and permission
        // counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean locationGranted = context
                    .checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            Log.e("TAG", "checkPermission: >>>>>>>>>>>>"+locationGranted);
            if (!locationGranted) {
                // The resource holds exactly two lines; the second one is highlighted
                String[] components = context
                        .getString(R.string.esptouch_message_permission).split("\n");
                if (components.length != 2) {
                    throw new IllegalArgumentException("Invalid String @RES esptouch_message_permission");
                }
                SpannableStringBuilder spannable = new SpannableStringBuilder(components[0]);
                spannable.append('\n');
                int start = spannable.length();
                spannable.append(components[1]);
                int end = spannable.length();
                // The span colours the second line, but toString keeps only the plain text, so the
                // colour does not reach the message.
                spannable.setSpan(new ForegroundColorSpan(0xFF0022FF), start, end,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                result.message = spannable.toString();
                return result;
            }
        }
        result.permissionGranted = true;
        return result;
    }

    protected StateResult checkLocation() {
        StateResult result = new StateResult();
        // Starts as required and is cleared only when the API level is below 28 or the GPS
        // provider is enabled.
        result.locationRequirement = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = context
                    .getSystemService(LocationManager.class);
            boolean locationProviderEnable = locationManager != null
                    && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!locationProviderEnable) {
                result.message = context
                        .getString(R.string.esptouch_message_location);
                return result;
            }
        }
        result.locationRequirement = false;
        return result;
    }

    protected StateResult checkWifi() {
        StateResult result = new StateResult();
        result.wifiConnected = false;
        WifiInfo apInfo = mWifiManager.getConnectionInfo();
        if (!NetUtils.isWifiConnected(mWifiManager)) {
            result.message = context
                    .getString(R.string.esptouch_message_wifi_connection);
            return result;
        }
        String ssidString = NetUtils.getSsidString(apInfo);
        // An IP of 0 from WifiInfo is taken as no address, so the address is looked up another
        // way, IPv4 first and then IPv6.
        if (apInfo.getIpAddress() != 0) {
            result.address = NetUtils.getAddress(apInfo.getIpAddress());
        } else {
            result.address = NetUtils.getIPv4Address();
            if (result.address == null) {
                result.address = NetUtils.getIPv6Address();
            }
        }
        result.wifiConnected = true;
        result.message = "";
        result.is5G = NetUtils.is5G(apInfo.getFrequency());
        if (result.is5G) {
            result.message = context
                    .getString(R.string.esptouch_message_wifi_frequency);
        }
        result.ssid = ssidString;
        // Raw SSID bytes are requested, with the string's default-charset bytes passed as the
        // alternative value.
        result.ssidBytes = NetUtils.getRawSsidBytesOrElse(apInfo, ssidString.getBytes());
        result.bssid = apInfo.getBSSID();
        return result;
    }

}
