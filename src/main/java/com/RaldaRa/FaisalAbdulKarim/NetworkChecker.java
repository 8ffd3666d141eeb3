package com.RaldaRa.FaisalAbdulKarim;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Needs no Context: it asks the network interfaces themselves.
 */
public class NetworkChecker {
    /**
     * True when at least one interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null)
                return false;

            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp()
                        && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException ignored) {
        }

        return false;
    }
}
