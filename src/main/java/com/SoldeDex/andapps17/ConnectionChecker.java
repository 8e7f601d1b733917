package com.SoldeDex.andapps17;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network to download over.
 */
public final class ConnectionChecker {

    private ConnectionChecker() {
    }

    /**
     * @return true if a network interface other than loopback is up
     */
    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration means the system listed no interfaces, which counts as not
            // connected.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Any non-loopback interface that is up counts, whether or not it reaches the
                // internet.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        }
        catch (SocketException e) {
            // No interfaces could be listed
        }
        return false;
    }
}
