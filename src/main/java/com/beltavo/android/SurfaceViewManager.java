/*
 * Exposes SurfaceActivity to React Native as the component "VideoView" and routes each update of
 * its "options" prop to that view. Capture and audio are switched only by the values 0 or 1, while
 * frames and audio chunks are passed on when they are non-empty.
 */
package com.beltavo.android;

import android.view.View;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class SurfaceViewManager extends SimpleViewManager<View> {
    @Override
    protected View createViewInstance(ThemedReactContext reactContext){
        // here you must create the object to render
        return new SurfaceActivity(reactContext);
    }

    @ReactProp(name = "options")
    public void setSrc(SurfaceActivity view, ReadableMap options){
        if(options.hasKey("capture") &&
            (options.getInt("capture") == 1 || options.getInt("capture") == 0)){
            view.setCapture(options.getInt("capture"));
        }
        // A "source" equal to "image1x1" or empty is not treated as a frame.
        if(options.getString("source") != null && !options.getString("source").equals("image1x1") &&
                !options.getString("source").isEmpty())
            view.setFrame(options.getString("source"));

        if(options.hasKey("audio") &&
                (options.getInt("audio") == 1 || options.getInt("audio") == 0)){
            view.setAudio(options.getInt("audio"));
        }
        // Each prop update delivers at most one video chunk and one audio chunk.
        if(options.hasKey("audioSource") &&
                options.getString("audioSource") != null &&
                !options.getString("audioSource").isEmpty())
            view.setAudioSource(options.getString("audioSource"));
    }

    @Override
    public String getName(){
        // provides a name by which the view will be referenced
        return "VideoView";
    }
}
