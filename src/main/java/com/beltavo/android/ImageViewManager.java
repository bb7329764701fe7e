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
        // Placeholder size and icon stay until setSrc decodes a bitmap, which then replaces both.
        AbsListView.LayoutParams style = new AbsListView.LayoutParams(100,100);
        imageView.setLayoutParams(style);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(R.mipmap.icon);
        imageView.setPadding(1, 1, 1, 1);
        return imageView;
    }

    @ReactProp(name = "options")
    public void setSrc(ImageView imageView,ReadableMap options) {
        try {
            String url = options.getString("source");
            Integer params = 100;
            // params is the smaller of width and height, and it picks the placeholder size.
            if (options.getInt("width") >= options.getInt("height")) {
                params = options.getInt("height");
            } else {
                params = options.getInt("width");
            }
            if (url != null && !url.isEmpty() && (url.contains("image1x1") || url.contains("image2x2"))) {
                if (params <= 120) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                    imageView.setImageResource(R.mipmap.icon3x3);
                } else if (params > 120 && params <= 220) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                    imageView.setImageResource(R.mipmap.icon2x2);
                } else {
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                    imageView.setImageResource(R.mipmap.icon);
                }
                // Clearing the URL skips the Base64 branch, so placeholder sources keep their
                // icon.
                url = "";
            }
            if (url != null && !url.isEmpty()) {
                String b64 = url;
                byte[] image = Base64.decode(b64, 0);
                if (image.length != 0) {
                    // A null result leaves the current placeholder and layout unchanged.
                    Bitmap response = getBitmap(image, image.length, 1, options.getInt("index"),options.getInt("width"), options.getInt("height"),true);
                    if (response != null) {
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        AbsListView.LayoutParams originStyle = new AbsListView.LayoutParams(options.getInt("width"),options.getInt("height"));
                        imageView.setLayoutParams(originStyle);
                        imageView.setImageBitmap(response);
                    }
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // Also a source that is not Base64; the view keeps what it shows.
            Log.d("Viewer", "GV Thread quitting due to network exception");
        }
    }

    @SuppressLint("NewApi")
    public Bitmap getBitmap(byte[] av, int totalAvBytes, int atCh, int index, int width, int height, boolean isVga) throws IOException {
        if (av == null) {
            return null;
        }
        try {
            // Input shorter than four bytes reaches the ArrayIndexOutOfBoundsException handler and
            // yields null.
            if (av[0] == (byte) 0 && av[1] == (byte) 0 && av[2] == (byte) 0 && av[3] == (byte) 1) {
                int[] jpg = new int[4096];
                int len = jpg.length;
                if (len == 1) {
                    return null;
                }
                int imgWidth = jpg[len - 3];
                int imgHeight = jpg[len - 2];
                Bitmap newImg;
                if (imgWidth == 0 || imgHeight == 0) {
                    newImg = null;
                } else {
                    newImg = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
                    newImg.setPixels(jpg, 0, imgWidth, 0, 0, imgWidth, imgHeight);
                }
                return newImg;
            } else {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inDither = false;
                opts.inPurgeable = true;
                opts.inInputShareable = true;
                opts.inTempStorage = new byte[32768];
                opts.inSampleSize = 1;
                return BitmapFactory.decodeByteArray(av, 0, av.length, opts);
            }
        } catch (OutOfMemoryError e) {
            Log.d("Viewer", "OutOfMemoryError in getBitmap()");
            // Frees memory before the next frame tries again.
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
