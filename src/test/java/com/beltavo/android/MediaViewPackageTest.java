/*
 * Tests the module through React Native's entry points: the package's managers build the views,
 * and props go through Example.set as JavaScript would send them. Image tests check the icon or
 * picture shown and the layout size, video tests feed NAL units and read the decoder counters, and
 * audio tests listen to AudioTrack output. @Before registers fresh decoders, and @After turns
 * audio off and destroys the surface of any video view a test made, so its workers stop.
 */
package com.beltavo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioTrack;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** The module as an app joins it: the package's managers make the views, options set as JavaScript does. */
@RunWith(RobolectricTestRunner.class)
public class MediaViewPackageTest {
    /**
     * An H.264 SPS (type 7, from 0x67 & 0x1f) behind a 4-byte start code; the AVC decoder takes
     * nothing until one arrives.
     */
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x64, 0x00, 0x0a};
    /**
     * The first byte 0x40 gives H.265 NAL type 32, a VPS, whose arrival routes frames to the HEVC
     * decoder.
     */
    private static final byte[] VPS = {0, 0, 0, 1, 0x40, 0x01, 0x0c};
    /**
     * 0x41 is an H.264 non-IDR slice (type 1), which on its own neither starts the decoder nor
     * picks a codec.
     */
    private static final byte[] SLICE = {0, 0, 0, 1, 0x41, (byte) 0x9a, 0x02, 0x03, 0x04};
    /** Base64 cut short, one character past a whole group: Android's decoder refuses it. */
    private static final String NOT_BASE64 = encode(SPS).substring(0, 9);

    private final Application app = RuntimeEnvironment.getApplication();
    private final ReactApplicationContext reactContext = new ReactApplicationContext(app);
    private final ThemedReactContext context = new ThemedReactContext(reactContext, app, null, -1);
    private final Map<String, ViewManager> managers = new HashMap<>();
    /**
     * A new counter object is made for each test, so counts start at zero.
     */
    private DeviceDecoders decoders;
    /**
     * Only video tests set this, and endWorkers stops the view when it is non-null.
     */
    private SurfaceActivity video;
    /**
     * The same surface is passed to a test's callbacks and to endWorkers, which destroys it.
     */
    private final SurfaceTexture surface = new SurfaceTexture(0);

    @Before
    public void register() {
        decoders = DeviceDecoders.register();
        for (ViewManager manager : new MediaViewPackage().createViewManagers(reactContext)) {
            managers.put(manager.getName(), manager);
        }
    }

    @After
    public void endWorkers() {
        if (video != null) {
            set(video, "audio", 0.0);
            video.onSurfaceTextureDestroyed(surface);
        }
    }

    @Test
    public void packageHandsBothViewsToReactNative() {
        assertEquals(Set.of("ImageView", "VideoView"), managers.keySet());
        assertTrue(managers.get("ImageView").createView(1, context, null, null, null) instanceof ImageView);
        assertTrue(managers.get("VideoView").createView(2, context, null, null, null) instanceof SurfaceActivity);
    }

    @Test
    public void imageViewShowsPlaceholderThenPicture() {
        ImageView view = image();
        // With no source yet, the view shows R.mipmap.icon centred at 100x100.
        assertShows(view, R.mipmap.icon, ImageView.ScaleType.CENTER, 100, 100);

        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        set(view, "source", Base64.getEncoder().encodeToString(png.toByteArray()), "width", 300.0, "height", 200.0, "index", 0.0);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
        assertEquals(ImageView.ScaleType.FIT_CENTER, view.getScaleType());
        assertEquals(300, view.getLayoutParams().width);
        assertEquals(200, view.getLayoutParams().height);
    }

    @Test
    public void placeholderSourcesPickIconByTheSmallerSide() {
        // Each row lists a source name, width, height and the expected icon, and the smaller side
        // decides the icon. Smaller sides of 120 give icon3x3, 121 and 220 give icon2x2, and 221
        // gives icon, whatever the name.
        Object[][] cases = {
                {"image1x1", 500.0, 120.0, R.mipmap.icon3x3},
                {"image2x2", 121.0, 500.0, R.mipmap.icon2x2},
                {"image1x1", 220.0, 220.0, R.mipmap.icon2x2},
                {"image2x2", 221.0, 400.0, R.mipmap.icon},
        };
        for (Object[] c : cases) {
            ImageView view = image();
            set(view, "source", c[0], "width", c[1], "height", c[2], "index", 0.0);
            // Placeholders keep the 100x100 layout and CENTER scale, whatever width and height are
            // passed.
            assertShows(view, (Integer) c[3], ImageView.ScaleType.CENTER, 100, 100);
        }
    }

    @Test
    public void sourcesThatAreNoPictureLeaveTheView() {
        // These four sources carry no picture: empty, plain text, a video slice and truncated
        // Base64. Each must leave the placeholder showing.
        String[] sources = {"", Base64.getEncoder().encodeToString("no picture here".getBytes()),
                Base64.getEncoder().encodeToString(SLICE), NOT_BASE64};
        for (String source : sources) {
            ImageView view = image();
            set(view, "source", source, "width", 300.0, "height", 200.0, "index", 0.0);
            assertShows(view, R.mipmap.icon, ImageView.ScaleType.CENTER, 100, 100);
        }
    }

    @Test
    public void framesReachTheDecoderOnlyAfterTheFirstSps() {
        video = video();
        video.onSurfaceTextureAvailable(surface, 640, 480);
        // Only the SPS and the slice after it should arrive. The first slice precedes any SPS,
        // NOT_BASE64 does not decode, and "image1x1" is not taken.
        for (String frame : new String[] {encode(SLICE), NOT_BASE64, encode(SPS), "image1x1", encode(SLICE)}) {
            set(video, "source", frame);
        }
        await(() -> decoders.avc.frames >= 2);
        // Waiting for two and then asserting exactly two catches any extra frame during await's
        // trailing 200 ms.
        assertEquals(2, decoders.avc.frames);
        // Byte counts include each start code: 8 + 9 = 17.
        assertEquals(SPS.length + SLICE.length, decoders.avc.bytes);
    }

    @Test
    public void framesAfterAVpsGoToTheHevcDecoder() {
        video = video();
        video.onSurfaceTextureAvailable(surface, 640, 480);
        set(video, "source", encode(VPS));
        set(video, "source", encode(SLICE));
        await(() -> decoders.hevc.frames >= 2);
        assertEquals(VPS.length + SLICE.length, decoders.hevc.bytes);
        // The HEVC frames never reach the AVC decoder.
        assertEquals(0, decoders.avc.frames);
    }

    @Test
    public void pastThirtyWaitingFramesAreDroppedUntilAnSps() throws Exception {
        video = video();
        video.onSurfaceTextureAvailable(surface, 640, 480);
        set(video, "source", encode(SPS));
        // The SPS must be taken first so that the slices after it are admitted.
        await(() -> decoders.avc.frames == 1);
        for (int frame = 0; frame < 40; frame++) {
            set(video, "source", encode(SLICE)); // the decoder takes one per 60 ms: at most 31 wait
        }
        Example.settle(() -> decoders.avc.frames);
        int taken = decoders.avc.frames;
        // One SPS plus 40 slices would make 41, so a lower count shows that waiting frames were
        // dropped.
        assertTrue(taken < 41);

        set(video, "source", encode(SLICE)); // dropped: no SPS since the overflow
        set(video, "source", NOT_BASE64);
        set(video, "source", encode(SPS));
        set(video, "source", encode(SLICE));
        await(() -> decoders.avc.frames >= taken + 2);
        // Only the fresh SPS and the slice behind it count: the first slice is dropped and
        // NOT_BASE64 never decodes.
        assertEquals(taken + 2, decoders.avc.frames);
    }

    @Test
    public void captureSavesTheDrawnFrame() throws Exception {
        video = video();
        // The 64x48 size shows up as the saved PNG's width below.
        video.onSurfaceTextureAvailable(surface, 64, 48);
        File snapshot = new File(app.getFilesDir(), "SnapShot.png");
        set(video, "capture", 1.0);
        // Capture before any frame is drawn writes nothing.
        assertFalse(snapshot.exists());

        // Attaching, laying out and reporting an update give the view a drawn frame.
        video.setSurfaceTexture(surface);
        video.layout(0, 0, 64, 48);
        video.onSurfaceTextureUpdated(surface);
        set(video, "capture", 1.0);
        // The file is read straight after set returns, so capture has finished writing by then.
        byte[] png = Files.readAllBytes(snapshot.toPath());
        assertEquals(64, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    }

    @Test
    public void audioPlaysItsPcmUntilTurnedOff() {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        AtomicReference<AudioTrack> playing = new AtomicReference<>();
        // Each PCM chunk and its track are recorded, and the lock keeps the audio thread's writes
        // apart from the test's reads.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            playing.set(track);
            synchronized (played) {
                played.write(bytes, 0, bytes.length);
            }
        });
        video = video();
        byte[] chunk = new byte[160];
        // index * 7 wraps through the byte range, giving 160 varied mu-law codes.
        for (int index = 0; index < chunk.length; index++) {
            chunk[index] = (byte) (index * 7);
        }
        set(video, "audio", 1.0);
        set(video, "audioSource", NOT_BASE64);
        for (int sent = 0; sent < 3; sent++) {
            set(video, "audioSource", encode(chunk));
        }
        // 320 PCM bytes are one chunk, since each of the 160 mu-law bytes decodes to a 2-byte
        // sample.
        await(() -> played.size() >= 320);
        set(video, "audio", 0.0);
        int playedWhenOff;
        synchronized (played) {
            playedWhenOff = played.size();
        }
        set(video, "audioSource", encode(chunk));
        set(video, "audioSource", encode(chunk));
        // This gives leftover work 200 ms to show up before checking that nothing more played.
        sleep(200);
        assertEquals(playedWhenOff, played.size());
        // Turning audio off leaves the track that played in STATE_UNINITIALIZED, as a released
        // AudioTrack is.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, playing.get().getState());

        short[] pcm = new short[160];
        new G711UCodec().decode(pcm, chunk, 160, 0);
        ByteBuffer expected = ByteBuffer.allocate(320).order(ByteOrder.LITTLE_ENDIAN);
        expected.asShortBuffer().put(pcm);
        byte[] first = new byte[320];
        System.arraycopy(played.toByteArray(), 0, first, 0, 320);
        // The first 320 bytes must equal the chunk decoded by G711UCodec as little-endian 16-bit
        // samples, so NOT_BASE64 added nothing ahead of it.
        assertArrayEquals(expected.array(), first);
    }

    @Test
    public void audioStartsAgainAfterTheDeviceRefusedItsDecoder() {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.write(bytes, 0, bytes.length));
        // This registers a mu-law decoder that throws when configured, so the first attempt to
        // turn audio on fails at the device.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_G711_MLAW, new ShadowMediaCodec.CodecConfig(8192, 16384,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        throw new IllegalStateException("no decoder free");
                    }
                }));
        video = video();
        set(video, "audio", 1.0);

        // Working decoders are registered again, and turning audio on a second time must bring
        // playback back.
        DeviceDecoders.register();
        set(video, "audio", 1.0);
        set(video, "audioSource", encode(new byte[160]));
        set(video, "audioSource", encode(new byte[160]));
        await(() -> played.size() >= 320);
        // await's trailing wait makes this the settled total, not a passing count.
        assertEquals(320, played.size());
    }

    private ImageView image() {
        return (ImageView) managers.get("ImageView").createView(1, context, null, null, null);
    }

    private SurfaceActivity video() {
        return (SurfaceActivity) managers.get("VideoView").createView(2, context, null, null, null);
    }

    private void set(View view, Object... options) {
        // Any view that is not an ImageView goes to the VideoView manager.
        Example.set(managers.get(view instanceof ImageView ? "ImageView" : "VideoView"), view, options);
    }

    private static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static void assertShows(ImageView view, int icon, ImageView.ScaleType scaleType, int width, int height) {
        // Robolectric's shadow gives the resource id the drawable was made from, which identifies
        // the icon.
        assertEquals(icon, shadowOf(view.getDrawable()).getCreatedFromResId());
        assertEquals(scaleType, view.getScaleType());
        assertEquals(width, view.getLayoutParams().width);
        assertEquals(height, view.getLayoutParams().height);
    }

    /** Waits for the worker threads, then a few of their passes more so that nothing else follows. */
    private static void await(BooleanSupplier done) {
        // This polls every 10 ms for about 5 s and does not fail on timeout, leaving the
        // assertions that follow to report.
        for (int waited = 0; waited < 5000 && !done.getAsBoolean(); waited += 10) {
            sleep(10);
        }
        // The extra 200 ms lets surplus output appear, so exact-count assertions after await can
        // catch too many.
        sleep(200);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The checked exception is rethrown unchecked so that tests and lambdas can call sleep
            // without throws clauses.
            throw new RuntimeException(e);
        }
    }
}
