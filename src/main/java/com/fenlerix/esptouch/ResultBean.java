/*
 * A mutable holder with no checks. fastjson serialises its getters as "bssid" and "inetAddress",
 * the keys the test reads from each result entry.
 */
package com.fenlerix.esptouch;

import java.net.InetAddress;

/**
 * One provisioned device as JS receives it under "result".
 */
public class ResultBean {
    private String bssid;

    private InetAddress inetAddress;

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public InetAddress getInetAddress() {
        return inetAddress;
    }

    public void setInetAddress(InetAddress inetAddress) {
        this.inetAddress = inetAddress;
    }
}
