/*
 * Checks the byte layout of PacketBuilder's handshake packets, using java.util.Base64 as the
 * reference encoder. The expected layout is a leading zero byte, a service name with its length,
 * and then a length-prefixed payload of Base64 fields.
 */
package com.brivevio.tvlink.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

public class PacketBuilderTest {

    @Test
    public void base64MatchesTheStandardEncoding() {
        // Lengths 0 to 3 cover every Base64 padding case: nothing for empty input, two '=' for one
        // byte, one for two bytes and none for three.
        for (String s : new String[]{"", "a", "ab", "abc", "192.168.1.20", "TV Link"}) {
            byte[] raw = s.getBytes(StandardCharsets.US_ASCII);
            assertArrayEquals(s, Base64.getEncoder().encode(raw), Base64Encoder.encode(raw));
        }
    }

    @Test
    public void handshakeCarriesTheServiceNameAndEncodedFields() {
        byte[] packet = PacketBuilder.buildPacket("192.168.1.20", "phone1");
        String service = "iphone..iapp.samsung";
        assertEquals(0x00, packet[0]);
        assertEquals(service.length(), packet[1]);
        // The name starts at offset 3, after the zero byte, its length and one byte this test
        // leaves unchecked.
        assertEquals(service, new String(packet, 3, service.length(), StandardCharsets.US_ASCII));
        // With the 20-character name the payload starts at 25, after the name and a two-byte field
        // whose first byte is the payload length.
        int field = 3 + service.length() + 2;
        assertEquals(packet.length - field, packet[3 + service.length()] & 0xff);
        assertEquals(0x64, packet[field]);
        byte[] ip = Base64.getEncoder().encode("192.168.1.20".getBytes(StandardCharsets.US_ASCII));
        assertEquals(ip.length, packet[field + 2]);
        // The 12-byte address encodes to 16 Base64 bytes, with their length at field + 2 and the
        // bytes starting at field + 4.
        assertArrayEquals(ip, Arrays.copyOfRange(packet, field + 4, field + 4 + ip.length));
    }

    @Test
    public void secondaryPacketAddressesTheKeyService() {
        byte[] packet = PacketBuilder.buildSecondaryPacket("phone1", "KEY");
        // The key name sits between the first two dots of the service name.
        String service = "iphone.KEY.iapp.samsung";
        assertEquals(service, new String(packet, 3, service.length(), StandardCharsets.US_ASCII));
        byte[] id = Base64.getEncoder().encode("phone1".getBytes(StandardCharsets.US_ASCII));
        // The encoded id, 8 bytes for "phone1", ends the packet.
        assertArrayEquals(id, Arrays.copyOfRange(packet, packet.length - id.length, packet.length));
    }
}
