/*
 * Finds the device's LAN address by scanning network interfaces in the order the platform lists
 * them. findInterface picks the first one that is up, is not loopback and holds a site-local IPv4
 * address (10/8, 172.16/12 or 192.168/16), and both the address and MAC lookups start from that
 * interface.
 */
package util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The address this device is reached at: the site-local IPv4 address of an interface that is up,
 * or the loopback address when the device has none.
 */
public final class NetUtils {
  private NetUtils() {
  }

  public static InetAddress getLocalAddress() {
    return getCurrentAddress();
  }

  public static InetAddress getCurrentAddress() {
    NetworkInterface ni = findInterface();
    if (ni != null) {
      // Takes the first matching address of that interface; if none matches any more because
      // addresses changed after the scan, control falls through to loopback.
      for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
        if (addr instanceof Inet4Address && addr.isSiteLocalAddress()) {
          return addr;
        }
      }
    }
    return InetAddress.getLoopbackAddress();
  }

  /**
   * The MAC of the interface that holds the current address, as "AA:BB:CC:DD:EE:FF", or null.
   */
  public static String getMacAddress() {
    try {
      NetworkInterface ni = findInterface();
      byte[] mac = ni == null ? null : ni.getHardwareAddress();
      // Only a six-byte hardware address is formatted; a missing, longer or shorter one, or any
      // exception from the lookup, yields null.
      return mac == null || mac.length != 6 ? null : codec.HexUtil.toMacString(mac);
    } catch (Exception e) {
      return null;
    }
  }

  private static NetworkInterface findInterface() {
    try {
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!ni.isUp() || ni.isLoopback()) {
          continue;
        }
        for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
          if (addr instanceof Inet4Address && addr.isSiteLocalAddress()) {
            return ni;
          }
        }
      }
    } catch (Exception e) {
      Logger2.error("NetUtils", "", e);
    }
    return null;
  }
}
