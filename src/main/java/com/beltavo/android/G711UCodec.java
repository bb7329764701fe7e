/*
 * Converts 16-bit linear PCM samples to 8-bit mu-law codes and back using lookup tables only. The
 * static initializer fills both tables once, when the class loads. After that, encode and decode
 * just index the tables, so instances hold no state of their own.
 */
package com.beltavo.android;

public class G711UCodec {
    private static byte[] table13to8 = new byte[8192];
    private static short[] table8to16;

    // Builds the mu-law lookup tables: 13-bit linear -> 8-bit code and 8-bit code -> 16-bit linear
    static {
        table8to16 = new short[256];
        int step = 1;
        int codeBase = 0;
        int level = 0;
        // Each pass fills one segment of 16 codes, each code spanning step slots, and step doubles
        // from 1 to 128. Step 1 covers slots 0..15 and step 128 covers slots 2032..4079, and every
        // slot is mirrored onto 8191-slot for negative input.
        while (step <= 128) {
            int segmentStart = (step << 4) - 16;
            int position = segmentStart;
            int index = 0;
            while (index < 16) {
                int value = codeBase + index;
                byte positiveCode = (byte) (value ^ 127);
                byte negativeCode = (byte) ((value ^ 127) + 128);
                value = position + step;
                for (int slot = position; slot < value; slot++) {
                    table13to8[slot] = positiveCode;
                    table13to8[8191 - slot] = negativeCode;
                }
                index++;
                position = value;
            }
            step <<= 1;
            codeBase += 16;
        }
        // Slots 4080..4111 lie beyond the last segment: the top ones keep code 0 (largest
        // positive), the bottom ones (samples -32768..-32641) get the largest negative code.
        java.util.Arrays.fill(table13to8, 4096, 4112, (byte) 128);
        for (step = 0; step <= 7; step++) {
            codeBase = step << 4;
            level = 0;
            while (level < 16) {
                // Example: step 1, level 0 gives linear 32-16=16, stored <<3 as 128 at code
                // 16^127=111 and as (short)(65536-128)=-128 at code 239.
                int linear = (level + 16) << step;
                linear -= 16;
                table8to16[codeBase ^ 127] = (short) (linear << 3);
                table8to16[(codeBase ^ 127) + 128] = (short) (65536 - (linear << 3));
                level++;
                codeBase++;
            }
        }
    }

    public int encode(short[] samples, int count, byte[] output, int offset) {
        for (int index = 0; index < count; index++) {
            // The arithmetic shift keeps the sign, so after masking, negative samples index the
            // upper half of the table. The output array must hold offset+count bytes.
            output[offset] = table13to8[(samples[index] >> 3) & 8191];
            offset++;
        }
        return count;
    }

    public int decode(short[] samples, byte[] input, int count, int offset) {
        for (int index = 0; index < count; index++) {
            // Masking turns the signed byte into an index from 0 to 255.
            samples[index] = table8to16[input[offset] & 255];
            offset++;
        }
        return count;
    }
}
