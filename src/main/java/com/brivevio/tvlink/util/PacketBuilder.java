package com.brivevio.tvlink.util;

/**
 * Simple class that handles building byte arrays for socket communication
 */
public final class PacketBuilder {

    /**
     * Builds the first initial handshake packet
     *
     * @param ip value encoded as the device name
     * @param deviceId device id
     * @return array of bytes representing the packet
     */
    public static byte[] buildPacket(String ip, String deviceId) {

        // deviceName to Base64
        byte[] deviceNameBytes = Base64Encoder.encode(ip.getBytes());

        // deviceId to Base64
        byte[] deviceIdBytes = Base64Encoder.encode(deviceId.getBytes());

        // TV Link to Base64
        byte[] tvLinkBytes = Base64Encoder.encode("TV Link".getBytes());


        // cast all bytes lengths to simple byte values
        byte deviceNameLength = (byte) deviceNameBytes.length;
        // Each length is stored in a single byte, so an encoded field longer than 255 bytes keeps
        // only its low 8 bits.
        byte deviceIdLength = (byte) deviceIdBytes.length;
        byte tvLinkLength = (byte) tvLinkBytes.length;
        byte serviceNameLength = (byte) "iphone..iapp.samsung".length();


        // Build the MessageField
        byte[] messageField = new byte[1 + 1 + 2 + deviceNameBytes.length
                + 2 + deviceIdBytes.length
                + 2 + tvLinkBytes.length];
        // The whole message field length is also one byte and is written into the outer packet
        // below.
        byte messageFieldLength = (byte) messageField.length;

        // MessageField packet type.  These seem to point to the type of message.
        messageField[0] = 0x64;
        // Every length in the packet takes two bytes: the count, then 0x00.
        messageField[1] = 0x00;

        // MessageField of the device name encoded + length (bytelength + Unicode)
        messageField[2] = deviceNameLength;
        messageField[3] = 0x00;
        int deviceNamePos = 0;
        // Example: a 12-byte encoded name fills indices 4 to 15, so the device id length lands at
        // index 16.
        for (int i = 4; i < 4 + deviceNameBytes.length; i++) {
            messageField[i] = deviceNameBytes[deviceNamePos];
            deviceNamePos ++;
        }

        // length of the device id followed by a zero byte
        messageField[4 + deviceNameBytes.length] = deviceIdLength;
        messageField[4 + deviceNameBytes.length + 1] = 0x00;

        int deviceIdPos = 0;
        for (int i = 4 + deviceNameBytes.length + 2; i < 4 + +deviceNameBytes.length + 2 + deviceIdBytes.length; i++) {
            messageField[i] = deviceIdBytes[deviceIdPos];
            deviceIdPos ++;
        }

        messageField[4 + deviceNameBytes.length + 2 + deviceIdBytes.length] = tvLinkLength;
        messageField[4 + deviceNameBytes.length + 2 + deviceIdBytes.length + 1] = 0x00;

        int tvLinkPos = 0;
        for (int i = 4 + deviceNameBytes.length + 2 + deviceIdBytes.length + 2; i < 4 + deviceNameBytes.length + 2 + deviceIdBytes.length + 2 + tvLinkBytes.length; i++) {
            messageField[i] = tvLinkBytes[tvLinkPos];
            tvLinkPos++;
        }

        // Build the entire packet
        byte[] packet = new byte[1 + 1 + 1 + "iphone..iapp.samsung".length() + 1 + 1 + messageField.length];

        // packet type that are the same for every packet
        packet[0] = 0x00;
        // The service name length is written as the character count of the constant. This equals
        // its byte count only because every character is below 256.
        packet[1] = serviceNameLength;
        packet[2] = 0x00;

        // cast the service name to bytes and add them to the message
        int servicePos = 0;
        for (int i = 3; i < 3 + "iphone..iapp.samsung".length(); i++) {
            packet[i] = (byte) "iphone..iapp.samsung".charAt(servicePos);
            servicePos ++;
        }

        // packet type
        packet[3 + "iphone..iapp.samsung".length()] = messageFieldLength;
        // The outer packet is 3 header bytes, the service name, a 2-byte length and then the
        // message field.
        packet[3 + "iphone..iapp.samsung".length() + 1] = 0x00;

        // cast the message content and add them to the message
        int packetPos = 0;
        for (int i = 3 + "iphone..iapp.samsung".length() + 2; i < 3 + "iphone..iapp.samsung".length() + 2 + messageField.length; i++) {
            packet[i] = messageField[packetPos];
            packetPos ++;
        }

        // return the packet
        return packet;
    }

    /**
     * Builds the secondary packet
     *
     * @param keyCode key code to encode into the message field
     * @param appName app name placed into the service address
     * @return result
     */
    public static byte[] buildSecondaryPacket(String keyCode, String appName) {

        // Build the keyCodeBytes
        byte[] keyCodeBytes = Base64Encoder.encode(keyCode.getBytes());
        // The encoded key code must stay under 128 bytes. The signed byte is used as a copy
        // length below, and a negative value throws.
        byte keyCodeLength = (byte) keyCodeBytes.length;

        // Build the MessageField
        byte[] messageField = new byte[1 + 1 + 1 + 2 + keyCodeBytes.length];
        byte messageFieldLength = (byte) messageField.length;

        // MessageField packet type
        messageField[0] = 0x00;
        messageField[1] = 0x00;

        // MessageField of the MessageId encoded + length (bytelength + Unicode)
        messageField[2] = 0x00;
        messageField[3] = keyCodeLength;
        messageField[4] = 0x00;

        // Fields start at index 5 because this message field has three leading zero bytes before
        // the two-byte length.
        System.arraycopy(keyCodeBytes, 0, messageField, 5, keyCodeLength);

        // The Address
        byte[] addressHolderForPacket = ("iphone." + appName + ".iapp.samsung").getBytes();
        // The length counts characters while the copy uses bytes from getBytes(). The two agree
        // only when appName has single-byte characters, and the address must stay under
        // 128 characters for the array sizes to be positive.
        byte serviceNameLength = (byte) ("iphone." + appName + ".iapp.samsung").length();

        // build the packet
        byte[] packet = new byte[1 + 1 + 1 + serviceNameLength + 1 + 1 + messageFieldLength];
        // packet type
        packet[0] = 0x00;
        packet[1] = serviceNameLength;
        packet[2] = 0x00;

        // Add in the Address packet
        System.arraycopy(addressHolderForPacket, 0, packet, 3, serviceNameLength);

        // packet type
        packet[3 + serviceNameLength] = messageFieldLength;
        packet[3 + serviceNameLength + 1] = 0x00;

        // Add in the MessageField packet
        for (int i = 3 + serviceNameLength + 2; i < packet.length; i++) {
            // The message field begins at offset 3 + serviceNameLength + 2, so subtracting that
            // offset maps packet index to message index.
            packet[i] = messageField[i - (3 + serviceNameLength + 2)];
        }

        return packet;
    }
}
