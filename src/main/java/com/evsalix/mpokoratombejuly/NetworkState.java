/*
 * Decides connectivity from the device's network interfaces alone; an interface that is up says
 * nothing about whether any remote host can be reached.
 */
package com.evsalix.mpokoratombejuly;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkState {

    private NetworkState() {
    }

    /**
     * True when any network interface other than loopback is up.
     */
    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when none exist; the loop then ends and the
            // result is false, as after a SocketException.
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
