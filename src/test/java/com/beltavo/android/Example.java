/*
 * Drives the whole module under Robolectric as a runnable demo. It takes the package's two
 * managers and feeds an image to the image view. It then splits an Annex B stream into NAL units
 * sent one by one to the video view and streams mu-law audio in 160-byte chunks. After waiting for
 * the decoders and audio to go quiet, it draws a frame, asks for a capture and prints what was
 * decoded, played and saved. Every prop goes through set, and settle polls a counter until it
 * stops moving.
 */
package com.beltavo.android;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

/**
 * Plays React Native's and the screen's part around the module: `mvn test -Dtest=Example`, with
 * -Dimage=, -Dvideo= (H.264 or H.265 Annex B) and -Daudio= (raw mu-law, 8 kHz) to use other files.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // These decoders handle AVC, HEVC and mu-law audio, and the printout at the end reads
        // their avc and hevc frame and byte counters.
        DeviceDecoders decoders = DeviceDecoders.register();
        AtomicLong played = new AtomicLong();
        // This adds up every PCM byte handed to any AudioTrack, so settle can see when audio stops
        // flowing.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.addAndGet(bytes.length));

        Application app = RuntimeEnvironment.getApplication();
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        ThemedReactContext context = new ThemedReactContext(reactContext, app, null, -1);
        ViewManager imageManager = null, videoManager = null;
        // Each manager is picked by the name JavaScript uses, so the list's order is irrelevant.
        for (ViewManager manager : new MediaViewPackage().createViewManagers(reactContext)) {
            if (manager.getName().equals("ImageView")) imageManager = manager;
            if (manager.getName().equals("VideoView")) videoManager = manager;
        }

        ImageView image = (ImageView) imageManager.createView(1, context, null, null, null);
        set(imageManager, image, "source", read("image", "example/picture.png"),
                "width", 300.0, "height", 200.0, "index", 0.0);
        BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
        System.out.println("ImageView: bitmap " + drawable.getBitmap().getWidth() + "x" + drawable.getBitmap().getHeight()
                + ", " + image.getScaleType() + ", layout " + image.getLayoutParams().width + "x" + image.getLayoutParams().height);

        // The video view is made like the image view, and its surface callbacks are then called by
        // hand as the screen would call them.
        SurfaceActivity video = (SurfaceActivity) videoManager.createView(2, context, null, null, null);
        SurfaceTexture surface = new SurfaceTexture(0);
        video.onSurfaceTextureAvailable(surface, 640, 480);
        byte[] stream = Base64.getDecoder().decode(read("video", "example/video.h264"));
        int start = 0;
        // The stream is cut before each 4-byte start code 00 00 00 01 and at its end, so each
        // piece sent begins with its start code. For example, 00 00 00 01 67 .. 00 00 00 01 41 ..
        // yields two pieces split at the second code. Starting at 1 keeps the first start code in
        // the first piece, and at + 4 keeps the four reads inside the array.
        for (int at = 1; at <= stream.length; at++) {
            if (at == stream.length || (at + 4 <= stream.length && stream[at] == 0 && stream[at + 1] == 0
                    && stream[at + 2] == 0 && stream[at + 3] == 1)) {
                set(videoManager, video, "source", Base64.getEncoder().encodeToString(Arrays.copyOfRange(stream, start, at)));
                // The next piece begins at the start code just found.
                start = at;
                // Pacing matters because the view drops waiting frames past thirty until the next
                // SPS, so sending the stream in one burst could lose frames.
                Thread.sleep(70);
            }
        }

        set(videoManager, video, "audio", 1.0);
        // Audio is turned on just above because the tests show chunks sent while it is off are
        // never played.
        byte[] sound = Base64.getDecoder().decode(read("audio", "example/audio.ul"));
        // Each 160-byte chunk of 8 kHz mu-law is 20 ms of sound at one byte per sample, which
        // matches the 20 ms sleep.
        for (int at = 0; at < sound.length; at += 160) {
            set(videoManager, video, "audioSource",
                    Base64.getEncoder().encodeToString(Arrays.copyOfRange(sound, at, Math.min(at + 160, sound.length))));
            Thread.sleep(20);
        }
        // This sums both frame counters and the played bytes, and once the sum holds still for 300
        // ms the workers are taken to be done.
        settle(() -> decoders.avc.frames + decoders.hevc.frames + played.get());

        // Attaching the surface, laying out 640x480 and reporting an updated frame gives capture a
        // drawn frame to save; without these steps, capture writes no file.
        video.setSurfaceTexture(surface);
        video.layout(0, 0, 640, 480);
        video.onSurfaceTextureUpdated(surface);
        set(videoManager, video, "capture", 1.0);
        set(videoManager, video, "audio", 0.0);
        // Destroying the surface once audio is off ends the view's work, as the test suite's
        // @After does.
        video.onSurfaceTextureDestroyed(surface);

        System.out.println("VideoView: video/avc took " + decoders.avc.frames + " frames, " + decoders.avc.bytes + " bytes");
        System.out.println("VideoView: video/hevc took " + decoders.hevc.frames + " frames, " + decoders.hevc.bytes + " bytes");
        System.out.println("VideoView: AudioTrack played " + played.get() + " PCM bytes");
        // Capture writes SnapShot.png into the app's files directory, and File.length() prints 0
        // if no file was written.
        File snapshot = new File(app.getFilesDir(), "SnapShot.png");
        System.out.println("VideoView: " + snapshot + " " + snapshot.length() + " bytes");
    }

    /** Sets the options prop as JavaScript does. */
    static void set(ViewManager manager, View view, Object... options) {
        // Props travel inside one "options" map built from alternating keys and values, so set(m,
        // v, "width", 300.0) sends {options: {width: 300.0}}. Numbers are doubles, as JavaScript
        // numbers arrive.
        ViewManagerPropertyUpdater.updateProps(manager, view,
                new ReactStylesDiffMap(JavaOnlyMap.of("options", JavaOnlyMap.of(options))));
    }

    /** The Base64 of the file named by the system property, else of the sample file. */
    static String read(String property, String sample) throws Exception {
        // When the property is set, its value is a file path that replaces the sample path, and
        // the file is read whole into memory.
        return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(System.getProperty(property, sample))));
    }

    /** Waits until the worker threads have taken everything: the value stays still for 300 ms. */
    static void settle(LongSupplier value) throws InterruptedException {
        // -1 differs from any first reading of a non-negative counter, so the loop sleeps at least
        // once.
        long last = -1;
        while (value.getAsLong() != last) {
            // The loop returns at least 300 ms after the last change, and never returns while the
            // value keeps moving.
            last = value.getAsLong();
            Thread.sleep(300);
        }
    }
}
