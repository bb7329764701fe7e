// Stand-in for the phone's hardware decoders under Robolectric (a device, not rebuilt): the video
// decoders only take and count each frame, since drawing it is the screen's work; the G.711
// decoder turns mu-law bytes into 16-bit little-endian PCM with the project's own G711UCodec.
package com.beltavo.android;

import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class DeviceDecoders {
    /** Counts the frames and bytes that one video decoder took. */
    public static final class VideoDecoder implements ShadowMediaCodec.CodecConfig.Codec {
        public volatile int frames;
        public volatile long bytes;

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            bytes += in.remaining();
            frames++;
        }
    }

    public final VideoDecoder avc = new VideoDecoder();
    public final VideoDecoder hevc = new VideoDecoder();

    /** Registers a decoder for video/avc, video/hevc and audio/g711-mlaw. */
    public static DeviceDecoders register() {
        DeviceDecoders decoders = new DeviceDecoders();
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 16, decoders.avc));
        ShadowMediaCodec.addDecoder("video/hevc", new ShadowMediaCodec.CodecConfig(1 << 20, 16, decoders.hevc));
        ShadowMediaCodec.addDecoder("audio/g711-mlaw", new ShadowMediaCodec.CodecConfig(8192, 16384, (in, out) -> {
            byte[] law = new byte[in.remaining()];
            in.get(law);
            short[] pcm = new short[law.length];
            new G711UCodec().decode(pcm, law, law.length, 0);
            out.order(ByteOrder.LITTLE_ENDIAN);
            for (short sample : pcm) {
                out.putShort(sample);
            }
        }));
        return decoders;
    }
}
