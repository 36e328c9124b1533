/*
 * Part of the cling stand-in: the SSDP messages its control point and the stand-in devices exchange
 * (HTTP-like text over UDP, multicast to 239.255.255.250:1900).
 */
package org.fourthline.cling;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class Ssdp {

    public static final String GROUP = "239.255.255.250";
    public static final int PORT = 1900;

    private Ssdp() { }

    /** Waits for the next message; null once the socket is closed. */
    public static DatagramPacket receive(DatagramSocket socket) {
        DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
        try {
            socket.receive(packet);
            return packet;
        } catch (IOException e) {
            return null;
        }
    }

    /** The message's headers by upper-case name, and its start line under "". */
    public static Map<String, String> headers(DatagramPacket packet) {
        String[] lines = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\r?\n");
        Map<String, String> headers = new HashMap<>();
        headers.put("", lines[0]);
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim().toUpperCase(Locale.US), lines[i].substring(colon + 1).trim());
            }
        }
        return headers;
    }

    public static void send(DatagramSocket socket, String message, SocketAddress to) throws IOException {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, to));
    }
}
