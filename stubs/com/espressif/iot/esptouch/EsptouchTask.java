// Stand-in for the EspTouch library: sends the Wi-Fi's SSID, BSSID and password in one UDP
// datagram, [ssid length][ssid][6 bssid bytes][password length][password], from the reply port to
// the device port of the target host, and takes each answer, [6 bssid bytes][ip address], as one
// provisioned device. Settings (system properties): esptouch.host (default: this machine's loopback
// broadcast address), esptouch.devicePort (18300), esptouch.replyPort (18301), esptouch.timeout
// (milliseconds, 10000).
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EsptouchTask implements IEsptouchTask {
    private final byte[] mSsid;
    private final byte[] mBssid;
    private final byte[] mPassword;
    private boolean mBroadcast;
    private IEsptouchListener mListener;
    private volatile boolean mInterrupted;
    private volatile DatagramSocket mSocket;

    public EsptouchTask(byte[] apSsid, byte[] apBssid, byte[] apPassword, Context context) {
        mSsid = apSsid;
        mBssid = apBssid;
        mPassword = apPassword == null ? new byte[0] : apPassword;
    }

    @Override
    public void setPackageBroadcast(boolean broadcast) {
        mBroadcast = broadcast;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        mListener = listener;
    }

    @Override
    public void interrupt() {
        mInterrupted = true;
        DatagramSocket socket = mSocket;
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectResultCount) {
        List<IEsptouchResult> results = new ArrayList<>();
        try (DatagramSocket socket = new DatagramSocket(Integer.getInteger("esptouch.replyPort", 18301))) {
            mSocket = socket;
            if (mInterrupted) {
                return cancelled();
            }
            socket.setBroadcast(mBroadcast);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(mSsid.length);
            data.write(mSsid);
            data.write(mBssid);
            data.write(mPassword.length);
            data.write(mPassword);
            // This stub sends everything in one plain datagram and takes each reply as BSSID bytes
            // followed by an address. The EspTouch library instead encodes the data in the lengths
            // of many UDP packets.
            socket.send(new DatagramPacket(data.toByteArray(), data.size(),
                    InetAddress.getByName(System.getProperty("esptouch.host", "127.255.255.255")),
                    Integer.getInteger("esptouch.devicePort", 18300)));
            long end = System.currentTimeMillis() + Long.getLong("esptouch.timeout", 10000);
            while (expectResultCount <= 0 || results.size() < expectResultCount) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                socket.setSoTimeout((int) left);
                DatagramPacket reply = new DatagramPacket(new byte[32], 32);
                socket.receive(reply);
                byte[] answer = Arrays.copyOf(reply.getData(), reply.getLength());
                StringBuilder bssid = new StringBuilder();
                for (int i = 0; i < 6; i++) {
                    bssid.append(i == 0 ? "" : ":").append(String.format("%02x", answer[i]));
                }
                IEsptouchResult result = new Result(true, false, bssid.toString(),
                        InetAddress.getByAddress(Arrays.copyOfRange(answer, 6, answer.length)));
                results.add(result);
                if (mListener != null) {
                    mListener.onEsptouchResultAdded(result);
                }
            }
        } catch (BindException e) {
            return null;
        } catch (IOException e) {
            // the time is up, interrupt() closed the socket or the datagram could not go out
        }
        if (mInterrupted) {
            return cancelled();
        }
        if (results.isEmpty()) {
            results.add(new Result(false, false, null, null));
        }
        return results;
    }

    private static List<IEsptouchResult> cancelled() {
        return Collections.singletonList(new Result(false, true, null, null));
    }

    private static class Result implements IEsptouchResult {
        private final boolean mSuc;
        private final boolean mCancelled;
        private final String mBssid;
        private final InetAddress mInetAddress;

        Result(boolean suc, boolean cancelled, String bssid, InetAddress inetAddress) {
            mSuc = suc;
            mCancelled = cancelled;
            mBssid = bssid;
            mInetAddress = inetAddress;
        }

        @Override
        public boolean isSuc() {
            return mSuc;
        }

        @Override
        public boolean isCancelled() {
            return mCancelled;
        }

        @Override
        public String getBssid() {
            return mBssid;
        }

        @Override
        public InetAddress getInetAddress() {
            return mInetAddress;
        }
    }
}
