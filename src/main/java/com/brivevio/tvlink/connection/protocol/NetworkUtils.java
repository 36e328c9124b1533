package com.brivevio.tvlink.connection.protocol;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.usb.USBBrowserActivity;

import java.io.Serializable;

/**
 *
 *     Network utilities and device data holders.
 *
 */
public class NetworkUtils {


    /**
     * Reads the Wi-Fi IPv4 address of this device and stores it on the application.
     *
     * @return String representing the local ip address of this device, null without a context.
     */
    public static String getLocalIpAddress(final Context context) {

        // ipAddress
        String ipString = null;

        // ensure the context exists
        if (context != null) {

            // acquire the wifi manager from the supplied context
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            // convert the little-endian address to dotted form
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ip = wifiInfo.getIpAddress();
            // Masking with 0xFF keeps each octet within 0..255 even when the shifted int is
            // negative.
            ipString = Integer.toString((ip & 0xFF)) + "." +
                    Integer.toString((ip >> 8 & 0xFF)) + "." +
                    Integer.toString((ip >> 16 & 0xFF)) + "." +
                    Integer.toString((ip >> 24 & 0xFF));

            // store the address on the application
            try {
                // A failed cast or update is ignored, and the address is still returned.
                final ExtendedApp app = (((ExtendedApp) context.getApplicationContext()));
                app.updateServerAddress(ipString);
            } catch (Exception ex) {
                ;
            }
        }

        // return the value.
        return ipString;
    }

    /**
     * Builds a five digit code from the last two octets of the Wi-Fi ip address, left padded with zeros.
     */
    public static String getPaddedIpCode(final Context context) {

        // ipAddress
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // acquire the info and subnets.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // The context is used without a null check, unlike getLocalIpAddress.
        final int ip = wifiInfo.getIpAddress();

        // combine the fourth octet with the third octet times 255
        String code = Integer.toString((((ip >> 24) & 0xFF) + ((ip >> 16) & 0xFF) * 255));
        int len = code.length();
        if (len < 5) {

            // determine number of zeroes to prepend
            String zeros = "";
            int limitVal = 5 - len;
            for (int i = 0; i < limitVal; i++) {
                zeros += "0";
            }

            // apply the pad
            code = zeros + code;
        }

        // return the value.
        return code;
    }

    /**
     *
     *    Device known to the application.
     *
     */
    public static final class DeviceProfile {

        public String address;
        /**
         * The lookup key passed back to the application's getConnection when a grid item is
         * clicked.
         */
        public String reference;
        public int commVersion;
        public String macAddress;

        public String ssid;
        public String vendor;
        public String product;
        public String name;
        public String model;
        /**
         * Shown as the secondary text of the device grid item.
         */
        public String detail;
        public String uuid;
        public String label;

        public int channelCount;
        public String version;

        /**
         * Selects the Blu-ray icon, colour and label in the device grid instead of the TV ones.
         */
        public boolean bluRay = false;
        public boolean selected = false;

        public USBBrowserActivity.UsbDevice[] browserEntries;
    }

    /**
     *
     *    Serializable device information.
     *
     */
    public static class DeviceInfo implements Serializable {

        public String sources;
        public String reference;
        public String upnpDevices;
        public String currentChannel;
        public String currentShow;
        public String country;
        public String apiLevel;
        public String usbDevices;
        public String tvVersion;
        public String currentSource;

        public int volume;
        public boolean upnp;
        public boolean bluRay;
        public int channelCount;
    }

}
