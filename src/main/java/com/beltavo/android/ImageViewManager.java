/*
 * Exposes an Android ImageView to React Native under the name ImageView and fills it from an
 * options map. createViewInstance gives each view a 100x100 centred icon. setSrc then either shows
 * a placeholder icon chosen by the smaller requested dimension, or Base64-decodes the source and
 * passes the bytes to getBitmap. A decoded bitmap replaces the icon and resizes the view to the
 * requested width and height; a failed decode leaves the view as it was.
 */
package com.beltavo.android;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.io.IOException;

public class ImageViewManager extends SimpleViewManager<ImageView> {

    public static final String REACT_CLASS = "ImageView";
    private ThemedReactContext themedReactContext;

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected ImageView createViewInstance(ThemedReactContext reactContext) {
        this.themedReactContext = reactContext;
        ImageView imageView = new ImageView(reactContext);
        // This fixed 100x100 size holds until setSrc decodes a real image and replaces the layout
        // params.
        AbsListView.LayoutParams placeholderParams = new AbsListView.LayoutParams(100,100);
        imageView.setLayoutParams(placeholderParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(R.mipmap.icon);
        imageView.setPadding(1, 1, 1, 1);
        return imageView;
    }

    @ReactProp(name = "options")
    public void setSrc(ImageView imageView,ReadableMap options) {
        try {
            String source = options.getString("source");
            int shortSide = 100;
            // shortSide is the smaller of width and height, and it picks the placeholder size.
            if (options.getInt("width") >= options.getInt("height")) {
                shortSide = options.getInt("height");
            } else {
                shortSide = options.getInt("width");
            }
            if (source != null && !source.isEmpty() && (source.contains("image1x1") || source.contains("image2x2"))) {
                // Example: width 200 and height 150 give shortSide 150, which falls in 121..220
                // and shows icon2x2. A shortSide of 120 or less shows icon3x3, and anything above
                // 220 shows the default icon.
                if (shortSide <= 120) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                    imageView.setImageResource(R.mipmap.icon3x3);
                } else if (shortSide > 120 && shortSide <= 220) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                    imageView.setImageResource(R.mipmap.icon2x2);
                } else {
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                    imageView.setImageResource(R.mipmap.icon);
                }
                // Clearing the source skips the Base64 branch, so placeholder sources keep their
                // icon.
                source = "";
            }
            if (source != null && !source.isEmpty()) {
                byte[] image = Base64.decode(source, Base64.DEFAULT);
                if (image.length != 0) {
                    // A null result, from undecodable bytes or low memory, leaves the current icon
                    // and size unchanged.
                    Bitmap bitmap = getBitmap(image, image.length, 1, options.getInt("index"),options.getInt("width"), options.getInt("height"),true);
                    if (bitmap != null) {
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        // The view is resized only once a bitmap exists, and FIT_CENTER scales the
                        // bitmap into those bounds while keeping its aspect ratio.
                        AbsListView.LayoutParams imageParams = new AbsListView.LayoutParams(options.getInt("width"),options.getInt("height"));
                        imageView.setLayoutParams(imageParams);
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // Also a source that is not Base64; the view keeps what it shows.
            Log.d("Viewer", "GV Thread quitting due to network exception");
        }
    }

    @SuppressLint("NewApi")
    public Bitmap getBitmap(byte[] image, int imageLength, int atCh, int index, int width, int height, boolean isVga) throws IOException {
        if (image == null) {
            return null;
        }
        try {
            // Payloads that begin with bytes 0,0,0,1 take the raw-pixel path, and all others go to
            // BitmapFactory. An array shorter than four bytes throws here and is caught below,
            // which returns null.
            if (image[0] == (byte) 0 && image[1] == (byte) 0 && image[2] == (byte) 0 && image[3] == (byte) 1) {
                int[] pixels = new int[4096];
                int len = pixels.length;
                if (len == 1) {
                    return null;
                }
                // The bitmap's dimensions come from the third- and second-to-last array slots; a
                // zero in either gives no bitmap.
                int imgWidth = pixels[len - 3];
                int imgHeight = pixels[len - 2];
                Bitmap newImg;
                if (imgWidth == 0 || imgHeight == 0) {
                    newImg = null;
                } else {
                    newImg = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
                    newImg.setPixels(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);
                }
                return newImg;
            } else {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inDither = false;
                opts.inPurgeable = true;
                opts.inInputShareable = true;
                // The decoder gets a 32 KB scratch buffer, and sample size 1 decodes at full
                // resolution.
                opts.inTempStorage = new byte[32768];
                opts.inSampleSize = 1;
                return BitmapFactory.decodeByteArray(image, 0, image.length, opts);
            }
        } catch (OutOfMemoryError e) {
            Log.d("Viewer", "OutOfMemoryError in getBitmap()");
            System.gc();
            return null;
        } catch (IllegalArgumentException e) {
            Log.d("Viewer", "IOException in getBitmap()");
            throw new IOException("Network error");
        } catch (IllegalStateException e) {
            Log.d("Viewer", "IllegalStateException in getBitmap()");
            return null;
        } catch (ArrayIndexOutOfBoundsException ae) {
            Log.d("Viewer", "ArrayIndexOutOfBoundsException in getBitmap()");
            ae.printStackTrace();
            return null;
        }
    }
}
