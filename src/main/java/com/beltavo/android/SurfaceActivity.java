/*
 * Shows a live H.264 or H.265 stream and plays G.711 µ-law audio, both arriving as Base64 text
 * chunks pushed in by setFrame and setAudioSource. Each medium has a bounded concurrent queue, a
 * MediaCodec and a background thread that polls the queue, feeds the codec and renders the output:
 * video goes to a Surface built on this view's SurfaceTexture, audio to an AudioTrack. The video
 * decoder and thread exist only between onSurfaceTextureAvailable and onSurfaceTextureDestroyed,
 * while audio is started and stopped by setAudio. mlock and alock make sure a codec is never
 * released while its thread is using it. Each texture update keeps a bitmap that setCapture can
 * save as a PNG.
 */
package com.beltavo.android;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Base64;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A TextureView that is its own SurfaceTextureListener, so the decoders follow the lifetime of its
 * surface.
 */
public class SurfaceActivity extends TextureView implements TextureView.SurfaceTextureListener{

    /**
     * Volatile because the decoder threads read these in their loop conditions while UI-thread
     * callbacks release them and set them to null.
     */
    private volatile MediaCodec m_codec,a_codec;
    private PlayerThread mPlayer;
    private AudioThread aPlayer;
    private SurfaceTexture surfaceTexture;
    private int surfaceWidth,surfaceHeight;
    private Context appContext;
    private Bitmap bmp;
    /**
     * Filled on the caller's thread by setFrame and drained by PlayerThread.
     */
    private ConcurrentLinkedQueue<String> videoQueue = new ConcurrentLinkedQueue<String>();
    private volatile boolean stopVideo = true;
    /**
     * MIME type the video decoder is currently set up for; PlayerThread changes it when a
     * parameter set of the other format arrives.
     */
    private String codec = "video/avc";
    /**
     * Time of the last frame PlayerThread took, used to space frames at least 60 ms apart.
     */
    private long time = System.currentTimeMillis();
    /**
     * Held by PlayerThread while it uses m_codec and by onSurfaceTextureDestroyed while it
     * releases it.
     */
    private Lock mlock = new ReentrantLock(); // for synchronizing
    /**
     * Set when the video queue passes 30 entries; cleared by checkIFrame when a parameter set
     * arrives.
     */
    private boolean queueFull = false;

    // for audio; concurrent, as setAudioSource offers while AudioThread polls
    private Queue<String> audioQueue = new ConcurrentLinkedQueue<String>();
    private volatile boolean stopAudio = true;
    private Lock alock = new ReentrantLock(); // for synchronizing
    /**
     * Wait for a free codec input buffer, in microseconds; a short wait keeps each loop turn quick
     * and a chunk is skipped if no buffer comes free.
     */
    private static final int TIMEOUT_US = 100;
    private static final int CHANNEL_COUNT = 1;
    private static final int SAMPLE_RATE = 8000;

    public SurfaceActivity(Context context){
        super(context);
        appContext = context;
        setSurfaceTextureListener(this);

    }

    /**
     * Adds one Base64 video chunk unless the queue is over its limit. For example, with 31 chunks
     * queued the next one sets queueFull and is itself dropped; from then on only a chunk that
     * checkIFrame accepts is queued, so decoding resumes at a parameter set.
     */
    public void setFrame(String data) {
        System.out.println("************************decoder set source ************************ " + queueFull);
        if(data != null){
            if(videoQueue.size() > 30)
                queueFull = true;
            // once the queue overflowed, frames are dropped until the next key frame
            else if(!queueFull || checkIFrame(data)) {
                try {
                    videoQueue.offer(data);
                } catch (Exception ex) {
                    System.out.println("Exception while adding data to queue");
                }
            }
        }
    }

    /**
     * Saves the most recent rendered frame when ctrl is 1; nothing happens before the first
     * texture update.
     */
    public void setCapture(Integer ctrl) {
        if (ctrl == 1) {
            if(bmp != null) {
                System.out.println("************************ capture screen ************************ ");
                saveToApp(bmp);
            }
        }
    }

    /**
     * With 1, creates and starts a µ-law decoder at 8000 Hz mono and its AudioThread, but only if
     * no audio decoder exists yet. With 0, it stops audio under alock so AudioThread cannot be
     * inside a codec call while the decoder is released.
     */
    public void setAudio(Integer ctrl){
        if (ctrl == 1) {
            if(a_codec == null) {
                System.out.println("************************configure audio decoder ************************");
                try {
                    MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_G711_MLAW, SAMPLE_RATE, CHANNEL_COUNT);
                    try {
                        a_codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_G711_MLAW);
                        if (a_codec != null){
                            a_codec.configure(format, null, null, 0);
                            a_codec.start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A codec that could not be configured or started is not used.
                        if (a_codec != null) {
                            a_codec.release();
                            a_codec = null;
                        }
                    }

                    // The thread is started only for a working codec, because AudioThread reads
                    // a_codec's buffers as soon as it runs.
                    if (a_codec != null) {
                        stopAudio = false;
                        aPlayer = new AudioThread();
                        aPlayer.start();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }else if(ctrl == 0) {
            if(!stopAudio) {
                alock.lock();
                audioQueue.clear();
                releaseAudio();
                // Setting stopAudio ends AudioThread's loop, and the thread then releases its
                // AudioTrack.
                stopAudio = true;
                alock.unlock();
            }
        }
    }

    /**
     * Chunks that arrive while 30 or more are queued are dropped; unlike video there is no wait
     * for a key frame.
     */
    public void setAudioSource(String data) {
        if(data != null){
            if(audioQueue.size() < 30) {
                try {
                    audioQueue.offer(data);
                }catch (Exception ex) {
                    System.out.println("Exception while adding data to queue");
                }
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        System.out.println("************************decoder available ************************ " + width + " " + height);
        surfaceTexture = surface;
        surfaceWidth = width;
        surfaceHeight = height;
        try {
            configMediaDecoder(surfaceTexture, surfaceWidth, surfaceHeight, "video/avc");
            if (m_codec != null) {
                stopVideo = false;
                mPlayer = new PlayerThread();
                mPlayer.start();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        System.out.println("************************ decoder destroyed  ************************ ");
        mlock.lock();
        videoQueue.clear();
        releaseVideo();
        stopVideo = true;
        mlock.unlock();

        alock.lock();
        audioQueue.clear();
        releaseAudio();
        stopAudio = true;
        alock.unlock();

        // Returning true lets TextureView release the SurfaceTexture, which nothing here uses again.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        // Copies the current frame for setCapture, so the saved image is always the latest one
        // shown.
        bmp = getBitmap();
    }

    /**
     * Returns true only for a chunk that starts with the 00 00 00 01 start code and whose first
     * NAL unit is an H.264 sequence parameter set or an H.265 video parameter set, and clears
     * queueFull in those cases. For example, header byte 0x67 gives 0x67 & 0x1F = 7 (SPS); byte
     * 0x40 gives 0 in the H.264 reading but (0x40 >> 1) & 0x3F = 32 (VPS).
     */
    private boolean checkIFrame(String data) {
        boolean valid = false;
        if(data != null) {
            byte[] dataBytes;
            try {
                dataBytes = Base64.decode(data, Base64.DEFAULT);
            } catch (IllegalArgumentException ex) {
                // text that is not Base64 is no key frame
                return valid;
            }
            if (dataBytes[0] == (byte) 0 && dataBytes[1] == (byte) 0
                    && dataBytes[2] == (byte) 0 && dataBytes[3] == (byte) 1) {

                // The byte after the four-byte start code is the NAL unit header.
                int typeNALuByte = byteToUnsignedInt(dataBytes[4]);
                int nal_unit_type = typeNALuByte & 0x1F;
                System.out.println("********************************* check I frame " + nal_unit_type + " " + stopVideo);
                if (nal_unit_type == 1) { // coded slice of a non-IDR picture
                    return valid;
                } else if (nal_unit_type == 7) { // H.264 sequence parameter set
                    queueFull = false;
                    valid = true;
                    return valid;
                }else {
                    // H.265 video parameter set
                    int hevc_nal_unit_type = (typeNALuByte >> 1) & 0x3F;
                    if (hevc_nal_unit_type == 32) {
                        queueFull = false;
                        valid = true;
                        return valid;
                    }
                }
            }
        }
        return valid;
    }

    /**
     * Prints each encoder that supports mime, with its name and whether it handles a 2592x1944
     * frame.
     */
    private void selectCodec(String mime) {
        // log the encoders supporting the given type
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] codecInfos = codecList.getCodecInfos();
        for (int i =0; i < codecInfos.length; i++) {
            MediaCodecInfo codecInfo = codecInfos[i];
            if (codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                for (int index = 0; index < types.length; index++) {
                    if (types[index].equalsIgnoreCase(mime)) {
                        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mime);
                        MediaCodecInfo.VideoCapabilities vc =  capabilities.getVideoCapabilities();
                        System.out.println("******************* decoder info " + codecInfo.getName() + " " + types[index] + " " + vc.isSizeSupported(2592, 1944));
                    }
                }
            }
        }
    }

    /**
     * Stops and releases the video decoder, then nulls it so PlayerThread's loop condition ends
     * the thread.
     */
    private void releaseVideo() {
        if(m_codec != null) {
            try {
                m_codec.stop();
                m_codec.release();
                m_codec = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as releaseVideo, for the audio decoder and AudioThread.
     */
    private void releaseAudio(){
        if (a_codec != null) {
            try {
                a_codec.stop();
                a_codec.release();
                a_codec = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the bitmap to SnapShot.png in the app's private files directory, replacing any
     * earlier snapshot; errors are only printed.
     */
    private void saveToApp(Bitmap image) {
        ContextWrapper cw = new ContextWrapper(appContext);
        File directory = cw.getFilesDir();
        File path = new File(directory, "");
        if(!path.exists()) {
            path.mkdir();
        }

        path = new File(path, "SnapShot.png");
        System.out.println("************************ save path ************************ " + path);

        FileOutputStream outStream;
        try {
            outStream = new FileOutputStream(path);
            // PNG is lossless, so the quality value 100 has no effect on the result.
            image.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.close();
        } catch (Exception e) {
            System.out.println("SAVE_IMAGE"+e.getMessage());
        }
    }

    /**
     * Decodes queued µ-law chunks one at a time and writes the PCM output to a streaming
     * AudioTrack; the loop ends when stopAudio is set or a_codec becomes null.
     */
    private class AudioThread extends Thread {
        public AudioThread(){
            System.out.println(" media codec audio decoder thread started");
        }

        @Override
        public void run() {
            byte[] audio = null;

            // The input buffer array is fetched once; the output array is fetched again whenever
            // the codec reports INFO_OUTPUT_BUFFERS_CHANGED.
            ByteBuffer[] inputBuffers = a_codec.getInputBuffers();
            ByteBuffer[] outputBuffers = a_codec.getOutputBuffers();
            int minBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC,
                        SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
                        AudioTrack.MODE_STREAM);
            track.play(); // Get the track ready for playback

            while (!Thread.interrupted() && !stopAudio && a_codec != null){

                if(!audioQueue.isEmpty() ) {
                    System.out.println("********************************* audio - decoder start ************************ " + audioQueue.size());
                    String data = audioQueue.poll();

                    if(data != null) {
                        try {
                            audio = Base64.decode(data, Base64.DEFAULT);
                        } catch (IllegalArgumentException ex) {
                            // a chunk that is not Base64 is dropped
                            continue;
                        }

                        // Taken before each codec call so setAudio(0) and
                        // onSurfaceTextureDestroyed cannot release the codec in the middle of a
                        // call.
                        alock.lock();
                        try {
                            //get input buffer index
                            final int inputBufferIndex = a_codec.dequeueInputBuffer(TIMEOUT_US);

                            if (inputBufferIndex >= 0) {
                                // fill inputBuffers[inputBufferIndex] with valid data
                                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                                inputBuffer.put(audio, 0, audio.length);
                                // Presentation time and flags are 0, because the chunks are played
                                // in arrival order and the timestamps are not used.
                                a_codec.queueInputBuffer(inputBufferIndex, 0, audio.length, 0, 0);
                            }

                            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                            // A timeout of 0 returns at once, so output is collected at most once
                            // per chunk fed in.
                            int outputBufferIndex = a_codec.dequeueOutputBuffer(info, 0);
                            switch (outputBufferIndex) {
                                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                    MediaFormat outputFormat = a_codec.getOutputFormat();
                                    System.out.println("New format " + outputFormat);
                                    // The track's rate follows the sample rate the decoder
                                    // reports, in case it differs from the 8000 Hz that was
                                    // configured.
                                    track.setPlaybackRate(outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));

                                    break;
                                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                    System.out.println("INFO_OUTPUT_BUFFERS_CHANGED");
                                    outputBuffers = a_codec.getOutputBuffers();
                                    break;
                                case MediaCodec.INFO_TRY_AGAIN_LATER:
                                    System.out.println("dequeueOutputBuffer timed out!");
                                    break;
                                default:
                                    ByteBuffer buffer = outputBuffers[outputBufferIndex];
                                    System.out.println("audio decoder output buffer, " + buffer);
                                    // Only info.size bytes are valid output, so that many are
                                    // copied and written to the track.
                                    final byte[] chunk = new byte[info.size];
                                    buffer.get(chunk); // Read the buffer all at once
                                    buffer.clear(); // reset the buffer before it is handed back to the codec
                                    track.write(chunk, 0, info.size);
                                    a_codec.releaseOutputBuffer(outputBufferIndex, false);
                            }
                        }catch(Exception ex) {
                            System.out.println("*********************** audio decoder exception error *****************");
                            // After a failure the thread shuts audio down itself; setAudio(1) can
                            // then build a new decoder, because a_codec is null again.
                            stopAudio = true;
                            audioQueue.clear();
                            releaseAudio();
                            ex.printStackTrace();
                        }
                        alock.unlock();
                    }
                    System.out.println("********************************* audio - decoder end ************************ " + audio.length);
                }

                try {
                    sleep(1);
                }catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
            track.release(); // stops the track and frees it; setAudio(1) makes a new one
        }
    }

    /**
     * Takes at most one chunk every 60 ms, about 16 frames per second, and renders the decoded
     * frames onto the surface. Chunks are discarded until a parameter set has been seen, so the
     * decoder starts at a key frame.
     */
    private class PlayerThread extends Thread {

        public PlayerThread(){
            System.out.println(" media codec decoder thread started");
        }

        @Override
        public void run() {
            byte[] video = null;
            boolean keyFrameSeen = false;

            while (!Thread.interrupted() && !stopVideo && m_codec != null){

                if(!videoQueue.isEmpty()) {

                    long diff = System.currentTimeMillis() - time;
                    if(diff >= 60) {
                        System.out.println("********************************* H264Stream - decoder start: ************************ " + videoQueue.size());
                        time = System.currentTimeMillis();
                        String data = videoQueue.poll();

                        if(data != null) {
                            try {
                                video = Base64.decode(data, Base64.DEFAULT);
                            } catch (IllegalArgumentException ex) {
                                // a frame that is not Base64 is dropped
                                continue;
                            }

                            // Once a parameter set has been seen this check is skipped, so later
                            // chunks are no longer tested.
                            if(!keyFrameSeen)
                                keyFrameSeen = checkIFrame(data);

                            mlock.lock();
                            try {
                                // findCodecID gives back the very same String object held in codec
                                // when nothing changes, and string literals are interned, so this
                                // reference comparison finds a change only when the stream
                                // switches between H.264 and H.265.
                                String newCodec = findCodecID(video);
                                if(newCodec != codec) {
                                    codec = newCodec;
                                    releaseVideo();
                                    // The new decoder renders to the same surface at the same size
                                    // as the old one.
                                    configMediaDecoder(surfaceTexture, surfaceWidth, surfaceHeight, codec);
                                }

                                if(keyFrameSeen) {
                                    final int inputBufferIndex = m_codec.dequeueInputBuffer(TIMEOUT_US);

                                    if (inputBufferIndex >= 0) {
                                        // fill inputBuffers[inputBufferIndex] with valid data
                                        ByteBuffer inputBuffer = m_codec.getInputBuffer(inputBufferIndex);
                                        inputBuffer.put(video, 0, video.length);
                                        m_codec.queueInputBuffer(inputBufferIndex, 0, video.length,0 ,0);
                                    }

                                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                                    int outputBufferIndex = m_codec.dequeueOutputBuffer(info, 0);
                                    if (outputBufferIndex >= 0) {
                                        // Passing true renders the frame onto the surface instead
                                        // of just returning the buffer.
                                        m_codec.releaseOutputBuffer(outputBufferIndex, true);
                                    }else {
                                        System.out.println("*******************decoder unknown status ");
                                    }
                                }
                            }catch(Exception ex) {
                                System.out.println("*********************** decoder exception error *****************");
                                // On any decoder error, video stops for good until the surface is
                                // created again, because only onSurfaceTextureAvailable starts a
                                // new PlayerThread.
                                stopVideo = true;
                                videoQueue.clear();
                                releaseVideo();
                                ex.printStackTrace();
                            }
                            mlock.unlock();
                        }
                        long elapsed = System.currentTimeMillis() - time;
                        System.out.println("********************************* H264Stream - decoder end time: " +  elapsed + " ************************ " + video.length);
                    }
                }

                try {
                    sleep(10);
                }catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates, configures and starts a decoder for mime that renders to a new Surface wrapping
     * s_texture; errors are printed and m_codec is left as it was set.
     */
    private void configMediaDecoder(SurfaceTexture s_texture ,int width , int height , String mime) {
        System.out.println("************************ configure video decoder  ************************ ");

        MediaFormat format = MediaFormat.createVideoFormat(mime,width,height);
        try{
            m_codec = MediaCodec.createDecoderByType(mime);

            if (m_codec != null) {
                m_codec.configure(format, new Surface(s_texture), null, 0);
                m_codec.start();
            }

        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the first NAL header the same way as checkIFrame, but returns "video/avc" for an SPS,
     * "video/hevc" for a VPS, and the current codec for anything else.
     */
    private String findCodecID(byte[] dataBytes) {

        if (dataBytes[0] == (byte) 0 && dataBytes[1] == (byte) 0
                && dataBytes[2] == (byte) 0 && dataBytes[3] == (byte) 1) {

            int typeNALuByte = byteToUnsignedInt(dataBytes[4]);
            int nal_unit_type = typeNALuByte & 0x1F;

            if (nal_unit_type == 1) { // coded slice of a non-IDR picture
                return codec;
            } else if (nal_unit_type == 7) { // H.264 sequence parameter set
                return "video/avc";
            }else {
                // H.265 video parameter set
                int hevc_nal_unit_type = (typeNALuByte >> 1) & 0x3F;
                if (hevc_nal_unit_type == 32) {
                    return "video/hevc";
                }
            }
        }

        return codec;
    }

    /**
     * Get the value of the unsigned byte
     *
     * @param b Byte to be converted
     *
     * @return the converted value
     */
    private int byteToUnsignedInt(byte b) {
        // e.g. (byte) 0xE7 gives 231
        return b & 0xff;
    }
}
