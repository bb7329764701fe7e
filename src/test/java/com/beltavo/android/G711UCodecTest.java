/*
 * Checks G711UCodec's mu-law round trip over every 16-bit sample. Each decoded value keeps the
 * sample's sign or is zero, never exceeds the sample's magnitude, and sits within the step that
 * runs up to the next decoded level.
 */
package com.beltavo.android;

import static org.junit.Assert.assertTrue;

import java.util.TreeSet;

import org.junit.Test;

public class G711UCodecTest {
    @Test
    public void everySampleComesBackWithinItsStepAndWithItsSign() {
        G711UCodec codec = new G711UCodec();
        short[] samples = new short[65536];
        for (int index = 0; index < samples.length; index++) {
            // Index 0 becomes -32768 and index 65535 becomes 32767, so every short appears once.
            samples[index] = (short) (index - 32768);
        }
        byte[] codes = new byte[samples.length];
        codec.encode(samples, samples.length, codes, 0);
        short[] decoded = new short[samples.length];
        codec.decode(decoded, codes, codes.length, 0);

        // A code's step reaches up to the next larger magnitude that a code decodes to, and the
        // last one up to full scale.
        short[] levels = new short[256];
        byte[] allCodes = new byte[256];
        for (int code = 0; code < 256; code++) {
            allCodes[code] = (byte) code;
        }
        codec.decode(levels, allCodes, 256, 0);
        TreeSet<Integer> magnitudes = new TreeSet<>();
        for (short level : levels) {
            magnitudes.add(Math.abs((int) level));
        }
        // 32768 closes the top step, so higher() finds an end even for the largest decoded
        // magnitude.
        magnitudes.add(32768);

        for (int index = 0; index < samples.length; index++) {
            int sample = samples[index], back = decoded[index];
            String at = "sample " + sample + " came back as " + back;
            assertTrue(at, back == 0 || (back > 0) == (sample > 0));
            int stepEnd = magnitudes.higher(Math.abs(back));
            assertTrue(at, Math.abs(back) <= Math.abs(sample) && Math.abs(sample) <= stepEnd);
        }
    }
}
