package com.brivevio.tvlink.util;

/**
 * This utility class supports base-64 encoding.
 */
class Base64Encoder {

    //extra params
    private static final byte[] lineSeparator;
    private static final byte[] decodeTable;
    private static final byte[] encodeTable;

    /**
     * Initialize the class
     */
    static {
        lineSeparator = "\r\n".getBytes();
        // Entries left at -1 mark bytes outside the alphabet. Valid indexes run from 0 to 254.
        decodeTable = new byte[0xff];
        encodeTable = new byte[64];

        //ensure default values are assigned.
        for (int index = 0; index < 0xff; index++) {
            decodeTable[index] = -1;
        }
        // Values 0-25 are upper case, 26-51 lower case and 52-61 digits, then '+' is 62 and '/' is
        // 63.
        for (int index2 = 'Z'; index2 >= 'A'; index2--) {
            decodeTable[index2] = (byte) (index2 - 'A');
        }
        for (int index3 = 'z'; index3 >= 'a'; index3--) {
            decodeTable[index3] = (byte) (index3 - 'a' + 26);
        }
        for (int index4 = '9'; index4 >= '0'; index4--) {
            decodeTable[index4] = (byte) (index4 - '0' + 52);
        }
        decodeTable['+'] = 62;
        decodeTable['/'] = 63;

        int _0, _1;
        for (_0 = 0, _1 = 'A'; _1 <= 'Z'; _0++, _1++)
            encodeTable[_0] = (byte) _1;
        for (_1 = 'a'; _1 <= 'z'; _0++, _1++)
            encodeTable[_0] = (byte) _1;
        for (_1 = '0'; _1 <= '9'; _0++, _1++)
            encodeTable[_0] = (byte) _1;
        // encodeTable is the inverse mapping, from index 0-63 back to the same characters.
        encodeTable[_0++] = '+';
        encodeTable[_0] = '/';
    }

    /**
     * Encode an array of unsigned bytes.
     *
     * @param bytes The unsigned byte data to encode.
     * @return The encoded bytes.
     */
    public static byte[] encode(byte[] bytes) {
        //perform non-line encode
        return encodeInternal(bytes, false);
    }

    /**
     * Helper method to encode an array of unsigned bytes.
     *
     * @param bytes     The unsigned byte data to encode.
     * @param breakLine Specify true if we 'break' the resulting set into segments of 76 characters where
     *                  each line is terminated by a \r\n characters.
     * @return The encoded bytes.
     */
    private static byte[] encodeInternal(byte[] bytes, boolean breakLine) {

        //params
        int resultLength;
        // Output length example: 5 input bytes are 40 bits, one full triplet plus 16 partial bits,
        // so 4 * 2 = 8 characters ending in one '='. 4 bytes leave 8 partial bits and end in '=='.
        int numberOfLineSeparators = 0;

        //determine the number of bits that are in use
        int numBits = bytes.length * 8;

        //determine the number of partial bits
        int numberOfPartialBits = numBits % 24;

        //determine the length of the components
        int triplets = numBits / 24;

        //determine the length of the array
        if (numberOfPartialBits != 0) {

            //incomplete
            resultLength = 4 * (triplets + 1);

        } else {

            //exact same length
            resultLength = 4 * triplets;
        }

        // encode() always passes false, so only direct callers asking for breaks get separators. A
        // 100-character result gets ceil(100 / 76) = 2 separators, the last one at the very end.
        if (breakLine) {

            //count the line separators
            if (lineSeparator.length == 0) numberOfLineSeparators = 0;
            else
                numberOfLineSeparators = (int) Math.ceil(resultLength / 76.0f);

            //increase the length to accompany line separators
            resultLength += numberOfLineSeparators * lineSeparator.length;
        }

        //initialize reference values
        int currentPosition = 0;
        int nextSeparator = 76;
        byte secondByte;
        byte firstByte;
        byte thirdByte;
        byte o1, o2, o3;
        byte[] resultBytes = new byte[resultLength];
        int lineSeparatorNumber = 0;
        int index3 = 0;

        //examine all complete triplet bytes
        while (index3 < triplets) {

            //compute the base index in the array
            int i2 = 3 * index3;

            //fill in the divided component indexes
            firstByte = bytes[i2];
            secondByte = bytes[i2 + 1];
            thirdByte = bytes[i2 + 2];

            // Each triplet gives four 6-bit indexes. o1 is the top 6 bits of byte one; o2 is its
            // low 2 bits plus the top 4 of byte two; o3 is the low 4 of byte two plus the top 2 of
            // byte three; the last is byte three's low 6 bits.
            o3 = (byte) ((secondByte & 0xf) << 2);
            o2 = (byte) ((firstByte & 3) << 4);
            //noinspection UnnecessaryLocalVariable
            int firstByteOredWithMaxValue = firstByte & -128;

            // Java sign-extends a negative byte on >>, and the XOR clears the copied ones. 0x80
            // (-128) >> 2 leaves 0xE0 in the low byte, and 0xE0 ^ 0xC0 = 0x20, the same as
            // unsigned 128 >> 2 = 32.
            if (firstByteOredWithMaxValue == 0) {
                //high bit clear
                o1 = (byte) (firstByte >> 2 ^ 0);
            } else {
                //high bit set, clear the sign extended bits
                o1 = (byte) (firstByte >> 2 ^ 0xc0);
            }

            //noinspection UnnecessaryLocalVariable
            int secondByteOredWithMaxValue = secondByte & -128;

            // Same correction for a 4-bit shift: 0xF0 >> 4 gives 0xFF, and ^ 0xF0 leaves 0x0F.
            if (secondByteOredWithMaxValue == 0) {
                //high bit clear
                o2 |= (byte) (secondByte >> 4 ^ 0);
            } else {
                //high bit set, clear the sign extended bits
                o2 |= (byte) (secondByte >> 4 ^ 0xf0);
            }

            //noinspection UnnecessaryLocalVariable
            int thirdByteOredWithMaxValue = thirdByte & -128;

            // With a 6-bit shift, the mask 0xFC leaves only the top two bits of the byte.
            if (thirdByteOredWithMaxValue == 0) {
                //high bit clear
                o3 |= (byte) (thirdByte >> 6 ^ 0);
            } else {
                //high bit set, clear the sign extended bits
                o3 |= (byte) (thirdByte >> 6 ^ 0xfc);
            }

            //and populate the final set
            resultBytes[currentPosition] = encodeTable[o1];
            resultBytes[currentPosition + 1] = encodeTable[o2];
            resultBytes[currentPosition + 2] = encodeTable[o3];
            resultBytes[currentPosition + 3] = encodeTable[thirdByte & 0x3f];
            currentPosition += 4;

            if (breakLine && currentPosition == nextSeparator) {
                System.arraycopy(lineSeparator, 0, resultBytes, currentPosition, lineSeparator.length);
                lineSeparatorNumber++;
                // Position of the next separator: 76 characters per line plus the separators
                // already written. With a two-byte \r\n that is 76, then 76 * 2 + 2 = 154.
                nextSeparator = 76 * (lineSeparatorNumber + 1) + lineSeparatorNumber * lineSeparator.length;
                currentPosition += lineSeparator.length;
            }

            index3++;
        }

        // Turns the count of full triplets into the byte offset of the leftover input.
        index3 *= 3;
        if (numberOfPartialBits == 8) {
            firstByte = bytes[index3];
            o2 = (byte) (firstByte & 3);
            //noinspection UnnecessaryLocalVariable
            int firstByteOredWithMaxValue = firstByte & -128;
            if (firstByteOredWithMaxValue == 0) {
                //high bit clear
                o1 = (byte) (firstByte >> 2 ^ 0);
            } else {
                //high bit set, clear the sign extended bits
                o1 = (byte) (firstByte >> 2 ^ 0xc0);
            }
            resultBytes[currentPosition] = encodeTable[o1];
            // The single leftover byte's low 2 bits become the top of the second index; the rest
            // is '=' padding.
            resultBytes[currentPosition + 1] = encodeTable[o2 << 4];
            resultBytes[currentPosition + 2] = '=';
            resultBytes[currentPosition + 3] = '=';
        } else if (numberOfPartialBits == 16) {
            firstByte = bytes[index3];
            secondByte = bytes[index3 + 1];
            o3 = (byte) (secondByte & 0xf);
            o2 = (byte) ((firstByte & 3) << 4);

            //noinspection UnnecessaryLocalVariable
            int firstByteOredWithMaxValue = firstByte & -128;
            if (firstByteOredWithMaxValue == 0) {
                //high bit clear
                o1 = (byte) (firstByte >> 2 ^ 0);
            } else {
                //high bit set, clear the sign extended bits
                o1 = (byte) (firstByte >> 2 ^ 0xc0);
            }

            //noinspection UnnecessaryLocalVariable
            int secondByteOredWithMaxValue = secondByte & -128;
            if (secondByteOredWithMaxValue == 0) {
                //high bit clear
                o2 |= (byte) (secondByte >> 4 ^ 0);
            } else {
                //high bit set, clear the sign extended bits
                o2 |= (byte) (secondByte >> 4 ^ 0xf0);
            }

            //now finish them
            resultBytes[currentPosition] = encodeTable[o1];
            resultBytes[currentPosition + 1] = encodeTable[o2];
            // The second leftover byte's low 4 bits fill the top of the third index, followed by
            // one '='.
            resultBytes[currentPosition + 2] = encodeTable[o3 << 2];
            resultBytes[currentPosition + 3] = '=';
        }

        if (breakLine && lineSeparatorNumber < numberOfLineSeparators) {
            // Adds the closing separator when the last line ended short of 76 characters.
            System.arraycopy(lineSeparator, 0, resultBytes, resultLength - lineSeparator.length, lineSeparator.length);
        }

        return resultBytes;
    }
}
