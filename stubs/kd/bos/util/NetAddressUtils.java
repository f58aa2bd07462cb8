// Stand-in for the host platform: the address of this machine.
package kd.bos.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class NetAddressUtils {

    private NetAddressUtils() {
    }

    public static String getLocalIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
